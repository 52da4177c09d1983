package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.db.DBControl;
import com.ralmemex.domain.db.DBHandle;
import com.ralmemex.domain.td.TDUtils;

import java.nio.charset.Charset;

/**
 * Navigation and editing of the sections and tags of a table file: a TBLTree positioned on the
 * current section and tag, and the writes, with the status codes of the resource twin TDHandle
 * (0 done, 106 no tag, 108 no section, 109 path not found, 101 bad name, 117 root not renamed,
 * 121 file opened read-only, 17 record longer than a page).
 * <p>
 * Names are stored upper-case, as the lookups expect. The first and last section are the first
 * child and the last sibling (TBLTree); newTag(…, true) puts the tag before the current tag and
 * newSection(…, true) puts the section before the current section's child of that name (else
 * both append). A write leaves the handle on the section or tag it wrote; deleting moves to the
 * next one, else the previous, else the parent. A section holds at most one table (45).
 * </p>
 */
public class TBLHandle {

    private TBLTree tree;

    public TBLHandle() {
    }

    /**
     * Attaches the file and moves to its root section.
     */
    public void attachFile(TBLFile f) {
        tree = new TBLTree(f);
        tree.resetSection();
    }

    public TBLFile detachFile() {
        TBLFile f = getTblFile();
        tree = null;
        return f;
    }

    public TBLFile getTblFile() {
        return (tree == null) ? null : tree.getTblFile();
    }

    /**
     * Opens the table stored in the control database at frame fp of file fd (a linked section's
     * table) in a table file in memory, read-only (table flag 2).
     *
     * @param out receives the table
     * @return 0, or the error of TBLConvert reading the frame, of TblCheckTable
     */
    public static int dbConnect(DBControl db, int fd, int fp, TBLTable[] out) {
        TBLFile file = new TBLFile(db);
        // A file in memory only, never written. create gives it the encoding of file 1, which is
        // replaced below by that of file fd.
        file.create(null, 0, 0, 16);
        file.encoding = db.getFile(fd).getEncoding();
        int rc = TBLConvert.UnCompactTable(db, new DBHandle(fp, fd), file, out);
        if (rc == 0) {
            rc = out[0].TblCheckTable();
            // The table is marked read-only even when TblCheckTable reports an error.
            out[0].tblFlags |= 2;
        }
        return rc;
    }

    /**
     * Adds a child section to the current section and moves to it.
     *
     * @param insert true: before the first child of the same name, if there is one
     */
    public int newSection(String name, boolean insert) {
        if (readOnly()) {
            return TDUtils.STATUS_READONLY;
        }
        // Kept because findSection below may move the tree off the parent.
        int parent = tree.curSect;
        // Only a child of exactly that name counts (no leftover); otherwise before is 0 and the
        // section is appended.
        int before = (insert && tree.findSection(name) && tree.leftOver == null) ? tree.curSect : 0;
        // The new record already links to before, so one more link write puts it in the list.
        int off = tree.file.newRecord(sectionRecord(before, parent, 0, 0, 0, name));
        if (off == 0) {
            // findSection may have moved the tree, so the parent is loaded again.
            tree.loadSection(parent);
            return 17;
        }
        // kidLink finds the link that pointed to before, or the end of the list, and it is pointed
        // at the new record.
        tree.file.writeLink(kidLink(parent, before), off);
        tree.loadSection(off);
        return 0;
    }

    public int parentSection() {
        return tree.parentSection() ? 0 : TDUtils.STATUS_SECTIONNOTFOUND;
    }

    public int resetSection() {
        return tree.resetSection() ? 0 : TDUtils.STATUS_SECTIONNOTFOUND;
    }

    public int firstSection() {
        return tree.firstSection() ? 0 : TDUtils.STATUS_SECTIONNOTFOUND;
    }

    public int nextSection() {
        return tree.nextSection() ? 0 : TDUtils.STATUS_SECTIONNOTFOUND;
    }

    public int prevSection() {
        return tree.prevSection() ? 0 : TDUtils.STATUS_SECTIONNOTFOUND;
    }

    public int lastSection() {
        return tree.lastSection() ? 0 : TDUtils.STATUS_SECTIONNOTFOUND;
    }

    public void thisSection(DomainString name) {
        name.setValue(tree.getSectionName());
    }

    /**
     * Moves to the section of path, from the root when it starts with '/', else from the current
     * section ("." and ".." as usual).
     *
     * @param mode bits: 1 creates the missing sections; 2 takes the last part of the path as a
     * tag name, returned in leftover; 4 creates the last part as a new section even if one of
     * that name exists (newSection(…, true))
     * @return 0; 108 when the section is missing, 109 when the path to it is (the position is
     * then kept)
     */
    public int findSection(String path, int mode, DomainString leftover) {
        // An empty path, an empty part, or with modes 2 and 4 an empty last part, all give 109.
        if (path.length() == 0 || path.indexOf("//") >= 0 || ((mode & 6) != 0 && path.endsWith("/"))) {
            return TDUtils.STATUS_PATHDOESNOTEXIST;
        }
        int start = tree.curSect;
        String sections = path;
        String last = null;
        if ((mode & 6) != 0) {
            // "a/b/c" gives last "c" and sections "a/b/"; "c" gives sections "" and the current
            // section is kept.
            last = path.substring(path.lastIndexOf('/') + 1);
            sections = path.substring(0, path.length() - last.length());
        }
        String rest = null;
        if (sections.length() > 0) {
            tree.findSection(sections);
            // The part of the path that could not be followed, or null when all of it was.
            rest = tree.leftOver;
        }
        if (rest != null) {
            // 108 when only the last section is missing and mode 4 is off; 109 otherwise.
            int rc = ((mode & 4) == 0 && rest.indexOf('/') < 0) ? TDUtils.STATUS_SECTIONNOTFOUND : TDUtils.STATUS_PATHDOESNOTEXIST;
            if ((mode & 1) != 0) {
                for (String name : rest.split("/")) {
                    // Missing sections are appended one by one; a failure stops the loop and the
                    // start position is restored.
                    rc = name.equals(".") ? 0 : name.equals("..") ? parentSection() : newSection(name, false);
                    if (rc != 0) {
                        break;
                    }
                }
            }
            if (rc != 0) {
                tree.loadSection(start);
                return rc;
            }
        }
        if ((mode & 4) != 0) {
            // Mode 4 returns the result of newSection and does not fill leftover.
            return newSection(last, true);
        }
        if (leftover != null) {
            // last is null unless mode has bit 2 or 4.
            leftover.setValue(last);
        }
        return 0;
    }

    /**
     * Deletes the current section (the root: its tags, sections and table).
     */
    public int deleteSection() {
        if (readOnly()) {
            return TDUtils.STATUS_READONLY;
        }
        // Read before kidLink, which moves the tree.
        int sect = tree.curSect;
        int parent = tree.parSect;
        int next = tree.nextSect;
        if (parent == 0) {
            // The root record stays and only its links are cleared, which leaves its former
            // children, tags and table unreachable.
            tree.file.writeLink(sect + TBLTree.TBLSAVE_SECT_KIDS, 0);
            tree.file.writeLink(sect + TBLTree.TBLSAVE_SECT_TAGS, 0);
            tree.file.writeLink(sect + TBLTree.TBLSAVE_SECT_TABLE, 0);
            tree.loadSection(sect);
            return 0;
        }
        int link = kidLink(parent, sect);
        // The section's record and its subtree stay in the file, unreachable.
        tree.file.writeLink(link, next);
        // link is either the parent's kids field or the previous sibling's next field, which lies
        // TBLSAVE_SECT_NEXT into its record; subtracting that gives the sibling.
        int prev = (link == parent + TBLTree.TBLSAVE_SECT_KIDS) ? 0 : link - TBLTree.TBLSAVE_SECT_NEXT;
        tree.loadSection(next != 0 ? next : prev != 0 ? prev : parent);
        return 0;
    }

    public int renameSection(String name) {
        if (readOnly()) {
            return TDUtils.STATUS_READONLY;
        }
        if (tree.parSect == 0) {
            return TDUtils.STATUS_RENAMEROOT;
        }
        if (name.indexOf('/') >= 0) {
            return 101;
        }
        int sect = tree.curSect;
        byte[] rec = sectionRecord(tree.nextSect, tree.parSect, tree.subSect, tree.firstTag, tree.tableDef, name);
        // The record is rewritten in place when it is no longer than the old one, whose name is
        // stored upper-case.
        if (rec.length <= TBLTree.TBLSAVE_SECT_RECLEN + encode(tree.getSectionName()).length) {
            tree.file.writeRecord(sect, rec);
        } else {
            // A longer record moves to a new place; the old one stays unused.
            int off = tree.file.newRecord(rec);
            if (off == 0) {
                return 17;
            }
            tree.file.writeLink(kidLink(tree.parSect, sect), off);
            tree.loadSection(off);
            // Each child stores its parent's offset, so every child is pointed at the moved
            // record; tags and table follow through the copied links.
            for (boolean rc = tree.firstSection(); rc; rc = tree.nextSection()) {
                tree.file.writeLink(tree.curSect + TBLTree.TBLSAVE_SECT_PARENT, off);
            }
            sect = off;
        }
        tree.loadSection(sect);
        return 0;
    }

    public int firstTag() {
        return tree.firstTag() ? 0 : TDUtils.STATUS_TAGNOTFOUND;
    }

    public int nextTag() {
        return tree.nextTag() ? 0 : TDUtils.STATUS_TAGNOTFOUND;
    }

    public int prevTag() {
        // Without a current tag there is no previous one.
        return (tree.curTag != 0 && tree.prevTag()) ? 0 : TDUtils.STATUS_TAGNOTFOUND;
    }

    public int lastTag() {
        return tree.lastTag() ? 0 : TDUtils.STATUS_TAGNOTFOUND;
    }

    public void thisTag(DomainString name, DomainString value) {
        name.setValue(tree.getTagName());
        if (value != null) {
            value.setValue(tree.getTagValue());
        }
    }

    /**
     * Moves to the tag name of the current section, or to the tag at the end of a section path.
     *
     * @param value receives the tag's value, if not null
     * @return 0, or 106 (the section is then kept)
     */
    public int findTag(String name, DomainString value) {
        int sect = tree.curSect;
        // A name with an empty part is not looked up.
        if (name.indexOf("//") < 0 && tree.findTag(name)) {
            if (value != null) {
                value.setValue(tree.getTagValue());
            }
            return 0;
        }
        if (tree.curSect != sect) {
            // tree.findTag may have moved to another section along a path.
            tree.loadSection(sect);
        }
        return TDUtils.STATUS_TAGNOTFOUND;
    }

    /**
     * Adds a tag to the current section and moves to it.
     *
     * @param insert true: before the current tag, if there is one
     */
    public int newTag(String name, String value, boolean insert) {
        if (readOnly()) {
            return TDUtils.STATUS_READONLY;
        }
        int sect = tree.curSect;
        // 0 appends the tag at the end of the tag list.
        int before = insert ? tree.curTag : 0;
        int off = tree.file.newRecord(tagRecord(before, name, value));
        if (off == 0) {
            return 17;
        }
        // The record already links to before; the link that pointed to before now points to the
        // record.
        tree.file.writeLink(tagLink(sect, before), off);
        tree.loadSection(sect);
        tree.loadTag(off);
        return 0;
    }

    /**
     * Sets the value of the current tag.
     */
    public int updateTag(String value) {
        // The read-only check is done in putTag.
        return (tree.curTag == 0) ? TDUtils.STATUS_TAGNOTFOUND : putTag(tree.getTagName(), value);
    }

    /**
     * Deletes the tag name (or the tag at the end of a section path).
     */
    public int deleteTag(String name) {
        if (readOnly()) {
            return TDUtils.STATUS_READONLY;
        }
        if (findTag(name, null) != 0) {
            return TDUtils.STATUS_TAGNOTFOUND;
        }
        int sect = tree.curSect;
        int next = tree.nextTag;
        int link = tagLink(sect, tree.curTag);
        tree.file.writeLink(link, next);
        tree.loadSection(sect);
        // Without a next tag, link is the previous tag's offset, since a tag's next link is at 0
        // in its record. When the deleted tag was first, link is the section's tags field and no
        // tag is left current.
        tree.loadTag(next != 0 ? next : (link == sect + TBLTree.TBLSAVE_SECT_TAGS) ? 0 : link);
        return 0;
    }

    /**
     * Renames the current tag.
     */
    public int renameTag(String name) {
        if (tree.curTag == 0) {
            return TDUtils.STATUS_TAGNOTFOUND;
        }
        // '/' is refused with 101 because it separates the parts of a path.
        return (name.indexOf('/') >= 0) ? 101 : putTag(name, tree.getTagValue());
    }

    /**
     * Rewrites the current tag with name and value: in place when it fits, else as a new record
     * linked in its place.
     */
    private int putTag(String name, String value) {
        if (readOnly()) {
            return TDUtils.STATUS_READONLY;
        }
        int sect = tree.curSect;
        int tag = tree.curTag;
        byte[] rec = tagRecord(tree.nextTag, name, value);
        // The old record's length, from its name and value; the next link takes 4 bytes in both.
        if (rec.length <= tagRecord(0, tree.getTagName(), tree.getTagValue()).length) {
            // The next link is kept, so the tag list stays the same.
            tree.file.writeRecord(tag, rec);
        } else {
            // A longer tag moves to a new place; the old record stays unused.
            int off = tree.file.newRecord(rec);
            if (off == 0) {
                return 17;
            }
            tree.file.writeLink(tagLink(sect, tag), off);
            tag = off;
        }
        tree.loadSection(sect);
        tree.loadTag(tag);
        return 0;
    }

    /**
     * @return the file offset of the link to target in parent's child list (target 0: the link
     * at its end)
     */
    private int kidLink(int parent, int target) {
        int at = parent + TBLTree.TBLSAVE_SECT_KIDS;
        // Moves the tree to parent, so callers load the section they need afterwards.
        tree.loadSection(parent);
        // When target is not a child, the loop runs to the end and the end link is returned.
        for (boolean rc = tree.firstSection(); rc && tree.curSect != target; rc = tree.nextSection()) {
            at = tree.curSect + TBLTree.TBLSAVE_SECT_NEXT;
        }
        return at;
    }

    /**
     * @return the file offset of the link to target in sect's tag list (target 0: the link at
     * its end)
     */
    private int tagLink(int sect, int target) {
        int at = sect + TBLTree.TBLSAVE_SECT_TAGS;
        tree.loadSection(sect);
        for (boolean rc = tree.firstTag(); rc && tree.curTag != target; rc = tree.nextTag()) {
            // A tag's next link is the first 4 bytes of its record, so the tag's offset is the
            // offset of that link.
            at = tree.curTag;
        }
        return at;
    }

    private byte[] sectionRecord(int next, int parent, int kids, int tags, int table, String name) {
        // Names are stored upper-case; the record is zero-filled, so the bytes after the name are
        // 0.
        byte[] n = encode(name.toUpperCase());
        byte[] rec = new byte[TBLTree.TBLSAVE_SECT_RECLEN + n.length];
        rec[TBLTree.TBLSAVE_SECT_ID] = TBLTree.TBLSAVE_ITEM_SECT;
        TBLTable.putLong(rec, TBLTree.TBLSAVE_SECT_NEXT, next);
        TBLTable.putLong(rec, TBLTree.TBLSAVE_SECT_PARENT, parent);
        TBLTable.putLong(rec, TBLTree.TBLSAVE_SECT_KIDS, kids);
        TBLTable.putLong(rec, TBLTree.TBLSAVE_SECT_TAGS, tags);
        TBLTable.putLong(rec, TBLTree.TBLSAVE_SECT_TABLE, table);
        System.arraycopy(n, 0, rec, TBLTree.TBLSAVE_SECT_NAME, n.length);
        return rec;
    }

    private byte[] tagRecord(int next, String name, String value) {
        byte[] n = encode(name.toUpperCase());
        byte[] v = encode(value);
        // The layout is next (4) | name | NUL | value | NUL. Name "A" with value "xy" gives 9
        // bytes, with the value at 6 and its NUL at 8.
        byte[] rec = new byte[6 + n.length + v.length];
        TBLTable.putLong(rec, 0, next);
        System.arraycopy(n, 0, rec, 4, n.length);
        System.arraycopy(v, 0, rec, 5 + n.length, v.length);
        return rec;
    }

    private byte[] encode(String s) {
        // An unknown charset name makes Charset.forName throw.
        return s.getBytes(Charset.forName(tree.file.getEncoding()));
    }

    private boolean readOnly() {
        return (tree.file.getFileFlags() & 2) != 0;
    }

    /**
     * Gives the table of the current section, or null when it has none.
     *
     * @param open false: the table is only looked for (out[0] is not to be used)
     * @return 0
     */
    public int getSectionTable(TBLTable[] out, boolean open) {
        out[0] = tree.hasTable() ? tree.loadTable(null) : null;
        if (!open && out[0] != null) {
            // When only presence was asked for, out[0] is used just to tell whether the section
            // has a table.
            out[0].delete();
        }
        return 0;
    }

    /**
     * Stores the definitions of table t (a master with its indexes, checked by TblCheckTable)
     * and makes it the current section's table; t is not kept.
     *
     * @return 0; 45 when the section has a table already; 121 when the file is read-only
     */
    public int TblAttachTable(TBLTable t) {
        if (readOnly()) {
            return TDUtils.STATUS_READONLY;
        }
        if (tree.hasTable()) {
            return 45;
        }
        int sect = tree.curSect;
        // The definitions are stored before the section's table link is set to them.
        tree.file.writeLink(sect + TBLTree.TBLSAVE_SECT_TABLE, t.store());
        tree.loadSection(sect);
        return 0;
    }
}
