/*
 * Typed reference to a DomainFixedString. It holds either one value or a DomainFixedString array
 * with an index, and the shared fields and lookups come from DomainReference. Each method here
 * casts arguments and results to DomainFixedString. plus and minus return new references and leave
 * this one unchanged.
 */
package com.ralmemex.domain;

public final class DomainReferenceToFixedString extends DomainReference {

    public DomainReferenceToFixedString() {
    }

    public DomainReferenceToFixedString(final DomainFixedString value) {
        super(value);
    }

    public DomainReferenceToFixedString(final DomainFixedString[] array, final int index) {
        super(array, index);
    }

    /**
     * Sets DVArray and DVIndex, which place this reference itself as an element of an array of
     * references. The array and index fields instead say what it points to.
     */
    public DomainReferenceToFixedString(final DomainReferenceToFixedString[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    public DomainFixedString getValue(final int offset) throws DomainInvalidReferenceException {
        return (DomainFixedString) _getValue(offset);
    }

    /**
     * Reads the value field directly, with no offset and no checked exception.
     */
    public DomainFixedString getValue0() {
        return (DomainFixedString) value;
    }

    public DomainReferenceToFixedString setValue(final DomainFixedString value) {
        return (DomainReferenceToFixedString) _setValue(value);
    }

    public DomainReferenceToFixedString setValue(final DomainReferenceToFixedString value) {
        return (DomainReferenceToFixedString) _setValue(value);
    }

    public DomainReferenceToFixedString setValue(final DomainFixedString[] array, final int index) {
        return (DomainReferenceToFixedString) _setValue(array, index);
    }

    public DomainReferenceToFixedString minus(final int offset) throws DomainInvalidReferenceException {
        return plus(-offset);
    }

    /**
     * With an array, the result points at index + offset, for example index 2 plus 3 gives index
     * 5; past either end of the array it throws. Without an array, only an offset of zero is
     * valid.
     */
    public DomainReferenceToFixedString plus(final int offset) throws DomainInvalidReferenceException {
        if (array != null) {
            return new DomainReferenceToFixedString((DomainFixedString[]) array, index + offset);
        } else if (offset == 0) {
            return new DomainReferenceToFixedString((DomainFixedString) value);
        } else {
            throw new DomainInvalidReferenceException();
        }
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The cast throws ClassCastException unless the array's runtime type is
        // DomainReferenceToFixedString[]; the new reference sits at slot index of that array.
        return new DomainReferenceToFixedString((DomainReferenceToFixedString[]) array, index);
    }

    @Override
    public DomainVariable copy() {
        // A fresh empty reference takes over what this one points to, and that reference is
        // returned.
        return new DomainReferenceToFixedString()._setValue(this);
    }

}
