/*
 * Checks the quark table that maps strings to small numbers, EcMath rounding and tolerant float
 * comparison, and the order and equality EcIndex gives when used as a Comparator.
 */
package com.ralmemex.domain.ec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Quarks, rounding and float compare, and index ordering.
 */
public class EcQuarkTest {

	@Test
	public void quarks() {
		EcQuark quarks = new EcQuark();
		// Numbered from 1 in order, across table growth and new string table rows
		for (int i = 0; i < 600; i++) {
			assertEquals(i + 1, quarks.stringToQuark("name" + i));
		}
		// An existing string keeps its number, and findQuark looks up without adding.
		assertEquals(6, quarks.stringToQuark("name5"));
		assertEquals(6, quarks.findQuark("name5"));
		assertEquals(EcQuark.EcNULLQUARK, quarks.findQuark("other"));
		// Empty and null strings map to EcNULLQUARK instead of getting a number.
		assertEquals(EcQuark.EcNULLQUARK, quarks.stringToQuark(""));
		assertEquals(EcQuark.EcNULLQUARK, quarks.stringToQuark(null));
		assertEquals(EcQuark.EcNULLQUARK, quarks.findQuark(null));
		// Only the first length characters count
		assertEquals(6, quarks.stringToQuarkPrimitive("name5xyz", 5, true));
		// The last argument decides whether a missing string is added: false gives EcNULLQUARK,
		// true gives the next number, 601.
		assertEquals(EcQuark.EcNULLQUARK, quarks.stringToQuarkPrimitive("name5xyz", 6, false));
		assertEquals(601, quarks.stringToQuarkPrimitive("name5xyz", 6, true));
		assertEquals(601, quarks.findQuark("name5x"));

		// The _org calls keep their own numbering from 0 and return null when the string is
		// absent; quarkToString(1) follows that numbering, giving b rather than name0.
		assertEquals(Integer.valueOf(0), quarks.stringToQuark_org("a"));
		assertEquals(Integer.valueOf(1), quarks.stringToQuark_org("b"));
		assertEquals(Integer.valueOf(0), quarks.stringToQuark_org("a"));
		assertEquals("b", quarks.quarkToString(1));
		assertEquals(Integer.valueOf(1), quarks.findQuark_org("b"));
		assertNull(quarks.findQuark_org("c"));
	}

	@Test
	public void roundAndCompare() {
		// Halves round away from zero, both 2.675 at two places and -2.5; a negative place count
		// rounds to hundreds.
		assertEquals(2.68, EcMath.round(2.675, 2), 0.0);
		assertEquals(-3.0, EcMath.round(-2.5, 0), 0.0);
		assertEquals(0.0, EcMath.round(-0.004, 2), 0.0);
		assertEquals(1200.0, EcMath.round(1234.5678, -2), 0.0);
		// The tolerance absorbs the 0.1 + 0.2 error but not a difference of 1e-7, and NaN compares
		// as greater.
		assertEquals(0, EcMath.floatCompare(0.1 + 0.2, 0.3));
		assertEquals(-1, EcMath.floatCompare(1.0, 1.0000001));
		assertEquals(1, EcMath.floatCompare(2.0, -2.0));
		assertEquals(1, EcMath.floatCompare(Double.NaN, 1.0));
	}

	@Test
	public void indexOrder() {
		List list = new ArrayList(Arrays.asList(
			new EcIndex("b", 1), null, new EcIndex("a", 2), new EcIndex("c", 3)));
		// Entries sort by first, and the null entry is placed last.
		Collections.sort(list, new EcIndex());
		assertEquals("a", ((EcIndex) list.get(0)).first);
		assertEquals(2, ((EcIndex) list.get(0)).index);
		assertEquals("c", ((EcIndex) list.get(2)).first);
		assertNull(list.get(3));
		// equals compares first only, so index 9 equals the sorted entry with index 2, while an
		// EcIndex made with no arguments differs.
		assertEquals(new EcIndex("a", 9), list.get(0));
		assertEquals(false, new EcIndex("a", 9).equals(new EcIndex()));
	}
}
