package app.tasks;

import app.fiscal2.CloudJsonException;
import app.fiscal2.InvoiceNumbering;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.monitor.Log;

/**
 * Kind 0 recalculates an order's delivered state again once its invoice is reverted; kind 1 gives
 * back the storno number that a storno task took.
 */
public final class ProgressController implements Rollback {
    public final Object target;
    public final int kind;

    public ProgressController(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void rollback() {
        if (kind == 0) {
            ((Order) target).recalculateDeliveredForAllItems();
            return;
        }
        try {
            InvoiceNumbering.resetStornoNumbers(((StornoTask) target).invoiceType);
        } catch (CloudJsonException e) {
            Log.errorWithException("StornoTask", "Error reverting invoice counter", e);
        }
    }
}
