/*
 * Holds one cash receipt row: the receipt number, its date and its amount.
 */
package report;

import app.fiscal2.MoneyAmount;

import java.util.Date;

public final class ReceiptRow {
    public String receiptNumber;
    public Date date;
    public MoneyAmount amount;
}
