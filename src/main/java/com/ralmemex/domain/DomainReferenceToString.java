/*
 * Typed reference to a DomainString, holding either one value or a DomainString array with an
 * index. DomainReference supplies the storage and lookups, and each method here casts to and from
 * DomainString. plus and minus return fresh references and leave the original untouched.
 */
package com.ralmemex.domain;

public final class DomainReferenceToString extends DomainReference {

    public DomainReferenceToString() {
    }

    public DomainReferenceToString(final DomainString value) {
        super(value);
    }

    public DomainReferenceToString(final DomainString[] array, final int index) {
        super(array, index);
    }

    /**
     * Records where this reference itself sits, through DVArray and DVIndex, in an array of
     * DomainReferenceToString; its target is not set.
     */
    public DomainReferenceToString(final DomainReferenceToString[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    public DomainString getValue(final int offset) throws DomainInvalidReferenceException {
        return (DomainString) _getValue(offset);
    }

    public DomainString getValue0() {
        return (DomainString) value;
    }

    public DomainReferenceToString setValue(final DomainString value) {
        return (DomainReferenceToString) _setValue(value);
    }

    public DomainReferenceToString setValue(final DomainReferenceToString value) {
        return (DomainReferenceToString) _setValue(value);
    }

    public DomainReferenceToString setValue(final DomainString[] array, final int index) {
        return (DomainReferenceToString) _setValue(array, index);
    }

    public DomainReferenceToString minus(final int offset) throws DomainInvalidReferenceException {
        return plus(-offset);
    }

    public DomainReferenceToString plus(final int offset) throws DomainInvalidReferenceException {
        if (array != null) {
            // For example, a reference at index 5 with plus(-2) gives a new one at index 3 of the
            // same array.
            return new DomainReferenceToString((DomainString[]) array, index + offset);
        } else if (offset == 0) {
            return new DomainReferenceToString((DomainString) value);
        } else {
            throw new DomainInvalidReferenceException();
        }
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The cast requires a DomainReferenceToString[] array, and the new reference occupies slot
        // index of it.
        return new DomainReferenceToString((DomainReferenceToString[]) array, index);
    }

    @Override
    public DomainVariable copy() {
        return new DomainReferenceToString()._setValue(this);
    }

}
