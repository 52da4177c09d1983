package com.ralmemex.domain;

/**
 * A reference to a Currency... this is nothing more than a wrapper
 * for DomainReference with type DomainCurrency.
 *
 *
 */
public final class DomainReferenceToCurrency extends DomainReference {

    public DomainReferenceToCurrency() {}
    /**
     * Constructor used to create a reference variable to a single
     * element.
     * 
     */ 
    public DomainReferenceToCurrency(DomainCurrency v) {
        super(v);
    }

    /**
     * Constructor used to create a reference variable to an element
     * within an array.
     *
     * @param array The array containing the element.
     * @param offset The index into the array containing the element.
     */ 
    public DomainReferenceToCurrency(DomainCurrency[] array, int offset) {
        super(array, offset);
    }

    /**
     * An internal constructor designed to generate new arrays
     *
     * @param array The new array to point to
     * @param index The index into the array of the element of interest
     */ 
    public DomainReferenceToCurrency(DomainReferenceToCurrency[] array, int index) {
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
    public DomainCurrency getValue(int offset) throws DomainInvalidReferenceException {
        return (DomainCurrency)super._getValue(offset);
    }

    /** The method designed to return the value associated with index 0
     *
     * @return The value associated with this DomainReference
     */
    public DomainCurrency getValue0() {
        // Reads the cached value and never throws; for array references it is the value cached at
        // the last assignment.
        return (DomainCurrency)value;
    }

    /** The method designed to allow a new Currency to be set
     * to this DomainReference
     *
     * @return This DomainReferenceToCurrency
     *
     * @param v The new Currency to set to this DomainReferenceToCurrency
     */
    public DomainReferenceToCurrency setValue(DomainCurrency v) {
        return (DomainReferenceToCurrency)super._setValue(v);
    }

    /** The method designed to allow a new value to be set
     * to this DomainReferenceToCurrency
     *
     * @return This DomainReferenceToCurrency
     *
     * @param array The array the new value that we want to point to
     * @param index the index into the array where the new value is stored
     */
    public DomainReferenceToCurrency setValue(DomainCurrency[] array, int index) {
        return (DomainReferenceToCurrency)super._setValue(array, index);
    }

    /** The method designed to allow a new reference to be set
     * to this DomainReferenceToCurrency
     *
     * @return This DomainReferenceToCurrency
     *
     * @param r The new DomainReferenceToCurrency
     */
    public DomainReferenceToCurrency setValue(DomainReferenceToCurrency r) {
        return (DomainReferenceToCurrency)super._setValue(r);
    }

    /**
     * A method to decrement the reference by the offset... returns a new
     * DomainReferenceToCurrency
     * 
     * @return Returns a new DomainReferenceToCurrency decremented by offset from this
     * DomainReferenceToCurrency
     *
     * @param offset The amount to decrement by
     */
    public DomainReferenceToCurrency minus(int offset)
        throws DomainInvalidReferenceException
    {
        // Negating Integer.MIN_VALUE overflows back to itself.
        return plus(-offset);	
    }

    /**
     * A method to increment the reference by the offset... returns a new
     * DomainReferenceToCurrency
     * 
     * @return Returns a new DomainReferenceToCurrency incremented by offset from this
     * DomainReferenceToCurrency
     *
     * @param offset The amount to increment by
     */
    public DomainReferenceToCurrency plus
        (int offset)
        throws DomainInvalidReferenceException 
    {
        if (array != null) {
            // This reference is not moved; a new one is built, and a bad index throws when
            // array[index] is read.
            return new DomainReferenceToCurrency((DomainCurrency[])array, index + offset);
        } else {
            if (offset == 0) {
                // With no array only a zero offset is valid, and it gives a copy that points to
                // the same value.
                return new DomainReferenceToCurrency((DomainCurrency)value);
            }
        }
        throw new DomainInvalidReferenceException();
    }

    // ********** Internal methods *********

    /**
     * Non-standard method to return a new copy of information in the Reference.
     *
     * @return A new DomainReferenceToCurrency instance containing the
     * current value of this reference.
     */

    public DomainVariable copy() {
        return new DomainReferenceToCurrency()._setValue(this);
    }  

    /**
     * @see com.ralmemex.domain.DomainVariable#getNewInstance(DomainVariable[], int)
     */
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The array's runtime type must be DomainReferenceToCurrency[], or the cast throws
        // ClassCastException.
        return new DomainReferenceToCurrency((DomainReferenceToCurrency[])array, index);
    }
}
