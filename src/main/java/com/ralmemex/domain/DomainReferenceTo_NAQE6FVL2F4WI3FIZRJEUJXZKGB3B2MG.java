package com.ralmemex.domain;

/**
 * Reference to a _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG, the type of that record's own reference
 * columns, which use it only as a column: it adds no typed accessor to DomainReference.
 */
public class DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG extends DomainReference {

    public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG() {
    }

    /**
     * Sets the inherited DVArray and DVIndex only, giving this reference a place in an array of
     * references.
     */
    public DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG(final DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    @Override
    public DomainVariable copy() {
        // The copy is standalone. The no-argument constructor leaves DVArray null, so only the
        // value is taken over, not the place in an array.
        return new DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG()._setValue(this);
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The cast requires an array of exactly this reference type; any other array type throws
        // ClassCastException.
        return new DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG((DomainReferenceTo_NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG[]) array, index);
    }

}
