package com.ralmemex.domain;

/**
 * A list of codes. Compile skeleton until issue 4.
 */
public class DomainList extends DomainVariable {

    DomainEnvironment env;

    public DomainList(DomainEnvironment env) {
        this.env = env;
    }

    public DomainListEntry append(String s) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainListEntry append(DomainString s) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainListEntry append(DomainListEntry e) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainListEntry getFirst() {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainListEntry getLast() {
        throw new UnsupportedOperationException("issue 4");
    }

    public int count() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void reset() {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean isTrue() {
        throw new UnsupportedOperationException("issue 4");
    }

    public int compareTo(Object o) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainVariable copy() {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainVariable setValue(DomainVariable v) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainVariable setValue(DomainEnvironment env, String s) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainVariable setValue(DomainEnvironment env, DomainString s) {
        throw new UnsupportedOperationException("issue 4");
    }
}
