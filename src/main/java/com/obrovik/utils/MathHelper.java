/*
 * Decimal arithmetic helpers. Doubles pass through Double.toString, so BigDecimal works on their
 * printed form rather than their binary value; add(0.1, 0.2) gives 0.3 rather than
 * 0.30000000000000004. mul(long, long), add(String, String) and mul(long, double) catch failures
 * and return zero instead of throwing.
 */
package com.obrovik.utils;

import java.math.BigDecimal;

public class MathHelper {

	public static double add(double one, double other) {
		BigDecimal b1 = new BigDecimal(Double.toString(one));
		BigDecimal b2 = new BigDecimal(Double.toString(other));
		return b1.add(b2).doubleValue();
	}

	public static double mul(double one, double other) {
		BigDecimal b1 = new BigDecimal(Double.toString(one));
		BigDecimal b2 = new BigDecimal(Double.toString(other));
		return b1.multiply(b2).doubleValue();
	}
	
	public static long add(long one, long other) {
		BigDecimal b1 = new BigDecimal(Long.toString(one));
		BigDecimal b2 = new BigDecimal(Long.toString(other));
		// longValue keeps only the low 64 bits, so a sum past Long.MAX_VALUE wraps just as plain
		// long addition would.
		return b1.add(b2).longValue();
	}
	public static BigDecimal mul(long one, long other) {
		try {
			BigDecimal b1 = new BigDecimal(Long.toString(one));
			BigDecimal b2 = new BigDecimal(Long.toString(other));
			return b1.multiply(b2);
		}catch (Exception e){
			e.printStackTrace();
		}
		return new BigDecimal("0");
	}

	public static BigDecimal add(String one, String other) {
		try {
			// Invalid or null strings end in the catch and give 0, so a parse failure looks like a
			// real zero sum.
			BigDecimal b1 = new BigDecimal(one);
			BigDecimal b2 = new BigDecimal(other);
			return b1.add(b2);
		}catch (Exception e){
			e.printStackTrace();
		}
		return new BigDecimal("0");
	}
	public static BigDecimal mul(long one, double other) {
		try {
			BigDecimal b1 = new BigDecimal(Long.toString(one));
			// Double.toString of NaN or an infinite value gives text BigDecimal rejects, so those
			// inputs give 0.
			BigDecimal b2 = new BigDecimal(Double.toString(other));
			return b1.multiply(b2);
		}catch (Exception e){
			e.printStackTrace();
		}
		return new BigDecimal("0");
	}

	/**
	 * Rounds half up to scale decimal places: div(2, 3, 2) is 0.67. A zero divisor throws
	 * ArithmeticException, which is not caught.
	 */
	public static double div(double one, double other, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		}
		BigDecimal b1 = new BigDecimal(Double.toString(one));
		BigDecimal b2 = new BigDecimal(Double.toString(other));
		return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Rounds the quotient to a whole number, half up and away from zero: divLong(7, 2) is 4 and
	 * divLong(-7, 2) is -4. The inputs are widened to double first, so magnitudes beyond 2^53 are
	 * rounded before dividing.
	 */
	public static long divLong(long one, long other) {

		BigDecimal b1 = new BigDecimal(Double.toString(one));
		BigDecimal b2 = new BigDecimal(Double.toString(other));
		return b1.divide(b2, 0, BigDecimal.ROUND_HALF_UP).longValue();
	}

	/**
	 * Dividing by one only applies scale and HALF_UP: round(2.345, 2) is 2.35, because
	 * Double.toString yields "2.345" rather than the binary value just below it.
	 */
	public static double round(double value, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		}
		BigDecimal b = new BigDecimal(Double.toString(value));
		BigDecimal one = new BigDecimal("1");
		return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static double sub(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.subtract(b2).doubleValue();
	}
}
