/*
 * Runs a test print by calling finish on the printer, then posts itself on the default EventBus
 * with success and error set. Every Exception is caught and stored in error, so such failures are
 * posted as well.
 */
package app.task;

import app.fiscal4.CashRegisterContract;
import app.fiscal4.ObvimexException;

public final class TestPrintTask implements Runnable {
    public CashRegisterContract printer;
    public boolean success;
    public Exception error;

    @Override
    public final void run() {
        try {
            this.printer.finish();
            this.success = true;
        } catch (ObvimexException exception) {
            this.success = false;
            this.error = exception;
        } catch (Exception exception) {
            this.success = false;
            this.error = exception;
        }
        org.greenrobot.eventbus.EventBus.getDefault().post(this);
    }
}
