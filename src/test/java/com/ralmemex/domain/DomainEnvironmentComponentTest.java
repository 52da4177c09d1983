/*
 * Registers components with an environment and calls their methods as named frames by reflection.
 * Each component gives its frame indexes as byte arrays built by index(), and a frame name such as
 * Say.Hello reaches the method whose name has the dot turned into an underscore. Registering with
 * a resource file makes its Kernel and Interface entries the environment's formats and files,
 * while formats the file does not set keep their defaults. The tests also cover a missing gateway,
 * an argument of the wrong type, an exception thrown inside a frame, and interface files that open
 * or fail to open.
 */
package com.ralmemex.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DomainEnvironmentComponentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A frame index holding the one name key, leaf 0. */
    static byte[] index(String key) {
        // Layout for a key of n bytes is n + 5 bytes: 0, 2, the key, 3, 0, 0; for Colour that
        // gives 11 bytes. The key must take one byte per character, or the copy length and the
        // position of the 3 do not match its bytes.
        byte[] cl = new byte[key.length() + 5];
        cl[1] = 2;
        System.arraycopy(key.getBytes(), 0, cl, 2, key.length());
        cl[key.length() + 2] = 3;
        return cl;
    }

    /** A component as generated code hands it in. */
    public static class Greeter extends DomainComponent {
        public Greeter(DomainEnvironment env) {
            super(env);
        }
        public String getSignature() {
            return "SIG";
        }
        /**
         * Every key gets a fresh DomainInteger.
         */
        public Object newAttributeInstance(int key) {
            return new DomainInteger();
        }
        public byte[] getGatewayFrameIndex() {
            return index("Say.Hello");
        }
        public byte[] getAttributeFrameIndex() {
            return index("Colour");
        }
        public byte[] getCodeListFrameIndex() {
            return null;
        }
        /**
         * Reached by the frame names Say.Hello and Say_Hello alike, as the calls below show.
         */
        public String Say_Hello(DomainString who) {
            return "Hello " + who;
        }
        /**
         * Joins the first and third arguments; the second is accepted only so that the parameter
         * types match.
         */
        public String Colour(DomainString a, DomainInteger b, Object c) {
            return a + "/" + c;
        }
        public String Fail(DomainString s) {
            // The message checked below shows code 1284 filled in with the argument.
            throw new DomainException(1284, new Object[] {s.toString()});
        }
    }

    /** A second component, whose gateway takes the rest of the name. */
    public static class Opener extends Greeter {
        public Opener(DomainEnvironment env) {
            super(env);
        }
        /**
         * The key ends in a dot, so a frame such as Open.File reaches Open_ and the text after the
         * dot is handed back through the rest argument.
         */
        public byte[] getGatewayFrameIndex() {
            return index("Open.");
        }
        public String Open_(DomainString rest) {
            return "open " + rest;
        }
    }

    /**
     * Writes the text to a file of that name in the temporary folder, replacing any earlier one,
     * and returns its path.
     */
    private String write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f.getPath();
    }

    @Test
    public void registerAndExecuteFrames() throws IOException {
        String rcs = write("app.rcs", "<Kernel>\nShortDateDisplay = %d.%m.%Y\n<END>\n<Interface>\nDateIn = %Y%m%d\n<END>\n");
        // The -g argument shows up later as the resource Kernel/Gateway.
        DomainEnvironment env = new DomainEnvironment(new String[] {"-g", "Say.Hello"});
        Greeter greeter = new Greeter(env);
        String[] resources = {"Database/Path", "x.ctl"};
        // The resource list is kept by reference, which assertSame below checks, so changing the
        // array later changes the component's list.
        env.registerComponent(greeter, resources, true, rcs);
        Opener opener = new Opener(env);
        // Registered without a resource file, so the formats read from app.rcs stay in force.
        env.registerComponent(opener, null, false);
        assertEquals("%d.%m.%Y", env.getShortDateFormat());
        assertEquals("%Y%m%d", env.getDateInFormat());
        // The long date and both currency formats are not in app.rcs, so these are the defaults.
        assertEquals("%d %B %Y", env.getLongDateFormat());
        assertEquals("%n", env.getShortCurrencyFormat());
        assertEquals("%i", env.getLongCurrencyFormat());
        assertEquals("%m%d%Y", env.getDateOutFormat());
        String[] value = new String[1];
        env.getDBControl().getResource("Database/Path", value, null);
        assertEquals("x.ctl", value[0]);
        env.getDBControl().getResource("Kernel/Gateway", value, null);
        assertEquals("Say.Hello", value[0]);
        assertSame(resources, greeter._resourceList);
        // The second component registered gets class id 1.
        assertEquals(1, opener.getClassID());

        DomainString who = new DomainString("you");
        assertEquals("Hello you", env.executeGatewayFrame("Say.Hello", new Object[] {who}, false, null));
        assertEquals("Hello you", env.executeGatewayFrame("Say_Hello", new Object[] {who}, false, null));
        DomainString rest = new DomainString();
        // The rest argument is both in the argument array and passed as the out value, and after
        // the call it holds File, giving open File.
        assertEquals("open File", env.executeExecuteFrame("Open.File", new Object[] {rest}, rest, null));
        assertEquals("a/c", env.executeAttributeFrame("Colour", new Object[] {new DomainString("a"), new DomainInteger(), "c"}, null, false, false, null));
        assertEquals("Hello you", env.getComponentMethod("Say.Hello", new Class[] {DomainString.class}, false).invoke(new Object[] {who}));

        // a missing gateway
        Object[] globals = new Object[3];
        // Fills the array with the environment's globals; slot 2 is read below as the last error.
        env.getGlobalVariables(globals);
        // With true, a missing gateway gives the default value, here none, and records
        // ERROR_NOFRAME instead of throwing.
        assertEquals("none", env.executeGatewayFrame("Say.Bye", new Object[] {who}, true, "none"));
        assertEquals(DomainEnvironment.ERROR_NOFRAME, ((DomainInteger) globals[2]).getValue());
        try {
            env.executeGatewayFrame("Say.Bye", new Object[] {who}, false, null);
            fail();
        } catch (DomainException e) {
            // The message names the frame with its dot already turned into an underscore.
            assertEquals("Gateway not found: Say_Bye", e.getMessage());
        }
        try {
            // A plain String does not match the DomainString parameter, so the lookup fails as not
            // found instead of converting the argument.
            env.executeGatewayFrame("Say.Hello", new Object[] {"you"}, false, null);
            fail();
        } catch (DomainException e) {
            assertEquals("Gateway not found: Say_Hello", e.getMessage());
        }
        try {
            // The DomainException thrown inside Fail reaches the caller with Fail's own message.
            env.getComponentMethod("Fail", new Class[] {DomainString.class}, false).invoke(new Object[] {who});
            fail();
        } catch (DomainException e) {
            assertEquals("504--Gateway you not found", e.getMessage());
        }
        // With true, a method that does not exist still gives a callable whose invoke returns
        // null.
        assertNull(env.getComponentMethod("Nope", new Class[0], true).invoke(new Object[0]));
    }

    @Test
    public void inputAndOutputCursors() throws IOException {
        String in = write("in.txt", "line 1\n");
        String out = new File(tmp.getRoot(), "out.txt").getPath();
        String rcs = write("app.rcs", "<Interface>\nFileIn = " + in + "\nFileOut = " + out + "\n<END>\n");
        DomainEnvironment env = new DomainEnvironment(new String[0]);
        env.registerComponent(new Greeter(env), null, true, rcs);
        DomainCursor input = env.getInputCursor();
        // The input cursor is made once and the same object is returned on later calls.
        assertSame(input, env.getInputCursor());
        assertNotNull(input.getIeFile());
        assertNotNull(env.getOutputCursor().getIeFile());
        // Asking for the output cursor creates the FileOut file.
        assertTrue(new File(out).exists());

        env = new DomainEnvironment(new String[0]);
        // FileIn names a file that does not exist; registration still succeeds and the error
        // appears only when the input cursor is asked for.
        env.registerComponent(new Greeter(env), null, true, write("bad.rcs", "<Interface>\nFileIn = " + out + ".none\n<END>\n"));
        try {
            env.getInputCursor();
            fail();
        } catch (DomainException e) {
            assertTrue(e.getMessage().startsWith("Cannot open interface file " + out + ".none"));
        }
    }
}
