package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainByteArrayFileMap;
import com.ralmemex.domain.DomainEcNumber;
import com.ralmemex.domain.db.DBControl;

/**
 * A table of a table file: its stored definition, its B-tree pages and its index chain.
 * <p>
 * The static codecs read and write the numbers of the table file format: big-endian, a "Short"
 * of 2 bytes, a "Medium" of 3, a "Long" of 4 (sign-extended, as a C long) and a double of 8
 * (IEEE-754).
 * </p>
 * The rest is a compile skeleton until issues 7 and 10.
 */
public class TBLTable {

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

    public TBLTable() {
    }

    public TBLTable(TBLFile file, int defOffset) {
        throw new UnsupportedOperationException("issue 7");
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
        return Double.longBitsToDouble((getLong(b, off) << 32) | (getLong(b, off + 4) & 0xffffffffL));
    }

    public static double getDouble(DomainByteArrayFileMap m, int off) {
        return Double.longBitsToDouble((getLong(m, off) << 32) | (getLong(m, off + 4) & 0xffffffffL));
    }

    public static void putDouble(byte[] b, int off, double v) {
        long bits = Double.doubleToLongBits(v);
        putLong(b, off, bits >> 32);
        putLong(b, off + 4, bits);
    }

    public static char convertChar(char c, int[] xlate) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static int flt2Int(double v, int precision) {
        throw new UnsupportedOperationException("issue 7");
    }

    public TBLFile getFile() {
        return file;
    }

    public TBLStruct getLayout() {
        throw new UnsupportedOperationException("issue 7");
    }

    public TBLTable getNextIndex() {
        throw new UnsupportedOperationException("issue 7");
    }

    public int getRowLength() {
        throw new UnsupportedOperationException("issue 7");
    }

    public int getBranchLength() {
        throw new UnsupportedOperationException("issue 7");
    }

    public int getStrCount() {
        throw new UnsupportedOperationException("issue 7");
    }

    public int getStrOffset() {
        throw new UnsupportedOperationException("issue 7");
    }

    public int getRootOffset() {
        throw new UnsupportedOperationException("issue 7");
    }

    public int getType() {
        throw new UnsupportedOperationException("issue 7");
    }

    public int getColumns() {
        throw new UnsupportedOperationException("issue 7");
    }

    public short[] getMetaData() {
        throw new UnsupportedOperationException("issue 7");
    }

    public int numColumns() {
        throw new UnsupportedOperationException("issue 7");
    }

    public int numIndices() {
        throw new UnsupportedOperationException("issue 7");
    }

    public TBLTable indexFindByOffset(int offset) {
        throw new UnsupportedOperationException("issue 7");
    }

    public TBLTable findIndex(String name) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int unloadType(int col) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int unloadWidth(int col) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int lookupUnique(DBControl db, byte[] key, TBLLookupStack st, boolean forInsert) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int lookupDuplicate(DBControl db, byte[] key, TBLLookupStack st, boolean forInsert) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int lookupUnique(byte[] key, TBLLookupStack st, boolean forInsert) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int lookupDuplicate(byte[] key, TBLLookupStack st, boolean forInsert) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int lookupConsolidated(TBLCursor c, byte[] key) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int insertBase(TBLCursor c, TBLLookupStack st, int hilo) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int insertBase(TBLRow r, TBLLookupStack st, int hilo) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void copyKeys(TBLCursor c) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int modifiedTable() {
        throw new UnsupportedOperationException("issue 7");
    }

    public void delete() {
        throw new UnsupportedOperationException("issue 7");
    }

    public int TblCheckTable() {
        throw new UnsupportedOperationException("issue 7");
    }

    public int unCompactStruct(DomainEcNumber reader, int n, TBLTable tParent, TBLStruct sParent) {
        throw new UnsupportedOperationException("issue 10");
    }

    public int restoreLinks(TBLStruct head) {
        throw new UnsupportedOperationException("issue 10");
    }
}
