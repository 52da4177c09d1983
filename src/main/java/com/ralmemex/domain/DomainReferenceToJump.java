package com.ralmemex.domain;

/**
 * A reference to a Jump value.
 */
public final class DomainReferenceToJump extends DomainReference {

    public DomainReferenceToJump() {
    }

    public DomainReferenceToJump(final DomainJump value) {
        super(value);
    }

    public DomainReferenceToJump(final DomainJump[] array, final int index) {
        super(array, index);
    }

    /**
     * Sets the inherited DVArray and DVIndex only, making this reference an element of an array of
     * references.
     */
    public DomainReferenceToJump(final DomainReferenceToJump[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    public DomainJump getValue(final int offset) throws DomainInvalidReferenceException {
        return (DomainJump) _getValue(offset);
    }

    public DomainJump getValue0() {
        return (DomainJump) value;
    }

    public DomainReferenceToJump setValue(final DomainJump value) {
        return (DomainReferenceToJump) _setValue(value);
    }

    public DomainReferenceToJump setValue(final DomainJump[] array, final int index) {
        return (DomainReferenceToJump) _setValue(array, index);
    }

    public DomainReferenceToJump setValue(final DomainReferenceToJump value) {
        return (DomainReferenceToJump) _setValue(value);
    }

    public DomainReferenceToJump minus(final int offset) throws DomainInvalidReferenceException {
        return plus(-offset);
    }

    /**
     * With an array, the new reference points at index + offset; past either end of the array it
     * throws. A single value allows only offset zero, because there is no neighbour to move to;
     * any other offset throws.
     */
    public DomainReferenceToJump plus(final int offset) throws DomainInvalidReferenceException {
        if (array != null) {
            return new DomainReferenceToJump((DomainJump[]) array, index + offset);
        } else if (offset == 0) {
            return new DomainReferenceToJump((DomainJump) value);
        } else {
            throw new DomainInvalidReferenceException();
        }
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        return new DomainReferenceToJump((DomainReferenceToJump[]) array, index);
    }

    @Override
    public DomainVariable copy() {
        return new DomainReferenceToJump()._setValue(this);
    }

}
