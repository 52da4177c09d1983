package com.ralmemex.domain.table;

import static org.junit.Assert.assertEquals;

import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.db.DBControl;
import com.ralmemex.domain.db.DBLHandle;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Builds table layouts as a compiled program's prototypes hold them, defines tables from them
 * in a table file (as TBLConvert and DBLHandle.createTableCopy do) and opens table stores.
 */
public final class Layouts {

    /**
     * One control, shared by every file and handle these tests open.
     */
    static final DBControl DBC = new DBControl(null, false, true);

    private Layouts() {
    }

    /**
     * Every node has one element; a null name stays null.
     */
    static TBLStruct node(int type, int datatype, String name, int length, TBLStruct components) {
        TBLStruct s = new TBLStruct();
        s.type = type;
        s.datatype = datatype;
        s.name = (name == null) ? null : new DomainString(name);
        s.length = length;
        s.elements = 1;
        s.components = components;
        return s;
    }

    /**
     * Columns named _i_token from a spec of tokens: X5 fixed string, X string, W4 fixed string
     * (DomainFixedString), U8 upper-case string, I1 I2 I3 I integers, F float, C currency, d date,
     * S2 scaled float, B5 five flags.
     */
    static TBLStruct columns(String spec) {
        TBLStruct head = null;
        String[] tokens = spec.split(" ");
        // Tokens are taken last to first and prepended, so the list runs in spec order: "X5 I1"
        // gives _0_X5, then _1_I1.
        for (int i = tokens.length - 1; i >= 0; i--) {
            String t = tokens[i];
            // The digits after the letter, or 0 for a one-letter token: "B99" gives 99 and "X"
            // gives 0. A suffix that is not digits throws NumberFormatException.
            int n = (t.length() > 1) ? Integer.parseInt(t.substring(1)) : 0;
            TBLStruct c = node(TBLStruct.TblDEFN_COLUMN, 0, "_" + i + "_" + t, n, null);
            switch (t.charAt(0)) {
            case 'X':
                c.datatype = (n == 0) ? 5 : 13;
                break;
            case 'W':
                c.datatype = 21;
                break;
            case 'U':
                c.datatype = 16;
                break;
            case 'I':
                // A sized integer takes its size as its datatype ("I2" gives 2); a bare "I" takes
                // 4.
                c.datatype = (n == 0) ? 4 : n;
                break;
            case 'S':
                c.datatype = 15;
                c.precision = n;
                break;
            case 'B':
                TBLStruct flags = null;
                // Flags F0 to F(n-1) sit under a bitmask named after the token, e.g. "_B4".
                for (int f = n - 1; f >= 0; f--) {
                    TBLStruct b = node(TBLStruct.TblDEFN_COLUMN, 10, "F" + f, 0, null);
                    b.next = flags;
                    flags = b;
                }
                c.datatype = 17;
                c.components = node(TBLStruct.TblDEFN_BITMASK, 0, "_" + t, 0, flags);
                c.sname = new DomainString("_" + t);
                break;
            default:
                // "d", and any letter not listed, becomes datatype 7.
                c.datatype = t.equals("F") ? 6 : t.equals("C") ? 9 : 7;
            }
            c.next = head;
            head = c;
        }
        return head;
    }

    static TBLStruct layout(String name, String spec) {
        return node(TBLStruct.TblDEFN_LAYOUT, 0, name, 0, columns(spec));
    }

    /**
     * @param keys pairs of a column name and a key datatype (0: the column's own), the length
     * (16) or precision (15) after a colon, e.g. "_3_X:16:20"
     */
    static TBLTable index(String name, int type, String... keys) {
        TBLTable ix = new TBLTable();
        ix.tblType = type;
        ix.layout = node(TBLStruct.TblDEFN_INDEX, 0, name, 0, null);
        for (int i = keys.length - 1; i >= 0; i--) {
            // Padding with ":0:0" sets a missing datatype and length to 0. "_3_X:16:30" gives
            // datatype 16, with length and precision 30.
            String[] k = (keys[i] + ":0:0").split(":");
            TBLStruct key = node(TBLStruct.TblDEFN_KEY, Integer.parseInt(k[1]), k[0], Integer.parseInt(k[2]), null);
            key.precision = key.length;
            key.next = ix.layout.components;
            ix.layout.components = key;
        }
        return ix;
    }

    /**
     * Defines a table (flags 8, or 0x88 for a keyed base) in section of the table file at path;
     * a file without prototypes takes the layout's definitions as its prototypes.
     */
    static void define(String path, String section, int flags, TBLStruct layout, TBLTable... indexes) {
        TBLFile f = new TBLFile(DBC);
        assertEquals(0, f.open(path, false, 0, 16));
        TBLHandle h = new TBLHandle();
        h.attachFile(f);
        assertEquals(0, h.findSection(section, 1, null));
        TBLTable src = new TBLTable();
        src.tblFlags = flags;
        TBLTable last = src;
        // Indexes are chained behind src in argument order, and each points back to it as master.
        for (TBLTable ix : indexes) {
            ix.master = src;
            last = last.nextIndex = ix;
        }
        TBLTable t = f.TblCopyTable(layout, src.nextIndex, null);
        assertEquals(0, t.TblCheckTable());
        assertEquals(0, h.TblAttachTable(t));
        t.delete();
        // Only the first layout defined in a file becomes its prototypes; later defines leave them
        // as they are.
        if (f.protos == null) {
            f.protos = f.TblCopyTable(layout, null, null);
        }
        f.close();
    }

    /**
     * Creates the table file at path with the encoding UTF-8, so that an undecoded string shows.
     */
    static void createUtf8(String path) throws IOException {
        TBLFile f = new TBLFile(DBC);
        assertEquals(0, f.create(new File(path), 0, 0, 16));
        // The header is patched only after close, with the name as single bytes and a closing NUL.
        f.close();
        try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
            raf.seek(TBLFile.HDR_ENCODING);
            raf.write("UTF-8\0".getBytes("ISO-8859-1"));
        }
    }

    public static DBLHandle open(String path, boolean rw, int expected) {
        DBLHandle h = new DBLHandle(DBC);
        h.setType(DBLHandle.DBL_TABLE);
        h.setRW(rw);
        // Read-only opens set the last flag. Callers pass the code they expect, which in these
        // tests is 121 when read-only.
        assertEquals(expected, h.openStore(path, null, true, null, 0, !rw));
        return h;
    }
}
