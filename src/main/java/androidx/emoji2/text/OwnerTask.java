package androidx.emoji2.text;

import app.background.TaskRunnable;
import app.home.callbacks.InvoiceObvimexTask;
import app.print.ScaleCallback;
import app.print.ScaleConnection;
import app.tasks.ResultDispatcher;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.view.config.ConfigPrintTextActivity;
import eu.ralsaren.pantheonra.view.order.orders.OrderActivity;
import eu.ralsaren.pantheonra.view.startup.LicenseCheckActivity;

/**
 * The program's own task (no class of the emoji2 library): what it does
 * with value and owner depends on kind. Kind 1 reports to the licence screen whether invoices wait for
 * fiscalization, kind 7 loads the print texts, kind 5 loads the orders
 * for the order list (value is its request id), and kind 4 hands a scale link's status to the connection's
 * listener, if it is still there.
 */
public final class OwnerTask implements Runnable {
    public final int value;
    public final int kind;
    public final Object owner;

    public OwnerTask(int value, int kind, Object owner) {
        this.value = value;
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                // Whether invoices still wait for fiscalization, for the licence screen's option.
                ((LicenseCheckActivity) owner).presenter.postToMain(new InvoiceObvimexTask(this, Invoice.hasUnfiskaled(), 1));
                return;
            case 7:
                // The print texts, for the print text screen.
                ((ConfigPrintTextActivity) owner).uiExecutor.postToMain(new TaskRunnable(3, this, PrintText.query()));
                return;
            case 5:
                // The orders, for the order list; ResultDispatcher 21 drops them if a newer load started.
                ((OrderActivity) owner).executor.postToMain(new ResultDispatcher(21, this, Order.query()));
                return;
            case 4: {
                ScaleCallback listener = (ScaleCallback) ((ScaleConnection) owner).listenerRef.get();
                if (listener != null) {
                    listener.onStatus(value);
                }
            }
        }
    }
}
