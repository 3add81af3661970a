package app.tasks;

import app.fiscal2.CloudJsonException;
import app.fiscal2.InvoiceNumbering;
import eu.ralsaren.pantheonra.monitor.Log;

/**
 * Gives back the invoice number that a pay task took (mode 0 paying, 1 fiscalizing): the numbers
 * of unbilled invoices are cleared and the counter moves back to the lowest of them.
 */
public final class CascadingPopup implements Rollback {
    public final PayTask task;
    public final int mode;

    public CascadingPopup(PayTask task, int mode) {
        this.task = task;
        this.mode = mode;
    }

    @Override
    public void rollback() {
        try {
            InvoiceNumbering.resetUnbilledNumbers();
        } catch (CloudJsonException e) {
            Log.errorWithException("PayTask", "Error reverting invoice counter", e);
        }
    }
}
