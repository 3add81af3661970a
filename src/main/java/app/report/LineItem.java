/*
 * Holds one receipt line's product name, quantity and tax-inclusive amount.
 */
package app.report;

import app.fiscal2.MoneyAmount;

public final class LineItem {
    public String productName;
    public MoneyAmount quantity;
    public MoneyAmount amountWithTax;
}
