package com.ralmemex.domain;

/**
 * This exception indicates an invalid reference to a procedure / action.
 */
public class DomainInvalidReferenceException extends DomainException {
}
