package com.ralmemex.domain.ec;

/**
 * A collection of math helpers.
 */
public final class EcMath {
	/**
	 * Gap between 1.0 and the next double.
	 */
	private static final double DBL_EPSILON = 2.220446049250313E-16;
	/**
	 * Mathematical rounding.
	 * @param v
	 * @param p the point to round to
	 * @return rounded value
	 */
	public static double round(double v, int p) {
		double res, eps;

		boolean sign = v < 0;

		// rounding does not care about the sign (e.g. 3.5 (-3.5) and 3.6 (-3.6) should yield the same result)
		double magnitude = Math.abs(v);

		double divisor = Math.pow(10, p); //10^p

		// A relative nudge so values stored just under a rounding point, such as 2.675, still
		// round up.
		eps = magnitude * DBL_EPSILON; //machine epsilon superimposed

		res = Math.floor((magnitude + eps)* divisor + 0.5) / divisor;
		if (res == 0)
			sign = false;
		return sign ? -res : res;
	}
	/**
	 * Compares double values.
	 * @param d1
	 * @param d2
	 * @return 0 if equal, -1 if d1 < d2, 1 if d1 > d2
	 */
	public static int floatCompare(double d1, double d2) {
		// Tolerance grows with magnitude, so nearly equal large values compare as 0.
		if (d2 - d1 > Math.abs(d1 + d2) * DBL_EPSILON)
			return -1;
		else if (d1 - d2 > Math.abs(d1 + d2) * DBL_EPSILON)
			return 1;
		// if approximately returns 0 (the same domain region)
		else if (Math.abs(d1 - d2) <= Math.abs(d1 + d2) * DBL_EPSILON)
			return 0;

		// Only reached for NaN or infinities, where the tolerance tests fail.
		long thisBits    = Double.doubleToLongBits(d1);
		long anotherBits = Double.doubleToLongBits(d2);
	    return (thisBits == anotherBits ?  0 : // Values are bitwise equal
	            (thisBits < anotherBits ? -1 : // (-0.0, 0.0) or (!NaN, NaN)
	             1)); // (0.0, -0.0) or (NaN, !NaN)
	}
}
