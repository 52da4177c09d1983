/*
 * Stands in for a composite variable that has no value of its own: only its environment and its
 * place in an array are kept. Parsing from text is left to the environment's setValueFromString,
 * which is given the empty column array. Copying carries over only the environment, and any two
 * instances compare as equal.
 */
package com.ralmemex.domain;

/**
 * Composite variable whose columns are not part of this runtime: it holds no column, and only
 * its references (DomainReferenceTo_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA) use it.
 */
public class _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA extends DomainVariable {

    DomainEnvironment environment;

    /**
     * Starts as a zero-length array, so getColumns returns no holder and text parsing has no
     * column to fill.
     */
    DomainVariable[] values = new DomainVariable[0];

    public _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA(DomainEnvironment environment) {
        this.environment = environment;
    }

    public _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA(DomainEnvironment environment, _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA[] rows, int index) {
        this.environment = environment;
        this.DVArray = rows;
        this.DVIndex = index;
    }

    public void reset() {
    }

    public String toString() {
        return "{}";
    }

    /**
     * Only the environment is copied, since there is no column value to carry. A null other throws
     * a NullPointerException.
     */
    public _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA setValue(_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA other) {
        this.environment = other.environment;
        return this;
    }

    /**
     * A variable of any other type throws a ClassCastException here.
     */
    public DomainVariable setValue(DomainVariable variable) {
        return setValue((_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA) variable);
    }

    public DomainVariable setValue(DomainEnvironment environment, String s) {
        environment.setValueFromString(s, values);
        return this;
    }

    public DomainVariable setValue(DomainEnvironment environment, DomainString string) {
        environment.setValueFromString(string, values);
        return this;
    }

    public DomainVariable copy() {
        return new _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA(this.environment).setValue(this);
    }

    public DomainVariable getNewInstance(DomainVariable[] variables, int index) {
        return new _5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA(this.environment, (_5QD6FYXJQPKJU4HKM4IW6LJHDRTDIKWA[]) variables, index);
    }

    /**
     * There is nothing to order by, so every comparison returns equal.
     */
    public int compareTo(Object o) {
        return 0;
    }

    public boolean isTrue() {
        return false;
    }

    public DomainVariable[] getColumns() {
        return values;
    }

}
