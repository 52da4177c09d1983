/*
 * Tests for TDHandle: text is parsed into a tree of sections and tags, then the tree is navigated,
 * edited and dumped back to text. Each test starts from a fresh handle over a newly opened TDFile
 * and reads values back by path through findTag. The first test chains many calls on one handle,
 * so each step depends on where the previous call left the current section and tag. The second
 * test checks the status that parse returns for record markers, application blocks and malformed
 * lines.
 */
package com.ralmemex.domain.td;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class TDHandleTest {

    /**
     * The input covers several cases: a comment line, a value padded with spaces (read back
     * trimmed), a tag with no value (read back as ""), a nested section, and two application
     * blocks of which only the one named by the application argument is kept. A second, lower-case
     * kernel block merges into the first, so EXTRA is found under /KERNEL.
     */
    private static final String TEXT = "% a comment\n"
            + "<Kernel>\n"
            + "  ShortDateDisplay =  %d %b %Y  \n"
            + "  Flag\n"
            + "  <Sub>\n"
            + "    A = 1\n"
            + "  <END>\n"
            + "<END>\n"
            + "\n"
            + "<@App>\n"
            + "  Kept = yes\n"
            + "<END>\n"
            + "<@Other>\n"
            + "  Skipped = no\n"
            + "<END>\n"
            + "<Database>\n"
            + "  Path = dir/x.ctl\n"
            + "<END>\n"
            + "<kernel>\n"
            + "  Extra = 2\n"
            + "<END>\n";

    private static TDHandle handle() {
        TDHandle h = new TDHandle();
        h.attachFile(TDFile.open(true));
        return h;
    }

    /**
     * Parses with the handle's end-of-record marker and '=' as the separator. A null application
     * turns off application filtering.
     */
    private static int parse(TDHandle h, String text, String application) {
        return h.parse(new BufferedReader(new StringReader(text)), TDHandle.TdP_ENDOFRECORDTEXT, '=', application);
    }

    /**
     * findTag reports its tag through a one-element array. A non-zero status gives null, so a
     * missing tag can be asserted with assertNull.
     */
    private static String value(TDHandle h, String path) {
        TDTag[] tag = new TDTag[1];
        return h.findTag(path, tag) == 0 ? tag[0].getValue() : null;
    }

    @Test
    public void parseNavigateEditAndDump() throws IOException {
        TDHandle h = handle();
        assertEquals(TDUtils.STATUS_READEOF, parse(h, TEXT, "APP"));
        // Path lookup ignores case: a lower-case path finds the tag here, while getName later
        // returns the stored upper-case names.
        assertEquals("%d %b %Y", value(h, "/kernel/shortdatedisplay"));
        assertEquals("", value(h, "/KERNEL/FLAG"));
        assertEquals("2", value(h, "/KERNEL/EXTRA"));
        assertEquals("yes", value(h, "/KEPT"));
        assertNull(value(h, "/SKIPPED"));
        assertEquals("dir/x.ctl", value(h, "/Database/Path"));
        TDSection[] s = new TDSection[1];
        assertEquals(0, h.findSection("/Kernel/Sub", s));
        // Relative paths resolve from the current section. "../Flag" goes up from Sub to Kernel
        // and leaves the handle there, which is why "sub/a" then finds Sub's tag A.
        assertEquals("", value(h, "../Flag"));
        assertEquals("1", value(h, "sub/a"));

        // sections: first, next, prev, last
        h.seekToRoot();
        // The root has only two sections, KERNEL and DATABASE: KEPT sits at the root as a tag and
        // the Other block was dropped. Stepping past DATABASE gives 108 and leaves the handle on
        // DATABASE, so getPrevSection then returns KERNEL.
        assertEquals(0, h.getFirstSection(s));
        assertEquals("KERNEL", s[0].getName());
        assertEquals(0, h.getNextSection(s));
        assertEquals("DATABASE", s[0].getName());
        assertEquals(108, h.getNextSection(s));
        assertEquals(0, h.getPrevSection(s));
        assertEquals("KERNEL", s[0].getName());
        h.seekToRoot();
        assertEquals(0, h.getLastSection(s));
        assertEquals("DATABASE", s[0].getName());
        // The search runs from the current section and does not count it. From DATABASE, KERNEL is
        // found going back; from KERNEL, nothing lies before it, so the result is 108.
        assertEquals(0, h.findPrevSection("KERNEL", s));
        assertEquals(108, h.findPrevSection("DATABASE", s));
        assertEquals(0, h.findNextSection("DATABASE", s));
        assertEquals(108, h.findNextSection("KERNEL", s));

        // tags: first, next, prev, last, find next and previous by name
        TDTag[] t = new TDTag[1];
        h.findSection("/KERNEL", s);
        assertEquals(0, h.findNextTag("SHORTDATEDISPLAY", t));
        assertEquals(0, h.getNextTag(t));
        assertEquals("FLAG", t[0].getName());
        assertEquals(0, h.getLastTag(t));
        assertEquals("EXTRA", t[0].getName());
        assertEquals(0, h.getPrevTag(t));
        assertEquals("FLAG", t[0].getName());
        // From FLAG, EXTRA lies ahead, so a backward search fails with 106 and leaves the handle
        // on FLAG.
        assertEquals(106, h.findPrevTag("EXTRA", t));
        assertEquals(0, h.findPrevTag("SHORTDATEDISPLAY", t));
        assertEquals(106, h.findPrevTag("FLAG", t));
        assertEquals(0, h.getFirstTag(t));
        assertEquals("SHORTDATEDISPLAY", t[0].getName());

        // edit
        assertEquals(0, h.newTag("/New/Sect/T", "v", t));
        assertEquals(0, h.insertTag(new TDTag("before", "b")));
        assertEquals(0, h.renameResetTag("T2", null));
        assertEquals("T2", h.getTag().getName());
        assertEquals(0, h.renameResetTag(null, "w"));
        assertEquals("w", value(h, "/NEW/SECT/T2"));
        assertEquals(0, h.renameSection("Renamed"));
        assertEquals("b", value(h, "/NEW/RENAMED/BEFORE"));
        // The lookup above made BEFORE the current tag, so that is the tag deleted here.
        assertEquals(0, h.deleteTag());
        assertNull(value(h, "/NEW/RENAMED/BEFORE"));
        assertEquals(0, h.findSection("/KERNEL/SUB", s));
        assertEquals(0, h.insertSection(new TDSection("First")));
        // The new section FIRST goes in ahead of SUB, so SUB is its next sibling.
        assertSame(s[0], h.getSection().getNext());
        assertEquals(0, h.findSection("/KERNEL/SUB", s));
        assertEquals(0, h.deleteSection());
        assertEquals(0, h.findSection("/DATABASE", s));
        assertEquals(0, h.deleteSection());
        // a new section on a path that exists moves there (the root too) and adds none
        h.seekToRoot();
        assertEquals(0, h.newSection("Kernel", s));
        assertEquals(0, h.newSection("/", s));
        assertSame(h.getFile().getRoot(), s[0]);

        StringWriter w = new StringWriter();
        h.getFile().getRoot().dumpData(w, 0);
        // The dump puts root tags before sections, upper-cases names, writes "=" without spaces,
        // indents four spaces per level and keeps empty sections.
        String dump = "KEPT=yes\n<KERNEL>\n    SHORTDATEDISPLAY=%d %b %Y\n    FLAG=\n    EXTRA=2\n"
                + "    <FIRST>\n    <END>\n<END>\n<NEW>\n    <RENAMED>\n        T2=w\n    <END>\n<END>\n";
        assertEquals(dump, w.toString());
        TDHandle again = handle();
        // Parsing the dump again and dumping the result reproduces the same text.
        assertEquals(102, parse(again, dump, null));
        w = new StringWriter();
        again.getFile().getRoot().dumpData(w, 0);
        assertEquals(dump, w.toString());
    }

    @Test
    public void statusOfRecordsAndBadLines() {
        TDHandle h = handle();
        BufferedReader r = new BufferedReader(new StringReader("A=1\n<eor>\nB=2\n"));
        // The record marker is matched without regard to case. Parsing stops there, and the next
        // call continues on the same reader.
        assertEquals(TDUtils.STATUS_READENDOFRECORD, h.parse(r, "<EOR>", '=', null));
        assertEquals(TDUtils.STATUS_READEOF, h.parse(r, "<EOR>", '=', null));
        assertEquals("2", value(h, "/B"));
        // without an application an <@APP> block is an ordinary section
        h = handle();
        assertEquals(102, parse(h, "<@App>\nX=1\n<END>\n", null));
        assertEquals("1", value(h, "/@APP/X"));
        // A slash in a tag name, or a "</S>" line, is rejected; a slash inside a value is
        // accepted.
        assertEquals(TDUtils.STATUS_PARSEBADFORMAT, parse(handle(), "<S>\nA/B = 1\n", null));
        assertEquals(TDUtils.STATUS_PARSEBADFORMAT, parse(handle(), "</S>\n", null));
        assertEquals(102, parse(handle(), "A = x/y\n", null));
        assertEquals(TDUtils.STATUS_PARSEENDMISMATCH, parse(handle(), "A=1\n<END>\n<S>\nB=2\n<END>\n", null));
        // an <END> closing a kept application block is not taken for an unmatched one
        h = handle();
        // The kept application block inside S places A in S, and its <END> closes only that block.
        assertEquals(102, parse(h, "<S>\n<@APP>\nA=1\n<END>\n<END>\nB=2\n", "APP"));
        assertEquals("1", value(h, "/S/A"));
        assertEquals("2", value(h, "/B"));
    }
}
