/*
 * One printable invoice line; taxPeriod is set only for corrective invoices, else null.
 */
package report;

import java.util.Date;

import app.fiscal2.MoneyAmount;

public final class InvoiceRow {
    public String zkiCode;
    public Date date;
    public String label;
    public MoneyAmount amount;
    public boolean corrective;
    public String taxPeriod;
}
