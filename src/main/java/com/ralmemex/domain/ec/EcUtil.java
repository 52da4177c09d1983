package com.ralmemex.domain.ec;

import java.io.UnsupportedEncodingException;

/**
 * Character set conversion of bytes into the agreed character set of the indexes and files,
 * ISO-8859-1, a single-byte set in which every byte keeps its place. A null source encoding
 * changes nothing.
 */
public final class EcUtil {

	/** The agreed character set. */
	public static final String AGREED_CHARSET = "ISO-8859-1";

	private EcUtil() {
	}

	/**
	 * @return the bytes of src, given in srcEncoding, in the agreed character set; characters the
	 * agreed set lacks become '?'
	 */
	public static byte[] getConvertedCharSet(byte[] src, String srcEncoding) {
		if (srcEncoding == null) {
			return src;
		}
		try {
			return new String(src, srcEncoding).getBytes(AGREED_CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Converts len bytes of buf from start on, given in srcEncoding, into the agreed character set
	 * in place. A conversion that would change the length (a multi-byte source) leaves the bytes
	 * as they are.
	 */
	public static void convertCharSet(byte[] buf, int start, int len, String srcEncoding) {
		if (srcEncoding == null) {
			return;
		}
		byte[] part = new byte[len];
		System.arraycopy(buf, start, part, 0, len);
		byte[] converted = getConvertedCharSet(part, srcEncoding);
		if (converted.length == len) {
			System.arraycopy(converted, 0, buf, start, len);
		}
	}
}
