/*
 * Sends cash deposits for fiscalization in the background, one deposit at a time, and gives each
 * deposit a limited number of tries before passing it over. runAutoFiscalize checks eligibility
 * and connectivity, then claims the single send slot in sendInProgress. It picks the next deposit
 * under depositLock and calls FiscalUtils.autoFiscalizeNextDeposit. After each outcome it posts a
 * follow-up task to mainHandler, or a MaintenanceTask when nothing is eligible. attemptCount and
 * skippedDepositId count tries for one deposit id, skippedDeposits holds the ids excluded from
 * later lookups, and the network callback fields are guarded by stateLock.
 */
package app.fiscal2;

import app.holder.BatchResult;
import app.util.AppUtils;
import app.core.AppException;
import app.core.Site;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.syratra.FiscalUtils;
import app.home.callbacks.InvoiceObvimexTask;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TodaysDepositAutoFiscalizer {

    private static final String TAG = "TodaysDepositAutoFiscalizer";
    private static final int MAX_SEND_ATTEMPTS = 3;

    /**
     * Set by compareAndSet in runAutoFiscalize and cleared in its finally block, so an overlapping
     * call returns at once instead of sending twice.
     */
    public static final AtomicBoolean sendInProgress = new AtomicBoolean(false);

    public static ConnectivityManager connectivityManager;
    public static NetworkWatcher networkCallback;
    public static boolean networkCallbackRegistered;
    /**
     * Tries made for the deposit whose id is in skippedDepositId; the two are reset together when
     * the id changes, a send succeeds or the deposit is skipped.
     */
    public static int attemptCount;
    public static Long skippedDepositId;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final androidx.emoji2.text.NumberedTask autoFiscalizeTask = new androidx.emoji2.text.NumberedTask(1);

    // Guards the network callback state
    public static final Object stateLock = new Object();
    // Guards the send-attempt state (attemptCount, skippedDepositId)
    public static final Object depositLock = new Object();
    public static final HashSet skippedDeposits = new HashSet();

    public static void runAutoFiscalize() {
        if (!canAutoFiscalize()) {
            mainHandler.post(new MaintenanceTask(0));
            return;
        }

        if (!AppUtils.isNetworkOnline()) {
            return;
        }

        // hasExceededAttempts moves the counter to a new target when the next deposit differs, so
        // this fires only when the same deposit is still next after three tries.
        if (hasExceededAttempts()) {
            skipCurrentDeposit("max send attempts");
            if (canAutoFiscalize()) {
                mainHandler.post(new androidx.emoji2.text.NumberedTask(4));
            } else {
                mainHandler.post(new MaintenanceTask(0));
            }
            return;
        }

        // Concurrency guard: only one in-flight send at a time
        if (!sendInProgress.compareAndSet(false, true)) {
            return;
        }

        // Every return below, including those inside the synchronized block, passes through
        // finally, which releases sendInProgress; without that, one early return would block all
        // later sends.
        try {
            Long lockedSendingDepositId;
            synchronized (depositLock) {
                Entity depositToSend = CashDeposit.getNextPendingAutoFiscalizeDeposit(skippedDeposits);
                if (depositToSend == null) {
                    // With no pending deposit, the latest fiscalized deposit that is not in
                    // skippedDeposits is the target, so its tries are still counted; with neither,
                    // the run ends.
                    var lastFiscalizedDeposit = FiscalUtils.findLatestFiscalizedDeposit(skippedDeposits);
                    if (lastFiscalizedDeposit != null) {
                        depositToSend = lastFiscalizedDeposit;
                    } else {
                        return;
                    }
                }

                lockedSendingDepositId = depositToSend.id;
                long depositIdValue = lockedSendingDepositId;

                var currentSkipped = skippedDepositId;
                // Counting restarts when the target changes: if deposit 42 has attemptCount 2 and
                // this run finds deposit 43, skippedDepositId becomes 43 and attemptCount goes 0
                // then 1.
                if (currentSkipped == null || currentSkipped.longValue() != depositIdValue) {
                    skippedDepositId = lockedSendingDepositId;
                    attemptCount = 0;
                }

                if (attemptCount >= MAX_SEND_ATTEMPTS) {
                    return;
                }
                attemptCount = attemptCount + 1;
            }

            // Runs outside depositLock, so the lock is not held during the send; the result's skip
            // count, registered deposits, invoices and first error choose the branch below.
            BatchResult batchResult = FiscalUtils.autoFiscalizeNextDeposit(skippedDeposits);
            int newCount = batchResult.registeredDeposits;
            int newInvoiceCount = batchResult.fiscalizedInvoices;

            if (batchResult.skippedDeposits > 0) {
                skipCurrentDeposit("permanent PU error");
                if (canAutoFiscalize()) {
                    mainHandler.post(new androidx.emoji2.text.NumberedTask(5));
                } else {
                    mainHandler.post(new MaintenanceTask(0));
                }
                return;
            }

            if (newCount > 0 || newInvoiceCount > 0) {
                Log.println(4, TAG, "Auto-fiscalized in background deposits=" + newCount
                        + " invoices=" + newInvoiceCount);

                // Reset state so the next deposit gets fresh attempts
                synchronized (depositLock) {
                    attemptCount = 0;
                    skippedDepositId = null;
                }

                if (canAutoFiscalize()) {
                    mainHandler.post(new androidx.emoji2.text.NumberedTask(6));
                } else {
                    mainHandler.post(new MaintenanceTask(0));
                }
            } else if ((AppException) batchResult.firstError != null) {
                Log.errorWithException(TAG, "Deposit obvimex failed (attempt " + attemptCount + "/" + MAX_SEND_ATTEMPTS + ")", (AppException) batchResult.firstError);
                // Example: deposit 42 fails on three runs in a row, so attemptCount goes 1, 2, 3;
                // only on the third run does this see 3 >= 3, add 42 to skippedDeposits and post
                // the next step if another deposit remains.
                if (hasExceededAttempts()) {
                    skipCurrentDeposit("max send attempts");
                    if (canAutoFiscalize()) {
                        mainHandler.post(new androidx.emoji2.text.NumberedTask(7));
                    } else {
                        Log.println(5, TAG, "Auto-obvimex stopped after 3 failed attempts on remaining deposits; use manual registration");
                        mainHandler.post(new MaintenanceTask(0));
                    }
                }
            }
        } finally {
            sendInProgress.set(false);
        }
    }

    public static void scheduleAutoFiscalize() {
        // Debounce: any pending run is dropped before the new one is posted, so calls less than
        // 500 ms apart collapse into one run 500 ms after the last call.
        mainHandler.removeCallbacks(autoFiscalizeTask);
        mainHandler.postDelayed(autoFiscalizeTask, 500L);
    }

    /**
     * True only for Montenegro with a current site, an open journal and a pending or latest
     * fiscalized deposit outside skippedDeposits; unlike hasExceededAttempts it leaves
     * attemptCount alone.
     */
    public static boolean canAutoFiscalize() {
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            return false;
        }
        if (Site.hasNoSites() || Site.current == null) {
            return false;
        }
        var journal = Journal.getOpenJournal();
        if (journal == null) {
            return false;
        }

        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            return false;
        }

        return CashDeposit.getNextPendingAutoFiscalizeDeposit(skippedDeposits) != null
                || FiscalUtils.findLatestFiscalizedDeposit(skippedDeposits) != null;
    }

    public static void updateNetworkWatcher() {
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            unregisterNetworkCallback();
            return;
        }

        final Runnable networkWatcherInstaller = new androidx.emoji2.text.NumberedTask(3);
        // On the main thread the install work is handed to the application executor, and on any
        // other thread it runs in place; a rejected submission is only logged, so nothing changes
        // on that call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                PantheonRAApplication.executor.execute(networkWatcherInstaller);
            } catch (RejectedExecutionException e) {
                Log.warnWithException(TAG, "Executor rejected deposit network-watcher update", e);
            }
        } else {
            networkWatcherInstaller.run();
        }
    }

    public static void unregisterNetworkCallback() {
        synchronized (stateLock) {
            // Also drops a pending debounced run, so none fires after teardown.
            mainHandler.removeCallbacks(autoFiscalizeTask);
            // Unregisters only when all three fields show a live registration; a failure is logged
            // and the fields are cleared anyway, so the next registration starts clean.
            if (networkCallback != null && connectivityManager != null && networkCallbackRegistered) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (RuntimeException ex) {
                    Log.debugWithException(TAG, "Network callback unregister failed", ex);
                }
            }
            networkCallback = null;
            connectivityManager = null;
            networkCallbackRegistered = false;
        }
    }

    /**
     * Runs the task on the application executor when called from the main thread,
     * otherwise runs it directly.
     */
    public static void submitTask(InvoiceObvimexTask task) {
        final Runnable r = new PrioritizedRunnable(task, 0);
        var currentLooper = Looper.myLooper();
        if (currentLooper == Looper.getMainLooper()) {
            try {
                PantheonRAApplication.executor.execute(r);
            } catch (RejectedExecutionException e) {
                Log.warnWithException(TAG, "Executor rejected deposit auto-fiscalize work", e);
                // If the executor refuses the work, the bare task without its wrapper is posted to
                // the main thread so that it still runs.
                if (task != null) {
                    mainHandler.post(task);
                }
            }
        } else {
            r.run();
        }
    }

    public static void skipCurrentDeposit(String reason) {
        synchronized (depositLock) {
            if (skippedDepositId != null) {
                skippedDeposits.add(skippedDepositId);
                Log.println(5, TAG, "Skipping deposit id=" + skippedDepositId + " (" + reason + "); auto continues with next pending deposit");
            }
            attemptCount = 0;
            skippedDepositId = null;
        }
    }

    public static boolean hasExceededAttempts() {
        synchronized (depositLock) {
            Entity depositToSend = CashDeposit.getNextPendingAutoFiscalizeDeposit(skippedDeposits);
            if (depositToSend == null) {
                depositToSend = FiscalUtils.findLatestFiscalizedDeposit(skippedDeposits);
            }
            if (depositToSend == null) {
                return false;
            }

            var currentDepositId = depositToSend.id;
            long depositIdValue = currentDepositId;
            var currentSkipped = skippedDepositId;
            // Side effect: a different target resets the counter, so a newly targeted deposit
            // never reports as exceeded.
            if (currentSkipped == null || currentSkipped.longValue() != depositIdValue) {
                skippedDepositId = currentDepositId;
                attemptCount = 0;
            }

            return attemptCount >= MAX_SEND_ATTEMPTS;
        }
    }
}
