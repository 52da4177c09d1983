package com.ralmemex.domain;

/**
 * A reference to a Cursor... this is nothing more than a wrapper
 * for DomainReference with type DomainCursor.
 *
 *
 */
public final class DomainReferenceToCursor extends DomainReference {

    public DomainReferenceToCursor() {}
    /**
     * Constructor used to create a reference variable to a single
     * element.
     * 
     */ 
    public DomainReferenceToCursor(DomainCursor v) {
        super(v);
    }

    /**
     * Constructor used to create a reference variable to an element
     * within an array.
     *
     * @param array The array containing the element.
     * @param offset The index into the array containing the element.
     */ 
    public DomainReferenceToCursor(DomainCursor[] array, int offset) {
        super(array, offset);
    }

    /**
     * An internal constructor designed to generate new arrays
     *
     * @param array The new array to point to
     * @param index The index into the array of the element of interest
     */ 
    public DomainReferenceToCursor(DomainReferenceToCursor[] array, int index) {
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
    public DomainCursor getValue(int offset) throws DomainInvalidReferenceException {
        return (DomainCursor)super._getValue(offset);
    }

    /** The method designed to return the value associated with index 0
     *
     * @return The value associated with this DomainReference
     */
    public DomainCursor getValue0() {
        // Returns the cached value without a bounds check; for array references it is the value
        // cached at the last assignment.
        return (DomainCursor)value;
    }

    /** The method designed to allow a new Cursor to be set
     * to this DomainReference
     *
     * @return This DomainReferenceToCursor
     *
     * @param v The new Cursor to set to this DomainReferenceToCursor
     */
    public DomainReferenceToCursor setValue(DomainCursor v) {
        return (DomainReferenceToCursor)super._setValue(v);
    }

    /** The method designed to allow a new value to be set
     * to this DomainReferenceToCursor
     *
     * @return This DomainReferenceToCursor
     *
     * @param array The array the new value that we want to point to
     * @param index the index into the array where the new value is stored
     */
    public DomainReferenceToCursor setValue(DomainCursor[] array, int index) {
        return (DomainReferenceToCursor)super._setValue(array, index);
    }

    /** The method designed to allow a new reference to be set
     * to this DomainReferenceToCursor
     *
     * @return This DomainReferenceToCursor
     *
     * @param r The new DomainReferenceToCursor
     */
    public DomainReferenceToCursor setValue(DomainReferenceToCursor r) {
        return (DomainReferenceToCursor)super._setValue(r);
    }

    /**
     * A method to decrement the reference by the offset... returns a new
     * DomainReferenceToCursor
     * 
     * @return Returns a new DomainReferenceToCursor decremented by offset from this
     * DomainReferenceToCursor
     *
     * @param offset The amount to decrement by
     */
    public DomainReferenceToCursor minus(int offset)
        throws DomainInvalidReferenceException
    {
        // Negating Integer.MIN_VALUE overflows back to itself.
        return plus(-offset);	
    }

    /**
     * A method to increment the reference by the offset... returns a new
     * DomainReferenceToCursor
     * 
     * @return Returns a new DomainReferenceToCursor incremented by offset from this
     * DomainReferenceToCursor
     *
     * @param offset The amount to increment by
     */
    public DomainReferenceToCursor plus
        (int offset)
			throws DomainInvalidReferenceException 
    {
        if (array != null) {
            // Makes a new reference; an out-of-range index throws when array[index] is read.
            return new DomainReferenceToCursor((DomainCursor[])array, index + offset);
        } else {
            if (offset == 0) {
                // Without an array only offset 0 succeeds, and it gives a copy that points to the
                // same value.
                return new DomainReferenceToCursor((DomainCursor)value);
            }
        }
        throw new DomainInvalidReferenceException();
    }

    // ********** Internal methods *********

    /**
     * Non-standard method to return a new copy of information in the Reference.
     *
     * @return A new DomainReferenceToCursor instance containing the
     * current value of this reference.
     */

    public DomainVariable copy() {
        return new DomainReferenceToCursor()._setValue(this);
    }  

    /**
     * @see com.ralmemex.domain.DomainVariable#getNewInstance(DomainVariable[], int)
     */
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The array must be a DomainReferenceToCursor[] at runtime, or the cast throws
        // ClassCastException.
        return new DomainReferenceToCursor((DomainReferenceToCursor[])array, index);
    }
}
