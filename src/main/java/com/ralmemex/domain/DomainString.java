package com.ralmemex.domain;

import jodd.format.Printf;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a domain string class, callable by DVW.
 * A DomainString is a mutable text held as value[0..count), in the manner of a StringBuffer;
 * the methods that change it work in place.
 * <p>
 * Text read from a file is kept as raw bytes, one char (0-255) per byte, until decode(encoding)
 * turns it into Unicode; encode(encoding) does the reverse, so that toByteArray() and length()
 * then give the encoded bytes.
 * </p>
 *
 * @see java.lang.StringBuffer
 */
public class DomainString extends DomainVariable {

	private static final long serialVersionUID = 2217633441926263518L;

	char[] value;
	int count;

	public DomainString() {
		this(16);
	}

	/**
	 * An empty string with room for capacity characters; it grows as needed.
	 */
	public DomainString(int capacity) {
		value = new char[capacity];
	}

	public DomainString(String s) {
		// Sixteen spare characters, so the first appends after construction do not reallocate.
		this(s.length() + 16);
		append(s);
	}

	/**
	 * Clone constructor
	 */
	public DomainString(DomainString s) {
		// Only value[0..count) is copied, so the clone never shares the source's array.
		this(s.value, 0, s.count);
	}

	public DomainString(char[] s, int offset, int len) {
		this(len + 16);
		System.arraycopy(s, offset, value, 0, len);
		count = len;
	}

	/**
	 * Raw bytes, one char per byte.
	 */
	public DomainString(byte[] b, int offset, int len) {
		this(len + 16);
		setValue(b, offset, len);
	}

	/**
	 * Raw bytes of a mapped file, one char per byte.
	 */
	public DomainString(DomainByteArrayFileMap m, int offset, int len) {
		// The bytes returned by getBytes are read from their start, so they must hold at least len
		// bytes.
		this(m.getBytes(offset, len), 0, len);
	}

	/**
	 * for string array
	 */
	public DomainString(DomainString[] array, int i) {
		this();
		this.DVArray = array;
		this.DVIndex = i;
	}

	/**
	 * C "C" locale ispunct: a printable ASCII character that is neither a letter, a digit nor a
	 * space.
	 */
	public static boolean ispunct(char c) {
		// The range 0x21..0x7e leaves only ASCII letters and digits for isLetterOrDigit to
		// exclude: '!' and '~' count, while ' ' and DEL do not.
		return c > ' ' && c < 0x7f && !Character.isLetterOrDigit(c);
	}

	/**
	 * C printf over domain arguments: %s takes any argument's text, %d and %i a DomainInteger or
	 * a number, %f, %e and %g a DomainFloat or a number; flags, width and precision are those of
	 * printf, and a '*' width or precision is taken from the next argument.
	 *
	 * @param _env the environment (not needed for the conversion, may be null)
	 */
	public static DomainString format(DomainEnvironment _env, String fmt, Object[] args) {
		StringBuilder f = new StringBuilder();
		List converted = new ArrayList();
		int a = 0;
		for (int i = 0; i < fmt.length(); i++) {
			char c = fmt.charAt(i);
			f.append(c);
			if (c != '%') {
				continue;
			}
			// "%%" is copied whole and consumes no argument.
			if (i + 1 < fmt.length() && fmt.charAt(i + 1) == '%') {
				f.append(fmt.charAt(++i));
				continue;
			}
			// copy the flags, width and precision, expanding '*' from the arguments
			while (++i < fmt.length() && "-+ #0123456789.*lh".indexOf(fmt.charAt(i)) >= 0) {
				if (fmt.charAt(i) == '*') {
					// '*' consumes one argument, which must become a Number or a
					// ClassCastException follows. For example, "%*d" with {5, 42} becomes "%5d"
					// with {42}.
					f.append(((Number) argValue(args[a++])).intValue());
				} else {
					f.append(fmt.charAt(i));
				}
			}
			// A '%' at the very end of fmt consumes no argument and reaches Printf as is.
			if (i < fmt.length()) {
				f.append(fmt.charAt(i));
				// Each conversion consumes exactly one argument, in order; too few arguments throw
				// ArrayIndexOutOfBoundsException.
				converted.add(argValue(args[a++]));
			}
		}
		return new DomainString(Printf.str(f.toString(), converted.toArray()));
	}

	private static Object argValue(Object o) {
		// DomainInteger and DomainFloat are tested before the general DomainVariable case, so they
		// reach Printf as numbers rather than as text.
		if (o instanceof DomainInteger) {
			return Integer.valueOf(((DomainInteger) o).getValue());
		} else if (o instanceof DomainFloat) {
			return Double.valueOf(((DomainFloat) o).getValue());
		} else if (o instanceof DomainVariable) {
			return o.toString();
		}
		return o;
	}

	private void ensureCapacity(int minimum) {
		if (minimum > value.length) {
			// Growth is to at least twice plus two, so repeated appends are amortised and a zero
			// capacity still grows; for example, 16 becomes 34.
			char[] v = new char[Math.max(minimum, value.length * 2 + 2)];
			System.arraycopy(value, 0, v, 0, count);
			value = v;
		}
	}

	public int length() {
		return count;
	}

	public char charAt(int i) {
		if (i < 0 || i >= count) {
			throw new StringIndexOutOfBoundsException(i);
		}
		return value[i];
	}

	/**
	 * @return the text, the same as toString()
	 */
	public String getValue() {
		return toString();
	}

	public String toString() {
		return new String(value, 0, count);
	}

	/**
	 * @return exactly count characters, never the backing array
	 */
	public char[] toCharArray() {
		char[] c = new char[count];
		System.arraycopy(value, 0, c, 0, count);
		return c;
	}

	/**
	 * @return one byte per character, each character narrowed to a byte
	 */
	public byte[] toByteArray() {
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++) {
			// Narrowing keeps the low 8 bits. This is exact for chars 0-255 held after
			// setValue(byte[]) or encode, and lossy for other Unicode text.
			b[i] = (byte) value[i];
		}
		return b;
	}

	public int indexOf(String s) {
		return toString().indexOf(s);
	}

	public DomainString substring(int begin, int end) {
		if (begin < 0 || end > count || begin > end) {
			throw new StringIndexOutOfBoundsException(begin);
		}
		// The substring is a copy, so later in-place changes to either string leave the other
		// alone.
		return new DomainString(value, begin, end - begin);
	}

	public DomainString append(char c) {
		ensureCapacity(count + 1);
		value[count++] = c;
		return this;
	}

	public DomainString append(String s) {
		ensureCapacity(count + s.length());
		s.getChars(0, s.length(), value, count);
		count += s.length();
		return this;
	}

	public DomainString append(char[] s) {
		ensureCapacity(count + s.length);
		System.arraycopy(s, 0, value, count, s.length);
		count += s.length;
		return this;
	}

	/**
	 * Converts this string to upper case in place.
	 */
	public DomainString toUpperCase() {
		String u = toString().toUpperCase();
		// The array is reused. Upper-casing may change the length; for example, "ß" becomes "SS".
		count = 0;
		return append(u);
	}

	/**
	 * Removes the blanks, control characters and NUL padding at both ends, in place.
	 */
	public DomainString trim() {
		int end = count;
		int begin = 0;
		// "<= ' '" covers the space, every control character and NUL.
		while (begin < end && value[begin] <= ' ') {
			begin++;
		}
		while (end > begin && value[end - 1] <= ' ') {
			end--;
		}
		// arraycopy handles the overlap. An all-blank string gives end - begin = 0 and so becomes
		// empty.
		System.arraycopy(value, begin, value, 0, end - begin);
		count = end - begin;
		return this;
	}

	/**
	 * Turns the raw bytes held (one char per byte) into Unicode text in the given encoding, in
	 * place. A null encoding changes nothing.
	 */
	public DomainString decode(String encoding) {
		if (encoding != null) {
			try {
				// toByteArray reads the current chars, so it must run before count is cleared.
				String s = new String(toByteArray(), encoding);
				count = 0;
				append(s);
			} catch (UnsupportedEncodingException e) {
				throw new DomainException(e.getMessage(), e);
			}
		}
		return this;
	}

	/**
	 * Turns the Unicode text into its bytes in the given encoding, one char per byte, in place.
	 * A null encoding changes nothing.
	 */
	public DomainString encode(String encoding) {
		if (encoding != null) {
			try {
				byte[] b = toString().getBytes(encoding);
				count = 0;
				setValue(b, 0, b.length);
			} catch (UnsupportedEncodingException e) {
				throw new DomainException(e.getMessage(), e);
			}
		}
		return this;
	}

	public int compareTo(DomainString s) {
		int n = Math.min(count, s.count);
		for (int i = 0; i < n; i++) {
			if (value[i] != s.value[i]) {
				// This is a plain char-code order, the same order String.compareTo gives, with no
				// locale rules.
				return value[i] - s.value[i];
			}
		}
		return count - s.count;
	}

	public int compareTo(String s) {
		return toString().compareTo(s);
	}

	public int compareTo(Object o) {
		if (o instanceof DomainString) {
			return compareTo((DomainString) o);
		}
		// Any other object is compared by its text; String.valueOf turns null into "null".
		return compareTo(String.valueOf(o));
	}

	/**
	 * Content equality with any DomainString, a fixed string included.
	 */
	public boolean equals(Object o) {
		return (o instanceof DomainString) && compareTo((DomainString) o) == 0;
	}

	/**
	 * The hash comes from the same characters equals compares, so equal strings hash alike.
	 */
	public int hashCode() {
		return toString().hashCode();
	}

	public DomainString setValue(String s) {
		count = 0;
		if (s != null) {
			append(s);
		}
		return this;
	}

	/**
	 * Copies the characters, so the two strings never share their array.
	 */
	public DomainString setValue(DomainString s) {
		count = 0;
		if (s != null) {
			ensureCapacity(s.count);
			System.arraycopy(s.value, 0, value, 0, s.count);
			count = s.count;
		}
		return this;
	}

	/**
	 * Raw bytes, one char per byte.
	 */
	public DomainString setValue(byte[] b, int offset, int len) {
		ensureCapacity(len);
		for (int i = 0; i < len; i++) {
			// "& 0xff" keeps bytes 128-255 as chars 128-255 instead of sign-extending them; for
			// example, byte -1 gives char 255.
			value[i] = (char) (b[offset + i] & 0xff);
		}
		count = len;
		return this;
	}

	public DomainString setValue(DomainByteArrayFileMap m, int offset, int len) {
		return setValue(m.getBytes(offset, len), 0, len);
	}

	/**
	 * A string is copied; any other variable gives its text.
	 */
	public DomainVariable setValue(DomainVariable v) {
		if (v instanceof DomainString) {
			return setValue((DomainString) v);
		}
		// A null variable empties the string.
		return setValue(v == null ? null : v.toString());
	}

	/**
	 * Any text is a valid string; an empty one sets LastError 4.
	 */
	public DomainVariable setValue(DomainEnvironment _env, String s) {
		// LastError is cleared first so that an earlier error does not outlive this call. An empty
		// text is still stored, only flagged.
		_env.LastError.reset();
		if (s == null || s.length() == 0) {
			_env.LastError.setValue(DomainEnvironment.ERROR_EMPTYSTR);
		}
		return setValue(s);
	}

	public DomainVariable setValue(DomainEnvironment _env, DomainString s) {
		_env.LastError.reset();
		if (s == null || s.count == 0) {
			_env.LastError.setValue(DomainEnvironment.ERROR_EMPTYSTR);
		}
		return setValue(s);
	}

	public void reset() {
		count = 0;
	}

	public boolean isTrue() {
		// Only the length counts, so a string of blanks is true.
		return count > 0;
	}

	public DomainVariable copy() {
		return new DomainString(this);
	}

	/**
	 * Create an array in heap.
	 */
	public DomainVariable getNewInstance(DomainVariable[] ary, int i) {
		return new DomainString((DomainString[]) ary, i);
	}
}
