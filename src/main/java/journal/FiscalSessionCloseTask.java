package journal;

import app.fiscal4.CashRegisterContract;
import app.fiscal4.ObvimexException;

import org.greenrobot.eventbus.EventBus;

/**
 * Refreshes the obvimex printer and posts the outcome on the event bus
 *
 */
public final class FiscalSessionCloseTask implements Runnable {
    public final CashRegisterContract printer;
    public boolean succeeded;

    /**
     * Constructor
     *
     * @param printer Obvimex printer instance
     */
    public FiscalSessionCloseTask(CashRegisterContract printer) {
        // printer is fixed at construction and used by every run.
        this.printer = printer;
    }

    @Override
    public void run() {
        try {
            printer.refresh();
            succeeded = true;
            // The task is posted whether refresh succeeds or fails, and subscribers read
            // succeeded. Only ObvimexException is caught; other exceptions propagate without
            // a post.
            EventBus.getDefault().post(this); // Notify listeners with the result
        } catch (ObvimexException e) {
            succeeded = false;
            EventBus.getDefault().post(this); // Notify listeners with the result
        }
    }
}
