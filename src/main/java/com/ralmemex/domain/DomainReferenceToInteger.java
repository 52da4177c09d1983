/*
 * Typed reference to a DomainInteger, held either as a single value or as a DomainInteger array
 * plus an index. The inherited DomainReference holds the state, and the methods here cast to and
 * from DomainInteger. plus and minus produce new references rather than moving this one.
 */
package com.ralmemex.domain;

public final class DomainReferenceToInteger extends DomainReference {

    public DomainReferenceToInteger() {
    }

    public DomainReferenceToInteger(final DomainInteger value) {
        super(value);
    }

    public DomainReferenceToInteger(final DomainInteger[] array, final int index) {
        super(array, index);
    }

    /**
     * Only DVArray and DVIndex are set, recording where this reference lives in an array of
     * DomainReferenceToInteger; the target fields are left untouched.
     */
    public DomainReferenceToInteger(final DomainReferenceToInteger[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    /**
     * The result of _getValue is cast, so an element of another type throws ClassCastException
     * rather than DomainInvalidReferenceException.
     */
    public DomainInteger getValue(final int offset) throws DomainInvalidReferenceException {
        return (DomainInteger) _getValue(offset);
    }

    public DomainInteger getValue0() {
        return (DomainInteger) value;
    }

    public DomainReferenceToInteger setValue(final DomainInteger value) {
        return (DomainReferenceToInteger) _setValue(value);
    }

    public DomainReferenceToInteger setValue(final DomainInteger[] array, final int index) {
        return (DomainReferenceToInteger) _setValue(array, index);
    }

    public DomainReferenceToInteger setValue(final DomainReferenceToInteger value) {
        return (DomainReferenceToInteger) _setValue(value);
    }

    public DomainReferenceToInteger minus(final int offset) throws DomainInvalidReferenceException {
        return plus(-offset);
    }

    /**
     * With an array, a new reference is made at index + offset, for example 0 plus 7 gives 7; past
     * either end of the array it throws. Without an array, any nonzero offset throws.
     */
    public DomainReferenceToInteger plus(final int offset) throws DomainInvalidReferenceException {
        if (array != null) {
            return new DomainReferenceToInteger((DomainInteger[]) array, index + offset);
        } else if (offset == 0) {
            // Offset zero with no array gives a new reference built from the same value.
            return new DomainReferenceToInteger((DomainInteger) value);
        } else {
            throw new DomainInvalidReferenceException();
        }
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // Creates a reference of this type at slot index of the given array, which must really be
        // a DomainReferenceToInteger[].
        return new DomainReferenceToInteger((DomainReferenceToInteger[]) array, index);
    }

    @Override
    public DomainVariable copy() {
        return new DomainReferenceToInteger()._setValue(this);
    }

}
