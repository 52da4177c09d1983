/*
 * Builds control databases from table stores and walks them with a load handle. ctl() writes path
 * and value pairs through a DBLHandle opened as a writable table, then converts the .tbl file to
 * the .ctl file that a DBControl opens from its resources. The first test repeats one walk for the
 * file opened plainly and with the ,memload and ,memmap suffixes, checking status codes: 0 on
 * success and 106 or 108 on the failures shown, with tag names returned in upper case. The second
 * test gives sections files of their own and opens and closes them.
 */
package com.ralmemex.domain.db;

import static org.junit.Assert.assertEquals;

import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.ec.EcQuark;
import com.ralmemex.domain.le.LEHandle;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControlDatabaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DomainString tag = new DomainString();
    private final DomainString value = new DomainString();

    /**
     * Builds dir/name.tbl through a table store, from path and value pairs (a null value stores a
     * section), and links it to dir/name.ctl.
     *
     * @return the path of the control database
     */
    public static String ctl(File dir, String name, String... stores) {
        String tbl = new File(dir, name + ".tbl").getPath();
        DBLHandle h = new DBLHandle(new DBControl(null, false, true));
        h.setType(DBLHandle.DBL_TABLE);
        h.setRW(true);
        // The arguments open the path as a new store for writing; it must open with status 0
        // before anything is stored.
        assertEquals(0, h.openStore(tbl, null, true, null, 0, false));
        for (int i = 0; i < stores.length; i += 2) {
            // The pairs are read two at a time, so an odd count would run past the end of the
            // array.
            assertEquals(0, stores[i + 1] == null ? h.storeSection(stores[i]) : h.store(stores[i], stores[i + 1]));
        }
        assertEquals(0, h.closeStore(true));
        String ctl = new File(dir, name + ".ctl").getPath();
        // The conversion reads the .tbl file, so it runs only after the store above is closed.
        assertEquals(0, LEHandle.convertTblToCtl(tbl, ctl, new EcQuark()));
        return ctl;
    }

    /** The text of what a successful load gave: name, or name=value. */
    private static String at(int status, DomainString... loaded) {
        assertEquals(0, status);
        // For example the tag NAME and the value Smith give NAME=Smith; a single string gives just
        // its text.
        return loaded.length == 1 ? loaded[0].toString() : loaded[0] + "=" + loaded[1];
    }

    @Test
    public void linkedNavigationFromFileMemoryAndMap() {
        // /Patient/Empty holds an empty value, and /Patient/Last is a section with no tags.
        String ctl = ctl(tmp.getRoot(), "store", "/Patient/Name", "Smith", "/Patient/Empty", "",
                "/Patient/City", "Zürich", "/Patient/Address/Street", "Main", "/Patient/Visits/N", "1",
                "/Patient/Last", null, "/Other/T", "t");
        for (String mode : new String[] {"", ",memload", ",memmap"}) {
            DBControl dbc = new DBControl(null, false, true);
            dbc.putResource("Database/Path", ctl + mode);
            assertEquals(0, dbc.open());
            DBLHandle h = new DBLHandle(dbc);
            // Lookups ignore case: /patient/city finds /Patient/City.
            assertEquals(0, h.load("/patient/city", value, 0));
            assertEquals("Zürich", value.toString());
            // The tags of Patient come in the order they were stored, Name, Empty, City, and its
            // sections are not among them; stepping back past the first gives 106.
            assertEquals("NAME=Smith", at(h.loadFirst(tag, value), tag, value));
            assertEquals("CITY=Zürich", at(h.loadLast(tag, value), tag, value));
            assertEquals("EMPTY=", at(h.loadPrevious(tag, value), tag, value));
            assertEquals("NAME=Smith", at(h.loadPrevious(tag, value), tag, value));
            assertEquals(106, h.loadPrevious(tag, value));

            // failed lookups leave the handle where it was; a tag may be looked up without value
            assertEquals(108, h.load("Nope/T", value, 0));
            assertEquals(106, h.load("/Patient/Nope", value, 0));
            assertEquals(106, h.load("/Nope/T", value, 0));
            assertEquals(108, h.loadSection("/Nope"));
            assertEquals(0, h.load("Empty", null, 0));
            // The load of Empty without a value still moved the handle, so the next tag is City.
            assertEquals("CITY=Zürich", at(h.loadNext(tag, value), tag, value));

            assertEquals(0, h.loadSection("Address"));
            assertEquals("STREET=Main", at(h.loadFirst(tag, value), tag, value));
            // Sections are walked among siblings, Address, Visits, Last, and 108 after the last.
            assertEquals("VISITS", at(h.loadNextSection(tag), tag));
            assertEquals("LAST", at(h.loadNextSection(tag), tag));
            // Last has no tags, so loading its first tag gives 106.
            assertEquals(106, h.loadFirst(tag, value));
            assertEquals(108, h.loadNextSection(tag));
            assertEquals("VISITS", at(h.loadPrevSection(tag), tag));
            assertEquals("LAST", at(h.loadLastSection(tag), tag));
            // The path is taken relative to the current section, so .. goes up to Patient.
            assertEquals(0, h.loadSection("../Visits"));
            assertEquals("N=1", at(h.loadFirst(tag, value), tag, value));
            assertEquals(0, h.loadSection(".."));
            assertEquals("ADDRESS", at(h.loadFirstSection(tag), tag));
            assertEquals(0, h.loadSection("/Patient"));
            assertEquals("OTHER", at(h.loadNextSection(tag), tag));
            // Patient is a top section, so going up from it fails, and so does asking for the
            // first section there.
            assertEquals(108, h.loadSection(".."));
            assertEquals(108, h.loadFirstSection(tag));

            // after reset a relative path starts at the gateways again
            assertEquals(0, h.reset());
            assertEquals(0, h.load("Patient/Address/Street", value, 0));
            assertEquals("Main", value.toString());
            dbc.close();
            // Once the database is closed the handle loads nothing and gives 106.
            assertEquals(106, h.loadFirst(tag, value));
        }

        // a read-only table store resolves from the root again after reset: no gateway, the store
        DBLHandle t = new DBLHandle(new DBControl(null, false, true));
        t.setType(DBLHandle.DBL_TABLE);
        // openStore gives 121 here and closeStore the same, yet the loads in between work.
        assertEquals(121, t.openStore(new File(tmp.getRoot(), "store.tbl").getPath(), null, true, null, 0, true));
        assertEquals(0, t.reset());
        assertEquals(0, t.load("/Patient/Name", value, 0));
        assertEquals("Smith", value.toString());
        assertEquals(121, t.closeStore(true));
    }

    @Test
    public void sectionsWithFilesOfTheirOwn() {
        File dir = tmp.getRoot();
        String a = ctl(dir, "a", "/GA/T", "a");
        String b = ctl(dir, "b", "/GB/T", "b");
        DBControl dbc = new DBControl(null, false, true);
        // The root has its own file c, section A names its file through A/Path, and section B
        // through B/LPath, which holds the name of the resource B/Where that holds the path.
        dbc.putResource("Path", ctl(dir, "c", "/GC/T", "c"));
        dbc.putResource("A/Path", a);
        dbc.putResource("B/Where", b);
        dbc.putResource("B/LPath", "B/Where");
        assertEquals(0, dbc.open());
        DBLHandle h = new DBLHandle(dbc);
        // Right after open the tags of both section files can be reached from the root.
        assertEquals(0, h.load("/GA/T", value, 0));
        assertEquals(0, h.load("/GB/T", value, 0));

        // the files of B and not of its sibling A, then none of B; those of the root again
        assertEquals(0, h.openLoad("/B", false));
        assertEquals(108, h.loadSection("/GA"));
        assertEquals(0, h.load("/GB/T", value, 0));
        assertEquals("b", value.toString());
        assertEquals(0, h.closeLoad("/B", true));
        assertEquals(108, h.loadSection("/GB"));
        // A section that has no files gives 108.
        assertEquals(108, h.openLoad("/Nope", true));
        // Closing the files of / removes GC until / is opened again.
        assertEquals(0, h.closeLoad("/", true));
        assertEquals(108, h.loadSection("/GC"));
        assertEquals(0, h.openLoad("/", true));
        assertEquals(0, h.load("/GC/T", value, 0));

        // a file that cannot be opened: an error code, or with failOnError the exception
        DBControl lax = new DBControl(null, false, false);
        lax.putResource("Database/Path", b + "x");
        assertEquals(120, lax.open());
        assertEquals(1284, lax.getGateway("GB", new DBHandle(), null, 2));
        DBControl strict = new DBControl(null, false, true);
        // The .tbl file is not in the control form, and the strict control reports that with an
        // exception numbered 501.
        strict.putResource("Database/Path", a.replace(".ctl", ".tbl"));
        try {
            strict.open();
            // This comparison can never pass, so reaching it fails the test.
            assertEquals("an exception", "none");
        } catch (DomainException e) {
            assertEquals(true, e.getMessage().startsWith("501--"));
        }
    }
}
