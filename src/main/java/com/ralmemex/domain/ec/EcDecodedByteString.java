package com.ralmemex.domain.ec;

/*
 * Gives access to a raw byte buffer in an agreed character set, converting
 * it on demand from a base index on. Bytes are converted in growing chunks
 * up to the next control byte (0x00 - 0x03) after the requested index.
 */
public class EcDecodedByteString {
	private byte[] source;
	private byte[]	local;
	private int	initialIndex;
	private String encoding;	
/*
 * Conversion helper
 */
	public EcDecodedByteString(byte[] buffer, int index, String bufferEncoding) throws IllegalArgumentException {
		if (buffer == null) {
			throw new IllegalArgumentException("Buffer cannot be null");
		}
		source = buffer;
		initialIndex = index;
		
		encoding = bufferEncoding;
		local = null;
	}
	public byte get(int index) throws IndexOutOfBoundsException {
		// Indexes are absolute into source, and local starts at initialIndex.
		int localIndex = index - initialIndex;
    	convertUpTo(index);
    	return local[localIndex];
	}	
/*
 * Iterative conversion.
 */
	private void convertUpTo(int index) throws IndexOutOfBoundsException {
		int start, end;
		// Already converted far enough, so nothing is copied again.
		if (local != null && index - initialIndex < local.length) { // we can return a valid range of converted bytes 
			return;
		} else {
			/*
			 * Locate the end of the convertible area: stop at a control
			 * byte or at the end of the buffer.
			 */						 
			int i = index;
			end = index;
			// Stops at a byte 0x00 to 0x03 or at the last byte of the buffer.
			while (i < source.length - 1 && (source[i] & 0xFF) > 0x03) {
				end = ++i;
			}
			/*
			 * Include the control byte if it is not at the very end
			 */
			if (i < source.length - 2)
				end++; 
		}
		/*
		 * Get range of source to be converted into byte array
		 */
		end -= initialIndex;
		// The first call converts from initialIndex, and later calls only the new tail.
		if (local == null) {
			start = 0;
		} else {
			start = local.length;
		}
		int convertSize = end - start;
		/*
		 * Allocate a buffer of the requested size.
		 * When reading subsequent data, slightly enhance the size to avoid an 
		 * extensive amount of memory allocations.
		 */			
		int bufSize = getEnhancedBufferSize(end);
		// Never reads past the source, even when the rounded size would.
		if (bufSize + initialIndex > source.length)
			bufSize = source.length - initialIndex;
		
		// The rounding slack is converted too, so the next few get calls need no new pass.
		convertSize += bufSize - end;
		byte[] result = new byte[bufSize];		
		if (local != null) {
			System.arraycopy(local, 0, result, 0, local.length);
		}
		System.arraycopy(source, start + initialIndex, result, start, convertSize);		
		// copy more than needed, it probably will be useful
		EcUtil.convertCharSet(result, start, convertSize, encoding);		
		local = result;
	}		
	
	private static int getEnhancedBufferSize(int suggestedSize) {
		//
		// Enhance the desired allocation count to the next hunksize evenly
		//	
		int hunkSize = 64, delta;
		// Always rounds up, so a size already on a multiple grows by a full hunk: 64 becomes 128,
		// 10 becomes 64.
		delta = hunkSize - suggestedSize % hunkSize;
		return suggestedSize + delta;		
	}	
}
