/*
 * Points back to an earlier invoice by device, premise and invoice number, and holds that
 * invoice's issue date and time as a Date.
 */
package eu.ralsaren.obvimex.si.entity;

import java.util.Date;

/**
 * POJO for a reference to an invoice
 */
@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal", "nls"})
public class ReferenceInvoice {
    public ReferenceInvoiceIdentifier ReferenceInvoiceIdentifier;

    public Date ReferenceInvoiceIssueDateTime;

    public static class ReferenceInvoiceIdentifier {
        public String ElectronicDeviceID;
        public String BusinessPremiseID;
        public String InvoiceNumber;
    }
}
