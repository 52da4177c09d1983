package com.ralmemex.domain;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The byte array file map read as the Ec readers read it: over a file of 8 byte pages with a cache
 * of two pages, over a byte array, as a copy, and written as a memory map.
 */
public class DomainByteArrayFileMapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** "abcde", "ghijklm" (across the page border at 8) and "opqrs", each NUL-ended, then the
     *  Ec numbers 1, -5, 127 and 256, in 40 bytes. */
    private static byte[] data() {
        // The strings fill bytes 0 to 19, the eight number bytes sit at 20 to 27, and bytes 28 to
        // 39 stay zero.
        byte[] data = new byte[40];
        byte[] text = "abcde\0ghijklm\0opqrs\0".getBytes();
        byte[] numbers = {(byte) 0x88, 1, (byte) 0xC8, 5, 0x7F, (byte) 0x90, 1, 0};
        System.arraycopy(text, 0, data, 0, text.length);
        System.arraycopy(numbers, 0, data, 20, numbers.length);
        return data;
    }

    /**
     * The map must hold the 40 bytes of data(). The Ec reader starts at 6 and moves past each
     * string and number, so it ends at 28, the end of the number bytes.
     */
    private static void checkReads(DomainByteArrayFileMap map) {
        assertEquals(40, map.length());
        assertEquals("ghijklm", map.getDomainString(6).toString());
        // getBytes does not stop at the NUL at 13; seven bytes from 9 run on into "op".
        assertEquals("jklm\0op", new String(map.getBytes(9, 7)));
        DomainEcNumber ec = new DomainEcNumber(map, 6);
        assertEquals("ghijklm", ec.getEcString().toString());
        assertEquals("opqrs", ec.getEcString().toString());
        assertEquals(1, ec.getEcNumber());
        assertEquals(-5, ec.getEcNumber());
        assertEquals(127, ec.getEcNumber());
        assertEquals(256, ec.getEcNumber());
        assertEquals(28, ec.getOffset());
        // For the file map, offset 0 is in page 0, which the later reads of pages 1 to 3 have
        // pushed out of the two page cache, so it is read again.
        assertEquals("abcde", map.getDomainString(0).toString());
    }

    @Test
    public void readsFileAndByteArrayMapsAndTheirCopies() throws Exception {
        File file = tmp.newFile("pages.bin");
        Files.write(file.toPath(), data());
        DomainByteArrayFileMap fileMap = new DomainByteArrayFileMap(8, 2, file);
        checkReads(fileMap);
        // A copy reads the pages its source has evicted, and so does a copy of the copy
        DomainByteArrayFileMap copy = new DomainByteArrayFileMap(new DomainByteArrayFileMap(fileMap));
        checkReads(copy);
        // Writing to the copy leaves the source's bytes as they were.
        copy.putByte(1, (byte) 'X');
        assertEquals('b', fileMap.getByte(1));
        fileMap.close();

        DomainByteArrayFileMap arrayMap = new DomainByteArrayFileMap(data());
        checkReads(arrayMap);
        DomainByteArrayFileMap arrayCopy = new DomainByteArrayFileMap(arrayMap);
        checkReads(arrayCopy);
        arrayCopy.putByte(1, (byte) 'X');
        assertEquals('b', arrayMap.getByte(1));
        assertEquals("aXcde", arrayCopy.getDomainString(0).toString());
    }

    @Test
    public void cachesAllOfAFileAndReadsAnUnterminatedLastString() throws Exception {
        // The last string has no NUL, and reading stops at the end of the array.
        assertEquals("opqrs", new DomainByteArrayFileMap("abc\0opqrs".getBytes()).getDomainString(4).toString());
        File file = tmp.newFile("pages.bin");
        Files.write(file.toPath(), data());
        // Pages 0 and 1 fill the cache; a read up to the file end then loads the page past it
        DomainByteArrayFileMap map = new DomainByteArrayFileMap(8, 2, file);
        map.getByte(0);
        map.getByte(8);
        // Writing into the array cacheAll returns changes what getByte reads later.
        map.cacheAll()[1] = 'X';
        // Byte 39 is the last byte of the file and is zero.
        assertEquals(0, map.getBytes(36, 4)[3]);
        assertEquals('X', map.getByte(1));
        // A file of one page that no read has loaded yet
        assertEquals("abcde", new String(new DomainByteArrayFileMap(40, 1, file).cacheAll(), 0, 5));
    }

    @Test
    public void writesMemoryMap() {
        DomainByteArrayFileMap map = new DomainByteArrayFileMap(16);
        map.putBytes(3, "hello".getBytes());
        // Bytes 10 to 15 get 'z', and then 15 gets the NUL that ends the string.
        DomainByteArrayFileMap.fill(map, 10, 16, (byte) 'z');
        map.putByte(15, (byte) 0);
        assertEquals("hello", map.getDomainString(3).toString());
        // Overlapping copy within one map
        DomainByteArrayFileMap.arraycopy(map, 3, map, 5, 5);
        // Source 3 to 7 and target 5 to 9 overlap. "hello" still arrives whole at 5, so the copy
        // behaves as if made through a buffer.
        assertEquals("hehellozzzzz", map.getDomainString(3).toString());
        byte[] bytes = new byte[4];
        // The map-to-array form copies bytes 6 to 9 out.
        DomainByteArrayFileMap.arraycopy(map, 6, bytes, 0, 4);
        assertEquals("ello", new String(bytes));
    }
}
