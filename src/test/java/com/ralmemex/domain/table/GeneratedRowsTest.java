/*
 * Checks, for six layouts each paired with a row class, that two rows inserted through the row's
 * cursor can be counted and read back, both as the current row and after selecting the first row
 * in "row" order. Each layout is defined as its own section, /T0 to /T5, of one UTF-8 table file,
 * and every table is filled and read through a single open store, which is closed at the end.
 */
package com.ralmemex.domain.table;

import static org.junit.Assert.assertEquals;

import com.ralmemex.domain.DomainBit;
import com.ralmemex.domain.DomainDate;
import com.ralmemex.domain.DomainInteger;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.DomainTable;
import com.ralmemex.domain.DomainVariable;
import com.ralmemex.domain._2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT;
import com.ralmemex.domain._JWXDITIQBVEY37777AZVHKQJEIIVE763;
import com.ralmemex.domain._TX5xX5xI1iI1iB5bt;
import com.ralmemex.domain._TX5xX5xI1iI1iX2xt;
import com.ralmemex.domain._TX5xX5xI1iI1iX5xt;
import com.ralmemex.domain._TX5xX5xI1iI1it;
import com.ralmemex.domain.db.DBLHandle;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeneratedRowsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sets column k of row r by its type, so each column and row gets a distinct value. For k=2
     * and r=1, an integer becomes 2*3-1=5, a date 730003, a bit variable gets flag (2+1) mod its
     * flag count set, and a string gets the single char 0xe0+2+8=0xea. That char lies outside
     * ASCII, so the file's UTF-8 decoding is exercised. Any variable not of the first three types
     * is cast to DomainString.
     */
    private static void fill(DomainVariable v, int k, int r) {
        if (v instanceof DomainInteger) {
            ((DomainInteger) v).setValue(k * 3 - r);
        } else if (v instanceof DomainDate) {
            ((DomainDate) v).setValue(730000L + k + r);
        } else if (v instanceof DomainBit) {
            ((DomainBit) v).setValue((k + r) % ((DomainBit) v).getNumBits(), 1);
        } else {
            ((DomainString) v).setValue(String.valueOf((char) (0xe0 + k + 8 * r)));
        }
    }

    /**
     * The generated rows read the rows the cursor stores, strings decoded with the file's
     * encoding (here UTF-8, so that an undecoded string shows), and count them.
     */
    @Test
    public void generatedRowsUnloadAndCountStoredRows() throws Exception {
        String path = new File(tmp.getRoot(), "rows.tbl").getPath();
        Layouts.createUtf8(path);
        String[] specs = {"X5 X5 I1 I1", "X5 X5 I1 I1 B5", "X5 X5 I1 I1 X2", "X5 X5 I1 I1 X5",
            "X5 I1 I1 X X2 I1 I I I1 I1 I1 B4", "X5 I2 I1 I1 X X5 I2 I2 I1 X2 I1 I2 d d I1 B99"};
        DomainTable[] rows = {new _TX5xX5xI1iI1it(null), new _TX5xX5xI1iI1iB5bt(null),
            new _TX5xX5xI1iI1iX2xt(null), new _TX5xX5xI1iI1iX5xt(null),
            new _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT(null), new _JWXDITIQBVEY37777AZVHKQJEIIVE763(null)};
        for (int t = 0; t < specs.length; t++) {
            Layouts.define(path, "/T" + t, 8, Layouts.layout("_T" + t, specs[t]));
        }
        DBLHandle h = Layouts.open(path, true, 0);
        for (int t = 0; t < specs.length; t++) {
            DomainTable row = rows[t];
            assertEquals(0, h.loadTable("/T" + t, row));
            TBLCursor c = row.getTblCursor();
            String[] stored = new String[2];
            for (int r = 0; r < 2; r++) {
                DomainVariable[] v = c.newVars();
                for (int k = 0; k < v.length; k++) {
                    fill(v[k], k, r);
                }
                // The text of the freshly filled variables is the reference that each read-back
                // below is compared with.
                stored[r] = Arrays.toString(v);
                c.setValues(null, v);
                assertEquals(0, c.updateInsert(null, false));
            }
            assertEquals(2, row.getClass().getMethod("count").invoke(row));
            assertEquals(0, row.unload());
            // After the inserts the row holds the last row inserted, stored[1]; selecting the
            // first row in "row" order then brings back stored[0].
            assertEquals(stored[1], Arrays.toString(row.getColumns()));
            assertEquals(0, c.selectFirst(null, "row"));
            assertEquals(0, row.unload());
            assertEquals(stored[0], Arrays.toString(row.getColumns()));
            DomainVariable[] v = c.newVars();
            assertEquals(0, c.unload(v, false));
            assertEquals(stored[0], Arrays.toString(v));
        }
        assertEquals(0, h.closeStore(true));
    }
}
