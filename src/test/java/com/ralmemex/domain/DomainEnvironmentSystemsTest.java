/*
 * Checks the environment's systems bits and its shared strings. setSystems turns the listed bit
 * numbers on or off, and checkSystems is true when at least one listed bit is on, so an empty list
 * gives false. getDomainString returns the same object for equal text.
 */
package com.ralmemex.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The environment's systems bits and its shared strings.
 */
public class DomainEnvironmentSystemsTest {

    @Test
    public void systemsBits() throws Exception {
        DomainEnvironment env = new DomainEnvironment(new String[0]);
        // Bits 0 and 95 are the ends of the range used here.
        env.setSystems(true, new int[] {0, 9, 95});
        assertTrue(env.checkSystems(new int[] {9}));
        // Bit 3 is off, but 95 is on, which is enough.
        assertTrue(env.checkSystems(new int[] {3, 95}));
        assertFalse(env.checkSystems(new int[] {1, 8, 10, 94}));
        assertFalse(env.checkSystems(new int[0]));
        // Turning bits off clears only those listed, so bit 0 stays on.
        env.setSystems(false, new int[] {9, 95});
        assertFalse(env.checkSystems(new int[] {9, 95}));
        assertTrue(env.checkSystems(new int[] {0}));
    }

    @Test
    public void sharedDomainStrings() throws Exception {
        DomainEnvironment env = new DomainEnvironment(new String[0]);
        DomainString text = env.getDomainString("abc");
        assertEquals("abc", text.toString());
        assertSame(text, env.getDomainString("abc"));
        assertNotSame(text, env.getDomainString("abd"));
    }
}
