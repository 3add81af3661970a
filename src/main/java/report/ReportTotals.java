/*
 * Holds an InvoiceKind value, an integer quantity, a unit price and a line total.
 */
package report;

import app.enums.InvoiceKind;
import app.fiscal2.MoneyAmount;

public final class ReportTotals {
    public InvoiceKind taxType;
    public int quantity;
    public MoneyAmount unitPrice;
    public MoneyAmount lineTotal;
}
