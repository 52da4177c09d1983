/*
 * Covers parsing and formatting of the value types: integers, floats, currencies, bits, bit
 * strings, dates, extended dates, strings and fixed strings. Setting from text with an environment
 * records the outcome in env.LastError, which error() reads: zero for success, and codes for empty
 * text, bad characters, text too long or a bad date. Some tests change process-wide state, namely
 * the standard streams, the default locale and a static format, and put it back in finally blocks.
 */
package com.ralmemex.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Locale;

import com.ralmemex.domain.ec.EcDate;

import org.junit.Test;

public class ValueTypesTest {

    private final DomainEnvironment env = new DomainEnvironment(new String[0]);

    private int error() {
        return env.LastError.getValue();
    }

    /**
     * Sends both standard streams into one buffer while main runs and returns what it printed;
     * finally restores them even when main throws.
     */
    private static String run(Runnable main) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        System.setErr(new PrintStream(buf));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    @Test
    public void mainsPrintPlatformFactsAndPassTheFloatSelfCheck() {
        assertTrue(run(() -> OSEnvironment.main(new String[0])).contains("Path separator"));
        // DomainFloat.main prints nothing when its self check passes, so empty output is the pass
        // condition.
        assertEquals("", run(() -> DomainFloat.main(new String[0])));
    }

    @Test
    public void numbersFromText() {
        DomainInteger i = new DomainInteger();
        // Leading spaces and a sign are accepted; a sign with no digits gives ERROR_ASCCONV.
        i.setValue(env, " -42");
        assertEquals(-42, i.getValue());
        assertEquals(0, error());
        i.setValue(env, "");
        assertEquals(DomainEnvironment.ERROR_EMPTYSTR, error());
        i.setValue(env, "12a");
        assertEquals(DomainEnvironment.ERROR_ASCCONV, error());
        i.setValue(env, "  -");
        assertEquals(DomainEnvironment.ERROR_ASCCONV, error());
        // The DomainString overload takes no environment.
        i.setValue(new DomainString(" 17"));
        assertEquals(17, i.getValue());

        DomainFloat f = new DomainFloat();
        f.setValue(env, "698.4599999999999");
        // Text output rounds to two decimals: 698.4599999999999 prints as 698.46.
        assertEquals("698.46", f.toString());
        assertTrue(f.compareTo(new DomainFloat(698.46)) == 0);
        f.setValue(env, "1.2.3");
        assertEquals(DomainEnvironment.ERROR_ASCCONV, error());
        // NaN is accepted and prints as NaN.
        f.setValue(env, "NaN");
        assertEquals("NaN", f.toString());

        DomainCurrency c = new DomainCurrency();
        c.setValue(env, "12345.6");
        // The plain text form keeps two decimals: 12345.6 prints as 12345.60.
        assertEquals("12345.60", c.toString());
        // Only the endings are checked, as the text before the number comes from the locale's
        // currency format.
        assertTrue(c.toString("%n").endsWith("12,345.60"));
        assertTrue(c.toString("%(#3n").endsWith("345.60"));
        assertTrue(c.toString("%(n").endsWith("12,345.60"));
        // compareTo gives exactly -1 here, not just a negative number.
        assertEquals(-1, c.compareTo(new DomainCurrency(12345.7)));
    }

    @Test
    public void currencyConversionsStartFromTheSharedDefaults() throws Exception {
        // The shared format is made once, so it is made anew for the US pattern, whose negative
        // parentheses "%+n" removes
        Field shared = DomainCurrency.class.getDeclaredField("format");
        // Reaches the private static format field; setting it to null makes the US pattern be
        // built anew, and the kept object is put back in finally.
        shared.setAccessible(true);
        Object kept = shared.get(null);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        shared.set(null, null);
        try {
            DomainCurrency c = new DomainCurrency(-12345.6);
            // The | between conversions is copied as it is; %!n leaves out the currency symbol,
            // and %(n puts a negative amount in parentheses.
            assertEquals("-12,345.60|($12,345.60)", c.toString("%!n|%(n"));
            // A conversion with no n or i ends the format
            assertEquals("-12,345.60|", c.toString("%!n|%(d"));
            assertEquals("($12,345.60)", c.toString("%(n"));
        } finally {
            Locale.setDefault(locale);
            shared.set(null, kept);
        }
    }

    @Test
    public void bitsFromTextAndTheirOrder() {
        // The bit count is the length of the text, here 4.
        DomainBit b = new DomainBit("1011");
        assertEquals(4, b.getNumBits());
        assertEquals("1011", b.toString());
        DomainBit one = new DomainBit(1);
        one.setValue(env, "1");
        assertEquals("1", one.toString());
        assertEquals(0, error());
        // A bad character clears every bit to 0000, while text that is too long keeps its first
        // four bits, 1100.
        b.setValue(env, "10x1");
        assertEquals(DomainEnvironment.ERROR_ASCCONV, error());
        assertEquals("0000", b.toString());
        b.setValue(env, "110011");
        assertEquals(DomainEnvironment.ERROR_TOOBIG, error());
        assertEquals("1100", b.toString());

        // The leftmost bit counts most, so 1000 is greater than 0100.
        assertEquals(1, new DomainBit("1000").compareTo(new DomainBit("0100")));
        assertEquals(1, new DomainBit("0100").compareTo(new DomainBit("0010")));
        assertEquals(-1, new DomainBit("0001").compareTo(new DomainBit("1000")));

        DomainBitString s = new DomainBitString(16);
        DomainBitString t = new DomainBitString(16);
        s.set(3);
        s.set(9);
        t.set(9);
        DomainBitString and = new DomainBitString(16);
        // Bit 0 prints leftmost, so bit 9, set in both, is the tenth character of the result.
        and.setAndOf(s, t);
        assertEquals("0000000001000000", and.toString());
        assertTrue(s.any(t));
        s.clear(9);
        assertTrue(!s.any(t) && s.on(3) && s.off(9));
        DomainBitString ten = new DomainBitString(10);
        // Exactly 10 bits print, so setAll sets only the declared bits.
        ten.setAll();
        assertEquals("1111111111", ten.toString());
        for (int i = 0; i < 10; i++) ten.clear(i);
        assertTrue(!ten.any());
    }

    @Test
    public void datesFromTextAndFormats() {
        DomainDate d = new DomainDate();
        // Text is yyyymmdd; 2024 is a leap year, so February 29 is accepted.
        d.setValue(env, "20240229");
        assertEquals(0, error());
        assertEquals("20240229", d.toString());
        // No resource file is registered, so these are the environment's default date formats.
        assertEquals("29 Feb 2024", d.toString(env.getShortDateFormat()));
        assertEquals("29 February 2024", d.toString(env.getLongDateFormat()));
        // The month is counted from 1: (2024, 3, 1) is March 1.
        assertEquals(-1, d.compareTo(new DomainDate(2024, 3, 1, 0, 0)));
        d.setValue(env, "2024xx");
        assertEquals(DomainEnvironment.ERROR_DATECONV, error());
        d.setValue(env, "");
        assertEquals(DomainEnvironment.ERROR_EMPTYSTR, error());
        // This text is accepted without error; the value it gives is not checked.
        d.setValue(env, new DomainString("1440L"));
        assertEquals(0, error());

        DomainExtDate e = new DomainExtDate();
        // Text is yyyymmddhhmm; seconds and milliseconds start at zero, as 00.000 below shows.
        e.setValue(env, "202402291330");
        assertEquals(0, error());
        assertEquals("202402291330", e.toString());
        assertEquals("13:30:00.000", e.toString("%H:%M:%C.%L"));
        DomainExtDate precise = new DomainExtDate(2024, 2, 29, 13, 30, 15, 500);
        assertEquals(15, precise.gdate(EcDate.GDATE_SECOND));
        assertEquals(1, precise.compareTo(e));
        // The value counts minutes: 15 seconds and 500 ms is 15.5 / 60 = 0.2583 minutes more than
        // the 13:30 value.
        assertEquals(e.getValue() + 0.2583, precise.getValue(), 0.0001);
        assertTrue(e.isTrue());
        // A year alone fails, and the failed set leaves the date false.
        e.setValue(env, "2024");
        assertEquals(DomainEnvironment.ERROR_DATECONV, error());
        assertFalse(e.isTrue());
    }

    @Test
    public void stringsAndFixedStrings() {
        DomainString s = new DomainString();
        s.setValue(env, "");
        assertEquals(DomainEnvironment.ERROR_EMPTYSTR, error());
        // trim drops the spaces and the trailing NUL characters alike, and equality compares text.
        s.setValue(env, "  mixed Case \0\0");
        assertEquals("MIXED CASE", s.trim().toUpperCase().toString());
        assertEquals(new DomainString("MIXED CASE"), s);

        // encode replaces the text with its UTF-8 bytes in place, 2 + 1 + 2 = 5 for the three
        // characters; decode turns them back.
        s.setValue("\u00e9t\u00e9").encode("UTF-8");
        assertEquals(5, s.length());
        assertEquals("\u00e9t\u00e9", s.decode("UTF-8").toString());

        DomainFixedString f = new DomainFixedString(5);
        // Text longer than the fixed length is cut to 5 characters with ERROR_TOOBIG; shorter text
        // is padded with spaces.
        f.setValue(env, "abcdefg");
        assertEquals(DomainEnvironment.ERROR_TOOBIG, error());
        assertEquals("abcde", f.toString());
        f.setValue(env, "ab");
        assertEquals("ab   ", f.toString());
        assertEquals(f, new DomainString("ab   "));

        // %.*s takes its precision from the argument before the string, 2 cutting abc to ab; %i
        // then prints 7 and %s prints x.
        assertEquals("ab7x", DomainString.format(null, "%.*s%i%s",
                new Object[]{new DomainInteger(2), new DomainString("abc"), new DomainInteger(7), new DomainString("x")}).toString());
    }
}
