/*
 * Typed reference to a DomainList, pointing either at one value or at an index in a DomainList
 * array. DomainReference holds the fields and checks, and these methods cast to and from
 * DomainList. plus and minus create new references and leave this one as it was.
 */
package com.ralmemex.domain;

/**
 * A reference to a List value.
 */
public final class DomainReferenceToList extends DomainReference {

    public DomainReferenceToList() {
    }

    public DomainReferenceToList(final DomainList value) {
        super(value);
    }

    public DomainReferenceToList(final DomainList[] array, final int index) {
        super(array, index);
    }

    /**
     * Sets DVArray and DVIndex, the position of this reference inside an array of references, not
     * its target.
     */
    public DomainReferenceToList(final DomainReferenceToList[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    public DomainList getValue(final int offset) throws DomainInvalidReferenceException {
        return (DomainList) _getValue(offset);
    }

    public DomainList getValue0() {
        return (DomainList) value;
    }

    public DomainReferenceToList setValue(final DomainList value) {
        return (DomainReferenceToList) _setValue(value);
    }

    public DomainReferenceToList setValue(final DomainList[] array, final int index) {
        return (DomainReferenceToList) _setValue(array, index);
    }

    public DomainReferenceToList setValue(final DomainReferenceToList value) {
        return (DomainReferenceToList) _setValue(value);
    }

    public DomainReferenceToList minus(final int offset) throws DomainInvalidReferenceException {
        return plus(-offset);
    }

    public DomainReferenceToList plus(final int offset) throws DomainInvalidReferenceException {
        if (array != null) {
            // Shares the same array object with a shifted index; for example, index 1 plus 2 gives
            // index 3.
            return new DomainReferenceToList((DomainList[]) array, index + offset);
        } else if (offset == 0) {
            return new DomainReferenceToList((DomainList) value);
        } else {
            throw new DomainInvalidReferenceException();
        }
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        return new DomainReferenceToList((DomainReferenceToList[]) array, index);
    }

    @Override
    public DomainVariable copy() {
        // The copy starts empty and then takes over this reference's target.
        return new DomainReferenceToList()._setValue(this);
    }

}
