package com.ralmemex.domain;

import com.ralmemex.domain.ec.EcMath;

import java.math.BigDecimal;
import java.math.MathContext;

import jodd.format.Printf;

/**
 * This is a domain float class, callable by DVW.
 * DVW use "float" to store all float numbers, not matter they are double or
 * integer.
 * A class DomainFloat is associated to a domain "float" variable. It provides all
 * common operations on float which can be accessed by domain programmers (DVW
 * scripts).
 * It has similarities with other primitive type classes such as
 * DomainInteger and DomainString.
 *
 * @see java.lang.Double
 */
public class DomainFloat extends DomainVariable {
	
	private static final long serialVersionUID = -8264946141441283544L;
	
	/**
	 * DOUBLE_EPSILON, maximum relative precision of the type
	 */
	private static final double DBL_EPSILON = 2.22044604925031308e-016;
	
	/**
	 * DBL_DIG - significant mantissa digits
	 */
	private static final int DBL_DIG = 15;
	
	/**
	 * Fourteen significant digits, one fewer than DBL_DIG, so toString rounds away binary noise
	 * such as 698.4599999999999 before printing.
	 */
	private static final MathContext context = new MathContext(DBL_DIG - 1);
	
	/**
	 * The value, stored as a 64-bit double.
	 */
	protected double value;
	
	/**
	 * Default constructor
	 */
	public DomainFloat() {
	}
	
	/**
	 * Constructor with value.
	 *
	 * @param value
	 */
	public DomainFloat(double value) {
		this.value = value;
	}
	
	/**
	 * Copy constructor.
	 *
	 * @param df
	 */
	private DomainFloat(DomainFloat df) {
		this.value = df.getValue();
	}
	
	/**
	 * Constructor with value.
	 *
	 * @param _env
	 * @param s
	 */
	public DomainFloat(DomainEnvironment _env, String s) {
		// must reset last error
		_env.LastError.reset();
		
		try {
			if (!validStringToLongNumber(s)) {
				throw new NumberFormatException();
			}
			
			// Only reached once validStringToLongNumber passed; Double.valueOf still rejects what
			// the scan lets through, for example "1-2" or "e", and that lands in the catch below.
			value = Double.valueOf(s);
		} catch (NumberFormatException e) {
			// Error 1 marks an unparsable string; the value falls back to 0 rather than keeping
			// any earlier value.
			_env.LastError.setValue(DomainEnvironment.ERROR_ASCCONV);
			value = 0;
		}
	}
	
	/**
	 * Constructor with value.
	 *
	 * @param _env
	 * @param s
	 */
	public DomainFloat(DomainEnvironment _env, DomainString s) {
		// must reset last error
		_env.LastError.reset();
		
		try {
			// Checks toString() but parses getValue(); both must give the same text for the check
			// to cover what is parsed.
			if (!validStringToLongNumber(s.toString())) {
				throw new NumberFormatException();
			}
			
			value = Double.valueOf(s.getValue());
		} catch (NumberFormatException e) {
			_env.LastError.setValue(DomainEnvironment.ERROR_ASCCONV);
			value = 0;
		}
	}
	
	/**
	 * This is used for arrays
	 *
	 * @param array
	 * @param i
	 */
	public DomainFloat(DomainFloat[] array, int i) {
		this.DVArray = array;
		this.DVIndex = i;
	}
	
	/**
	 * For IDomainVariable.
	 */
	public void reset() {
		value = 0;
	}
	
	/**
	 * Compares two DomainFloats numerically, using EcMath.floatCompare.
	 *
	 * @param anotherFloat A DomainFloat variable.
	 * @return an int representing the comparison between the two
	 * DomainFloat; 0 if they are considered equal.
	 */
	public int compareTo(DomainFloat anotherFloat) {
		return compare(this.value, anotherFloat.value);
	}
	
	public int compareTo(Object o) {
		return compareTo((DomainFloat) o);
	}
	
	/**
	 * Every comparison, and isTrue, goes through EcMath.floatCompare, so values that differ only
	 * in low-order bits may count as equal even though equals() uses exact ==.
	 */
	public static int compare(double d1, double d2) {
		return EcMath.floatCompare(d1, d2);
	}
	
	/**
	 * Gets a primitive double value of this DomainFloat.
	 *
	 * @return this DomainFloat as primitive double.
	 */
	public double getValue() {
		return this.value;
	}
	
	// +---------------------------------------------------+
	// + ============ Set functions ==========
	// +---------------------------------------------------+
	
	/**
	 * Sets the value of the current DomainFloat to another value.
	 * Differs from the constructor because <strong>object is not created</strong>.
	 *
	 * @param aValue New value of this float.
	 * @return this object
	 */
	public DomainFloat setValue(double aValue) {
		this.value = aValue;
		return this;
	}
	
	/**
	 * Sets the value of the current DomainFloat to another value in String type.
	 * Differs from the constructor because <strong>object is not created</strong>.
	 *
	 * @param _env An environment object.
	 * @param aValue New value of this float in String type.
	 * @return this object
	 */
	public DomainVariable setValue(DomainEnvironment _env, String aValue) {
		// must reset last error
		_env.LastError.reset();
		
		// A null or empty string gives error 4, while a non-numeric string gives error 1; both
		// reset the value to 0.
		if (aValue != null && aValue.length() > 0) {
			try {
				if (!validStringToLongNumber(aValue)) {
					throw new NumberFormatException();
				}
				
				this.value = Double.parseDouble(aValue);
			}
			// *** Could not convert String value to a valid float value !!!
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
	 * A loose prefilter, not a full grammar: each of '.', '-', 'e' and 'E' may occur at most once
	 * in any position, 'e' and 'E' sharing one allowance, and any other character is accepted only
	 * before the first digit. Returns true for the empty string; a null string throws
	 * NullPointerException.
	 */
	public static boolean validStringToLongNumber(String s) {
		// an exponent marker 'e' or 'E' was seen
		boolean e = false;
		// a digit was seen
		boolean numbers = false;
		// a minus sign was seen
		boolean minus = false;
		// a decimal point was seen
		boolean point = false;
		for (int i = 0; i < s.length(); i++) {
			if (Character.isDigit(s.charAt(i))) {
				numbers = true;
			} else if (s.charAt(i) == '.') {
				if (point) {
					return false;
				}
				point = true;
			} else if (s.charAt(i) == '-') {
				if (minus) {
					return false;
				}
				minus = true;
			} else if (s.charAt(i) == 'e' || s.charAt(i) == 'E') {
				if (e) {
					return false;
				}
				e = true;
			} else {
				// other characters are only tolerated before the first digit
				if (numbers) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Sets the value of the current DomainFloat to another value.
	 * Differs from the constructor because <strong>object is not created</strong>.
	 *
	 * @param _env An environment object.
	 * @param aValue New value of this float.
	 * @return this object
	 */
	public DomainVariable setValue(DomainEnvironment _env, DomainString aValue) {
		return setValue(_env, aValue.toString());
	}
	
	/**
	 * Sets the value of the current Float to another Float object.
	 *
	 * @param v New value of this float.
	 * @return this object
	 */
	public DomainVariable setValue(DomainVariable v) {
		// Throws ClassCastException unless v is a DomainFloat.
		this.value = ((DomainFloat) v).getValue();
		return this;
	}
	
	/**
	 * Returns a String representation of the double
	 * (using a limited precision context for displaying).
	 *
	 * @return a String representation of the double
	 */
	public String toString() {
		// NaN and the infinities have no decimal form and print as Java writes them.
		if (Double.isNaN(this.value) || Double.isInfinite(this.value)) {
			return String.valueOf(this.value);
		}
		// Integral values print without a fraction, for example 3.0 gives "3". Values beyond the
		// long range fail this test because the cast saturates.
		if (this.value == (long) this.value) {
			return String.valueOf((long) this.value);
		}
		
		// Rounds the shortest decimal text to 14 digits, for example 698.4599999999999 becomes
		// 698.46.
		BigDecimal big = new BigDecimal(String.valueOf(this.value), context).stripTrailingZeros();
		String s = String.valueOf(big.doubleValue());
		if (s.contains("E") || s.contains("e")) {
			// When the rounded text is exponential, rounding restarts from the exact binary value
			// of the double instead of its string form.
			big = new BigDecimal(this.value, context).stripTrailingZeros();
			s = String.valueOf(big.doubleValue());
		}
		String plainStr = big.toPlainString();
		// The rounded result may be whole, for example 2.9999999999999996 gives 3, and is then
		// printed without a decimal point.
		if (plainStr.equals(big.toBigInteger().toString())) {
			s = plainStr;
		} else if (s.contains("E") || s.endsWith("0")) {
            // *** %g tells C formatting to use scientific notation when appropriate. 
			s = Printf.str("%g", big.doubleValue());
		}
		return s;
	}
	
	/**
	 * Returns a hash code for this <code>DomainFloat</code> object.
	 *
	 * @return a hash code value for this object, equal to the exclusive OR
	 * of the two halves of the primitive <code>double</code> value returned by
	 * the {@link java.lang.Double#doubleToLongBits} method.
	 */
	public int hashCode() {
		// -0.0 hashes as +0.0, as equals finds them equal.
		long bits = Double.doubleToLongBits(value == 0 ? 0.0 : value);
		// Folds the 64 bits into 32 the same way Double.hashCode does, so equal values give equal
		// hashes.
		return (int) (bits ^ (bits >>> 32));
	}
	
	/**
	 * Compares this object against the specified object.
	 * The result is <code>true</code> if and only if the argument is a
	 * <code>DomainFloat</code> object whose <code>double</code> value is
	 * equal (<code>==</code>) to the value of this object.
	 *
	 * @param obj The object to compare with.
	 * @return <code>true</code> if the objects are the same; <code>false</code>
	 * otherwise.
	 */
	public boolean equals(Object obj) {
		return (obj instanceof DomainFloat) &&
				(this.value == ((DomainFloat) obj).getValue());
	}
	
	/**
	 * Returns a rounded value.
	 *
	 * @param number   Number (double) to be round.
	 * @param decimals Number of decimal places to return.
	 * @return the rounded value
	 */
	public static double round(double number, int decimals) {
		return EcMath.round(number, decimals);
	}
	
	/**
	 * Returns a rounded value.
	 *
	 * @param number   Number (double) to be round.
	 * @param decimals Number of decimal places to return.
	 * @return the rounded value
	 */
	public static double round(double number, DomainInteger decimals) {
		return round(number, decimals.value);
	}
	
	// +---------------------------------------------------+
	// + =========== Copies and conversions ================
	// +---------------------------------------------------+
	
	/**
	 * A clone, return new object with same value.
	 *
	 * @return a new and independent clone of the object
	 */
	public DomainVariable copy() {
		return new DomainFloat(this);
	}
	
	// +---------------------------------------------------+
	// + =========== TEST ==================================
	// +---------------------------------------------------+
	public static void main(String[] args) {
		DomainFloat f1 = new DomainFloat(2101.1634);
		DomainFloat f2 = new DomainFloat(2101.1634);
		if (f1.compareTo(f2) != 0) {
			System.out.println("ERROR: f1 should equal 2101.163400");
		}
		
		f1.setValue(698.4599999999999);
		f2.setValue(698.46);
		if (f1.compareTo(f2) != 0) {
			System.out.println("ERROR: f1 should equal 698.460000");
		}
		
		f1.setValue(20156.4196353);
		f2.setValue(20156.4196353);
		if (f1.compareTo(f2) != 0) {
			System.out.println("ERROR: f1 should equal 20156.4196353");
		}
		
		f1.setValue(31.44064673755689);
		f2.setValue(31.440647);
		
		f1.setValue(10.0);
		f2.setValue(20.0);
		
		DomainFloat f3 = new DomainFloat(30.0);
		DomainFloat f4 = new DomainFloat(40.0);
		
		if (f3.compareTo(f4) == 1) {
			System.out.println("ERROR: f3 < f4");
		}
		if (f4.compareTo(f3) == -1) {
			System.out.println("ERROR: f3 < f4");
		}
		
		int i = f4.compareTo(f4);
		if (i == 1) {
			System.out.println("ERROR: f4 <= f4");
		}
	}
	
	/**
	 * Returns true if and only if the referenced value is not zero.
	 *
	 * @return True if not zero.
	 */
	public boolean isTrue() {
		// Zero is judged through floatCompare, so a value that floatCompare treats as equal to 0.0
		// counts as false.
		return (compare(value, 0.0) != 0);
	}
	
	/**
	 * Create an array in heap.
	 */
	public DomainVariable getNewInstance(DomainVariable[] ary, int i) {
		return new DomainFloat((DomainFloat[]) ary, i);
	}
	
}
