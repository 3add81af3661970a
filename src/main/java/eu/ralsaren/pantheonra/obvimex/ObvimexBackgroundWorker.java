package eu.ralsaren.pantheonra.obvimex;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.Site;

import app.config.FiscalConfig;

import app.fiscal4.ObvimexScheduler;

/**
 * WorkManager worker that sends a broadcast to {@link ObvimexBroadcastReceiver}
 * (which fiscalizes eligible invoices) and then reschedules the next run via
 * {@link ObvimexScheduler#scheduleAutoObvimex}.
 */
public class ObvimexBackgroundWorker extends Worker {

    public ObvimexBackgroundWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public final Result doWork() {
        try {
            // Skip immediately (and cancel the schedule) when fiscal is off, auto-fiscal
            // is off, or nothing is registered.
            if (!FiscalConfig.isFiscalEnabled()
                    || !FiscalConfig.isFiscalAutoBackground()
                    || Site.hasNoSites()) {
                Log.log(4, "ObvimexBackgroundWorker",
                        "Skip auto obvimex: fiskal inactive, auto off, or unregistered");
                // This branch returns before the reschedule below, so while obvimex is
                // disabled the chain stops until something schedules it again.
                ObvimexScheduler.cancelAutoObvimex(getApplicationContext());
                return Result.success();
            }

            Intent intent = new Intent(getApplicationContext(), ObvimexBroadcastReceiver.class);
            getApplicationContext().sendBroadcast(intent);
        } catch (Exception e) {
            // A failed trigger is only logged. Execution still falls through to the reschedule, so
            // one failure does not end the periodic chain.
            Log.errorWithException("ObvimexBackgroundWorker", "Failed to trigger background obvimex", e);
        }

        // Reschedule the next run; if this fails we still return success.
        try {
            ObvimexScheduler.scheduleAutoObvimex(getApplicationContext(), false);
        } catch (Exception e) {
            Log.errorWithException("ObvimexBackgroundWorker", "Failed to reschedule auto obvimex", e);
        }

        // Always reports success, so WorkManager never retries this work. The next run comes only
        // from the reschedule above.
        return Result.success();
    }
}
