/*
 * Closes the day's journal automatically as a WorkManager job, but only for Montenegro installs
 * that have at least one site. It calls SyraTraHelper.closeDay and uses the flags on the returned
 * PrintOptions to pick a log message, a toast and a Result. Every outcome except the initial skip
 * calls AutoCloseJournalScheduler.schedule again. Toasts are posted to the main looper because
 * doWork runs on a background thread.
 */
package eu.ralsaren.pantheonra.view.journal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.config.FiscalConfig;

import app.core.Site;

import app.syratra.SyraTraHelper;

import app.enums.Country2;

import app.fiscal2.PrintOptions;

import journal.AutoCloseJournalScheduler;

import journal.ToastMessageTask;

import si.a1.blagajna.R;

/**
 * Implements WorkManager-based worker for automatic journal closing.
 */
public class AutoCloseJournalWorker extends Worker {

    private static final String TAG = "AutoCloseJournalWorker";

    public AutoCloseJournalWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params
    ) {
        super(context, params);
    }

    @NonNull
    @Override
    public final Result doWork() {
        Log.i(TAG, "Starting ME auto close journal worker");
        eu.ralsaren.pantheonra.monitor.Log.log(4, "AutoCloseJournalWorker", "Starting ME auto close journal worker");

        try {
            // This early success path does not call schedule, unlike every other outcome below.
            if (FiscalConfig.getCountry() != Country2.MONTENEGRO || Site.hasNoSites()) {
                Log.i(TAG, "Skip worker: not ME or needs registration");
                return Result.success();
            }

            PrintOptions printOptions = SyraTraHelper.closeDay(null, false, true);

            // The sent and printed flags are checked before fiscalized, so a result with either
            // one set ends here even if fiscalized is also true.
            if (printOptions.sent || printOptions.printed) {
                Log.i(TAG, "No journal to auto-close");
                eu.ralsaren.pantheonra.monitor.Log.log(4, "AutoCloseJournalWorker", "No journal to auto-close");
                AutoCloseJournalScheduler.schedule(getApplicationContext());
                return Result.success();
            }

            // When fiscalized is set, an exception in settings is only logged as a warning; the
            // run still counts as a success and shows the success toast.
            if (printOptions.fiscalized) {
                if (printOptions.settings != null) {
                    Log.w(TAG, "Nightly auto close finished with fiscal errors: "
                            + printOptions.settings.getMessage());
                    eu.ralsaren.pantheonra.monitor.Log.warnWithException("AutoCloseJournalWorker",
                            "Nightly auto close finished with fiscal errors",
                            printOptions.settings);
                }
                Log.i(TAG, "Successfully auto-closed journal");
                eu.ralsaren.pantheonra.monitor.Log.log(4, "AutoCloseJournalWorker", "Successfully auto-closed journal");
                showToast(R.string.toast_auto_closed_journal);
                AutoCloseJournalScheduler.schedule(getApplicationContext());
                return Result.success();
            } else {
                // Failed to close - retry when an error is reported
                if (printOptions.settings != null) {
                    String errorMsg = printOptions.settings.getMessage();
                    Log.e(TAG, "Nightly auto close failed: " + errorMsg);
                    eu.ralsaren.pantheonra.monitor.Log.error("AutoCloseJournalWorker", "Nightly auto close failed: " + errorMsg);
                    showToast(R.string.toast_failed_auto_closed_journal);
                    AutoCloseJournalScheduler.schedule(getApplicationContext());
                    // Schedule has already been called before retry is returned, so this outcome
                    // both re-arms the scheduler and asks WorkManager to rerun this work.
                    return Result.retry();
                }
                // A result that is not fiscalized and carries no error is still treated as a
                // success and rescheduled.
                AutoCloseJournalScheduler.schedule(getApplicationContext());
                return Result.success();
            }
        } catch (Exception e) {
            eu.ralsaren.pantheonra.monitor.Log.errorWithException(TAG, "Error in auto close journal worker", e);
            try {
                // A failure to schedule is swallowed here, so the toast and the failure result are
                // still delivered.
                AutoCloseJournalScheduler.schedule(getApplicationContext());
            } catch (Exception ignored) {
            }
            showToast(R.string.toast_failed_auto_closed_journal);
            return Result.failure();
        }
    }

    /**
     * Worker threads cannot show toasts directly, so a ToastMessageTask carrying the string
     * resource id msg is posted to a Handler on the main looper.
     */
    public static void showToast(final int msg) {
        new Handler(Looper.getMainLooper()).post(new ToastMessageTask(msg));
    }
}
