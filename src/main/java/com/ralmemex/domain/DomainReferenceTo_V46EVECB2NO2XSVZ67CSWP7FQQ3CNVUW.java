package com.ralmemex.domain;

/**
 * Reference to a _V46EVECB2NO2XSVZ67CSWP7FQQ3CNVUW, a type that is not part of this runtime; the reference is
 * therefore typed on DomainVariable through DomainReference.
 */
public class DomainReferenceTo_V46EVECB2NO2XSVZ67CSWP7FQQ3CNVUW extends DomainReference {

    public DomainReferenceTo_V46EVECB2NO2XSVZ67CSWP7FQQ3CNVUW() {
    }

    /**
     * Sets the inherited DVArray and DVIndex only, giving this reference a place in an array of
     * references.
     */
    public DomainReferenceTo_V46EVECB2NO2XSVZ67CSWP7FQQ3CNVUW(final DomainReferenceTo_V46EVECB2NO2XSVZ67CSWP7FQQ3CNVUW[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    @Override
    public DomainVariable copy() {
        // The copy is standalone. The no-argument constructor leaves DVArray null, so only the
        // value is taken over, not the place in an array.
        return new DomainReferenceTo_V46EVECB2NO2XSVZ67CSWP7FQQ3CNVUW()._setValue(this);
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The cast requires an array of exactly this reference type; any other array type throws
        // ClassCastException.
        return new DomainReferenceTo_V46EVECB2NO2XSVZ67CSWP7FQQ3CNVUW((DomainReferenceTo_V46EVECB2NO2XSVZ67CSWP7FQQ3CNVUW[]) array, index);
    }

}
