/*
 * Typed reference to a _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC value, either a single one or an element
 * of an array of them at an index. The fields and lookups come from DomainReference, and the
 * methods here cast to and from that element type. The class is not final, unlike most sibling
 * reference classes, so it can be subclassed. plus and minus make new references.
 */
package com.ralmemex.domain;

public class DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC extends DomainReference {

    public DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC() {
    }

    public DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC(final _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC value) {
        super(value);
    }

    public DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC(final _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC[] array, final int index) {
        super(array, index);
    }

    /**
     * Sets DVArray and DVIndex, which locate this reference within an array of its own type; they
     * say nothing about what it points to.
     */
    public DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC(final DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    /**
     * Casts the result of _getValue; an element of another type throws ClassCastException.
     */
    public _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC getValue(final int offset) throws DomainInvalidReferenceException {
        return (_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC) _getValue(offset);
    }

    /**
     * Reads the value field directly, ignoring any array and index.
     */
    public _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC getValue0() {
        return (_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC) value;
    }

    public DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC setValue(final _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC value) {
        return (DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC) _setValue(value);
    }

    public DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC setValue(final _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC[] array, final int index) {
        return (DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC) _setValue(array, index);
    }

    public DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC setValue(final DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC value) {
        return (DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC) _setValue(value);
    }

    public DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC minus(final int offset) throws DomainInvalidReferenceException {
        return plus(-offset);
    }

    public DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC plus(final int offset) throws DomainInvalidReferenceException {
        if (array != null) {
            // Whenever array is set, the new reference uses index + offset on the same array; for
            // example, index 0 plus 4 gives index 4.
            return new DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC((_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC[]) array, index + offset);
        } else if (offset == 0) {
            return new DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC((_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC) value);
        } else {
            throw new DomainInvalidReferenceException();
        }
    }

    @Override
    public DomainVariable copy() {
        // Copies through the typed setValue overload for this class, which forwards to
        // _setValue(value); the other reference classes call _setValue directly.
        return new DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC().setValue(this);
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // Throws ClassCastException unless the array really is an array of this reference type.
        return new DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC((DomainReferenceTo_5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC[]) array, index);
    }

}
