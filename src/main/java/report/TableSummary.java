/*
 * Mutable data holder pairing a tax reference with rate, base and amount values.
 */
package report;

import app.fiscal2.MoneyAmount;

public final class TableSummary {
    public String taxRef;
    public MoneyAmount rate;
    public MoneyAmount base;
    public MoneyAmount taxAmount;
}
