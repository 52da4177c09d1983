/*
 * Tests two ways to reach a table's rows. createTableCopy copies a table's definition and index
 * from one store into a section of another, after which the copy keeps rows apart from its source.
 * TBLRow inserts and navigates rows by one-based field numbers in a keyed base table. Both tests
 * build their files with Layouts and close each store before reading results back.
 */
package com.ralmemex.domain.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainInteger;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.DomainVariable;
import com.ralmemex.domain._TX5xX5xI1iI1iB5bt;
import com.ralmemex.domain._TX5xX5xI1iI1it;
import com.ralmemex.domain.db.DBLHandle;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableCopyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * Sets only column 0, the BYCODE key, and column 2; column 1 stays empty and the flags stay
     * unset, as the later toString shows.
     */
    private static int insert(TBLCursor c, String code, int n) {
        DomainVariable[] v = c.newVars();
        ((DomainString) v[0]).setValue(code);
        ((DomainInteger) v[2]).setValue(n);
        c.setValues(null, v);
        return c.updateInsert(null, false);
    }

    /**
     * createTableCopy copies a table's definition, its index and its prototypes into a section
     * of another store; the copy takes rows of its own.
     */
    @Test
    public void tableCopyTakesRowsOfItsOwn() {
        String a = path("a.tbl");
        String b = path("b.tbl");
        Layouts.define(a, "/PEOPLE", 8, Layouts.layout("_TX5xX5xI1iI1iB5bt", "X5 X5 I1 I1 B5"),
                Layouts.index("BYCODE", 2, "_0_X5"));
        Layouts.define(b, "/OTHER", 8, Layouts.layout("_TX5xX5xI1iI1it", "X5 X5 I1 I1"));
        DBLHandle ha = Layouts.open(a, true, 0);
        _TX5xX5xI1iI1iB5bt src = new _TX5xX5xI1iI1iB5bt(null);
        assertEquals(0, ha.loadTable("/PEOPLE", src));
        for (int i = 0; i < 3; i++) {
            assertEquals(0, insert(src.getTblCursor(), "A" + i, i));
        }
        DBLHandle hb = Layouts.open(b, true, 0);
        assertEquals(0, hb.storeSection("/COPY"));
        _TX5xX5xI1iI1iB5bt copy = new _TX5xX5xI1iI1iB5bt(null);
        assertEquals(0, hb.createTableCopy(src.getTblCursor(), "/COPY", copy));
        assertEquals(0, copy.count());
        assertEquals(0, insert(copy.getTblCursor(), "B1", 1));
        assertEquals(0, insert(copy.getTblCursor(), "B2", 2));
        // B1 is already in the copy's BYCODE index, so this insert returns 4 and adds no row. A
        // second copy into /COPY, which now holds the table, returns 45.
        assertEquals(4, insert(copy.getTblCursor(), "B1", 3));
        assertEquals(45, hb.createTableCopy(src.getTblCursor(), "/COPY", new _TX5xX5xI1iI1iB5bt(null)));
        assertEquals(2, copy.count());
        assertEquals(3, src.count());
        assertEquals(0, ha.closeStore(true));
        assertEquals(0, hb.closeStore(true));

        hb = Layouts.open(b, false, 121);
        copy = new _TX5xX5xI1iI1iB5bt(null);
        // The section is named here without a leading slash.
        assertEquals(0, hb.loadTable("COPY", copy));
        assertEquals(2, copy.count());
        assertEquals(0, copy.getTblCursor().select(null, "BYCODE", new DomainVariable[] {new DomainString("B2")}));
        assertEquals(0, copy.unload());
        // The columns in order are code B2, the empty second string, 2, 0 and five cleared flags.
        assertEquals("{\"B2\",\"\",2,0,00000}", copy.toString());
        assertEquals(121, hb.closeStore(true));
        TBLFile f = new TBLFile(Layouts.DBC);
        assertEquals(0, f.open(b, true, 0, 16));
        // b's own prototype comes first and the copied layout is appended after it.
        assertEquals("_TX5xX5xI1iI1it _TX5xX5xI1iI1iB5bt", f.protos.layout.name + " " + f.protos.layout.next.name);
        // a path whose last section is missing opens no table of an ancestor
        assertEquals("_TX5xX5xI1iI1it", new TBLTree(f).loadTable("/OTHER").getLayout().name.toString());
        assertThrows(DomainException.class, () -> new TBLTree(f).loadTable("/OTHER/NONE"));
        f.close();
    }

    /**
     * TBLRow inserts by field numbers into a keyed base table (rows ordered by their first
     * index, here with duplicate keys), looks rows up by key and reads them; TBLCursor reads
     * the same rows in key order; strings in the file's encoding (UTF-8).
     */
    @Test
    public void rowsByFieldNumberInAKeyedTable() throws IOException {
        String path = path("keyed.tbl");
        Layouts.createUtf8(path);
        // Flags 0x88 make the table a keyed base ordered by KEY on column 0. The holder only
        // supplies a cursor on /CODES; rows go in by field number.
        Layouts.define(path, "/CODES", 0x88, Layouts.layout("_K", "I X5 X"), Layouts.index("KEY", 1, "_0_I"));
        DBLHandle h = Layouts.open(path, true, 0);
        _TX5xX5xI1iI1it holder = new _TX5xX5xI1iI1it(null);
        assertEquals(0, h.loadTable("/CODES", holder));
        TBLCursor c = holder.getTblCursor();
        TBLRow r = new TBLRow(c.getTable());
        for (int i = 0; i <= 400; i++) {
            // For i below 400, i*7 mod 400 gives each id from 0 to 399 once, since 7 and 400 share
            // no factor. i=400 adds id 77 a second time, with non-ASCII text, to check UTF-8
            // strings.
            int id = (i == 400) ? 77 : i * 7 % 400;
            // reset clears the fields left from the previous row before the new ones are put.
            r.reset();
            r.putInteger(1, id);
            r.putString(2, ((i == 400) ? "Cü" : "C") + id);
            r.putString(3, "note " + id + ((i == 400) ? " ägain" : ""));
            assertEquals(0, r.insert());
        }
        r.emptyKey();
        r.putIntegerKey(1, 77);
        assertEquals(0, r.lookup());
        assertEquals("C77 note 77", r.getString(2) + " " + r.getString(3));
        // Duplicates come back in insertion order: lookup finds the first 77, and after moves to
        // the one added last.
        assertEquals(0, r.after());
        assertEquals("Cü77 note 77 ägain", r.getString(2) + " " + r.getString(3));
        assertEquals(0, r.last());
        assertEquals(399, r.getInteger(1));
        assertEquals(0, r.before());
        assertEquals(398, r.getInteger(1));

        assertEquals(401, c.rowCount());
        // Expected to return 50 rather than 0; the walk below still counts all 401 rows.
        assertEquals(50, c.updateDelete(null));
        DomainVariable[] v = c.newVars();
        int n = 0;
        for (int rc = c.selectFirst(null, "KEY"); rc == 0; rc = c.selectNext(null), n++) {
            assertEquals(0, c.unload(v, false));
            // The duplicate 77 sits at positions 77 and 78, so from position 78 on the id is one
            // below the position; for example, n=79 holds 78.
            assertEquals(n - ((n > 77) ? 1 : 0), ((DomainInteger) v[0]).getValue());
        }
        assertEquals(401, n);
        assertEquals(0, c.select(null, "KEY", new DomainVariable[] {new DomainInteger(200)}));
        assertEquals(0, c.unload(v, false));
        assertEquals("C200 note 200", v[1] + " " + v[2]);
        assertEquals(0, c.select(null, "KEY", new DomainVariable[] {new DomainInteger(77)}));
        assertEquals(0, c.selectNext(null));
        assertEquals(0, c.unload(v, false));
        assertEquals("Cü77 note 77 ägain", v[1] + " " + v[2]);
        assertEquals(0, h.closeStore(true));
    }
}
