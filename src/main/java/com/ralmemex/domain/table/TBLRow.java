package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainBitString;
import com.ralmemex.domain.DomainByteArrayFileMap;
import com.ralmemex.domain.DomainException;

import java.nio.charset.Charset;
import java.util.Arrays;

public class TBLRow {
    protected TBLTable tbl;
    protected TBLFile file;
    protected boolean positioned;
    protected int mPageOff;
    protected int mRowOff;
    protected int row;
    public byte[] buffer;
    public byte[] brbuf;
    public byte[] savebuf;
    public String[] strings;

    public TBLRow(TBLTable tt) {
        this.tbl = tt;
        this.file = tt.getFile();
        reset();
    }

    public void reset() {
        this.positioned = false;
        this.mPageOff = 0;
        this.mRowOff = 0;
        this.row = 0;
        int lrecl = this.tbl.getRowLength();
        this.buffer = new byte[lrecl];
        Arrays.fill(this.buffer, (byte) 0);
        this.savebuf = new byte[lrecl];
        Arrays.fill(this.savebuf, (byte) 0);
        this.brbuf = new byte[this.tbl.getBranchLength()];
        Arrays.fill(this.brbuf, (byte) 0);
        resetStrings();
    }

    /**
     * @return the charset of the strings in the file
     */
    private Charset encoding() {
        return Charset.forName(this.file.getEncoding());
    }

    public void resetStrings() {
        int sc = this.tbl.getStrCount();
        if (sc <= 0) {
            this.strings = null;
            return;
        }
        this.strings = new String[sc];
        Arrays.fill(this.strings, null);
    }

    public int getStringSpace() {
        int sc = this.tbl.getStrCount();
        int size = 0;
        for (int i = 0; i < sc; i++) {
            if (this.strings[i] != null) {
                size += this.strings[i].getBytes(encoding()).length;
            }
            size++;
        }
        return size;
    }

    boolean recordFitsInPage(TBLPage blk, boolean leaf) {
        int lrecl = leaf ? this.tbl.getRowLength() : this.tbl.getBranchLength();
        int tslen = leaf ? getStringSpace() : 0;
        int need = lrecl + tslen;
        int rused = blk.getPageRowData();
        int sused = blk.getPageStrings();
        int avail = TBLPage.PAGE_SIZE - TBLPage.HEADER_SIZE - rused - sused;
        return need <= avail;
    }

    void putRecordInPage(TBLPage blk, int location, boolean leaf) throws DomainException {
        int lrecl = leaf ? this.tbl.getRowLength() : this.tbl.getBranchLength();
        int tslen = leaf ? getStringSpace() : 0;
        int need = lrecl + tslen;
        int rused = blk.getPageRowData();
        int sused = blk.getPageStrings();
        int avail = TBLPage.PAGE_SIZE - TBLPage.HEADER_SIZE - rused - sused;
        if (need > avail) {
            throw new DomainException("No space in record");
        }
        int endRecs = TBLPage.HEADER_SIZE + rused;
        int toShift = endRecs - location;
        if (blk.mappedBuffer != null) {
            if (toShift > 0) {
                DomainByteArrayFileMap.arraycopy(blk.mappedBuffer, location, blk.mappedBuffer, location + lrecl, toShift);
            }
            if (leaf) {
                DomainByteArrayFileMap.arraycopy(this.buffer, 0, blk.mappedBuffer, location, lrecl);
                if (tslen > 0) {
                    sused += tslen;
                    int strptr = location + this.tbl.getStrOffset();
                    TBLTable.putShort(blk.mappedBuffer, strptr, (short) sused);
                    TBLTable.putShort(blk.mappedBuffer, strptr + 2, (short) tslen);
                    int sc = this.tbl.getStrCount();
                    strptr = TBLPage.PAGE_SIZE - sused;
                    for (int i = 0; i < sc; i++) {
                        String instr = this.strings[i];
                        byte[] ba = instr == null ? null : instr.getBytes(encoding());
                        int len = ba == null ? 0 : ba.length;
                        if (len > 0) {
                            DomainByteArrayFileMap.arraycopy(ba, 0, blk.mappedBuffer, strptr, len);
                        }
                        blk.mappedBuffer.putByte(strptr + len, (byte) 0);
                        strptr += len + 1;
                    }
                    blk.setStrings(sused);
                }
            } else {
                DomainByteArrayFileMap.arraycopy(this.brbuf, 0, blk.mappedBuffer, location, lrecl);
            }
        } else {
            if (toShift > 0) {
                System.arraycopy(blk.unmappedBuffer, location, blk.unmappedBuffer, location + lrecl, toShift);
            }
            if (leaf) {
                System.arraycopy(this.buffer, 0, blk.unmappedBuffer, location, lrecl);
                if (tslen > 0) {
                    sused += tslen;
                    int strptr = location + this.tbl.getStrOffset();
                    TBLTable.putShort(blk.unmappedBuffer, strptr, (short) sused);
                    TBLTable.putShort(blk.unmappedBuffer, strptr + 2, (short) tslen);
                    int sc = this.tbl.getStrCount();
                    strptr = TBLPage.PAGE_SIZE - sused;
                    for (int i = 0; i < sc; i++) {
                        String instr = this.strings[i];
                        byte[] ba = instr == null ? null : instr.getBytes(encoding());
                        int len = ba == null ? 0 : ba.length;
                        if (len > 0) {
                            System.arraycopy(ba, 0, blk.unmappedBuffer, strptr, len);
                        }
                        blk.unmappedBuffer[strptr + len] = 0;
                        strptr += len + 1;
                    }
                    blk.setStrings(sused);
                }
            } else {
                System.arraycopy(this.brbuf, 0, blk.unmappedBuffer, location, lrecl);
            }
        }
        int nrecs = blk.getPageRecords();
        nrecs++;
        blk.setRecords(nrecs, leaf);
        rused += lrecl;
        blk.setRowData(rused);
        blk.modifiedPage();
    }

    void getRecordFromPage(TBLPage blk, int location, boolean leaf) throws DomainException {
        int sused;
        int len;
        int off;
        if (blk.mappedBuffer != null) {
            if (!leaf) {
                DomainByteArrayFileMap.arraycopy(blk.mappedBuffer, location, this.brbuf, 0, this.tbl.getBranchLength());
                return;
            }
            DomainByteArrayFileMap.arraycopy(blk.mappedBuffer, location, this.buffer, 0, this.tbl.getRowLength());
            resetStrings();
            int strCount = this.tbl.getStrCount();
            if (strCount > 0) {
                int strptr = location + this.tbl.getStrOffset();
                sused = TBLTable.getShort(blk.mappedBuffer, strptr) & 32767;
                off = TBLPage.PAGE_SIZE - sused;
                for (int i = 0; i < strCount; i++) {
                    strptr = off;
                    while (strptr < blk.mappedBuffer.length()) {
                        if (blk.mappedBuffer.getByte(strptr) == 0) {
                            break;
                        }
                        strptr++;
                    }
                    len = strptr - off;
                    this.strings[i] = new String(blk.mappedBuffer.getBytes(off, len), encoding());
                    off += len + 1;
                }
            }
            return;
        } else if (leaf) {
            System.arraycopy(blk.unmappedBuffer, location, this.buffer, 0, this.tbl.getRowLength());
            resetStrings();
            int strCount = this.tbl.getStrCount();
            if (strCount > 0) {
                int strptr = location + this.tbl.getStrOffset();
                sused = TBLTable.getShort(blk.unmappedBuffer, strptr) & 32767;
                off = TBLPage.PAGE_SIZE - sused;
                for (int i = 0; i < strCount; i++) {
                    strptr = off;
                    while (strptr < blk.unmappedBuffer.length) {
                        if (blk.unmappedBuffer[strptr] == 0) {
                            break;
                        }
                        strptr++;
                    }
                    len = strptr - off;
                    this.strings[i] = new String(blk.unmappedBuffer, off, len, encoding());
                    off += len + 1;
                }
            }
            return;
        } else {
            System.arraycopy(blk.unmappedBuffer, location, this.brbuf, 0, this.tbl.getBranchLength());
            return;
        }
    }

    /**
     * @return true unless the row loaded is flagged deleted
     */
    boolean loadRecord() throws DomainException {
        TBLPage blk = this.file.absolutePage(this.mPageOff);
        this.row = blk.body + this.mRowOff;
        getRecordFromPage(blk, this.row, true);
        return (this.buffer[this.tbl.getStrOffset()] & 0x80) == 0;
    }

    public void replace() {
        if (!this.positioned) {
            return;
        }
        TBLPage blk = this.file.absolutePage(this.mPageOff);
        this.row = blk.body + this.mRowOff;
        if (blk.mappedBuffer != null) {
            DomainByteArrayFileMap.arraycopy(this.buffer, 0, blk.mappedBuffer, this.row, this.tbl.getRowLength());
        } else {
            System.arraycopy(this.buffer, 0, blk.unmappedBuffer, this.row, this.tbl.getRowLength());
        }
        blk.modifiedPage();
    }

    public int first() throws DomainException {
        this.positioned = false;
        TBLPage blk = this.file.absolutePage(this.tbl.getRootOffset());
        while (blk.getPageRecords() != 0) {
            if (blk.isLeaf()) {
                this.mPageOff = blk.getBlockOffset();
                this.mRowOff = 0;
                this.positioned = true;
                return loadRecord() ? 0 : after();
            }
            blk = this.file.absolutePage(blk.getPageLower());
        }
        return 6;
    }

    public int last() throws DomainException {
        this.positioned = false;
        int offset = this.tbl.getRootOffset();
        TBLPage blk = this.file.absolutePage(offset);
        while (true) {
            int nrec = blk.getPageRecords();
            if (nrec == 0) {
                return 6;
            }
            if (blk.isLeaf()) {
                int lrecl = this.tbl.getRowLength();
                this.mPageOff = blk.getBlockOffset();
                this.mRowOff = (nrec - 1) * lrecl;
                this.positioned = true;
                return loadRecord() ? 0 : before();
            }
            int rowoff = TBLPage.HEADER_SIZE + (this.tbl.getBranchLength() * nrec);
            if (blk.mappedBuffer != null) {
                offset = (int) TBLTable.getLong(blk.mappedBuffer, rowoff - 4);
            } else {
                offset = (int) TBLTable.getLong(blk.unmappedBuffer, rowoff - 4);
            }
            blk = this.file.absolutePage(offset);
        }
    }

    public int after() throws DomainException {
        if (!this.positioned) {
            return 32;
        }
        this.mRowOff += this.tbl.getRowLength();
        while (true) {
            TBLPage blk = this.file.absolutePage(this.mPageOff);
            int endoff = blk.getPageRecords() * this.tbl.getRowLength();
            if (this.mRowOff < endoff) {
                if (loadRecord()) {
                    return 0;
                }
                this.mRowOff += this.tbl.getRowLength();
                continue;
            }
            int offset = blk.getPageForward();
            if (offset == 0) {
                this.mPageOff = 0;
                this.mRowOff = 0;
                this.positioned = false;
                return 15;
            }
            this.mPageOff = offset;
            this.mRowOff = 0;
        }
    }

    public int before() throws DomainException {
        if (!this.positioned) {
            return 32;
        }
        int lrecl = this.tbl.getRowLength();
        while (true) {
            if (this.mRowOff < lrecl) {
                TBLPage blk = this.file.absolutePage(this.mPageOff);
                int offset = blk.getPageLower();
                if (offset == 0) {
                    this.mPageOff = 0;
                    this.mRowOff = 0;
                    this.positioned = false;
                    return 15;
                }
                this.mPageOff = offset;
                this.mRowOff = this.file.absolutePage(offset).getPageRecords() * lrecl;
            } else {
                this.mRowOff -= lrecl;
                if (loadRecord()) {
                    return 0;
                }
            }
        }
    }

    public int lookup() throws DomainException {
        int rc = 0;
        TBLLookupStack rstack = new TBLLookupStack();
        this.positioned = false;
        if (this.tbl.getType() == 1) {
            rc = this.tbl.lookupDuplicate(this.brbuf, rstack, false);
        } else {
            rc = this.tbl.lookupUnique(this.brbuf, rstack, false);
        }
        if (rc > 2) {
            return rc;
        }
        this.mPageOff = rstack.pageOffset[rstack.ix];
        this.mRowOff = rstack.dataOffset[rstack.ix];
        loadRecord();
        if (rc <= 1) {
            this.positioned = true;
        }
        return rc;
    }

    public int insert() throws DomainException {
        System.arraycopy(this.buffer, 0, this.brbuf, 0, this.tbl.getBranchLength());
        int rc = 0;
        TBLLookupStack rstack = new TBLLookupStack();
        this.positioned = false;
        if (this.tbl.getType() == 1) {
            rc = this.tbl.lookupDuplicate(this.brbuf, rstack, true);
            if (rc > 6) {
                return rc;
            }
        } else {
            rc = this.tbl.lookupUnique(this.brbuf, rstack, true);
            if (rc == 0) {
                return 4;
            }
        }
        int irc = this.tbl.insertBase(this, rstack, rc);
        if (irc == 0) {
            this.tbl.modifiedTable();
        }
        return irc;
    }

    public int getInteger(int fnum) {
        if (fnum < 1 || fnum > this.tbl.getColumns()) {
            return -1;
        }
        short[] metaData = this.tbl.getMetaData();
        int k = (fnum - 1) * 3;
        int off = metaData[k + 1];
        switch (metaData[k]) {
            case 1:
                return this.buffer[off];
            case 2:
                return TBLTable.getShort(this.buffer, off);
            case 3:
                return TBLTable.getMedium(this.buffer, off);
            case 4:
                return (int) TBLTable.getLong(this.buffer, off);
            case 7:
                return (int) TBLTable.getLong(this.buffer, off);
            default:
                return -1;
        }
    }

    public String getString(int fnum) {
        if (fnum < 1 || fnum > this.tbl.getColumns()) {
            return null;
        }
        short[] metaData = this.tbl.getMetaData();
        int k = (fnum - 1) * 3;
        int off = metaData[k + 1];
        int len = metaData[k + 2];
        switch (metaData[k]) {
            case 5:
                return this.strings[off];
            case 13:
            case 21:
                int start = off;
                int lastNonBlank = 0;
                int used = 0;
                while (len > 0) {
                    char b = (char) this.buffer[off];
                    if (b == '\u0000') {
                        break;
                    }
                    off++;
                    used++;
                    len--;
                    if (b != ' ') {
                        lastNonBlank = used;
                    }
                }
                return new String(this.buffer, start, lastNonBlank, encoding());
            default:
                return null;
        }
    }

    public char getChar(int fnum) {
        if (fnum < 1 || fnum > this.tbl.getColumns()) {
            return '\u0000';
        }
        short[] metaData = this.tbl.getMetaData();
        int k = (fnum - 1) * 3;
        int off = metaData[k + 1];
        int len = metaData[k + 2];
        switch (metaData[k]) {
            case 5:
                if (this.strings[off] != null) {
                    return this.strings[off].length() <= 0 ? '\u0000' : this.strings[off].charAt(0);
                } else {
                    return '\u0000';
                }
            case 13:
            case 21:
                return (char) this.buffer[off];
            default:
                return '\u0000';
        }
    }

    public boolean hasString(int fnum) {
        if (fnum < 1 || fnum > this.tbl.getColumns()) {
            return false;
        }
        short[] metaData = this.tbl.getMetaData();
        int k = (fnum - 1) * 3;
        int off = metaData[k + 1];
        int len = metaData[k + 2];
        switch (metaData[k]) {
            case 5:
                if (this.strings[off] != null) {
                    return this.strings[off].length() > 0;
                } else {
                    return false;
                }
            case 13:
            case 21:
                return this.buffer[off] != ' ';
            default:
                return false;
        }
    }

    public double getFloat(int fnum) {
        if (fnum < 1 || fnum > this.tbl.getColumns()) {
            return 0.0d;
        }
        short[] metaData = this.tbl.getMetaData();
        int k = (fnum - 1) * 3;
        int off = metaData[k + 1];
        switch (metaData[k]) {
            case 6:
            case 9:
                return TBLTable.getDouble(this.buffer, off);
            default:
                return 0.0d;
        }
    }

    public DomainBitString getBitString(int fnum) {
        if (fnum < 1 || fnum > this.tbl.getColumns()) {
            return null;
        }
        short[] metaData = this.tbl.getMetaData();
        int k = (fnum - 1) * 3;
        if (metaData[k] != 17) {
            return null;
        }
        int off = metaData[k + 1];
        int len = metaData[k + 2];
        return new DomainBitString(this.buffer, off, len);
    }

    public void setBit(int fnum, int bnum, boolean bval) {
        if (fnum < 1 || fnum > this.tbl.getColumns()) {
            return;
        }
        short[] metaData = this.tbl.getMetaData();
        int k = (fnum - 1) * 3;
        if (metaData[k] != 17) {
            return;
        }
        int off = metaData[k + 1];
        int len = metaData[k + 2];
        if (bnum < 0 || bnum >= len * 8) {
            return;
        }
        int bix = off + (bnum / 8);
        int boff = bnum % 8;
        int btest = this.buffer[bix] & 255;
        if (bval) {
            btest |= DomainBitString.mask[boff];
        } else {
            btest &= DomainBitString.unmask[boff];
        }
        this.buffer[bix] = (byte) btest;
    }

    public void emptyKey() {
        this.brbuf = new byte[this.tbl.getBranchLength()];
        Arrays.fill(this.brbuf, (byte) 0);
    }

    public void putIntegerKey(int fnum, int kval) {
        if (fnum < 1 || fnum > this.tbl.getColumns()) {
            return;
        }
        short[] metaData = this.tbl.getMetaData();
        int k = (fnum - 1) * 3;
        int off = metaData[k + 1];
        switch (metaData[k]) {
            case 1:
                this.brbuf[off] = (byte) kval;
                return;
            case 2:
                TBLTable.putShort(this.brbuf, off, (short) kval);
                return;
            case 3:
                TBLTable.putMedium(this.brbuf, off, kval);
                return;
            case 4:
                TBLTable.putLong(this.brbuf, off, kval);
                return;
            case 7:
                TBLTable.putLong(this.brbuf, off, kval);
                return;
            default:
                return;
        }
    }

    public void putStringKey(int fnum, String sval) {
        if (fnum < 1 || fnum > this.tbl.getColumns()) {
            return;
        }
        int k = (fnum - 1) * 3;
        short[] metaData = this.tbl.getMetaData();
        int off = metaData[k + 1];
        int len = metaData[k + 2];
        switch (metaData[k]) {
            case 13:
            case 21:
                if (sval == null) {
                    Arrays.fill(this.brbuf, off, off + len, (byte) 32);
                    return;
                }
                byte[] sbuf = sval.getBytes(encoding());
                int slen = sbuf.length;
                int i = 0;
                while (slen > 0 && len > 0) {
                    this.brbuf[off++] = sbuf[i++];
                    len--;
                    slen--;
                }
                while (len > 0) {
                    this.brbuf[off++] = 32;
                    len--;
                }
                return;
            default:
                return;
        }
    }

    public void putCharKey(int fnum, char cval) {
        if (fnum < 1 || fnum > this.tbl.getColumns()) {
            return;
        }
        int k = (fnum - 1) * 3;
        short[] metaData = this.tbl.getMetaData();
        int off = metaData[k + 1];
        int len = metaData[k + 2];
        switch (metaData[k]) {
            case 13:
            case 21:
                this.brbuf[off] = (byte) cval;
                if (len > 1) {
                    Arrays.fill(this.brbuf, off + 1, off + len, (byte) 32);
                }
                return;
            default:
                return;
        }
    }

    public void putInteger(int fnum, int kval) {
        if (fnum < 1 || fnum > this.tbl.getColumns()) {
            return;
        }
        short[] metaData = this.tbl.getMetaData();
        int k = (fnum - 1) * 3;
        int off = metaData[k + 1];
        switch (metaData[k]) {
            case 1:
                this.buffer[off] = (byte) kval;
                return;
            case 2:
                TBLTable.putShort(this.buffer, off, (short) kval);
                return;
            case 3:
                TBLTable.putMedium(this.buffer, off, kval);
                return;
            case 4:
                TBLTable.putLong(this.buffer, off, kval);
                return;
            case 7:
                TBLTable.putLong(this.buffer, off, kval);
                return;
            default:
                return;
        }
    }

    public void putString(int fnum, String sval) {
        if (fnum < 1 || fnum > this.tbl.getColumns()) {
            return;
        }
        int k = (fnum - 1) * 3;
        short[] metaData = this.tbl.getMetaData();
        int off = metaData[k + 1];
        int len = metaData[k + 2];
        switch (metaData[k]) {
            case 5:
                this.strings[off] = sval;
                return;
            case 13:
            case 21:
                if (sval == null) {
                    Arrays.fill(this.buffer, off, off + len, (byte) 32);
                    return;
                }
                byte[] sbuf = sval.getBytes(encoding());
                int slen = sbuf.length;
                int i = 0;
                while (slen > 0 && len > 0) {
                    this.buffer[off++] = sbuf[i++];
                    len--;
                    slen--;
                }
                while (len > 0) {
                    this.buffer[off++] = 32;
                    len--;
                }
                return;
            default:
                return;
        }
    }
}
