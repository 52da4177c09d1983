package com.ralmemex.domain.td;

import com.ralmemex.domain.DomainString;

/**
 * Tag class.
 *
 * This class represents a Tag in a TD database.
 *
 */
public final class TDTag {
    /** Next tag in this section */
    TDTag next;

    /** Parent section of tag */
    TDSection parent;

    /** Tag value */
    String value;

    /** Tag name */
    String name;

    /**
     *  Creates a new instance of TDTag and sets its name and value
     */
    public TDTag(String name, String value) {
        // The name is upper-cased to match the case-sensitive lookups; the value is kept as given.
        this.name = name.toUpperCase();
        this.value = value;
    }

    // Accessor methods
    public TDTag getNext() {
        return next;
    }

    public void setNext(TDTag tag) {
        this.next = tag;
    }

    public TDSection getParent() {
        return parent;
    }

    public void setParent(TDSection section) {
        this.parent = section;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String aValue) {
        this.value = aValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        // The name is stored without upper-casing; fileCount relies on this to rename LPATH to
        // "PATH".
        this.name = aName;
    }

    /**
     * Delete the tag from its parent section
     *
     * @return status
     */
    public int delete() {
        int status = TDUtils.STATUS_NORMAL;

        if (parent != null)
            status = remove();

        return status;
    }

    /**
     * Insert the specified tag before this tag
     *
     * @param tag the tag to insert
     * @return status
     */
    public int insert(TDTag tag) {
        // The parent must be non-null, because prev() dereferences parent.tags.
        TDTag prev = prev();
        tag.parent = parent;
        tag.next = this;

        if (prev != null)
            prev.next = tag;
        else parent.tags = tag;

        return TDUtils.STATUS_NORMAL;
    }

    /**
     *  Remove this tag from its parent section
     *
     * @return status
     */
    public int remove() {
        TDTag prev = prev();

        if (prev != null) prev.next = next;
        else this.parent.tags = next;

        next = null;
        parent = null;

        return TDUtils.STATUS_NORMAL;
    }

    /**
     * Get the last tag in the list, starting from this tag
     * 
     * @return the last tag
     */
    public TDTag last() {
        TDTag tag = this;

        while (tag.next != null)
            tag = tag.next;

        return tag;
    }

    /**
     * Get the previous sibling entry
     *
     * @return the previous tag or null
     */
    public TDTag prev() {
        // Unlike TDSection.prev(), this returns null for the head tag only because the loop finds
        // no tag whose next is this one.
        TDTag curr = this.parent.tags;

        while (curr != null && curr.next != this)
            curr = curr.next;

        return curr;
    }

    /**
     * Find a primitive (sibling) tag by name
     *
     * @param tagName the tag name to search
     * @return the found tag or null
     */
    protected TDTag findPrimitive(String tagName) {
        TDTag tag = this;
        
        while (tag != null && !tag.name.equals(tagName))
            tag = tag.next;

        return tag;
    }

    /**
     * Reset the name and value of this tag.  Inserts new tag before current and then
     *  removes current
     *
     * @param newName the new name to set
     * @param newValue new value to set
     * @return the new tag
     */
    public TDTag resetNameValue(String newName, String newValue) {
        TDTag newTag = new TDTag(newName, newValue);

        // The insert must come before the delete, since delete clears this tag's parent and next
        // links.
        insert(newTag);
        delete();

        return newTag;
    }

    /**
     * Find the nearest previous tag with the given name.  If the tag is not found, null is returned
     *
     * @param tagName the tag name to match
     * @return the previous tag
     */
    public TDTag findPrev(String tagName) {
        TDTag currTag = this;

        while ((currTag = currTag.prev()) != null && !currTag.name.equals(tagName));
        
        return currTag;
    }

    public String getPathName(DomainString pathNameBuffer, int maxBufferSize) {
        String returnPtr;

            // The tag must have a parent; the path is the section path plus "/NAME", under the
            // same size limit.
            returnPtr = this.parent.getPathName(pathNameBuffer, maxBufferSize);
            if (returnPtr != null) {
                if (pathNameBuffer.length() + "/".length() + this.name.length() + 1 < maxBufferSize) {
                    pathNameBuffer.append("/");
                    pathNameBuffer.append(this.name);
                    returnPtr = pathNameBuffer.toString();
                } else returnPtr = null;
            }
            
        return returnPtr;
    }

}
