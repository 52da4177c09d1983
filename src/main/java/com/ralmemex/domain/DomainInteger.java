package com.ralmemex.domain;

/**
 * This is a domain integer class, callable by DVW.
 * A class DomainInteger is associated to a domain variable which contains
 * an integer number. It provides all common operations on integer which can be accessed by
 * domain programmers (DVW scripts).
 * It has similarities with other primitive type classes such as
 * DomainFloat and DomainString.
 * All values passed to a DomainInteger will be considered as 32bit (int).
 *
 * @see java.lang.Integer
 */
public final class DomainInteger extends DomainVariable {
	
	private static final long serialVersionUID = -3019266531822843376L;
	
	protected int value;
	
	public DomainInteger() {
	}
	
	/**
	 * Constructed with integer value.
	 *
	 * @param value
	 */
	public DomainInteger(int value) {
		this.value = value;
	}
	
	/**
	 * Constructed with boolean value.
	 *
	 * @param value
	 */
	public DomainInteger(boolean value) {
		this.value = value ? 1 : 0;
	}
	
	/**
	 * Constructed with String value.
	 *
	 * @param _env
	 * @param s
	 */
	public DomainInteger(DomainEnvironment _env, String s) {
		setValue(_env, s);
	}
	
	/**
	 * Constructed with String value.
	 *
	 * @param _env
	 * @param s
	 */
	public DomainInteger(DomainEnvironment _env, DomainString s) {
		setValue(_env, s);
	}
	
	/**
	 * Clone constructor
	 *
	 * @param di
	 */
	public DomainInteger(DomainInteger di) {
		this.value = di.value;
	}
	
	/**
	 * for integer array
	 *
	 * @param array
	 * @param i
	 */
	public DomainInteger(DomainInteger[] array, int i) {
		this.DVArray = array;
		this.DVIndex = i;
	}
	
	/**
	 * The IsTrue method is used to conditional test whenever a variable object
	 * is the expression to evaluate.  The method must return a boolean value
	 * which is true if and only if the object, that hold this variable, is not
	 * zero.
	 *
	 * @return True if not zero.
	 */
	public boolean isTrue() {
		return (value != 0);
	}
	
	/**
	 * For IDomainVariable.
	 */
	public void reset() {
		value = 0;
	}
	
	/**
	 * Compares two DomainIntegers numerically.
	 *
	 * @param anotherInteger A DomainInteger variable.
	 * @return an int representing the comparison between the two
	 * DomainIntegers.  Return value equals:
	 * <ul>
	 * <li>0 if (this = another),</li>
	 * <li>-1 if (this &lt; another),</li>
	 * <li>1 if (this &gt; another).</li>
	 * </ul>
	 */
	public int compareTo(DomainInteger anotherInteger) {
		int thisVal = this.value;
		int anotherVal = anotherInteger.value;
		return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
	}
	
	public int compareTo(Object o) {
		return compareTo((DomainInteger) o);
	}
	
	/**
	 * Gets the primitive integer value of this DomainInteger.
	 *
	 * @return this DomainInteger as primitive integer.
	 */
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Sets the value of the current DomainInteger to another value.
	 * Differs from the constructor because <strong>object is not created</strong>.
	 *
	 * @param aValue New value of this integer.
	 */
	public DomainInteger setValue(int aValue) {
		this.value = aValue;
		return this;
	}
	
	/**
	 * Here <b>long</b> is not a domain concept, but only expanding for
	 * java long data type.
	 *
	 * @param aValue
	 */
	public DomainInteger setValue(long aValue) {
		// Keeps only the low 32 bits; for example 4294967297L becomes 1.
		this.value = (int) aValue;
		return this;
	}
	
	/**
	 * Sets the value of the current DomainInteger to another DomainInteger value.
	 * Differs from the constructor because <strong>object is not created</strong>.
	 *
	 * @param aValue New value of this integer.
	 */
	public DomainInteger setValue(DomainInteger aValue) {
		this.value = aValue.value;
		return this;
	}
	
	/**
	 * Sets the value of the current DomainInteger, with its current value in a
	 * String.
	 * Differs from the constructor because <strong>object is not created</strong>.
	 *
	 * @param aValue The string object value to be assigned to the object.
	 */
	public DomainVariable setValue(DomainEnvironment _env, String aValue) {
		// must reset last error
		_env.LastError.reset();
		
		if (aValue != null && aValue.length() > 0) {
			try {
				// skip leading spaces
				char[] ary = aValue.toCharArray();
				int i = 0;
				for (i = 0; i < ary.length; i++) {
					if (ary[i] != ' ') {
						break;
					}
				}
				
				this.value = parseInt(ary, i, ary.length, 10);
				return this;
			}
			// *** Could not convert String value to a valid integer value !!!
			catch (NumberFormatException ex) {
				_env.LastError.setValue(DomainEnvironment.ERROR_ASCCONV);
				this.reset();
			}
		} else {
			_env.LastError.setValue(DomainEnvironment.ERROR_EMPTYSTR);
			this.reset();
		}
		
		return this;
	}
	
	public DomainVariable setValue(DomainEnvironment _env, DomainString aValue) {
		// must reset last error
		_env.LastError.reset();
		
		// Reads the DomainString backing array up to count and not its length, so characters past
		// count are ignored.
		if (aValue != null && aValue.count > 0) {
			try {
				// skip leading spaces
				char[] ary = aValue.value;
				int i = 0;
				for (i = 0; i < aValue.count; i++) {
					if (ary[i] != ' ') {
						break;
					}
				}
				this.value = parseInt(ary, i, aValue.count, 10);
				return this;
			}
			// *** Could not convert String value to a valid integer value !!!
			catch (NumberFormatException ex) {
				_env.LastError.setValue(DomainEnvironment.ERROR_ASCCONV);
				this.reset();
			}
		} else {
			_env.LastError.setValue(DomainEnvironment.ERROR_EMPTYSTR);
			this.reset();
		}
		
		return this;
	}
	
	/**
	 * Parses a signed integer value represented in a chars DomainString object.
	 * The characters must all be digits of the given radix, except that the first
	 * character may be an ASCII minus sign '-' (<code>'&#92;u002D'</code>) to
	 * indicate a negative value.  The resulting integer value is
	 * returned.  An exception of type <code>NumberFormatException</code> is
	 * thrown if the DomainString argument is empty, if any characters are neither
	 * the minus sign nor a digit, or if the value represented would
	 * overflow an int.
	 * <b>Note that the space (see <code>' '</code>) is considered as an error.</b>
	 *
	 * @param str A DomainString object.
	 * @param radix The radix to use.
	 * @return The integer value represented by the argument.
	 * @throws NumberFormatException if the argument could not be parsed as
	 *                               an integer.
	 */
	public static int parseInt(DomainString str, int radix) throws NumberFormatException {
		return parseInt(str.value, 0, str.count, radix);
	}
	
	/**
	 * Parses the chars from start (inclusive) to end (exclusive), @see Integer
	 */
	static int parseInt(char[] ary, int start, int end, int radix)
			throws NumberFormatException {
		if (ary == null) {
			throw new NumberFormatException("null");
		}
		
		if (radix < Character.MIN_RADIX) {
			throw new NumberFormatException("radix " + radix +
					" less than Character.MIN_RADIX");
		}
		
		if (radix > Character.MAX_RADIX) {
			throw new NumberFormatException("radix " + radix +
					" greater than Character.MAX_RADIX");
		}
		
		if (start >= end) {
			throw new NumberFormatException("");
		}
		
		int result = 0;
		boolean negative = false;
		int i = start, len = end;
		// Works in negative numbers because Integer.MIN_VALUE has no positive counterpart; the
		// limit is -MAX_VALUE for positive input and MIN_VALUE after a '-'.
		int limit = -Integer.MAX_VALUE;
		int multmin;
		int digit;
		
		if (len > 0) {
			if (ary[start] == '-') {
				negative = true;
				limit = Integer.MIN_VALUE;
				i++;
			}
			// If result is below multmin, multiplying by radix would overflow, for example with
			// radix 10 and a positive limit multmin is -214748364.
			multmin = limit / radix;
			if (i < len) {
				digit = Character.digit(ary[i++], radix);
				if (digit < 0) {
					throw new NumberFormatException("For input string: \"" + String.valueOf(ary, start, end - start) + "\"");
				} else {
					result = -digit;
				}
			}
			while (i < len) {
				// Accumulating negatively avoids surprises near MAX_VALUE
				digit = Character.digit(ary[i++], radix);
				if (digit < 0) {
					throw new NumberFormatException("For input string: \"" + String.valueOf(ary, start, end - start) + "\"");
				}
				if (result < multmin) {
					throw new NumberFormatException("For input string: \"" + String.valueOf(ary, start, end - start) + "\"");
				}
				result *= radix;
				// check overflow first
				if (result < limit + digit) {
					throw new NumberFormatException("For input string: \"" + String.valueOf(ary, start, end - start) + "\"");
				}
				result -= digit;
			}
		} else {
			throw new NumberFormatException("For input string: \"" + String.valueOf(ary, start, end - start) + "\"");
		}
		if (negative) {
			if (i > start + 1) {
				return result;
			} else {    /* Only got "-" */
				throw new NumberFormatException("For input string: \"" + String.valueOf(ary, start, end - start) + "\"");
			}
		} else {
			return -result;
		}
	}
	
	/**
	 * Sets the value of the current Integer to another Integer object.
	 *
	 * @param v New value of this integer.
	 */
	public DomainVariable setValue(DomainVariable v) {
		if (v instanceof DomainInteger) {
			this.value = ((DomainInteger) v).value;
		} else if (v instanceof DomainString) {
			DomainString s = (DomainString) v;
			// No environment here to take an error: leading spaces are skipped as by
			// setValue(DomainEnvironment, DomainString), and text that is no number gives 0.
			int i = 0;
			while (i < s.count && s.value[i] == ' ') {
				i++;
			}
			try {
				this.value = parseInt(s.value, i, s.count, 10);
			} catch (NumberFormatException ex) {
				this.reset();
			}
		}
		return this;
	}
	
	/**
	 * Returns a String representation of the integer.
	 *
	 * @return String variable describing the value of the object.
	 */
	public String toString() {
		return String.valueOf(this.value);
	}
	
	/**
	 * Returns a hash code for this <code>DomainInteger</code> object.
	 *
	 * @return The value of this object, an <code>int</code>.
	 */
	public int hashCode() {
		return value;
	}
	
	/**
	 * Compares this object against the specified object.
	 * The result is <code>true</code> if and only if the argument is not
	 * <code>null</code> and is a <code>DomainInteger</code> object containing
	 * the same value as this object.
	 *
	 * @param obj The object to compare with.
	 * @return <code>true</code> if the objects are the same; <code>false</code>
	 * otherwise.
	 */
	public boolean equals(Object obj) {
		return (obj instanceof DomainInteger) &&
				(value == ((DomainInteger) obj).value);
	}
	
	public boolean equals(int val) {
		return (this.value == val);
	}
	
	public DomainVariable copy() {
		return new DomainInteger(this);
	}
	
	/**
	 * Create an array in heap.
	 */
	public DomainVariable getNewInstance(DomainVariable[] ary, int i) {
		return new DomainInteger((DomainInteger[]) ary, i);
	}
	
}
