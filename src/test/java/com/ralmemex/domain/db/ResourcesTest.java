/*
 * Exercises DBControl resources end to end: a DBLHandle of resource type edits a text resource
 * file and reads it back, openResources layers the program-root files, an application file and the
 * command line, and command-line rules map switches to tag paths. Each test writes its input files
 * into the TemporaryFolder with write, reads merged values through get, and opens writing handles
 * through store, so the files live only as long as the test. Status codes are checked as returned:
 * 0 for success, and DBError constants or plain numbers for failures.
 */
package com.ralmemex.domain.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.td.TDSection;
import com.ralmemex.domain.td.TDTag;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourcesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates any missing parent folders first, so names with a folder part, such as kb/dvm.rcs,
     * can be written directly under the root; returns the full path for the calls that take a file
     * name.
     */
    private String write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f.getPath();
    }

    /**
     * Reads one merged resource value through a one-element out array; if getResource does not set
     * it, the result stays null because the array starts empty.
     */
    private static String get(DBControl dbc, String path) {
        String[] value = new String[1];
        dbc.getResource(path, value, null);
        return value[0];
    }

    /**
     * Opens name as a writable resource store and fails the test unless openStore returns 0; the
     * caller then owns the handle and ends it with closeStore.
     */
    private static DBLHandle store(DBControl dbc, String name) {
        DBLHandle h = new DBLHandle(dbc);
        h.setType(DBLHandle.DBL_RESOURCE);
        h.setRW(true);
        assertEquals(0, h.openStore(name, null, true, null, 0, false));
        return h;
    }

    @Test
    public void resourceStoreRoundTrip() throws IOException {
        // Kernel holds the three tags edited below and Dead is an empty section, so every kind of
        // edit has a target in one file.
        String file = write("app.rcs", "<Kernel>\nShortDateDisplay = %d %b\nOld = 1\nGone = 2\n<END>\n<Dead>\n<END>\n");
        DBControl dbc = new DBControl(null, false, true);
        DBLHandle h = store(dbc, file);
        // A path without a leading slash is taken from the current section; storeReset puts the
        // position back at the top so the next relative path starts there again.
        assertEquals(0, h.store("Kernel/ShortDateDisplay", "%d.%m.%Y"));
        assertEquals(0, h.storeReset());
        assertEquals(0, h.storeSection("Kernel"));
        assertEquals(0, h.storeReset());
        // storeSection creates Added and Sub and stays inside Sub, so the relative T below lands
        // at Added/Sub/T, which the reload finds as /Renamed/Sub/T.
        assertEquals(0, h.storeSection("Added/Sub"));
        assertEquals(0, h.store("T", "v"));
        assertEquals(0, h.storeReset());
        assertEquals(0, h.storeRename("Kernel/Old", "New"));
        assertEquals(0, h.storeReset());
        assertEquals(0, h.storeDelete("Kernel/Gone"));
        assertEquals(0, h.storeReset());
        assertEquals(0, h.storeSectionRename("Added", "Renamed"));
        assertEquals(0, h.storeReset());
        assertEquals(0, h.storeSectionDelete("Dead"));
        // No reset is needed before this call because the leading slash makes the path absolute.
        assertEquals(0, h.storeInsert("/Inserted/T", "i"));
        // closeStore(true) writes the edits back to the file; the second handle on the same file
        // shows they survived.
        assertEquals(0, h.closeStore(true));

        h = store(dbc, file);
        DomainString value = new DomainString();
        assertEquals(0, h.load("Kernel/ShortDateDisplay", value, 0));
        assertEquals("%d.%m.%Y", value.toString());
        assertEquals(0, h.load("/Kernel/New", value, 0));
        assertEquals("1", value.toString());
        // The old name of the renamed tag and the deleted tag both load with status 106.
        assertEquals(106, h.load("/Kernel/Old", value, 0));
        assertEquals(106, h.load("/Kernel/Gone", value, 0));
        assertEquals(0, h.load("/Renamed/Sub/T", value, 0));
        assertEquals("v", value.toString());
        assertEquals(0, h.load("/Inserted/T", value, 0));
        assertEquals("i", value.toString());
        // The deleted section gives 109, not the 106 of a missing tag.
        assertEquals(109, h.loadSection("/Dead"));
        // This handle only loaded, and closing it without saving returns 0.
        assertEquals(0, h.closeStore(false));

        h = new DBLHandle(dbc);
        h.setType(DBLHandle.DBL_RESOURCE);
        // The missing file is reported by openStore itself, before any load.
        assertEquals(DBError.DBERR_OPEN_RESOURCE, h.openStore(new File(tmp.getRoot(), "none.rcs").getPath(), null, true, null, 0, false));
        // A tag line outside any section makes the file fail to parse.
        assertEquals(DBError.DBERR_PARSE_RESOURCE, dbc.openResourceSimple(write("bad.rcs", "A=1\n<END>\n"), null, h.res));
    }

    @Test
    public void resourcesFromTheRootTheFilesAndTheCommandLine() throws IOException {
        String root = tmp.getRoot().getPath();
        // The same Kernel tags appear in up to three files so the assertions show which file wins:
        // A only in kb, B in kb and site, C in all three.
        write("kb/dvm.rcs", "<Kernel>\nGateway = kb\nA = kb\nB = kb\nC = kb\n<END>\n");
        write("site/dvm_site.rcs", "<Kernel>\nB = site\nC = site\n<END>\n");
        String app = write("app.rcs", "<Kernel>\nC = app\n<END>\n");
        DBControl dbc = new DBControl(null, false, true);
        // The -g switch sets Kernel/Gateway and outranks the Gateway line in kb; the trailing
        // extra argument does not make openResources return false.
        assertTrue(dbc.openResources(true, new String[] {"-rcspath", root, "-g", "Main.Run", "extra"}, app));
        // Tag paths are matched regardless of case.
        assertEquals("Main.Run", get(dbc, "kernel/gateway"));
        assertEquals("kb", get(dbc, "Kernel/A"));
        // The site file overrides kb and the application file overrides both, so B comes from site
        // and C from the application file.
        assertEquals("site", get(dbc, "Kernel/B"));
        assertEquals("app", get(dbc, "Kernel/C"));
        // For a file that exists, getProgramPath joins the -rcspath root, the folder part and the
        // file name.
        assertEquals(new File(root, "site/dvm_site.rcs").getPath(), dbc.getProgramPath("site/", "dvm_site.rcs", false));

        // a standard name is stored below the program root
        DBLHandle h = store(dbc, "dvm_site.rcs");
        assertEquals(0, h.store("Kernel/B", "edited"));
        assertEquals(0, h.closeStore(true));
        // A fresh DBControl with no application file rereads the site file, so the edit must have
        // reached the disk.
        DBControl again = new DBControl(null, false, true);
        again.openResources(true, new String[] {"-rcspath", root}, null);
        assertEquals("edited", get(again, "Kernel/B"));

        // the resources through a read-only handle
        h = new DBLHandle(dbc);
        DomainString value = new DomainString();
        // This handle has no type or RW flag set; paths under /RESOURCE read the merged resources
        // of dbc, and /resource below shows the prefix is matched regardless of case.
        assertEquals(0, h.load("/RESOURCE/Kernel/A", value, 0));
        assertEquals("kb", value.toString());
        assertEquals(0, h.loadSection("/resource/Database"));
        DomainString tag = new DomainString();
        assertEquals(0, h.loadFirst(tag, value));
        // The -rcspath value is recorded as the first tag of the Database section, with its name
        // upper-cased.
        assertEquals("RCSPATH=" + root, tag + "=" + value);
        assertEquals(106, h.load("/RESOURCE/Kernel/None", value, 0));

        // the database path option
        String[] arg = new String[1];
        // The name before the comma is returned, and the option after it comes back in arg[0]
        // without its leading space.
        assertEquals("x.ctl", dbc.resolvePathName("x.ctl, memload", false, arg));
        assertEquals("memload", arg[0]);
    }

    /** A linked save with backups leaves a site resource file that does not parse as it was. */
    @Test
    public void siteFileThatDoesNotParseIsKept() throws IOException {
        // The Store section of the site file names this control database; after dbc.open the
        // /Store section is found in the merged tree.
        String ctl = ControlDatabaseTest.ctl(tmp.getRoot(), "store", "/DATA/T", "v");
        String site = write("site/dvm_site.rcs", "<Store>\nPath = " + ctl + "\n<END>\n");
        DBControl dbc = new DBControl(null, false, true);
        dbc.openResources(true, new String[] {"-rcspath", tmp.getRoot().getPath()}, null);
        assertEquals(0, dbc.open());
        assertEquals(0, dbc.getTDHandle().findSection("/Store", new TDSection[1]));
        // The site file is then replaced by a tag outside any section, so it no longer parses.
        write("site/dvm_site.rcs", "T=1\n<END>\n");
        DBLHandle w = new DBLHandle(dbc);
        w.setType(DBLHandle.DBL_LINKED);
        w.setRW(true);
        // Opening the linked handle succeeds; only the save on close reports the parse error of
        // the site file.
        assertEquals(0, w.openStore(ctl, "2", true, ctl, 0, false));
        assertEquals(DBError.DBERR_PARSE_RESOURCE, w.closeStore(true));
        // Removes the file at the handle's temporary path, if one is there, before the site file
        // is checked.
        new File(w.tmppath).delete();
        // The site file still holds exactly the unparsable text written above.
        assertEquals("T=1\n<END>\n", new String(Files.readAllBytes(new File(site).toPath())));
    }

    @Test
    public void commandLineRules() throws IOException {
        // Each subsection of CmdLine defines one switch: SwitchName is the flag, TagPathName the
        // tag it sets, TagValue the value used when the switch carries none, and Type how its
        // values are taken; the Database section gives Include a value of its own.
        String rules = write("rules.rcs", "<CmdLine>\n<Include>\nSwitchName = -i\nTagPathName = database/include\nType = MultiArg\n<END>\n"
                + "<Width>\nSwitchName = -w\nTagPathName = display/width\nTagValue = 80\nType = IsStickyArg\n<END>\n<END>\n"
                + "<Database>\nInclude = file\n<END>\n");
        // -ddb comes bare and then with =gdb, -i twice with separate values, and -w once with a
        // value attached and once bare, so later occurrences can be checked against earlier ones.
        String[] args = {"-version", "-ddb", "-ddb=gdb", "-d", "3", "-f", "x.db", "-i", "a", "-w132", "-i", "b", "-w"};
        DBControl dbc = new DBControl(null, false, true);
        // The first call reads the rules file; the second, given no file, still applies those
        // rules to the same arguments.
        assertTrue(dbc.openResources(false, args, rules));
        assertTrue(dbc.openResources(true, args, null));
        assertEquals("1", get(dbc, "display/version"));
        // The later -ddb=gdb decides the debugger.
        assertEquals("gdb", get(dbc, "debug/debugger"));
        assertEquals("3", get(dbc, "debug/level"));
        assertEquals("x.db", get(dbc, "database/file"));
        // The bare -w comes last and gives its TagValue 80 in place of the 132 from -w132.
        assertEquals("80", get(dbc, "display/width"));
        TDTag[] tag = new TDTag[1];
        // A MultiArg switch adds one INCLUDE tag per occurrence, in order; after a and b
        // findNextTag returns 106, so the Include value from the rules file is not among them.
        assertEquals(0, dbc.getTDHandle().findTag("/DATABASE/INCLUDE", tag));
        assertEquals("a", tag[0].getValue());
        assertEquals(0, dbc.getTDHandle().findNextTag("INCLUDE", tag));
        assertEquals("b", tag[0].getValue());
        assertEquals(106, dbc.getTDHandle().findNextTag("INCLUDE", tag));
        dbc = new DBControl(null, false, true);
        // On its own, -w132 gives the value attached to the switch.
        dbc.openResources(true, new String[] {"-w132"}, rules);
        assertEquals("132", get(dbc, "display/width"));

        // a separate value missing
        try {
            // With true as the third constructor argument, a switch missing its separate value
            // throws DomainException with this message.
            new DBControl(null, false, true).openResources(true, new String[] {"-g"}, null);
            fail();
        } catch (DomainException e) {
            assertEquals("50C--Bad command line argument -g", e.getMessage());
        }
        dbc = new DBControl(null, false, false);
        // With false the same input returns false instead of throwing, and a missing application
        // file also gives false.
        assertFalse(dbc.openResources(true, new String[] {"-g"}, null));
        assertFalse(dbc.openResources(true, null, new File(tmp.getRoot(), "none.rcs").getPath()));
        // Without -rcspath no program path is found, and getProgramPath returns null.
        assertNull(dbc.getProgramPath("kb/", "dvm.rcs", false));
    }
}
