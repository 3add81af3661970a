/*
 * Reads the last finished invoice and decides whether the current clock is at or after that
 * invoice's timestamp. It passes the task itself along with the boolean, because the main-thread
 * handler reads host, callback and requestTime from it.
 */
package app.home.callbacks;

import app.asynctask.UiTaskRunner;
import app.holder.SyncThrottle;

import eu.ralsaren.pantheonra.entity.Invoice;

import java.util.Date;

/**
 * Compares device time with the last finished invoice's timestamp. The result is posted to the
 * main thread as InvoiceObvimexTask mode 0.
 */
public final class InvoiceTimeCheckTask implements Runnable {
    public final SyncThrottle host;
    public final SyraTraCallback callback;
    public final long requestTime;

    public InvoiceTimeCheckTask(SyncThrottle controller, SyraTraCallback callback, long requestTime){
        this.host = controller;
        this.callback = callback;
        this.requestTime = requestTime;
    }

    @Override
    public void run() {
        boolean timeOk = true;
        Invoice lastInvoice = Invoice.queryLastFinishedInvoice();
        Date now = new Date();
        // With no finished invoice, or one without invoice_uts, the check passes. Equal times also
        // pass, e.g. now at 1000 ms against an invoice at 1000 ms.
        if (lastInvoice != null && lastInvoice.invoice_uts != null) {
            timeOk = now.getTime() >= lastInvoice.invoice_uts.getTime();
        }
        final boolean isOk = timeOk;
        UiTaskRunner.INSTANCE.postToMain(new InvoiceObvimexTask(this, isOk, 0));
    }
}
