package com.ralmemex.domain;

import java.lang.reflect.Array;

/**
 * An array of variables held as one variable, so that an array can stand among the columns of a
 * composite or a table row. getArray() gives the live elements.
 */
public class DomainArray extends DomainVariable {

    private static final long serialVersionUID = 4336722163040315375L;

    private DomainVariable[] elements;

    /**
     * Wraps the given elements, which stay live: a change through the array changes them.
     */
    public DomainArray(DomainVariable[] elements) {
        this.elements = elements;
    }

    /**
     * for an array of arrays: a new array shaped like the prototype, with new elements
     */
    public DomainArray(DomainArray prototype, DomainArray[] array, int index) {
        DomainVariable[] proto = prototype.elements;
        // The new array keeps the prototype's element type, because each element's getNewInstance
        // casts the array to its own array type, for example DomainFixedString[]. A plain
        // DomainVariable[] would fail that cast.
        elements = (DomainVariable[]) Array.newInstance(proto.getClass().getComponentType(), proto.length);
        for (int i = 0; i < proto.length; i++) {
            // Every element is a new instance that knows its slot, so the new array shares nothing
            // with the prototype.
            elements[i] = proto[i].getNewInstance(elements, i);
        }
        DVArray = array;
        DVIndex = index;
    }

    public DomainVariable[] getArray() {
        return elements;
    }

    public void reset() {
        for (int i = 0; i < elements.length; i++) {
            elements[i].reset();
        }
    }

    /**
     * @return true if any element is true
     */
    public boolean isTrue() {
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].isTrue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares element by element; the first difference decides, then the length.
     */
    public int compareTo(Object o) {
        DomainVariable[] other = ((DomainArray) o).elements;
        // When one array starts the other, the shorter one is less: {1,2} is before {1,2,3}.
        for (int i = 0; i < elements.length && i < other.length; i++) {
            int c = elements[i].compareTo(other[i]);
            if (c != 0) {
                return c;
            }
        }
        return elements.length - other.length;
    }

    public DomainVariable copy() {
        // The copy is built from this array's shape first, and only then are the values taken
        // over.
        return new DomainArray(this, null, 0).setValue(this);
    }

    /**
     * Create an array in heap.
     */
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        return new DomainArray(this, (DomainArray[]) array, index);
    }

    /**
     * Copies another array element by element, as far as both reach.
     */
    public DomainVariable setValue(DomainVariable v) {
        DomainVariable[] other = ((DomainArray) v).elements;
        // When the lengths differ, the extra elements of the longer array are left untouched.
        for (int i = 0; i < elements.length && i < other.length; i++) {
            elements[i].setValue(other[i]);
        }
        return this;
    }

    /**
     * Reads record text such as {1,2,3} into the elements.
     */
    public DomainVariable setValue(DomainEnvironment _env, String s) {
        _env.setValueFromString(s, elements);
        return this;
    }

    public DomainVariable setValue(DomainEnvironment _env, DomainString s) {
        _env.setValueFromString(s, elements);
        return this;
    }
}
