package com.ralmemex.domain;

/**
 * Parses a format string,
 * e.g. : adwsi ap, -1 aw08i adw aw06i -1 ap, -1
 */
public final class DomainFmtManager {
	
	protected int nextWidth, nextType, nextDim;
	protected boolean nextLeft;
	protected char nextZero, delimiter;
	protected boolean delimited;
	
	protected int foff, flen;
	
	protected String format;
	
	/**
	 * Constructor
	 *
	 * @param fmt
	 */
	DomainFmtManager(String fmt) {
		format = fmt;
		
		delimited = false;
		foff = 0;
		flen = format.length();
		
		// Decodes the first item at once, so the next* fields are valid straight after
		// construction.
		nextItem();
	}
	
	/**
	 * Decodes nextType, nextWidth, nextZero, nextLeft and nextDim
	 * of the next format item.
	 */
	protected void nextItem() {
		int dim;
		
		nextLeft = false;
		nextZero = ' ';
		nextWidth = 0;
		nextDim = 1;
		nextType = 0;
		
		if (foff >= flen) {
			return;
		}

		
		// 'a' reads a repeat count and then decodes the item it applies to; 'p' takes the
		// following character as delimiter and 'w' clears delimited, both then go on to the next
		// item. nextType 0 means the string is exhausted.
		switch (format.charAt(foff++)) {
			case 'a':
				dim = getWidth();
				nextItem();
				nextDim = dim;
				break;
			case 'p':
				delimited = true;
				// A trailing 'p' with no delimiter character after it throws
				// StringIndexOutOfBoundsException.
				delimiter = format.charAt(foff++);
				nextItem();
				break;
			case 'w':
				delimited = false;
				nextItem();
				break;
			case 'i':
				nextType = 1;
				nextWidth = getWidth();
				break;
			case 's':
				nextType = 2;
				nextWidth = getWidth();
				break;
			default:
				nextType = 3;
				nextWidth = getWidth();
				break;
		}
	}
	
	// +---------------------------------------------------+
	// + =========== PRIVATE ===============================
	// +---------------------------------------------------+
	
	/**
	 * parse the width of a format sequence (defined by user)
	 *
	 * @return the parsed width
	 */
	private int getWidth() {
		int w = 0;
		char c;
		boolean firstDigit = true;
		
		nextLeft = false;
		nextZero = ' ';
		
		while (foff < flen) {
			c = format.charAt(foff);
			if (c == '-') {
				nextLeft = true;
			} else if (c == '0') {
				// Only a leading '0' switches on zero padding, for example "08" pads with zeros to
				// width 8; '-' anywhere in the digits sets left alignment.
				if (firstDigit) {
					nextZero = '0';
				}
				w = 10 * w;
			} else if (c >= '1' && c <= '9') {
				w = 10 * w + (c - '0');
			} else {
				return w;
			}
			foff++;
			firstDigit = false;
		}
		return w;
	}
	
}
