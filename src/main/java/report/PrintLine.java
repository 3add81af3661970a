/*
 * Mutable holder pairing one line of text with a money amount.
 */
package report;

import app.fiscal2.MoneyAmount;

public final class PrintLine {
    public String text;
    public MoneyAmount value;
}
