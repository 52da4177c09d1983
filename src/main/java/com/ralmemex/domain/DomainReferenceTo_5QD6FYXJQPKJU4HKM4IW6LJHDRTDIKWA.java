/*
 * Typed reference to a _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA value, either a single one or an element
 * of an array of that type at an index. DomainReference holds the state and checks, and each
 * method here casts to and from the element type. The class is not final, so subclasses may extend
 * it. plus and minus produce new references rather than moving this one.
 */
package com.ralmemex.domain;

public class DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA extends DomainReference {

    public DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA() {
    }

    public DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA(final _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA value) {
        super(value);
    }

    public DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA(final _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA[] array, final int index) {
        super(array, index);
    }

    /**
     * Sets only DVArray and DVIndex, the slot this reference occupies in an array of its own type,
     * and leaves its target unset.
     */
    public DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA(final DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    public _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA getValue(final int offset) throws DomainInvalidReferenceException {
        return (_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA) _getValue(offset);
    }

    /**
     * Returns the value field directly, with no offset and no checked exception.
     */
    public _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA getValue0() {
        return (_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA) value;
    }

    public DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA setValue(final _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA value) {
        return (DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA) _setValue(value);
    }

    public DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA setValue(final _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA[] array, final int index) {
        return (DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA) _setValue(array, index);
    }

    public DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA setValue(final DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA value) {
        return (DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA) _setValue(value);
    }

    /**
     * Negates the offset and delegates to plus, so minus(3) from index 5 gives index 2;
     * Integer.MIN_VALUE negates to itself.
     */
    public DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA minus(final int offset) throws DomainInvalidReferenceException {
        return plus(-offset);
    }

    /**
     * Array references move by offset and throw past either end of the array. A single-value
     * reference accepts only zero and throws for any other offset.
     */
    public DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA plus(final int offset) throws DomainInvalidReferenceException {
        if (array != null) {
            // For example, index 2 plus 1 gives index 3 on the same array object.
            return new DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA((_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA[]) array, index + offset);
        } else if (offset == 0) {
            return new DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA((_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA) value);
        } else {
            throw new DomainInvalidReferenceException();
        }
    }

    @Override
    public DomainVariable copy() {
        // Copies through the typed setValue overload for this class, which forwards to
        // _setValue(value) and gives the new reference this one's target.
        return new DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA().setValue(this);
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The given array must have this reference type at runtime, or the cast throws
        // ClassCastException.
        return new DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA((DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA[]) array, index);
    }

}
