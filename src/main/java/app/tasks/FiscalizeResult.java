package app.tasks;

import app.core.AppException;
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
    public Exception fiscalWarning;
    public Exception otherError;
    public Exception printError;
    public Exception warehouseError;
    public Exception secondaryError;
    public Exception tertiaryError;
    public Exception failure;
    public Exception exception;

    /** What printing the invoice gave: null when it printed. */
    public AppException printResult;
    public AppException printData;

    public FiscalizeResult(Invoice invoice) {
        this.invoice = invoice;
    }

    public FiscalizeResult(Invoice invoice, boolean printCopy) {
        this.invoice = invoice;
        this.printCopy = printCopy;
    }
}
