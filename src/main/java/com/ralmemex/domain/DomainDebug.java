/*
 * Holds one compile-time constant, DEBUG, which is set to true.
 */
package com.ralmemex.domain;

public final class DomainDebug {
	public static final boolean DEBUG = true;
}
