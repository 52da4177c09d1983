package com.ralmemex.domain.db;

import com.ralmemex.domain.DomainByteArrayFileMap;
import com.ralmemex.domain.DomainEcNumber;
import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.le.LEHandle;
import com.ralmemex.domain.table.TBLConvert;
import com.ralmemex.domain.table.TBLTable;
import com.ralmemex.domain.td.TDUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One control database file of a DBControl, in the format written at the top of LEHandle. The
 * file is read in one of three modes (setInMemory):
 * <ol start="0">
 * <li>from the file, frame by frame;</li>
 * <li>loaded whole into memory at open (memload);</li>
 * <li>through a DomainByteArrayFileMap of PAGE_SIZE pages, TblCachePages of them cached
 * (memmap). The maps are kept in a static registry by the file's absolute path and shared by
 * every DBFile of every DBControl. Closing a DBFile keeps its map; RemoveFileMap and
 * ReleaseFileMaps drop it from the registry, and a DBFile whose map was dropped maps the file
 * again (and reads its header again) at its next read. A dropped map is not closed: handles still
 * on its frames (DBHandle copies it) read the file they started with, and its file is closed when
 * the last of them is gone.</li>
 * </ol>
 * getFrame gives modes 0 and 1 a buffer of the frame's content alone (bufIndex 0), mode 2 the
 * map (bufIndex the content's offset in the file).
 */
public class DBFile {

    static final int PAGE_SIZE = 4096;

    private static final Map<String, DomainByteArrayFileMap> fileMaps = new HashMap<String, DomainByteArrayFileMap>();

    boolean open;

    private String name;
    private int sibling;
    private int inMemory;
    private int cachePages;

    private RandomAccessFile raf;
    private byte[] data;
    private DomainByteArrayFileMap map;

    private String encoding;
    private int mapFrame;
    /** The gateways of the map frame: upper-case name to frame pointer, the first of a name. */
    private Map<String, Integer> gateways;

    public boolean isOpen() {
        return open;
    }

    /**
     * Opens the file getName() in its mode and reads its header and map frame.
     *
     * @return 0, or 120 (TDUtils.STATUS_OPENERROR) when it cannot be read or is not a control
     * database
     */
    public int open(DBControl dbControl) {
        try {
            if (inMemory == 2) {
                map = fileMap(name, cachePages);
            } else if (inMemory == 1) {
                data = Files.readAllBytes(new File(name).toPath());
            } else {
                raf = new RandomAccessFile(name, "r");
            }
            open = readHeader();
        } catch (IOException | DomainException | IndexOutOfBoundsException e) {
            open = false;
        }
        if (!open) {
            close(false);
            return TDUtils.STATUS_OPENERROR;
        }
        return 0;
    }

    /**
     * Closes the file; the shared map of a mapped file stays in the registry.
     *
     * @param b not used (callers pass false)
     */
    public void close(boolean b) {
        open = false;
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                // nothing was written
            }
        }
        raf = null;
        data = null;
        map = null;
    }

    /**
     * Reads the header (magic, map frame pointer, encoding) and the gateways of the map frame.
     *
     * @return false when the file is not a control database of this version
     */
    private boolean readHeader() throws IOException {
        byte[] header = read(0, LEHandle.HDR_ENCODING + 64);
        if (header.length <= LEHandle.HDR_ENCODING || TBLTable.getLong(header, 0) != LEHandle.CTL_MAGIC) {
            return false;
        }
        int end = LEHandle.HDR_ENCODING;
        while (end < header.length && header[end] != 0) {
            end++;
        }
        encoding = new String(header, LEHandle.HDR_ENCODING, end - LEHandle.HDR_ENCODING, StandardCharsets.ISO_8859_1);
        mapFrame = (int) TBLTable.getLong(header, LEHandle.HDR_MAP);
        gateways = new HashMap<String, Integer>();
        DBHandle h = new DBHandle(mapFrame, 0);
        getFrame(h);
        for (String gateway = h.getString().decode(encoding).toString(); gateway.length() > 0;
                gateway = h.getString().decode(encoding).toString()) {
            int fp = h.getNumber();
            if ((h.getNumber() & TBLConvert.DSL_GATEWAY) != 0) {
                gateways.putIfAbsent(gateway.toUpperCase(), fp);
            }
        }
        return true;
    }

    /**
     * @return up to len bytes at off, fewer at the end of the file
     */
    private byte[] read(int off, int len) throws IOException {
        len = (int) Math.max(0, Math.min(len, length() - off));
        if (map != null) {
            return map.getBytes(off, len);
        }
        if (data != null) {
            return Arrays.copyOfRange(data, off, off + len);
        }
        byte[] b = new byte[len];
        raf.seek(off);
        raf.readFully(b);
        return b;
    }

    private long length() throws IOException {
        return map != null ? map.length() : data != null ? data.length : raf.length();
    }

    /**
     * A mapped file maps it again when its map was dropped from the registry.
     */
    private void remap() throws IOException {
        if (inMemory == 2 && open && fileMaps.get(key(name)) != map) {
            map = fileMap(name, cachePages);
            readHeader();
        }
    }

    /**
     * Loads frame h.ptr into h (see the class comment).
     *
     * @return 0
     * @throws DomainException DBERR_READING_DB when the frame is not in the file
     */
    int getFrame(DBHandle h) {
        try {
            remap();
            int[] count = new int[1];
            int len = DomainEcNumber.EcGetNumber(read(h.ptr, 8), 0, count);
            int start = h.ptr + count[0];
            if (h.ptr <= 0 || len < 0 || start + len > length()) {
                throw new IndexOutOfBoundsException();
            }
            if (map != null) {
                h.mappedBuf = map;
                h.unmappedBuf = null;
                h.bufIndex = start;
            } else {
                h.mappedBuf = null;
                h.unmappedBuf = read(start, len);
                h.bufIndex = 0;
            }
            return 0;
        } catch (IOException | IndexOutOfBoundsException e) {
            throw new DomainException(DBError.DBERR_READING_DB, new Object[] {name});
        }
    }

    /**
     * @return the frame pointer of the gateway section (any case), or null
     */
    Integer getGateway(String gateway) {
        try {
            remap();
        } catch (IOException e) {
            throw new DomainException(DBError.DBERR_READING_DB, new Object[] {name});
        }
        return gateways.get(gateway.toUpperCase());
    }

    /**
     * @return the pointer of the map frame
     */
    int getMapFrame() {
        return mapFrame;
    }

    public int getSibling() {
        return sibling;
    }

    public void setSibling(int sibling) {
        this.sibling = sibling;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @param mode 0 file, 1 memload, 2 memmap
     */
    public void setInMemory(int mode) {
        inMemory = mode;
    }

    public int getInMemory() {
        return inMemory;
    }

    public void setTblCachePages(int pages) {
        cachePages = pages;
    }

    /**
     * @return the charset name of the names and values in the file
     */
    public String getEncoding() {
        return encoding;
    }

    private static String key(String name) {
        return new File(name).getAbsolutePath();
    }

    private static synchronized DomainByteArrayFileMap fileMap(String name, int cachePages) {
        DomainByteArrayFileMap map = fileMaps.get(key(name));
        if (map == null) {
            map = new DomainByteArrayFileMap(PAGE_SIZE, Math.max(1, cachePages), new File(name));
            fileMaps.put(key(name), map);
        }
        return map;
    }

    /**
     * Drops the shared map of the file name (a file just written again) from the registry.
     */
    public static synchronized void RemoveFileMap(String name) {
        fileMaps.remove(key(name));
    }

    /**
     * Drops the shared maps of the database files in a component's resource list: the values of
     * its PATH tags (key "Section/Path"), without their ",memload" or ",memmap".
     *
     * @param resourceList key and value pairs, or null
     */
    public static void ReleaseFileMaps(String[] resourceList) {
        for (int i = 0; resourceList != null && i + 1 < resourceList.length; i += 2) {
            String key = resourceList[i];
            if (key != null && resourceList[i + 1] != null
                    && key.substring(key.lastIndexOf('/') + 1).equalsIgnoreCase("PATH")) {
                RemoveFileMap(DBControl.pathName(resourceList[i + 1], new String[1]));
            }
        }
    }
}
