/*
 * Checks table-file stores opened through Layouts.open: a writable handle builds a section tree
 * with stores, inserts, renames and deletes, and read-only handles walk it back with the load and
 * section iteration calls. The tag and value fields are shared out-parameters that tagAt and
 * sectionAt read after asserting status 0, so each assertion shows both the status and the item
 * reached. Tag and section names come back upper-cased, while paths are matched regardless of
 * case.
 */
package com.ralmemex.domain.db;

import static org.junit.Assert.assertEquals;

import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.table.Layouts;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TableStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DBControl dbc = new DBControl(null, false, true);
    /**
     * Reused by every load call in a test; each call overwrites them.
     */
    private final DomainString tag = new DomainString();
    private final DomainString value = new DomainString();

    /**
     * Takes the status of a load call so the call and its check fit in one expression; it fails on
     * any status but 0 and returns TAG=value.
     */
    private String tagAt(int status) {
        assertEquals(0, status);
        return tag + "=" + value;
    }

    private String sectionAt(int status) {
        assertEquals(0, status);
        return tag.toString();
    }

    @Test
    public void tableStoreRoundTrip() {
        String path = new File(tmp.getRoot(), "store.tbl").getPath();
        DBLHandle h = Layouts.open(path, true, 0);
        assertEquals(0, h.storeSection("Patient/Address"));
        // Relative tags go into the section opened by storeSection until storeReset.
        assertEquals(0, h.store("City", "Zürich"));
        assertEquals(0, h.store("Street", "Main"));
        assertEquals(0, h.storeReset());
        assertEquals(0, h.store("Patient/Name", "Smith"));
        // Storing an existing tag replaces its value, so NAME reads back as Smith-Jones.
        assertEquals(0, h.store("/Patient/Name", "Smith-Jones"));
        assertEquals(0, h.store("/RootTag", "r"));
        assertEquals(0, h.store("/Patient/Old", "1"));
        assertEquals(0, h.store("/Patient/Zip", "8000"));
        // Positions on NAME so that storeInsert puts AGE in front of it; loadFirst later returns
        // AGE before NAME.
        assertEquals(0, h.load("Name", value, 0));
        assertEquals(0, h.storeInsert("Age", "42"));
        // Creates Visits on the way; .. climbs back to Patient and storeSectionInsert adds a
        // second Visits in front of it, which receives N=new.
        assertEquals(0, h.store("/Patient/Visits/N", "old"));
        assertEquals(0, h.loadSection(".."));
        assertEquals(0, h.storeSectionInsert("Visits"));
        assertEquals(0, h.store("N", "new"));
        assertEquals(0, h.storeSection("/Dead/Sub"));
        assertEquals(0, h.storeSection("/Last"));
        // flushStore writes in the middle of the session and the handle stays usable for the edits
        // that follow.
        assertEquals(0, h.flushStore());
        assertEquals(0, h.storeReset());
        assertEquals(0, h.storeRename("Patient/Old", "Renamed"));
        assertEquals(0, h.storeDelete("/Patient/Zip"));
        // A name longer than the old one is accepted; the reload below uses it in upper case.
        assertEquals(0, h.storeSectionRename("/Patient", "Person_with_a_longer_name"));
        assertEquals(0, h.storeSectionDelete("/Dead"));

        assertEquals(0, h.loadSection("/PERSON_WITH_A_LONGER_NAME"));
        // Zip is gone and Old became RENAMED, so the section holds AGE, NAME and RENAMED, and
        // loadLast goes straight to the end.
        assertEquals("AGE=42", tagAt(h.loadFirst(tag, value)));
        assertEquals("NAME=Smith-Jones", tagAt(h.loadNext(tag, value)));
        assertEquals("RENAMED=1", tagAt(h.loadLast(tag, value)));
        assertEquals("NAME=Smith-Jones", tagAt(h.loadPrevious(tag, value)));
        assertEquals("ADDRESS", sectionAt(h.loadFirstSection(tag)));
        assertEquals("VISITS", sectionAt(h.loadNextSection(tag)));
        // Reading tags inside a section does not disturb the section walk: loadNextSection then
        // continues to the second VISITS and returns 108 after it.
        assertEquals("N=new", tagAt(h.loadFirst(tag, value)));
        assertEquals("VISITS", sectionAt(h.loadNextSection(tag)));
        assertEquals(108, h.loadNextSection(tag));
        assertEquals("VISITS", sectionAt(h.loadPrevSection(tag)));
        assertEquals("ADDRESS", sectionAt(h.loadPrevSection(tag)));
        assertEquals("VISITS", sectionAt(h.loadLastSection(tag)));
        // The last VISITS is the one stored first, holding N=old.
        assertEquals("N=old", tagAt(h.loadFirst(tag, value)));
        assertEquals(0, h.loadSection(".."));
        // After climbing out with .., the next section is LAST; Dead was deleted, so nothing lies
        // between.
        assertEquals("LAST", sectionAt(h.loadNextSection(tag)));
        assertEquals(0, h.loadSection("/Person_with_a_longer_name/Address"));
        assertEquals(0, h.load("City", value, 0));
        assertEquals("Zürich", value.toString());
        assertEquals(0, h.closeStore(true));

        // a second handle, read-only, sees the same tree and writes nothing
        h = Layouts.open(path, false, 121);
        // This handle reads the tree but store and storeSection on it return 113, and its close
        // returns 121.
        assertEquals(0, h.load("/RootTag", value, 0));
        assertEquals("r", value.toString());
        assertEquals(0, h.loadSection("Person_with_a_longer_name/Address"));
        assertEquals("CITY=Zürich", tagAt(h.loadFirst(tag, value)));
        assertEquals("STREET=Main", tagAt(h.loadNext(tag, value)));
        assertEquals(0, h.loadSection(".."));
        // A path can climb with .. and descend again in one step.
        assertEquals(0, h.loadSection("../Last"));
        assertEquals(108, h.loadSection("../Dead"));
        assertEquals(113, h.store("City", "Bern"));
        assertEquals(113, h.storeSection("New"));
        assertEquals(121, h.closeStore(true));

        // a writing handle on a file opened read-only is refused by the file
        DBLHandle w = new DBLHandle(dbc);
        w.setType(DBLHandle.DBL_TABLE);
        w.setRW(true);
        // Opened with the last argument true, openStore returns 121 and every later call on the
        // handle returns the same.
        assertEquals(121, w.openStore(path, null, true, null, 0, true));
        assertEquals(121, w.store("X", "1"));
        assertEquals(121, w.storeSection("X"));
        assertEquals(121, w.storeSectionDelete("/Last"));
        assertEquals(121, w.closeStore(true));
    }

    @Test
    public void manyPagesReadBackAfterReopening() {
        String path = new File(tmp.getRoot(), "big.tbl").getPath();
        DBLHandle h = Layouts.open(path, true, 0);
        // 120 sections of 12 tags fill more than five pages of 4096 bytes, so the read-back
        // crosses page boundaries.
        for (int s = 0; s < 120; s++) {
            assertEquals(0, h.storeSection("/S" + s));
            for (int t = 0; t < 12; t++) {
                assertEquals(0, h.store("Tag" + t, "value " + s + "." + t));
            }
        }
        assertEquals(0, h.closeStore(true));
        long pages = new File(path).length() / 4096;
        assertEquals(true, pages > 5);

        h = Layouts.open(path, false, 121);
        int sections = 0;
        // The tag walk inside each section reuses tag and value, and the outer section walk still
        // advances past it.
        for (int rc = h.loadFirstSection(tag); rc == 0; rc = h.loadNextSection(tag)) {
            assertEquals("S" + sections, tag.toString());
            int tags = 0;
            for (rc = h.loadFirst(tag, value); rc == 0; rc = h.loadNext(tag, value)) {
                assertEquals("TAG" + tags + "=value " + sections + "." + tags, tag + "=" + value);
                tags++;
            }
            assertEquals(12, tags);
            sections++;
        }
        assertEquals(120, sections);
        assertEquals(121, h.closeStore(true));
    }

    @Test
    public void missingPathsGiveStatusCodes() throws IOException {
        // The file does not exist yet, so a read-only open fails, as does a writable open in a
        // missing folder; a file holding plain text gives DBERR_VERSION.
        String path = new File(tmp.getRoot(), "store.tbl").getPath();
        Layouts.open(path, false, 109);
        Layouts.open(new File(tmp.getRoot(), "no/dir/store.tbl").getPath(), true, 109);
        File text = tmp.newFile("text.tbl");
        try (FileWriter out = new FileWriter(text)) {
            out.write("not a table file");
        }
        Layouts.open(text.getPath(), true, DBError.DBERR_VERSION);

        DBLHandle h = Layouts.open(path, true, 0);
        assertEquals(0, h.storeSection("A"));
        // The new section A is empty, so stepping back gives 106.
        assertEquals(106, h.loadPrevious(tag, value));
        assertEquals(0, h.storeReset());
        // A missing section one level down gives 108, while a deeper missing path or an empty path
        // part, as in //A or A//B, gives 109.
        assertEquals(108, h.loadSection("Nope"));
        assertEquals(109, h.loadSection("Nope/Deeper"));
        assertEquals(109, h.loadSection("//A"));
        assertEquals(106, h.load("//A/T", value, 0));
        assertEquals(106, h.load("/Nope/T", value, 0));
        assertEquals(108, h.storeSectionDelete("/A/Nope"));
        assertEquals(108, h.storeSectionRename("Nope", "X"));
        // The root itself cannot be renamed.
        assertEquals(117, h.storeSectionRename("/", "X"));
        assertEquals(109, h.storeSection("A//B"));
        assertEquals(106, h.storeDelete("A/T"));
        assertEquals(106, h.storeRename("T", "U"));
        // the failures leave the position where it was
        assertEquals(0, h.loadSection("A"));
        assertEquals(0, h.store("T", "1"));
        assertEquals(108, h.loadSection("Nope"));
        assertEquals(0, h.load("T", value, 0));
        // Closing this changed store without saving returns 114.
        assertEquals(114, h.closeStore(false));
    }
}
