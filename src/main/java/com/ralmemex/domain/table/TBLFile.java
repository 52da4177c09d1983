package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainByteArrayFileMap;
import com.ralmemex.domain.DomainEcNumber;
import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.db.DBControl;
import com.ralmemex.domain.db.DBError;
import com.ralmemex.domain.db.DBFile;
import com.ralmemex.domain.ec.EcUtil;
import com.ralmemex.domain.le.LEHandle;
import com.ralmemex.domain.td.TDUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table file (.tbl): its header, page cache, sections, tags and tables.
 * <p>
 * The format. Numbers are big-endian (the TBLTable codecs); a link is a 4-byte absolute file
 * offset and 0 means none. The file is a row of pages of TBLPage.PAGE_SIZE (4096) bytes.
 * </p>
 * <pre>
 * Page 0, the file header:
 *    0  4  magic: "TBL" and the format version 1 (0x54 0x42 0x4C 0x01)
 *    4  4  file flags kept with the file (none defined yet; bit 2, read-only, is only held in
 *          memory, by open)
 *    8  4  end of file: offset of the next page to allocate
 *   12  4  root section
 *   16  4  record page: the page that new section and tag records go into
 *   20  4  prototypes: offset of the file's prototype definitions (TBLFile.protos), 0 = none
 *   24 40  reserved, zero
 *   64 64  encoding: the charset name of names, values and strings, NUL-ended (new files take
 *          that of the control database they are made from, else ISO-8859-1,
 *          EcUtil.AGREED_CHARSET)
 * Every other page starts with a TBLPage header of 16 bytes (length 4096, ...).
 * Record pages: the header's row data count is the number of body bytes in use; the records are
 * packed one after another from the body on, and a record never crosses a page:
 *   section: id 2 (1) | next | parent | kids | tags | table (4 each) | name NUL   (see TBLTree)
 *   tag:     next (4) | name NUL | value NUL
 * The root section is the first record of page 1 and has an empty name. Names are upper-case;
 * names and values are in the file's encoding. A record holds at most TBLPage.DATA_SIZE bytes.
 * A section's table link is the offset of its table definition. Definitions and the prototypes
 * are blobs (newBlob, the format at the top of TBLTable): a record of a record page when it fits
 * in one, else pages of their own one after another, the bytes running on over the page
 * headers. The B-tree pages of a table are pages of newPage. Space of deleted, renamed or grown
 * records is not reused.
 * </pre>
 * The page cache reads a page on first use and keeps it until the file is closed; TBLTree and
 * TBLCursor keep a page's buffer between calls, so a page is never recycled while the file is
 * open. flushTbl and close write the modified pages back (a read-only file writes nothing), the
 * changed counts of the open tables and the prototypes when they were replaced.
 * cachePages only sizes the page table; size is not used. The compact forms of a table and of
 * the prototypes in a control database (TblCompact*, TblUnCompact*) are written down at the top
 * of LEHandle.
 */
public class TBLFile {

    static final int TBL_MAGIC = 0x54424C01;
    static final int HDR_FLAGS = 4;
    static final int HDR_END = 8;
    static final int HDR_ROOT = 12;
    static final int HDR_RECPAGE = 16;
    static final int HDR_PROTOS = 20;
    static final int HDR_ENCODING = 64;
    static final int ENCODING_LEN = 64;

    TBLTable protos;
    /** the tables read from the file, whose counts flushTbl stores */
    ArrayList<TBLTable> tables = new ArrayList<TBLTable>();
    /** the prototypes as stored */
    private TBLTable savedProtos;

    private DBControl dbControl;
    private RandomAccessFile raf;
    private HashMap<Integer, TBLPage> pages;
    private int fileFlags;
    String encoding;

    public TBLFile(DBControl dbControl) {
        this.dbControl = dbControl;
    }

    /**
     * Creates (or empties) the file f with its header and root section. Its encoding is that of
     * the first database file of the DBControl, when one is open, else ISO-8859-1.
     *
     * @param f the file, or null for a file in memory only, never written
     * @param flags the file flags the header keeps
     * @return 0, or 109 when the file cannot be created
     */
    public int create(File f, int flags, int size, int cachePages) {
        // A file in memory only never opens raf, so flushTbl and close write nothing for it and
        // its pages live only in the cache.
        int rc = (f == null) ? 0 : openFile(f, "rw", cachePages);
        if (rc != 0) {
            return rc;
        }
        try {
            if (f == null) {
                pages = new HashMap<Integer, TBLPage>(Math.max(16, cachePages));
            } else {
                // Truncates an existing file, so create on a used path discards all of its pages.
                raf.setLength(0);
            }
        } catch (IOException e) {
            throw new DomainException(e);
        }
        byte[] hdr = new byte[TBLPage.PAGE_SIZE];
        TBLTable.putLong(hdr, 0, TBL_MAGIC);
        // Bit 2 (read-only) is never stored in the header; open sets it only in memory.
        TBLTable.putLong(hdr, HDR_FLAGS, flags & ~2);
        // Only the header page exists, so the first newPage lands at offset 4096.
        TBLTable.putLong(hdr, HDR_END, TBLPage.PAGE_SIZE);
        DBFile db = (dbControl == null) ? null : dbControl.getFile(1);
        encoding = (db != null && db.isOpen()) ? db.getEncoding() : EcUtil.AGREED_CHARSET;
        // The charset name is written in ISO-8859-1, the same charset open reads it back with.
        byte[] name = encoding.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(name, 0, hdr, HDR_ENCODING, name.length);
        TBLPage page = new TBLPage(hdr, 0);
        page.setBlockOffset(0);
        page.modifiedPage();
        pages.put(0, page);
        fileFlags = flags & ~2;
        byte[] root = new byte[TBLTree.TBLSAVE_SECT_RECLEN];
        root[TBLTree.TBLSAVE_SECT_ID] = TBLTree.TBLSAVE_ITEM_SECT;
        // The record page link is still 0, so newRecord starts page 1 and the root becomes its
        // first record.
        setHeader(HDR_ROOT, newRecord(root));
        // Writes the header and page 1 at once, so a file on disk holds both pages from the start.
        flushTbl();
        return 0;
    }

    /**
     * Opens the table file at path; a read-write open of a file that does not exist or is empty
     * creates it.
     *
     * @return 0; 109 when the file cannot be opened (a read-only open of a missing file); 1286
     * (DBError.DBERR_VERSION) when it is not a table file of this version
     */
    public int open(String path, boolean readOnly, int size, int cachePages) {
        File f = new File(path);
        // File.length() is 0 for a missing file too, so a read-write open creates a missing file
        // as well as an empty one.
        if (!readOnly && f.length() == 0) {
            return create(f, 0, size, cachePages);
        }
        int rc = openFile(f, readOnly ? "r" : "rw", cachePages);
        if (rc != 0) {
            return rc;
        }
        // A file shorter than a page reads as zeros past its end; an empty file then fails the
        // magic check.
        byte[] hdr = absolutePage(0).unmappedBuffer;
        if (TBLTable.getLong(hdr, 0) != TBL_MAGIC) {
            // No page has been modified yet, so this close writes nothing.
            close();
            return DBError.DBERR_VERSION;
        }
        // Stops at the first NUL or after 63 bytes, so the last byte of the field is never part of
        // the name.
        int end = HDR_ENCODING;
        while (end < HDR_ENCODING + ENCODING_LEN - 1 && hdr[end] != 0) {
            end++;
        }
        encoding = new String(hdr, HDR_ENCODING, end - HDR_ENCODING, StandardCharsets.ISO_8859_1);
        // & binds tighter than |, so the stored flags lose bit 2 and then bit 2 is set from
        // readOnly.
        fileFlags = header(HDR_FLAGS) & ~2 | (readOnly ? 2 : 0);
        if (header(HDR_PROTOS) != 0) {
            protos = new TBLTable();
            protos.read(this, header(HDR_PROTOS));
        }
        // Equal protos and savedProtos mean the prototypes are unchanged, so flushTbl does not
        // store them again.
        savedProtos = protos;
        return 0;
    }

    private int openFile(File f, String mode, int capacity) {
        try {
            raf = new RandomAccessFile(f, mode);
        } catch (IOException e) {
            // Any failure to open the file gives 109, including a missing file under "r".
            return TDUtils.STATUS_PATHDOESNOTEXIST;
        }
        pages = new HashMap<Integer, TBLPage>(Math.max(16, capacity));
        // Drops the prototypes and tables of a file opened earlier on this object.
        protos = savedProtos = null;
        tables.clear();
        return 0;
    }

    /**
     * Writes the modified pages back and closes the file.
     */
    public void close() {
        // A file in memory only, or one closed already: nothing to write or close.
        if (raf == null) {
            return;
        }
        flushTbl();
        try {
            raf.close();
        } catch (IOException e) {
            throw new DomainException(e);
        }
        raf = null;
        pages = null;
    }

    /**
     * Writes the modified pages, the header among them, back; the file stays open.
     */
    public void flushTbl() {
        // A read-only file writes nothing, and a file in memory only has no raf.
        if (raf == null || (fileFlags & 2) != 0) {
            return;
        }
        // Counts and prototypes are stored first because storing them modifies pages that the loop
        // below must then write.
        for (TBLTable t : tables) {
            t.writeCounts();
        }
        if (protos != savedProtos) {
            // Each replacement stores a new blob; the space of the old one is not reused.
            setHeader(HDR_PROTOS, (protos == null) ? 0 : newBlob(protos.definition(0)));
            savedProtos = protos;
        }
        try {
            // Each page is written at its own offset, so the HashMap's order does not matter.
            for (TBLPage page : pages.values()) {
                TBLPageCtl ctl = page.getControlPart();
                if (ctl.isDirty()) {
                    raf.seek(ctl.blkOffset);
                    raf.write(page.unmappedBuffer, 0, TBLPage.PAGE_SIZE);
                    ctl.setDirty(false);
                }
            }
        } catch (IOException e) {
            throw new DomainException(e);
        }
    }

    /**
     * @return the file flags; bit 2 = opened read-only
     */
    public int getFileFlags() {
        return fileFlags;
    }

    /**
     * @return the charset name of the names, values and strings in the file
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @return the offset of the root section
     */
    public int getRootOffset() {
        return header(HDR_ROOT);
    }

    /**
     * @return the cached page holding file offset off, read on first use
     */
    public TBLPage absolutePage(int off) {
        // Page start: off 8200 gives 8192.
        int start = off - off % TBLPage.PAGE_SIZE;
        TBLPage page = pages.get(start);
        if (page == null) {
            byte[] buffer = new byte[TBLPage.PAGE_SIZE];
            try {
                // Past the end of the file, or with no raf, the page stays all zero and is not
                // marked modified.
                long left = (raf == null) ? 0 : raf.length() - start;
                if (left > 0) {
                    raf.seek(start);
                    // The last page of a file may be short; only the bytes it has are read.
                    raf.readFully(buffer, 0, (int) Math.min(left, TBLPage.PAGE_SIZE));
                }
            } catch (IOException e) {
                throw new DomainException(e);
            }
            page = new TBLPage(buffer, 0);
            page.setBlockOffset(start);
            // Kept until close, so buffers held by TBLTree and TBLCursor stay valid.
            pages.put(start, page);
        }
        return page;
    }

    public int getPageOffset(TBLPage p) {
        return p.getBlockOffset();
    }

    /**
     * @return the page holding file offset off and the position of off in its buffer
     */
    public TBLSpace referSpace(int off) {
        TBLPage page = absolutePage(off);
        // off 8200 gives the page at 8192 and position 8 in its buffer.
        return new TBLSpace(off - page.getBlockOffset(), page);
    }

    /**
     * Adds a new, empty page at the end of the file.
     *
     * @return the page; its file offset is getPageOffset(page)
     */
    TBLPage newPage() {
        int off = header(HDR_END);
        // Pages are handed out at consecutive offsets; this write modifies the header page.
        setHeader(HDR_END, off + TBLPage.PAGE_SIZE);
        TBLPage page = new TBLPage();
        page.setBlockOffset(off);
        // Marked modified so that flushTbl writes it even if nothing else touches it.
        page.modifiedPage();
        pages.put(off, page);
        return page;
    }

    /**
     * Stores a new record (a section, a tag, a definition) in the record page, or in a new record
     * page when it is full.
     *
     * @return the file offset of the record, or 0 when it is longer than a page body
     */
    int newRecord(byte[] rec) {
        // 0 is never a record offset because page 0 is the header, so callers treat it as failure.
        if (rec.length > TBLPage.DATA_SIZE) {
            return 0;
        }
        int off = header(HDR_RECPAGE);
        // 0 means there is no record page yet, as in a new file.
        TBLPage page = (off == 0) ? null : absolutePage(off);
        // A record never crosses a page; the unused rest of a full page is left behind.
        if (page == null || TBLPage.DATA_SIZE - page.getPageRowData() < rec.length) {
            page = newPage();
            setHeader(HDR_RECPAGE, page.getBlockOffset());
        }
        int used = page.getPageRowData();
        page.setBodyBytes(rec, 0, used, rec.length);
        page.setRowData(used + rec.length);
        page.modifiedPage();
        // An absolute offset made of the page start, the body start and the bytes already used;
        // for example, page 1's first record is at 4096 + body.
        return page.getBlockOffset() + page.body + used;
    }

    /**
     * Overwrites the bytes at file offset off with rec (which must not cross the page).
     */
    void writeRecord(int off, byte[] rec) {
        TBLSpace space = referSpace(off);
        // A record running past the page buffer throws IndexOutOfBoundsException before anything
        // is copied or marked modified.
        System.arraycopy(rec, 0, space.page.unmappedBuffer, space.offset, rec.length);
        space.page.modifiedPage();
    }

    /**
     * Sets the 4-byte link at file offset off.
     */
    void writeLink(int off, int link) {
        byte[] b = new byte[4];
        TBLTable.putLong(b, 0, link);
        writeRecord(off, b);
    }

    /**
     * Stores a blob: its first 4 bytes hold its length.
     *
     * @return its file offset
     */
    int newBlob(byte[] b) {
        // b must already start with its 4-byte length, a count that includes those 4 bytes;
        // readBlob relies on it.
        if (b.length <= TBLPage.DATA_SIZE) {
            return newRecord(b);
        }
        int off = 0;
        // newPage hands out consecutive offsets, so the blob's pages follow one another and
        // readBlob can run on across them; for example, 10000 bytes fill 4096, 4096 and 1808 bytes
        // of three pages.
        for (int done = 0; done < b.length; done += TBLPage.PAGE_SIZE) {
            TBLPage page = newPage();
            // A blob of its own pages starts at its first page's offset, over the page header, not
            // at the body.
            off = (off == 0) ? page.getBlockOffset() : off;
            System.arraycopy(b, done, page.unmappedBuffer, 0, Math.min(TBLPage.PAGE_SIZE, b.length - done));
        }
        return off;
    }

    /**
     * @return the blob at file offset off
     */
    byte[] readBlob(int off) {
        TBLSpace at = referSpace(off);
        // The stored length counts the length field itself, which is copied into b as well.
        byte[] b = new byte[(int) TBLTable.getLong(at.page.unmappedBuffer, at.offset)];
        for (int done = 0; ; at = referSpace(off + done)) {
            // The first chunk runs to the end of its page; off + done is then a page start, so
            // each later chunk starts at position 0. For example, 10000 bytes from 8192 are read
            // as 4096, 4096 and 1808.
            int n = Math.min(TBLPage.PAGE_SIZE - at.offset, b.length - done);
            System.arraycopy(at.page.unmappedBuffer, at.offset, b, done, n);
            done += n;
            if (done == b.length) {
                return b;
            }
        }
    }

    private int header(int field) {
        // Header fields are read from the cached page 0, so changes not yet flushed are seen.
        return (int) TBLTable.getLong(absolutePage(0).unmappedBuffer, field);
    }

    private void setHeader(int field, int value) {
        writeLink(field, value);
    }

    /**
     * Adds to dest's prototypes copies of those of this file that dest lacks (by name).
     */
    public void TblCopyTablePrototypes(TBLFile dest) {
        if (protos == null || protos.layout == null) {
            return;
        }
        // merged starts as a copy of dest's prototypes, or empty when dest has none.
        TBLTable merged = dest.TblCopyTable((dest.protos == null) ? null : dest.protos.layout, null, null);
        for (TBLStruct def = protos.layout; def != null; def = def.next) {
            // Definitions without a name are not copied.
            if (def.name != null && (merged.layout == null || merged.layout.find(def.name) == null)) {
                TBLStruct.Add(null, merged, merged.layout, TBLTable.copyChain(def, true));
            }
        }
        // A new object in dest.protos differs from dest's stored one, so dest's next flushTbl
        // stores the merged prototypes.
        dest.protos = merged;
    }

    /**
     * A new table of this file with copies of the definition chain layout and of the index chain
     * indexes (an index copy keeps its type); the copy is a master, a keyed base when the
     * indexes' master is one. It has no pages and no rows until TBLHandle.TblAttachTable.
     *
     * @param x not used
     */
    public TBLTable TblCopyTable(TBLStruct layout, TBLTable indexes, Object x) {
        TBLTable t = new TBLTable();
        t.file = this;
        t.master = t;
        // Of the indexes' master, only bit 0x80 is carried over.
        t.tblFlags = 8 | ((indexes != null && indexes.master != null) ? indexes.master.tblFlags & 0x80 : 0);
        t.layout = TBLTable.copyChain(layout, false);
        TBLTable last = t;
        // Copies indexes and the tables after it in the nextIndex chain while they share its
        // master; the first table with another master ends the copy.
        for (TBLTable ix = indexes; ix != null && ix.master == indexes.master; ix = ix.nextIndex) {
            last = last.nextIndex = new TBLTable();
            last.file = this;
            last.master = t;
            last.tblType = ix.tblType;
            last.layout = TBLTable.copyChain(ix.layout, false);
        }
        return t;
    }

    /**
     * The compact form of the prototypes (TBLTable.compactStruct, the prototypes' own
     * struct and bitmask definitions linked by name).
     *
     * @return the bytes, or null when the file has none
     */
    public byte[] TblCompactPrototypes() {
        if (protos == null || protos.layout == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TBLTable.compactStruct(out, protos.layout, false, protos.layout);
        return out.toByteArray();
    }

    /**
     * The compact forms of the table of the tree's current section: the definitions of the
     * master and of its indexes, and the pages of their B-trees, numbered from 1 in the order
     * given.
     *
     * @return {definitions, pages}, or null when the section has no table
     */
    public byte[][][] TblCompactTable(TBLTree tree) {
        if (!tree.hasTable()) {
            return null;
        }
        ArrayList<TBLTable> defs = new ArrayList<TBLTable>();
        // read returns the offset of the next definition in the chain, 0 at its end.
        for (int off = tree.tableDef; off != 0; ) {
            TBLTable t = new TBLTable();
            off = t.read(this, off);
            defs.add(t);
        }
        LinkedHashMap<Integer, Integer> numbers = new LinkedHashMap<Integer, Integer>();
        ArrayDeque<Integer> work = new ArrayDeque<Integer>();
        for (TBLTable t : defs) {
            work.add(t.rootOffset);
        }
        // Numbers the pages breadth-first from the roots along forward, lower and child links. 0
        // and pages already seen are skipped, so a page reached twice or through a cycle gets one
        // number.
        while (!work.isEmpty()) {
            int off = work.poll();
            if (off == 0 || numbers.containsKey(off)) {
                continue;
            }
            // Numbers start at 1 so that 0 still means no link.
            numbers.put(off, numbers.size() + 1);
            TBLPage p = absolutePage(off);
            work.add(p.getPageForward());
            work.add(p.getPageLower());
            for (int r = 1; p.isBranch() && r <= p.getPageRecords(); r++) {
                work.add(p.getBodyLong(childLink(p, r)));
            }
        }
        byte[][][] parts = {new byte[defs.size()][], new byte[numbers.size()][]};
        for (int i = 0; i < defs.size(); i++) {
            TBLTable t = defs.get(i);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A root page that got no number is written as 0.
            for (int v : new int[] {t.tblFlags, t.tblType, numbers.getOrDefault(t.rootOffset, 0), t.recCount, t.delCount}) {
                LEHandle.number(out, v);
            }
            TBLTable.compactStruct(out, t.layout, false, null);
            parts[0][i] = out.toByteArray();
        }
        for (Map.Entry<Integer, Integer> e : numbers.entrySet()) {
            TBLPage p = absolutePage(e.getKey());
            byte[] page = p.unmappedBuffer;
            int rows = p.getPageRowData();
            int strings = p.getPageStrings();
            // The gap between rows and strings is dropped: with a 16-byte header, 1000 bytes of
            // rows and 200 of strings, the form takes 1216 bytes.
            byte[] c = new byte[TBLPage.HEADER_SIZE + rows + strings];
            System.arraycopy(page, 0, c, 0, TBLPage.HEADER_SIZE + rows);
            System.arraycopy(page, p.getPageSize() - strings, c, TBLPage.HEADER_SIZE + rows, strings);
            // The header links at bytes 8 and 12 and the child links become page numbers; a link
            // to a page without a number becomes 0.
            relink(c, 8, numbers);
            relink(c, 12, numbers);
            for (int r = 1; p.isBranch() && r <= p.getPageRecords(); r++) {
                // Child links are body offsets, so the header size is added to find their position
                // in c.
                relink(c, TBLPage.HEADER_SIZE + childLink(p, r), numbers);
            }
            // Stored in number order, so page n is at index n - 1.
            parts[1][e.getValue() - 1] = c;
        }
        return parts;
    }

    /**
     * Replaces the link at off in b, a file offset, by its page number (numbers).
     */
    private static void relink(byte[] b, int off, Map<Integer, Integer> numbers) {
        TBLTable.putLong(b, off, numbers.getOrDefault((int) TBLTable.getLong(b, off), 0));
    }

    /**
     * @return the body offset of the child link of row r (from 1) of the branch page p
     */
    private static int childLink(TBLPage p, int r) {
        // Rows of a branch page are taken as equal in length, each ending with a 4-byte child
        // link: 10 rows in 200 bytes put row 1's link at 16 and row 10's at 196.
        return r * p.getPageRowData() / p.getPageRecords() - 4;
    }

    private static int pageAt(int base, int number) {
        // 0 stays 0 (no link); with base 40960, page 3 is at 49152.
        return (number == 0) ? 0 : base + (number - 1) * TBLPage.PAGE_SIZE;
    }

    /**
     * Starts a table read from its compact form: adds the pages it takes and a new master.
     *
     * @param out receives the master
     * @return the offset of the first page: page n of the compact form goes to
     * base + (n - 1) * PAGE_SIZE
     */
    public int TblUnCompactTableStart(TBLTable[] out, int pages) {
        int base = 0;
        // newPage allocates consecutive pages, so page n of the form lands at base + (n - 1) *
        // PAGE_SIZE; with pages 0 the result is 0.
        for (int i = 0; i < pages; i++) {
            TBLPage p = newPage();
            base = (i == 0) ? p.getBlockOffset() : base;
        }
        out[0] = new TBLTable();
        out[0].file = this;
        out[0].master = out[0];
        return base;
    }

    /**
     * Reads a compact table definition (in m at bufIndex, or in u) into the master, or, for an
     * index, into a new index linked after table.
     *
     * @return 0, or 1282 (DBError.DBERR_READING_DB) when it runs past its frame
     */
    public int TblUnCompactTableDefinition(TBLTable master, TBLTable table, DomainByteArrayFileMap m, byte[] u, int bufIndex, int baseOffset, boolean isIndex) {
        DomainEcNumber reader = (m != null) ? new DomainEcNumber(m, bufIndex) : new DomainEcNumber(u, bufIndex);
        TBLTable t = table;
        if (isIndex) {
            t = new TBLTable();
            // The new index goes directly after table, ahead of table's former next.
            t.nextIndex = table.nextIndex;
            table.nextIndex = t;
        }
        t.file = this;
        t.master = master;
        try {
            t.tblFlags = reader.getEcNumber();
            t.tblType = reader.getEcNumber();
            // A page number of 0 keeps the root at 0.
            t.rootOffset = pageAt(baseOffset, reader.getEcNumber());
            t.recCount = reader.getEcNumber();
            t.delCount = reader.getEcNumber();
        } catch (IndexOutOfBoundsException e) {
            return DBError.DBERR_READING_DB;
        }
        return t.unCompactStruct(reader, 4, t, null);
    }

    /**
     * Rebuilds page pageNo (from 1) of a table from its compact form (in m at bufIndex, or in
     * u): the header, the rows, the strings at the page end, the gap zeroed, the links moved to
     * the pages from baseOffset.
     *
     * @return 0, or 1282 (DBError.DBERR_READING_DB) when the form does not fit a page
     */
    public int TblUnCompactTablePage(int pageNo, int baseOffset, DomainByteArrayFileMap m, byte[] u, int bufIndex) {
        TBLPage p = absolutePage(pageAt(baseOffset, pageNo));
        try {
            if (m != null) {
                p.changeHeader(m, bufIndex);
            } else {
                p.changeHeader(u, bufIndex);
            }
            int rows = p.getPageRowData();
            int strings = p.getPageStrings();
            int gap = p.getPageSize() - TBLPage.HEADER_SIZE - rows - strings;
            // Rows and strings must fit the page size, and the page size must fit a page. A size
            // of 4096 with 1000 bytes of rows and 200 of strings leaves a gap of 4096 - 16 - 1000
            // - 200 = 2880.
            if (rows < 0 || strings < 0 || gap < 0 || p.getPageSize() > TBLPage.PAGE_SIZE) {
                return DBError.DBERR_READING_DB;
            }
            int from = bufIndex + TBLPage.HEADER_SIZE;
            if (m != null) {
                p.setBodyBytes(m, from, rows);
                // The strings go after the gap so that they end at the page size.
                p.setBodyBytes(m, from + rows, rows + gap, strings);
            } else {
                p.setBodyBytes(u, from, rows);
                p.setBodyBytes(u, from + rows, rows + gap, strings);
            }
            // Clears whatever the page held between rows and strings.
            p.zeroBodyMemory(rows, gap);
            // Links are translated only after the bytes are in place, since the child links lie in
            // the copied rows.
            p.setForward(pageAt(baseOffset, p.getPageForward()));
            p.setLower(pageAt(baseOffset, p.getPageLower()));
            for (int r = 1; p.isBranch() && r <= p.getPageRecords(); r++) {
                int at = childLink(p, r);
                p.setBodyLong(at, pageAt(baseOffset, p.getBodyLong(at)));
            }
        } catch (IndexOutOfBoundsException e) {
            return DBError.DBERR_READING_DB;
        }
        // Only a page rebuilt in full is marked modified.
        p.modifiedPage();
        return 0;
    }
}
