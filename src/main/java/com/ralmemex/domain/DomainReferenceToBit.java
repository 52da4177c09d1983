package com.ralmemex.domain;

/**
 * A reference to a Bit... this class is nothing more than a typed
 * wrapper for DomainReference.
 *
 */
public final class DomainReferenceToBit extends DomainReference {

    public DomainReferenceToBit() {}
    /**
     * Constructor used to create a reference variable to a single
     * element.
     * 
     */ 
    public DomainReferenceToBit(DomainBit v) {
        super(v);
    }

    /**
     * Constructor used to create a reference variable to an element
     * within an array.
     *
     * @param array The array containing the element.
     * @param offset The index into the array containing the element.
     */ 
    public DomainReferenceToBit(DomainBit[] array, int offset) {
        super(array, offset);
    }

    /**
     * An internal constructor designed to generate new arrays
     *
     * @param array The new array to point to
     * @param index The index into the array of the element of interest
     */ 
    public DomainReferenceToBit(DomainReferenceToBit[] array, int index) {
        // Used for arrays of references: it sets this object's own array slot and leaves the
        // referenced target empty.
        this.DVArray = array;
        this.DVIndex = index;
    }

    /** The method designed to return the value associated with this
     * DomainReference at the specified additional offset
     *
     * @return The associated value relative to the referenced
     * variable at the specified offset
     *
     * @param offset The offset into array from the beginning pointed
     * to by this DomainReference
     */
    public DomainBit getValue(int offset) throws DomainInvalidReferenceException {
        return (DomainBit)super._getValue(offset);
    }

    /** The method designed to return the value associated with index 0
     *
     * @return The value associated with this DomainReference
     */
    public DomainBit getValue0() {
        return (DomainBit)value;
    }

    /** The method designed to allow a new Bit to be set
     * to this DomainReference
     *
     * @return This DomainReferenceToBit
     *
     * @param v The new Bit to set to this DomainReferenceToBit
     */
    public DomainReferenceToBit setValue(DomainBit v) {
        return (DomainReferenceToBit)super._setValue(v);
    }

    /** The method designed to allow a new value to be set
     * to this DomainReferenceToBit
     *
     * @return This DomainReferenceToBit
     *
     * @param array The array the new value that we want to point to
     * @param index the index into the array where the new value is stored
     */
    public DomainReferenceToBit setValue(DomainBit[] array, int index) {
        return (DomainReferenceToBit)super._setValue(array, index);
    }

    /** The method designed to allow a new reference to be set
     * to this DomainReferenceToBit
     *
     * @return This DomainReferenceToBit
     *
     * @param r The new DomainReferenceToBit
     */
    public DomainReferenceToBit setValue(DomainReferenceToBit r) {
        return (DomainReferenceToBit)super._setValue(r);
    }

    /**
     * A method to decrement the reference by the offset... returns a new
     * DomainReferenceToBit
     * 
     * @return Returns a new DomainReferenceToBit decremented by offset from this
     * DomainReferenceToBit
     *
     * @param offset The amount to decrement by
     */
    public DomainReferenceToBit minus(int offset)
        throws DomainInvalidReferenceException
    {
        // Negating Integer.MIN_VALUE overflows back to itself.
        return plus(-offset);	
    }

    /**
     * A method to increment the reference by the offset... returns a new
     * DomainReferenceToBit
     * 
     * @return Returns a new DomainReferenceToBit incremented by offset from this
     * DomainReferenceToBit
     *
     * @param offset The amount to increment by
     */
    public DomainReferenceToBit plus(int offset)
        throws DomainInvalidReferenceException
    {
        if (array != null) {
            // A new reference is made and this one is left unchanged; the index is not checked
            // until construction reads array[index].
            return new DomainReferenceToBit
                ((DomainBit[])array, index + offset);
        } else {
            if (offset == 0) {
                // A single-value reference can only move by 0, which gives a copy that points to
                // the same value.
                return new DomainReferenceToBit((DomainBit)value);
            }
        }
        throw new DomainInvalidReferenceException();
    }

    // ********** Internal methods *********

    /**
     * Non-standard method to return a new copy of information in the Reference.
     *
     * @return A new DomainReferenceToBit instance containing the
     * current value of this reference.
     */

    public DomainVariable copy() {
        return new DomainReferenceToBit()._setValue(this);
    }  

    /**
     * @see com.ralmemex.domain.DomainVariable#getNewInstance(DomainVariable[], int)
     */
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // Requires an array whose runtime type is DomainReferenceToBit[], or the cast throws
        // ClassCastException.
        return new DomainReferenceToBit((DomainReferenceToBit[])array, index);
    }
}
