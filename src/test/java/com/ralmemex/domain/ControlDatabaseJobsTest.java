/*
 * Tests the TestCVT converter between table files and control databases, and load cursors that
 * read the databases of several registered components. convert runs TestCVT.main with stderr
 * redirected into a buffer and returns its messages. Files are written in a per-test temporary
 * folder that ControlDatabaseTest.ctl fills with databases built from path/value pairs. value is
 * the output slot that loads write into.
 */
package com.ralmemex.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralmemex.domain.db.ControlDatabaseTest;
import com.ralmemex.domain.db.DBControl;
import com.ralmemex.domain.db.DBLHandle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControlDatabaseJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DomainString value = new DomainString();

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * @return the lines of TestCVT on stderr other than its time
     */
    public static String convert(String... args) {
        // stderr is restored in finally, so a failing conversion cannot leave later output
        // captured.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf));
        try {
            TestCVT.main(args);
        } finally {
            System.setErr(err);
        }
        // Timing lines change from run to run, so they are removed before the messages are
        // compared; \R matches any line break.
        return buf.toString().replaceAll("Total Time: \\d+\\R", "").trim();
    }

    @Test
    public void testCVTLinksTableFiles() throws Exception {
        ControlDatabaseTest.ctl(tmp.getRoot(), "store", "/Patient/Name", "Smith", "/Patient/Empty", "",
                "/Patient/Address/Street", "Main", "/Patient/Address/Old/Deep/X", "y", "/Other", null);
        // An empty result means the conversion reported nothing, so new.ctl can be opened and read
        // even five levels deep.
        assertEquals("", convert("T", path("store.tbl"), "C", path("new.ctl")));
        DBControl dbc = new DBControl(null, false, true);
        dbc.putResource("Database/Path", path("new.ctl"));
        dbc.open();
        DBLHandle h = new DBLHandle(dbc);
        assertEquals(0, h.load("/Patient/Address/Old/Deep/X", value, 0));
        assertEquals("y", value.toString());
        assertEquals(0, h.loadSection("/Other"));

        // the way back and again gives the same control database; a same-type pair is copied
        assertEquals("", convert("C", path("new.ctl") + ",memmap", "T", path("back.tbl")));
        assertEquals("", convert("T", path("back.tbl"), "C", path("again.ctl")));
        assertArrayEquals(Files.readAllBytes(Paths.get(path("new.ctl"))), Files.readAllBytes(Paths.get(path("again.ctl"))));
        assertEquals("Input same type as output.  Just copy it.", convert("C", path("new.ctl"), "C", path("copy.ctl")));
        assertArrayEquals(Files.readAllBytes(Paths.get(path("new.ctl"))), Files.readAllBytes(Paths.get(path("copy.ctl"))));

        // Each failed conversion reports an input error number and writes no output file, which
        // the file existence check and the count of files below confirm.
        assertEquals("Input error: 109", convert("T", path("missing.tbl"), "C", path("x.ctl")));
        assertEquals("Input error: 1286", convert("T", path("new.ctl"), "C", path("x.ctl")));
        assertEquals("Input error: 120", convert("C", path("store.tbl"), "T", path("x.tbl")));
        assertEquals(false, new File(path("x.ctl")).exists() || new File(path("x.tbl")).exists());
        assertEquals(6, tmp.getRoot().list().length);
    }

    @Test
    public void loadCursorsOverTheComponentsDatabases() throws Exception {
        String one = ControlDatabaseTest.ctl(tmp.getRoot(), "one", "/G1/T", "1");
        String two = ControlDatabaseTest.ctl(tmp.getRoot(), "two", "/G2/T", "2");
        DomainEnvironment env = new DomainEnvironment(new String[0]);
        DomainComponent first = new DomainEnvironmentComponentTest.Greeter(env);
        env.registerComponent(first, new String[] {"Database/Path", one}, true);
        DBLHandle h = env.getLoadCursor().getDBLHandle();
        assertEquals(0, h.load("/G1/T", value, 0));
        // Before a second component is registered, the load cursor reports 108 for a section that
        // only the second database holds.
        assertEquals(108, h.loadSection("/G2"));

        // a component registered later brings its database to the load cursor
        DomainComponent second = new DomainEnvironmentComponentTest.Greeter(env);
        // The same handle h then reaches /G2 through the second component's Second/Path resource.
        env.registerComponent(second, new String[] {"Second/Path", two + ",memmap"}, false);
        assertEquals(0, h.load("/G2/T", value, 0));
        assertEquals("2", value.toString());

        // a cursor of its own on the files of one section
        DomainCursor cursor = new DomainCursor(env.getDBControl());
        // A cursor opened on the section "/Second" reads only the second database: /G1 gives 108
        // and /G2 gives 0.
        assertEquals(0, cursor.loadOpen("/Second", false));
        assertEquals(108, cursor.getDBLHandle().loadSection("/G1"));
        assertEquals(0, cursor.getDBLHandle().loadSection("/G2"));

        // the mapped file, written again, is read afresh once the component releases its maps
        ControlDatabaseTest.ctl(tmp.getRoot(), "two", "/G2/T", "3");
        // The releases, including a repeated one and one from a component that was never
        // registered, still leave h working, and it now reads the rewritten value 3.
        second.releaseResources();
        second.releaseResources();
        first.releaseResources();
        new DomainEnvironmentComponentTest.Greeter(env).releaseResources();
        assertEquals(0, h.load("/G2/T", value, 0));
        assertEquals("3", value.toString());
    }
}
