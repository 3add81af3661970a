/*
 * Plain record for one row of the unfinished invoice query; totalAmount is null when the stored
 * total is null.
 */
package app.invoice;

import app.fiscal2.MoneyAmount;

import java.util.Date;

public final class UnfinishedInvoice {
    public Long invoiceId;
    public Long invoiceNum;
    public Date invoiceDate;
    public String partnerName;
    public MoneyAmount totalAmount;
}
