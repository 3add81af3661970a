package app.crypto;

import java.util.Date;

/**
 * The data of one invoice as the fiscal request carries it (see FiscalBase.appendInvoice).
 */
public final class InvoiceData {
    public String oib;
    public boolean isCash;
    public Date dateTime;
    /** 1: numbered per business premises, 2: per cash register. */
    public int sequenceNumber;
    public InvoiceReference invoiceNumber;
    public TaxLine[] standardTaxes;
    public TaxLine[] reducedTaxes;
    public TaxLine[] otherTaxes;
    public double totalAmount;
    public Fee[] items;
    public double paidAmount;
    public PaymentMethod2 cashPayment;
    public PaymentMethod2 cardPayment;
    public String invoiceType;
    public boolean isReverseCharge;
    public String paymentMethod;
    public String currency;
    public String note;
    public String operatorCode;
}
