package com.ralmemex.domain;

/**
 * This exception indicates an operation on an empty code (a code with no list entry).
 */
public class DomainNullCodeException extends DomainException {
}
