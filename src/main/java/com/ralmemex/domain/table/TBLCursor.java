package com.ralmemex.domain.table;

import com.ralmemex.domain.DomainArray;
import com.ralmemex.domain.DomainBit;
import com.ralmemex.domain.DomainByteArrayFileMap;
import com.ralmemex.domain.DomainCode;
import com.ralmemex.domain.DomainCurrency;
import com.ralmemex.domain.DomainDate;
import com.ralmemex.domain.DomainEnvironment;
import com.ralmemex.domain.DomainException;
import com.ralmemex.domain.DomainFixedString;
import com.ralmemex.domain.DomainFloat;
import com.ralmemex.domain.DomainInteger;
import com.ralmemex.domain.DomainString;
import com.ralmemex.domain.DomainVariable;
import com.ralmemex.domain.db.DBControl;

import java.util.Arrays;
import java.util.Stack;

/**
 * The TBLCursor class provides operations for manipulating a current selected
 * data row in a selected index range.
 * 
 * The TBLCursor object manages a buffer. It also keeps the data from the
 * strings if the file contains strings.
 * 
 */
public final class TBLCursor {

	public static final int TBL_RECNO_BRANCH_LENGTH = 8;

	public static final int TblCS_FIELDS = 0x0001; /* data is in row buffer */
	public static final int TblCS_LOADED = 0x0002; /* data is in data buffer */
	public static final int TblCS_POSITIONED = 0x0004; /* position is active */

	TBLTable table; /* attached table */
	TBLTable index; /* table for which we have position */
	int pageoff; /* current page offset */
	int rowoff; /* current row within current page */
	int ixpageoff; /* index page offset */
	int ixrowoff; /* index row offset */

	byte[] buffer; /* data buffer for record values */
	int status; /* status field for TBLCursor */

	int recno; /* current record number */
	int totslen; /* length of strings in a record */
	int newslen; /* length offset */
	int brbuflen; /* branch row buffer length */

	int valuecols; /* number of columns in value array */
	int row; /* Current row - for streams and data records */

	byte[] unmappedRowbuf;
	DomainByteArrayFileMap mappedRowbuf; /* row data pointer */

	byte[] brbuf; /* branch row buffer */
	DomainString[] string; /* buffer for direct string input */
	DomainVariable[] input;

	int valueIndex;
	byte[] changed; /* buffer for changed data flags */

	public byte[] bitStrs; /* bit string buffer */
	int[] xlate; /* null or ptr to in-out trans */

	/* lookup stack */
	TBLLookupStack rstack = new TBLLookupStack();

	public TBLCursor() {
	}

	public TBLCursor(TBLTable master, int xlate[]) {
		open(master, xlate);
	}

	public boolean isTrue() {
		return buffer != null;
	}

	public void open(TBLTable master, int xlate[]) {
		table = master;
		buffer = new byte[master.leafRowLen];
		this.xlate = xlate;

		int maxbrlen = TBL_RECNO_BRANCH_LENGTH;
		int maxncols = master.numCols;

		for (TBLTable index = master.nextIndex; index != null; index = index.nextIndex) {
			if (index.leafRowLen > maxbrlen)
				maxbrlen = index.leafRowLen;
			if (index.numCols > maxncols)
				maxncols = index.numCols;
		}

		brbuflen = 2 * maxbrlen;
		brbuf = new byte[brbuflen];
		valuecols = maxncols;
		input = new DomainVariable[maxncols];
		changed = new byte[maxncols];

		if (master.strCount != 0) {
			string = new DomainString[master.strCount];
		}
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public TBLTable getTable() {
		return table;
	}

	public void setTable(TBLTable _table) {
		table = _table;
	}

	public void free() {
		buffer = null;
		brbuf = null;
		changed = null;
		string = null;
	}

	// prepare - translate input to record buffer //
	int prepare(TBLTable _table, boolean flat) {
		// Walks the column format of _table and packs the current input variables into a record
		// buffer. Every format code advances fmtix past its own descriptor, and each stored column
		// advances bufix by its width in the row, so the two indexes must stay in step with the
		// format layout. The loop runs until depth returns to zero, so a format is expected to
		// open with a grouping code (11, 12 or 18) whose matching 0 closes it. String columns are
		// not written into the buffer; they are collected in string[] and their stored size is
		// summed into totslen.
		int depth = 0;
		int fmtix = 0;
		int bufix = 0;

		int value;
		byte[] fmt;

		// Stack of the enclosing input arrays and their value indexes
		Stack depth_stack = new Stack();
		byte[] buf;

		/* set up pointer to appropriate record buffer */
		if ((_table.tblFlags & 8) == 8)
			buf = buffer;
		else
			buf = brbuf;

		// Only the first leafRowLen bytes are cleared, so columns with no input stay zero.
		Arrays.fill(buf, 0, _table.leafRowLen, (byte) 0);

		valueIndex = 0;

		fmt = _table.colForm;

		int strIx = 0;
		totslen = 0;

		do {

			switch (fmt[fmtix++]) {
			// Closing a group. The stack holds pairs pushed as (array, index + 1), so the index is
			// popped first and the array second. Resuming at index + 1 skips over the group
			// variable itself. In flat mode nothing was pushed, and the values stay in one array.
			case 0: {
				depth--;
				if (!flat && !depth_stack.empty()) {
					valueIndex = ((Integer) depth_stack.pop()).intValue();
					input = (DomainVariable[]) depth_stack.pop();
				}
				break;
			}
			case 1: {
				// A null input variable is stored as zero. Codes 1 to 4 hold integers 1, 2, 3 and
				// 4 bytes wide; wider values are cut down to the column width.
				value = (input[valueIndex] != null) ? ((DomainInteger) input[valueIndex])
						.getValue() : 0;
				valueIndex++;
				TBLTable.putByte(buf, bufix, (byte) value);
				bufix += 1;
				break;
			}
			case 2: {
				value = (input[valueIndex] != null) ? ((DomainInteger) input[valueIndex])
						.getValue() : 0;
				valueIndex++;
				TBLTable.putShort(buf, bufix, (short) value);
				bufix += 2;
				break;
			}
			case 3: {
				value = (input[valueIndex] != null) ? ((DomainInteger) input[valueIndex])
						.getValue() : 0;
				valueIndex++;
				TBLTable.putMedium(buf, bufix, value);
				bufix += 3;
				break;
			}
			case 4: {
				value = (input[valueIndex] != null) ? ((DomainInteger) input[valueIndex])
						.getValue() : 0;
				valueIndex++;
				TBLTable.putLong(buf, bufix, value);
				bufix += 4;
				break;
			}
			case 5:
			case 8: {
				// Variable strings (5, 8) are kept outside the row. Each one costs its length plus
				// a terminating zero, so "abc" adds 4 to totslen. A null input becomes an empty
				// string that still costs one byte.
				DomainString encodedStr = getEncodedString(
						(DomainString) (input[valueIndex]), false);
				valueIndex++;
				if (encodedStr != null) {
					string[strIx] = encodedStr;
					totslen += encodedStr.length() + 1; // Needed for tblstr
														// storage
				} else {
					string[strIx] = new DomainString("");
					totslen++;
				}
				strIx++;
				break;
			}
			case 6: {
				// A null float is stored as 0.0 in 8 bytes.
				final double fValue = (input[valueIndex] != null) ? ((DomainFloat) (input[valueIndex]))
						.getValue()
						: 0.0;
				valueIndex++;
				TBLTable.putDouble(buf, bufix, fValue);
				bufix += 8;
				break;
			}
			case 7: {
				// A date takes 4 bytes in the row even though the value read is a long.
				long dValue = (input[valueIndex] != null) ? ((DomainDate) (input[valueIndex]))
						.getValue()
						: 0L;
				valueIndex++;
				TBLTable.putLong(buf, bufix, dValue);
				bufix += 4;
				break;
			}
			case 9: {
				double fValue = (input[valueIndex] != null) ? ((DomainCurrency) (input[valueIndex]))
						.getValue()
						: 0.0;
				valueIndex++;
				TBLTable.putDouble(buf, bufix, fValue);
				bufix += 8;
				break;
			}
			case 10: {
				int len = fmt[fmtix + 2];
				if (endsFlagByte(fmt, fmtix))
					bufix++;
				fmtix += 3 + len;
				break;
			}
			case 11: {
				// Opens a structure column. Outside flat mode, the enclosing array and the resume
				// index are pushed, and reading continues from the structure's own columns.
				depth++;
				if (!flat) {
					depth_stack.push(input);
					depth_stack.push(new Integer(valueIndex + 1));
					input = input[valueIndex].getColumns();
					valueIndex = 0;
				}
				break;
			}
			case 12: {
				// Same as 11 but descends into the elements of a DomainArray.
				depth++;
				if (!flat) {
					depth_stack.push(input);
					depth_stack.push(new Integer(valueIndex + 1));
					input = ((DomainArray) input[valueIndex])
							.getArray();
					valueIndex = 0;
				}
				break;
			}
			case 13: {
				// Fixed-width string. The width comes from the next two format bytes. Input is
				// blank-padded to the width and cut if longer, and bufix always advances by the
				// full width. For example, "AB" in width 5 occupies 5 bytes: "AB" followed by
				// three blanks.
				value = TBLTable.getShort(fmt, fmtix);
				fmtix += 2;
				DomainString encodedStr = getEncodedString(
						(DomainString) (input[valueIndex]), value, false);
				valueIndex++;
				int encodedStrLength = encodedStr != null ? encodedStr.length()
						: 0;
				if (encodedStrLength > value)
					encodedStrLength = value;

				if (encodedStrLength != 0)
					System.arraycopy(encodedStr.toByteArray(), 0, buf, bufix,
							encodedStrLength);
				bufix += value;
				break;
			}
			case 15: {
				// Scaled numeric. The float is converted to a 4-byte integer with flt2Int, using
				// the short at fmtix. The descriptor spans 6 format bytes.
				final double fValue = (input[valueIndex] != null) ? ((DomainFloat) (input[valueIndex]))
						.getValue()
						: 0.0;
				valueIndex++;
				TBLTable.putLong(buf, bufix,
						TBLTable.flt2Int(fValue, TBLTable.getShort(fmt, fmtix)));
				fmtix += 6;
				bufix += 4;
				break;
			}
			case 16: {
				// Upper-cased, blank-padded key string. The width is the first of three shorts in
				// a 6-byte descriptor. Each char is narrowed to a single byte.
				value = TBLTable.getShort(fmt, fmtix);
				fmtix += 6;

				// upper-cased, blank padded string
				DomainString encodedStr = getEncodedString(
						(DomainString) (input[valueIndex]), value, true);

				valueIndex++;

				int encodedStrLength = encodedStr != null ? encodedStr.length()
						: 0;
				if (encodedStrLength > value)
					encodedStrLength = value;

				for (int j = 0; j < encodedStrLength; ++j) {
					buf[bufix + j] = (byte) encodedStr.charAt(j);
				}
				bufix += value;
				break;
			}
			case 17: {
				// Bit field. The first short is its byte width in the row, and the short after it
				// is the full descriptor length, which is added to fmtix as it stands.
				value = TBLTable.getShort(fmt, fmtix);

				DomainBit in_bit = (DomainBit) input[valueIndex];
				in_bit.getValue(buf, bufix);

				valueIndex++;
				bufix += value;

				value = TBLTable.getShort(fmt, fmtix + 2);
				fmtix += value;
				break;
			}
			// Info group header. It only raises depth so that its closing 0 is matched; it stores
			// nothing.
			case 18: {
				// info items - skip them
				fmtix += 2;
				depth++;
				break;
			}
			case 19: {
				// info items - skip them
				int len = fmt[fmtix++]; // len
				fmtix += len;
				break;
			}
			case 20: {
				// info items - skip them
				fmtix += 4;
				break;
			}
			case 21: {
				// DomainFixedString column, handled like 13: padded, cut to width, and bufix
				// advances by the full width.
				value = TBLTable.getShort(fmt, fmtix);
				fmtix += 2;
				DomainString encodedStr = getEncodedString(
						(DomainFixedString) (input[valueIndex]), value, false);
				valueIndex++;

				int encodedStrLength = encodedStr != null ? encodedStr.length()
						: 0;
				if (encodedStrLength > value)
					encodedStrLength = value;

				if (encodedStrLength != 0) {
					System.arraycopy(encodedStr.toByteArray(), 0, buf, bufix,
							encodedStrLength);
				}
				bufix += value;
				break;
			}
			default: {
				break;
			}
			}
		} while (depth > 0);

		// Marks the key or record buffer as built. lookup and insert check this flag before using
		// brbuf or buffer.
		status |= TBLCursor.TblCS_LOADED;
		return 0;
	}

	// getEncodedString - Pads a string to a set length, optionally upper-cases
	// it, then encodes it to match the encoding property of the current file
	private DomainString getEncodedString(DomainString str, int length,
			boolean forceCase) {
		if (str == null)
			return getEncodedString("", length, false);
		else
			return getEncodedString(str.toString(), length, forceCase);
	}

	// getEncodedString - Pads a string to a set length, optionally upper-cases
	// it, then encodes it to match the encoding property of the current file
	DomainString getEncodedString(String str, int length,
			boolean forceCase) {
		DomainString encodedStr = new DomainString(str);

		if (str.length() < length) {
			char value[] = new char[length - str.length()];
			Arrays.fill(value, ' ');
			encodedStr.append(value);
		}
		if (forceCase)
			encodedStr.toUpperCase();

		// Convert characters to the encoding of the file
		encodedStr.encode(table.file.getEncoding());
		return encodedStr;
	}

	private DomainString getEncodedString(DomainFixedString str, int length,
			boolean forceCase) {
		if (str == null)
			return getEncodedString("", length, false);
		else
			return getEncodedString(str.toString(), length, forceCase);
	}

	/**
	 * The target length is the string's own length, so no padding is added. A null yields an empty
	 * string that is not encoded.
	 */
	private DomainString getEncodedString(DomainString str, boolean forceCase) {
		if (str == null)
			return new DomainString("");
		else
			return getEncodedString(str.toString(), str.length(), forceCase);
	}

	// unload - translate record buffer to output
	public int unload(DomainVariable[] domainOutput, boolean flat) {
		int depth = 0;
		int fmtix = 0;
		int rowptr;
		int len;
		char blank;
		byte[] fmt;
		int i;

		// Stack of the enclosing output arrays and their value indexes
		Stack depth_stack = new Stack();

		DomainVariable[] output = domainOutput;

		if ((status & TBLCursor.TblCS_POSITIONED) == 0)
			return 42;

		// row is the byte offset of the current record within the page buffer, set by positioning
		// calls.
		rowptr = row;

		valueIndex = 0;

		fmt = table.colForm;
		int strix = 0;

		do {
			switch (fmt[fmtix++]) {
			case 0: {
				depth--;
				if (!flat && !depth_stack.empty()) {
					valueIndex = ((Integer) depth_stack.pop()).intValue();
					output = (DomainVariable[]) depth_stack.pop();
				}
				break;
			}
			case 1: {
				if (mappedRowbuf != null)
					((DomainInteger) output[valueIndex++])
							.setValue(TBLTable.getByte(mappedRowbuf, rowptr));
				else
					((DomainInteger) output[valueIndex++])
							.setValue(TBLTable.getByte(unmappedRowbuf, rowptr));

				rowptr += 1;
				break;
			}

			case 2: {
				if (mappedRowbuf != null)
					((DomainInteger) output[valueIndex++])
							.setValue(TBLTable.getShort(mappedRowbuf, rowptr));
				else
					((DomainInteger) output[valueIndex++])
							.setValue(TBLTable.getShort(unmappedRowbuf, rowptr));
				rowptr += 2;
				break;
			}

			case 3: {
				if (mappedRowbuf != null)
					((DomainInteger) output[valueIndex++])
							.setValue(TBLTable.getMedium(mappedRowbuf, rowptr));
				else
					((DomainInteger) output[valueIndex++])
							.setValue(TBLTable.getMedium(unmappedRowbuf,
									rowptr));

				rowptr += 3;
				break;
			}

			case 4: {
				if (mappedRowbuf != null)
					((DomainInteger) output[valueIndex++])
							.setValue((int) TBLTable.getLong(mappedRowbuf,
									rowptr));
				else
					((DomainInteger) output[valueIndex++])
							.setValue((int) TBLTable.getLong(unmappedRowbuf,
									rowptr));

				rowptr += 4;
				break;
			}

			case 5: {
				((DomainString) output[valueIndex++]).setValue(string[strix])
						.decode(table.file.getEncoding());
				strix++;
				break;
			}

			case 6:
			case 9: {
				if (mappedRowbuf != null)
					((DomainFloat) output[valueIndex++])
							.setValue(TBLTable.getDouble(mappedRowbuf, rowptr));
				else
					((DomainFloat) output[valueIndex++])
							.setValue(TBLTable
									.getDouble(unmappedRowbuf, rowptr));

				rowptr += 8;
				break;
			}

			case 7: {
				if (mappedRowbuf != null)
					((DomainDate) output[valueIndex++])
							.setValue((int) TBLTable.getLong(mappedRowbuf,
									rowptr));
				else
					((DomainDate) output[valueIndex++])
							.setValue((int) TBLTable.getLong(unmappedRowbuf,
									rowptr));

				rowptr += 4;
				break;
			}

			case 8: {
				((DomainCode) output[valueIndex++]).setValue(string[strix]);
				strix++;
				break;
			}

			case 10: {
				len = fmt[fmtix + 2];
				if (endsFlagByte(fmt, fmtix))
					rowptr++;
				fmtix += 3 + len;
				break;
			}

			case 11: {
				depth++;
				if (!flat) {
					depth_stack.push(output);
					depth_stack.push(new Integer(valueIndex + 1));
					output = output[valueIndex].getColumns();
					valueIndex = 0;
				}
				break;
			}

			case 12: {
				depth++;
				if (!flat) {
					depth_stack.push(output);
					depth_stack.push(new Integer(valueIndex + 1));
					output = ((DomainArray) output[valueIndex])
							.getArray();
					valueIndex = 0;
				}
				break;
			}

			case 13: {
				len = TBLTable.getShort(fmt, fmtix);
				fmtix += 2;
				// The blank is passed through xlate so that it matches the byte form stored in the
				// file.
				blank = TBLTable.convertChar(' ', xlate);

				if (mappedRowbuf != null) {
					// Scans back from the end of the field to drop trailing blanks. An all-blank
					// field yields length 0.
					for (i = len; i > 0
							&& mappedRowbuf.getByte(i + rowptr - 1) == blank; i--)
						;
					// Generate unpadded string
					((DomainString) output[valueIndex]).setValue(
							mappedRowbuf, rowptr, i);
				} else {
					for (i = len; i > 0
							&& unmappedRowbuf[i + rowptr - 1] == blank; i--)
						;
					// Generate unpadded string
					((DomainString) output[valueIndex]).setValue(
							unmappedRowbuf, rowptr, i);
				}
				((DomainString) output[valueIndex++]).decode(table.file.getEncoding());
				rowptr += len;
				break;
			}

			case 15: {
				// The stored integer is the value scaled by 10^precision (prepare, flt2Int).
				double scale = Math.pow(10, TBLTable.getShort(fmt, fmtix));
				if (mappedRowbuf != null)
					((DomainFloat) output[valueIndex++])
							.setValue(TBLTable.getLong(mappedRowbuf, rowptr) / scale);
				else
					((DomainFloat) output[valueIndex++])
							.setValue(TBLTable.getLong(unmappedRowbuf, rowptr) / scale);

				fmtix += 6;
				rowptr += 4;
				break;
			}

			case 16: {
				len = TBLTable.getShort(fmt, fmtix);
				fmtix += 6;
				blank = TBLTable.convertChar(' ', xlate);

				// The trailing blanks are the padding, as for 13.
				if (mappedRowbuf != null) {
					for (i = rowptr + len; i > rowptr
							&& mappedRowbuf.getByte(i - 1) == blank; i--)
						;
					((DomainString) output[valueIndex]).setValue(
							mappedRowbuf, rowptr, i - rowptr);
				} else {
					for (i = rowptr + len; i > rowptr
							&& unmappedRowbuf[i - 1] == blank; i--)
						;
					((DomainString) output[valueIndex]).setValue(
							unmappedRowbuf, rowptr, i - rowptr);
				}
				((DomainString) output[valueIndex++]).decode(table.file.getEncoding());
				rowptr += len;
				break;
			}

			case 17: {
				if (mappedRowbuf != null)
					((DomainBit) output[valueIndex++]).setValue(mappedRowbuf,
							rowptr);
				else
					((DomainBit) output[valueIndex++]).setValue(unmappedRowbuf,
							rowptr);

				// The row advances by the bit field's byte width, and the format index by the
				// descriptor length held in the next short.
				rowptr += TBLTable.getShort(fmt, fmtix);

				len = TBLTable.getShort(fmt, fmtix + 2);
				fmtix += len;
				break;
			}

			case 18: {
				// info items - skip them
				fmtix += 2;
				depth++;
				break;
			}
			case 19: {
				// info items - skip them
				len = fmt[fmtix++]; // len
				fmtix += len;
				break;
			}
			case 20: {
				// info items - skip them
				fmtix += 4;
				break;
			}

			case 21: {
				len = TBLTable.getShort(fmt, fmtix);
				fmtix += 2;

				// Fixed strings are returned at full width, with no blank trimming.
				if (mappedRowbuf != null)
					((DomainFixedString) output[valueIndex]).setValue(
							mappedRowbuf, rowptr, len);
				else
					((DomainFixedString) output[valueIndex]).setValue(
							unmappedRowbuf, rowptr, len);
				((DomainFixedString) output[valueIndex++]).decode(table.file.getEncoding());

				rowptr += len;
				break;
			}
			default: {
				break;
			}
			}

		} while (depth > 0);

		// Marks the output fields as holding the row values.
		status |= TBLCursor.TblCS_FIELDS;
		return 0;
	}

	// newVars - create output variables
	public DomainVariable[] newVars() {
		int depth = 0;
		int fmtix = 0;
		byte[] fmt;
		int len;

		DomainVariable[] vars;

		vars = new DomainVariable[table.numCols];

		valueIndex = 0;

		fmt = table.colForm;

		do {

			switch (fmt[fmtix++]) {
			case 0: {
				depth--;
				break;
			}
			case 1:
			case 2:
			case 3:
			case 4: {
				vars[valueIndex++] = new DomainInteger();
				break;
			}
			case 5:
				vars[valueIndex++] = new DomainString();
				break;

			case 21:
				vars[valueIndex++] = new DomainFixedString(TBLTable.getShort(fmt, fmtix));
				fmtix += 2;
				break;

			case 6: {
				vars[valueIndex++] = new DomainFloat();
				break;
			}

			case 7: {
				vars[valueIndex++] = new DomainDate();
				break;
			}

			case 9: {
				vars[valueIndex++] = new DomainCurrency();
				break;
			}

			case 10: {
				len = fmt[fmtix + 2];
				fmtix += 3 + len;
				break;
			}

			case 11:
			case 12: {
				depth++;
				break;
			}

			case 13:
				vars[valueIndex++] = new DomainString();
				fmtix += 2;
				break;

			case 15: {
				vars[valueIndex++] = new DomainFloat();
				fmtix += 6;
				break;
			}

			case 16: {
				vars[valueIndex++] = new DomainString();
				fmtix += 6;
				break;
			}

			case 17: {
				// count the bit fields up to the format end
				len = 0;
				fmtix += 4;
				while (fmt[fmtix] != 0) {
					len++;
					fmtix += 4 + fmt[fmtix + 3];
				}
				fmtix++; // ENDFMT

				vars[valueIndex++] = new DomainBit(len);
				break;
			}

			case 18: {
				// info items - skip them
				fmtix += 2;
				depth++;
				break;
			}
			case 19: {
				// info items - skip them
				len = fmt[fmtix++]; // len
				fmtix += len;
				break;
			}
			case 20: {
				// skip ENDFMT
				fmtix += 4;
				break;
			}

			default: {
				break;
			}
			}
		} while (depth > 0);

		return vars;
	}

	// unloadType - get column variable type
	public int unloadType(int value) {
		return table.unloadType(value);
	}

	// unloadWidth - get column width
	public int unloadWidth(int value) {
		return table.unloadWidth(value);
	}

	// unloadFieldValue - get a field value to an output object
	public int unloadFieldValue(DomainEnvironment env,
			DomainVariable[] in_vars, int n, DomainVariable out_var,
			String defdate) {
		int depth = 0;
		int fmtix = 0;
		int len;
		int os = 0; /* field counter */
		byte[] fmt = table.colForm;

		do {
			int fmtval = fmt[fmtix++];
			switch (fmtval) {
			case 0: {
				depth--;
				break;
			}
			case 1:
			case 2:
			case 3:
			case 4: {
				if (os++ == n) {
					if (out_var instanceof DomainInteger)
						((DomainInteger) out_var)
								.setValue((DomainInteger) in_vars[n]);
					else if (out_var instanceof DomainString)
						((DomainString) out_var)
								.setValue((DomainInteger) in_vars[n]);
					else
						return 10;
					return 0;
				}
				break;
			}
			case 5:
			case 13:
			case 16:
			case 21: {
				// variable and fixed length strings
				if (os++ == n) {
					if (out_var instanceof DomainString) {
						((DomainString) out_var).setValue(env,
								(DomainString) in_vars[n]);
						return 0;
					} else
						return 10;
				}
				if (fmtval == 16)
					fmtix += 6;
				if (fmtval == 13 || fmtval == 21)
					fmtix += 2;
				break;
			}
			case 15: {
				// Falls through to 6 after skipping the scaled column's 6-byte descriptor.
				fmtix += 6;
			}
			case 6: {
				if (os++ == n) {
					if (out_var instanceof DomainFloat)
						((DomainFloat) out_var)
								.setValue((DomainFloat) in_vars[n]);
					else if (out_var instanceof DomainString)
						((DomainString) out_var).setValue(((DomainFloat) in_vars[n])
								.toString());
					else
						return 10;
					return 0;
				}
				break;
			}
			case 7: {
				if (os++ == n) {
					if (out_var instanceof DomainDate)
						((DomainDate) out_var)
								.setValue((DomainDate) in_vars[n]);
					else if (out_var instanceof DomainString)
						((DomainString) out_var).setValue(((DomainDate) in_vars[n])
								.toString(defdate));
					else
						return 10;
					return 0;
				}
				break;
			}
			case 9: {
				if (os++ == n) {
					if (out_var instanceof DomainCurrency)
						((DomainCurrency) out_var)
								.setValue((DomainCurrency) in_vars[n]);
					else if (out_var instanceof DomainString)
						((DomainString) out_var).setValue(((DomainCurrency) in_vars[n])
								.toString());
					else
						return 10;
					return 0;
				}
				break;
			}
			case 10: {
				len = fmt[fmtix + 2];
				fmtix += 3 + len;
				break;
			}
			case 11:
			case 12: {
				depth++;
				break;
			}
			case 17: {
				if (os++ == n) {
					if (out_var instanceof DomainBit
							&& ((DomainBit) out_var).getNumBits() == ((DomainBit) in_vars[n])
									.getNumBits())
						((DomainBit) out_var).setValue((DomainBit) (in_vars[n]));
					else if (out_var instanceof DomainString)
						((DomainString) out_var).setValue(((DomainBit) in_vars[n])
								.toString());
					else
						return 10;
					return 0;
				}

				len = TBLTable.getShort(fmt, fmtix + 2);
				fmtix += len;
				break;
			}
			case 18: {
				depth++;
				fmtix += 2;
				break;
			}
			case 19: {
				// info items - skip them
				len = fmt[fmtix++]; // len
				fmtix += len;
				break;
			}
			case 20: {
				// info items - skip them
				fmtix += 4;
				break;
			}
			default: {
				break;
			}
			}
		} while (depth > 0);
		return 0;
	}

	// loadFieldValue - set a field value from an input object
	public int loadFieldValue(DomainEnvironment env,
			DomainVariable[] in_vars, int n, DomainVariable out_var,
			String defdate) {
		int depth = 0;
		int fmtix = 0;
		int len;
		int os = 0; /* field counter */
		byte[] fmt = table.colForm;

		// On the first call only, all in_vars are reset and bitStrs is allocated. Later calls rely
		// on bitStrs being non-null so that earlier field values are not cleared.
		if (bitStrs == null) {
			int count = in_vars.length;
			for (int idx = 0; idx < count; idx++)
				in_vars[idx].reset();
			bitStrs = new byte[table.leafRowLen];
		}

		do {
			int fmtval = fmt[fmtix++];
			switch (fmtval) {
			case 0: {
				depth--;
				break;
			}
			case 1:
			case 2:
			case 3:
			case 4: {
				if (os++ == n) {
					if (out_var instanceof DomainInteger)
						((DomainInteger) in_vars[n])
								.setValue((DomainInteger) out_var);
					else if (out_var instanceof DomainString)
						((DomainInteger) in_vars[n]).setValue(env,
								(DomainString) out_var);
					else
						return 10;
					return 0;
				}
				break;
			}
			case 5:
			case 13:
			case 16:
			case 21: {
				// variable and fixed length strings
				if (os++ == n) {
					if (out_var instanceof DomainString) {
						((DomainString) in_vars[n]).setValue(env,
								(DomainString) out_var);
						return 0;
					} else
						return 10;
				}
				if (fmtval == 16)
					fmtix += 6;
				if (fmtval == 13 || fmtval == 21)
					fmtix += 2;
				break;
			}
			case 15: {
				fmtix += 6;
			}
			case 6: {
				if (os++ == n) {
					if (out_var instanceof DomainFloat)
						((DomainFloat) in_vars[n])
								.setValue((DomainFloat) out_var);
					else if (out_var instanceof DomainString)
						((DomainFloat) in_vars[n]).setValue(env,
								(DomainString) out_var);
					else
						return 10;
					return 0;
				}
				break;
			}
			case 7: {
				if (os++ == n) {
					if (out_var instanceof DomainDate)
						((DomainDate) in_vars[n])
								.setValue((DomainDate) out_var);
					else if (out_var instanceof DomainString)
						((DomainDate) in_vars[n]).setValue(env,
								(DomainString) out_var, defdate);
					else
						return 10;
					return 0;
				}
				break;
			}
			case 9: {
				if (os++ == n) {
					if (out_var instanceof DomainCurrency)
						((DomainCurrency) in_vars[n])
								.setValue((DomainCurrency) out_var);
					else if (out_var instanceof DomainString)
						((DomainCurrency) in_vars[n]).setValue(env,
								(DomainString) out_var);
					else
						return 10;
					return 0;
				}
				break;
			}
			case 10: {
				len = fmt[fmtix + 2];
				fmtix += 3 + len;
				break;
			}
			case 11:
			case 12: {
				depth++;
				break;
			}
			case 17: {
				if (os++ == n) {
					if (out_var instanceof DomainBit
							&& ((DomainBit) out_var).getNumBits() == ((DomainBit) in_vars[n])
									.getNumBits())
						((DomainBit) in_vars[n]).setValue((DomainBit) (out_var));
					else if (out_var instanceof DomainString)
						((DomainBit) in_vars[n]).setValue(env,
								(DomainString) out_var);
					else
						return 10;
					return 0;
				}

				len = TBLTable.getShort(fmt, fmtix + 2);
				fmtix += len;
				break;
			}
			case 18: {
				depth++;
				fmtix += 2;
				break;
			}
			case 19: {
				// info items - skip them
				len = fmt[fmtix++]; // len
				fmtix += len;
				break;
			}
			case 20: {
				// info items - skip them
				fmtix += 4;
				break;
			}
			default: {
				break;
			}
			}
		} while (depth > 0);
		return 0;
	}

	// compare - compare input to record buffer and set flags
	public int compare(boolean flat) {
		int depth = 0;
		int fmtix = 0;
		int rowptr;
		int i;
		int value;
		DomainBit in_bit;
		DomainString in_string;
		byte[] fmt;

		// Stack of the enclosing input arrays and their value indexes
		Stack input_stack = new Stack();

		int strix = 0;
		rowptr = row;
		valueIndex = 0;
		i = 0;
		newslen = 0;
		// The change flags must start clear, since keyCheck treats any non-zero entry as a changed
		// key column.
		Arrays.fill(changed, 0, table.numCols, (byte) 0);

		fmt = table.colForm;
		do {
			switch (fmt[fmtix++]) {

			case 0: {
				depth--;
				if (!flat && !input_stack.empty()) {
					valueIndex = ((Integer) input_stack.pop()).intValue();
					input = (DomainVariable[]) input_stack.pop();
				}
				break;
			}

			case 1: {
				if (mappedRowbuf != null) {
					if (((DomainInteger) input[valueIndex]).getValue() != TBLTable
							.getByte(mappedRowbuf, rowptr))
						changed[i] = 1;
				} else {
					if (((DomainInteger) input[valueIndex]).getValue() != TBLTable
							.getByte(unmappedRowbuf, rowptr))
						changed[i] = 1;
				}

				// The index is held at input.length so that trailing reads stay within the array.
				if (valueIndex < input.length)
					valueIndex++;
				i++;
				rowptr += 1;
				break;
			}

			case 2: {
				if (mappedRowbuf != null) {
					if (((DomainInteger) input[valueIndex]).getValue() != TBLTable
							.getShort(mappedRowbuf, rowptr))
						changed[i] = 1;
				} else {
					if (((DomainInteger) input[valueIndex]).getValue() != TBLTable
							.getShort(unmappedRowbuf, rowptr))
						changed[i] = 1;
				}

				if (valueIndex < input.length)
					valueIndex++;
				i++;
				rowptr += 2;
				break;
			}

			case 3: {
				if (mappedRowbuf != null) {
					if (((DomainInteger) input[valueIndex]).getValue() != TBLTable
							.getMedium(mappedRowbuf, rowptr))
						changed[i] = 1;
				} else {
					if (((DomainInteger) input[valueIndex]).getValue() != TBLTable
							.getMedium(unmappedRowbuf, rowptr))
						changed[i] = 1;
				}
				if (valueIndex < input.length)
					valueIndex++;
				i++;
				rowptr += 3;
				break;
			}

			case 4:
			// A date shares the 4-byte integer comparison.
			case 7: {
				long v = (input[valueIndex] instanceof DomainDate) ? (int) ((DomainDate) input[valueIndex])
						.getValue() : ((DomainInteger) input[valueIndex]).getValue();
				if (mappedRowbuf != null) {
					if (v != TBLTable.getLong(mappedRowbuf, rowptr))
						changed[i] = 1;
				} else {
					if (v != TBLTable.getLong(unmappedRowbuf, rowptr))
						changed[i] = 1;
				}

				if (valueIndex < input.length)
					valueIndex++;
				i++;
				rowptr += 4;
				break;
			}

			case 5:
			case 8: {
				in_string = (DomainString) input[valueIndex];
				if (in_string.compareTo(string[strix]) != 0) {
					changed[i] = 1;
					// The net size change is new length minus old. Replacing "abc" with "abcde"
					// adds 2, and a shorter string lowers newslen.
					newslen += in_string.length() - string[strix].length();
				}
				strix++;
				if (valueIndex < input.length)
					valueIndex++;
				i++;
				break;
			}

			case 6:
			case 9: {
				if (mappedRowbuf != null) {
					if (((DomainFloat) input[valueIndex]).getValue() != TBLTable
							.getDouble(mappedRowbuf, rowptr))
						changed[i] = 1;
				} else {
					if (((DomainFloat) input[valueIndex]).getValue() != TBLTable
							.getDouble(unmappedRowbuf, rowptr))
						changed[i] = 1;
				}

				if (valueIndex < input.length)
					valueIndex++;
				i++;
				rowptr += 8;
				break;
			}

			case 10: {
				int len = fmt[fmtix + 2];
				if (endsFlagByte(fmt, fmtix))
					rowptr++;
				fmtix += 3 + len;
				break;
			}

			case 11:
			case 12: {
				depth++;
				if (!flat) {
					input_stack.push(input);
					input_stack.push(new Integer(valueIndex + 1));
					input = (fmt[fmtix - 1] == 11) ? input[valueIndex].getColumns()
							: ((DomainArray) input[valueIndex]).getArray();
					valueIndex = 0;
				}
				break;
			}

			case 13: {
				value = TBLTable.getShort(fmt, fmtix);
				fmtix += 2;

				in_string = (DomainString) input[valueIndex];
				if (mappedRowbuf != null) // Memory files use a mapped memory
											// buffer
				{
					// Fixed strings compare equal when they differ only by trailing blanks or a
					// zero terminator; see clipdiff.
					if (clipdiff(in_string.toByteArray(), 0, mappedRowbuf
							.getBytes(rowptr, value), 0, value, TBLTable
							.convertChar(' ', xlate)) != 0)
						changed[i] = 1;
				} else {
					if (clipdiff(in_string.toByteArray(), 0, unmappedRowbuf,
							rowptr, value, TBLTable.convertChar(' ', xlate)) != 0)
						changed[i] = 1;
				}
				i++;
				if (valueIndex < input.length)
					valueIndex++;
				rowptr += value;
				break;
			}

			case 15: {
				// Scaled numerics and upper-cased key strings are not compared and set no change
				// flag; they still count as columns.
				fmtix += 6;
				if (valueIndex < input.length)
					valueIndex++;
				i++;
				rowptr += 4;
				break;
			}

			case 16: {
				value = TBLTable.getShort(fmt, fmtix);
				fmtix += 6;

				if (valueIndex < input.length)
					valueIndex++;
				i++;
				rowptr += value;
				break;
			}

			case 17: {
				value = TBLTable.getShort(fmt, fmtix);

				in_bit = (DomainBit) input[valueIndex];
				// Builds the input bits into a scratch array of the field's byte width, then
				// compares byte by byte. The first difference sets the flag.
				byte inbytes[] = new byte[value];
				in_bit.getValue(inbytes, 0);
				if (mappedRowbuf != null) // Memory files use a mapped memory
											// buffer
				{
					for (int j = 0; j < value; j++) {
						if (inbytes[j] != mappedRowbuf.getByte(rowptr + j)) {
							changed[i] = 1;
							break;
						}
					}
				} else {
					for (int j = 0; j < value; j++) {
						if (inbytes[j] != unmappedRowbuf[rowptr + j]) {
							changed[i] = 1;
							break;
						}
					}
				}
				rowptr += value;
				if (valueIndex < input.length)
					valueIndex++;
				i++;
				value = TBLTable.getShort(fmt, fmtix + 2);
				fmtix += value;
				break;
			}

			case 18: {
				depth++;
				fmtix += 2;
				break;
			}

			case 19: {
				// info items - skip them
				int len = fmt[fmtix++]; // len
				fmtix += len;
				break;
			}
			case 20: {
				// info items - skip them
				fmtix += 4;
				break;
			}

			case 21: {
				value = TBLTable.getShort(fmt, fmtix);
				fmtix += 2;

				in_string = (DomainString) input[valueIndex];
				if (mappedRowbuf != null) // Memory files use a mapped memory
											// buffer
				{
					// A fixed string is compared with the full stored width, including padding.
					if (!(in_string
							.equals(new DomainString(
									new String(mappedRowbuf.getBytes(rowptr,
											value)))))) {
						changed[i] = 1;
					}
				} else {
					if (!(in_string.equals(new DomainString(new String(
							unmappedRowbuf, rowptr, value)))))
						changed[i] = 1;
				}
				i++;
				if (valueIndex < input.length)
					valueIndex++;
				rowptr += value;
				break;
			}
			default: {
				break;
			}
			}
		} while (depth > 0);

		return 0;
	}

	/**
	 * A flag byte ends after its eighth flag or before another datatype (TblRowLayout).
	 *
	 * @param fmtix the index of the flag's offset in the column form, before its bitmask, name
	 *              length and name
	 */
	private static boolean endsFlagByte(byte[] fmt, int fmtix) {
		return fmt[fmtix + 1] == 1 || fmt[fmtix + 3 + fmt[fmtix + 2]] != 10;
	}

	// clipdiff - compare two byte strings, ignoring trailing blanks
	static int clipdiff(byte[] pa, int ixA, byte[] pb, int ixB, int len,
			char blank) {
		while (ixA >= 0 && ixA < pa.length && pa[ixA] != 0 && ixB >= 0
				&& ixB < pb.length && pb[ixB] != 0 && len > 0) {
			if (pa[ixA] != pb[ixB])
				return 1;
			ixA++;
			ixB++;
			len--;
		}

		// It could be that one string was clipped shorter than the other string
		while (len > 0) {
			if (ixA >= 0 && ixA < pa.length && pa[ixA] != 0) {
				if (pa[ixA] != blank)
					return 1;
				ixA++;
			}
			if (ixB >= 0 && ixB < pb.length && pb[ixB] != 0) {
				if (pb[ixB] != blank)
					return 1;
				ixB++;
			}

			len--;
		}

		return 0;
	}

	// keyCheck - check key changes for a given index
	public int keyCheck(TBLTable index) {
		int depth = 0;
		int fmtix;
		byte[] fmt;
		int i;
		int len;

		fmtix = 0;
		fmt = index.colForm;
		do {
			switch (fmt[fmtix++]) {

			case 0: {
				depth--;
				break;
			}
			case 10: {
				len = fmt[fmtix + 2];
				fmtix += 3 + len;
				break;
			}
			case 11:
			case 12: {
				depth++;
				break;
			}
			case 13:
			case 21: {
				// Skip the length information
				fmtix += 2;
				break;
			}
			case 15:
			case 16: {
				// the column number of the key field
				i = TBLTable.getShort(fmt, fmtix + 4);
				if (changed[i] != 0)
					return -1;
				fmtix += 6;
				break;
			}
			case 17: {
				len = TBLTable.getShort(fmt, fmtix + 2);
				fmtix += len;
				break;
			}
			case 18: {
				depth++;
				fmtix += 2;
				break;
			}
			case 19: {
				// info items - skip them
				len = fmt[fmtix++]; // len
				fmtix += len;
				break;
			}
			case 20: {
				// The column number is the second short of the 4-byte descriptor.
				i = TBLTable.getShort(fmt, fmtix + 2);
				if (changed[i] != 0)
					return -1;
				fmtix += 4;
				break;
			}
			default: {
				break;
			}
			}
		} while (depth > 0);

		return 0;
	}

	// setValues - set input values to an initial condition
	public int setValues(TBLTable table, DomainVariable[] minput) {
		int i;
		if (table == null) {
			table = this.table;
		}
		
		System.arraycopy(minput, 0, input, 0, minput.length);
		for (i = minput.length; i < input.length; i++) {
			input[i] = null;
		}

		status &= ~TBLCursor.TblCS_LOADED;
		status |= TBLCursor.TblCS_FIELDS;

		valueIndex = 0;
		byte fmt[] = table.colForm;

		if (bitStrs == null) {
			bitStrs = new byte[this.table.leafRowLen];
		}

		return 0;
	}

	// first - find the first record for an index
	public int first(DBControl dbControl, TBLTable index)
			throws DomainException {
		int rc;
		TBLPage blk;

		// check if we own the record space //
		if ((index.tblFlags & 8) == 0
				&& (index.master.tblFlags & 0x80) == 0x80)
			index = index.master;
		this.index = index;

		// traverse to the index leaf //
		blk = index.file.absolutePage(index.rootOffset);
		// Consolidated table: rows lie one after another from the root page, and the high bit of
		// the byte at strOff marks a deleted row.
		if ((index.tblFlags & 0x800) == 0x800) {
			// consolidated base table
			status = TblCS_POSITIONED;
			ixrowoff = 0;
			recno = 0;

			row = blk.offset + ixrowoff;
			int rec = row + index.strOff;

			if (blk.mappedBuffer != null) {
				mappedRowbuf = blk.mappedBuffer;
				if ((blk.mappedBuffer.getByte(rec) & 0x80) == 0x80) {
					return this.after(dbControl);
				}
			} else {
				unmappedRowbuf = blk.unmappedBuffer;
				if ((blk.unmappedBuffer[rec] & 0x80) == 0x80) {
					// Could still mean that we need to see if there are more
					// records - call after and see what happens
					return this.after(dbControl);
				}
			}
			return 0;
		}

		// Follows the lower (leftmost) pointer down to a leaf. An empty page at any level means
		// there are no rows.
		for (;;) {
			if (blk.getPageRecords() == 0) {
				status = 0;
				return 6; // no rows
			}

			if (blk.isLeaf()) {
				break;
			}

			blk = index.file.absolutePage(blk.getPageLower());
		}

		ixpageoff = index.file.getPageOffset(blk);
		ixrowoff = 0;
		status = TblCS_POSITIONED;

		// load the current record //
		if ((index.tblFlags & 8) == 8) {
			pageoff = ixpageoff;
			rowoff = ixrowoff;
			recno = 0;
			rc = getRecordFromPage(dbControl);
		} else {
			int brloc;
			// In an index leaf, the 4-byte record number follows the key. A negative value marks
			// an entry whose row was deleted.
			brloc = blk.body + ixrowoff;

			if (blk.mappedBuffer != null) {
				recno = (int) TBLTable
						.getLong(blk.mappedBuffer, brloc + index.keyLen);
			} else {
				recno = (int) TBLTable.getLong(blk.unmappedBuffer, brloc
						+ index.keyLen);
			}

			if (recno < 0) {
				rc = 5; // deleted record
			} else {
				rc = loadMaster(dbControl);
			}
		}

		// check for a deleted row //
		if (rc == 5) {
			// Code 5 means deleted, so the next live row is taken instead.
			rc = after(dbControl);
		}

		return rc;
	}

	// last - find the last record for an index
	public int last(DBControl dbControl, TBLTable index)
			throws DomainException {
		int rowlen, rc;
		int ixrow;
		TBLPage blk;

		if ((index.tblFlags & 8) == 0 && (index.master.tblFlags & 0x80) == 0x80) {
			index = index.master;
		}
		this.index = index;

		// Handle a deleted consolidated last record
		blk = index.file.absolutePage(index.rootOffset);
		if ((index.tblFlags & 0x800) == 0x800) {
			status = TblCS_POSITIONED;
			recno = index.recCount - 1;
			// In a consolidated table, the last row starts at (recCount - 1) * leafRowLen; for 10
			// rows of 20 bytes that is 180.
			ixrowoff = recno * index.leafRowLen;

			row = blk.offset + ixrowoff;

			int rec = row + index.strOff;

			if (blk.mappedBuffer != null) {
				mappedRowbuf = blk.mappedBuffer;
				if ((blk.mappedBuffer.getByte(rec) & 0x80) == 0x80) {
					return this.before(dbControl);
				}
			} else {
				unmappedRowbuf = blk.unmappedBuffer;
				if ((blk.unmappedBuffer[rec] & 0x80) == 0x80) {
					// Could still mean that we need to see if there are more
					// records - call before and see what happens
					return this.before(dbControl);
				}
			}
			return 0;
		}

		// traverse to the index leaf //
		for (;;) {
			if (blk.getPageRecords() == 0) {
				status = 0;
				return 6; // no rows
			}

			// found the leaf node //
			if (blk.isLeaf()) {
				break;
			}

			// go to the last row //
			rowlen = (index.tblFlags & 0x80) == 0x80 ? index.nextIndex.brRowLen
					: index.brRowLen;
			ixrow = blk.body + blk.getPageRecords() * rowlen;
			if (blk.mappedBuffer != null) {
				blk = index.file.absolutePage((int) TBLTable.getLong(blk.mappedBuffer, ixrow - 4));
			} else {
				blk = index.file.absolutePage((int) TBLTable.getLong(blk.unmappedBuffer, ixrow - 4));
			}
		}

		// load the record //
		ixpageoff = index.file.getPageOffset(blk);
		// Offset of the last leaf entry, (count - 1) * leafRowLen.
		ixrowoff = blk.getPageRecords() * index.leafRowLen - index.leafRowLen;
		status = TblCS_POSITIONED;
		if ((index.tblFlags & 8) == 8) {
			pageoff = ixpageoff;
			rowoff = ixrowoff;
			recno = index.recCount - 1;
			rc = getRecordFromPage(dbControl);
		} else {
			if (blk.mappedBuffer != null) {
				recno = (int) TBLTable.getLong(blk.mappedBuffer, blk.body + ixrowoff + index.keyLen);
			} else {
				recno = (int) TBLTable.getLong(blk.unmappedBuffer, blk.body + ixrowoff + index.keyLen);
			}

			if (recno < 0) {
				rc = 5; // deleted record
			} else {
				rc = loadMaster(dbControl);
			}
		}

		// handle a deleted last record //
		if (rc == 5) {
			rc = before(dbControl);
		}

		return rc;
	}

	// after - find the next row
	public int after(DBControl dbControl) throws DomainException {
		boolean master;
		int offset;
		int rc;
		int endoff;
		TBLPage blk;

		if ((status & TblCS_POSITIONED) == 0) {
			return 32; // no position
		}

		// position to next record //
		status = TblCS_POSITIONED;
		// Steps first, so the row currently under the cursor is never returned again.
		ixrowoff += index.leafRowLen;
		master = (index.tblFlags & 8) == 8;
		if ((index.tblFlags & 0x800) == 0x800) {
			blk = index.file.absolutePage(index.rootOffset);
			for (;;) {
				++recno;
				if (recno >= index.recCount) {
					return 15; // end of range
				}

				row = blk.offset + ixrowoff;
				int rec = row + index.strOff;

				if (blk.mappedBuffer != null) {
					mappedRowbuf = blk.mappedBuffer;
					if ((blk.mappedBuffer.getByte(rec) & 0x80) == 0) {
						return 0;
					}
				} else {
					unmappedRowbuf = blk.unmappedBuffer;
					if ((blk.unmappedBuffer[rec] & 0x80) == 0) {
						return 0;
					}
				}
				ixrowoff += index.leafRowLen;
			}
		}
		for (;;) {
			blk = index.file.absolutePage(ixpageoff);
			endoff = blk.getPageRecords() * index.leafRowLen;

			// Deleted rows (code 5) are skipped within the page. Any other code, including errors,
			// ends the walk.
			while (ixrowoff < endoff) {
				// load the current record //
				if (master) {
					pageoff = ixpageoff;
					rowoff = ixrowoff;
					++recno;
					rc = getRecordFromPage(dbControl);
				} else {
					if (blk.mappedBuffer != null) {
						recno = (int) TBLTable.getLong(blk.mappedBuffer, blk.body + ixrowoff + index.keyLen);
					} else {
						recno = (int) TBLTable.getLong(blk.unmappedBuffer, blk.body + ixrowoff + index.keyLen);
					}

					if (recno < 0)
						rc = 5;
					else
						rc = loadMaster(dbControl);
				}

				// not a deleted row - we are positioned //
				if (rc != 5) {
					return rc;
				}

				// go to next row //
				ixrowoff += index.leafRowLen;
				// The page is fetched again after loading, since loading a master row may have
				// used another page.
				blk = index.file.absolutePage(ixpageoff);
			}

			// on leaf - go to next page if there is one //
			offset = blk.getPageForward();
			if (offset == 0) {
				index = null;
				ixrowoff = ixpageoff = 0;
				status = 0;
				return 15;
			}

			ixpageoff = offset;
			ixrowoff = 0;
		}
	}

	// before - find the previous row
	public int before(DBControl dbControl) throws DomainException {
		boolean master;
		int rc;
		TBLPage blk;

		if ((status & TblCS_POSITIONED) == 0) {
			return 32; // no position
		}

		// position to previous record //
		status = TblCS_POSITIONED;
		master = (index.tblFlags & 8) == 8;
		if ((index.tblFlags & 0x800) == 0x800) {
			blk = index.file.absolutePage(index.rootOffset);
			while (recno > 0) {
				--recno;
				ixrowoff -= index.leafRowLen;

				row = blk.offset + ixrowoff;
				int rec = row + index.strOff;
				if (blk.mappedBuffer != null) {
					mappedRowbuf = blk.mappedBuffer;
					if ((blk.mappedBuffer.getByte(rec) & 0x80) == 0) {
						return 0;
					}
				} else {
					unmappedRowbuf = blk.unmappedBuffer;
					if ((blk.unmappedBuffer[rec] & 0x80) == 0) {
						return 0;
					}
				}
			}
			return 15; // end of range
		}
		blk = index.file.absolutePage(ixpageoff);
		for (;;) {
			// check if on leaf - if not, go to previous leaf //
			if (ixrowoff >= index.leafRowLen) {
				// load the current record //
				ixrowoff -= index.leafRowLen;
				if (master) {
					pageoff = ixpageoff;
					rowoff = ixrowoff;
					--recno;
					rc = getRecordFromPage(dbControl);
				} else {
					if (blk.mappedBuffer != null) {
						recno = (int) TBLTable.getLong(blk.mappedBuffer, blk.body + ixrowoff + index.keyLen);
					} else {
						recno = (int) TBLTable.getLong(blk.unmappedBuffer, blk.body + ixrowoff + index.keyLen);
					}
					if (recno < 0)
						rc = 5;
					else
						rc = loadMaster(dbControl);
				}

				// not a deleted row - we are positioned //
				if (rc != 5) {
					return rc;
				}

				// go to previous row //
				blk = index.file.absolutePage(ixpageoff);
				continue;
			}

			// on leaf - go to previous page if there is one //
			int offset = blk.getPageLower();
			if (offset == 0) {
				index = null;
				ixrowoff = ixpageoff = 0;
				status = 0;
				return 15;
			}

			blk = index.file.absolutePage(offset);
			ixpageoff = offset;
			// After moving to the previous page, the offset is set just past its last row, so the
			// next pass steps onto that row.
			ixrowoff = blk.getPageRecords() * index.leafRowLen;
		}
	}

	/**
	 * Finds the row matching the input values on index. The key is built first if only the fields
	 * are set. For a master table with flag 8, the first input value is taken as the record
	 * number. The hilo result is 0 for an exact match and 1 or 2 for the nearest position; higher
	 * values are errors and clear the position.
	 */
	public int lookup(DBControl dbControl, TBLTable index, boolean flat)
			throws DomainException {
		int rc, hilo;
		TBLPage blk;
		int tblType;
		int brloc;

		rc = 0;

		valueIndex = 0;

		// see if we need a new indexing lookup //
		if ((index.tblFlags & 8) == 0
				&& (index.master.tblFlags & 0x80) == 0x80)
			index = index.master;
		this.index = index;

		// prepare the key values if only the fields are set
		if ((status & TBLCursor.TblCS_LOADED) == 0 &&
				(status & TBLCursor.TblCS_FIELDS) == TBLCursor.TblCS_FIELDS) {
			if ((index.tblFlags & 0x80) == 0x80) {
				rc = prepare(index.nextIndex, flat);

				if (rc != 0)     /* pass it on */
					return rc;
			}
			else if ((index.tblFlags & 8) == 8) {
				recno = ((DomainInteger)input[valueIndex]).getValue();
				TBLTable.putLong(brbuf, 0, recno);
				status |= TblCS_LOADED;
			}
			else {
				rc = prepare (index, flat);

				if (rc != 0)     /* pass it on */
					return rc;
			}
		}

		// check if we need to prepare values //
		if ((status & TBLCursor.TblCS_LOADED) == 0) {
			return 31;
		}

		// check for a consolidated base table //
		if ((index.tblFlags & 0x800) == 0x800) {
			return index.lookupConsolidated(this, brbuf);
		}

		// perform a lookup on the index //
		tblType = (index.tblFlags & 0x80) == 0x80 ? index.nextIndex.tblType
				: index.tblType;
		switch (tblType) {
		case 1: // duplicate keys
			hilo = index.lookupDuplicate(dbControl, brbuf, rstack, false);
			break;

		case 2: // unique keys
			hilo = index.lookupUnique(dbControl, brbuf, rstack, false);
			break;

		default:
			hilo = index.lookupUnique(dbControl, brbuf, rstack, false);
			break;
		}

		if (hilo > 2) {
			status = 0;
			return hilo;
		}

		// set up the position //
		ixpageoff = rstack.pageOffset[rstack.ix];
		ixrowoff = rstack.dataOffset[rstack.ix];
		status |= TblCS_POSITIONED;
		if ((index.tblFlags & 8) == 8) {
			pageoff = ixpageoff;
			rowoff = ixrowoff;
			rc = getRecordFromPage(dbControl);
		} else {
			// Get the record number from the index leaf
			blk = index.file.absolutePage(ixpageoff);
			brloc = blk.body + ixrowoff;
			if (blk.mappedBuffer != null) {
				recno = (int) TBLTable.getLong(blk.mappedBuffer, brloc + index.keyLen);
			} else {
				recno = (int) TBLTable.getLong(blk.unmappedBuffer, brloc
						+ index.keyLen);
			}

			if (recno < 0) {
				rc = 5; // deleted record
			} else {
				rc = loadMaster(dbControl);
			}
		}

		// check for a deleted row //
		if (rc == 5) {
			// The match was deleted, so the cursor moves to the next live row and the result is
			// reported as inexact (1).
			rc = after(dbControl);
			if (rc == 0) {
				status = TblCS_POSITIONED;
				return 1; // not an exact match
			}
		}

		// see what the result is //
		if (rc != 0) {
			status = 0;
		} else {
			rc = hilo;
			// An inexact match leaves only the POSITIONED bit set, dropping FIELDS and LOADED.
			if (hilo != 0) {
				status = 0;
			}
			status |= TblCS_POSITIONED;
		}

		return rc;
	}

	/**
	 * Load the master row given the record number
	 * 
	 * @param dbControl
	 *            - database control block
	 */
	int loadMaster(DBControl dbControl) throws DomainException {
		int rc;

		// The master is keyed by record number, so recno is written as a 4-byte key in brbuf.
		// brbuf is overwritten here.
		TBLTable.putLong(brbuf, 0, recno);
		TBLTable master = table;
		rc = master.lookupUnique(dbControl, brbuf, rstack, false);
		if (rc != 0) {
			status = 0;
			return rc;
		}

		// read the master record into the buffer //
		pageoff = rstack.pageOffset[rstack.ix];
		rowoff = rstack.dataOffset[rstack.ix];
		rc = getRecordFromPage(dbControl);

		// A deleted row (5) still leaves the cursor positioned; any other non-zero code clears the
		// status.
		if (rc != 0 && rc != 5) {
			status = 0;
		} else {
			status = TblCS_POSITIONED;
		}

		return rc;
	}

	// recordFitsInPage - tell if this record will fit on this page //
	boolean recordFitsInPage(TBLTable _table, TBLPage blk, boolean leaf) {
		int lreq, rused, sused, avail;

		// check if the record will fit on this page //
		if (leaf) {
			// only a master's row has strings
			lreq = _table.leafRowLen + ((_table.tblFlags & 8) == 8 ? totslen : 0);
		}

		else {
			lreq = (_table.tblFlags & 0x80) == 0x80 ? _table.nextIndex.brRowLen
					: _table.brRowLen;
		}

		rused = blk.getPageRowData();
		sused = blk.getPageStrings();
		// 16 bytes of page header
		avail = blk.getPageSize() - TBLPage.HEADER_SIZE - rused - sused;
		return lreq <= avail;
	}

	// putRecordInPage - put a record into a page buffer at a location //
	int putRecordInPage(TBLTable _table, TBLPage blk, int location, boolean leaf) {
		int lreq, lrecl, nrecs, rused, pagel, tslen, shift, strptr, sused, avail, i;
		byte[] recbuf;

		// set up length of tblstr and put recbuf //
		if (leaf) {
			lrecl = _table.leafRowLen;
			if ((_table.tblFlags & 8) == 8) {
				tslen = totslen;
				recbuf = buffer;
			}

			else {
				tslen = 0;
				recbuf = brbuf;
			}
		}

		else {
			lrecl = (_table.tblFlags & 0x80) == 0x80 ? _table.nextIndex.brRowLen
					: _table.brRowLen;
			tslen = 0;
			recbuf = brbuf;
		}

		// check if the record will fit on this page //
		lreq = lrecl + tslen;

		nrecs = blk.getPageRecords();
		rused = blk.getPageRowData();
		sused = blk.getPageStrings();
		pagel = blk.getPageSize();
		avail = pagel - TBLPage.HEADER_SIZE - rused - sused;
		if (lreq > avail) {
			return 17; // page full
		}

		// find the end of the page //
		int endOfBlk = blk.body + rused;

		shift = endOfBlk - location;

		if (blk.mappedBuffer != null) {
			if (shift > 0) {
				DomainByteArrayFileMap.arraycopy(blk.mappedBuffer, location, blk.mappedBuffer, location + lrecl, shift);
			}
			DomainByteArrayFileMap.arraycopy(recbuf, 0, blk.mappedBuffer, location, lrecl);

		} else {
			if (shift > 0) {
				System.arraycopy(blk.unmappedBuffer, location, blk.unmappedBuffer, location + lrecl, shift);
			}
			System.arraycopy(recbuf, 0, blk.unmappedBuffer, location, lrecl);
		}

		++nrecs;
		blk.setRecords(nrecs, leaf);
		rused += lrecl;
		blk.setRowData(rused);

		// store the string values at the end of the page
		if (tslen != 0) {
			sused += tslen;
			// Each row keeps two shorts at strOff: the distance of its strings from the page end,
			// and their total length. The page-wide string total is kept at strspace.
			strptr = location + table.strOff;
			if (blk.mappedBuffer != null) {
				TBLTable.putShort(blk.mappedBuffer, strptr, (short) sused);
				TBLTable.putShort(blk.mappedBuffer, strptr + 2, (short) tslen);
				strptr = blk.offset + (pagel - sused);

				int len;
				for (i = 0; i < table.strCount; i++) {
					DomainString instr = string[i];
					len = (instr != null) ? instr.length() : 0;

					if (len > 0) {
						DomainByteArrayFileMap.arraycopy(instr.toByteArray(),
								0, blk.mappedBuffer, strptr, len);
					}

					blk.mappedBuffer.putByte(strptr + len, (byte) 0);
					// Each string is followed by one zero byte, matching the +1 counted in
					// prepare.
					strptr += len + 1; // string plus terminating zero
				}
				TBLTable.putShort(blk.mappedBuffer, blk.strspace,
						(short) sused);

			} else {
				TBLTable.putShort(blk.unmappedBuffer, strptr, (short) sused);
				TBLTable.putShort(blk.unmappedBuffer, strptr + 2, (short) tslen);
				strptr = blk.offset + (pagel - sused);

				int len; // DomainStrings or Codes
				for (i = 0; i < table.strCount; i++) {
					DomainString instr = string[i];
					len = (instr != null) ? instr.length() : 0;

					if (len > 0) {
						System.arraycopy(instr.toByteArray(), 0,
								blk.unmappedBuffer, strptr, len);
					}

					blk.unmappedBuffer[strptr + len] = 0;
					strptr += len + 1; // string plus terminating zero
				}

				TBLTable.putShort(blk.unmappedBuffer, blk.strspace,
						(short) sused);
			}
		}

		// return the status //

		blk.modifiedPage();
		return 0;
	}

	// getRecordFromPage - get the current record from the leaf page
	int getRecordFromPage(DBControl dbControl) throws DomainException {
		int soff;
		int i, j, len;
		int strptrl, strptr;

		// point to the row //
		TBLPage blk = table.file.absolutePage(pageoff);
		row = blk.body + rowoff;

		// get the leaf row data //
		if (blk.mappedBuffer != null) // Memory files use a mapped memory
										// buffer
		{

			mappedRowbuf = blk.mappedBuffer;

			strptrl = row + table.strOff;
			i = blk.mappedBuffer.getByte(strptrl);
			if ((i & 0x80) != 0) {
				return 5; // deleted record
			}

			// unload the string values //
			if (table.strCount == 0) {
				return 0;
			}

			soff = TBLTable.getShort(blk.mappedBuffer, strptrl) & 0x7fff;
			totslen = TBLTable.getShort(blk.mappedBuffer, strptrl + 2);
			// The strings start at page end minus soff and are read in column order, each ending
			// in a zero.
			strptr = blk.offset + blk.getPageSize() - soff;
			for (i = 0; i < table.strCount; i++) {
				string[i] = blk.mappedBuffer.getDomainString(strptr);
				strptr += string[i].length() + 1;
			}
		} else {
			unmappedRowbuf = blk.unmappedBuffer;
			strptrl = row + table.strOff;
			i = blk.unmappedBuffer[strptrl];
			if ((i & 0x80) != 0) {
				return 5; // deleted record
			}

			// unload the string values //
			if (table.strCount == 0) {
				return 0;
			}

			soff = TBLTable.getShort(blk.unmappedBuffer, strptrl) & 0x7fff;
			totslen = TBLTable.getShort(blk.unmappedBuffer, strptrl + 2);
			strptr = blk.offset + blk.getPageSize() - soff;


			for (i = 0; i < table.strCount; i++) {
				// find the terminating zero
				for (j = strptr; j < blk.unmappedBuffer.length
						&& blk.unmappedBuffer[j] != 0; j++)
					;
				len = j - strptr;

				string[i] = new DomainString(blk.unmappedBuffer, strptr, len);
				strptr += len + 1;
			}
		}

		return 0;
	}

	// stringFitsInPage - check if the string fits that has changed
	boolean stringFitsInPage(TBLTable _table, TBLPage blk) {
		int lreq, rused, sused, avail;

		// check if the new string will fit //
		lreq = newslen > 0 ? newslen : 0;
		rused = blk.getPageRowData();
		sused = blk.getPageStrings();
		avail = blk.getPageSize() - TBLPage.HEADER_SIZE - rused - sused;
		return lreq <= avail;
	}

	// putStringInPage - put strings into the page for a given record
	int putStringInPage(TBLTable _table, TBLPage blk, int location) {
		int i;
		int soff, nrecs, recsoff;
		int ptrrec;
		int strptr;
		int sused, pagel;
		int len;

		recsoff = 0;

		if (!stringFitsInPage(_table, blk)) {
			return 17; // page full
		}

		if (_table.strCount > 0) {
			sused = blk.getPageStrings();
			pagel = blk.getPageSize();

			strptr = location + table.strOff;

			if (blk.mappedBuffer != null) {
				soff = TBLTable.getShort(blk.mappedBuffer, strptr) & 0x7fff;

				// if the new string will not fit in the smallest space
				// and passes the recoffset case, move all existing strings up

				if (newslen > 0) {
					ptrrec = blk.body;
					recsoff = 0;
					if (location != ptrrec) {
						// Check the string offset of the previous row
						ptrrec = location - table.leafRowLen;
						recsoff = (TBLTable.getShort(blk.mappedBuffer, ptrrec
								+ table.strOff) & 0x7fff);
					}
					// A row at the start of the page, or one whose previous row's strings lie too
					// far along, causes the area to be moved.
					if (recsoff == 0 || (recsoff > soff - totslen)) {
						DomainByteArrayFileMap.arraycopy(blk.mappedBuffer,
								pagel - sused, blk.mappedBuffer,
								pagel - (sused + newslen), sused - soff);
						sused += newslen;
						soff += newslen;
						recsoff = 0;
					}
				}

				// set up the new one - use previously calculated
				// offsets if we had to reorganize the page

				TBLTable.putShort(blk.mappedBuffer, strptr, (short) soff);
				TBLTable.putShort(blk.mappedBuffer, strptr + 2, (short) totslen);
				strptr = blk.offset + (pagel - soff);

				for (i = 0; i < table.strCount; i++) {
					DomainString instr = string[i];
					len = (instr != null) ? instr.length() : 0;

					if (len > 0) {
						DomainByteArrayFileMap.arraycopy(instr.toByteArray(),
								0, blk.mappedBuffer, strptr, len);
					}

					blk.mappedBuffer.putByte(strptr + len, (byte) 0);
					strptr += len + 1; // string plus terminating zero
				}

				TBLTable.putShort(blk.mappedBuffer, blk.strspace,
						(short) sused);

				// if the string offsets were reorganized, change all
				// of the other offsets to reflect this

				if (newslen > 0 && recsoff == 0) {
					nrecs = blk.getPageRecords();
					ptrrec = blk.body;

					for (i = 0; i < nrecs; i++) {
						if (location != ptrrec) {
							recsoff = TBLTable.getShort(blk.mappedBuffer, ptrrec
									+ table.strOff) & 0x7fff;
							// Only offsets beyond the old position of this row's strings referred
							// to moved bytes.
							if (recsoff > soff - newslen) {
								TBLTable.putShort(blk.mappedBuffer, ptrrec
										+ table.strOff, (short) (recsoff
										+ newslen));
							}
						}

						ptrrec += table.leafRowLen;
					}
				}

			} else {
				soff = TBLTable.getShort(blk.unmappedBuffer, strptr) & 0x7fff;

				// if the new string will not fit in the smallest space
				// and passes the recoffset case, move all existing strings up

				if (newslen > 0) {
					ptrrec = blk.body;
					recsoff = 0;
					if (location != ptrrec) {
						// Check the string offset of the previous row
						ptrrec = location - table.leafRowLen;
						recsoff = (TBLTable.getShort(blk.unmappedBuffer, ptrrec
								+ table.strOff) & 0x7fff);
					}
					if (recsoff == 0 || (recsoff > soff - totslen)) {
						System.arraycopy(blk.unmappedBuffer,
								pagel - sused, blk.unmappedBuffer,
								pagel - (sused + newslen), sused - soff);
						sused += newslen;
						soff += newslen;
						recsoff = 0;
					}
				}

				// set up the new one - use previously calculated
				// offsets if we had to reorganize the page

				TBLTable.putShort(blk.unmappedBuffer, strptr, (short) soff);
				TBLTable.putShort(blk.unmappedBuffer, strptr + 2, (short) totslen);
				strptr = blk.offset + (pagel - soff);

				for (i = 0; i < table.strCount; i++) {
					DomainString instr = string[i];
					len = (instr != null) ? instr.length() : 0;

					if (len > 0) {
						System.arraycopy(instr.toByteArray(),
								0, blk.unmappedBuffer, strptr, len);
					}

					blk.unmappedBuffer[strptr + len] = 0;
					strptr += len + 1; // string plus terminating zero
				}

				TBLTable.putShort(blk.unmappedBuffer, blk.strspace,
						(short) sused);

				// if the string offsets were reorganized, change all
				// of the other offsets to reflect this

				if (newslen > 0 && recsoff == 0) {
					nrecs = blk.getPageRecords();
					ptrrec = blk.body;

					for (i = 0; i < nrecs; i++) {
						if (location != ptrrec) {
							recsoff = TBLTable.getShort(blk.unmappedBuffer, ptrrec
									+ table.strOff) & 0x7fff;
							if (recsoff > soff - newslen) {
								TBLTable.putShort(blk.unmappedBuffer, ptrrec
										+ table.strOff, (short) (recsoff
										+ newslen));
							}
						}

						ptrrec += table.leafRowLen;
					}
				}
			}
		}

		blk.modifiedPage();
		return 0;
	}

	public int getValues(byte[][] out_fmt) {
		if (out_fmt != null) {

			out_fmt[0] = table.colForm;
		}
		return 0;
	}

	public int getRecno() {
		return recno;
	}

	/**
	 * The select function finds a row based on a specified index and set of
	 * values. If the index name is null or "row", the table of the cursor is
	 * used, otherwise the named index is found.
	 * 
	 * @param dbControl
	 *            - database control block
	 * @param index
	 *            - index name
	 * @param values
	 *            - array of values
	 * @return status code of the lookup
	 * @throws DomainException
	 */
	public int select(DBControl dbControl, String index, DomainVariable[] values)
			throws DomainException {
		// Looks up the row matching values on the named index. A null name or "row" uses the
		// cursor's own table. Returns 49 when no index has the given name.
		TBLTable cindex = this.table;

		if (index != null && !index.equals("row")) {

			cindex = cindex.findIndex(index);
		}

		if (cindex == null) {
			return 49; // invalid index
		}

		setValues(cindex, values);
		return lookup(dbControl, cindex, false);

	}

	public int selectFirst(DBControl dbControl, String index)
			throws DomainException {
		TBLTable cindex = this.table;

		// With no name given, the index last used for positioning is reused, if there is one.
		if (index == null && this.index != null) {
			cindex = this.index;
		} else if (index != null && !index.equals("row")) {

			cindex = cindex.findIndex(index);
		}

		if (cindex == null) {
			return 49;
		}
		return first(dbControl, cindex);
	}

	public int selectFirst(DBControl dbControl) throws DomainException {
		int rc;
		TBLTable cindex = this.table;
		rc = first(dbControl, cindex);

		if (cindex == null) {
			return 49;
		}
		return rc;

	}

	public int selectNext(DBControl dbControl) throws DomainException {
		return after(dbControl);
	}

	public int selectLast(DBControl dbControl, String index)
			throws DomainException {
		TBLTable cindex = this.table;

		if (index == null && this.index != null) {
			cindex = this.index;
		} else if (index != null && !index.equals("row")) {

			cindex = cindex.findIndex(index);
		}

		if (cindex == null) {
			return 49;
		}
		return last(dbControl, cindex);
	}

	public int selectLast(DBControl dbControl) throws DomainException {
		int rc;

		if (index == null)
			index = this.table;
		rc = last(dbControl, index);

		if (index == null) {
			return 49;
		}
		return rc;

	}

	public int selectPrevious(DBControl dbControl) throws DomainException {
		return before(dbControl);
	}

	/**
	 * Writes modified buffers back. The cursor and table are released only when that succeeds, so
	 * a failed close can be retried.
	 */
	public int selectClose() throws DomainException {
		int rc;

		// Write any buffers back to disk
		rc = table.modifiedTable();

		if (rc == 0) { // Don't free if there was a problem
			free();
			table.delete();
			setTable(null);
		}
		return rc;
	}

	public int updateReplace(DBControl dbControl, boolean outoforder)
			throws DomainException {

		return replace(dbControl, outoforder);
	}

	public int updateDelete(DBControl dbControl) throws DomainException {
		return delete(dbControl);
	}

	public int updateInsert(DBControl dbControl, boolean outoforder)
			throws DomainException {
		return insert(dbControl, outoforder);

	}

	// delete - delete the current record
	public int delete(DBControl dbControl) throws DomainException {
		TBLTable master = this.table;
		int rc, i, len;
		TBLTable tblindex;
		TBLPage blk;

		// handle the easy cases //
		if ((master.tblFlags & 2) == 2) {
			return 36;
		}

		if ((master.tblFlags & 0x80) == 0x80) {
			return 50;
		}

		if ((status & TBLCursor.TblCS_POSITIONED) == 0) {
			return 31;
		}

		// position to the current row //
		blk = master.file.absolutePage(pageoff);

		// The row is copied into buffer with its string slot zeroed (4 bytes with strings, 1
		// without). The key can then be rebuilt from the copy by copyKeys after the row is
		// flagged.
		if (mappedRowbuf != null) {
			// copy the current row into the buffer
			DomainByteArrayFileMap.arraycopy(mappedRowbuf, row, buffer, 0,
					master.leafRowLen);

			i = master.strOff;
			if (master.strCount != 0) {
				len = 4;
			} else {
				len = 1;
			}

			Arrays.fill(buffer, i, i + len, (byte) (0));
			// mark the row as deleted
			i = row + master.strOff;
			mappedRowbuf
					.putByte(i, (byte) (mappedRowbuf.getByte(i) | 0x80));
			blk.modifiedPage();

			for (tblindex = master.nextIndex; tblindex != null
					&& tblindex.master == master; tblindex = tblindex.nextIndex) {
				// only unique indices are updated //
				if (tblindex.tblType != 2) {
					continue;
				}

				tblindex.copyKeys(this);
				rc = tblindex.lookupUnique(dbControl, brbuf, rstack, false);
				if (rc >= 6) {
					return rc;
				}

				if (rc != 0) {
					return 35;
				}

				// clear the recno //
				blk = master.file.absolutePage(rstack.pageOffset[rstack.ix]);
				// The record number sits after the key in the index leaf, past the 16-byte page
				// header.
				i = blk.offset + TBLPage.HEADER_SIZE + rstack.dataOffset[rstack.ix]
						+ tblindex.keyLen;
				if ((int) TBLTable.getLong(blk.mappedBuffer, i) != recno) {
					return 35;
				}

				TBLTable.putLong(blk.mappedBuffer, i, -1L);
				blk.modifiedPage();
			}
		} // memory file (mappedRowbuf != null)
		else {// use unmappedRowbuf
			// copy the current row into the buffer
			System.arraycopy(unmappedRowbuf, row, buffer, 0,
					master.leafRowLen);

			i = master.strOff;
			if (master.strCount != 0) {
				len = 4;
			} else {
				len = 1;
			}

			Arrays.fill(buffer, i, i + len, (byte) (0));
			// mark the row as deleted
			i = row + master.strOff;
			unmappedRowbuf[i] |= 0x80;

			blk.modifiedPage();

			for (tblindex = master.nextIndex; tblindex != null
					&& tblindex.master == master; tblindex = tblindex.nextIndex) {
				// only unique indices are updated //
				if (tblindex.tblType != 2) {
					continue;
				}

				tblindex.copyKeys(this);
				rc = tblindex.lookupUnique(dbControl, brbuf, rstack, false);
				if (rc >= 6) {
					return rc;
				}

				if (rc != 0) {
					return 35;
				}

				// clear the recno //
				blk = master.file.absolutePage(rstack.pageOffset[rstack.ix]);
				i = blk.offset + TBLPage.HEADER_SIZE + rstack.dataOffset[rstack.ix]
						+ tblindex.keyLen;
				if ((int) TBLTable.getLong(blk.unmappedBuffer, i) != recno) {
					return 35;
				}

				TBLTable.putLong(blk.unmappedBuffer, i, -1L);
				blk.modifiedPage();
			}
		} // memory file (unmappedRowbuf != null)

		// clean up deleted item //
		++master.delCount;
		status &= ~TBLCursor.TblCS_POSITIONED;

		// return the status //

		return 0;
	}

	// replace - replace the current record
	public int replace(DBControl dbControl, boolean outoforder)
			throws DomainException {
		boolean reinsert;
		int rc, i;
		int soff = 0;
		int strptr = 0;

		TBLTable master = this.table;

		// handle the easy cases //
		if ((this.table.tblFlags & 2) == 2) {
			return 36;
		}

		if ((status & TBLCursor.TblCS_POSITIONED) == 0) {
			return 31;
		}

		if ((status & TBLCursor.TblCS_FIELDS) == 0) {
			return 31;
		}

		// compare the records to see if we need to reinsert //
		rc = compare(outoforder);
		if (rc != 0) {
			return rc;
		}

		reinsert = false;
		// check for a changed key //
		TBLPage page = master.file.absolutePage(pageoff);
		if (stringFitsInPage(master, page)) {
			for (TBLTable index = master.nextIndex; index != null; index = index.nextIndex) {
				i = keyCheck(index);
				if (i > 0) {
					return i;
				}

				if (i < 0) {
					reinsert = true;
					break;
				}
			}
		} else
			reinsert = true;

		// reinsert the record if needed //
		if (reinsert) {
			rc = delete(dbControl);
			if (rc != 0) {
				return rc;
			}

			// Only FIELDS is kept, so insert rebuilds the record from the input values.
			status = TBLCursor.TblCS_FIELDS;
			return insert(dbControl, outoforder);
		}

		rc = prepare(this.table, outoforder);
		if (rc != 0)
			return rc;

		// just change the row and put in strings as needed //
		// point to the row //
		row = page.body + rowoff;

		if (page.mappedBuffer != null) {
			mappedRowbuf = page.mappedBuffer;
			if (master.strCount != 0) {
				strptr = row + master.strOff;
				// The string slot is saved before the row copy and written back after it, so the
				// row keeps its existing string location.
				soff = TBLTable.getShort(mappedRowbuf, strptr);
			}

			// Do a row replace without copying the string data to
			// the main buffer

			DomainByteArrayFileMap.arraycopy(buffer, 0, mappedRowbuf, row,
					master.leafRowLen);

			if (master.strCount != 0) {
				// Now fill in the string information //
				TBLTable.putShort(mappedRowbuf, strptr, (short) soff);
				TBLTable
						.putShort(mappedRowbuf, strptr + 2, (short) totslen);

				rc = putStringInPage(master, page, row);

				if (rc != 0) {
					return rc;
				}

			}
		} else {
			unmappedRowbuf = page.unmappedBuffer;
			if (master.strCount != 0) {
				strptr = row + master.strOff;
				soff = TBLTable.getShort(unmappedRowbuf, strptr);
			}

			// Do a row replace without copying the string data to
			// the main buffer
			System.arraycopy(buffer, 0, unmappedRowbuf, row,
					master.leafRowLen);

			if (master.strCount != 0) {
				// Now fill in the string information //
				TBLTable.putShort(unmappedRowbuf, strptr, (short) soff);
				TBLTable
						.putShort(unmappedRowbuf, strptr + 2, (short) totslen);

				rc = putStringInPage(master, page, row);

				if (rc != 0) {
					return rc;
				}
				
			}
		} // memory file (unmappedRowbuf)

		// return the status //

		page.modifiedPage();
		return 0;
	}

	// insert - insert a row into a table
	public int insert(DBControl dbControl, boolean outoforder)
			throws DomainException {
		int rc;
		TBLTable master = this.table;
		TBLTable indx;

		// handle the easy cases //
		if ((master.tblFlags & 2) == 2) {
			return 36;
		}

		if ((status & TblCS_LOADED) == 0 && (status & TblCS_FIELDS) == TblCS_FIELDS) {
			rc = prepare(master, outoforder);
			if (rc != 0)
				return rc;
		}

		if ((status & TBLCursor.TblCS_LOADED) == 0) {
			return 31;
		}

		// check for a data record insertion //
		if ((master.tblFlags & 0x80) == 0x80) {
			indx = master.nextIndex;
			indx.copyKeys(this);
			if (indx.tblType == 1) {
				rc = master.lookupDuplicate(dbControl, brbuf, rstack, true);
			} else {
				rc = master.lookupUnique(dbControl, brbuf, rstack, true);
				if (rc == 0) {
					pageoff = rstack.pageOffset[rstack.ix];
					rowoff = rstack.dataOffset[rstack.ix];
					ixpageoff = pageoff;
					ixrowoff = rowoff;
					index = master;
					getRecordFromPage(dbControl);
					status = TblCS_POSITIONED;
					return 4; // duplicate key
				}
			}

			// Codes up to 6 are lookup positions that insertBase can use; larger codes are errors.
			if (rc > 6) {
				return rc;
			}

			rc = master.insertBase(this, rstack, rc);
			if (rc != 0) {
				return rc;
			}

			ixpageoff = pageoff;
			ixrowoff = rowoff;
			index = master;
			status |= TBLCursor.TblCS_POSITIONED;
			return getRecordFromPage(dbControl);
		}

		// perform a unique lookup on the keys - check for duplicates //
		for (indx = master.nextIndex; indx != null
				&& indx.master == master; indx = indx.nextIndex) {
			if (indx.tblType != 2) {
				continue;
			}

			indx.copyKeys(this);
			rc = indx.lookupUnique(dbControl, brbuf, rstack, false);

			// check for an unexpected lock //
			if (rc > 6) {
				return rc;
			}

			// check for an unexpected duplicate, if row is not deleted //
			if (rc == 0) {
				TBLPage page = master.file.absolutePage(rstack.pageOffset[rstack.ix]);

				if (page.mappedBuffer != null) {
					recno = (int) TBLTable.getLong(page.mappedBuffer, page.offset + TBLPage.HEADER_SIZE + rstack.dataOffset[rstack.ix] + indx.keyLen);
				} else {
					recno = (int) TBLTable.getLong(page.unmappedBuffer, page.offset + TBLPage.HEADER_SIZE + rstack.dataOffset[rstack.ix] + indx.keyLen);
				}

				// an existing row has the same key - position on it
				if (recno >= 0) {
					index = indx;
					ixpageoff = rstack.pageOffset[rstack.ix];
					ixrowoff = rstack.dataOffset[rstack.ix];

					// get the record number //
					TBLTable.putLong(brbuf, 0, recno);
					rc = master.lookupUnique(dbControl, brbuf, rstack,
							false);
					if (rc != 0) {
						return rc;
					}

					pageoff = rstack.pageOffset[rstack.ix];
					rowoff = rstack.dataOffset[rstack.ix];
					getRecordFromPage(dbControl);
					status = TblCS_POSITIONED;
					return 4; // duplicate key

				} // if (recno >= 0)
			} // if (rc == 0)

		} // for (indx = master.nextIndex; indx != null && indx.master ==
			// master;

		// insert into all of the indices //
		recno = master.recCount;
		for (indx = master.nextIndex; indx != null
				&& indx.master == master; indx = indx.nextIndex) {
			indx.copyKeys(this);
			if (indx.tblType == 1) {
				rc = indx.lookupDuplicate(dbControl, brbuf, rstack, true);
			} else {
				rc = indx.lookupUnique(dbControl, brbuf, rstack, true);
			}
			if (rc > 6) {
				return rc;
			}

			rc = indx.insertBase(this, rstack, rc);
			if (rc != 0) {
				return rc;
			}
		}

		TBLTable.putLong(brbuf, 0, recno);
		// The row is placed in the master at its record-number position.
		rc = master.lookupUnique(dbControl, brbuf, rstack, true);
		rc = master.insertBase(this, rstack, rc);
		if (rc != 0)
			return rc;

		ixpageoff = pageoff;
		ixrowoff = rowoff;
		index = master;
		status |= TBLCursor.TblCS_POSITIONED;
		return getRecordFromPage(dbControl);
	}

	/* utility functions */
	public int numColumns() {
		return this.table.numColumns();
	}

	public int numIndices() {
		return this.table.numIndices();
	}

	public TBLTable indexFindByOffset(int offset) {
		return this.table.indexFindByOffset(offset);
	}

	public int recordCount() {
		return table != null ? table.recCount : 0;
	}

	public int rowCount() {
		// Live rows only: all records less the deleted ones.
		return table != null ? (table.recCount - table.delCount) : 0;
	}

	public boolean isPositioned() {
		return (status & TBLCursor.TblCS_POSITIONED) != 0;
	}

	public void setIndex(TBLTable newIndex) {
		index = newIndex;
	}

	public void setFieldStatus() {
		status |= TblCS_FIELDS;
	}

	public byte[] getRowBuf() {
		byte[] rowBuf = null;
		if (mappedRowbuf != null) {
			// A mapped buffer is returned through cacheAll, so callers get a byte array in either
			// case.
			rowBuf = mappedRowbuf.cacheAll();
		} else {
			rowBuf = unmappedRowbuf;
		}
		return rowBuf;
	}

	public DomainByteArrayFileMap getMappedRowBuf() {
		return mappedRowbuf;
	}

	public byte[] getUnmappedRowBuf() {
		return unmappedRowbuf;
	}

	public int getRowPtr() {
		return row;
	}

	public DomainString getIndexString(int idx) {
		return string[idx];
	}
}
