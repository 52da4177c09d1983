package com.ralmemex.domain.db;

import com.ralmemex.domain.DomainBufferedReader;
import com.ralmemex.domain.DomainEnvironment;
import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.ec.EcQuark;
import com.ralmemex.domain.td.TDFile;
import com.ralmemex.domain.td.TDHandle;
import com.ralmemex.domain.td.TDTag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The resources and the control databases of a run. The database half is a compile skeleton until
 * issue 9.
 * <p>
 * The resources are one TD tree (merge on), read with '=' between tag and value. A tag is found by
 * its "Section/Tag" path, in any case; the earliest source of a tag wins:
 * </p>
 * <ol>
 * <li>the command line, through DBCmdLine.DefaultRules and then the rules of the section CmdLine,
 * and putResource (the component's resource list, Database/Path); these replace the tag;</li>
 * <li>the file named by Database/Rcs (switch -rcs), then the resource file of each registered
 * component, in registration order;</li>
 * <li>the standard files below the program root: site/dvm_user.rcs, site/dvm_site.rcs and
 * kb/dvm.rcs, read once.</li>
 * </ol>
 * <p>
 * The program root is the resource Database/RcsPath (switch -rcspath, or a tag of an earlier
 * source). With no root getProgramPath returns null and no standard file is read; a standard file
 * that does not exist is skipped. Resource files are text in the platform charset, as DBLHandle
 * writes them. A file name is used as given, a relative one from the working directory; a
 * database PATH value may end in ",memload" or ",memmap", split off by resolvePathName.
 * </p>
 */
public final class DBControl {

    public boolean isOpen;

    DBFile[] list;

    private DomainEnvironment env;
    private boolean failOnError;

    private TDFile tdFile = TDFile.open(true);
    private TDHandle tdHandle = new TDHandle();
    private boolean rcsRead, standardRead;
    private EcQuark ecQuark;

    /**
     * @param env the environment, or null
     * @param failOnError throw a DomainException on a file that cannot be read, instead of
     * returning the failure
     */
    public DBControl(DomainEnvironment env, boolean b2, boolean failOnError) {
        this.env = env;
        this.failOnError = failOnError;
        tdHandle.attachFile(tdFile);
    }

    /**
     * Builds the resource tree from the sources in the order written above; may be called again
     * for each component, which then adds its resource file.
     * @param readOnly true when the resources may not be saved by this component; nothing here
     * writes them
     * @param args the command-line arguments, or null
     * @param resourceFile the component's resource file, or null
     * @return true when the resources are read, false when a file or argument failed and
     * failOnError is off
     */
    public boolean openResources(boolean readOnly, String[] args, String resourceFile) {
        boolean ok = putArguments(args);
        String[] value = new String[1];
        if (!rcsRead && getResource("Database/Rcs", value, null)) {
            rcsRead = true;
            ok &= readResources(value[0], true);
        }
        if (resourceFile != null) {
            ok &= readResources(resourceFile, true);
        }
        if (!standardRead && getResource("Database/RcsPath", value, null)) {
            standardRead = true;
            ok &= readResources(getProgramPath("site/", "dvm_user.rcs", false), false)
                    & readResources(getProgramPath("site/", "dvm_site.rcs", false), false)
                    & readResources(getProgramPath("kb/", "dvm.rcs", false), false);
        }
        // again, for the rules the files bring
        ok &= putArguments(args);
        tdHandle.seekToRoot();
        return ok;
    }

    /**
     * Reads one resource file into the tree. A file that does not exist fails only when required.
     */
    private boolean readResources(String path, boolean required) {
        if (!required && !new File(path).exists()) {
            return true;
        }
        tdHandle.seekToRoot();
        int status = openResourceSimple(path, null, tdHandle);
        return status == 0 || failed(status, path);
    }

    private boolean failed(int code, String argument) {
        if (failOnError) {
            throw new DomainException(code, new Object[] {argument});
        }
        return false;
    }

    /**
     * Turns the command-line arguments into tags. An argument no rule matches is left to the
     * program; a repeated switch (MultiArg) adds a tag for each time it is given.
     */
    private boolean putArguments(String[] args) {
        if (args == null) {
            return true;
        }
        List<DBCmdLine> rules = new ArrayList<DBCmdLine>(Arrays.asList(DBCmdLine.DefaultRules));
        if (tdHandle.setPositionToPath("/CmdLine", false, null) == 0) {
            rules.addAll(DBCmdLine.getRules(tdHandle.getSection()));
        }
        Set<String> repeated = new HashSet<String>();
        String[] value = new String[1];
        for (int i = 0; i < args.length;) {
            int taken = 0;
            for (int r = 0; taken == 0 && r < rules.size(); r++) {
                DBCmdLine rule = rules.get(r);
                taken = rule.match(args, i, value);
                if (taken > 0) {
                    // a repeated switch replaces the tags only the first time
                    putResource(rule.tagPathName, value[0], rule.type != DBCmdLine.DbCMD_MultiArg
                            || repeated.add(rule.tagPathName.toUpperCase()));
                }
            }
            if (taken < 0) {
                return failed(DBError.DBERR_CMD_LINE, args[i]);
            }
            i += Math.max(taken, 1);
        }
        return true;
    }

    /**
     * Sets value[0] to the resource section/tag, or to dflt when there is none.
     * @return true when found
     */
    public boolean getVarResource(String section, String tag, String[] value, String dflt) {
        return getResource(section + TDFile.TdPATHDELIMETER + tag, value, dflt);
    }

    /**
     * Sets value[0] to the resource at tagPath, or to dflt when there is none.
     * @return true when found
     */
    public boolean getResource(String tagPath, String[] value, String dflt) {
        TDTag[] tag = new TDTag[1];
        boolean found = tdHandle.findTag(TDFile.TdPATHDELIMETER + tagPath, tag) == 0;
        value[0] = found ? tag[0].getValue() : dflt;
        return found;
    }

    /**
     * Sets the resource at tagPath, creating its sections; it replaces every tag of that name.
     */
    public void putResource(String tagPath, String value) {
        putResource(tagPath, value, true);
    }

    private void putResource(String tagPath, String value, boolean replace) {
        DomainString name = new DomainString();
        TDTag[] tag = new TDTag[1];
        tdHandle.setPositionToPath(TDFile.TdPATHDELIMETER + tagPath, true, name);
        while (replace && tdHandle.findTag(name.toString(), tag) == 0) {
            tdHandle.deleteTag();
        }
        tdHandle.newTag(name.toString(), value, tag);
    }

    /**
     * Parses the resource file path into handle, from its current section.
     * @param application the application whose &lt;@APP&gt; blocks are kept, in upper case, or null
     * @return 0, DBERR_OPEN_RESOURCE when the file cannot be read, or DBERR_PARSE_RESOURCE
     */
    public int openResourceSimple(String path, String application, TDHandle handle) {
        if (path == null) {
            return DBError.DBERR_OPEN_RESOURCE;
        }
        try (Reader reader = new DomainBufferedReader(new FileReader(path))) {
            int status = handle.parse(reader, null, TDHandle.TdP_TAGDELIMETER, application);
            // the parse ends with 102 at the end of the file
            return status == 102 ? 0 : DBError.DBERR_PARSE_RESOURCE;
        } catch (FileNotFoundException e) {
            return DBError.DBERR_OPEN_RESOURCE;
        } catch (IOException e) {
            return DBError.DBERR_PARSE_RESOURCE;
        }
    }

    /**
     * @return the handle on the resource tree that callers share and move
     */
    public TDHandle getTDHandle() {
        return tdHandle;
    }

    public TDFile getTDFile() {
        return tdFile;
    }

    /**
     * @return root + subdir + name below the program root, or null when there is no root
     */
    public String getProgramPath(String subdir, String name, boolean b) {
        String[] root = new String[1];
        if (!getResource("Database/RcsPath", root, null)) {
            return null;
        }
        return new File(root[0], subdir + name).getPath();
    }

    /**
     * @param resource true for a resource file name, which stays bare for DBLHandle's standard names
     * @param arg when not null, receives the option after the last ',' (memload or memmap), or null
     * @return the file name
     */
    public String resolvePathName(String name, boolean resource, String[] arg) {
        if (arg != null) {
            int comma = name.lastIndexOf(',');
            arg[0] = comma < 0 ? null : name.substring(comma + 1).trim();
            name = comma < 0 ? name : name.substring(0, comma).trim();
        }
        return name;
    }

    /**
     * @return the environment, or null
     */
    public DomainEnvironment getEnv() {
        return env;
    }

    /**
     * @return the quark table shared by the links of this run, or null before the first
     */
    public EcQuark getEcQuark() {
        return ecQuark;
    }

    public void setEcQuark(EcQuark quark) {
        ecQuark = quark;
    }

    public int open() {
        throw new UnsupportedOperationException("issue 9");
    }

    public void close() {
        throw new UnsupportedOperationException("issue 9");
    }

    public void sharedClose() {
        throw new UnsupportedOperationException("issue 9");
    }

    public void sharedOpen() {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getErrorCode() {
        throw new UnsupportedOperationException("issue 9");
    }

    public void setErrorCode(int code) {
        throw new UnsupportedOperationException("issue 9");
    }

    public int DbFileMapfp(int fd) {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getFrame(DBHandle h) {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getGateway(String name, DBHandle frame, String x, int mode) {
        throw new UnsupportedOperationException("issue 9");
    }

    public DBFile getFile(int fd) {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getMemMapped() {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getMemLoad() {
        throw new UnsupportedOperationException("issue 9");
    }

    public int getTblCachePages() {
        throw new UnsupportedOperationException("issue 9");
    }
}
