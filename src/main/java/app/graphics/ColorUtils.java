package app.graphics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.asynctask.UiTaskRunner;
import app.fonts.UiTaskRunnable;

import eu.ralsaren.pantheonra.entity.Invoice;

public final class ColorUtils {

    /**
     * A connection to the scale whose Bluetooth address is set (scale_address), reporting to service;
     * null when no scale is set up.
     */
    public static app.print.ScaleConnection createConnection(eu.ralsaren.pantheonra.ScaleService service) {
        String address = app.config.ConfigStore.getString("scale_address");
        return android.text.TextUtils.isEmpty(address) ? null : new app.print.ScaleConnection(address, service);
    }

    /**
     * Fiscalizes the invoices still missing a fiscal code on the IO executor; the fiscalization
     * screen then opens for them on the main thread (UiTaskRunnable mode 3).
     */
    public static void startObvimex(AppCompatActivity activity, UiTaskRunner runner) {
        runner.executeIo(new UiTaskRunnable(activity, Invoice.getInvoiceForObvimex(), runner, 3, false));
    }

    /** True when newItems is oldItems with more items added at the end. */
    public static boolean isAppendOnly(java.util.List oldItems, java.util.List newItems) {
        return newItems.size() > oldItems.size() && newItems.subList(0, oldItems.size()).equals(oldItems);
    }

    /**
     * Works out the diff of callback's two lists and hands its updates to adapter; false when the
     * lists do not match their sizes and no diff could be dispatched.
     */
    public static boolean dispatchDiff(RecyclerView.Adapter adapter, DiffUtil.Callback callback) {
        try {
            DiffUtil.calculateDiff(callback).dispatchUpdatesTo(adapter);
            return true;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }
}
