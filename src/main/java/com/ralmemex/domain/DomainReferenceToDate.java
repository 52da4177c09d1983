package com.ralmemex.domain;

/**
 * A reference to a Date... this is nothing more than a wrapper
 * for DomainReference with type DomainDate.
 *
 *
 */
public final class DomainReferenceToDate extends DomainReference {

    public DomainReferenceToDate() {}
    /**
     * Constructor used to create a reference variable to a single
     * element.
     * 
     */ 
    public DomainReferenceToDate(DomainDate v) {
        super(v);
    }

    /**
     * Constructor used to create a reference variable to an element
     * within an array.
     *
     * @param array The array containing the element.
     * @param offset The index into the array containing the element.
     */ 
    public DomainReferenceToDate(DomainDate[] array, int offset) {
        super(array, offset);
    }

    /**
     * An internal constructor designed to generate new arrays
     *
     * @param array The new array to point to
     * @param index The index into the array of the element of interest
     */ 
    public DomainReferenceToDate(DomainReferenceToDate[] array, int index) {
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
    public DomainDate getValue(int offset) throws DomainInvalidReferenceException {
        return (DomainDate)super._getValue(offset);
    }

    /** The method designed to return the value associated with index 0
     *
     * @return The value associated with this DomainReference
     */
    public DomainDate getValue0() {
        // Returns the cached value directly and never throws; for array references it is the value
        // cached at the last assignment.
        return (DomainDate)value;
    }

    /** The method designed to allow a new Date to be set
     * to this DomainReference
     *
     * @return This DomainReferenceToDate
     *
     * @param v The new Date to set to this DomainReferenceToDate
     */
    public DomainReferenceToDate setValue(DomainDate v) {
        return (DomainReferenceToDate)super._setValue(v);
    }

    /** The method designed to allow a new value to be set
     * to this DomainReferenceToDate
     *
     * @return This DomainReferenceToDate
     *
     * @param array The array the new value that we want to point to
     * @param index the index into the array where the new value is stored
     */
    public DomainReferenceToDate setValue(DomainDate[] array, int index) {
        return (DomainReferenceToDate)super._setValue(array, index);
    }

    /** The method designed to allow a new reference to be set
     * to this DomainReferenceToDate
     *
     * @return This DomainReferenceToDate
     *
     * @param r The new DomainReferenceToDate
     */
    public DomainReferenceToDate setValue(DomainReferenceToDate r) {
        return (DomainReferenceToDate)super._setValue(r);
    }

    /**
     * A method to decrement the reference by the offset... returns a new
     * DomainReferenceToDate
     * 
     * @return Returns a new DomainReferenceToDate decremented by offset from this
     * DomainReferenceToDate
     *
     * @param offset The amount to decrement by
     */
    public DomainReferenceToDate minus(int offset)
        throws DomainInvalidReferenceException 
    {
        // Negating Integer.MIN_VALUE overflows back to itself.
        return plus(-offset);	
    }

    /**
     * A method to increment the reference by the offset... returns a new
     * DomainReferenceToDate
     * 
     * @return Returns a new DomainReferenceToDate incremented by offset from this
     * DomainReferenceToDate
     *
     * @param offset The amount to increment by
     */
    public DomainReferenceToDate plus(int offset)
        throws DomainInvalidReferenceException 
    {
        if (array != null) {
            // Returns a new reference; an invalid index throws when array[index] is read.
            return new DomainReferenceToDate((DomainDate[])array, index + offset);
        } else {
            if (offset == 0) {
                // A reference with no array allows only offset 0, which gives a copy that points
                // to the same value.
                return new DomainReferenceToDate((DomainDate)value);
            }
        }
        throw new DomainInvalidReferenceException();
    }

    // ********** Internal methods *********

    /**
     * Non-standard method to return a new copy of information in the Reference.
     *
     * @return A new DomainReferenceToDate instance containing the
     * current value of this reference.
     */

    public DomainVariable copy() {
        return new DomainReferenceToDate()._setValue(this);
    }  

    /**
     * @see com.ralmemex.domain.DomainVariable#getNewInstance(DomainVariable[], int)
     */
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The array must be a DomainReferenceToDate[] at runtime, or the cast throws
        // ClassCastException.
        return new DomainReferenceToDate((DomainReferenceToDate[])array, index);
    }
}
