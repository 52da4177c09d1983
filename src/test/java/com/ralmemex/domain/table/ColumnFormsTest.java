/*
 * Drives TBLCursor over every column form of the table layer: Layouts builds a table file from a
 * column list, a DBLHandle loads it into a _TX5xX5xI1iI1it holder, and the holder's cursor
 * converts between DomainVariable arrays and stored rows. Rows are written with loadFieldValue,
 * setValues and updateInsert or updateReplace, then read back flat or by struct and array with
 * unload and unloadFieldValue, and texts turns a row into pipe-separated text for a single
 * comparison. keyCheckAfter changes one column of the first row and reports whether index K then
 * sees a different key.
 */
package com.ralmemex.domain.table;

import static org.junit.Assert.assertEquals;

import com.ralmemex.domain.DomainArray;
import com.ralmemex.domain.DomainDate;
import com.ralmemex.domain.DomainEnvironment;
import com.ralmemex.domain.DomainInteger;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.DomainVariable;
import com.ralmemex.domain._TX5xX5xI1iI1it;
import com.ralmemex.domain.db.DBLHandle;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ColumnFormsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DomainEnvironment env = new DomainEnvironment(new String[0]);

    /** the columns as text (unloadFieldValue; a date as its day number) */
    private String texts(TBLCursor c, DomainVariable[] v) {
        StringBuilder b = new StringBuilder();
        for (int n = 0; n < v.length; n++) {
            DomainString s = new DomainString();
            // A date is read into a DomainDate and written as its day number, so a date column
            // compares as a plain number.
            if (v[n] instanceof DomainDate) {
                DomainDate d = new DomainDate();
                assertEquals(0, c.unloadFieldValue(env, v, n, d, null));
                b.append(d.getValue());
            } else {
                assertEquals(0, c.unloadFieldValue(env, v, n, s, null));
                b.append(s);
            }
            b.append('|');
        }
        return b.toString();
    }

    /**
     * Positions on the first row, reloads it, replaces one column and passes the row to the cursor
     * with setValues; compare(true) must return 0, then keyCheck on index K returns 0 when the key
     * is unchanged and -1 when it changed.
     */
    private int keyCheckAfter(TBLCursor c, int column, Object value) {
        assertEquals(0, c.selectFirst(null, "row"));
        DomainVariable[] v = c.newVars();
        assertEquals(0, c.unload(v, true));
        assertEquals(0, c.loadFieldValue(env, v, column,
                (value instanceof String) ? new DomainString((String) value) : (DomainVariable) value, null));
        c.setValues(null, v);
        assertEquals(0, c.compare(true));
        return c.keyCheck(c.getTable().findIndex("K"));
    }

    /**
     * Every column form through newVars, loadFieldValue, insert, unload (flat and by struct and
     * array), unloadFieldValue, replace and keyCheck on scaled, upper-case, fixed, integer and
     * date keys.
     */
    @Test
    public void everyColumnFormLoadsUnloadsAndChecksKeys() {
        // The layout's column list; the loop finds its end so that a struct column and a
        // three-element array column can be appended by hand.
        TBLStruct cols = Layouts.columns("I1 S2 U8 I2 I3 I X W4 X5 F C d B10");
        TBLStruct last = cols;
        while (last.next != null) {
            last = last.next;
        }
        last.next = Layouts.node(TBLStruct.TblDEFN_COLUMN, 11, "_13_s", 0,
                Layouts.node(TBLStruct.TblDEFN_STRUCT, 0, "_S", 0, Layouts.columns("X5 X5 I1 I1")));
        // The struct column gets its struct name in sname, and the array column below its element
        // count, 3.
        last.next.sname = new DomainString("_S");
        last.next.next = Layouts.node(TBLStruct.TblDEFN_COLUMN, 12, "_14_a", 0, Layouts.columns("I2"));
        last.next.next.elements = 3;
        String path = new File(tmp.getRoot(), "forms.tbl").getPath();
        // Index K covers five columns; the select below passes one key value for each, in index
        // order.
        Layouts.define(path, "/ALL", 8, Layouts.node(TBLStruct.TblDEFN_LAYOUT, 0, "_ALL", 0, cols),
                Layouts.index("K", 2, "_9_F:15:1", "_6_X:16:6", "_8_X5", "_5_I", "_11_d"));
        DBLHandle h = Layouts.open(path, true, 0);
        _TX5xX5xI1iI1it holder = new _TX5xX5xI1iI1it(null);
        assertEquals(0, h.loadTable("/ALL", holder));
        TBLCursor c = holder.getTblCursor();

        // newVars expands the struct and the array into their members, giving 20 variables: 13
        // columns plus 4 struct and 3 array members.
        DomainVariable[] v = c.newVars();
        StringBuilder types = new StringBuilder();
        for (DomainVariable x : v) {
            types.append(x.getClass().getSimpleName().substring(6)).append(' ');
        }
        assertEquals("Integer Float String Integer Integer Integer String FixedString String Float Currency Date Bit "
                + "String String Integer Integer Integer Integer Integer ", types.toString());
        // The date at index 11 gets no text and is set below as a day number instead.
        String[] text = {"-5", "3.14", "new york", "-300", "70000", "123456", "Zürich", "ab", "fixed", "2.5", "12.75",
            null, "1010000001", "s1", "s2", "7", "8", "1", "2", "3"};
        for (int n = 0; n < v.length; n++) {
            if (text[n] != null) {
                assertEquals(0, c.loadFieldValue(env, v, n, new DomainString(text[n]), null));
            }
        }
        ((DomainDate) v[11]).setValue(730000L);
        c.setValues(null, v);
        assertEquals(0, c.updateInsert(null, true));
        // The second key part is given in lower case and still finds the row stored with Zürich.
        assertEquals(0, c.select(null, "K", new DomainVariable[] {v[9], new DomainString("zürich"),
            v[8], v[5], v[11]}));
        DomainVariable[] out = c.newVars();
        assertEquals(0, c.unload(out, true));
        // Column 2 reads back upper-cased and column 7 padded to four characters, ab followed by
        // two spaces.
        String all = "-5|3.14|NEW YORK|-300|70000|123456|Zürich|ab  |fixed|2.5|12.75|730000|1010000001|s1|s2|7|8|1|2|3|";
        assertEquals(all, texts(c, out));

        // by struct and array: unload, then replace a struct member
        DomainArray array = new DomainArray(new DomainVariable[] {new DomainInteger(), new DomainInteger(), new DomainInteger()});
        // Positions 13 and 14 take the holder and the array in place of the flattened members, and
        // unload with false fills them as whole values.
        DomainVariable[] nested = Arrays.copyOf(c.newVars(), 15);
        nested[13] = holder;
        nested[14] = array;
        assertEquals(0, c.unload(nested, false));
        assertEquals("{\"s1\",\"s2\",7,8} 1 2 3", holder + " " + array.getArray()[0] + " " + array.getArray()[1] + " " + array.getArray()[2]);
        // Changing the struct's fourth member shows in the flat form as 9 in place of 8.
        holder._3_I1i.setValue(9);
        c.setValues(null, nested);
        assertEquals(0, c.updateReplace(null, false));
        assertEquals(0, c.selectFirst(null, "K"));
        assertEquals(0, c.unload(out, true));
        assertEquals(all.replace("|8|", "|9|"), texts(c, out));

        // a changed key column, and only that, changes the key
        assertEquals(0, keyCheckAfter(c, 0, "6"));
        assertEquals(0, keyCheckAfter(c, 3, "-301"));
        assertEquals(-1, keyCheckAfter(c, 9, "2.6"));
        assertEquals(-1, keyCheckAfter(c, 6, "Bern"));
        assertEquals(-1, keyCheckAfter(c, 8, "fixes"));
        assertEquals(-1, keyCheckAfter(c, 5, "1"));
        assertEquals(-1, keyCheckAfter(c, 11, new DomainDate().setValue(730001L)));
        assertEquals(0, h.closeStore(true));
    }

    /**
     * Flags (10) share a byte, which ends before a column of another datatype; the cursor keeps
     * to that layout, so the index over the column after the flags finds its rows.
     */
    @Test
    public void flagByteEndsBeforeAnotherDatatype() {
        // Datatype 10 is set on the first, second and fourth columns, leaving the third, the
        // integer, between flags.
        TBLStruct cols = Layouts.columns("I1 I1 I I1");
        TBLStruct number = cols.next.next;
        cols.datatype = cols.next.datatype = number.next.datatype = 10;
        TBLStruct layout = Layouts.node(TBLStruct.TblDEFN_LAYOUT, 0, "_FL", 0, cols);
        // TblRowLayout puts both leading flags in byte 0, the integer at offset 1, and the last
        // flag in a new byte at offset 5 with bit 128, for a row of 6 bytes.
        assertEquals(0, layout.TblRowLayout());
        assertEquals("1 5 128 6", number.offset + " " + number.next.offset + " " + number.next.bitmask + " " + layout.length);
        String path = new File(tmp.getRoot(), "flags.tbl").getPath();
        Layouts.define(path, "/FL", 8, layout, Layouts.index("K", 2, "_2_I"));
        DBLHandle h = Layouts.open(path, true, 0);
        _TX5xX5xI1iI1it holder = new _TX5xX5xI1iI1it(null);
        assertEquals(0, h.loadTable("/FL", holder));
        TBLCursor c = holder.getTblCursor();
        DomainVariable[] v = c.newVars();
        // Three rows keyed 1000, 2000 and 3000 go through the same variables; the select by index
        // K then finds the middle one.
        for (int n = 1; n <= 3; n++) {
            ((DomainInteger) v[0]).setValue(n * 1000);
            c.setValues(null, v);
            assertEquals(0, c.updateInsert(null, false));
        }
        assertEquals(0, c.select(null, "K", new DomainVariable[] {new DomainInteger(2000)}));
        assertEquals(0, c.unload(v, false));
        assertEquals(2000, ((DomainInteger) v[0]).getValue());
        assertEquals(0, h.closeStore(true));
    }
}
