package com.ralmemex.domain;

/**
 * Typed reference to a _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG. The class is not final, so subclasses
 * inherit these overloads.
 */
public class DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG extends DomainReference {

    public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG() {
    }

    public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG(final _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG value) {
        super(value);
    }

    public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG(final _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG[] array, final int index) {
        super(array, index);
    }

    /**
     * Sets the inherited DVArray and DVIndex only, giving this reference a place in an array of
     * references.
     */
    public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG(final DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    public _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG getValue(final int offset) throws DomainInvalidReferenceException {
        return (_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG) _getValue(offset);
    }

    public _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG getValue0() {
        return (_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG) value;
    }

    public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG setValue(final _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG value) {
        return (DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG) _setValue(value);
    }

    public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG setValue(final _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG[] array, final int index) {
        return (DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG) _setValue(array, index);
    }

    public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG setValue(final DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG value) {
        return (DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG) _setValue(value);
    }

    public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG minus(final int offset) throws DomainInvalidReferenceException {
        return plus(-offset);
    }

    /**
     * With an array, the new reference uses index + offset, for example 5 minus 2 gives 3. Without
     * an array, any nonzero offset throws.
     */
    public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG plus(final int offset) throws DomainInvalidReferenceException {
        if (array != null) {
            return new DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG((_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG[]) array, index + offset);
        } else if (offset == 0) {
            return new DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG((_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG) value);
        } else {
            throw new DomainInvalidReferenceException();
        }
    }

    /**
     * Calls the typed setValue overload instead of calling _setValue directly, so a subclass
     * override of that overload takes part in copying.
     */
    @Override
    public DomainVariable copy() {
        return new DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG().setValue(this);
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        return new DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG((DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG[]) array, index);
    }

}
