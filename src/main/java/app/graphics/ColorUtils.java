package app.graphics;

import androidx.appcompat.app.AppCompatActivity;

import app.asynctask.UiTaskRunner;
import app.fonts.UiTaskRunnable;

import eu.ralsaren.pantheonra.entity.Invoice;

public final class ColorUtils {

    /**
     * Fiscalizes the invoices still missing a fiscal code on the IO executor; the fiscalization
     * screen then opens for them on the main thread (UiTaskRunnable mode 3).
     */
    public static void startObvimex(AppCompatActivity activity, UiTaskRunner runner) {
        runner.executeIo(new UiTaskRunnable(activity, Invoice.getInvoiceForObvimex(), runner, 3, false));
    }
}
