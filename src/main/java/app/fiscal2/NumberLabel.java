/*
 * Renders a counter as year modulo 100, prefix and number, e.g. 2025, "R", 7 gives "25-R-7".
 */
package app.fiscal2;

public final class NumberLabel {

    public NumberCounter number;

    public NumberLabel(NumberCounter number) {
        this.number = number;
    }

    @Override
    public String toString() {
        final int year = number.businessYear % 100;
        return year + "-" + number.prefix + "-" + number.number;
    }

}
