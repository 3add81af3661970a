package journal;

import app.fiscal4.CashRegisterContract;
import app.fiscal4.ObvimexException;

import org.greenrobot.eventbus.EventBus;

/**
 * Resets the obvimex printer cart and posts the outcome on the event bus
 *
 */
public final class FiscalSessionOpenTask implements Runnable {
    /**
     * printer must be assigned before run() is called.
     */
    public CashRegisterContract printer;
    public boolean succeeded;

    @Override
    public void run() {
        try {
            printer.resetCart();
            succeeded = true;
            // The task itself is posted on both paths, and subscribers read succeeded. Only
            // ObvimexException is caught.
            EventBus.getDefault().post(this); // Notify listeners with the result
        } catch (ObvimexException e) {
            succeeded = false;
            EventBus.getDefault().post(this); // Notify listeners with the result
        }
    }
}
