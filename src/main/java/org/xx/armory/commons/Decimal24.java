/*
 * Wraps a BigDecimal in a mutable Number whose arithmetic methods replace the held value and
 * return the same instance, so calls chain: Decimal24.of(5).add(2).multiply(3) holds 21. Addition,
 * subtraction and multiplication are exact; only division by something other than a listed power
 * of ten rounds, to 24 significant digits, half-even. Null BigDecimal or Decimal24 operands leave
 * the value unchanged. Integer powers of ten from 10 to 100000000 are applied by moving the
 * decimal point instead of multiplying or dividing.
 */
package org.xx.armory.commons;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Decimal with 24 precisions.
 */
public final class Decimal24 extends Number {

	private static final long serialVersionUID = 1L;

	/**
	 * Used by divide(BigDecimal), which every division outside the power-of-ten shortcuts reaches;
	 * 1 divided by 3 yields 0. followed by 24 threes.
	 */
	private static final MathContext CONTEXT = new MathContext(24, RoundingMode.HALF_EVEN);

	/**
	 * Each arithmetic call replaces this field, so every holder of the same instance sees each
	 * change.
	 */
	private BigDecimal value;

	/**
	 * A null value becomes zero, so the held value is never null.
	 */
	private Decimal24(BigDecimal value) {
		this.value = (value != null) ? value : BigDecimal.ZERO;
	}

	public static Decimal24 of(BigDecimal value) {
		return new Decimal24(value);
	}

	/**
	 * Rejects blank text through Validators.notBlank and trims surrounding whitespace before
	 * parsing; text that is not a decimal number makes the BigDecimal constructor throw
	 * NumberFormatException.
	 */
	public static Decimal24 of(String value) {
		return new Decimal24(new BigDecimal(Validators.notBlank(value, "value").trim()));
	}

	public static Decimal24 of(int value) {
		return new Decimal24(BigDecimal.valueOf(value));
	}

	public static Decimal24 of(long value) {
		return new Decimal24(BigDecimal.valueOf(value));
	}

	/**
	 * BigDecimal.valueOf(double) goes through the double's shortest string form, so 0.1 is held as
	 * 0.1 rather than its binary expansion.
	 */
	public static Decimal24 of(double value) {
		return new Decimal24(BigDecimal.valueOf(value));
	}

	/**
	 * The float widens to double before conversion, so 0.1f is held as 0.10000000149011612.
	 */
	public static Decimal24 of(float value) {
		return new Decimal24(BigDecimal.valueOf(value));
	}

	/**
	 * These conversions follow BigDecimal narrowing: intValue and longValue drop the fraction and
	 * keep only the low-order bits of an integer part that does not fit.
	 */
	@Override
	public int intValue() {
		return value.intValue();
	}

	@Override
	public long longValue() {
		return value.longValue();
	}

	@Override
	public float floatValue() {
		return value.floatValue();
	}

	@Override
	public double doubleValue() {
		return value.doubleValue();
	}

	/**
	 * Rebuilds an equal BigDecimal from the unscaled value and scale, so 1.50 comes back as 1.50
	 * with scale 2.
	 */
	public final BigDecimal decimalValue() {
		return new BigDecimal(value.unscaledValue(), value.scale());
	}

	/**
	 * A null operand is ignored and the value stays as it was.
	 */
	public final Decimal24 add(BigDecimal value) {
		if (value != null) {
			this.value = this.value.add(value);
		}
		return this;
	}

	public final Decimal24 add(Decimal24 value) {
		if (value != null) {
			this.value = this.value.add(value.value);
		}
		return this;
	}

	public final Decimal24 add(int value) {
		this.value = this.value.add(BigDecimal.valueOf(value));
		return this;
	}

	public final Decimal24 add(long value) {
		this.value = this.value.add(BigDecimal.valueOf(value));
		return this;
	}

	public final Decimal24 add(float value) {
		this.value = this.value.add(BigDecimal.valueOf(value));
		return this;
	}

	public final Decimal24 add(double value) {
		this.value = this.value.add(BigDecimal.valueOf(value));
		return this;
	}

	public final Decimal24 subtract(BigDecimal value) {
		if (value != null) {
			this.value = this.value.subtract(value);
		}
		return this;
	}

	public final Decimal24 subtract(Decimal24 value) {
		if (value != null) {
			this.value = this.value.subtract(value.value);
		}
		return this;
	}

	public final Decimal24 subtract(int value) {
		this.value = this.value.subtract(BigDecimal.valueOf(value));
		return this;
	}

	public final Decimal24 subtract(long value) {
		this.value = this.value.subtract(BigDecimal.valueOf(value));
		return this;
	}

	public final Decimal24 subtract(float value) {
		this.value = this.value.subtract(BigDecimal.valueOf(value));
		return this;
	}

	public final Decimal24 subtract(double value) {
		this.value = this.value.subtract(BigDecimal.valueOf(value));
		return this;
	}

	public final Decimal24 multiply(BigDecimal value) {
		if (value != null) {
			this.value = this.value.multiply(value);
		}
		return this;
	}

	public final Decimal24 multiply(Decimal24 value) {
		return multiply(value != null ? value.value : null);
	}

	/**
	 * Powers of ten shift the point, which is exact and lowers the scale but never below zero:
	 * 1.23 times 100 gives 123, and 5 times 100 gives 500. Every other factor, including 0 and
	 * -10, takes the plain BigDecimal multiply.
	 */
	public final Decimal24 multiply(int value) {
		switch (value) {
			case 1:
				break;
			case 10:
				this.value = this.value.movePointRight(1);
				break;
			case 100:
				this.value = this.value.movePointRight(2);
				break;
			case 1000:
				this.value = this.value.movePointRight(3);
				break;
			case 10000:
				this.value = this.value.movePointRight(4);
				break;
			case 100000:
				this.value = this.value.movePointRight(5);
				break;
			case 1000000:
				this.value = this.value.movePointRight(6);
				break;
			case 10000000:
				this.value = this.value.movePointRight(7);
				break;
			case 100000000:
				this.value = this.value.movePointRight(8);
				break;
			default:
				return multiply(BigDecimal.valueOf(value));
		}
		return this;
	}

	/**
	 * Longs within int range take the int path so the power-of-ten shortcuts still apply; larger
	 * ones, such as 10000000000, multiply directly.
	 */
	public final Decimal24 multiply(long value) {
		return (value <= Integer.MAX_VALUE) && (value >= Integer.MIN_VALUE) ?
				multiply((int) value) :
				multiply(BigDecimal.valueOf(value));
	}

	public final Decimal24 multiply(float value) {
		return multiply(BigDecimal.valueOf(value));
	}

	public final Decimal24 multiply(double value) {
		return multiply(BigDecimal.valueOf(value));
	}

	/**
	 * A zero divisor makes BigDecimal.divide throw ArithmeticException.
	 */
	public final Decimal24 divide(BigDecimal value) {
		if (value != null) {
			this.value = this.value.divide(value, CONTEXT);
		}
		return this;
	}

	public final Decimal24 divide(Decimal24 value) {
		return divide(value != null ? value.value : null);
	}

	/**
	 * Powers of ten move the point left without rounding, so 1 divided by 1000 is exactly 0.001.
	 * Zero and every other divisor go through divide(BigDecimal), which rounds to 24 digits and
	 * rejects zero.
	 */
	public final Decimal24 divide(int value) {
		switch (value) {
			case 1:
				break;
			case 10:
				this.value = this.value.movePointLeft(1);
				break;
			case 100:
				this.value = this.value.movePointLeft(2);
				break;
			case 1000:
				this.value = this.value.movePointLeft(3);
				break;
			case 10000:
				this.value = this.value.movePointLeft(4);
				break;
			case 100000:
				this.value = this.value.movePointLeft(5);
				break;
			case 1000000:
				this.value = this.value.movePointLeft(6);
				break;
			case 10000000:
				this.value = this.value.movePointLeft(7);
				break;
			case 100000000:
				this.value = this.value.movePointLeft(8);
				break;
			default:
				return divide(BigDecimal.valueOf(value));
		}
		return this;
	}

	/**
	 * Uses the same int-range routing as multiply(long).
	 */
	public final Decimal24 divide(long value) {
		return (value <= Integer.MAX_VALUE) && (value >= Integer.MIN_VALUE) ?
				divide((int) value) :
				divide(BigDecimal.valueOf(value));
	}

	public final Decimal24 divide(float value) {
		return divide(BigDecimal.valueOf(value));
	}

	public final Decimal24 divide(double value) {
		return divide(BigDecimal.valueOf(value));
	}

	@Override
	public int hashCode() {
		// Equal amounts of different scales, such as 1.0 and 1, hash alike.
		return value == null ? 0 : value.stripTrailingZeros().hashCode();
	}

	/**
	 * Compares with compareTo, so values that differ only in scale, like 2.0 and 2.00, are equal,
	 * which matches hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Decimal24)) {
			return false;
		}
		final Decimal24 other = (Decimal24) obj;
		return value.compareTo(other.value) == 0;
	}

	/**
	 * BigDecimal.toString can switch to exponent form, so 0.0000001 prints as 1E-7.
	 */
	@Override
	public String toString() {
		return (value != null) ? value.toString() : "";
	}

}
