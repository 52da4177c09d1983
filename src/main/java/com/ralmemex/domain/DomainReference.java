package com.ralmemex.domain;

/**
 * A '@' reference to an element of a list or array.
 *
 *
 */
public class DomainReference extends DomainVariable {
    /**
     * An array pointed to by the reference, null if list entry
     */ 
    protected DomainVariable[] array;
    
    /**
     * An offset into the array referenced by this DomainReference
     */  
    protected int index;
    
    /**
     * A variable pointed to by the reference, used when array is null
     */ 
    protected DomainVariable value;

    /**
     * An empty reference: array and value are null and count() is 0.
     */
    public DomainReference() {
    }

    /**
     * A null v gives an empty reference; otherwise the array fields come from the variable's own
     * DVArray and DVIndex.
     */
    public DomainReference(DomainVariable v) {
        if (v != null) {
            array = v.DVArray;
            index = v.DVIndex;
        }
        value = v;
    }

    public DomainReference(DomainVariable[] array, int index) {
        this.array = array;
        this.index = index;
        // The value is cached at construction, so a later write into array[index] is not seen
        // through value.
        value = element(array, index);
    }

    /**
     * The element index of array; an index past either end makes the reference invalid.
     */
    private static DomainVariable element(DomainVariable[] array, int index) {
        if (index < 0 || index >= array.length) {
            throw new DomainInvalidReferenceException();
        }
        return array[index];
    }

    /**
     * Method designed to clear this Reference so that it
     * points to nothing
     *
     */
    public void reset() {
        array = null;
        index = 0;
        value = null;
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
    public DomainVariable _getValue(int offset) throws DomainInvalidReferenceException {
        if (array != null) {
            return element(array, index + offset);
        } else if (offset == 0) {
            return value;
        }
        throw new DomainInvalidReferenceException();
    }

    /** The method designed to allow a new reference to be set
     * to this DomainReference
     *
     * @return Returns this reference
     *
     * @param r The new reference
     */
    public DomainReference _setValue(DomainReference r) {
        array = r.array;
        index = r.index;
        value = r.value;
        return this;
    }

    /** The method designed to allow a new value to be set
     * to this DomainReference
     *
     * @return This DomainReference
     *
     * @param v The new value to set to this DomainReference
     */
    public DomainReference _setValue(DomainVariable v) {
        array = v.DVArray;
        index = v.DVIndex;
        value = v;
        return this;
    }

    /** The method designed to allow a new value to be set
     * to this DomainReference
     *
     * @return This DomainReference
     *
     * @param array The array the new value that we want to point to
     * @param index the index into the array where the new value is stored
     */
    public DomainReference _setValue(DomainVariable[] array, int index) {
        this.array = array;
        this.index = index;
        value = element(array, index);
        return this;
    }

    // Override some of the virtual methods to work with references.

    /**
     * @see com.ralmemex.domain.DomainVariable#setValue(DomainVariable)
     */
    public DomainVariable setValue(DomainVariable v) {
        // The argument has to be a DomainReference, or the cast throws ClassCastException.
        return _setValue((DomainReference)v);
    }

    /**
     * @see com.ralmemex.domain.DomainVariable#setValue(DomainEnvironment, String)
     */
    public DomainVariable setValue(DomainEnvironment _env, String s) {
        // A string cannot be assigned to a reference, so the call leaves it unchanged.
        return this;
    }

    /**
     * @see com.ralmemex.domain.DomainVariable#setValue(DomainEnvironment, DomainString)
     */
    public DomainVariable setValue(DomainEnvironment _env, DomainString s) {
        return this;
    }

    // ********** Relationships **********

    /**
     * @see com.ralmemex.domain.DomainVariable#equals(java.lang.Object)
     */
    public boolean equals (Object o) { // internal
        return o instanceof DomainReference && compareTo(o) == 0;
    }

    /**
     * @see com.ralmemex.domain.DomainVariable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        // Identity comparison: 0 when both refer to the same object, 1 otherwise, and -1 when the
        // other reference cannot be resolved.
        try {
            if (array != null) {
                return (array[index] == ((DomainReference)o)._getValue(0)) ? 0 : 1;
            } else {
                return (value != ((DomainReference)o)._getValue(0)) ? 1 : 0;
            }
        } catch (DomainInvalidReferenceException e) { }
        return -1;
    }

    /**
     * @see com.ralmemex.domain.DomainVariable#isTrue()
     */
    public boolean isTrue() {  // internal
        // Truth depends only on value, not on array.
        return value != null;
    }

    /**
     * Non-standard method to return a new copy of information in the Reference.
     *
     * @return A new DomainReference instance containing the
     * current value of this reference.
     */

    public DomainVariable copy() {
        // The copy shares the same array object; only the array, index and value fields are
        // copied.
        return new DomainReference()._setValue(this);
    }

    /**
     * @see com.ralmemex.domain.DomainVariable#getNewInstance(DomainVariable[], int)
     */
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        return new DomainReference(array, index);
    }
    
    /**
     * Returns the length of the array pointed to, 1 if the reference
     * points to a single value and 0 if it points to nothing.
     *
     * @return Returns the number of elements referenced
     */
    public int count() {
        if (array != null) {
            // Full array length, not the number of elements from index onward.
            return  array.length;
        } else if (value != null) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the index into the fixed array the reference is currently pointing to.
     *
     * @return Returns the index into the fixed array the reference is currently pointing to.
     */
    public int getIndex() {
        if (array != null) {
            return index;
        }
        throw new DomainInvalidReferenceException();
    }

    /** 
     * Return the contents of the array pointed to, from this reference to the end
     *
     * @return An array containing the current contents of associated array
     */
    public DomainVariable[] getArray() {
        DomainVariable[] ra;
        if (array != null) {
            // Example: with length 5 and index 2, the result holds elements 2..4.
            ra = new DomainVariable[array.length - index];
            System.arraycopy(array, index, ra, 0, ra.length);
        } else {
            ra = new DomainVariable[1];
            ra[0] = value;
        }
        return ra;
    }
}
