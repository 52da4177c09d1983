/*
 * Decodes variable-length integers and zero-terminated strings from either a plain byte array or a
 * DomainByteArrayFileMap. Static helpers read at a given index and report the bytes consumed
 * through a one-element int array. An instance keeps a cursor in offset that getEcNumber,
 * skipEcNumber and both getEcString methods advance past what they read. When mappedData is set,
 * the instance methods read from it rather than unmappedData.
 */
package com.ralmemex.domain;

import com.ralmemex.domain.db.DBHandle;

public final class DomainEcNumber {
	/**
	 * First-byte layout: with 0x80 clear the byte is the value; with it set, 0x40 marks a negative
	 * value, bits 0x38 give the count (0 to 7) of bytes that follow, and the low 3 bits are the
	 * top bits of the magnitude.
	 */
	private static final int EcG_SIGNMASK	= 0xff;
	private static final int EcG_EXTBIT		= 0x80;
	private static final int EcG_SIGNBIT	= 0x40;
	private static final int EcG_COUNTMASK	= 0x38;
	private static final int EcG_SEEDMASK	= 0x07;
	byte[] unmappedData;
	DomainByteArrayFileMap mappedData;
	/**
	 * len bounds reads and is the full source length even when construction starts at a nonzero
	 * offset.
	 */
	int offset;
	int len;
	/**
	 * Scratch cell reused by getEcNumber to receive the byte count.
	 */
	int[] count = new int[1];
	public DomainEcNumber(final byte[] data) {
		super();
		unmappedData = data;
		offset = 0;
		len = data.length;
	}
	public DomainEcNumber(final byte[] data, final int _offset) {
		super();
		unmappedData = data;
		offset = _offset;
		len = data.length;
	}
	public DomainEcNumber(final DomainByteArrayFileMap mappedData, final int _offset) {
		super();
		this.mappedData = mappedData;
		offset = _offset;
		len = mappedData.length();
	}
	public int getOffset() {
		return offset;
	}
	public int getLen() {
		return len;
	}
	public byte[] getUnmappedData() {
		return unmappedData;
	}
	public DomainByteArrayFileMap getMappedData() {
		return mappedData;
	}
	/**
	 * Moves only to a position from 0 to len-1; otherwise it returns -1 and keeps offset, so
	 * moving to exactly len is refused.
	 */
	public int incOffset(final int amount) {
		final int newOffset = offset + amount;
		if (newOffset >= len || newOffset < 0) {
			return -1;
		}
		offset += amount;
		return offset;
	}
	public int getEcNumber() {
		int val;
		if (mappedData != null) {
			val = EcGetNumber(mappedData, offset, count);
		} else {
			val = EcGetNumber(unmappedData, offset, count);
		}
		offset += count[0];
		return val;
	}
	public void skipEcNumber() {
		if (mappedData != null) {
			offset += EcSkipNumber(mappedData, offset);
		} else {
			offset += EcSkipNumber(unmappedData, offset);
		}
	}
	/**
	 * Reads up to the next zero byte, leaving it out, and moves offset past it: bytes a, b, 0 at
	 * offset 0 give ab with offset 3. With no zero before len the string runs to the end and
	 * offset becomes len.
	 */
	public DomainString getEcString() {
		int i = offset;
		int slen = 0;
		for (i = offset; i < len; i ++) {
			if (mappedData != null) {
				if (mappedData.getByte(i) == 0) break;
			} else {
				if (unmappedData[i] == 0) break;
			}
		}
		if (i >= len) {
			slen = len - offset;
			i = len - 1;
		} else {
			slen = i - offset;
		}
		DomainString s = null;
		if (mappedData != null) {
			s = new DomainString(mappedData, offset, slen);
		} else {
			s = new DomainString(unmappedData, offset, slen);
		}
		offset = i + 1;
		return s;
	}
	/**
	 * Takes exactly length bytes without looking for a terminator.
	 */
	public DomainString getEcString(final int length) {
		DomainString result;
		if (mappedData != null) {
			result = new DomainString(mappedData, offset, length);
		} else {
			result = new DomainString(unmappedData, offset, length);
		}
		offset += length;
		return result;
	}
	/**
	 * count[0] gets only the string length, without the terminating zero, so a caller stepping
	 * past a terminated string must add one.
	 */
	public static DomainString EcGetString(final byte[] data, final int dataIndex, final int[] count) {
		int i = dataIndex;
		final int len = data.length;
		int slen = 0;
		for (i = dataIndex; i < len; i ++) {
			if (data[i] == 0) break;
		}
		if (i >= len) {
			slen = len - dataIndex;
			i = len - 1;
		} else {
			slen = i - dataIndex;
		}
		final DomainString s = new DomainString(data, dataIndex, slen);
		count[0] = slen;
		return s;
	}
	public static DomainString EcGetString(final DomainByteArrayFileMap data, final int dataIndex, final int[] count) {
		int i = dataIndex;
		final int len = data.length();
		int slen = 0;
		for (i = dataIndex; i < len; i ++) {
			if (data.getByte(i) == 0) break;
		}
		if (i >= len) {
			slen = len - dataIndex;
			i = len - 1;
		} else {
			slen = i - dataIndex;
		}
		final DomainString s = new DomainString(data, dataIndex, slen);
		count[0] = slen;
		return s;
	}
	/**
	 * A first byte with 0x80 clear is returned as is with count[0] of 1; otherwise
	 * EcGetNumberInner decodes the rest.
	 */
	public static int EcGetNumber(final byte[] data, final int dataIndex, final int[] count) {
		count[0] = 1;
		int val = data[dataIndex];
		if ((val & EcG_EXTBIT) != 0) {
			val = EcGetNumberInner(val, data, dataIndex + 1, count);
		}
		return val;
	}
	public static int EcGetNumber(final DomainByteArrayFileMap data, final int dataIndex, final int[] count) {
		count[0] = 1;
		int val = data.getByte(dataIndex);
		if ((val & EcG_EXTBIT) != 0) {
			val = EcGetNumberInner(val, data, dataIndex + 1, count);
		}
		return val;
	}
	/**
	 * Builds the magnitude big-endian from the seed bits and the counted bytes, adding one to
	 * count[0] per byte, then applies the sign. Example: 0x8A 0x01 has count 1 and seed 2, giving
	 * 2*256+1 = 513 in 2 bytes; 0xC9 0x05 has the sign bit and seed 1, giving -261.
	 */
	private static int EcGetNumberInner(int local, final byte[] data, int dataIndex, final int[] count) {
		final boolean sign = (local & EcG_SIGNBIT) != 0;
		int cnt = (local & EcG_COUNTMASK) >> 3;
		local &= EcG_SEEDMASK;
		while (cnt > 0) {
			local <<= 8;
			local += data[dataIndex ++] & 0xff;
			cnt --;
			count[0] ++;
		}
		if (sign) {
			return -local;
		} else {
			return local;
		}
	}
	private static int EcGetNumberInner(int local, final DomainByteArrayFileMap data, int dataIndex, final int[] count) {
		final boolean sign = (local & EcG_SIGNBIT) != 0;
		int cnt = (local & EcG_COUNTMASK) >> 3;
		local &= EcG_SEEDMASK;
		while (cnt > 0) {
			local <<= 8;
			local += data.getByte(dataIndex ++) & 0xff;
			cnt --;
			count[0] ++;
		}
		if (sign) {
			return -local;
		} else {
			return local;
		}
	}
	public static void EcSkipNumber(final byte[] data, final int dataIndex, final int[] count) {
		count[0] = 1;
		final int val = data[dataIndex];
		if ((val & EcG_EXTBIT) != 0) {
			count[0] += (val & EcG_COUNTMASK) >> 3;
		}
	}
	public static void EcSkipNumber(final DomainByteArrayFileMap data, final int dataIndex, final int[] count) {
		count[0] = 1;
		final int val = data.getByte(dataIndex);
		if ((val & EcG_EXTBIT) != 0) {
			count[0] += (val & EcG_COUNTMASK) >> 3;
		}
	}
	/**
	 * Measures a number without decoding it: one byte, plus the count field when the extension bit
	 * is set.
	 */
	public static int EcSkipNumber(final byte[] data, final int dataIndex) {
		int count = 1;
		final int val = data[dataIndex];
		if ((val & EcG_EXTBIT) != 0) {
			count += (val & EcG_COUNTMASK) >> 3;
		}
		return count;
	}
	public static int EcSkipNumber(final DomainByteArrayFileMap data, final int dataIndex) {
		int count = 1;
		final int val = data.getByte(dataIndex);
		if ((val & EcG_EXTBIT) != 0) {
			count += (val & EcG_COUNTMASK) >> 3;
		}
		return count;
	}
	/**
	 * Measures the number at the handle's buffer index, mapped buffer first, and moves that index
	 * past it.
	 */
	public static void EcSkipNumber(final DBHandle fd) {
		int count = 1;
		final int bufIndex = fd.getBufIndex();
		int val;
		if (fd.getMappedBuf() != null) {
			val = fd.getMappedBuf().getByte(bufIndex);
		} else {
			val = fd.getUnmappedBuf()[bufIndex];
		}
		if ((val & EcG_EXTBIT) != 0) {
			count += (val & EcG_COUNTMASK) >> 3;
		}
		fd.setBufIndex(bufIndex + count);
	}
}
