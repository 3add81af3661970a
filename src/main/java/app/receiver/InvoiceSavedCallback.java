package app.receiver;

import app.asynctask.ResultCallback;
import eu.ralsaren.pantheonra.view.register.FinishInvoiceActivity;

/**
 * Runs on the UI thread once the background save of the finish screen's invoice is done: the
 * follow-up task (finishing the invoice) runs then, unless there is none or the screen is gone.
 */
public final class InvoiceSavedCallback implements ResultCallback {
    public final FinishInvoiceViewModel viewModel;
    public final Runnable task;
    public final FinishInvoiceActivity activity;

    public InvoiceSavedCallback(FinishInvoiceViewModel viewModel, Runnable task, FinishInvoiceActivity activity) {
        this.viewModel = viewModel;
        this.task = task;
        this.activity = activity;
    }

    @Override
    public void onResult(Object result) {
        if (task != null && !activity.isFinishing() && !activity.isDestroyed())
            task.run();
    }
}
