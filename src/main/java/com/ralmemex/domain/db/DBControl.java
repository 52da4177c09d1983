package com.ralmemex.domain.db;

import com.ralmemex.domain.DomainBufferedReader;
import com.ralmemex.domain.DomainEnvironment;
import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.ec.EcQuark;
import com.ralmemex.domain.td.TDFile;
import com.ralmemex.domain.td.TDHandle;
import com.ralmemex.domain.td.TDSection;
import com.ralmemex.domain.td.TDTag;
import com.ralmemex.domain.td.TDUtils;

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
 * The resources and the control databases of a run.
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
 * The standard files are read at the first registration that knows the program root, so a
 * component registered after it adds its resource file after them, and their tags win over its
 * own.
 * </p>
 * <p>
 * The program root is the resource Database/RcsPath (switch -rcspath, or a tag of an earlier
 * source). With no root getProgramPath returns null and no standard file is read; a standard file
 * that does not exist is skipped. Resource files are text in the platform charset, as DBLHandle
 * writes them. A file name is used as given, a relative one from the working directory; a
 * database PATH value may end in ",memload" or ",memmap", split off by resolvePathName.
 * </p>
 * <p>
 * The control databases (format: LEHandle) are the files the PATH tags of the resources name, in
 * any section (TDSection.fileCount/fileListBuild): list[1..n], depth first; list[0] stays null,
 * the file number of no frame. A section's userData is the first of its files, which are chained
 * through DBFile.sibling. The resources Database/MemLoad, Database/MemMap and Database/CachePages
 * choose the in-memory modes (see their getters). A gateway, the first section of an absolute
 * path, is found in the map frames of the open files.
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
    private int errorCode;

    /**
     * @param env the environment, or null
     * @param failOnError throw a DomainException on a file that cannot be read, instead of
     * returning the failure
     */
    public DBControl(DomainEnvironment env, boolean b2, boolean failOnError) {
        this.env = env;
        this.failOnError = failOnError;
        // Every lookup and change of the resource tree goes through this one handle on tdFile.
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
        // Arguments go first, so their tags, such as Database/Rcs and Database/RcsPath, are in the
        // tree before files are looked up, and they replace any earlier tag.
        boolean ok = putArguments(args);
        String[] value = new String[1];
        // The -rcs file is read at most once over all calls; it is required, so a missing file
        // fails.
        if (!rcsRead && getResource("Database/Rcs", value, null)) {
            rcsRead = true;
            ok &= readResources(value[0], true);
        }
        if (resourceFile != null) {
            ok &= readResources(resourceFile, true);
        }
        // The standard files are read once, at the first call that knows the root; value serves
        // only as an out parameter here.
        if (!standardRead && getResource("Database/RcsPath", value, null)) {
            standardRead = true;
            // The non-short-circuit '&' makes all three files be tried even when one fails, in the
            // order user, site, kb.
            ok &= readResources(getProgramPath("site/", "dvm_user.rcs", false), false)
                    & readResources(getProgramPath("site/", "dvm_site.rcs", false), false)
                    & readResources(getProgramPath("kb/", "dvm.rcs", false), false);
        }
        // again, for the rules the files bring
        ok &= putArguments(args);
        // The handle is left at the root for the callers that share it.
        tdHandle.seekToRoot();
        return ok;
    }

    /**
     * Reads one resource file into the tree. A file that does not exist fails only when required.
     */
    private boolean readResources(String path, boolean required) {
        // A missing optional file counts as success.
        if (!required && !new File(path).exists()) {
            return true;
        }
        // The parse starts from the handle's current section, so without this seek the tags would
        // land under the section the last lookup left.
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
        // The rules are copied into a new list, because the list from Arrays.asList is fixed in
        // size and backed by DefaultRules.
        List<DBCmdLine> rules = new ArrayList<DBCmdLine>(Arrays.asList(DBCmdLine.DefaultRules));
        // With create false, no empty /CmdLine section is made; 0 means the section exists.
        if (tdHandle.setPositionToPath("/CmdLine", false, null) == 0) {
            rules.addAll(DBCmdLine.getRules(tdHandle.getSection()));
        }
        Set<String> repeated = new HashSet<String>();
        String[] value = new String[1];
        for (int i = 0; i < args.length;) {
            int taken = 0;
            // The first rule that matches wins, with DefaultRules tried before the CmdLine rules.
            for (int r = 0; taken == 0 && r < rules.size(); r++) {
                DBCmdLine rule = rules.get(r);
                taken = rule.match(args, i, value);
                if (taken > 0) {
                    // a repeated switch replaces the tags only the first time
                    putResource(rule.tagPathName, value[0], rule.type != DBCmdLine.DbCMD_MultiArg
                            || repeated.add(rule.tagPathName.toUpperCase()));
                }
            }
            // A negative count from a rule fails the whole call at this argument, and later
            // arguments are not read.
            if (taken < 0) {
                return failed(DBError.DBERR_CMD_LINE, args[i]);
            }
            // An unmatched argument advances by one; a match advances by the arguments it took,
            // for example 2 for a switch and its value.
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
        // The leading delimiter names the path from the root, as "/CmdLine" does above.
        boolean found = tdHandle.findTag(TDFile.TdPATHDELIMETER + tagPath, tag) == 0;
        // value[0] is always written, with dflt on a miss, so value needs at least one element.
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
        // With create true, missing sections are made; name receives the tag name the path ends
        // in.
        tdHandle.setPositionToPath(TDFile.TdPATHDELIMETER + tagPath, true, name);
        // Every tag of that name is removed so that exactly one remains. With replace false, the
        // new tag is added beside the old ones.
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
        // A null path is reported as an open failure instead of being thrown.
        if (path == null) {
            return DBError.DBERR_OPEN_RESOURCE;
        }
        // try-with-resources closes the reader even when parse throws.
        try (Reader reader = new DomainBufferedReader(new FileReader(path))) {
            int status = handle.parse(reader, null, TDHandle.TdP_TAGDELIMETER, application);
            // the parse ends with STATUS_READEOF at the end of the file
            return status == TDUtils.STATUS_READEOF ? 0 : DBError.DBERR_PARSE_RESOURCE;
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
        // For example, root "/opt/dvm" with "site/" and "dvm_user.rcs" gives
        // "/opt/dvm/site/dvm_user.rcs".
        return new File(root[0], subdir + name).getPath();
    }

    /**
     * @param resource true for a resource file name, which stays bare for DBLHandle's standard names
     * @param arg when not null, receives the option after the last ',' (memload or memmap), or null
     * @return the file name
     */
    public String resolvePathName(String name, boolean resource, String[] arg) {
        return arg != null ? pathName(name, arg) : name;
    }

    /**
     * @return the file name of a PATH value, arg[0] its option after the last ',', or null
     */
    static String pathName(String name, String[] arg) {
        int comma = name.lastIndexOf(',');
        // Only the last comma splits, and both parts are trimmed: "a,b, memmap" gives "a,b" and
        // "memmap".
        arg[0] = comma < 0 ? null : name.substring(comma + 1).trim();
        return comma < 0 ? name : name.substring(0, comma).trim();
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

    /**
     * Builds the list of database files from the PATH tags of the resources (an LPATH tag first
     * becomes the PATH that its value, a "Section/Tag" resource path, names), numbered 1.. depth
     * first, and opens them; the files open before are closed. Without resources the list is
     * empty.
     *
     * @return 0, or the error code of a file that failed (120) when failOnError is off
     */
    public int open() {
        // Closing first keeps the files of the old list from staying open once list is replaced.
        close();
        errorCode = 0;
        tdHandle.seekToRoot();
        TDSection root = tdFile.getRoot();
        int count = root.fileCount(this);
        // Slot 0 stays null because file number 0 is no file; getFile rejects it.
        list = new DBFile[count + 1];
        for (int i = 1; i <= count; i++) {
            // Every slot is filled before fileListBuild, which numbers the files from 1.
            list[i] = new DBFile();
        }
        // The one-element array is a counter shared through the recursion, so the numbers follow
        // depth-first order.
        root.fileListBuild(this, new int[] {1});
        openFiles(root);
        isOpen = true;
        return errorCode;
    }

    private void openFiles(TDSection section) {
        // Only sections that own files, with a non-zero userData, are opened, but their kids are
        // always visited.
        if (section.getUserData() != 0) {
            section.open(this, failOnError);
        }
        for (TDSection kid = section.getKids(); kid != null; kid = kid.getNext()) {
            openFiles(kid);
        }
    }

    /**
     * Closes every database file.
     */
    public void close() {
        // The loop starts at 1 because list[0] is null; list itself is null before the first open.
        for (int i = 1; list != null && i < list.length; i++) {
            list[i].close(false);
        }
        isOpen = false;
    }

    /**
     * Closes the database files, before the resources change.
     */
    public void sharedClose() {
        close();
    }

    /**
     * Builds the file list again from the resources as they are now and opens it.
     */
    public void sharedOpen() {
        open();
    }

    /**
     * @return the code of the last open that failed (120), or 0
     */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }

    /**
     * @param fd the file number
     * @return the map frame pointer of file fd, 0 when it is not open
     */
    public int DbFileMapfp(int fd) {
        DBFile file = getFile(fd);
        return file != null && file.open ? file.getMapFrame() : 0;
    }

    /**
     * Loads frame h.ptr of file h.fd into h (DBFile.getFrame).
     *
     * @return 0, or DBERR_CLOSED_DB when the file is not open
     */
    public int getFrame(DBHandle h) {
        DBFile file = getFile(h.fd);
        return file != null && file.open ? file.getFrame(h) : DBError.DBERR_CLOSED_DB;
    }

    /**
     * Loads the frame of the gateway section name (any case) into frame: the first of that name
     * in the map frames of the open files, in their order.
     *
     * @param x not used (callers pass null)
     * @param mode not used (callers pass 2)
     * @return 0, or DBERR_GATEWAY_NOTFOUND
     */
    public int getGateway(String name, DBHandle frame, String x, int mode) {
        for (int fd = 1; list != null && fd < list.length; fd++) {
            // Closed files are skipped, and the lowest file number holding the name wins.
            Integer fp = list[fd].open ? list[fd].getGateway(name) : null;
            if (fp != null) {
                frame.fd = fd;
                frame.ptr = fp;
                return getFrame(frame);
            }
        }
        return DBError.DBERR_GATEWAY_NOTFOUND;
    }

    /**
     * @return database file fd (1..), or null when there is none
     */
    public DBFile getFile(int fd) {
        // File 0 and out-of-range numbers give null instead of an exception.
        return list != null && fd > 0 && fd < list.length ? list[fd] : null;
    }

    /**
     * @return the resource Database/MemMap: 0 no file is mapped, 1 (default) a PATH ending in
     * ",memmap" is, 2 every file is
     */
    public int getMemMapped() {
        return intResource("Database/MemMap", 1);
    }

    /**
     * @return the resource Database/MemLoad: 0 no file is loaded into memory, 1 (default) a PATH
     * ending in ",memload" is, 2 every file that is not mapped is
     */
    public int getMemLoad() {
        return intResource("Database/MemLoad", 1);
    }

    /**
     * @return the resource Database/CachePages: the pages of 4096 bytes a mapped file keeps
     * (default 16)
     */
    public int getTblCachePages() {
        return intResource("Database/CachePages", 16);
    }

    private int intResource(String tagPath, int dflt) {
        String[] value = new String[1];
        try {
            // The value is trimmed. A missing or non-numeric value gives dflt; for example, "abc"
            // gives the default.
            return getResource(tagPath, value, null) ? Integer.parseInt(value[0].trim()) : dflt;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
