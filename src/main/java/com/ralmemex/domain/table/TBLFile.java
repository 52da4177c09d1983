package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainByteArrayFileMap;
import com.ralmemex.domain.db.DBControl;

import java.io.File;

/**
 * A table file (.tbl): its header, page cache, sections, tags and tables. Compile skeleton until
 * issues 6, 7 and 10.
 */
public class TBLFile {

    TBLTable protos;

    private DBControl dbControl;

    public TBLFile(DBControl dbControl) {
        this.dbControl = dbControl;
    }

    public int create(File f, int flags, int size, int cachePages) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int open(String path, boolean readOnly, int size, int cachePages) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void close() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void flushTbl() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int getFileFlags() {
        throw new UnsupportedOperationException("issue 6");
    }

    public String getEncoding() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int getRootOffset() {
        throw new UnsupportedOperationException("issue 6");
    }

    public TBLPage absolutePage(int off) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int getPageOffset(TBLPage p) {
        throw new UnsupportedOperationException("issue 6");
    }

    public TBLSpace referSpace(int off) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void TblCopyTablePrototypes(TBLFile dest) {
        throw new UnsupportedOperationException("issue 7");
    }

    public TBLTable TblCopyTable(TBLStruct layout, TBLTable indexes, Object x) {
        throw new UnsupportedOperationException("issue 7");
    }

    public int TblUnCompactTableStart(TBLTable[] out, int pages) {
        throw new UnsupportedOperationException("issue 10");
    }

    public int TblUnCompactTableDefinition(TBLTable master, TBLTable table, DomainByteArrayFileMap m, byte[] u, int bufIndex, int baseOffset, boolean isIndex) {
        throw new UnsupportedOperationException("issue 10");
    }

    public int TblUnCompactTablePage(int pageNo, int baseOffset, DomainByteArrayFileMap m, byte[] u, int bufIndex) {
        throw new UnsupportedOperationException("issue 10");
    }
}
