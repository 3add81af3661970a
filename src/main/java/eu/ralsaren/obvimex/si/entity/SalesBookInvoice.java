/*
 * Sales book invoice data in public fields named like their keys, identified by serial, set and
 * invoice numbers rather than by a device. Its issue date is stored as yyyy-MM-dd text and is
 * exposed as a Date only through the getter and setter.
 */
package eu.ralsaren.obvimex.si.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * POJO for a sales book invoice
 */
@SuppressWarnings({"CanBeFinal", "WeakerAccess", "FieldMayBeFinal", "nls"})
public class SalesBookInvoice {
    public SalesBookIdentifier SalesBookIdentifier;
    private String IssueDate;
    public String BusinessPremiseID;
    public int TaxNumber;
    public String CustomerVATNumber;
    public ArrayList<TaxesPerSeller> TaxesPerSeller;
    public BigDecimal InvoiceAmount;
    public BigDecimal PaymentAmount;
    public BigDecimal ReturnsAmount;
    public String SpecialNotes;
    public ArrayList<ReferenceInvoice> ReferenceInvoice;
    public ArrayList<ReferenceSalesBook> ReferenceSalesBook;

    public Date getIssueDate() throws ParseException {
        // Builds a fresh formatter on each call, so no formatter instance is shared between calls;
        // the result is midnight of that day.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(this.IssueDate);
    }

    public void setIssueDate(Date date) {
        this.IssueDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public static class SalesBookIdentifier {
        public String SerialNumber;
        public String SetNumber;
        public String InvoiceNumber;
    }
}
