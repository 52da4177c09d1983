/*
 * Exercises code values kept in a DomainEnvironment's current list: making them from text, walking
 * that list, keeping integer attributes per component class, selecting codes with DomainCodeQuery,
 * running bulk calls on query results, executing a code's name as a frame on the Comp component,
 * and sorting arrays, references and lists with DomainOrder. setUp gives every test a fresh
 * environment and Comp, so each current list starts empty. The code, query, names and attr helpers
 * fix the arguments that stay the same, so each assertion shows only what varies.
 */
package com.ralmemex.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The code jobs: codes from text and list navigation, attributes on codes, code queries and
 * sorting.
 */
public class CodeListTest {

    /** A component as generated code hands one in: integer attributes, one code list, "AB", and a frame. */
    public static class Comp extends DomainEnvironmentComponentTest.Greeter {
        /**
         * Each OnOpen_ call appends its rest followed by a space, so executeACodesNameAsAFrame can
         * compare the whole sequence of calls at once.
         */
        StringBuilder opened = new StringBuilder();
        public Comp(DomainEnvironment env) {
            super(env);
        }
        public byte[] getGatewayFrameIndex() {
            return DomainEnvironmentComponentTest.index("OnOpen.");
        }
        /** The frame "OnOpen." with the rest of the name. */
        public void OnOpen_(DomainString rest) {
            opened.append(rest).append(' ');
        }
        public byte[] getCodeListFrameIndex() {
            return DomainEnvironmentComponentTest.index("AB");
        }
        /** The code list "AB": exactly the code "AB". */
        public static class CL_AB {
            static byte[] cl = {2, 'A', 'B', 5, 0};
        }
        /** Orders integers by their value modulo 10. */
        public static int byLastDigit(DomainInteger a, DomainInteger b) {
            // For example, byLastDigit(31, 4) gives 1 - 4 = -3, so 31 sorts before 4 in ascending
            // order whatever their full values.
            return a.getValue() % 10 - b.getValue() % 10;
        }
    }

    private DomainEnvironment env;
    private Comp comp;

    @Before
    public void setUp() {
        env = new DomainEnvironment(new String[0]);
        comp = new Comp(env);
    }

    /**
     * Setting a code's value through the environment appends a new entry to the current list, so
     * every call here adds one entry, even for repeated text.
     */
    private DomainCode code(String s) {
        return (DomainCode) new DomainCode().setValue(env, s);
    }

    /**
     * Walks the entries from first to last through getNext and returns their text separated by
     * spaces; an empty list gives "".
     */
    private static String names(DomainList l) {
        StringBuilder b = new StringBuilder();
        for (DomainListEntry e = l.getFirst(); e != null; e = e.getNext())
            b.append(e).append(' ');
        return b.toString().trim();
    }

    /**
     * Every query runs over the current list, with comp as the component and the last constructor
     * flag fixed to true.
     */
    private DomainCodeQuery query(byte[] tree, int min, int max, int first, DomainListEntry start,
                                  DomainListEntry end, boolean reverse, boolean not) {
        return new DomainCodeQuery(comp, env, env.getCurrentList(), tree, min, max, first, start, end, reverse, not, true);
    }

    private static String names(DomainCodeQuery q) {
        StringBuilder b = new StringBuilder();
        for (Object e : q.getArrayList())
            b.append(e).append(' ');
        return b.toString().trim();
    }

    /**
     * Attribute number 1 of the code, as seen by owner's component class.
     */
    private DomainInteger attr(DomainCode c, DomainComponent owner) {
        return (DomainInteger) c.getAttribute(owner, 1);
    }

    @Test
    public void codesFromTextMakeAListToWalk() {
        DomainCode a = code("A");
        DomainCode b = (DomainCode) new DomainCode().setValue(env, new DomainString("B"));
        DomainCode a2 = code("A");
        DomainList l = env.getCurrentList();

        assertEquals("A B A", names(l));
        assertEquals(3, l.count());
        assertSame(a.getEntry(), l.getFirst());
        assertSame(a2.getEntry(), l.getLast());
        assertSame(b.getEntry(), a2.getEntry().getPrevious());
        assertEquals(2, b.toInt());
        assertSame(a2.getEntry(), a.plus(2, false));
        assertSame(a.getEntry(), a2.plus(2, true));
        assertSame(a2.getEntry(), a.occur(1));
        assertSame(a.getEntry(), a2.occur(-1));
        assertTrue(b.isIn(l));
        assertFalse(b.isIn(new DomainList(env)));
        // compareTo orders by text, so the two "A" codes compare as 0. equals tells separate
        // entries apart, but a copy made with the constructor equals its source.
        assertTrue(a.compareTo(b) < 0);
        assertEquals(0, a.compareTo(a2));
        assertFalse(a.equals(a2));
        assertTrue(a.equals(new DomainCode(a)));

        // Deleting b returns 0, and a2 moves from position 3 to 2.
        assertEquals(0, b.delete());
        assertEquals("A A", names(l));
        assertEquals(2, a2.toInt());

        // Empty text makes no code and sets ERROR_EMPTYSTR in LastError.
        code("");
        assertEquals(DomainEnvironment.ERROR_EMPTYSTR, env.LastError.getValue());
        try {
            new DomainCode().compareTo(a);
            fail();
        } catch (DomainNullCodeException expected) {
        }
    }

    @Test
    public void codesOutsideTheirListOrRange() {
        DomainCode a = code("A");
        DomainCode b = code("B");
        DomainCode empty = new DomainCode();

        assertEquals(0, empty.toInt());
        assertNull(empty.plus(1, false));
        assertEquals(130, empty.delete());
        // A code cannot be made from a string without an environment; it is left as it is.
        assertNull(a.setValue((DomainVariable) new DomainString("C")));
        assertEquals("A", a.toString());
        // With only A and B in the list, an offset of 2 either way from A has no entry to land on.
        for (int offset : new int[] {2, -2}) {
            try {
                a.plus(offset, false);
                fail();
            } catch (DomainInvalidCodeException expected) {
            }
        }
        try {
            a.occur(1);
            fail();
        } catch (DomainInvalidCodeException expected) {
        }
        // Once A is deleted, B becomes the first entry and A's position can no longer be asked
        // for.
        a.delete();
        assertSame(b.getEntry(), env.getCurrentList().getFirst());
        try {
            a.toInt();
            fail();
        } catch (DomainInvalidCodeException expected) {
        }
    }

    @Test
    public void attributesAreKeptPerComponentClass() {
        Comp other = new Comp(env);
        other.setClassID(1);
        DomainCode a = code("A");
        DomainCode copy = new DomainCode(a);

        attr(a, comp).setValue(5);
        attr(a, other).setValue(6);
        assertEquals(5, attr(copy, comp).getValue());
        assertEquals(6, attr(copy, other).getValue());
        assertNotSame(attr(a, comp), a.getAttribute(comp, 2));

        // Reading an attribute after removeAttribute yields a fresh value of 0.
        a.removeAttribute(comp, 1);
        assertEquals(0, attr(a, comp).getValue());
        attr(a, comp).setValue(5);
        // resetClassAttributes clears only the given component's class, while resetAttributes
        // clears every class.
        a.resetClassAttributes(other);
        assertEquals(5, attr(a, comp).getValue());
        assertEquals(0, attr(a, other).getValue());
        attr(a, other).setValue(6);
        a.resetAttributes();
        assertEquals(0, attr(a, comp).getValue());
        assertEquals(0, attr(a, other).getValue());
        try {
            new DomainCode().getAttribute(comp, 1);
            fail();
        } catch (DomainNullCodeException expected) {
        }
    }

    @Test
    public void queryFindsTheCodesOfACodeList() {
        for (String s : "AB AC A1 B 12 AB-1 Z".split(" "))
            code(s);
        DomainCodeQuery q = query(comp.getCodeList("AB"), 0, 100, 0, null, null, false, false);

        assertEquals("AB", names(q));
        assertEquals(1, q.count());
        assertTrue(new DomainCode(q.first()).isIn(q));
        assertFalse(code("AB").isIn(q));
        // next also leaves the current code in env.CCP. Once the result is used up, next returns
        // null and CCP turns false.
        assertEquals("AB", q.next().toString());
        assertEquals("AB", env.CCP.toString());
        assertFalse(q.hasNext());
        assertNull(q.next());
        assertFalse(env.CCP.isTrue());
        // With first set to 2, singleQuery returns the second match, AC, rather than the first,
        // AB, and stores it in CCP too.
        assertEquals("AC", DomainCodeQuery.singleQuery(comp, env, env.getCurrentList(),
                new byte[] {2, 'A', 9, 5, 0}, 0, 100, 2, null, null, false, false, false).toString());
        assertEquals("AC", env.CCP.toString());
    }

    @Test
    public void queryPatternsAndRanges() {
        for (String s : "AB AC A1 B 12 AB-1 Z".split(" "))
            code(s);
        DomainList l = env.getCurrentList();
        byte[] abAny = {2, 'A', 9, 5, 0};

        // With not set to true, the "AB" tree selects every code except AB.
        assertEquals("AC A1 B 12 AB-1 Z", names(query(new byte[] {2, 'A', 'B', 5, 0}, 0, 100, 0, null, null, false, true)));
        assertEquals("AB AC A1 AB-1", names(query(abAny, 0, 100, 0, null, null, false, false)));
        assertEquals("AB AC A1", names(query(new byte[] {2, 'A', 8, 5, 0}, 0, 100, 0, null, null, false, false)));
        assertEquals("12", names(query(new byte[] {2, 6, 6, 5, 0}, 0, 100, 0, null, null, false, false)));
        assertEquals("B Z", names(query(new byte[] {2, 7, 5, 0}, 0, 100, 0, null, null, false, false)));
        assertEquals("AB AC A1 B 12 AB-1", names(query(new byte[] {3, 'B', 5, 0}, 0, 100, 0, null, null, false, false)));
        assertEquals("B Z", names(query(new byte[] {4, 'B', 5, 0}, 0, 100, 0, null, null, false, false)));

        // Starting from the four matches AB AC A1 AB-1: max 2 keeps the first two, first 2 starts
        // at the second match, min 5 gives nothing, and reverse returns the matches in reverse
        // list order.
        assertEquals("AB AC", names(query(abAny, 0, 2, 0, null, null, false, false)));
        assertEquals("AC A1 AB-1", names(query(abAny, 0, 100, 2, null, null, false, false)));
        assertEquals("", names(query(abAny, 5, 100, 0, null, null, false, false)));
        assertEquals("AB-1 A1 AC AB", names(query(abAny, 0, 100, 0, null, null, true, false)));
        DomainListEntry ac = l.getFirst().getNext();
        // start and end limit the walk to the entries from AC to B, which is two steps on.
        assertEquals("AC A1", names(query(abAny, 0, 100, 0, ac, ac.plus(2, false), false, false)));

        // Under STATE_IGNORE the same "AB" code list also matches AB-1.
        env.setState(DomainEnvironment.STATE_IGNORE);
        assertEquals("AB AB-1", names(query(comp.getCodeList("AB"), 0, 100, 0, null, null, false, false)));
        env.clearState(DomainEnvironment.STATE_IGNORE);

        // With notification on, the query sets attribute 3 of each matched entry to 9. Z, the last
        // entry, matches; AB, the first, does not and stays 0.
        env.setNotify(3, 9);
        env.setState(DomainEnvironment.STATE_NOTIFY);
        query(new byte[] {2, 7, 5, 0}, 0, 100, 0, null, null, false, false);
        assertEquals(9, ((DomainInteger) l.getLast().getAttribute(comp, 3, false)).getValue());
        assertEquals(0, ((DomainInteger) l.getFirst().getAttribute(comp, 3, false)).getValue());
    }

    @Test
    public void bulkCallsOnAQueryResult() {
        for (String s : "AB AC B AB-1".split(" "))
            code(s);
        DomainList l = env.getCurrentList();
        byte[] abAny = {2, 'A', 9, 5, 0};

        // modify40 changes all four A matches to "AB-2" and "AC-2" and returns the last one
        // changed. With the flag true and an empty string, it adds a new "AC" after AC-2 instead
        // of changing it.
        assertEquals("AB-2", query(abAny, 0, 100, 0, null, null, false, false).modify40("2", false).toString());
        assertEquals("AB-2 AC-2 B AB-2", names(l));
        assertEquals("AC", query(new byte[] {2, 'A', 'C', 9, 5, 0}, 0, 100, 0, null, null, false, false)
                .modify40(new DomainString(""), true).toString());
        assertEquals("AB-2 AC-2 AC B AB-2", names(l));

        DomainCodeQuery q = query(new byte[] {2, 'A', 'C', 9, 5, 0}, 0, 100, 0, null, null, false, false);
        ((DomainInteger) q.first().getAttribute(comp, 1, false)).setValue(4);
        // resetAttributes on the result clears the attribute set on its first match, AC-2, which
        // is the second list entry.
        q.resetAttributes();
        assertEquals(0, ((DomainInteger) l.getFirst().getNext().getAttribute(comp, 1, false)).getValue());

        assertEquals(0, query(abAny, 0, 100, 0, null, null, false, false).delete());
        assertEquals("B", names(l));
        // The second delete finds no matches and returns 130, the same value as deleting a code
        // without a value.
        assertEquals(130, query(abAny, 0, 100, 0, null, null, false, false).delete());
    }

    @Test
    public void executeACodesNameAsAFrame() {
        // The component is registered first, so the frame "OnOpen." can be found. "Open.File" with
        // the prefix "On" calls OnOpen_ with the rest "File". "Close" finds no frame and returns
        // false.
        env.registerComponent(comp, null, true);
        DomainString rest = new DomainString();
        Object[] args = {rest};

        assertTrue(code("Open.File").execute(rest, "On", args));
        assertFalse(code("Close").execute(rest, "On", args));
        code("Open.Door");
        // The query on codes starting with O runs Open.File and Open.Door, so "File" is recorded
        // twice in total.
        assertTrue(query(new byte[] {2, 'O', 9, 5, 0}, 0, 100, 0, null, null, false, false).execute(rest, "On", args));
        assertEquals("File File Door", comp.opened.toString().trim());
    }

    @Test
    public void orderArraysAndReferences() throws Exception {
        DomainInteger[] a = new DomainInteger[4];
        int[] values = {13, 2, 31, 4};
        for (int i = 0; i < a.length; i++)
            a[i] = (DomainInteger) new DomainInteger(a, i).setValue(values[i]);

        // The array arguments are a start and a count. Start 1 with count 3 sorts 2, 31, 4 into 2,
        // 4, 31, and 13 stays in slot 0. DVIndex follows the slot each element ends up in.
        DomainOrder.simpleOrder(a, comp, 1, 3, true);
        assertEquals("13 2 4 31", a[0] + " " + a[1] + " " + a[2] + " " + a[3]);
        assertEquals(3, a[3].DVIndex);

        DomainReferenceToInteger ref = new DomainReferenceToInteger(a, 0);
        // The reference form sorts 4 elements from the reference's slot 0 in descending order, and
        // getValue0 then returns the new first element.
        DomainOrder.simpleOrder(ref, comp, 4, false);
        assertEquals("31 13 4 2", a[0] + " " + a[1] + " " + a[2] + " " + a[3]);
        assertSame(a[0], ref.getValue0());

        Method byLastDigit = Comp.class.getMethod("byLastDigit", DomainInteger.class, DomainInteger.class);
        // Sorting by last digit (31→1, 2→2, 13→3, 4→4) gives 31 2 13 4 ascending, and the
        // descending sort over the array gives 4 13 2 31.
        DomainOrder.complexOrder(ref, comp, 4, true, byLastDigit);
        assertEquals("31 2 13 4", a[0] + " " + a[1] + " " + a[2] + " " + a[3]);
        DomainOrder.complexOrder(a, comp, 0, 4, false, byLastDigit);
        assertEquals("4 13 2 31", a[0] + " " + a[1] + " " + a[2] + " " + a[3]);
        assertEquals(0, a[0].DVIndex);

        DomainCode[] codes = {code("B"), code("C"), code("A")};
        DomainOrder.simpleOrder(codes, comp, 0, 3, true);
        assertEquals("A B C", codes[0] + " " + codes[1] + " " + codes[2]);
    }

    @Test
    public void orderCodesByAttribute() throws Exception {
        // The four codes get attribute values A=3, X=12, B=1, C=5. codeOrder relinks the list by
        // those values: ascending gives B A C X and descending gives X C A B.
        int[] values = {3, 12, 1, 5};
        String[] texts = {"A", "X", "B", "C"};
        for (int i = 0; i < values.length; i++)
            attr(code(texts[i]), comp).setValue(values[i]);
        DomainList l = env.getCurrentList();

        DomainOrder.codeOrder(l, comp, 1, true, null);
        assertEquals("B A C X", names(l));
        assertEquals(4, l.count());
        DomainOrder.codeOrder(l, comp, 1, false, null);
        assertEquals("X C A B", names(l));

        Method byLastDigit = Comp.class.getMethod("byLastDigit", DomainInteger.class, DomainInteger.class);
        // The last digits B=1, X=2, A=3, C=5 give B X A C.
        DomainOrder.codeOrder(l, comp, 1, true, byLastDigit);
        assertEquals("B X A C", names(l));

        // Ordering only a query's result still leaves a consistent list of four: three steps from
        // the first entry reach the last, which is at position 4.
        DomainOrder.codeOrder(query(new byte[] {4, 'B', 5, 0}, 0, 100, 0, null, null, false, false), comp, 1, false, null);
        assertEquals("X C B A", names(l));
        assertSame(l.getLast(), l.getFirst().plus(3, false));
        assertEquals(4, l.getLast().toInt());
    }
}
