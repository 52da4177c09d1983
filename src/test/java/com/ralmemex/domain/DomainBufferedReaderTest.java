package com.ralmemex.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.StringReader;

import org.junit.Test;

import com.ralmemex.domain.td.TDFile;
import com.ralmemex.domain.td.TDHandle;
import com.ralmemex.domain.td.TDSection;
import com.ralmemex.domain.td.TDTag;

/**
 * A text data file read through the Ctrl-Z reader: a line is cut at Ctrl-Z, and a line starting
 * with it ends the input.
 */
public class DomainBufferedReaderTest {

    @Test
    public void ctrlZCutsLineAndEndsInput() {
        // The Ctrl-Z in the Date line drops " junk", and the Ctrl-Z starting the line after the
        // first <END> ends the input, so the Database section is never read.
        String text = "<Kernel>\n  Date = %d %b %Y\u001A junk\n<END>\n"
            + "\u001A rest\n<Database>\n  Path = x.ctl\n<END>\n";
        TDHandle handle = new TDHandle();
        handle.attachFile(TDFile.open(false));
        // 102: end of input
        assertEquals(102, handle.parse(new DomainBufferedReader(new StringReader(text)), null, '=', null));
        TDTag[] tag = new TDTag[1];
        assertEquals(0, handle.findTag("/KERNEL/DATE", tag));
        assertEquals("%d %b %Y", tag[0].getValue());
        // A nonzero result: the section after the Ctrl-Z line was not parsed.
        assertNotEquals(0, handle.findSection("/DATABASE", new TDSection[1]));
    }
}
