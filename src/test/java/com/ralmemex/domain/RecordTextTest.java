/*
 * Parses record text of the form {field,field,...} into generated record classes and prints it
 * back. Every set reports its outcome through env.LastError, which is zero on success. The leading
 * columns of each record are references with no text form, so comparisons drop them with
 * afterReference.
 */
package com.ralmemex.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordTextTest {

    private final DomainEnvironment env = new DomainEnvironment(new String[0]);

    /** The record text after its leading reference column, which has no text form. */
    private static String afterReference(Object record, int references) {
        // Keeps the text after the given number of commas; for example, {R,"a",7} with one
        // reference gives "a",7}.
        String s = record.toString();
        for (int i = 0; i < references; i++) {
            s = s.substring(s.indexOf(',') + 1);
        }
        return s;
    }

    @Test
    public void recordTextIntoCompositesAndBack() {
        _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC m = new _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC(env);
        // A quoted field may hold escaped quotes and a comma; the printed form below writes the
        // inner quotes without backslashes.
        m.setValue(env, "{,\"say \\\"hi\\\", then go\",42}");
        assertEquals(0, env.LastError.getValue());
        assertEquals("say \"hi\", then go", m._1_X.toString());
        assertEquals("\"say \"hi\", then go\",42}", afterReference(m, 1));
        // Text after a NUL character does not cause an error.
        m.setValue(env, "{,x,7}\0{,y");
        assertEquals(0, env.LastError.getValue());

        _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG n = new _NAQE6FVL2F4WI3FIZRJEUJXZKGB3B2MG(env);
        // This record starts with four reference columns, all left blank.
        n.setValue(env, "{ , , , ,1,2,3,4,5,20240101,20241231}");
        assertEquals(0, env.LastError.getValue());
        assertEquals("1,2,3,4,5,20240101,20241231}", afterReference(n, 4));

        _YI7KOT2CZZRIVFYC57G434UE6J34RWUS y = new _YI7KOT2CZZRIVFYC57G434UE6J34RWUS(env);
        // Unquoted strings come back quoted, and an empty string field prints as "".
        y.setValue(env, "{,a,7,\"b c\",,1010101}");
        assertEquals(0, env.LastError.getValue());
        assertEquals("\"a\",7,\"b c\",\"\",1010101}", afterReference(y, 1));
        _YI7KOT2CZZRIVFYC57G434UE6J34RWUS copy = new _YI7KOT2CZZRIVFYC57G434UE6J34RWUS(env);
        // The reference column is blanked so the printed text can be parsed again; the fields
        // after it survive the round trip unchanged.
        copy.setValue(env, y.toString().replaceFirst("\\{[^,]*,", "{,"));
        assertEquals(afterReference(y, 1), afterReference(copy, 1));
    }

    @Test
    public void badRecordTextGivesItsErrors() {
        _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC m = new _5MBECVXHKOGWQXMQDYSJLLUSESS7IUNC(env);
        // Both an extra field and letters in a numeric field give ERROR_PSTRUCT.
        m.setValue(env, "{,x,1,2}");
        assertEquals(DomainEnvironment.ERROR_PSTRUCT, env.LastError.getValue());
        m.setValue(env, "{,x,abc}");
        assertEquals(DomainEnvironment.ERROR_PSTRUCT, env.LastError.getValue());
    }
}
