package org.apache.xml.security.stax.ext;

/**
 * The program's own helper (no class of the XML security
 * library): the static methods raise errors and never return normally (logError only records one); an instance carries the
 * number of the behaviour its user selects: 9 takes an activity result, 2, 3, 5 and 7 make row snapshots,
 * 4, 8, 14 and 15 give a row selection (androidx.room.SelectionState) the ids of its rows.
 */
public class ErrorsAndCallbacks implements androidx.activity.result.ActivityResultCallback, app.adapters.ItemFactory, app.adapters.IdProvider {

    /** Which behaviour this instance stands for. */
    public final int type;

    public ErrorsAndCallbacks(int type) {
        this.type = type;
    }

    /** Kind 9: the result of BackupWorkerFragment's export (share) intent; the backup is already written, so it is not read. */
    @Override
    public void onActivityResult(Object result) {
    }

    /** An impossible state was reached. */
    public static void unreachable() {
        throw new IllegalStateException();
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /** A host (activity or fragment) that lacks the listener interface it must implement. */
    public static void missingInterface(Object host, String suffix) {
        throw new ClassCastException(host + suffix);
    }

    /** message followed by the allowed range. */
    public static void outOfRange(String message, Object range) {
        throw new IllegalArgumentException(message + range);
    }

    /** Records a failure that the caller carries on after. */
    public static void logError(String message, Throwable cause) {
        android.util.Log.e("Error", message, cause);
    }

    /** Kinds 2, 3, 5 and 7: the snapshot that a list adapter keeps of a row, to tell which rows changed (AppHelpers.updateListAdapter). */
    @Override
    public Object create(Object item) {
        switch (type) {
            case 2: return new app.orders.InvoiceSummary((eu.ralsaren.pantheonra.entity.Invoice) item);
            case 3: return new app.orders.OrderItemSummary((eu.ralsaren.pantheonra.entity.OrderItem) item);
            case 5: return new app.orders.OrderSummary((eu.ralsaren.pantheonra.entity.Order) item);
            default: return new app.bill.InvoiceItemSnapshot((eu.ralsaren.pantheonra.entity.InvoiceItem) item);
        }
    }

    /** Kinds 4, 8, 14 and 15: the id of the row's entity (order item, invoice item, product category, order). */
    @Override
    public Long getItemId(Object item) {
        return ((eu.ralsaren.pantheonra.entity.Entity) item).id;
    }
}
