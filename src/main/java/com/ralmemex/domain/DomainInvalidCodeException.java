package com.ralmemex.domain;

/**
 * This exception indicates an invalid code (instruction / operator).
 */
public class DomainInvalidCodeException extends DomainException {
}
