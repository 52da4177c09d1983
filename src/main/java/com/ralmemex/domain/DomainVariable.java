package com.ralmemex.domain;

/**
 * Base of every domain variable: integers, floats, strings, dates, codes, references, composites
 * and table rows. A variable may be an element of an array of variables; it then knows the array
 * (DVArray) and its own index in it (DVIndex).
 */
public abstract class DomainVariable implements java.io.Serializable {

    /**
     * The array holding this variable, or null for a standalone variable.
     */
    protected DomainVariable[] DVArray;

    /**
     * The index of this variable in DVArray.
     */
    protected int DVIndex;

    public DomainVariable() {
    }

    /**
     * Clears the variable to its empty or zero value.
     */
    public abstract void reset();

    /**
     * @return true if the variable holds a non-zero, non-empty value
     */
    public abstract boolean isTrue();

    /**
     * Orders this variable against another one of the same type.
     */
    public abstract int compareTo(Object o);

    /**
     * @return an independent copy of this variable
     */
    public abstract DomainVariable copy();

    /**
     * Create an array in heap: a new variable of the same type as the element index of array,
     * which must have this variable's runtime type.
     */
    public abstract DomainVariable getNewInstance(DomainVariable[] array, int index);

    /**
     * Implementations may cast v to their own type and throw ClassCastException for another type,
     * as the composite with no columns does.
     */
    public abstract DomainVariable setValue(DomainVariable v);

    /**
     * Sets the value from text; the environment's LastError tells how the conversion went.
     */
    public abstract DomainVariable setValue(DomainEnvironment env, String s);

    public abstract DomainVariable setValue(DomainEnvironment env, DomainString s);

    /**
     * @return the live column holders of a composite, or null for a single value
     */
    public DomainVariable[] getColumns() {
        // Single values keep null. A composite returns its own array, so writes through it change
        // the variable.
        return null;
    }
}
