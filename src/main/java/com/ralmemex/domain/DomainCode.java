package com.ralmemex.domain;

/**
 * This the domain interpretation of a code. The only thing will be stored is
 * a reference to the list entry instance of a domain list.
 */
public final class DomainCode extends DomainVariable {

    /** The reference to the list entry instance. */
    private DomainListEntry e;

    /** Default constructor. */
    public DomainCode() {
    } // DomainCode()

    /** Constructor with a DomainListEntry instance. */
    public DomainCode(DomainListEntry e) {
        this.e = e;
    } // DomainCode(DomainListEntry)

    /** Constructor with a DomainCode instance. */
    public DomainCode(DomainCode c) {
        e = c.e;
    } // DomainCode(DomainCode)

    /** Constructor with array index. */
    public DomainCode(DomainCode[] array, int index) {
        // This constructor leaves e null and sets only the DVArray and DVIndex of the superclass.
        DVArray = array;
        DVIndex = index;
    } // DomainCode(DomainCode[], int)

    /**
     * Compares this code instance with the given object for order.
     * Returns a negative integer, zero, or a positive integer as
     * this object is less than, equal to, or greater than the
     * specified object.
     * @param o The object which is to be compared with this code
     *          instance, in fact it's a DomainCode object.
     * @return A negative integer, zero, or a positive integer as
     *         this object is less than, equal to, or greater than
     *         the specified object.
     * @exception DomainNullCodeException if this code represents a
     *            <code>NULL</code> code.
     */
    public int compareTo(Object o) {
        if (e == null)
            throw new DomainNullCodeException();
        // Only this code's entry is checked for null. A null argument or an argument with a null
        // entry goes straight to the entry's compareTo.
        return e.compareTo(((DomainCode) o).e);
    }

    /**
     * Compares this code instance with the given code for order.
     * Returns a negative integer, zero, or a positive integer as
     * this object is less than, equal to, or greater than the
     * specified object.
     * @param c The code which is to be compared with this code
     *          instance.
     * @return A negative integer, zero, or a positive integer as
     *         this object is less than, equal to, or greater than
     *         the specified object.
     * @exception DomainNullCodeException if this code represents a
     *            <code>NULL</code> code.
     */
    public int compareTo(DomainCode c) {
        if (e == null)
            throw new DomainNullCodeException();
        return e.compareTo(c.e);
    } // compareTo(DomainCode)

    /**
     * Compares this code instance with the given entry for order.
     * Returns a negative integer, zero, or a positive integer as
     * this object is less than, equal to, or greater than the
     * specified object.
     * @param e The entry which is to be compared with this code
     *          instance.
     * @return A negative integer, zero, or a positive integer as
     *         this object is less than, equal to, or greater than
     *         the specified object.
     * @exception DomainNullCodeException if the given entry is
     *            <code>null</code> or this code represents a
     *            <code>NULL</code> code.
     */
    public int compareTo(DomainListEntry e) {
        if (e == null || this.e == null)
            throw new DomainNullCodeException();
        return this.e.compareTo(e);
    } // compareTo(DomainListEntry)

    /** Removes the entry of this code reference. <br />
     * @return The system error number if a problem occurs, otherwise
     *         0.
     */
    public int delete() {
        // An empty code returns error number 130 instead of throwing.
        if (e == null)
            return 130;
        e.delete();
        return 0;
    } // delete()

    /** Compares two codes for equality. Returns <tt>true</tt> if and only if
     *  the specified code Referenced a same code.
     * @param c The code to be compared to.
     * @return <code>true</code> if the given code is the same
     *         as this code, <code>false</code> otherwise.
     */
    public boolean equals(DomainCode c) {
        // Equality means the same entry object, not equal text.
        return e == c.e;
    } // equals(DomainCode)

    /** Compares this code with the given entry for equality.
     * @param e The entry to be compared to.
     * @return <code>true</code> if this code references the given entry,
     *         <code>false</code> otherwise.
     */
    public boolean equals(DomainListEntry e) {
        return this.e == e;
    } // equals(DomainListEntry)

/**
     * Assigns this code with the entry of the given code.
     * @param c The code value to set; <code>null</code> resets this code.
     * @return This code instance reference.
     */
    public DomainCode setValue(DomainCode c) {
        if (c == null)
            reset();
        else
            e = c.getEntry();
        return this;
    } // setValue(DomainCode)

/**
     * Assigns this code with given list entry.
     * @param e The list entry to set.
     * @return This code instance reference.
     */
    public DomainCode setValue(DomainListEntry e) {
        this.e = e;
        return this;
    } // setValue(DomainListEntry)

    /** 
      * Assigns this code with the entry produced by appending the given
      * string to the current list of the environment. An empty or
      * <code>null</code> string sets error 4 and resets this code.
      * 
      * @param _env The domain environment position must be set before.
      * @param s The string to be inserted as new.
      * @return This interpretation instance reference.
      */
    public DomainVariable setValue(DomainEnvironment _env, String s) {
        // LastError is cleared first, so it reports only the outcome of this call.
        _env.LastError.reset();
        if ((s == null) || (s.length() <= 0)) {
            _env.LastError.setValue(DomainEnvironment.ERROR_EMPTYSTR);
            reset();
        }
        else
            setValue(_env.getCurrentList().append(s));
        return this;
    } // setValue(DomainEnvironment, String)

    /** 
      * Assigns this code with value produced by given interpretation object. 
      * Behaviour is much the same to
      * <code>setValue(DomainEnvironment, String)</code>.
      * 
      * @param _env The domain environment position must be set before.
      * @param s The string to be inserted as new.
      * @return This interpretation instance reference.
      */
    public DomainVariable setValue(DomainEnvironment _env, DomainString s) {
        _env.LastError.reset();
        if ((s == null) || (s.length() <= 0)) {
            _env.LastError.setValue(DomainEnvironment.ERROR_EMPTYSTR);
            reset();
        }
        else
            setValue(_env.getCurrentList().append(s));
        return this;
    } // setValue(DomainEnvironment, DomainString)

    /** Assigns this object with value of given variable.
     *
     * @param v The variable whose value to be copied.
     * @return This variable object, or <code>null</code> if the variable
     *         type is not supported.
     */
    public DomainVariable setValue(DomainVariable v) {
        if (v instanceof DomainCode)
            return setValue((DomainCode) v);
        // Any other variable type leaves this code unchanged. A string, too: a code is made from
        // text only through an environment, by setValue(DomainEnvironment, DomainString).
        return null;
    } // DomainVariable.setValue(DomainVariable)

    /** Executes this code as a program string within given args context.
     *
     * @param leftover The rest of the string to be processed.
     * @param prefix The prefix string passed to the entry.
     * @param args The DomainObjects who are to be passed to the string's
     *             arguments.
     * @return <tt>true</tt> if the list entry had been found and executed,
     *         <tt>false</tt> otherwise.
     */
    public boolean execute(DomainString leftover, String prefix, Object[] args) {
        if (e == null)
            return false;
        return e.execute(leftover, prefix, args);
    }

    /**
     * Retrieves the value of the given attribute. It should be assured that
     * the given index is valid for the class.
     * @param classID The identifier of the requesting component class.
     * @param key The index of current attribute list for given component class.
     * @return The attribute stored in the entry; on first use it is created
     *         by the component's newAttributeInstance.
     */
    public Object getAttribute(DomainComponent classID, int key)
        throws DomainNullCodeException {
        if (e == null)
            throw new DomainNullCodeException();
        return e.getAttribute(classID, key, false);
    } // getAttribute(DomainComponent, int)

    /**
     * Removes the given attribute from the entry of this code reference.
     * @param classID The identifier of the requesting component class.
     * @param key The index of current attribute list for given component class.
     */
    public void removeAttribute(DomainComponent classID, int key) {
        if (e != null)
            e.removeAttribute(classID, key);
    }

    /**
     * Retrieves the DomainListEntry instance by adding the given integer
     * value to this object's own one and looking for a neighbour code entry.
     *
     * @param offset  The integer value to add to current entry
     *                number in the domain list.
     * @param reverse The direction flag passed to the entry.
     * @return The neighbour reference, or <code>null</code> if this code
     *         has no entry.
     * @exception DomainInvalidCodeException If the entry raises it.
     */
    public DomainListEntry plus(int offset, boolean reverse)
        throws DomainInvalidCodeException {
        // An empty code gives null rather than an exception.
        return (e != null) ? e.plus(offset, reverse) : e;
    } // plus(int, boolean)

    /**
     * Retrieves the DomainListEntry instance by the given occurrence offset
     * relative to this code's entry.
     *
     * @param offset The integer value to add to current entry number in the
     *               domain list.
     * @return The neighbour reference, or <code>null</code> if this code
     *         has no entry.
     * @exception DomainInvalidCodeException If the entry raises it.
     */
    public DomainListEntry occur(int offset)
        throws DomainInvalidCodeException {
        return (e != null) ? e.occur(offset) : e;
    } // occur(int)

    /**
     * Applies the given modifying string to this list entry's text.
     *
     * @param modString The string with which the text should be modified.
     * @param beginPair The flag passed to the entry's modification.
     * @return The entry of this code, <code>null</code> if there is none.
     * @see com.ralmemex.domain.DomainListEntry#modify40(String,boolean)
     */
    public DomainListEntry modify40(String modString, boolean beginPair) {
        if (e != null)
            e.modify40(modString, beginPair);
        return e;
    } // modify40(String, boolean)

    /** Use modify40(). */
    public void modify(String modString, boolean beginPair) {
        modify40(modString, beginPair);
    } // modify(String, boolean)

    /**
     * Applies the value of the given domain string to this list entry's
     * text.
     *
     * @param modString The domain string with which the text should be modified.
     * @param beginPair The flag passed to the entry's modification.
     * @return The entry of this code, <code>null</code> if there is none.
     * @see com.ralmemex.domain.DomainListEntry#modify40(String,boolean)
     */
    public DomainListEntry modify40(DomainString modString, boolean beginPair) {
        if (e != null)
            e.modify40(modString.getValue(), beginPair);
        return e;
    } // modify40(DomainString, boolean)

    /** Use modify40(). */
    public void modify(DomainString modString, boolean beginPair) {
        modify40(modString, beginPair);
    } // modify(DomainString, boolean)

    /** Resets all attributes of the entry of this code. */
    public void resetAttributes() {
        if (e != null)
            e.resetAttributes();
    } // resetAttributes()

    /**
     * Destroys all attributes of the given component class for this list
     * item.
     * @param classID The identifier of the requesting component class.
     */
    public void resetClassAttributes(DomainComponent classID) {
        if (e != null)
            e.resetClassAttributes(classID);
    } // resetClassAttributes(DomainComponent)

    /**
     * @return The entry instance associated with this code.
     */
    public DomainListEntry getEntry() {
        return e;
    } // getEntry()

    /**
     * Creates and returns a copy of the DomainCode object.
     * @return A copy of a DomainCode object; keep in mind that referred
     *         entry will NOT be copied!
     */
    public DomainVariable copy() {
        // The copy refers to the same entry, so changing that entry through one code shows in the
        // other.
        return new DomainCode(e);
    }

    /**
     * @return <tt>true</tt> if this code references an entry.
     */
    public boolean isTrue() {
        return e != null;
    } // isTrue()

    /**
     * Test if this code represents any code inside given sublist.
     * @param l The sublist ob domain list by which the call shall be guided.
     *          This parameter shall not be null.
     * @return <tt>true</tt> if a code has been found, otherwise <tt>false</tt>.
     */
    public boolean isIn(DomainList l) {
        if (e != null)
            return e.isIn(l);
        return false;
    } // isIn(DomainList)

    /** Test if the entry of this code is in the given code query. */
    public boolean isIn(DomainCodeQuery q) {
        if (e != null)
            return e.isIn(q);
        return false;
    } // isIn(DomainCodeQuery)

    /** @return The number of the entry, or 0 if this code has no entry.
     * @exception DomainInvalidCodeException If the entry raises it.
     */
    public int toInt()
           throws DomainInvalidCodeException {
        // Entries are numbered from 1, so 0 tells the empty code.
        return (e != null) ? e.toInt() : 0;
    } // toInt()

    /**
     * Sets this code reference to null.
     */
    public void reset() {
        e = null;
    } // reset()

    /**
    * Creates a new DomainCode instance referring to the given array
    * and index.
    *
    * @param array The DomainCode array.
    * @param index The index to deliver within the new instance.
    * @return A new DomainCode instance whose constructor has been
    *         called with given paramters.
    */
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The array must really be a DomainCode[], or the cast throws ClassCastException.
        return new DomainCode((DomainCode[]) array, index);
    } // getNewInstance(DomainVariable[], int)

    /**
     * @return The string representation of the entry of this code.
     */
    public String toString() {
        // An empty code throws NullPointerException here.
        return e.toString();
    } // toString()

} // class DomainCode
