package com.ralmemex.domain;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * This class provides utility methods for getting attributes of a java classes
 * (its name, its paramater types of constructors etc.) of current java VM.
 */
public class DomainClassBrowser {

    /** This class filter looks only for java class files. */
    static class ClassFilter implements FilenameFilter {

        /** Tests if a specified file shall be included in a file list.
         * @param dir The directory in which the file was found.
         * @param name This file name.
         * @return <code>true</code> if and only if the name should be included in
         *         the file list, <code>false</code> otherwise.
         */
        public boolean accept(File dir, String name) {
            // The match is case-sensitive and checks only the suffix.
            return (name.endsWith(".class"));
        }
    } // class ClassFilter

    /** This class filter looks only for sub directories. */
    static class PkgFilter implements FilenameFilter {

        /** Tests if a specified file shall be included in a file list.
         * @param dir The directory in which the file was found.
         * @param name This file name.
         * @return <code>true</code> if and only if the name should be included in
         *         the file list, <code>false</code> otherwise.
         */
        public boolean accept(File dir, String name) {
            // Each name is resolved against the directory it was found in, so the test applies to
            // that entry and not to the working directory.
            String dirName = dir + File.separator + name;
            return (new File(dirName).isDirectory());
        }
    } // class PkgFilter

    /** Class filter instance for mmbers of this class. */
    private ClassFilter classFilter = new ClassFilter();

    /** Package filter instance for mmbers of this class. */
    private PkgFilter pkgFilter = new PkgFilter();

/**
     * Tests which entry of the given class path contains the given java class.
     * @param classpath The class path (entries separated with
     *        <code>File.pathSeparator</code>).
     * @param className The full qualified name of the java class to search for.
     * @return The position of archive (string separated with
     *         <code>File.pathSeparator</code>) in which the given java class has
     *         been found or <code>-1</code> if no such class has been found.
     */
    public int getIndexInClasspath(String classpath, String className) {
        int pos = 0;
        // Empty entries are skipped by the tokenizer, so positions count only non-empty entries.
        StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
        while (st.hasMoreTokens()) {
            String path = st.nextToken();
            File file = new File(path);
            // The search starts with an empty package prefix at each classpath entry's root.
            if (containsClass("", file, className))
                return pos;
            pos++;
        }
        return -1;
    } // getIndexInClasspath()

    /**
     * Tests if the given archive file contains the given java class.
     * @param root The name of the root package of current searched file.
     * @param file The file (usually directory or jar archive) to search for
     *        this java class.
     * @param className The full qualified name of the java class to search for.
     * @return <code>true</code> if the file contains given class,
     *         <code>false</code> otherwise.
     */
    private boolean containsClass(String root, File file, String className) {
        if (file.isDirectory()) {
            String[] files = file.list(classFilter);
            // The sort is needed because binarySearch gives undefined results on an unsorted
            // array.
            Arrays.sort(files);
            // Check given file list for occurrance: the class name less the package prefix root,
            // plus ".class", is the file name
            if (className.startsWith(root)
                && Arrays.binarySearch(files, className.substring(root.length()) + ".class") >= 0) {
                return true;
            }
            // Check sub-directories
            File[] dirs = file.listFiles(pkgFilter);
            // Subdirectories are searched depth first, and the first match ends the search.
            for (int i = 0; i < dirs.length; i++) {
                boolean found = containsClass(
                    root + dirs[i].getName() + ".",
                    dirs[i],
                    className);
                if (found)
                    return found;
            }
        }
        else if (file.getName().endsWith(".jar") || file.getName().endsWith(".zip")) {
            try {
                String[] files = getClasses(file);
                Arrays.sort(files);
                // Archive entries are dotted paths ending in ".class", so a dotted class name plus
                // the suffix matches them.
                int pos = Arrays.binarySearch(files, className + ".class");
                if (pos < 0)
                    return false;
                else
                    return true;
            }
            catch (ZipException zipEx) {
                // An unreadable archive counts as not containing the class, and the search moves
                // on to the next entry.
                System.err.println(zipEx.getMessage());
                return false;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    } // containsClass()

    /**
     * Retrieves from given components objects or from jar file represented
     * by given path name the given public method.
     * @param components The components array to be investigated before
     *        the classpath components.
     * @param classpath The path name of jar or directory to search for
     *        this method.
     * @param methodName The name of method to search for.
     * @param paramSig The signature of parameters expected by this method.
     *        String tokens separated by ';' indicate class names.
     * @return The findind class' name or <code>null</code> if no such method
     *         has been found.
     */
    public String getComponentName(
            String[] components,
            String classpath,
            String methodName,
            String paramSig) {
        return getComponentName(
            components,
            classpath,
            methodName,
            paramSig,
            new int[]{-1});
    } // getComponentName()

    /**
     * Retrieves from given components objects or from jar file represented
     * by given path name the given public method.
     * @param components The components array to be investigated before
     *        the classpath components.
     * @param classpath The path name of jar to search for this method.
     * @param methodName The name of method to search for.
     * @param paramSig The signature of parameters expected by this method.
     * @param pos The container of position of the returning object
     *        (in components or in Class Path, whichever first greater
     *        than -1) in which the given method has been found or -1
     *        if no such method has been found.
     * @return The findind class' name or <code>null</code> if no such method
     *         has been found.
     */
    public String getComponentName(
            String[] components,
            String classpath,
            String methodName,
            String paramSig,
            int[] pos) {
        Class cls;
        int i;
        // Build up parameter type array from given signature
        Class[] paramTypes = getParamTypes(paramSig);
        // Search in component list for the given function
        if (components != null)
            for (i = 0; i < components.length; i++) {
                try {
                    // Any failure, whether the class is missing or has no matching public method,
                    // silently moves on to the next component.
                    cls = Class.forName(components[i]);
                    cls.getMethod(methodName, paramTypes);
                    // pos[0] is written only on success, so it keeps its earlier value when
                    // nothing is found.
                    pos[0] = i;
                    return components[i];
                } catch (Exception e) {
                }
        }
        // The classpath is searched only when no listed component has the method.
        return getClassName(classpath, methodName, paramTypes, pos);
    } // getComponentName()

    /**
     * Retrieves from given class path (jar names or directories) the given
     * public method.
     * @param classpath The path name of jar
     *        to search for this method.
     * @param methodName The name of method to search for.
     * @param paramTypes The parameter types of method to retrieve.
     * @param pos The container of position of the returning object
     *        in the class path in which the given method
     *        has been found or -1 if no such method has been found.
     * @return The name of the class found or <code>null</code>.
     */
    private String getClassName(
            String classpath,
            String methodName,
            Class[] paramTypes,
            int[] pos) {
        String compName = null;
        // Search in class path list for the given method
        int count = 0;
        StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
        while (st.hasMoreTokens()) {
            String path = st.nextToken();
            File file = new File(path);
            // Each classpath entry starts a fresh search with an empty package prefix.
            compName = getClassName("", file, methodName, paramTypes);
            if (compName != null) {
                pos[0] = count;
                break;
            }
            count++;
        }
        return compName;
    } // getClassName()

    /**
     * Retrieves given public method from given archive file.
     * @param root The name of the root package of current searched file.
     * @param file The file (usually directory or jar archive) to search for
     *        a java class containing this method.
     * @param methodName The name of method to search for.
     * @param paramTypes The parameter types of method to retrieve.
     * @return The java class name containing the given method
     *         or <code>null</code> if no such class has been found.
     */
    private String getClassName(String root, File file,
                                String methodName, Class[] paramTypes) {
        if (file.isDirectory()) {
            // Test in file list for the given method
            String[] files = file.list(classFilter);
            String compName = inspectFiles(
                root, files, methodName, paramTypes);
            if (compName != null)
                return compName;
            // Find in sub-directories for the given method
            File[] dirs = file.listFiles(pkgFilter);
            for (int i = 0; i < dirs.length; i++) {
                compName = getClassName(
                    root + dirs[i].getName() + ".",
                    dirs[i], methodName, paramTypes);
                if (compName != null)
                    return compName;
            }
        }
        else if (file.getName().endsWith(".jar") || file.getName().endsWith(".zip")) {
            try {
                String[] files = getClasses(file);
                for (int i = 0; i < files.length; i++) {
                    // Archive names are already dotted, so the name without ".class" can be passed
                    // straight to Class.forName.
                    if (files[i].endsWith(".class")) {
                        String name = files[i].substring(0, files[i].lastIndexOf(".class"));
                        if (containsMethod(name, methodName, paramTypes))
                            return name;
                    }
                }
            }
            catch (ZipException zipEx) {
                System.err.println(zipEx.getMessage());
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    } // getClassName()

    /**
     * Inspect file list for the first class file in which the given
     * method has been found.
     * @param parent The parent package name of the inspecting files.
     * @param files The class files of a package to search for
     *        the given method (class name returned includes parent name).
     * @param methodName The name of method to search for.
     * @param paramTypes The parameter types of method to retrieve.
     * @return The java class name (prefixed with given parent name)
     *         containing the given method or <code>null</code> if no
     *         such class has been found.
     */
    private static String inspectFiles(String parent, String[] files,
                                       String methodName, Class[] paramTypes) {
        for (int i = 0; i < files.length; i++) {
            // The class name is the package prefix plus the file name without ".class".
            String name = parent + files[i].substring(0, files[i].lastIndexOf(".class"));
            if (containsMethod(name, methodName, paramTypes))
                return name;
        }
        return null;
    } // inspectFiles()

    /**
     * Transfers given parameter signature (string tokens separated by ';')
     * to an array of java class representing the given types (types may be
     * specified as array of this class which must be indicated with
     * <code>"[]"</code> appended to class name). Types whose class cannot
     * be found are skipped.
     * @param paramSig The parameter signature string.
     * @return The array of parameter types.
     */
    private static Class[] getParamTypes(String paramSig) {
        List paramList = new ArrayList();
        StringTokenizer st = new StringTokenizer(paramSig, ";");
        while (st.hasMoreTokens()) {
            try {
                String token = st.nextToken();
                // Check for array of class type
                int arrayDim = 0;
                // The condition is > 0 rather than >= 0, so a token starting with "[]" counts no
                // dimensions.
                for (int index = 0;
                     (index = token.indexOf("[]", index)) > 0;
                     index++)
                    arrayDim++;
                // Transform the class type array notation
                // from <classname>"[]" to "["*"L"<classname>";".
                if (arrayDim > 0) {
                    StringBuffer buffer = new StringBuffer();
                    while (arrayDim-- > 0)
                        buffer.append("[");
                    buffer.append("L");
                    // Only object element types fit this form. Primitive arrays such as "int[]"
                    // become "[Lint;", which fails to load and is skipped.
                    buffer.append(token.substring(0, token.indexOf("[]")));
                    buffer.append(";");
                    token = buffer.toString();
                }
                // Plain primitive names such as "int" fail in Class.forName and are dropped, which
                // shortens the parameter list.
                paramList.add(Class.forName(token));
            } catch (ClassNotFoundException e) {}
        }
        Class[] paramTypes = new Class[paramList.size()];
        for (int i = 0; i < paramList.size(); i++)
            paramTypes[i] = (Class) paramList.get(i);
        return paramTypes;
    } // getParamTypes()

    /**
     * Find all file names of given archive (zip or jar only).
     * @param archiveName The archive file to search for.
     * @return Array of file names as relative path.
     */
    private static String[] getClasses(File archiveName) throws IOException {
        File file;
        ZipEntry ze;
        ZipFile zf;
        String str, parent;
        Vector vName     = new Vector();
        // A null archive returns null, and callers that sort the result would then throw.
        if (archiveName == null)
            return null;
        file = archiveName;
        try {
            zf = new ZipFile(file);
        }
        catch (ZipException zipEx) {
            // The rethrown message adds the file path, but only the message of the cause is kept.
            throw new ZipException(zipEx.getMessage()
                + " (Filename: '"
                + file.getPath() + "')");
        }
        ze = null;
        try {
            for (Enumeration e = zf.entries(); e.hasMoreElements(); ) {
                // Entry names use '/'. Converting through File and File.separatorChar yields dotted
                // names only where the separator is '/'.
                str = e.nextElement().toString();
                File f = new File(str);
                ze = zf.getEntry(str);
                if (!ze.isDirectory()) {
                    parent = (f.getParent() != null) ?
                             f.getParent() + "." :
                             "";
                    vName.addElement(
                        parent.replace(File.separatorChar, '.') +
                        f.getName());
                }
            }
        }
        finally {
            // Closed also when reading the entries throws.
            zf.close();
        }
        String[] classRecs = new String[vName.size()];
        for (int i = 0; i < vName.size(); i++)
            classRecs[i] = (String) vName.elementAt(i);
        return classRecs;
    } // getClasses()

    /**
     * Test if given public method belongs to java class of given name.
     * @param name The java class name to be tested for given method.
     * @param methodName The name of method to search for.
     * @param paramTypes The parameter types of method to retrieve.
     * @return <code>true</code> if the method parameter list matches the given
     *         one, <code>false</code> otherwise.
     */
    private static boolean containsMethod(String name,
                                          String methodName,
                                          Class[] paramTypes) {
        boolean found = false;
        try {
            Class cls = Class.forName(name);
            // getMethod finds only public methods, including inherited ones. Any failure counts as
            // not found.
            cls.getMethod(methodName, paramTypes);
            found = true;
        } catch (Exception e) { // ignore
        }
        return found;
    } // containsMethod()

    /**
     * Retrieves the public constructor of given class which has the longest
     * parameter list whose parameters (except the first one) are all
     * DomainComponent types.
     * @param className The java class name to be tested.
     * @return The parameter signature of the constructor found
     *         or <code>null</code> if no such constructor has been found.
     */
    public String getConstructorParamTypes(String className) {
        try {
            boolean found = true;
            Class cls = Class.forName(className);
            Class compClass = Class.forName("com.ralmemex.domain.DomainComponent");
            Constructor c = null;
            Constructor[] ctrs = cls.getConstructors();
            for (int i = 0; i < ctrs.length; i++) {
                // A constructor is considered only if it has more parameters than the best so far,
                // so on a tie the earlier one in reflection order wins.
                if ((c == null)
                        || (ctrs[i].getParameterTypes().length
                        > c.getParameterTypes().length)) {
                    found = true;
                    // The first parameter is never checked, so any type is accepted in that
                    // position.
                    for (int j = 1; j < ctrs[i].getParameterTypes().length; j++) {
                        if (!compClass.isAssignableFrom(ctrs[i].getParameterTypes()[j])) {
                            found = false;
                            break;
                        }
                        found = true;
                    }
                    if (found)
                        c = ctrs[i];
                }
            }
            // If no constructor qualifies, c stays null. The resulting exception is printed and
            // null is returned.
            String name = c.toString();
            // The signature text between the parentheses is returned as the constructor's toString
            // renders it.
            return name.substring(name.indexOf('(') + 1, name.lastIndexOf(')'));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    } // getConstructorParamTypes()

} // class DomainClassBrowser
