package androidx.emoji2.text;

import app.background.TaskRunnable;
import app.home.callbacks.InvoiceObvimexTask;
import app.print.ScaleCallback;
import app.print.ScaleConnection;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.view.config.ConfigPrintTextActivity;
import eu.ralsaren.pantheonra.view.startup.LicenseCheckActivity;

/**
 * The program's own task under a generated name (no class of the emoji2 library): what it does
 * with value and owner depends on kind. Kind 1 reports to the licence screen whether invoices wait for
 * fiscalization, kind 7 loads the print texts, and kind 4 hands a scale link's status to the connection's
 * listener, if it is still there.
 */
public final class h_2 implements Runnable {
    public final int value;
    public final int kind;
    public final Object owner;

    public h_2(int value, int kind, Object owner) {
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
            case 4: {
                ScaleCallback listener = (ScaleCallback) ((ScaleConnection) owner).listenerRef.get();
                if (listener != null) {
                    listener.onStatus(value);
                }
            }
        }
    }
}
