package com.ralmemex.domain.db;

import com.ralmemex.domain.DomainByteArrayFileMap;
import com.ralmemex.domain.DomainEcNumber;
import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainString;

/**
 * The database handle.
 *
 */
public final class DBHandle
{
    DomainByteArrayFileMap mappedBuf;
    byte[] unmappedBuf;
    int bufIndex;
    int ptr;
    int fd;
    /**
     * One-element array that the EcGet calls fill with the number of bytes they read (a string's
     * without its NUL), which is then used to advance bufIndex.
     */
    int[] count = new int[1];
    
    public DBHandle()
    {
    }
    
    protected DBHandle (DBHandle handle) throws DomainException
    {
        // The mapped buffer is passed to the DomainByteArrayFileMap copy constructor, while the
        // unmapped bytes are copied into a new array. The count array is not copied, so the new
        // handle starts with its own.
        if (handle.mappedBuf != null) {
            this.mappedBuf = new DomainByteArrayFileMap(handle.mappedBuf);
        }

        if (handle.unmappedBuf != null) {
            this.unmappedBuf = new byte[handle.unmappedBuf.length];
            System.arraycopy(handle.unmappedBuf, 0, this.unmappedBuf, 0, handle.unmappedBuf.length);
        }
        this.bufIndex = handle.bufIndex;
        this.ptr = handle.ptr;
        this.fd = handle.fd;
    }
    
    /**
     * Create a <code>DBHandle</code> with the specified
     * pointer and the file descriptor.
     *
     * @param aPtr the DB ptr
     * @param aFd the DB fd
     */
    public DBHandle (int aPtr, int aFd)
    {
        ptr = aPtr;
        fd = aFd;
    }
    
    /**
     * Reset this object.
     */
    public void reset ()
    {
        // Leaves both buffers null. Any read afterwards takes the unmapped branch and throws
        // NullPointerException.
        this.mappedBuf = null;
        this.unmappedBuf = null;
        this.bufIndex = 0;
        this.ptr = 0;
        this.fd = 0;
    }

    /**
     * Set the database pointer.
     *
     * @param aPtr the database pointer to be set to
     */
    public void setPtr (int aPtr)
    {
        ptr = aPtr;
    }
    
    /**
     * Get the database pointer.
     *
     * @return the database pointer
     */
    public int getPtr ()
    {
        return ptr;
    }
    
    /**
     * Get the mapped byte array buffer.
     *
     * @return mapped byte array buffer
     */
    public DomainByteArrayFileMap getMappedBuf ()
    {
        return mappedBuf;
    }

    /**
     * Get the unmapped buffer.
     *
     * @return unmapped buffer.
     */
    public byte[] getUnmappedBuf ()
    {
        return unmappedBuf;
    }

    /**
     * Get the buffer index.
     *
     * @return buffer index
     */
    public int getBufIndex ()
    {
        return bufIndex;
    }
    
    /**
     * Set the buffer index.
     *
     * @param index the buffer index to be set to
     */
    public void setBufIndex (int index)
    {
        this.bufIndex = index;
    }
    
    /**
     * Get a byte array with the specified length.
     *
     * @param len length of byte array.
     */
    public byte[] getByteArray (int len)
    {
        byte[] results = new byte[len];
        // The mapped buffer takes precedence, and the unmapped buffer is read only when no mapping
        // is set. With neither present, this throws NullPointerException.
        if (mappedBuf != null) {
            // The loop stops at the end of the buffer, so a short read leaves zeros in the rest of
            // the array, and bufIndex never passes the buffer length.
            for (int i = 0; i < len && bufIndex < mappedBuf.length(); ++i) {
                results[i] = mappedBuf.getByte(bufIndex++);
            }
        } else {
            for (int i = 0; i < len && bufIndex < unmappedBuf.length; ++i) {
                results[i] = unmappedBuf[bufIndex++];
            }
        }
        return results;
    }

    /**
     * Get a char array with the specified length.
     *
     * @param len length of char array.
     */
    public char[] getCharArray (int len)
    {
        char[] results = new char[len];
        if (mappedBuf != null) {
            for (int i = 0; i < len && bufIndex < mappedBuf.length(); ++i) {
                // Each byte becomes one char and is sign-extended, so a byte of 0x80 or above
                // becomes a char from U+FF80 to U+FFFF rather than its Latin-1 code point.
                results[i] = (char)mappedBuf.getByte(bufIndex++);
            }
        } else {
            for (int i = 0; i < len && bufIndex < unmappedBuf.length; ++i) {
                results[i] = (char)unmappedBuf[bufIndex++];
            }
        }
        return results;
    }

    /**
     * Get a <code>DomainString</code> from the current buffer index and move past its NUL.
     *
     * @return the <code>DomainString</code> from the database buffer.
     */
    public DomainString getString ()
    {
        DomainString value = null;
        if (mappedBuf != null) {
            // The string starts at bufIndex; count[0] gets its length without the NUL.
            value = DomainEcNumber.EcGetString(mappedBuf, bufIndex, count);    
        } else {
            value = DomainEcNumber.EcGetString(unmappedBuf, bufIndex, count);    
        }
        // Because the shared count array is mutated here, concurrent reads on a single handle
        // interfere with each other.
        bufIndex += count[0] + 1;
        return value;
    }
    
    /**
     *
     * @return a number from the database
     */
    public int getNumber ()
    {
        int value = 0;
        if (mappedBuf != null) {
            // The encoded number's width varies, so bufIndex is advanced by count[0] rather than
            // by a fixed size.
            value = DomainEcNumber.EcGetNumber(mappedBuf, bufIndex, count);
        } else {
            value = DomainEcNumber.EcGetNumber(unmappedBuf, bufIndex, count);
        }
        bufIndex += count[0];
        return value;
    }
}
