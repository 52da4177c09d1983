package com.ralmemex.domain;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * This is a wrapper class for mapping a java system file into a byte array.
 *
 * <pre>
 * Note: for pure byte array, construct with the byte array only;
 * for file cache, construct with a page size, a number of cached pages
 * and a file descriptor.
 * </pre>
 *
 * <pre>
 * Note: the mapped file is opened read only. A copy of a map copies its
 * cached pages and shares its file handle: closing either closes the file
 * for both.
 * </pre>
 */
public class DomainByteArrayFileMap
{

    /** Marker for a not yet initialized page number or length. */
    private static final int NOT_INITIALIZED = -2;

    /** Page key of the single buffer when no file is mapped. */
    private static final int NOT_MAPPED = -1;

    /** Page key of the single page holding all bytes after caching all. */
    private static final int ALL_CACHED = 0;

    /** The map of cached pages (hash table with page number as key).
     *  Page number is the page index in file if mapped to file, otherwise
     *  NOT_MAPPED according to the value of raf.
     */
    private Hashtable pages = new Hashtable();

    /** The size of pages in bytes. For plain byte array this value is set
     *  equal to total length of the array.
     */
    private int pageSize;

    /** The maximum number of pages kept in the cache of a mapped file. */
    private int cachePages;

    /** The "Least Recently Used" list (LinkedList) of cached page numbers.
     *  Notice that LinkedList class isn't thread safe if the instances of
     *  this class are expected to be shared among threads.
     */
    private LinkedList lruList;

    /** The file descriptor of mapped file (File), <code>null</code> if no
     *  file is mapped.
     */
    private File fd;

    /** The file handler (RandomAccessFile). A working instance of raf should
     *  exists only if fd != null.
     */
    private RandomAccessFile raf;

    /** The page number (index to pages, Integer) of the latest accessed page.
     *  This variable is of only temporary use for cache optimization.
     */
    private int latestPageNo;

    /** The latest used page. This variable is of only temporary use for cache
     * optimization.
     */
    private byte[] latestPage;

    /** Constructor with given page size. */
    public DomainByteArrayFileMap(int pageSize)
    {
        this.pageSize = pageSize;
        // NOT_INITIALIZED differs from NOT_MAPPED, so the first getPage call always looks up the
        // page table even when no file is mapped.
        latestPageNo = NOT_INITIALIZED;
        // The length is computed lazily by length(), so a file map only asks the file for its size
        // once it is needed.
        length = NOT_INITIALIZED;
    }

    /** Constructor with a page size and a file descriptor. This constructor
     *  should only be used for file mapping.
     */
    public DomainByteArrayFileMap(int pageSize, int cachPages, File fd)
        throws DomainException
    {
        this(pageSize);
        cachePages = cachPages;
        // Only the constructors taking a file or another map create the LRU list; the byte array
        // constructor leaves it null.
        lruList = new LinkedList();
        this.fd = fd;
        if (fd != null)
        {
            try
            {
                // A file that cannot be opened for reading is rethrown as DomainException. With fd
                // null no file is opened, and getPage then keeps every page under NOT_MAPPED.
                raf = new RandomAccessFile(fd, "r");
            }
            catch (FileNotFoundException ex)
            {
                throw new DomainException(ex);
            }
        }
    }

    /** Copy contructor of different byte array file map. */
    public DomainByteArrayFileMap(DomainByteArrayFileMap bafMap)
        throws DomainException
    {
        this(bafMap.pageSize);
        cachePages = bafMap.cachePages;
        // The LRU order is copied so both maps evict their cached pages in the same order. A
        // byte array map has no LRU list, and its copy keeps none.
        if (bafMap.lruList != null)
            lruList = new LinkedList(bafMap.lruList);
        Enumeration e = bafMap.pages.keys();
        while (e.hasMoreElements())
        {
            Integer key = (Integer) e.nextElement();
            byte[] value = (byte[]) bafMap.pages.get(key);
            // Each page is copied, so writes to one map's cached pages never show in the other.
            byte[] page = new byte[value.length];
            System.arraycopy(value, 0, page, 0, value.length);
            pages.put(key, page);
        }
        // The copy reads through the file handle of its source and opens no file of its own, so
        // copies leak no handles; closing either map closes the file for both.
        fd = bafMap.fd;
        raf = bafMap.raf;
    }

    /** Constructor for pure byte array (the buffer is used as the single
     *  page of the map).
     */
    public DomainByteArrayFileMap(byte[] buffer)
    {
        this(buffer.length);
        pages.put(new Integer(NOT_MAPPED), buffer);
    }

    /** Reads all bytes from mapped file into the map cache, which then
     *  consists of a single page.
     */
    public byte[] cacheAll()
    {
        int fileSize = length();
        byte[] page = null;
        byte[] newBuf = null;
        // Once all bytes are cached, pageSize equals the file size, so a second call takes the
        // else branches and builds nothing new.
        if (pageSize != fileSize)
        {
            newBuf = new byte[fileSize];
            // Example: with a file size of 10 and a page size of 4 the loop copies 4, 4 and 2
            // bytes at offsets 0, 4 and 8.
            for (int offset = 0; offset < fileSize; offset += pageSize)
            {
                int len = Math.min(pageSize, fileSize - offset);
                // A cached page may hold bytes written by putByte, so it is preferred over the
                // file contents.
                if (
                    (page = (byte[]) pages.get(new Integer(offset / pageSize)))
                        != null)
                    System.arraycopy(page, 0, newBuf, offset, len);
                else
                {
                    try
                    {
                        raf.seek(offset);
                        // Bytes past the end of the file are never read, because len is cut to
                        // fileSize - offset.
                        raf.read(newBuf, offset, len);
                    }
                    catch (IOException ex)
                    {
                        throw new DomainException(ex);
                    }
                }
            }
            // The whole cache is replaced by one page under ALL_CACHED.
            pages = new Hashtable(1);
            pages.put(new Integer(ALL_CACHED), newBuf);
            pageSize = fileSize;
        }
        // The single page, loaded now if no access has loaded it yet.
        else if (raf == null)
            newBuf = getPage(NOT_MAPPED);
        else
            newBuf = getPage(ALL_CACHED);
        // An access past the file end still loads a page, so the LRU list forgets page 0, the
        // whole file, lest that load evicts it and the bytes written into it.
        if (raf != null)
            lruList.clear();
        // The single page is recorded as the latest page so later getPage calls skip the table
        // lookup.
        latestPageNo = NOT_MAPPED;
        latestPage = newBuf;
        return newBuf;
    } // cacheAll()

    /** Retrieves the page containing the byte at given position. */
    public byte[] getPage(int index)
    {
        // Without a file, every index maps to the one buffer, so no bounds come from the page
        // number.
        int pageNo = NOT_MAPPED;
        if (raf != null)
            pageNo = index / pageSize; // for maped file
        // The latest page is checked first so that consecutive reads within one page avoid boxing
        // and a hash lookup.
        if (pageNo != latestPageNo)
        { // Page changed
            Integer pageNumber = new Integer(pageNo);
            if ( (latestPage = (byte[]) pages.get(pageNumber)) == null)
            { // Page not cached yet
                // A new page is always pageSize long, even at the end of the file. Bytes past the
                // end stay zero, which getDomainString reads as a terminator.
                latestPage = new byte[pageSize];
                if (raf != null)
                {
                    try
                    {
                        // pageNo * pageSize is computed in int, so page offsets must stay below
                        // 2^31.
                        raf.seek(pageNo * pageSize);
                        raf.read(latestPage);
                    }
                    catch (IOException ex)
                    {
                        throw new DomainException(ex);
                    }
                    // Eviction happens only when the list holds exactly cachePages entries, so
                    // cachePages must be at least 1. An evicted page's writes are lost, because
                    // the file is read only.
                    if (lruList.size() == cachePages)
                    {
                        pages.remove(lruList.getFirst());
                        lruList.removeFirst();
                    }
                    lruList.addLast(pageNumber);
                }
                // A page that is missing without a file gets a fresh zero-filled buffer. Only file
                // pages are entered in the LRU list.
                pages.put(pageNumber, latestPage);
            }
            latestPageNo = pageNo;
        }
        return latestPage;
    } // getPage()

    /** Set the value of a byte at given position. */
    public void putByte(int index, byte value)
    {
        byte[] page = getPage(index);
        // The offset within the page is index % pageSize, which lines up with index / pageSize in
        // getPage only when a file is mapped.
        page[index % pageSize] = value;
    } // putByte()

    /** Set the value of a byte array at given position. */
    public void putBytes(int index, byte[] bytes)
    {
        byte[] currDestPage;
        int length = bytes.length;
        int beginDestPageNo = index / pageSize;
        // The end page is computed from index + length, so a write ending exactly on a page
        // boundary makes one more pass with length 0. That pass still loads the following page.
        int endDestPageNo = (index + length) / pageSize;
        int currSrcPos   = 0;
        int currDestPos  = index % pageSize;
        // The first chunk runs only to the end of the first page. Example: with a page size of 8,
        // index 6 and length 5, the chunks are 2 and then 3 bytes.
        int currLen      = Math.min(length, pageSize - currDestPos);
        int bytesCopied = 0;
        for (int pageNo = beginDestPageNo; pageNo <= endDestPageNo; pageNo++)
        { // Multiple page copy
            // Each chunk asks for the page by its byte position rather than by pageNo, so the
            // unmapped single-buffer case also works.
            currDestPage = getPage(index + bytesCopied);
            System.arraycopy(
                bytes, currSrcPos,
                currDestPage, currDestPos, currLen);
            currSrcPos += currLen;
            bytesCopied += currLen;
            currDestPos = 0;
            currLen = Math.min(pageSize, length - bytesCopied);
        }
    } // putBytes()

    /** Get the value of a byte at given position. */
    public byte getByte(int index)
        throws DomainException
    {
        byte[] page = getPage(index);
        return page[index % pageSize];
    }

    /** Get values of an array of length <code>count</code> of bytes from
     *  given position. If the array spans at multiple pages of the map,
     *  each of them will be loaded. Be aware of the data limit of integer
     *  if <code>count</code> is large!
     */
    public byte[] getBytes(int begin, int count)
    {
        byte[] currSrcPage;
        byte[] bytes = new byte[count];
        int beginSrcPageNo = begin / pageSize;
        // Like putBytes, a range ending on a page boundary takes one extra pass that copies 0
        // bytes.
        int endSrcPageNo   = (begin + count) / pageSize;
        int currSrcPos     = begin % pageSize;
        int currDestPos    = 0;
        int currLen        = Math.min(count, pageSize - currSrcPos);
        int bytesCopied    = 0;
        for (int pageNo = beginSrcPageNo; pageNo <= endSrcPageNo; pageNo++)
        { // Multiple page copy
            currSrcPage = getPage(begin + bytesCopied);
            System.arraycopy(
                currSrcPage, currSrcPos,
                bytes, currDestPos, currLen);
            currSrcPos = 0;
            bytesCopied += currLen;
            currDestPos += currLen;
            currLen = Math.min(pageSize, count - bytesCopied);
        }
        return bytes;
    } // getBytes()

    /** Get a DomainString location record from given position of the map. */
    public DomainString getDomainString(int begin)
    {
        // Find end of string
        int beginPageNo = begin / pageSize;
        // The search is bounded by the total length, so a string without a terminating 0 ends at
        // the last page, the one holding byte length() - 1.
        int endPageNo   = (length() - 1) / pageSize;
        int beginIdx    = begin;
        int len         = 0;
        boolean endFound  = false;
        for (int pageNo = beginPageNo; !endFound && (pageNo <= endPageNo); pageNo++)
        { // Multiple page search
            byte[] currPage = getPage(begin + len);
            int pageLen = currPage.length;
            // beginIdx % pageLen uses the actual page length. After cacheAll, that length is the
            // whole file.
            for (int idx = beginIdx % pageLen; idx < pageLen; idx++)
            {
                if (currPage[idx] == 0)
                {
                    endFound = true;
                    break;
                }
                len++;
            }
            // The next page's scan starts at the first byte after the bytes counted so far, which
            // gives offset 0 within that page.
            beginIdx = begin + len;
        }
        return new DomainString(this, begin, len);
    } // getDomainString()

    /** Length of all bytes (size of file represented). */
    public int length()
        throws DomainException
    {
        // NOT_INITIALIZED is negative, so a real length of zero is cached like any other value.
        if (length==NOT_INITIALIZED)
        {
            if (raf != null)
            {
                try
                {
                    // Files longer than Integer.MAX_VALUE are truncated by the cast to int.
                    length = (int) raf.length();
                }
                catch (IOException ex)
                {
                    throw new DomainException(ex);
                }
            }
            else
                length = pageSize;
        }
        return length;
    }
    private int length;


    /** Close the file map. The mapped file is closed and the cached pages
     *  are released.
     */
    public void close()
        throws DomainException
    {
        if (raf != null)
        {
            try
            {
                raf.close();
                // raf is cleared only after a successful close, so a failed close leaves the
                // handle in place.
                raf = null;
            }
            catch (IOException ex)
            {
                throw new DomainException(ex);
            }
        }
        // After close, pages is null and any further page access fails.
        pages = null;
    } // close()

    /** Copy array from given map to another map. Keep in mind that
     *  <code>src</code> and <code>dest</code> may be the same map!
     *
     * @param src The source map (from where should be copied).
     * @param srcPos Beginning position in array.
     * @param dest The destination map (to where should be copied).
     * @param destPos Beginning position in array.
     * @param length Length of array.
     */
    public static void arraycopy(DomainByteArrayFileMap src, int srcPos,
                                 DomainByteArrayFileMap dest, int destPos,
                                 int length)
    {
        // Copying through a temporary buffer keeps overlapping ranges correct when src and dest
        // are the same map.
        byte[] tmpDest = new byte[length];
        arraycopy(src, srcPos, tmpDest, 0, length);
        arraycopy(tmpDest, 0, dest, destPos, length);
    } // arraycopy()

    /** Copy a byte array to given map.
     *
     * @param src The source array (from where should be copied).
     * @param srcPos Beginning position in array.
     * @param dest The destination map (to where should be copied).
     * @param destPos Beginning position in array.
     * @param length Length of array.
     */
    public static void arraycopy(byte[] src, int srcPos,
                                 DomainByteArrayFileMap dest, int destPos,
                                 int length)
    {
        byte[] currDestPage;
        int beginDestPageNo = destPos / dest.pageSize;
        // As in putBytes, a copy ending on a page boundary makes a final pass with length 0.
        int endDestPageNo = (destPos + length) / dest.pageSize;
        int currSrcPos   = srcPos;
        int currDestPos  = destPos % dest.pageSize;
        int currLen      = Math.min(length, dest.pageSize - currDestPos);
        int bytesCopied = 0;
        for (int pageNo = beginDestPageNo; pageNo <= endDestPageNo; pageNo++)
        { // Multiple page copy
            // Pages are fetched through dest.getPage, so pages written here can be evicted by
            // later loads.
            currDestPage = dest.getPage(destPos + bytesCopied);
            System.arraycopy(
                src, currSrcPos,
                currDestPage, currDestPos, currLen);
            currSrcPos += currLen;
            bytesCopied += currLen;
            currDestPos = 0;
            currLen = Math.min(dest.pageSize, length - bytesCopied);
        }
    } // arraycopy()

    /** Copy array from a map to a byte array.
     *
     * @param src The source map (from where should be copied).
     * @param srcPos Beginning position in array.
     * @param dest The destination array (to where should be copied).
     * @param destPos Beginning position in array.
     * @param length Length of array.
     */
    public static void arraycopy(DomainByteArrayFileMap src, int srcPos,
                                 byte[] dest, int destPos, int length)
    {
        byte[] currSrcPage;
        int beginSrcPageNo = srcPos / src.pageSize;
        // A copy ending on a page boundary makes a final pass that copies nothing.
        int endSrcPageNo = (srcPos + length) / src.pageSize;
        int currSrcPos    = srcPos % src.pageSize;
        int currDestPos   = destPos;
        int currLen       = Math.min(length, src.pageSize - currSrcPos);
        int bytesCopied   = 0;
        for (int pageNo = beginSrcPageNo; pageNo <= endSrcPageNo; pageNo++)
        { // Multiple page copy
            currSrcPage = src.getPage(srcPos + bytesCopied);
            System.arraycopy(
                currSrcPage, currSrcPos,
                dest, currDestPos, currLen);
            currSrcPos = 0;
            bytesCopied += currLen;
            currDestPos += currLen;
            currLen = Math.min(src.pageSize, length - bytesCopied);
        }
    }

    /** Fill a given byte value into the range of the map from
     *  <code>fromIndex</code> (inclusive) to <code>toIndex</code> (exclusive).
     *
     * @param map The array to be filled with given byte.
     * @param fromIndex Index of first byte to be filled.
     * @param toIndex Index after the last byte to be filled.
     * @param value The byte to be stored in the array.
     */
    public static void fill(DomainByteArrayFileMap map,
                            int fromIndex, int toIndex,
                            byte value)
    {
        byte[] currPage;
        int fromPageNo = fromIndex / map.pageSize;
        // toIndex - 1 is used so a range ending on a page boundary does not touch the next page.
        // When fromIndex equals toIndex, the loop may still run once with an empty range.
        int toPageNo = (toIndex - 1) / map.pageSize;
        int currPos = fromIndex % map.pageSize;
        int bytesFilled = 0;
        for (int pageNo = fromPageNo; pageNo <= toPageNo; pageNo++)
        { // Multiple page fill
            currPage = map.getPage(fromIndex + bytesFilled);
            int toPos = (pageNo < toPageNo) ?
                            map.pageSize :
                            ((toIndex - 1) % map.pageSize + 1);
            Arrays.fill(currPage, currPos, toPos, value);
            bytesFilled += toPos - currPos;
            currPos = 0;
        }
    } // fill()

} // class DomainByteArrayFileMap
