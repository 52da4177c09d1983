/*
 * Declares an empty public class that has no fields or methods of its own.
 */
package com.ralmemex.domain.dkb;

public class DKBFrame {
}
