package com.ralmemex.domain.td;

import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.db.DBControl;
import com.ralmemex.domain.db.DBError;
import com.ralmemex.domain.db.DBFile;

import java.io.IOException;
import java.io.Writer;

/**
 * Section class.
 *
 * This class represents a section in a TD database handle.  Sections may contain tags and
 *   other sections, and have a single parent section, and next sibling section.
 *
 */
public final class TDSection{
    /** Name of the root section */
    public static final String ROOT_SECTION_NAME = "Root";

    /** Parent section in td handle */
    TDSection parent;

    /** Next section in td handle */
    TDSection next;

    /** First child section */
    TDSection kids;

    /** First tag in td handle */
    TDTag tags;

    /** User data area */
    int userData;

    /** Section name */
    String name;

    /**
     * Create a new section with the specified name
     *
     * @param name the name of the section
     */
    public TDSection(String name) {
        // Names are stored upper-cased, so the name lookups only match upper-case search strings;
        // a null name throws NullPointerException.
        this.name = name.toUpperCase();
    }

    // Accessor methods
    public TDSection getParent() {
        return parent;
    }

    public void setParent(TDSection section) {
        this.parent = section;
    }

    public TDSection getNext() {
        return next;
    }

    public void setNext(TDSection section) {
        this.next = section;
    }

    public TDSection getKids() {
        return kids;
    }

    public void setKids(TDSection section) {
        this.kids = section;
    }

    public TDTag getTags() {
        return tags;
    }

    public void setTags(TDTag tag) {
        this.tags = tag;
    }

    public int getUserData() {
        return userData;
    }

    public void setUserData(int data) {
        this.userData = data;
    }

    public String getName() {
        return name;
    }

    /**
     * Like the constructor, this stores the name upper-cased, as the lookups expect.
     */
    public void setName(String newName) {
        this.name = newName.toUpperCase();
    }

    /**
     *  Delete a section.  Removes the section from the section lists and nullifies parent,
     *    kids, etc
     */
    public int delete() {
        // A section with no parent is not in any sibling list, so only the child links are cut.
        if (parent != null)
            remove();

        // Only this section's links are dropped; the kids and tags keep their own parent links to
        // this section.
        clear();

        return TDUtils.STATUS_NORMAL;
    }

    /**
     *  Add the specified tag as a child of this section
     *
     * @param tag the tag to add
     * @return status
     */
    public int add(TDTag tag) {
        // New tags are appended at the tail, so dump order follows insertion order.
        if (tags == null)
            tags = tag;
        else
            last().next = tag;

        // The tag's next link is not reset, so a tag still linked elsewhere brings its followers
        // with it.
        tag.parent = this;

        return TDUtils.STATUS_NORMAL;
    }

    /**
     * Add a child section to the list of kids in this section
     *
     * @param section the section to add to the list of kids
     * @return status
     */
    public int add(TDSection section) {
        if (kids == null)
            kids = section;
        else
            last(kids).next=section;

        section.parent = this;

        return TDUtils.STATUS_NORMAL;
    }

    /**
     * Insert a section before this section
     *
     * @param section the section to insert before this section
     * @return status
     */
    public int insert(TDSection section) {
        // The root has no sibling list to insert into, so this fails with STATUS_SECTIONNOTFOUND.
        if (parent == null)
            return TDUtils.STATUS_SECTIONNOTFOUND;

        // The links must be set before prev() runs; prev() walks this section's parent list, which
        // still starts at the old head.
        section.next=this;
        section.parent=parent;
        TDSection prev = prev();

        if (prev != null)
            prev.next = section;
        else
            parent.kids = section;

        return TDUtils.STATUS_NORMAL;
    }

    /**
     * Remove this section from the section list
     *
     * @return the status
     */
    public int remove() {
        // Callers must make sure parent is non-null; with no parent, prev() returns null and
        // parent.kids throws NullPointerException.
        TDSection prev = prev();

        if (prev != null)
            prev.next = next;
        else
            parent.kids = next;

        // Clearing next and parent means a second remove() or delete() will not relink the old
        // siblings.
        next = null;
        parent = null;

        return TDUtils.STATUS_NORMAL;
    }

    /**
     * Clear the section of tags and kids
     *
     * @return status
     */
    public int clear() {
        tags = null;
        kids = null;

        return TDUtils.STATUS_NORMAL;
    }

    /**
     * Find the previous section in the parent list
     *
     * @return the previous sibling to this section
     */
    public TDSection prev() {
        if (parent == null)
            return null;

        TDSection curr = parent.kids;

        // When this section is the first kid there is no predecessor, so null tells the caller to
        // update parent.kids instead.
        if (curr == this)
            return null;

        // If this section is not in its parent's list, the walk runs off the end and returns null,
        // the same as for the head.
        while (curr != null && curr.next != this)
            curr = curr.next;

        return curr;
    }

    /**
     * Find the specified tag in this section
     *
     * @param name the tag to find
     * @return the tag if found or null if not
     */
    public TDTag findTag(String name) {
        return tags != null ? tags.findPrimitive(name) : null;
    }

    /**
     * Find the specified section that is a child of this section
     *
     * @param name the section name to find
     * @return the found section or null
     */
    public TDSection findSection(String name) {
        return findPrimitiveSection(this.kids, name);
    }

    /**
     * Find the specified section that is a sibling of the passed in section
     *
     * @param section the section to start searching from
     * @param sectionName the sectionName to look for
     * @return  the found section or null
     */
    protected static TDSection findPrimitiveSection(TDSection section,String sectionName){

        // Comparison is exact and case-sensitive against the stored upper-case names.
        while (section != null && !section.getName().equals(sectionName))
            section = section.getNext();

        return section;
    }

    /**
     * Find a primitive (sibling) section by name, starting with this section
     * 
     * @param sectionName the section name to search
     * @return the found section or null
     */
    protected TDSection findPrimitive(String sectionName){
        TDSection curr = this;
 
        while (curr != null && !curr.name.equals(sectionName))
            curr = curr.next;

        return curr;
    }

    /**
     * Get the last tag in this section
     *
     * @return the last tag
     */
    public TDTag last() {
        TDTag tag = tags;

        // Precondition: tags must be non-null, or this throws NullPointerException; add() checks
        // this first.
        while (tag.next != null)
            tag = tag.next;

        return tag;
    }

    /**
     * Get the last sibling section in the list
     *
     * @param section the section to start from
     * @return the last sibling section
     */
    public static TDSection last(TDSection section) {
        // Precondition: the section must be non-null.
        while (section.next != null)
            section = section.next;

        return section;
    }

    /**
     * Get the full path name, built up in a DomainString buffer
     *
     * @param pathNameBuffer a DomainString buffer
     * @param maxBufferSize the max buffer size
     * @return the path name, or null if it does not fit in the buffer
     */
    public String getPathName(DomainString pathNameBuffer, int maxBufferSize) {
        String returnPtr;

        // The root's own name is never written; only the buffer's existing content starts the
        // path, e.g. "/A/B" for section B under A under the root.
        if (parent != null) {
            returnPtr = parent.getPathName(pathNameBuffer, maxBufferSize);            
            if (returnPtr != null) {
                // The extra 1 reserves a slot as a terminator, so a path of exactly
                // maxBufferSize-1 characters is rejected. For example, with a limit of 10 and "/A"
                // already in the buffer, "/BCDEF" needs 2+1+5+1=9, which is less than 10 and fits.
                if (pathNameBuffer.length() + "/".length() + this.name.length() + 1 < maxBufferSize) {
                    pathNameBuffer.append("/");
                    pathNameBuffer.append(this.name);
                    returnPtr = pathNameBuffer.toString();
                } else returnPtr = null;
            }
        } else returnPtr = pathNameBuffer.toString();
        
        return returnPtr;
    }

    /**
     * Find the nearest previous sibling section with the given name
     *
     * @param sectionName the section name to match
     * @return the found section or null
     */
    public TDSection findPrev(String sectionName) {
        TDSection currSection = this;

        while ((currSection = currSection.prev()) != null && !currSection.name.equals(sectionName));
        
        return currSection;
    }

    /**
     * Dump tag data for easy writing to file
     *
     * @param writer writer to write out the data
     * @param tab number of spaces to pad the tags by depth
     * @throws java.io.IOException
     */
    public void dumpData(Writer writer, int tab) throws IOException {
        /* Object, dump tags */
        for (TDTag tag=this.tags; tag!=null; tag=tag.next) {
            // Each nesting level adds 4 spaces, and a kid's <NAME> and <END> lines sit at the
            // parent's indent.
            for(int i=0; i<tab; i++) writer.write(" ");
            
            writer.write(tag.getName() + "=" + tag.getValue() + "\n");
        }

        for (TDSection kid=this.kids; kid!=null; kid=kid.next) {
            for(int i=0; i<tab; i++) writer.write(" ");

            writer.write("<" + kid.getName() + ">" + "\n");

            kid.dumpData(writer, tab+4);

            for(int i=0; i<tab; i++) writer.write(" ");

            writer.write("<END>" + "\n");
        }
    }
    
    /**
     * Closing the siblings' files first means only this section's files stay open once open()
     * finishes.
     */
    public int sharedOpenFiles(DBControl dbControl) throws DomainException {
        this.close(dbControl);
        return this.open(dbControl, false);
    }

    public int sharedCloseFiles(DBControl dbControl) throws DomainException {
        DBFile dbFile;

        int index = this.getUserData();

        // userData is the index of the first file in this section's chain, linked through
        // getSibling(); 0 ends the chain.
        while (index != 0) {
            dbFile = dbControl.getFile(index);

            if (dbFile.isOpen())
                dbFile.close(false);

            index = dbFile.getSibling();
       }

       return TDUtils.STATUS_NORMAL;
    }

    public void close(DBControl dbControl) throws DomainException {

        // The root has no siblings.
        for (TDSection curr = this.getParent() == null ? null : this.getParent().getKids(); curr != null; curr = curr.getNext()) {
            if (curr != this) {
                curr.sharedCloseFiles(dbControl);
            }
        }
    }
    
    public int fileCount(DBControl dbControl) throws DomainException {
        String local = null;
        TDSection section;
        int count = 0;

        for (TDTag tag = this.getTags(); tag != null; tag = tag.getNext()) {
            // An LPATH tag is rewritten in place into a PATH tag holding the target's value, so
            // the PATH test below counts it.
            if (tag.getName().equals("LPATH")) {
                local = tag.getValue();
                TDTag[] target = new TDTag[1];
                int status = dbControl.getTDHandle().findTag(local, target);
                
                if (status == TDUtils.STATUS_NORMAL) {
                    tag.setName("PATH");
                    tag.setValue(target[0].getValue());
                }
            }

            if (tag.getName().equals("PATH")) {
                count++;
                
                // A PATH with no value throws DomainException 1287, but only after it has been
                // counted.
                if (tag.getValue() == null)
                    throw new DomainException(DBError.DBERR_PARSE_ERROR);
            }
        }

        for (section = this.getKids(); section != null; section = section.getNext()) {
            count += section.fileCount(dbControl);
        }

        return count;
    }

    public void fileListBuild(DBControl dbControl, int[] index) {
        DBFile dbFile = null, oldDbFile = null;
        int[] sibling = null;
        String[] arg = new String[1];
        int count=0;
        
        for (TDTag tag = this.getTags(); tag != null; tag = tag.getNext()) {
            if (tag.getName().equals("PATH")) {
                // index[0] is a shared cursor across the whole subtree, and files are given
                // consecutive indexes in depth-first order. It must start at a nonzero value,
                // because 0 ends a chain.
                dbFile = dbControl.getFile(index[0]);
                dbFile.setName(dbControl.resolvePathName(tag.getValue(), false, arg));

                // Memory-mapped mode 2 forces mapping; load mode 2 applies only when nothing has
                // set a mode yet. Mode 1 of each takes effect only when the path carries the
                // matching memload or memmap argument.
                if (dbControl.getMemMapped() == 2) {
                    dbFile.setInMemory(2);
                }

                if (dbFile.getInMemory() == 0 && dbControl.getMemLoad() == 2) {
                    dbFile.setInMemory(1);
                }
                
                if (arg[0] != null) {
                    if (arg[0].toLowerCase().equals("memload") && dbControl.getMemLoad() == 1) {
                        dbFile.setInMemory(1);
                    }
                    if (arg[0].toLowerCase().equals("memmap") && dbControl.getMemMapped() == 1) {
                        dbFile.setInMemory(2);
                    }
                }
                dbFile.setTblCachePages(dbControl.getTblCachePages());

               // The first PATH tag sets this section's chain head, and each later file is linked
               // from the one before it.
               if (sibling == null) {
                   this.setUserData(index[0]);
                   sibling = new int[1];
               } else oldDbFile.setSibling(index[0]);

               oldDbFile = dbFile;
               sibling[0] = dbFile.getSibling();
               index[0]++;
            }
        }

        for (TDSection section = this.getKids(); section != null; section = section.getNext()) {
            section.fileListBuild(dbControl, index);
        }
    }

    
    public int open(DBControl dbControl, boolean failOnError) throws DomainException {
        DBFile dbFile = null;
        int rc;
        int index;

        rc = TDUtils.STATUS_NORMAL;
        index = this.getUserData();

        // The loop stops when it reaches a sibling index of 0, so the last file's sibling must be
        // 0.
        while (index != 0) {
            dbFile = dbControl.getFile(index);

            if (!dbFile.isOpen()) {
                rc = dbFile.open(dbControl);

                if (rc == TDUtils.STATUS_OPENERROR) {
                    dbControl.setErrorCode(rc);
                    int cindex = this.getUserData();

                    // This closes every file before the failed one, including files that were
                    // already open before this call, also when failOnError throws below.
                    while (cindex != index) {
                        dbFile = dbControl.getFile(cindex);
                        dbFile.close(false);
                        cindex = dbFile.getSibling();
                    }
                    if (failOnError) {
                        throw new DomainException(DBError.DBERR_OPENING_DB, new Object[]{dbControl.getFile(index).getName()});
                    }

                    break;
                }
            }
            // On success rc holds the last open() result, or 0 if every file was already open.
            index = dbFile.getSibling();
        }

        return rc;
    }        
}
