/*
 * Round-trips a table file through a control database with the convert helper and checks what
 * survives: tags, nested sections, a 300-row table with two indexes, and the prototypes. store()
 * builds the file. content() renders a file as one string from its rows in both index orders, its
 * tag tree and its prototype names, and the tests compare those strings or read the linked table
 * directly through DBControl and DBLHandle. Converting a damaged control database or a truncated
 * table file is expected to fail with an input error and no output.
 */
package com.ralmemex.domain.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ralmemex.domain.ControlDatabaseJobsTest.convert;

import com.ralmemex.domain.DomainBit;
import com.ralmemex.domain.DomainEcNumber;
import com.ralmemex.domain.DomainInteger;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.DomainVariable;
import com.ralmemex.domain._2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT;
import com.ralmemex.domain.db.DBControl;
import com.ralmemex.domain.db.DBLHandle;
import com.ralmemex.domain.td.TDSection;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinkedTableTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Scratch variables that tree() reuses for each tag name and value it reads.
     */
    private final DomainString tag = new DomainString();
    private final DomainString value = new DomainString();

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static final class Row extends _2DJ6IGIC3NGRW33SXI76HRENXVCQO7AT {
        Row() {
            super(null);
        }
    }

    /**
     * Fills columns 0, 3, 6 and 11 from id: code "P"+id, name "nüme " plus id mod 50 (so ids 42
     * and 92 share a name), the id itself, and flag id mod 4. Returns the cursor's insert code.
     */
    private static int insert(TBLCursor c, int id) {
        DomainVariable[] v = c.newVars();
        ((DomainString) v[0]).setValue("P" + id);
        ((DomainString) v[3]).setValue("nüme " + id % 50);
        ((DomainInteger) v[6]).setValue(id);
        ((DomainBit) v[11]).setValue(id % 4, 1);
        c.setValues(null, v);
        return c.updateInsert(null, false);
    }

    /**
     * Builds store.tbl, in UTF-8: tags (one empty) in nested sections, and a table of 300 rows
     * with a unique and a duplicate index in /DATA/PEOPLE.
     */
    private String store() throws IOException {
        String tbl = path("store.tbl");
        Layouts.createUtf8(tbl);
        Layouts.define(tbl, "/DATA/PEOPLE", 8, Layouts.layout("_2DJ6", "X5 I1 I1 X X2 I1 I I I1 I1 I1 B4"),
                Layouts.index("BYID", 2, "_6_I"), Layouts.index("BYNAME", 1, "_3_X:16:30"));
        // the bitmask's definition among the prototypes too, as a compiled program has it
        TBLFile f = new TBLFile(Layouts.DBC);
        assertEquals(0, f.open(tbl, false, 0, 16));
        // The prototypes are copied, the bitmask column's components are added to the copy as a
        // further definition, and the copy is installed as f.protos before the file is closed.
        TBLTable protos = f.TblCopyTable(f.protos.layout, null, null);
        TBLStruct.Add(null, protos, protos.layout, TBLTable.copyChain(bitmask(protos).components, true));
        f.protos = protos;
        f.close();
        DBLHandle h = Layouts.open(tbl, true, 0);
        assertEquals(0, h.store("/DATA/Owner", "Smith"));
        assertEquals(0, h.store("/DATA/Empty", ""));
        assertEquals(0, h.store("/DATA/PEOPLE/Deep/T", "x"));
        assertEquals(0, h.storeSection("/OTHER"));
        Row row = new Row();
        assertEquals(0, h.loadTable("/DATA/PEOPLE", row));
        // Because 7 and 300 share no factor, i*7 mod 300 visits every id from 0 to 299 exactly
        // once, out of id order; for example, i=43 gives 301 mod 300 = 1.
        for (int i = 0; i < 300; i++) {
            assertEquals(0, insert(row.getTblCursor(), i * 7 % 300));
        }
        assertEquals(0, h.closeStore(true));
        return tbl;
    }

    /** @return the tags and sections below the current section, as TBLConvert walks them */
    private String tree(DBLHandle h) {
        StringBuilder b = new StringBuilder();
        for (int rc = h.loadFirst(tag, value); rc == 0; rc = h.loadNext(tag, value)) {
            b.append(tag).append('=').append(value).append(' ');
        }
        // kids turns true only in the loop's update step, that is, after a child section has been
        // visited. Only then is ".." loaded to step back; a section without children leaves the
        // handle where it is.
        boolean kids = false;
        for (int rc = h.loadFirstSection(tag); rc == 0; rc = h.loadNextSection(tag), kids = true) {
            b.append(tag).append(" {");
            b.append(tree(h)).append("} ");
        }
        if (kids) {
            h.loadSection("..");
        }
        return b.toString();
    }

    /** @return the bitmask column of the first prototype */
    private static TBLStruct bitmask(TBLTable protos) {
        TBLStruct col = protos.layout.components;
        // Assumes the layout holds a column of datatype 17, which Layouts.columns gives a B token;
        // the walk has no other stop.
        while (col.datatype != 17) {
            col = col.next;
        }
        return col;
    }

    /** @return the rows of a table in the order of an index */
    private static String rows(Row row, String index) {
        StringBuilder b = new StringBuilder();
        TBLCursor c = row.getTblCursor();
        for (int rc = c.selectFirst(null, index); rc == 0; rc = c.selectNext(null)) {
            assertEquals(0, row.unload());
            b.append(row._0_X5x).append(' ').append(row._3_X).append(' ').append(row._11_B4b).append(',');
        }
        return b.toString();
    }

    /** @return the sections, tags, prototypes and rows of a table file */
    private String content(String tbl) {
        // Opened read-only; both this open and the close below are expected to return 121 rather
        // than 0.
        DBLHandle h = Layouts.open(tbl, false, 121);
        Row row = new Row();
        assertEquals(0, h.loadTable("/DATA/PEOPLE", row));
        assertEquals(300, row.count());
        TBLTable t = row.getTblCursor().getTable();
        String s = rows(row, "BYNAME") + rows(row, "BYID") + t.getLayout().name + " " + t.getNextIndex().getLayout().name;
        assertEquals(0, h.loadSection("/DATA"));
        s += tree(h);
        assertEquals(0, h.loadSection("/OTHER"));
        assertEquals(0, h.loadSection("."));
        TBLTable protos = row.getTblCursor().getTable().getFile().protos;
        s += tree(h) + protos.layout.name + " " + protos.layout.next.name + " " + bitmask(protos).components.name;
        assertEquals(121, h.closeStore(true));
        return s;
    }

    /**
     * TestCVT links a table file with sections, tags and a table into a control database and
     * back; the new table file holds the same.
     */
    @Test
    public void tableFileToControlDatabaseAndBack() throws Exception {
        String tbl = store();
        String ctl = path("store.ctl");
        assertEquals("", convert("T", tbl, "C", ctl));
        assertEquals("", convert("C", ctl, "T", path("back.tbl")));
        assertEquals("", convert("C", ctl + ",memmap", "T", path("mapped.tbl")));
        String before = content(tbl);
        // Ids 42 and 92 share the name "nüme 42", so BYNAME lists them side by side. Their flags,
        // 42 mod 4 = 2 and 92 mod 4 = 0, show as 0010 and 1000. The tail holds the tags of /DATA,
        // nothing from the empty /OTHER, and the prototype names.
        assertTrue(before.contains(",P42 nüme 42 0010,P92 nüme 42 1000,")
                && before.endsWith("OWNER=Smith EMPTY= PEOPLE {DEEP {T=x } } _2DJ6 _B4 _B4"));
        assertEquals(before, content(path("back.tbl")));
        assertEquals(before, content(path("mapped.tbl")));

        // a prototypes frame that claims more definitions than it holds
        byte[] b = Files.readAllBytes(new File(ctl).toPath());
        // The long at offset 4 locates a frame. After its first number is skipped, the frame holds
        // the prototypes entry's name, and the number after that is the offset of the prototypes
        // frame.
        DomainEcNumber map = new DomainEcNumber(b, (int) TBLTable.getLong(b, 4));
        map.skipEcNumber();
        assertEquals("_prototypes_%R", map.getEcString().toString());
        DomainEcNumber protos = new DomainEcNumber(b, map.getEcNumber());
        protos.skipEcNumber();
        try (RandomAccessFile f = new RandomAccessFile(ctl, "rw")) {
            // The byte after that frame's leading number is patched in the file on disk, so the
            // next convert reads the damaged frame.
            f.seek(protos.getOffset());
            f.write(0x7f);
        }
        assertEquals("Input error: 1282", convert("C", ctl, "T", path("x.tbl")));
        // A failed conversion leaves no output file behind.
        assertEquals(false, new File(path("x.tbl")).exists());
        // The table file cut to its first 4096 bytes must fail the same way.
        Files.write(new File(path("cut.tbl")).toPath(), Arrays.copyOf(Files.readAllBytes(new File(tbl).toPath()), 4096));
        assertEquals("Input error: 1282", convert("T", path("cut.tbl"), "C", path("x.ctl")));

        // a rebuilt page's gap between rows and strings is cleared up to its last byte
        for (TBLPage p : new TBLPage[] {new TBLPage(false), new TBLPage(true)}) {
            p.setBodyBytes(new byte[] {1, 1, 1, 1}, 0, 4);
            // Bytes 1 and 2 are cleared, both ends included, leaving 1,0,0,1. That reads as
            // 0x01000001 in either byte order. The check runs for both values of the page's
            // constructor flag.
            p.zeroBodyMemory(1, 2);
            assertEquals(0x01000001, p.getBodyLong(0));
        }
    }

    /**
     * A read-only handle on the control database reads the rows of a linked section's table,
     * and createTableCopy copies its definition into a table store.
     */
    @Test
    public void linkedTableRowsAndCopy() throws IOException {
        String ctl = path("store.ctl");
        assertEquals("", convert("T", store(), "C", ctl));
        Row row = new Row();
        // Each pass opens the control database once plain and once with the ",memmap" suffix. row
        // keeps the last pass's table so that its cursor can be copied after the loop.
        for (String mode : new String[] {"", ",memmap"}) {
            DBControl dbc = new DBControl(null, false, true);
            dbc.putResource("Database/Path", ctl + mode);
            assertEquals(0, dbc.open());
            DBLHandle h = new DBLHandle(dbc);
            row = new Row();
            assertEquals(0, h.loadTable("/DATA/PEOPLE", row));
            TBLCursor c = row.getTblCursor();
            assertEquals(0, c.select(null, "BYID", new DomainVariable[] {new DomainInteger(42)}));
            assertEquals(0, row.unload());
            assertEquals("P42 nüme 42", row._0_X5x + " " + row._3_X);
            // Every id from 0 to 299 is present, so the next row in BYID after 42 is 43.
            assertEquals(0, c.selectNext(null));
            assertEquals(0, row.unload());
            assertEquals(43, row._6_I.getValue());
            assertEquals(300, row.count());
            // Through this handle inserting returns 36, and loading /DATA, a section of tags and
            // subsections, as a table returns 116.
            assertEquals(36, insert(c, 1000));
            assertEquals(116, h.loadTable("/DATA", new Row()));
        }
        DBLHandle t = Layouts.open(path("copy.tbl"), true, 0);
        assertEquals(0, t.storeSection("/COPY"));
        Row copy = new Row();
        assertEquals(0, t.createTableCopy(row.getTblCursor(), "/COPY", copy));
        assertEquals(0, copy.count());
        assertEquals(0, insert(copy.getTblCursor(), 5));
        assertEquals(1, copy.count());
        assertEquals(0, t.closeStore(true));
    }

    /**
     * A read-write linked store: edited, linked back to the next backup name, which the site
     * resource then names; the database files of the run read the edits.
     */
    @Test
    public void linkedStoreLinkedBackToItsBackup() throws Exception {
        String ctl = path("store.ctl");
        assertEquals("", convert("T", store(), "C", ctl));
        File site = tmp.newFolder("site");
        // A site resource file whose Store section names the control database; openResources finds
        // it through -rcspath.
        Files.write(new File(site, "dvm_site.rcs").toPath(), ("<Store>\nPath = " + ctl + "\n<END>\n").getBytes());
        DBControl dbc = new DBControl(null, false, true);
        dbc.openResources(true, new String[] {"-rcspath", tmp.getRoot().getPath()}, null);
        assertEquals(0, dbc.open());
        // Each round opens names[round - 1], and afterwards the site resource must name
        // names[round]. The sequence is ctl, store1, store2, then store1 again, so the backups
        // alternate after the first round.
        String[] names = {ctl, path("store1.ctl"), path("store2.ctl"), path("store1.ctl")};
        for (int round = 1; round <= 3; round++) {
            assertEquals(0, dbc.getTDHandle().findSection("/Store", new TDSection[1]));
            DBLHandle w = new DBLHandle(dbc);
            w.setType(DBLHandle.DBL_LINKED);
            w.setRW(true);
            assertEquals(0, w.openStore(names[round - 1], "2", true, ctl, 0, false));
            assertEquals(0, w.store("/DATA/Owner", "Jones" + round));
            // Each round adds its own section, so reading /NEW1/T in later rounds shows that round
            // 1's edits carry forward.
            assertEquals(0, w.store("/NEW" + round + "/T", "new"));
            Row row = new Row();
            assertEquals(0, w.loadTable("/DATA/PEOPLE", row));
            assertEquals(0, insert(row.getTblCursor(), 1000 + round));
            assertEquals(0, w.closeStore(true));

            String text = new String(Files.readAllBytes(new File(site, "dvm_site.rcs").toPath()));
            assertTrue(text, text.contains("PATH=" + names[round]) && text.contains("ORIGPATH=" + ctl));
            DBLHandle r = new DBLHandle(dbc);
            assertEquals(0, r.load("/DATA/Owner", value, 0));
            assertEquals("Jones" + round, value.toString());
            assertEquals(0, r.load("/NEW1/T", value, 0));
            row = new Row();
            assertEquals(0, r.loadTable("/DATA/PEOPLE", row));
            // Each round inserts one row, so the counts are 301, 302 and 303.
            assertEquals(300 + round, row.count());
        }
        assertEquals(true, new File(ctl).exists() && new File(path("store1.ctl")).exists());
    }
}
