package com.ralmemex.domain;

/**
 * A reference to a Code... this is nothing more than a wrapper
 * for DomainReference with type DomainCode.
 *
 *
 */
public final class DomainReferenceToCode extends DomainReference {

    public DomainReferenceToCode() {}
    /**
     * Constructor used to create a reference variable to a single
     * element.
     * 
     */ 
    public DomainReferenceToCode(DomainCode v) {
        super(v);
    }

    /**
     * Constructor used to create a reference variable to an element
     * within an array.
     *
     * @param array The array containing the element.
     * @param offset The index into the array containing the element.
     */ 
    public DomainReferenceToCode(DomainCode[] array, int offset) {
        super(array, offset);
    }

    /**
     * An internal constructor designed to generate new arrays
     *
     * @param array The new array to point to
     * @param index The index into the array of the element of interest
     */ 
    public DomainReferenceToCode(DomainReferenceToCode[] array, int index) {
        // Sets this object's own slot in an array of references; the target it refers to stays
        // empty.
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
    public DomainCode getValue(int offset) throws DomainInvalidReferenceException {
        return (DomainCode)super._getValue(offset);
    }

    /** The method designed to return the value associated with index 0
     *
     * @return The value associated with this DomainReference
     */
    public DomainCode getValue0() {
        // Reads the cached value directly, so unlike getValue(0) this never throws, and for array
        // references it is the value cached at the last assignment.
        return (DomainCode)value;
    }

    /** The method designed to allow a new Code to be set
     * to this DomainReference
     *
     * @return This DomainReferenceToCode
     *
     * @param v The new Code to set to this DomainReferenceToCode
     */
    public DomainReferenceToCode setValue(DomainCode v) {
        return (DomainReferenceToCode)super._setValue(v);
    }

    /** The method designed to allow a new value to be set
     * to this DomainReferenceToCode
     *
     * @return This DomainReferenceToCode
     *
     * @param array The array the new value that we want to point to
     * @param index the index into the array where the new value is stored
     */
    public DomainReferenceToCode setValue(DomainCode[] array, int index) {
        return (DomainReferenceToCode)super._setValue(array, index);
    }

    /** The method designed to allow a new reference to be set
     * to this DomainReferenceToCode
     *
     * @return This DomainReferenceToCode
     *
     * @param r The new DomainReferenceToCode
     */
    public DomainReferenceToCode setValue(DomainReferenceToCode r) {
        return (DomainReferenceToCode)super._setValue(r);
    }

    /**
     * A method to decrement the reference by the offset... returns a new
     * DomainReferenceToCode
     * 
     * @return Returns a new DomainReferenceToCode decremented by offset from this
     * DomainReferenceToCode
     *
     * @param offset The amount to decrement by
     */
    public DomainReferenceToCode minus
        (int offset)
			throws DomainInvalidReferenceException
    {
        // Negating Integer.MIN_VALUE overflows back to itself.
        return plus(-offset);	
    }

    /**
     * A method to increment the reference by the offset... returns a new
     * DomainReferenceToCode
     * 
     * @return Returns a new DomainReferenceToCode incremented by offset from this
     * DomainReferenceToCode
     *
     * @param offset The amount to increment by
     */
    public DomainReferenceToCode plus
        (int offset)
        throws DomainInvalidReferenceException 
    {
        if (array != null) {
            // A new reference is made and the index is not checked until array[index] is read.
            return new DomainReferenceToCode((DomainCode[])array, index + offset);
        } else {
            if (offset == 0) {
                // With no array only a zero offset is allowed, and it gives a copy that points to
                // the same value.
                return new DomainReferenceToCode((DomainCode)value);
            }
        }
        throw new DomainInvalidReferenceException();
    }

    // ********** Internal methods *********

    /**
     * Non-standard method to return a new copy of information in the Reference.
     *
     * @return A new DomainReferenceToCode instance containing the
     * current value of this reference.
     */

    public DomainVariable copy() {
        return new DomainReferenceToCode()._setValue(this);
    }  

    /**
     * @see com.ralmemex.domain.DomainVariable#getNewInstance(DomainVariable[], int)
     */
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The array's runtime type must be DomainReferenceToCode[], or the cast throws
        // ClassCastException.
        return new DomainReferenceToCode((DomainReferenceToCode[])array, index);
    }
}
