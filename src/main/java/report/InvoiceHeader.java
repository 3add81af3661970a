package report;

import java.util.Date;

import app.enums.DocumentType2;
import app.fiscal2.MoneyAmount;

/**
 * Plain holder of invoice header fields; object fields stay null until set.
 */
public final class InvoiceHeader {
    public Long invoiceId;
    public Long partnerId;
    public Long userId;
    public String number;
    public Date date;
    public DocumentType2 invoiceType;
    public String remark;
    public String reference;
    public boolean canceled;
    public boolean copy;
    public MoneyAmount totalAmount;
    public MoneyAmount totalAmountWithTax;
    public boolean hasSubject;
}
