/*
 * A plain holder of public fields for one invoice's header: identifiers, number and date, document
 * type, partner, reference, totals as MoneyAmount, and canceled, paid and fiscalized flags.
 */
package report;

import java.util.Date;

import app.enums.DocumentType2;
import app.fiscal2.MoneyAmount;

public final class InvoiceHeader {
    public Long invoiceId;
    public Long partnerId;
    public Long exchangePackageId;
    public String invoiceNum;
    public Date invoiceDate;
    public DocumentType2 documentType;
    public String partnerName;
    public String invoiceRef;
    public boolean canceled;
    public boolean paid;
    public MoneyAmount totalAmount;
    public MoneyAmount totalAmountWithTax;
    public boolean fiscalized;
}
