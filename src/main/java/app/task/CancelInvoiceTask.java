package app.task;

import app.fiscal4.CashRegisterContract;
import app.fiscal4.ObvimexException;

public final class CancelInvoiceTask implements Runnable {
    public CashRegisterContract printer;
    public boolean success;
    public ObvimexException error;

    @Override
    public final void run() {
        // Both outcomes post this task. Exceptions other than ObvimexException propagate out
        // of run and post nothing.
        try {
            this.printer.close2();
            this.success = true;
            org.greenrobot.eventbus.EventBus.getDefault().post(this);
        } catch (ObvimexException exception) {
            this.success = false;
            this.error = exception;
            org.greenrobot.eventbus.EventBus.getDefault().post(this);
        }
    }
}
