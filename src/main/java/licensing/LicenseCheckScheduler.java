/*
 * Queues a one-time LicenseCheckWorker that needs a connected network, under the unique name
 * "license_check" through AppUtils.enqueueIfChanged. KEEP leaves an existing queued request with
 * that name in place.
 */
package licensing;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.LicenseCheckWorker;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

public abstract class LicenseCheckScheduler {

    public static void schedule(AppCompatActivity activity) {
        int result = AppUtils.enqueueIfChanged(activity,
                "license_check",
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(LicenseCheckWorker.class)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .build(),
                "LicenseCheckWorker",
                "license_check_normal",
                300_000L);
        // Only results 3 and 4 are logged, at different levels; every other result passes
        // silently.
        if (result == 3) {
            Log.log(5, "LicenseCheckScheduler", "License check skipped: WorkManager not ready");
        } else if (result == 4) {
            Log.error("LicenseCheckScheduler", "License check enqueue failed");
        }
    }

}
