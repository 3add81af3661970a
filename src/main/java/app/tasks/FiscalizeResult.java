package app.tasks;

import eu.ralsaren.pantheonra.entity.Invoice;

/**
 * What paying, cancelling or fiscalizing one invoice gave: the invoice, the printout, and each kind
 * of error met on the way (null when that step went well).
 */
public class FiscalizeResult {

    public Invoice invoice;
    public boolean printCopy;
    /** Whether the invoice keeps its number, or its date, when it is numbered again. */
    public boolean keepNumber;
    public boolean keepInvoiceDate;

    public Exception error;
    public Exception fiscalError;
    /** The warehouse update's error, and what printing the invoice gave (null when it printed). */
    public Exception otherError;
    public Exception printError;

    public FiscalizeResult(Invoice invoice) {
        this.invoice = invoice;
    }

    public FiscalizeResult(Invoice invoice, boolean printCopy) {
        this.invoice = invoice;
        this.printCopy = printCopy;
    }
}
