/*
 * Defers a scroll of the cash register screen's item list by wrapping it in a Runnable, with the
 * target position fixed at construction.
 */
package app.invoice;

import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

/**
 * Calls itemsList.scrollToPosition(index) on the activity; all modes do the same. The constructor takes the
 * index before the mode.
 */
public final class CashRegisterIndexRunnable
implements Runnable {
    public final int mode;
    public final CashRegisterActivity activity;
    /**
     * Adapter position passed unchanged to scrollToPosition; nothing here checks it against the
     * list's item count.
     */
    public final int index;

    public CashRegisterIndexRunnable(CashRegisterActivity cashRegisterActivity, int n, int n2) {
        this.mode = n2;
        this.activity = cashRegisterActivity;
        this.index = n;
    }

    @Override
    public final void run() {
        int n = this.mode;
        if (n != 0) {
            if (n != 1) {
                n = this.index;
                this.activity.itemsList.scrollToPosition(n);
            } else {
                n = this.index;
                this.activity.itemsList.scrollToPosition(n);
            }
        } else {
            n = this.index;
            this.activity.itemsList.scrollToPosition(n);
        }
    }
}
