package com.ralmemex.domain;

/**
 * Reference to a _RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR, a type that is not part of this runtime; the reference is
 * therefore typed on DomainVariable through DomainReference.
 */
public class DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR extends DomainReference {

    public DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR() {
    }

    /**
     * Sets the inherited DVArray and DVIndex only, giving this reference a place in an array of
     * references.
     */
    public DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR(final DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR[] array, final int index) {
        DVArray = array;
        DVIndex = index;
    }

    @Override
    public DomainVariable copy() {
        // The copy is standalone. The no-argument constructor leaves DVArray null, so only the
        // value is taken over, not the place in an array.
        return new DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR()._setValue(this);
    }

    @Override
    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        // The cast requires an array of exactly this reference type; any other array type throws
        // ClassCastException.
        return new DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR((DomainReferenceTo_RQ2M6JRZ5RLLMAYVQXMQHQ4VAHKK7FNR[]) array, index);
    }

}
