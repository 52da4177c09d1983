package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainByteArrayFileMap;
import com.ralmemex.domain.DomainEcNumber;
import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.db.DBControl;
import com.ralmemex.domain.db.DBError;
import com.ralmemex.domain.ec.EcMath;
import com.ralmemex.domain.le.LEHandle;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A table of a table file: its stored definition, its B-tree pages and its index chain.
 * <p>
 * The static codecs read and write the numbers of the table file format: big-endian, a "Short"
 * of 2 bytes, a "Medium" of 3, a "Long" of 4 (sign-extended, as a C long) and a double of 8
 * (IEEE-754).
 * </p>
 * <pre>
 * The stored definition, a blob of TBLFile.newBlob at the section's table link (each index of
 * the master has its own, linked from the one before):
 *    0  4  length of the definition in bytes, these 32 included
 *    4  4  table flags: 2 read-only, 8 owns the rows (the master), 0x80 keyed base (its rows are
 *          ordered by its first index, which has no pages of its own), 0x800 consolidated
 *    8  4  table type: 1 duplicate keys, 2 unique keys (an index); 0 for a master
 *   12  4  root page (a leaf, or a branch once it split; it never moves)
 *   16  4  record count: the rows inserted, deleted ones included (the next record number)
 *   20  4  deleted rows
 *   24  4  the definition of the next index, 0 = none
 *   28  4  reserved, zero
 *   32  .  the layout, a chain of definitions (TBLStruct):
 *          chain:      count (2), then count definitions
 *          definition: type (1) | datatype (1) | elements (2) | length (2, kept for the datatypes
 *                      13, 16 and 21 only) | precision (2) | name NUL | sname NUL (an empty
 *                      name is none) | the chain of its components
 *          A struct (11) or bitmask (17) column's components are the one definition it uses
 *          (written whole, as the column's sname names it among the prototypes).
 * The prototypes (TBLFile.protos) are one such definition: its layout chain holds them all.
 * </pre>
 * A master's layout is a TblDEFN_LAYOUT definition whose components are its columns
 * (TblDEFN_COLUMN: datatype and elements 1; 13 and 21 have a length, 15 a precision; an array,
 * 12, has the element count and the element's columns as components; a struct, 11, has a
 * TblDEFN_STRUCT definition and a bitmask, 17, a TblDEFN_BITMASK definition of named flags, 10).
 * An index's layout is a TblDEFN_INDEX definition named by the index name; its components
 * (TblDEFN_KEY) are named by the top-level master column they take: datatype 0 takes the
 * column's own form, 15 a float column scaled by precision, 16 a variable string upper-cased and
 * blank-padded to length. TblCheckTable derives everything else: offsets, lengths, the row and
 * key lengths, the column forms (colForm: 18, the column count (2), the forms of
 * TBLStruct.TblFillColForm, 0; an index has the key forms with their sources) and the column
 * metadata.
 * <p>
 * The pages: a leaf holds rows, a branch holds key | child (4) rows, its lower link the leftmost
 * child, and a row's key is the lowest key of its child. A master's key is the record number (a
 * branch row of 8 bytes) and its leaves hold the rows in record order, so a row's number is the
 * first number of its leaf plus its place. An index leaf row is key | record number (-1: the row
 * was deleted). A keyed base (0x80) holds its rows ordered by the first index's key, the leading
 * bytes of the row. Keys compare byte by byte, unsigned, so negative numbers sort after the
 * others. Lookups give 0 exact, 1 on the first greater row, 2 past every row (on the last one)
 * and 6 for an empty table; their DBControl is not used. A full page splits in two (an append to
 * the last page moves nothing) and a full root moves its rows to a new page that becomes its only
 * child. The file stores the counts of the tables read from it when it is flushed.
 * </p>
 * unloadType and unloadWidth take a column from 0 and give the datatype and the width in the row
 * (0 for a variable string). The compact form of definitions in a control database
 * (compactStruct, unCompactStruct) is written down at the top of LEHandle.
 */
public class TBLTable {

    static final int DEF_LAYOUT = 32;

    TBLFile file;
    int tblFlags;
    int tblType;
    TBLTable master;
    TBLTable nextIndex;
    TBLStruct layout;
    int rootOffset;
    int recCount;
    int delCount;
    int leafRowLen;
    int brRowLen;
    int keyLen;
    int numCols;
    int strCount;
    int strOff;
    byte[] colForm;
    /** file offset of the stored definition, 0 = not stored */
    int defOffset;
    private short[] metaData;
    /** the counts as stored, so that only changed ones are written */
    private int[] stored = new int[3];

    public TBLTable() {
    }

    /**
     * Reads the table whose definition is at defOffset, with its indexes.
     */
    public TBLTable(TBLFile file, int defOffset) {
        TBLTable last = this;
        // Each read returns the next index's offset, 0 ending the chain; every index hangs off the
        // one before.
        for (int next = read(file, defOffset); next != 0; last = last.nextIndex) {
            last.nextIndex = new TBLTable();
            next = last.nextIndex.read(file, next);
        }
        if (TblCheckTable() != 0) {
            throw new DomainException("TBL file corrupted");
        }
        tblFlags |= file.getFileFlags() & 2; // a read-only file's table takes no writes
        file.tables.add(this);
    }

    /**
     * Reads the definition at off into this table.
     *
     * @return the offset of the next index's definition
     */
    int read(TBLFile f, int off) {
        byte[] d = f.readBlob(off);
        file = f;
        defOffset = off;
        tblFlags = (int) getLong(d, 4);
        tblType = (int) getLong(d, 8);
        // stored keeps the counts as read, so writeCounts can tell what changed.
        rootOffset = stored[0] = (int) getLong(d, 12);
        recCount = stored[1] = (int) getLong(d, 16);
        delCount = stored[2] = (int) getLong(d, 20);
        layout = readChain(d, new int[] {DEF_LAYOUT});
        return (int) getLong(d, 24);
    }

    /**
     * pos is a one-element array so the nested calls for components share one read position.
     */
    private static TBLStruct readChain(byte[] d, int[] pos) {
        TBLStruct head = null;
        TBLStruct last = null;
        int n = getShort(d, pos[0]);
        pos[0] += 2;
        for (int i = 0; i < n; i++) {
            TBLStruct s = new TBLStruct();
            int p = pos[0];
            s.type = d[p];
            s.datatype = d[p + 1];
            s.elements = getShort(d, p + 2);
            s.length = getShort(d, p + 4);
            s.precision = getShort(d, p + 6);
            pos[0] += 8;
            s.name = readName(d, pos);
            s.sname = readName(d, pos);
            s.components = readChain(d, pos);
            if (last == null) {
                head = s;
            } else {
                last.next = s;
            }
            last = s;
        }
        return head;
    }

    private static DomainString readName(byte[] d, int[] pos) {
        int p = pos[0];
        while (d[pos[0]] != 0) {
            pos[0]++;
        }
        // pos ends past the NUL; an empty name reads as null.
        return (pos[0]++ == p) ? null : new DomainString(d, p, pos[0] - 1 - p);
    }

    /**
     * @return the stored definition of this table, linked to the index definition next
     */
    byte[] definition(int next) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 32 header bytes are reserved first and filled in once the whole length is known.
        out.write(new byte[DEF_LAYOUT], 0, DEF_LAYOUT);
        writeChain(out, layout, false);
        byte[] d = out.toByteArray();
        putLong(d, 0, d.length);
        putLong(d, 4, tblFlags);
        putLong(d, 8, tblType);
        putLong(d, 12, rootOffset);
        putLong(d, 16, recCount);
        putLong(d, 20, delCount);
        putLong(d, 24, next);
        return d;
    }

    private static void writeChain(ByteArrayOutputStream out, TBLStruct first, boolean one) {
        int n = count(first, one);
        writeShort(out, n);
        // The loop runs by count, not to the chain's end: a struct or bitmask column writes only
        // its first component though its next links go on.
        for (TBLStruct s = first; n-- > 0; s = s.next) {
            out.write(s.type);
            out.write(s.datatype);
            writeShort(out, s.elements);
            // Only datatypes 13, 16 and 21 keep their length; the others store 0 and get theirs
            // from TblCheckTable.
            writeShort(out, sized(s.datatype) ? s.length : 0);
            writeShort(out, s.precision);
            writeNames(out, s);
            writeChain(out, s.components, s.datatype == 11 || s.datatype == 17);
        }
    }

    private static int count(TBLStruct first, boolean one) {
        int n = 0;
        // With one, counting stops after the first definition; a null chain counts 0.
        for (TBLStruct s = first; s != null && (n == 0 || !one); s = s.next) {
            n++;
        }
        return n;
    }

    private static void writeNames(ByteArrayOutputStream out, TBLStruct s) {
        for (DomainString name : new DomainString[] {s.name, s.sname}) {
            if (name != null) {
                out.write(name.toByteArray(), 0, name.length());
            }
            out.write(0);
        }
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    /**
     * Writes the root, record and deleted counts of a stored master when they changed.
     */
    void writeCounts() {
        // Nothing is written for a table never stored or whose counts match the stored ones.
        if (defOffset == 0 || (rootOffset == stored[0] && recCount == stored[1] && delCount == stored[2])) {
            return;
        }
        byte[] b = new byte[12];
        putLong(b, 0, stored[0] = rootOffset);
        putLong(b, 4, stored[1] = recCount);
        putLong(b, 8, stored[2] = delCount);
        // The three counts lie together at bytes 12 to 23 of the definition, so one record covers
        // them.
        file.writeRecord(defOffset + 12, b);
    }

    /**
     * Stores the definitions of this master and its indexes, adding the empty root pages the
     * tables lack.
     *
     * @return the offset of the master's definition
     */
    int store() {
        int next = 0;
        // Indexes are stored from the last to the first, since each definition holds the offset of
        // the next, which must exist before it is written.
        for (int i = numIndices(); i > 0; i--) {
            TBLTable ix = this;
            for (int j = 0; j < i; j++) {
                ix = ix.nextIndex;
            }
            // Only a master without the keyed flag gives its indexes root pages here.
            if (ix.rootOffset == 0 && (tblFlags & 0x80) == 0) {
                ix.rootOffset = file.getPageOffset(file.newPage());
            }
            next = file.newBlob(ix.definition(next));
        }
        // A consolidated master gets no root page of its own here.
        if (rootOffset == 0 && (tblFlags & 0x800) == 0) {
            rootOffset = file.getPageOffset(file.newPage());
        }
        return file.newBlob(definition(next));
    }

    /**
     * @return a copy of the definition chain from first (only first when one), its components
     * copied too
     */
    static TBLStruct copyChain(TBLStruct first, boolean one) {
        TBLStruct head = null;
        TBLStruct last = null;
        for (TBLStruct s = first; s != null; s = one ? null : s.next) {
            TBLStruct c = new TBLStruct();
            c.copy(s);
            c.next = null;
            // A struct or bitmask column copies only the definition it uses, not the prototypes
            // after it.
            c.components = copyChain(s.components, s.datatype == 11 || s.datatype == 17);
            if (last == null) {
                head = c;
            } else {
                last.next = c;
            }
            last = c;
        }
        return head;
    }

    public static int getByte(byte[] b, int off) {
        return b[off];
    }

    public static int getByte(DomainByteArrayFileMap m, int off) {
        return m.getByte(off);
    }

    public static void putByte(byte[] b, int off, byte v) {
        b[off] = v;
    }

    public static short getShort(byte[] b, int off) {
        // The high byte is sign-extended: bytes FF FE give -2.
        return (short) ((b[off] << 8) | (b[off + 1] & 0xff));
    }

    public static short getShort(DomainByteArrayFileMap m, int off) {
        return (short) ((m.getByte(off) << 8) | (m.getByte(off + 1) & 0xff));
    }

    public static void putShort(byte[] b, int off, short v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    public static void putShort(DomainByteArrayFileMap m, int off, short v) {
        m.putByte(off, (byte) (v >> 8));
        m.putByte(off + 1, (byte) v);
    }

    public static int getMedium(byte[] b, int off) {
        // A Medium is signed too: FF FF FF gives -1.
        return (b[off] << 16) | ((b[off + 1] & 0xff) << 8) | (b[off + 2] & 0xff);
    }

    public static int getMedium(DomainByteArrayFileMap m, int off) {
        return (m.getByte(off) << 16) | ((m.getByte(off + 1) & 0xff) << 8) | (m.getByte(off + 2) & 0xff);
    }

    public static void putMedium(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 16);
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) v;
    }

    public static long getLong(byte[] b, int off) {
        // Built as an int, so the long is sign-extended: FF FF FF FF gives -1, not 4294967295.
        return (b[off] << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    public static long getLong(DomainByteArrayFileMap m, int off) {
        return (m.getByte(off) << 24) | ((m.getByte(off + 1) & 0xff) << 16)
                | ((m.getByte(off + 2) & 0xff) << 8) | (m.getByte(off + 3) & 0xff);
    }

    public static void putLong(byte[] b, int off, long v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    public static void putLong(DomainByteArrayFileMap m, int off, long v) {
        m.putByte(off, (byte) (v >> 24));
        m.putByte(off + 1, (byte) (v >> 16));
        m.putByte(off + 2, (byte) (v >> 8));
        m.putByte(off + 3, (byte) v);
    }

    public static double getDouble(byte[] b, int off) {
        // The low word is masked, since getLong sign-extends it and would set all upper 32 bits.
        return Double.longBitsToDouble((getLong(b, off) << 32) | (getLong(b, off + 4) & 0xffffffffL));
    }

    public static double getDouble(DomainByteArrayFileMap m, int off) {
        return Double.longBitsToDouble((getLong(m, off) << 32) | (getLong(m, off + 4) & 0xffffffffL));
    }

    public static void putDouble(byte[] b, int off, double v) {
        long bits = Double.doubleToLongBits(v);
        // putLong keeps the low 32 bits of its value, so the shift gives the high word.
        putLong(b, off, bits >> 32);
        putLong(b, off + 4, bits);
    }

    public static char convertChar(char c, int[] xlate) {
        // xlate, when given, is indexed by the char's code and must cover every code passed.
        return (xlate == null) ? c : (char) xlate[c];
    }

    /**
     * @return v with precision decimals as an integer, rounded (2.675, 2 gives 268)
     */
    public static int flt2Int(double v, int precision) {
        double scale = Math.pow(10, precision);
        // Math.round absorbs the error left by scaling, such as 267.99999 for 268.
        return (int) Math.round(EcMath.round(v, precision) * scale);
    }

    public TBLFile getFile() {
        return file;
    }

    public TBLStruct getLayout() {
        return layout;
    }

    public TBLTable getNextIndex() {
        return nextIndex;
    }

    public int getRowLength() {
        return leafRowLen;
    }

    /**
     * @return the branch row length; of the first index for a keyed base
     */
    public int getBranchLength() {
        return keyed().brRowLen;
    }

    public int getStrCount() {
        return strCount;
    }

    public int getStrOffset() {
        return strOff;
    }

    public int getRootOffset() {
        return rootOffset;
    }

    /**
     * @return the table type; of the first index for a keyed base
     */
    public int getType() {
        return keyed().tblType;
    }

    public int getColumns() {
        return numCols;
    }

    /**
     * @return per column (flattened, from 0) three shorts: datatype, offset in the row (the
     * string number for 5 and 8) and length
     */
    public short[] getMetaData() {
        return metaData;
    }

    public int numColumns() {
        return numCols;
    }

    public int numIndices() {
        int n = 0;
        // Counts only indexes whose master is this, which TblCheckTable sets; before that the
        // count is 0.
        for (TBLTable ix = nextIndex; ix != null && ix.master == this; ix = ix.nextIndex) {
            n++;
        }
        return n;
    }

    /**
     * @return the index whose definition is at offset, or null
     */
    public TBLTable indexFindByOffset(int offset) {
        TBLTable ix = nextIndex;
        while (ix != null && ix.defOffset != offset) {
            ix = ix.nextIndex;
        }
        return ix;
    }

    /**
     * @return the index of that name, or null
     */
    public TBLTable findIndex(String name) {
        TBLTable ix = nextIndex;
        // Indexes without a layout or name never match.
        while (ix != null && (ix.layout == null || ix.layout.name == null || ix.layout.name.compareTo(name) != 0)) {
            ix = ix.nextIndex;
        }
        return ix;
    }

    public int unloadType(int col) {
        return (col < 0 || col >= numCols) ? 0 : metaData[col * 3];
    }

    public int unloadWidth(int col) {
        // Strings (5 and 8) have no width in the row; their metadata holds a string number instead
        // of an offset.
        return (col < 0 || col >= numCols || metaData[col * 3] == 5 || metaData[col * 3] == 8) ? 0 : metaData[col * 3 + 2];
    }

    /**
     * The table whose key orders these pages: the first index of a keyed base, else this one.
     */
    private TBLTable keyed() {
        // A keyed base without any index falls back to itself.
        return ((tblFlags & 0x80) != 0 && nextIndex != null) ? nextIndex : this;
    }

    private boolean byRecno() {
        // 8 set and 0x80 clear: 0x08 gives true, 0x88 false.
        return (tblFlags & 0x88) == 8;
    }

    public int lookupUnique(DBControl db, byte[] key, TBLLookupStack st, boolean forInsert) {
        return lookup(key, st, true, forInsert);
    }

    public int lookupDuplicate(DBControl db, byte[] key, TBLLookupStack st, boolean forInsert) {
        return lookup(key, st, false, forInsert);
    }

    public int lookupUnique(byte[] key, TBLLookupStack st, boolean forInsert) {
        return lookup(key, st, true, forInsert);
    }

    public int lookupDuplicate(byte[] key, TBLLookupStack st, boolean forInsert) {
        return lookup(key, st, false, forInsert);
    }

    /**
     * Descends from the root to the leaf row of key (a record number for a master), filling st
     * level by level (page, row offset in the body; -branch length for the lower link) and
     * st.recno with the first record number of a master's leaf. Duplicate keys are found from
     * the first; for an insert they go after the last.
     *
     * @return 0 exact; 1 on the first greater row; 2 past every row, on the last; 6 empty
     */
    private int lookup(byte[] key, TBLLookupStack st, boolean unique, boolean forInsert) {
        boolean after = forInsert && !unique;
        // A record number key is 4 bytes.
        int klen = byRecno() ? 4 : keyed().keyLen;
        int brlen = getBranchLength();
        int level = 0;
        st.recno = 0;
        TBLPage blk = file.absolutePage(rootOffset);
        for (; blk.isBranch(); level++) {
            int pos = -1;
            for (int n = blk.getPageRecords(); pos + 1 < n; pos++) {
                int c = compareKey(blk, blk.body + (pos + 1) * brlen, key, klen);
                // Unique keys and inserts step over equal branch keys; a duplicate search stops
                // before them and descends into the child on the left, since equal keys may begin
                // there.
                if (c > 0 || (c == 0 && !unique && !forInsert)) {
                    break;
                }
            }
            st.pageOffset[level] = file.getPageOffset(blk);
            // -brlen marks the lower link; a row at pos is at pos times brlen.
            st.dataOffset[level] = pos * brlen;
            if (pos >= 0 && byRecno()) {
                // A master's branch key is the first record number of that child, which the leaf
                // place is counted from.
                st.recno = blk.getBodyLong(pos * brlen);
            }
            // A branch row's child offset is its last 4 bytes.
            blk = file.absolutePage((pos < 0) ? blk.getPageLower() : blk.getBodyLong(pos * brlen + brlen - 4));
        }
        st.ix = level;
        st.pageOffset[level] = file.getPageOffset(blk);
        st.dataOffset[level] = 0;
        int n = blk.getPageRecords();
        if (n == 0) {
            return 6;
        }
        int p = 0;
        if (byRecno()) {
            // The place is the record number less the leaf's first: key 43 in a leaf starting at
            // 40 is row 3; a place past the leaf's rows gives 2 below.
            p = (int) getLong(key, 0) - st.recno;
            if (p < 0) {
                return 1;
            }
        } else {
            // A duplicate insert skips equal rows to go after them; otherwise the scan stops on
            // the first row not below the key.
            while (p < n && compareKey(blk, blk.body + p * leafRowLen, key, klen) < (after ? 1 : 0)) {
                p++;
            }
            // The first equal key of a duplicate search can then be the first row of the next
            // leaf, so a search (not an insert) that ran off this leaf moves on to it.
            if (p == n && !forInsert && blk.getPageForward() != 0) {
                blk = file.absolutePage(blk.getPageForward());
                st.pageOffset[level] = file.getPageOffset(blk);
                p = 0;
            }
        }
        if (p >= blk.getPageRecords()) {
            // Past every row the stack stands on the last row.
            st.dataOffset[level] = (n - 1) * leafRowLen;
            return 2;
        }
        st.dataOffset[level] = p * leafRowLen;
        // A master's row is found by record number, so it is exact; a duplicate-key insert never
        // gives 0, which insertBase would take as rewriting the found entry's record number.
        return (byRecno() || (!after && compareKey(blk, blk.body + p * leafRowLen, key, klen) == 0)) ? 0 : 1;
    }

    private static int compareKey(TBLPage p, int at, byte[] key, int len) {
        byte[] row = bytes(p, at, len);
        for (int i = 0; i < len; i++) {
            // Bytes compare unsigned, so a negative number's first byte sorts above every positive
            // one.
            int c = (row[i] & 0xff) - (key[i] & 0xff);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static byte[] bytes(TBLPage p, int at, int len) {
        return (p.mappedBuffer != null) ? p.mappedBuffer.getBytes(at, len) : Arrays.copyOfRange(p.unmappedBuffer, at, at + len);
    }

    /**
     * Positions the cursor on a row of a consolidated table, whose rows lie one after another
     * from the root page; the key is the record number.
     *
     * @return 0 exact, 1 before the first row (on it), 2 past the last (on it), 6 empty
     */
    public int lookupConsolidated(TBLCursor c, byte[] key) {
        if (recCount == 0) {
            return 6;
        }
        // The key is clamped into the rows and rc tells where it fell: with 10 rows, 15 stands on
        // row 9 giving 2, and -3 on row 0 giving 1.
        int recno = Math.max(0, Math.min(recCount - 1, (int) getLong(key, 0)));
        int rc = (recno > getLong(key, 0)) ? 1 : (recno < getLong(key, 0)) ? 2 : 0;
        TBLPage blk = file.absolutePage(rootOffset);
        c.recno = recno;
        // Rows of a consolidated table lie end to end from the root page, row recno at recno times
        // the row length.
        c.ixrowoff = recno * leafRowLen;
        c.row = blk.offset + c.ixrowoff;
        c.mappedRowbuf = blk.mappedBuffer;
        c.unmappedRowbuf = blk.unmappedBuffer;
        c.status = TBLCursor.TblCS_POSITIONED;
        return rc;
    }

    /**
     * What insertBase needs of a cursor or a row: its record writer and its branch row buffer.
     */
    private interface Writer {
        boolean fits(TBLPage p, boolean leaf);

        int put(TBLPage p, int location, boolean leaf);

        byte[] branchRow();

        /** the row inserted into a master is at rowoff in page */
        void placed(int page, int rowoff);
    }

    /**
     * Inserts the cursor's record (its buffer for a master, else its brbuf, key | record number)
     * at the place st holds, from a lookup with the result hilo; a master then counts the row and
     * the cursor stands on it (pageoff, rowoff).
     */
    public int insertBase(final TBLCursor c, TBLLookupStack st, int hilo) {
        return insertBase(new Writer() {
            public boolean fits(TBLPage p, boolean leaf) {
                return c.recordFitsInPage(TBLTable.this, p, leaf);
            }

            public int put(TBLPage p, int location, boolean leaf) {
                return c.putRecordInPage(TBLTable.this, p, location, leaf);
            }

            public byte[] branchRow() {
                return c.brbuf;
            }

            public void placed(int page, int rowoff) {
                c.pageoff = page;
                c.rowoff = rowoff;
            }
        }, st, hilo);
    }

    /**
     * Inserts the row's buffer (and strings) into its keyed base.
     */
    public int insertBase(final TBLRow r, TBLLookupStack st, int hilo) {
        return insertBase(new Writer() {
            public boolean fits(TBLPage p, boolean leaf) {
                return r.recordFitsInPage(p, leaf);
            }

            public int put(TBLPage p, int location, boolean leaf) {
                r.putRecordInPage(p, location, leaf);
                return 0;
            }

            public byte[] branchRow() {
                return r.brbuf;
            }

            public void placed(int page, int rowoff) {
            }
        }, st, hilo);
    }

    private int insertBase(Writer w, TBLLookupStack st, int hilo) {
        int level = st.ix;
        TBLPage blk = file.absolutePage(st.pageOffset[level]);
        byte[] brbuf = w.branchRow();
        // Only a non-master takes this path, on an exact unique lookup; a duplicate-key insert
        // never gets here since its lookup gives 1, 2 or 6.
        if (hilo == 0 && (tblFlags & 8) == 0) {
            // a unique index entry of a deleted row takes the new record number
            blk.setBodyBytes(brbuf, keyLen, st.dataOffset[level] + keyLen, 4);
            blk.modifiedPage();
            return 0;
        }
        // The row number the new row takes: 0 in an empty page, after the found row for 2, else
        // the found row's place, moving it and those after it up. Hilo 2 on row 4 gives 5.
        int k = (hilo == 6) ? 0 : st.dataOffset[level] / leafRowLen + ((hilo == 2) ? 1 : 0);
        int rc;
        TBLPage at = blk;
        if (w.fits(blk, true)) {
            rc = w.put(blk, blk.body + k * leafRowLen, true);
        } else {
            int n = blk.getPageRecords();
            // A row that does not fit an empty page cannot be placed by a split.
            if (n == 0) {
                return 17;
            }
            // A full root first moves its rows down, so it can take the new branch row while its
            // offset stays put.
            if (level == 0) {
                blk = pushDown(st);
                level = 1;
            }
            // An append to a full page moves no rows (m = n, the new page starts empty); otherwise
            // about half move, 9 rows keeping 4 and moving 5.
            int m = (k == n) ? n : n / 2;
            TBLPage q = split(blk, m, true);
            // Past m the row goes to the new page, renumbered from there; k == m appends to the
            // old page.
            if (k == n || k > m) {
                at = q;
                k -= m;
            } else {
                at = blk;
            }
            // The split page may still lack room; the branch row for the new page is added even
            // then.
            rc = w.fits(at, true) ? w.put(at, at.body + k * leafRowLen, true) : 17;
            int brlen = getBranchLength();
            if (byRecno()) {
                // A master's branch key is the new leaf's first record number: the leaf's first
                // plus the rows the old page holds now, 100 and 4 giving 104.
                putLong(brbuf, 0, st.recno + blk.getPageRecords());
            } else {
                // Otherwise the new page's first key, the key being brlen - 4 bytes.
                System.arraycopy(bytes(q, q.body, brlen - 4), 0, brbuf, 0, brlen - 4);
            }
            putLong(brbuf, brlen - 4, file.getPageOffset(q));
            // The new branch row goes after the one the lookup descended through.
            insertBranch(w, st, level - 1);
        }
        // Only a master counts the row and tells where it went; a failed put counts nothing.
        if (rc == 0 && (tblFlags & 8) != 0) {
            recCount++;
            w.placed(file.getPageOffset(at), k * leafRowLen);
        }
        return rc;
    }

    /**
     * Inserts the branch row in w.branchRow() after the row st holds at level, splitting full
     * pages up to the root.
     */
    private void insertBranch(Writer w, TBLLookupStack st, int level) {
        int brlen = getBranchLength();
        TBLPage blk = file.absolutePage(st.pageOffset[level]);
        // After the row st holds; the lower link (-brlen) gives row 0.
        int k = st.dataOffset[level] / brlen + 1;
        if (w.fits(blk, false)) {
            w.put(blk, blk.body + k * brlen, false);
            return;
        }
        if (level == 0) {
            blk = pushDown(st);
            level = 1;
        }
        // the middle row goes up: its child becomes the lower link of the new page
        int m = blk.getPageRecords() / 2;
        // Copied before split rewrites the page.
        byte[] up = bytes(blk, blk.body + m * brlen, brlen);
        TBLPage q = split(blk, m, false);
        // Row m leaves both pages, so a place past it moves down by m + 1 in the new page: with m
        // 4, k 6 lands at row 1.
        if (k > m) {
            w.put(q, q.body + (k - m - 1) * brlen, false);
        } else {
            w.put(blk, blk.body + k * brlen, false);
        }
        // The middle row's key goes up with the new page as its child.
        System.arraycopy(up, 0, w.branchRow(), 0, brlen - 4);
        putLong(w.branchRow(), brlen - 4, file.getPageOffset(q));
        insertBranch(w, st, level - 1);
    }

    /**
     * Moves the rows of a full page from row m on (a branch: after row m, whose child becomes
     * the new page's lower link) to a new page; a leaf's strings go with their rows and the
     * leaves stay linked.
     *
     * @return the new page
     */
    private TBLPage split(TBLPage p, int m, boolean leaf) {
        TBLPage q = file.newPage();
        // A copy of the page image, since both fills read from it and the second reinitializes p.
        byte[] old = bytes(p, p.offset, p.getPageSize());
        int n = p.getPageRecords();
        if (leaf) {
            int fwd = p.getPageForward();
            // Leaves are linked both ways, a leaf's lower link being the previous leaf; the new
            // page goes between p and its old next leaf.
            q.setForward(fwd);
            q.setLower(file.getPageOffset(p));
            p.setForward(file.getPageOffset(q));
            if (fwd != 0) {
                file.absolutePage(fwd).setLower(file.getPageOffset(q));
                file.absolutePage(fwd).modifiedPage();
            }
        } else {
            // The last 4 bytes of row m are its child, which becomes the new page's lower link;
            // row m itself goes to neither page.
            q.setLower((int) getLong(old, TBLPage.HEADER_SIZE + (m + 1) * getBranchLength() - 4));
        }
        fill(q, old, leaf ? m : m + 1, n, leaf);
        fill(p, old, 0, m, leaf);
        return q;
    }

    /**
     * Rewrites page t with the rows from to to of the page image old, their strings packed at
     * the page end; t keeps its forward and lower links.
     */
    private void fill(TBLPage t, byte[] old, int from, int to, boolean leaf) {
        int len = leaf ? leafRowLen : getBranchLength();
        // Only master leaves hold strings.
        boolean strings = leaf && strCount > 0 && (tblFlags & 8) != 0;
        int fwd = t.getPageForward();
        int low = t.getPageLower();
        // initPage clears the links, so they are saved and put back.
        t.initPage();
        t.setForward(fwd);
        t.setLower(low);
        int sused = 0;
        for (int r = from; r < to; r++) {
            byte[] row = Arrays.copyOfRange(old, TBLPage.HEADER_SIZE + r * len, TBLPage.HEADER_SIZE + (r + 1) * len);
            if (strings) {
                // The row's string header: its offset from the page end (the high bit a flag) and
                // the length of its strings.
                int soff = getShort(row, strOff);
                int tslen = getShort(row, strOff + 2);
                sused += tslen;
                // Strings are packed downward from the page end in row order, each row's offset
                // becoming the total used so far: strings of 10 and 6 bytes get offsets 10 and 16.
                // The offset's high bit is kept.
                t.setBodyBytes(old, old.length - (soff & 0x7fff), old.length - TBLPage.HEADER_SIZE - sused, tslen);
                putShort(row, strOff, (short) (sused | (soff & 0x8000)));
            }
            t.setBodyBytes(row, 0, (r - from) * len, len);
        }
        t.setRecords(to - from, leaf);
        t.setRowData((to - from) * len);
        t.setStrings(sused);
        t.modifiedPage();
    }

    /**
     * Moves the root's rows to a new page that becomes the root's only child, one level down in
     * st.
     *
     * @return the new page
     */
    private TBLPage pushDown(TBLLookupStack st) {
        TBLPage root = file.absolutePage(rootOffset);
        TBLPage p = file.newPage();
        byte[] old = bytes(root, root.offset, root.getPageSize());
        // The new page takes the root's header and body as they are, leaf or branch.
        p.changeHeader(old, 0);
        p.setBodyBytes(old, TBLPage.HEADER_SIZE, 0, old.length - TBLPage.HEADER_SIZE);
        root.initPage();
        // The root becomes an empty branch whose lower link is the page holding its old rows.
        root.setRecords(0, false);
        root.setLower(file.getPageOffset(p));
        root.modifiedPage();
        // Each level moves one down; level 0 stays the root, whose offset never changes. The stack
        // needs room for one more level.
        System.arraycopy(st.pageOffset, 0, st.pageOffset, 1, st.ix + 1);
        System.arraycopy(st.dataOffset, 0, st.dataOffset, 1, st.ix + 1);
        st.pageOffset[1] = file.getPageOffset(p);
        // The root now holds only its lower link, so its stack entry points before row 0 and a
        // branch row inserted there goes first.
        st.dataOffset[0] = -getBranchLength();
        st.ix++;
        return p;
    }

    /**
     * Builds this index's key for the cursor's row (its buffer and strings) in the cursor's
     * brbuf, followed by the cursor's record number.
     */
    public void copyKeys(TBLCursor c) {
        for (TBLStruct k = layout.components; k != null; k = k.next) {
            if (k.datatype == 15) {
                // A float key is stored as a scaled integer: 12.5 with precision 2 gives 1250.
                putLong(c.brbuf, k.offset, flt2Int(getDouble(c.buffer, k.srcOffset), k.precision));
            } else if (k.datatype == 16) {
                DomainString s = new DomainString(c.string[k.srcString]).decode(file.getEncoding());
                s = c.getEncodedString(s.toString(), k.length, true);
                for (int j = 0; j < k.length && j < s.length(); j++) {
                    // Each char is cast to a byte, keeping its low 8 bits; a shorter string leaves
                    // the rest of the key bytes as they were.
                    c.brbuf[k.offset + j] = (byte) s.charAt(j);
                }
            } else {
                System.arraycopy(c.buffer, k.srcOffset, c.brbuf, k.offset, k.length);
            }
        }
        // The record number follows the key, as in every index leaf row.
        putLong(c.brbuf, keyLen, c.recno);
    }

    /**
     * Stores the changed counts of the file's tables, this one among them, and writes the
     * modified pages of its file back (TBLFile.flushTbl).
     */
    public int modifiedTable() {
        file.flushTbl();
        return 0;
    }

    /**
     * Releases the definitions of the table and its indexes; the table is not used afterwards.
     */
    public void delete() {
        if (file != null) {
            file.tables.remove(this);
        }
        // The definitions of every index in the chain are released too.
        for (TBLTable t = this; t != null; t = t.nextIndex) {
            if (t.layout != null) {
                t.layout.delete();
            }
            t.layout = null;
        }
    }

    /**
     * Derives the row layout of a master and the keys of its indexes: offsets and lengths
     * (TBLStruct.TblRowLayout), the row, key and branch lengths, the strings, the column forms
     * and the column metadata.
     *
     * @return 0; 42 when the layout is missing or incomplete, 49 when an index has no layout or
     * names a column the master lacks
     */
    public int TblCheckTable() {
        if (layout == null || layout.components == null) {
            return 42;
        }
        try {
            layout.TblRowLayout();
            master = this;
            strOff = layout.length;
            strCount = layout.numstr;
            numCols = layout.numcol;
            // The row ends in 4 bytes of string offset and length when it has strings, else 1
            // byte: 20 bytes of columns with strings give 24.
            leafRowLen = strOff + ((strCount > 0) ? 4 : 1);
            keyLen = 4;
            brRowLen = TBLCursor.TBL_RECNO_BRANCH_LENGTH;
            colForm = form(layout, 0);
            metaData = new short[numCols * 3];
            meta(layout, 0, 0, 0);
            for (TBLTable ix = nextIndex; ix != null; ix = ix.nextIndex) {
                ix.file = file;
                ix.master = this;
                if (ix.layout == null) {
                    return 49;
                }
                for (TBLStruct k = ix.layout.components; k != null; k = k.next) {
                    // A key names a top-level master column; an unnamed key fails like an unknown
                    // one.
                    TBLStruct col = (k.name == null) ? null : layout.components.find(k.name);
                    if (col == null) {
                        return 49;
                    }
                    if (k.datatype == 0) {
                        k.datatype = col.datatype;
                        k.length = col.length;
                    }
                    k.srcOffset = col.offset;
                    k.srcString = col.strix;
                    k.srcColumn = col.coloff;
                }
                ix.layout.TblRowLayout();
                ix.keyLen = ix.layout.length;
                // Index leaf and branch rows are both key plus 4, the record number or the child.
                ix.leafRowLen = ix.brRowLen = ix.keyLen + 4;
                ix.numCols = ix.layout.numcol;
                ix.colForm = form(ix.layout, 1);
            }
        } catch (DomainException e) {
            return 42;
        }
        return 0;
    }

    private static byte[] form(TBLStruct def, int index) {
        // 4 bytes beyond the forms: the leading 18, the 2-byte column count and the closing 0,
        // which the new array already holds.
        byte[] f = new byte[def.TblFormatCount(index) + 4];
        f[0] = 18;
        putShort(f, 1, (short) def.numcol);
        def.TblFillColForm(f, 3, index);
        return f;
    }

    /**
     * Fills metaData from entry k for the columns of def at row offset off and string str.
     *
     * @return the next entry
     */
    private int meta(TBLStruct def, int off, int str, int k) {
        // The metaData.length guard stops the walk when columns outnumber numcol.
        for (TBLStruct col = def.components; col != null && k < metaData.length; col = col.next) {
            // A struct's columns are flattened into the row, their offsets and string numbers
            // added to the struct's.
            if (col.datatype == 11) {
                k = meta(col.components, off + col.offset, str + col.strix, k);
            } else if (col.datatype == 12) {
                // An array repeats its element columns once per element, col.length bytes and
                // col.numstr strings apart.
                for (int e = 0; e < col.elements; e++) {
                    k = meta(col, off + col.offset + e * col.length, str + col.strix + e * col.numstr, k);
                }
            } else {
                metaData[k++] = (short) col.datatype;
                // A string column records its string number in place of an offset.
                metaData[k++] = (short) ((col.datatype == 5 || col.datatype == 8) ? str + col.strix : off + col.offset);
                metaData[k++] = (short) col.length;
            }
        }
        return k;
    }

    /**
     * Writes the compact form of the definition chain from first (only first when one; the
     * format is at the top of LEHandle): its count, then each definition. A struct or bitmask column whose sname names a
     * definition of the chain protos is written without its components (restoreLinks links them
     * again).
     *
     * @param protos the chain of the prototypes, or null: every definition is written whole
     */
    public static void compactStruct(ByteArrayOutputStream out, TBLStruct first, boolean one, TBLStruct protos) {
        int n = count(first, one);
        LEHandle.number(out, n);
        for (TBLStruct s = first; n-- > 0; s = s.next) {
            writeNames(out, s);
            boolean linked = s.datatype == 11 || s.datatype == 17;
            LEHandle.number(out, s.type);
            LEHandle.number(out, s.datatype);
            LEHandle.number(out, s.elements);
            // One number holds the length for the sized datatypes, else the precision, as
            // unCompactStruct splits it.
            LEHandle.number(out, sized(s.datatype) ? s.length : s.precision);
            // A column of a known prototype is written with an empty component chain (count 0);
            // restoreLinks links it back after reading.
            boolean link = linked && protos != null && s.sname != null && protos.find(s.sname) != null;
            compactStruct(out, link ? null : s.components, linked, protos);
        }
    }

    private static boolean sized(int datatype) {
        return datatype == 13 || datatype == 16 || datatype == 21;
    }

    /**
     * Reads a compact definition chain (compactStruct) and appends its definitions to the
     * components of sParent or, when sParent is null, to the layout of tParent.
     *
     * @param n the numbers of a definition after its names: type, datatype, elements and size
     * (4); any more are skipped
     * @return 0, or 1282 (DBError.DBERR_READING_DB) when the chain runs past its frame
     */
    public int unCompactStruct(DomainEcNumber reader, int n, TBLTable tParent, TBLStruct sParent) {
        try {
            for (int count = reader.getEcNumber(); count > 0; count--) {
                TBLStruct s = new TBLStruct();
                DomainString name = reader.getEcString();
                DomainString sname = reader.getEcString();
                // An empty name stands for none, as in the stored definition.
                s.name = (name.length() == 0) ? null : name;
                s.sname = (sname.length() == 0) ? null : sname;
                s.type = reader.getEcNumber();
                s.datatype = reader.getEcNumber();
                s.elements = reader.getEcNumber();
                int size = reader.getEcNumber();
                // Numbers after the fourth are read and dropped, so n must match how many the
                // writer put per definition.
                for (int i = 4; i < n; i++) {
                    reader.skipEcNumber();
                }
                if (sized(s.datatype)) {
                    s.length = size;
                } else {
                    s.precision = size;
                }
                TBLStruct.Add(sParent, tParent, (sParent != null) ? sParent.components : tParent.layout, s);
                // The definition's own components follow it; it is already in its parent's chain,
                // so a failure leaves the partial chain in place.
                int rc = unCompactStruct(reader, n, null, s);
                if (rc != 0) {
                    return rc;
                }
            }
            return 0;
        } catch (IndexOutOfBoundsException e) {
            return DBError.DBERR_READING_DB;
        }
    }

    /**
     * Links the struct and bitmask columns of the chain head (the prototypes) that were read
     * without their components to the definition of head their sname names.
     *
     * @return 0, or 42 when a name is not among them
     */
    public int restoreLinks(TBLStruct head) {
        return restoreLinks(head, head, false);
    }

    private static int restoreLinks(TBLStruct head, TBLStruct first, boolean one) {
        for (TBLStruct s = first; s != null; s = one ? null : s.next) {
            boolean linked = s.datatype == 11 || s.datatype == 17;
            // visited marks the definitions on the current path, so a prototype reached again
            // through its own components ends the walk there instead of recursing without end.
            if (s.visited) {
                continue;
            }
            if (linked && s.components == null) {
                // The column takes the prototype chain itself from the named definition on, not a
                // copy; only that first definition is walked, as one.
                s.components = (s.sname == null) ? null : head.find(s.sname);
                if (s.components == null) {
                    return 42;
                }
            }
            s.visited = true;
            int rc = restoreLinks(head, s.components, linked);
            // Cleared again, so that another column using the same definition walks it too.
            s.visited = false;
            if (rc != 0) {
                return rc;
            }
        }
        return 0;
    }
}
