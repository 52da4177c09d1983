package com.ralmemex.domain;

import java.util.HashMap;
import java.util.Iterator;

/**
 * An entry of a code list: the list entry a DomainCode refers to. It holds its text (the code's
 * name), its neighbours in a doubly linked DomainList and the attributes the components keep on it.
 * <p>
 * Behaviour of entries:
 * <ul>
 * <li>Entries are numbered from 1 (toInt), so 0 stays free for the empty code.</li>
 * <li>compareTo orders entries by their text, the order the LESS and GTR queries use.</li>
 * <li>plus and occur throw DomainInvalidCodeException when no entry lies at the offset, and
 *     toInt, plus, occur and execute throw it for an entry that is no longer in a list.</li>
 * <li>An attribute is keyed by instrumentAttrKey: the component class ID in the high 16 bits and
 *     the attribute key in the low 16 bits. It is created on first use by the component's
 *     newAttributeInstance. resetAttributes drops them all, so each comes back fresh.</li>
 * <li>modify40 sets the modifier of the text, the part from the first "-" on (see
 *     DomainCodeQuery): "AB" or "AB-1" modified with "2" gives "AB-2", with "" gives "AB".</li>
 * </ul>
 */
public final class DomainListEntry {

    /** The value executeFrame returns when no frame was found and run. */
    private static final Object NOFRAME = new Object();

    /** The list holding this entry, null once removed or deleted. */
    private DomainList list;
    private DomainListEntry next;
    private DomainListEntry previous;
    private final DomainString name;
    private HashMap<Integer, Object> attributes;

    /** A detached entry with the given text; DomainList.append links it. */
    DomainListEntry(DomainString name) {
        // A new entry has no list until DomainList.append or insert links it, so until then toInt,
        // plus and occur throw.
        this.name = name;
    } // DomainListEntry(DomainString)

    /** @return the list, or throws DomainInvalidCodeException if the entry is in none. */
    private DomainList list() {
        // Every list-bound operation calls this first. That is why a removed entry throws even
        // when the step it asks for is 0.
        if (list == null)
            throw new DomainInvalidCodeException();
        return list;
    } // list()

    /**
     * Orders this entry against another one by their text.
     * @exception DomainNullCodeException if other is <code>null</code>.
     */
    public int compareTo(DomainListEntry other) {
        if (other == null)
            throw new DomainNullCodeException();
        // This compares text, not position, so two entries with the same text compare as 0.
        return name.compareTo(other.name);
    } // compareTo(DomainListEntry)

    /**
     * Removes this entry from its list and drops its attributes. Codes still referring to it
     * get DomainInvalidCodeException from toInt, plus and occur.
     * @return 0
     */
    public int delete() {
        // remove assumes the entry is in a list; this check lets delete be called on a detached
        // entry, and called twice.
        if (list != null)
            remove();
        attributes = null;
        return 0;
    } // delete()

    /**
     * Executes the entry's text, behind the given prefix, as a frame of the registered
     * components (DomainEnvironment.executeExecuteFrame). A frame matching only the start of the
     * text gets the rest of it in leftover.
     * @return <tt>true</tt> if a frame was found and run.
     */
    public boolean execute(DomainString leftover, String prefix, Object[] args) {
        String text = (prefix == null) ? name.toString() : prefix + name;
        // NOFRAME is a private object that no frame can return. So a frame that runs and returns
        // null still counts as found.
        return list().env.executeExecuteFrame(text, args, leftover, NOFRAME) != NOFRAME;
    } // execute(DomainString, String, Object[])

    /**
     * Retrieves an attribute of the given component class, creating it through the component's
     * newAttributeInstance on first use unless lookOnly is set.
     * @return the attribute, or <code>null</code> if lookOnly is set and it does not exist.
     */
    public Object getAttribute(DomainComponent classID, int key, boolean lookOnly) {
        return getAttribute(classID, key, instrumentAttrKey(classID._classID, key), lookOnly);
    } // getAttribute(DomainComponent, int, boolean)

    /** As getAttribute(DomainComponent, int, boolean), with the instrumented key given. */
    public Object getAttribute(DomainComponent classID, int key, Integer instrumentedKey, boolean lookOnly) {
        Object value = (attributes == null) ? null : attributes.get(instrumentedKey);
        // A stored null counts as absent, so in that case the component is asked for a new
        // instance.
        if (value == null && !lookOnly) {
            if (attributes == null)
                attributes = new HashMap<Integer, Object>();
            value = classID.newAttributeInstance(key);
            attributes.put(instrumentedKey, value);
        }
        return value;
    } // getAttribute(DomainComponent, int, Integer, boolean)

    /** @return the attribute map key of the attribute key of a component class. */
    public static Integer instrumentAttrKey(int classID, int key) {
        // Only the low 16 bits of key are used. For example, class 3 and key 5 give 0x00030005,
        // which is 196613.
        return Integer.valueOf((classID << 16) | (key & 0xFFFF));
    } // instrumentAttrKey(int, int)

    /** Removes one attribute. */
    public void removeAttribute(DomainComponent classID, int key) {
        if (attributes != null)
            attributes.remove(instrumentAttrKey(classID._classID, key));
    } // removeAttribute(DomainComponent, int)

    /** Resets all attributes: they are dropped and created afresh on next use. */
    public void resetAttributes() {
        attributes = null;
    } // resetAttributes()

    /** Destroys all attributes of the given component class. */
    public void resetClassAttributes(DomainComponent classID) {
        if (attributes != null) {
            // The iterator's remove is used here, since removing from the map inside the loop
            // would throw ConcurrentModificationException.
            for (Iterator<Integer> i = attributes.keySet().iterator(); i.hasNext(); ) {
                // The arithmetic shift gives back the class ID that instrumentAttrKey shifted in,
                // negative IDs included.
                if ((i.next().intValue() >> 16) == classID._classID)
                    i.remove();
            }
        }
    } // resetClassAttributes(DomainComponent)

    /**
     * @param offset The number of entries to step.
     * @param reverse <tt>true</tt> to step backwards (the minus operator).
     * @return The entry offset places after (or before) this one.
     * @exception DomainInvalidCodeException if there is none.
     */
    public DomainListEntry plus(int offset, boolean reverse) {
        // This is called only for its exception on a detached entry.
        list();
        if (reverse)
            offset = -offset;
        DomainListEntry e = this;
        // Only one of these two loops runs. For the list RED, GREEN, BLUE, RED.plus(2, false) is
        // BLUE, and stepping past either end throws.
        for (; e != null && offset > 0; offset--)
            e = e.next;
        for (; e != null && offset < 0; offset++)
            e = e.previous;
        if (e == null)
            throw new DomainInvalidCodeException();
        return e;
    } // plus(int, boolean)

    /**
     * @param offset The number of further entries with the same text to step over, backwards
     *               when negative.
     * @return The entry of that occurrence.
     * @exception DomainInvalidCodeException if there is none.
     */
    public DomainListEntry occur(int offset) {
        list();
        DomainListEntry e = this;
        // Entries with other texts are passed over without counting. In the list A, B, A, A,
        // occur(2) from the first A gives the last entry. occur(0) gives this entry.
        while (e != null && offset != 0) {
            e = (offset > 0) ? e.next : e.previous;
            if (e != null && e.name.equals(name))
                offset += (offset > 0) ? -1 : 1;
        }
        if (e == null)
            throw new DomainInvalidCodeException();
        return e;
    } // occur(int)

    /**
     * Sets the modifier of this entry's text (see the class comment).
     * @param modString The new modifier, empty for none.
     * @param dup <tt>true</tt> to leave this entry as it is and insert a modified duplicate after
     *            it.
     * @return The modified entry.
     */
    public DomainListEntry modify40(String modString, boolean dup) {
        int p = name.indexOf("-");
        // The text without a "-" is copied, so that appending the modifier does not change this
        // entry's own name before the dup decision.
        DomainString text = (p < 0) ? new DomainString(name) : name.substring(0, p);
        if (modString.length() > 0)
            text.append('-').append(modString);
        if (!dup) {
            name.setValue(text);
            return this;
        }
        DomainListEntry e = new DomainListEntry(text);
        // The duplicate goes directly after this entry. "AB-1" with "2" and dup gives "AB-1", then
        // "AB-2".
        if (next != null)
            e.insert(next);
        else
            list().append(e);
        return e;
    } // modify40(String, boolean)

    /** @return <tt>true</tt> if this entry is in the given list. */
    public boolean isIn(DomainList l) {
        // A detached entry has a null list, so isIn(null) is true for it.
        return list == l;
    } // isIn(DomainList)

    /** @return <tt>true</tt> if this entry is among the results of the given query. */
    public boolean isIn(DomainCodeQuery q) {
        return q.getArrayList().contains(this);
    } // isIn(DomainCodeQuery)

    /**
     * @return The number of this entry in its list, counted from 1.
     * @exception DomainInvalidCodeException if the entry is in no list.
     */
    public int toInt() {
        list();
        int n = 1;
        // This counts the predecessors, so it takes time in proportion to the position. The first
        // entry is 1.
        for (DomainListEntry e = previous; e != null; e = e.previous)
            n++;
        return n;
    } // toInt()

    /** @return The list holding this entry, <code>null</code> if it is in none. */
    public DomainList getList() {
        return list;
    } // getList()

    /** @return The text of this entry, never <code>null</code>. */
    public DomainString getNameSure() {
        return name;
    } // getNameSure()

    public DomainListEntry getNext() {
        return next;
    } // getNext()

    public DomainListEntry getPrevious() {
        return previous;
    } // getPrevious()

    /** Unlinks this entry from its list; it keeps its text and attributes. */
    public void remove() {
        // The caller must make sure the entry is in a list, since list is used without a null
        // check. This holds when it is called from delete.
        if (previous != null)
            previous.next = next;
        else
            list.first = next;
        if (next != null)
            next.previous = previous;
        else
            list.last = previous;
        list.count--;
        list = null;
        next = previous = null;
    } // remove()

    /** Links this detached entry into the list of before, immediately before it. */
    public void insert(DomainListEntry before) {
        // before must be in a list, and this entry must be detached, or the links of its old list
        // are left broken.
        list = before.list;
        next = before;
        previous = before.previous;
        if (previous != null)
            previous.next = this;
        else
            list.first = this;
        before.previous = this;
        list.count++;
    } // insert(DomainListEntry)

    /** Links this detached entry at the tail of the given list. */
    void append(DomainList l) {
        // This entry must be detached, since its old links are overwritten without being unlinked.
        list = l;
        previous = l.last;
        if (previous != null)
            previous.next = this;
        else
            l.first = this;
        l.last = this;
        l.count++;
    } // append(DomainList)

    /** @return The text of this entry. */
    public String toString() {
        return name.toString();
    } // toString()

} // class DomainListEntry
