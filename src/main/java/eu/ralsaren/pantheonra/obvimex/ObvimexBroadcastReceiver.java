/*
 * Runs one background fiscalization pass per broadcast, allowing only a single active run across
 * all instances. onReceive claims the shared running flag, keeps the broadcast alive with goAsync,
 * and loads unfiscalized invoices, dropping any that already had a fiscal attempt today. For
 * Montenegro, the day's initial cash deposits are registered on an IO thread before invoices
 * start. Invoices are then fiscalized one at a time: each PayTask calls back into onResult, which
 * advances the index and starts the next. finishObvimex ends every run by releasing the pending
 * result, cancelling work, clearing the flag and posting a finished event.
 */
package eu.ralsaren.pantheonra.obvimex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.FiskalLog;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.monitor.Log;

import app.asynctask.UiTaskRunner;
import app.syratra.FiscalUtils;

import tasks.PaymentCallback;
import app.tasks.FiscalizeResult;
import app.tasks.PayTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import si.a1.blagajna.R;

import app.fiscal4.ObvimexFinishedEvent;

import androidx.core.app.NotificationCompat;

import app.config.FiscalConfig;

import app.enums.Country2;

/**
 * Triggered by {@link ObvimexBackgroundWorker}; fiscalizes unfiscalized invoices
 * that had no fiscal attempt today, one after another, in the background.
 */
public class ObvimexBroadcastReceiver extends BroadcastReceiver implements PaymentCallback {

    /**
     * Static, so it is shared by all receiver instances and allows one run at a time. Only
     * finishObvimex clears it, so every path of a run must end there.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Per-run state set in onReceive. invoiceIndex is the position of the next invoice to
     * fiscalize and also the progress value shown in the notification.
     */
    public Context context;
    public UiTaskRunner executor;
    public ArrayList invoices;
    public int invoiceIndex;
    public PendingResult pendingResult;
    public PayTask currentTask;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Returns before claiming the running flag or calling goAsync, so there is nothing to
        // finish.
        if (!FiscalConfig.isFiscalEnabled()) {
            return;
        }

        // compareAndSet claims the flag atomically; a broadcast arriving during a run is dropped,
        // not queued.
        if (!running.compareAndSet(false, true)) {
            Log.log(3, "ObvimexBroadcastReceiver", "Skipping auto obvimex: previous run still active");
            return;
        }
        // Keeps the broadcast alive after onReceive returns. finishObvimex calls finish on
        // it.
        pendingResult = goAsync();

        Log.log(3, "ObvimexBroadcastReceiver", "Received auto obvimex trigger");

        this.context = context;
        this.invoiceIndex = 0;
        this.executor = UiTaskRunner.INSTANCE;

        // The flag is already set and goAsync has been called, so the empty case must still go
        // through finishObvimex.
        invoices = Invoice.queryUnfiskaled();
        invoices = filterInvoicesForAutomaticObvimexToday(invoices);
        if (invoices == null || invoices.size() <= 0) {
            Log.log(3, "ObvimexBroadcastReceiver", "No invoices eligible for auto obvimex today");
            finishObvimex();
            return;
        }

        showNotification("checking invoices");

        // For Montenegro deposits are fiscalized first and the invoices follow;
        // otherwise invoice obvimex starts directly.
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO && executor != null) {
            // Local copy captured by the IO lambda, so the deposit step works on the list as it
            // stood when the task was queued.
            final ArrayList depositInvoices = invoices;
            try {
                executor.executeIo(() -> sendDepositObvimexForAutomaticFlow(depositInvoices));
            } catch (RejectedExecutionException ex) {
                // If the deposit task is rejected, deposits are skipped for this run and invoices
                // start directly on the current thread.
                Log.errorWithException("ObvimexBroadcastReceiver", "Deposit obvimex task rejected; continuing with invoices", ex);
                fiscalizeNext();
            }
        } else {
            fiscalizeNext();
        }
    }

    /**
     * Returns a new list without null entries and without invoices that FiskalLog shows had an
     * attempt today. For example, three candidates with one attempted today yield two; null or
     * empty input is returned unchanged.
     */
    private ArrayList filterInvoicesForAutomaticObvimexToday(final ArrayList candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return candidates;
        }

        final Date now = new Date();
        final ArrayList filtered = new ArrayList(candidates.size());
        for (Object candidate : candidates) {
            Invoice invoice = (Invoice) candidate;
            if (invoice == null) {
                continue;
            }
            if (FiskalLog.hasInvoiceFiscalAttemptOnCalendarDay(invoice.id, now)) {
                Log.log(3, "ObvimexBroadcastReceiver",
                        "Skipping invoice id=" + invoice.id + ": already auto-fiscalized today");
                continue;
            }
            filtered.add(invoice);
        }
        return filtered;
    }

    /**
     * Runs on the IO thread. A deposit error is logged and invoices still start; fiscalizeNext is
     * posted back to the main thread. A null executor means finishObvimex has already run, so the
     * chain stops.
     */
    private void sendDepositObvimexForAutomaticFlow(final ArrayList invList) {
        try {
            sequenceOfObvimexDeposits(invList, context);
        } catch (Exception ex) {
            Log.errorWithException("ObvimexBroadcastReceiver", "Deposit obvimex failed in automatic flow", ex);
        }

        UiTaskRunner runner = executor;
        if (runner == null) {
            return;
        }
        runner.postToMain(this::fiscalizeNext);
    }

    /**
     * Registers, oldest day first, the unfiscalized initial cash deposit of each day the invoices
     * fall on; days before today go as subsequent delivery. The first failure ends the sequence.
     */
    private void sequenceOfObvimexDeposits(ArrayList invList, Context context) throws Exception {
        // The TreeSet removes duplicate days and iterates oldest first. For example, two invoices
        // on one day and one on the day before give two entries, with the earlier day registered
        // first.
        TreeSet<Long> days = new TreeSet<Long>();
        for (Object item : invList) {
            Invoice invoice = (Invoice) item;
            if (invoice != null && invoice.invoice_uts != null) {
                days.add(FiscalUtils.startOfDay(invoice.invoice_uts).getTime());
            }
        }
        long today = FiscalUtils.startOfDay(new Date()).getTime();
        for (Long day : days) {
            CashDeposit deposit = CashDeposit.getUnfiscalizedInitialDepositForDay(new Date(day));
            if (deposit != null) {
                showNotification(context.getString(R.string.label_cash_deposit_registration));
                // day < today holds only for days before the current one, so today's deposit is
                // sent as a normal registration.
                FiscalUtils.registerCashDeposit(deposit, day < today);
            }
        }
    }

    /**
     * Starts one invoice only. The next one begins from onResult, so invoices go strictly one
     * after another until the index reaches the list size.
     */
    public final void fiscalizeNext() {
        // This check ends the run both when the list is exhausted and when it is null.
        if (invoices == null || invoices.size() <= invoiceIndex) {
            finishObvimex();
            return;
        }

        final Invoice invoice = (Invoice) invoices.get(invoiceIndex);
        Log.log(3, "ObvimexBroadcastReceiver", "Fiscalizing invoice:" + invoice.toString());

        // The receiver is passed as the callback, so the task's result comes back through onResult
        // to continue the chain.
        currentTask = new PayTask(1, this);
        try {
            currentTask.executeAsync(executor.ioExecutor, new FiscalizeResult(invoice, false));
        } catch (RejectedExecutionException ex) {
            // A rejected invoice is skipped for this run and is not retried; the loop moves on
            // immediately.
            Log.errorWithException("ObvimexBroadcastReceiver", "Obvimex task rejected by executor", ex);
            invoiceIndex++;
            fiscalizeNext();
        }
    }

    @Override
    public final void onResult(FiscalizeResult result) {
        invoiceIndex++;
        fiscalizeNext();
    }

    @Override
    public final void setToken(String message) {
        showNotification(message);
    }

    public final void finishObvimex() {
        Log.log(3, "ObvimexBroadcastReceiver", "Finishing obvimex");

        // Each resource is nulled after it is released, so a later call does not finish or cancel
        // it again.
        if (pendingResult != null) {
            pendingResult.finish();
            pendingResult = null;
        }

        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }

        if (executor != null) {
            executor.cancelAll();
            executor = null;
        }
        // From here a new broadcast can start another run.
        running.set(false);
        // Dismiss the progress notification a little later.
        new Handler().postDelayed(() -> ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1001), 2000L);
        // Posted on every finishing path, including the one with no eligible invoices.
        EventBus.getDefault().post(new ObvimexFinishedEvent());
    }

    public final void showNotification(String description) {
        final NotificationCompat.Builder p = new NotificationCompat.Builder(context, (String) null);
        p.setAutoCancel(false);

        p.setDefaults(Notification.DEFAULT_SOUND);
        p.setContentTitle("PantheonRA");
        p.setContentText("Fiscalizing unfiscaled invoices in the background: " + description);
        p.setSmallIcon(R.drawable.ic_alert_white);
        p.setTicker("PantheonRA fiscalizing invoices");

        // Progress is invoiceIndex out of the list size; for example, index 2 with five invoices
        // shows two of five. With no invoices the bar is indeterminate.
        if (invoices != null && invoices.size() > 0) {
            p.setProgress(invoices.size(), invoiceIndex, false);
        } else {
            p.setProgress(1, 0, true);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id that finishObvimex cancels. Each status update replaces the
        // notification instead of adding a new one.
        int notificationId = 1001;
        notificationManager.notify(notificationId, p.build());
    }
}
