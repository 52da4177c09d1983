package com.ralmemex.domain;

/**
 * A list of codes: a doubly linked list of DomainListEntry, such as the environment's root and
 * current list. append does not look for an entry with the same text; every call adds one.
 * <p>
 * As a variable: it is true when it holds entries, reset deletes them all, setValue and copy
 * give a list of new entries with the same texts (no attributes), it compares equal only to
 * itself, and a text cannot be assigned to it (the text setters leave it unchanged).
 * </p>
 */
public class DomainList extends DomainVariable {

    DomainEnvironment env;
    DomainListEntry first;
    DomainListEntry last;
    /**
     * count is kept up to date only by DomainListEntry, in append, insert and remove.
     */
    int count;

    /** An empty list of the given environment. */
    public DomainList(DomainEnvironment env) {
        this.env = env;
    } // DomainList(DomainEnvironment)

    /** Constructor with array index. */
    public DomainList(DomainEnvironment env, DomainList[] array, int index) {
        this(env);
        DVArray = array;
        DVIndex = index;
    } // DomainList(DomainEnvironment, DomainList[], int)

    /** Appends a new entry with the given text. @return The new entry. */
    public DomainListEntry append(String s) {
        return append(new DomainListEntry(new DomainString(s)));
    } // append(String)

    /** Appends a new entry with the text of the given string. @return The new entry. */
    public DomainListEntry append(DomainString s) {
        return append(new DomainListEntry(new DomainString(s)));
    } // append(DomainString)

    /** Links a detached entry at the tail of this list. @return The entry. */
    public DomainListEntry append(DomainListEntry e) {
        e.append(this);
        return e;
    } // append(DomainListEntry)

    /** @return The first entry, <code>null</code> if the list is empty. */
    public DomainListEntry getFirst() {
        return first;
    } // getFirst()

    /** @return The last entry, <code>null</code> if the list is empty. */
    public DomainListEntry getLast() {
        return last;
    } // getLast()

    /** @return The number of entries. */
    public int count() {
        return count;
    } // count()

    /** Deletes all entries. */
    public void reset() {
        // Each delete unlinks the first entry and moves first to the next one, so the loop ends
        // once the list is empty. Every entry also loses its attributes.
        while (first != null)
            first.delete();
    } // reset()

    public boolean isTrue() {
        return count > 0;
    } // isTrue()

    /** @return 0 for this very list, 1 otherwise. */
    public int compareTo(Object o) {
        // Lists do not sort. Two lists with equal texts still compare as 1.
        return (o == this) ? 0 : 1;
    } // compareTo(Object)

    public DomainVariable copy() {
        // The copy gets new entries, so the codes of the source list do not refer to it.
        return new DomainList(env).setValue(this);
    } // copy()

    public DomainVariable getNewInstance(DomainVariable[] array, int index) {
        return new DomainList(env, (DomainList[]) array, index);
    } // getNewInstance(DomainVariable[], int)

    /**
     * Replaces the entries by new ones with the texts of the given list's entries.
     * @return This list, or <code>null</code> if v is not a list.
     */
    public DomainVariable setValue(DomainVariable v) {
        if (!(v instanceof DomainList))
            return null;
        // This guard matters: without it, reset would empty the source, which is this same list,
        // before anything was copied, and the list would end up empty.
        if (v == this)
            return this;
        DomainListEntry e = ((DomainList) v).first;
        reset();
        // Only the texts are carried over; the new entries have no attributes.
        for (; e != null; e = e.getNext())
            append(e.getNameSure());
        return this;
    } // setValue(DomainVariable)

    public DomainVariable setValue(DomainEnvironment env, String s) {
        // A text cannot become a list. The list is returned unchanged and LastError is not
        // touched.
        return this;
    } // setValue(DomainEnvironment, String)

    public DomainVariable setValue(DomainEnvironment env, DomainString s) {
        return this;
    } // setValue(DomainEnvironment, DomainString)

} // class DomainList
