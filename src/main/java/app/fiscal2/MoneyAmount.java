/*
 * BigDecimal subclass for money whose arithmetic overrides wrap each result back into MoneyAmount,
 * so chained calls keep the type, and whose comparisons go through compareTo, so scale is ignored.
 * The rounding helpers use HALF_UP, either at fixed scales or at the span count of the scale
 * settings read for each instance.
 */
package app.fiscal2;

import app.syratra.CursorUtils;
import app.printer.CommandBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MoneyAmount extends BigDecimal {

    /**
     * Fetched from CursorUtils for every instance, including the constants below during class
     * initialisation.
     */
    public final CommandBuilder scale = CursorUtils.getScaleSettings();
    public static final MoneyAmount ZERO = new MoneyAmount(0);
    public static final MoneyAmount ONE = new MoneyAmount(1);
    public static final MoneyAmount ONE_HUNDRED = new MoneyAmount(100);
    public static final MoneyAmount ONE_MILLION = new MoneyAmount(1000000);

    public transient int hashCache = 0;

    public MoneyAmount(double d) {
        super(d);
    }

    public MoneyAmount(int d) {
        super(d);
    }

    public MoneyAmount(long d) {
        super(d);
    }

    public MoneyAmount(String d) {
        super(d);
    }

    /**
     * Going through toString keeps both the unscaled value and the scale, so 1.50 stays at scale
     * 2.
     */
    public MoneyAmount(BigDecimal d) {
        super(d.toString());
    }

    @Override
    public MoneyAmount abs() {
        return new MoneyAmount(super.abs());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        // 1.5 equals 1.50 here, but a plain BigDecimal of equal value is never equal, because it
        // fails the instanceof test.
        return (o instanceof MoneyAmount) && (this.compareTo((BigDecimal) o) == 0);
    }

    @Override
    public MoneyAmount add(BigDecimal augend) {
        return new MoneyAmount(super.add(augend));
    }

    public boolean isNegative() {
        return this.compareTo(ZERO) < 0;
    }

    public boolean isGreaterThan(double value) {
        // new BigDecimal(double) takes the exact binary value, so an amount of 0.1 is not greater
        // than 0.1, and isLessThan(0.1) on it returns true.
        return value == 0.0 ? compareTo(ZERO) > 0 : compareTo(new BigDecimal(value)) > 0;
    }

    public boolean isGreaterThan(int value) {
        return value == 0 ? compareTo(ZERO) > 0 : compareTo(new BigDecimal(value)) > 0;
    }

    public boolean isGreaterThan(MoneyAmount amount) {
        return compareTo(amount) > 0;
    }

    public boolean isLessThan(double value) {
        return value == 0.0 ? compareTo(ZERO) < 0 : compareTo(new BigDecimal(value)) < 0;
    }

    public boolean isLessThan(MoneyAmount value) {
        return compareTo(value) < 0;
    }

    public boolean isAtLeast(MoneyAmount amount) {
        return compareTo(amount) >= 0;
    }

    // Cached, scale-independent hash of the integer part.
    @Override
    public int hashCode() {
        int n = hashCache;
        if (n != 0) { return n; }
        // Hashing only the integer part keeps equal values such as 1.5 and 1.50 on the same hash.
        // A result of 0, as for any amount between -1 and 1, is never cached and is recomputed on
        // each call.
        hashCache = 17 * this.toBigInteger().hashCode();
        return hashCache;
    }

    public MoneyAmount divideRounded15(BigDecimal divisor) {
        return new MoneyAmount(
                this.divide(divisor, 15, RoundingMode.HALF_UP)
            );
    }

    public MoneyAmount divideRounded6(BigDecimal divisor) {
        return new MoneyAmount(this.divide(divisor, 6, RoundingMode.HALF_UP));
    }

    @Override
    public MoneyAmount divide(BigDecimal divisor) {
        // Without a scale, this throws ArithmeticException when the quotient does not terminate,
        // as for 1 divided by 3; the rounded variants avoid that.
        return new MoneyAmount(super.divide(divisor));
    }

    @Override
    public MoneyAmount multiply(BigDecimal multiplicand) {
        return new MoneyAmount(super.multiply(multiplicand));
    }

    @Override
    public MoneyAmount negate() {
        return new MoneyAmount(super.negate());
    }

    public MoneyAmount roundToInteger() {
        return new MoneyAmount(this.setScale(0, RoundingMode.HALF_UP));
    }

    public MoneyAmount roundToCents() {
        // HALF_UP rounds ties away from zero: 2.345 gives 2.35 and -2.345 gives -2.35.
        return new MoneyAmount(this.setScale(2, RoundingMode.HALF_UP));
    }

    public MoneyAmount roundToCurrencyScale() {
        return new MoneyAmount(this.setScale(scale.getSpanCount(), RoundingMode.HALF_UP));
    }

    public MoneyAmount roundToSixDecimals() {
        return new MoneyAmount(this.setScale(6, RoundingMode.HALF_UP));
    }

    public boolean isZero() {
        return this.compareTo(ZERO) == 0;
    }

    public boolean isEqualTo(MoneyAmount value) {
        return value != null && this.compareTo(value) == 0;
    }

    @Override
    public MoneyAmount subtract(BigDecimal val) {
        return new MoneyAmount(super.subtract(val));
    }
}
