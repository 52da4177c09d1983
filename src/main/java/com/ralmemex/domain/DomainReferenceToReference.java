/*
 * Reference whose target is itself a DomainReference, so a reference can point at another
 * reference or into an array of them. State and lookups come from DomainReference. Unlike the
 * sibling classes, the array constructor and the single-value setter reach _setValue directly, and
 * the setter upcasts its argument to pick the overload. plus and minus return new references.
 */
package com.ralmemex.domain;

public final class DomainReferenceToReference extends DomainReference {

    public DomainReferenceToReference() {
    }

    public DomainReferenceToReference(final DomainReference value) {
        super(value);
    }

    public DomainReferenceToReference(final DomainReference[] array, final int index) {
        // Goes through _setValue(array, index) rather than the superclass constructor, the same
        // path as setValue(DomainReference[], int).
        this._setValue(array, index);
    }

    public DomainReferenceToReference(final DomainReferenceToReference[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    public DomainReference getValue(final int offset) throws DomainInvalidReferenceException {
        return (DomainReference) _getValue(offset);
    }

    public DomainReference getValue0() {
        return (DomainReference) value;
    }

    /**
     * Points at the given reference itself, as the constructor does.
     */
    public DomainReferenceToReference setValue(final DomainReference value) {
        // The upcast makes Java choose the _setValue overload declared for DomainVariable over any
        // more specific one a DomainReference argument would match, so the argument is stored as
        // the target.
        return (DomainReferenceToReference) _setValue((DomainVariable) value);
    }

    public DomainReferenceToReference setValue(final DomainReference[] array, final int index) {
        return (DomainReferenceToReference) _setValue(array, index);
    }

    public DomainReferenceToReference setValue(final DomainReferenceToReference value) {
        return (DomainReferenceToReference) _setValue(value);
    }

    public DomainReferenceToReference minus(final int offset) throws DomainInvalidReferenceException {
        return plus(-offset);
    }

    /**
     * With an array, the new reference points at index + offset; past either end of the array it
     * throws. Without an array, only zero is accepted.
     */
    public DomainReferenceToReference plus(final int offset) throws DomainInvalidReferenceException {
        if (array != null) {
            // The array branch builds its result through the constructor that calls
            // _setValue(array, index).
            return new DomainReferenceToReference((DomainReference[]) array, index + offset);
        } else if (offset == 0) {
            return new DomainReferenceToReference((DomainReference) value);
        } else {
            throw new DomainInvalidReferenceException();
        }
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The array must have runtime type DomainReferenceToReference[], or the cast throws
        // ClassCastException.
        return new DomainReferenceToReference((DomainReferenceToReference[]) array, index);
    }

    @Override
    public DomainVariable copy() {
        return new DomainReferenceToReference()._setValue(this);
    }

}
