/*
 * Covers references into arrays of integers, a reference to a reference, and jump and coded
 * exceptions. An element made by getNewInstance(array, index) knows its array and position, so a
 * reference built from it can step, count, read at an offset and compare. Any step outside the
 * array throws DomainInvalidReferenceException.
 */
package com.ralmemex.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ReferenceTest {

    @Test
    public void referencesToArrayElements() {
        DomainInteger[] a = new DomainInteger[5];
        for (int i = 0; i < a.length; i++) {
            // getNewInstance ties each element to array a at index i; a value made without it has
            // no array, which the last case below shows.
            a[i] = (DomainInteger) new DomainInteger().getNewInstance(a, i);
            a[i].setValue(i * 10);
        }
        DomainReferenceToInteger r = new DomainReferenceToInteger(a[1]);
        assertEquals(1, r.getIndex());
        assertEquals(5, r.count());
        // From index 1, plus(2) reaches index 3 and value 30, minus(1) reaches index 0 and value
        // 0, and getValue(3) reads index 4 and value 40.
        assertEquals(30, r.plus(2).getValue0().getValue());
        assertEquals(0, r.minus(1).getValue0().getValue());
        assertEquals(40, r.getValue(3).getValue());
        // A reference built from the array and an index equals one built from the element at that
        // index.
        assertEquals(0, r.compareTo(new DomainReferenceToInteger(a, 1)));
        try {
            // Index 1 + 4 = 5 is past the last index 4 of the five elements.
            r.plus(4);
            fail("past the end");
        } catch (DomainInvalidReferenceException expected) {
        }
        try {
            // Index 1 - 2 = -1 is before the start.
            r.getValue(-2);
            fail("before the start");
        } catch (DomainInvalidReferenceException expected) {
        }
        try {
            new DomainReferenceToInteger(new DomainInteger(7)).plus(1);
            fail("a single value has no neighbour");
        } catch (DomainInvalidReferenceException expected) {
        }
    }

    @Test
    public void referenceToAReference() {
        DomainReferenceToInteger target = new DomainReferenceToInteger(new DomainInteger(7));
        DomainReferenceToReference rr = new DomainReferenceToReference();
        // The cast selects the setValue overload that takes a DomainReference; the same object
        // comes back from getValue0.
        rr.setValue((DomainReference) target);
        assertSame(target, rr.getValue0());
    }

    @Test
    public void jumpsAndCodedExceptions() {
        // A jump carries its label and frame in an exception; setValue replaces both, as the
        // thrown exception shows.
        DomainJump j = new DomainJump("L1", "F1");
        assertEquals("L1", j.getException().getLabel());
        j.setValue("L2", "F2");
        try {
            throw j.getException();
        } catch (DomainJumpException e) {
            assertEquals("L2", e.getLabel());
            assertEquals("F2", e.getFrame());
        }
        // Code 1281 gives a message numbered 501 with the argument filled in.
        assertEquals("501--Error opening database x.ctl",
                new DomainException(1281, new Object[]{"x.ctl"}).getMessage());
    }
}
