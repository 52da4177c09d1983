package com.ralmemex.domain;

/**
 * A reference to an ExtDate... this is nothing more than a wrapper
 * for DomainReference with type DomainExtDate.
 *
 *
 */
public final class DomainReferenceToExtDate extends DomainReference {

    public DomainReferenceToExtDate() {}
    /**
     * Constructor used to create a reference variable to a single
     * element.
     * 
     */ 
    public DomainReferenceToExtDate(DomainExtDate v) {
        super(v);
    }

    /**
     * Constructor used to create a reference variable to an element
     * within an array.
     *
     * @param array The array containing the element.
     * @param offset The index into the array containing the element.
     */
    public DomainReferenceToExtDate(DomainExtDate[] array, int offset) {
        super(array, offset);
    }

    /**
     * An internal constructor designed to generate new arrays
     *
     * @param array The new array to point to
     * @param index The index into the array of the element of interest
     */
    public DomainReferenceToExtDate(DomainReferenceToExtDate[] array, int index) {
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
    public DomainExtDate getValue(int offset) throws DomainInvalidReferenceException {
        return (DomainExtDate)super._getValue(offset);
    }

    /** The method designed to return the value associated with index 0
     *
     * @return The value associated with this DomainReference
     */
    public DomainExtDate getValue0() {
        // Reads the cached value with no checks; for array references it is the value cached at
        // the last assignment.
        return (DomainExtDate)value;
    }

    /** The method designed to allow a new ExtDate to be set
     * to this DomainReference
     *
     * @return This DomainReferenceToExtDate
     *
     * @param v The new ExtDate to set to this DomainReferenceToExtDate
     */
    public DomainReferenceToExtDate setValue(DomainExtDate v) {
        return (DomainReferenceToExtDate)super._setValue(v);
    }

    /** The method designed to allow a new value to be set
     * to this DomainReferenceToExtDate
     *
     * @return This DomainReferenceToExtDate
     *
     * @param array The array the new value that we want to point to
     * @param index the index into the array where the new value is stored
     */
    public DomainReferenceToExtDate setValue(DomainExtDate[] array, int index) {
        return (DomainReferenceToExtDate)super._setValue(array, index);
    }

    /** The method designed to allow a new reference to be set
     * to this DomainReferenceToExtDate
     *
     * @return This DomainReferenceToExtDate
     *
     * @param r The new DomainReferenceToExtDate
     */
    public DomainReferenceToExtDate setValue(DomainReferenceToExtDate r) {
        return (DomainReferenceToExtDate)super._setValue(r);
    }

    /**
     * A method to decrement the reference by the offset... returns a new
     * DomainReferenceToExtDate
     * 
     * @return Returns a new DomainReferenceToExtDate decremented by offset from this
     * DomainReferenceToExtDate
     *
     * @param offset The amount to decrement by
     */
    public DomainReferenceToExtDate minus(int offset)
        throws DomainInvalidReferenceException
    {
        // Negating Integer.MIN_VALUE overflows back to itself.
        return plus(-offset);	
    }

    /**
     * A method to increment the reference by the offset... returns a new
     * DomainReferenceToExtDate
     * 
     * @return Returns a new DomainReferenceToExtDate incremented by offset from this
     * DomainReferenceToExtDate
     *
     * @param offset The amount to increment by
     */
    public DomainReferenceToExtDate plus(int offset)
        throws DomainInvalidReferenceException 
    {
        if (array != null) {
            // Builds a new reference and leaves this one unchanged; a bad index throws when
            // array[index] is read.
            return new DomainReferenceToExtDate((DomainExtDate[])array, index + offset);
        } else {
            if (offset == 0) {
                // For a single value only offset 0 is valid, and it gives a copy that points to
                // the same value.
                return new DomainReferenceToExtDate((DomainExtDate)value);
            }
        }
        throw new DomainInvalidReferenceException();
    }

    // ********** Internal methods *********

    /**
     * Non-standard method to return a new copy of information in the Reference.
     *
     * @return A new DomainReferenceToExtDate instance containing the
     * current value of this reference.
     */

    public DomainVariable copy() {
        return new DomainReferenceToExtDate()._setValue(this);
    }  

    /**
     * @see com.ralmemex.domain.DomainVariable#getNewInstance(DomainVariable[], int)
     */
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The array must be a DomainReferenceToExtDate[] at runtime, or the cast throws
        // ClassCastException.
        return new DomainReferenceToExtDate((DomainReferenceToExtDate[])array, index);
    }
}
