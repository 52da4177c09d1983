package com.ralmemex.domain;

/**
 * An entry of a code list. Compile skeleton until issue 4.
 */
public final class DomainListEntry {

    public int compareTo(DomainListEntry other) {
        throw new UnsupportedOperationException("issue 4");
    }

    public int delete() {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean execute(DomainString leftover, String prefix, Object[] args) {
        throw new UnsupportedOperationException("issue 4");
    }

    public Object getAttribute(DomainComponent classID, int key, boolean flag) {
        throw new UnsupportedOperationException("issue 4");
    }

    public Object getAttribute(DomainComponent classID, int key, Integer instrumentedKey, boolean flag) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static Integer instrumentAttrKey(int classID, int key) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void removeAttribute(DomainComponent classID, int key) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void resetAttributes() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void resetClassAttributes(DomainComponent classID) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainListEntry plus(int offset, boolean reverse) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainListEntry occur(int offset) {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainListEntry modify40(String modString, boolean flag) {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean isIn(DomainList l) {
        throw new UnsupportedOperationException("issue 4");
    }

    public boolean isIn(DomainCodeQuery q) {
        throw new UnsupportedOperationException("issue 4");
    }

    public int toInt() {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainList getList() {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainString getNameSure() {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainListEntry getNext() {
        throw new UnsupportedOperationException("issue 4");
    }

    public DomainListEntry getPrevious() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void remove() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void insert(DomainListEntry before) {
        throw new UnsupportedOperationException("issue 4");
    }

    public String toString() {
        throw new UnsupportedOperationException("issue 4");
    }
}
