/*
 * Schedules a one-shot background job that closes the journal at 23:55 local time. It does so only
 * for Montenegro and only when at least one site exists. The delay runs from now to the next
 * 23:55, and the work needs a network connection. The request is enqueued under a unique name with
 * REPLACE, so a later call replaces any pending request instead of adding a second one. The
 * outcome is logged to both the app monitor log and logcat.
 */
package journal;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import app.config.FiscalConfig;
import app.core.Site;
import app.enums.Country2;
import app.util.AppUtils;

import eu.ralsaren.pantheonra.view.journal.AutoCloseJournalWorker;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public abstract class AutoCloseJournalScheduler {

    private static final String TAG = "AutoCloseJournalScheduler";

    private static final String TAG_WORK = "me_auto_close_journal";

    private static final int CLOSE_HOUR = 23;
    private static final int CLOSE_MINUTE = 55;

    public static void schedule(Context context) {
        if (context == null) {
            return;
        }

        // only Montenegro country support auto close journal. other country will return
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            Log.i(TAG, "Skip schedule: country is not ME");
            return;
        }

        // not allowed to schedule while the site still needs registration
        if (Site.hasNoSites()) {
            Log.i(TAG, "Skip schedule: site needs registration");
            return;
        }

        Context appContext = context.getApplicationContext();
        Calendar now = Calendar.getInstance();
        Calendar nextClose = (Calendar) now.clone();
        nextClose.set(Calendar.HOUR_OF_DAY, CLOSE_HOUR);
        nextClose.set(Calendar.MINUTE, CLOSE_MINUTE);
        nextClose.set(Calendar.SECOND, 0);
        nextClose.set(Calendar.MILLISECOND, 0);

        // If 23:55 today is now or already past, the target moves to tomorrow. At 23:58 the delay
        // becomes 23 h 57 min, while at 22:00 it is 115 min.
        if (!nextClose.after(now)) {
            nextClose.add(Calendar.DAY_OF_MONTH, 1);
        }

        long delayInMillis = nextClose.getTimeInMillis() - now.getTimeInMillis();
        // After the roll-forward the raw delay is always positive, so this only raises sub-minute
        // values. At 23:54:30, for example, the 30 s delay becomes 60 s.
        delayInMillis = Math.max(DateUtils.MINUTE_IN_MILLIS, delayInMillis);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(AutoCloseJournalWorker.class)
                .setInitialDelay(delayInMillis, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .addTag(TAG_WORK)
                .build();

        int result = AppUtils.enqueueOneTimeWork(
                appContext,
                TAG_WORK,
                ExistingWorkPolicy.REPLACE,
                workRequest,
                TAG
        );

        // A return of 1 counts as a successful enqueue, and any other value is logged as a
        // failure.
        if (result == 1) {
            // Minutes are truncated by integer division, so a delay of 119.9 minutes is reported
            // as 119.
            String info = "Scheduled ME auto close in " + (delayInMillis / DateUtils.MINUTE_IN_MILLIS)
                    + " min (target " + CLOSE_HOUR + ":" + String.format("%02d", CLOSE_MINUTE) + ")";
            eu.ralsaren.pantheonra.monitor.Log.log(Log.INFO, TAG, info);
            Log.i(TAG, info);
        } else {
            eu.ralsaren.pantheonra.monitor.Log.error(TAG, "ME auto close schedule failed");
            Log.e(TAG, "ME auto close schedule failed");
        }
    }
}
