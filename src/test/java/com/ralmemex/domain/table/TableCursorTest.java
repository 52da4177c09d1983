/*
 * Exercises a cursor over a 600-row table with a unique id index and a name index. The name index
 * matches regardless of case and is deep enough to have at least three levels. One session selects
 * by key and by range, walks both ends of both indexes and of row order, replaces and deletes
 * rows, and inserts a name longer than the key. The store is then reopened read-only, every index
 * is walked both ways, and the rows are read again through TBLRow.
 */
package com.ralmemex.domain.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralmemex.domain.DomainBit;
import com.ralmemex.domain.DomainInteger;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.DomainVariable;
import com.ralmemex.domain._2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT;
import com.ralmemex.domain.db.DBLHandle;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableCursorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final int N = 600;

    /**
     * Sets code "P"+id, the name, the id, its negation and flag id mod 4; for id 123 that gives
     * P123, 123, -123 and flags 0001.
     */
    private static int insert(TBLCursor c, int id, String name) {
        DomainVariable[] v = c.newVars();
        ((DomainString) v[0]).setValue("P" + id);
        ((DomainString) v[3]).setValue(name);
        ((DomainInteger) v[6]).setValue(id);
        ((DomainInteger) v[7]).setValue(-id);
        ((DomainBit) v[11]).setValue(id % 4, 1);
        c.setValues(null, v);
        return c.updateInsert(null, false);
    }

    private static int select(TBLCursor c, String index, DomainVariable key) {
        return c.select(null, index, new DomainVariable[] {key});
    }

    private static String show(_2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT row) {
        assertEquals(0, row.unload());
        return row._0_X5x + " " + row._3_X + " " + row._6_I + " " + row._7_I + " " + row._11_B4b;
    }

    private static int id(_2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT row) {
        assertEquals(0, row.unload());
        return row._6_I.getValue();
    }

    /** @return the number of rows from selectFirst (back: selectLast) on, checked to come in that index's order */
    private static int walk(TBLCursor c, _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT row, String index, boolean back) {
        int n = 0;
        String prev = null;
        // Keys are compared as strings. Ids are zero-padded to five digits so that string order
        // equals numeric order, and names are upper-cased to match BYNAME's order. The unload
        // result is not checked here.
        for (int rc = back ? c.selectLast(null, index) : c.selectFirst(null, index); rc == 0;
                rc = back ? c.selectPrevious(null) : c.selectNext(null), n++) {
            row.unload();
            String key = index.equals("BYID") ? String.format("%05d", row._6_I.getValue()) : row._3_X.toString().toUpperCase();
            assertTrue(prev == null || (back ? prev.compareTo(key) >= 0 : prev.compareTo(key) <= 0));
            prev = key;
        }
        return n;
    }

    @Test
    public void indexedRowsSplitSelectReplaceDeleteAndReopen() {
        String path = new File(tmp.getRoot(), "store.tbl").getPath();
        Layouts.define(path, "/PEOPLE", 8, Layouts.layout("_2DJ6", "X5 I1 I1 X X2 I1 I I I1 I1 I1 B4"),
                Layouts.index("BYID", 2, "_6_I"), Layouts.index("BYNAME", 1, "_3_X:16:300"));
        DBLHandle h = Layouts.open(path, true, 0);
        _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT row = new _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT(null);
        assertEquals(0, h.loadTable("/PEOPLE", row));
        TBLCursor c = row.getTblCursor();
        for (int i = 0; i < N; i++) {
            // Because 337 and 600 share no factor, i*337 mod 600 gives each id from 0 to 599 once,
            // and names repeat every 40 ids.
            assertEquals(0, insert(c, i * 337 % N, "name " + i * 337 % N % 40));
        }
        assertEquals(N, row.count());
        TBLTable byName = c.getTable().findIndex("BYNAME");
        int levels = 1;
        // Counts levels by following each branch page's lower link down from the root until a page
        // that is not a branch.
        for (TBLPage p = byName.file.absolutePage(byName.rootOffset); p.isBranch(); p = byName.file.absolutePage(p.getPageLower())) {
            levels++;
        }
        assertTrue(levels >= 3);

        // keys, ranges, both ends of both indexes and of the rows
        assertEquals(4, insert(c, 5, "again"));
        // Id 5 is already taken, so the insert returns 4. The row still shows the stored id 5,
        // with name 5 and flag 5 mod 4 = 1 as 0100.
        assertEquals("P5 name 5 5 -5 0100", show(row));
        assertEquals(49, select(c, "NOPE", new DomainInteger(1)));
        assertEquals(49, c.selectFirst(null, "NOPE"));
        assertEquals(49, c.selectLast(null, "NOPE"));
        assertEquals(0, select(c, "BYID", new DomainInteger(123)));
        assertEquals("P123 name 3 123 -123 0001", show(row));
        assertEquals(2, select(c, "BYID", new DomainInteger(N + 5)));
        // Exactly 15 ids, 7, 47 and so on up to 567, have id mod 40 = 7; after them comes name 8.
        assertEquals(0, select(c, "BYNAME", new DomainString("Name 7")));
        for (int i = 0; i < 15; i++, c.selectNext(null)) {
            assertEquals("name 7", show(row).split(" ", 2)[1].substring(0, 6));
        }
        assertEquals(0, row.unload());
        assertEquals("name 8", row._3_X.toString());
        // No key equals "name 1x", so select returns 1 and lands on the next key, name 2, since
        // "NAME 19" sorts before "NAME 1X".
        assertEquals(1, select(c, "BYNAME", new DomainString("name 1x")));
        assertEquals(0, row.unload());
        assertEquals("name 2", row._3_X.toString());
        assertEquals(0, c.selectFirst(null, "BYID"));
        assertEquals(0, c.selectNext(null));
        assertEquals("P1 name 1 1 -1 0100", show(row));
        assertEquals(0, c.selectLast(null, "BYID"));
        assertEquals(0, c.selectPrevious(null));
        assertEquals(N - 2, id(row));
        // The second-last row in row order is the one inserted at i=598, which has id 598*337 mod
        // 600 = 526. It is deleted, and id 20 later, leaving N - 2 rows.
        assertEquals(0, c.selectLast(null, "row"));
        assertEquals(0, c.selectPrevious(null));
        assertEquals((N - 2) * 337 % N, id(row));
        assertEquals(0, c.updateDelete(null));

        // replace in place, then with a changed key (deleted and inserted again); delete
        assertEquals(0, select(c, "BYID", new DomainInteger(10)));
        DomainVariable[] v = c.newVars();
        assertEquals(0, c.unload(v, false));
        ((DomainInteger) v[1]).setValue(55);
        c.setValues(null, v);
        assertEquals(0, c.updateReplace(null, false));
        ((DomainString) v[3]).setValue("renamed");
        c.setValues(null, v);
        // The changed name moves the row in BYNAME; v[1] keeps 55 from the first replace.
        assertEquals(0, c.updateReplace(null, false));
        assertEquals(0, select(c, "BYNAME", new DomainString("RENAMED")));
        assertEquals("P10 renamed 10 -10 0010", show(row));
        assertEquals(55, row._1_I1i.getValue());
        assertEquals(0, select(c, "BYID", new DomainInteger(20)));
        assertEquals(0, c.updateDelete(null));
        // After 20 is deleted, selecting it returns 1 and lands on the next id, 21.
        assertEquals(1, select(c, "BYID", new DomainInteger(20)));
        assertEquals("P21 name 21 21 -21 0100", show(row));
        assertEquals(N - 2, row.count());
        char[] longName = new char[2000];
        Arrays.fill(longName, 'x');
        // The 2006-character name is far longer than BYNAME's 300-character key, yet it is stored
        // and read back whole.
        assertEquals(0, insert(c, N, "name 1" + new String(longName)));
        assertEquals(0, select(c, "BYID", new DomainInteger(N)));
        assertEquals(N, id(row));
        assertEquals(2006, row._3_X.length());
        assertEquals(0, c.updateDelete(null));
        assertEquals(N - 2, row.count());
        assertEquals(0, c.selectClose());
        assertEquals(0, h.closeStore(true));

        // read back: both indexes both ways, and the rows through TBLRow's field numbers
        h = Layouts.open(path, false, 121);
        row = new _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT(null);
        assertEquals(0, h.loadTable("PEOPLE", row));
        c = row.getTblCursor();
        assertEquals(N - 2, row.count());
        assertEquals(N - 2, walk(c, row, "BYID", false));
        assertEquals(N - 2, walk(c, row, "BYID", true));
        assertEquals(N - 2, walk(c, row, "BYNAME", false));
        assertEquals(N - 2, walk(c, row, "BYNAME", true));
        assertEquals(0, select(c, "BYID", new DomainInteger(10)));
        assertEquals("P10 renamed 10 -10 0010", show(row));
        // On the read-only store both delete and insert return 36.
        assertEquals(36, c.updateDelete(null));
        assertEquals(36, insert(c, N + 1, "new"));
        TBLRow r = new TBLRow(c.getTable());
        int n = 0;
        // TBLRow walks in row order with one-based field numbers: field 1 is the code, 4 the name
        // and 7 the id.
        for (int rc = r.first(); rc == 0; rc = r.after()) {
            n++;
        }
        assertEquals(N - 2, n);
        assertEquals(0, r.last());
        // Id 10 is last in row order because the replace with a changed key inserted it again.
        assertEquals("P10 renamed 10", r.getString(1) + " " + r.getString(4) + " " + r.getInteger(7));
        for (int rc = r.before(); rc == 0; rc = r.before()) {
            n--;
        }
        // Stepping back from the last row reaches the first after 597 steps, leaving n at 1.
        assertEquals(1, n);
        assertEquals(121, h.closeStore(true));
    }
}
