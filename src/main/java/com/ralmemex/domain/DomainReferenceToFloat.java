/*
 * Typed reference to a DomainFloat, either one value or an element of a DomainFloat array at an
 * index. Storage and lookup are inherited from DomainReference, while these methods cast to and
 * from DomainFloat. Moving with plus or minus yields a new reference.
 */
package com.ralmemex.domain;

public final class DomainReferenceToFloat extends DomainReference {

    public DomainReferenceToFloat() {
    }

    public DomainReferenceToFloat(final DomainFloat value) {
        super(value);
    }

    public DomainReferenceToFloat(final DomainFloat[] array, final int index) {
        super(array, index);
    }

    /**
     * Places this reference at DVIndex inside an array of DomainReferenceToFloat; its target is
     * unchanged.
     */
    public DomainReferenceToFloat(final DomainReferenceToFloat[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    public DomainFloat getValue(final int offset) throws DomainInvalidReferenceException {
        return (DomainFloat) _getValue(offset);
    }

    public DomainFloat getValue0() {
        return (DomainFloat) value;
    }

    public DomainReferenceToFloat setValue(final DomainFloat value) {
        return (DomainReferenceToFloat) _setValue(value);
    }

    public DomainReferenceToFloat setValue(final DomainFloat[] array, final int index) {
        return (DomainReferenceToFloat) _setValue(array, index);
    }

    public DomainReferenceToFloat setValue(final DomainReferenceToFloat value) {
        return (DomainReferenceToFloat) _setValue(value);
    }

    /**
     * minus negates the offset, and Integer.MIN_VALUE negates to itself, so
     * minus(Integer.MIN_VALUE) moves the same way as plus(Integer.MIN_VALUE).
     */
    public DomainReferenceToFloat minus(final int offset) throws DomainInvalidReferenceException {
        return plus(-offset);
    }

    public DomainReferenceToFloat plus(final int offset) throws DomainInvalidReferenceException {
        // The array branch is taken whenever array is set, even for offset zero, so the result
        // stays tied to the same array; for example, index 4 plus -1 gives index 3.
        if (array != null) {
            return new DomainReferenceToFloat((DomainFloat[]) array, index + offset);
        } else if (offset == 0) {
            return new DomainReferenceToFloat((DomainFloat) value);
        } else {
            throw new DomainInvalidReferenceException();
        }
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        return new DomainReferenceToFloat((DomainReferenceToFloat[]) array, index);
    }

    @Override
    public DomainVariable copy() {
        return new DomainReferenceToFloat()._setValue(this);
    }

}
