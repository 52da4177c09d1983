/*
 * Checks a class browser that finds classes and methods on a classpath string and among listed
 * component classes. The test copies real class files of the build into a jar and into a package
 * folder, then joins the two with the platform path separator. Each lookup answers with the
 * position of the entry that held the class: 0 for the jar and 1 for the folder. Method lookups
 * match a method name and a semicolon-separated list of parameter type names, and report the
 * position through a one-element int array.
 */
package com.ralmemex.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The class browser over a classpath of a jar and a directory, each holding one class file of the
 * build, and over a list of components.
 */
public class DomainClassBrowserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A component whose longest constructor takes the environment and components. */
    public static class Comp extends DomainComponent {
        /**
         * Three constructors of different length give the browser a choice when it reports
         * constructor parameter types.
         */
        public Comp(DomainEnvironment env) { super(env); }
        public Comp(DomainEnvironment env, Comp other) { super(env); }
        public Comp(DomainEnvironment env, String name, Comp other) { super(env); }
        public String getSignature() { return ""; }
        public Object newAttributeInstance(int key) { return null; }
        public byte[] getGatewayFrameIndex() { return null; }
        public byte[] getAttributeFrameIndex() { return null; }
        public byte[] getCodeListFrameIndex() { return null; }
        public void run(DomainString[] args, String name) { }
    }

    /**
     * Reads the compiled bytes of a class from the resource beside it, named by the text after the
     * last dot; getResourceAsStream gives null when no such resource exists, and the read then
     * fails.
     */
    private static byte[] classFile(Class cls) throws Exception {
        String name = cls.getName();
        try (InputStream in = cls.getResourceAsStream(name.substring(name.lastIndexOf('.') + 1) + ".class")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void findsClassesAndMethodsInClasspath() throws Exception {
        String pkg = "com/ralmemex/domain/";
        File jar = tmp.newFile("lib.jar");
        // The entry name uses the package path with slashes, which is how a class is stored in a
        // jar for lookup by its dotted name.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(pkg + "DomainBufferedReader.class"));
            out.write(classFile(DomainBufferedReader.class));
        }
        File dir = tmp.newFolder("classes");
        File pkgDir = new File(dir, pkg);
        pkgDir.mkdirs();
        Files.write(new File(pkgDir, "DomainClassBrowser.class").toPath(), classFile(DomainClassBrowser.class));
        // The order of the two entries here fixes the positions 0 and 1 checked below.
        String classpath = jar + File.pathSeparator + dir;

        DomainClassBrowser browser = new DomainClassBrowser();
        assertEquals(0, browser.getIndexInClasspath(classpath, "com.ralmemex.domain.DomainBufferedReader"));
        assertEquals(1, browser.getIndexInClasspath(classpath, "com.ralmemex.domain.DomainClassBrowser"));
        // DomainDate is part of the build running this test but is in neither entry, so the
        // browser searches only the classpath it is given.
        assertEquals(-1, browser.getIndexInClasspath(classpath, "com.ralmemex.domain.DomainDate"));
        // A file name with a .class ending is not taken as a class name.
        assertEquals(-1, browser.getIndexInClasspath(classpath, "DomainClassBrowser.class"));

        // The lookup writes the position it found into pos[0], which starts at -1.
        int[] pos = {-1};
        // Array parameters are written with [] after the type, and the types are separated by
        // semicolons without spaces.
        assertEquals("com.ralmemex.domain.DomainClassBrowser", browser.getComponentName(null, classpath,
            "getComponentName", "java.lang.String[];java.lang.String;java.lang.String;java.lang.String", pos));
        assertEquals(1, pos[0]);
        assertEquals("com.ralmemex.domain.DomainBufferedReader",
            browser.getComponentName(null, classpath, "readLine", "", pos));
        assertEquals(0, pos[0]);
        // This overload takes no position array; a readLine with one String parameter is not
        // found, so the answer is null.
        assertNull(browser.getComponentName(null, classpath, "readLine", "java.lang.String"));
        // The listed components come before the classpath
        String[] comps = {"com.ralmemex.domain.Missing", Comp.class.getName()};
        assertEquals(Comp.class.getName(), browser.getComponentName(comps, classpath, "run",
            "com.ralmemex.domain.DomainString[];java.lang.String", pos));
        // Comp is in neither classpath entry and sits at position 1 of the component list, which
        // is the position reported.
        assertEquals(1, pos[0]);
    }

    @Test
    public void constructorParamTypes() {
        // Comp.class.getName() gives the binary name with a $ before Comp; the types are joined by
        // a comma with no spaces.
        assertEquals("com.ralmemex.domain.DomainEnvironment," + Comp.class.getName(),
            new DomainClassBrowser().getConstructorParamTypes(Comp.class.getName()));
    }
}
