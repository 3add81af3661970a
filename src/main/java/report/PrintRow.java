/*
 * Mutable holder pairing row text with a main and an extra amount.
 */
package report;

import app.fiscal2.MoneyAmount;

public final class PrintRow {
    public String text;
    public MoneyAmount value;
    public MoneyAmount extra;
}
