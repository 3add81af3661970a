package eu.ralsaren.pantheonra.update;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.update.UpdateChecker;

/**
 * Periodic worker that checks for application updates.
 * Checks the {@code use_update_service} user preference first;
 * if disabled the check is skipped immediately.
 */
public class UpdateWorker extends Worker {

	public UpdateWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	@Override
	public final Result doWork() {
		SharedPreferences preferences = PantheonRAApplication.getPrefs();

		// The preference defaults to false, so the updater stays off until the user enables it.
		if (!preferences.getBoolean("use_update_service", false)) {
			Log.log(3, "UpdateWorker", "Online updater disabled, skipping check");
			// A skipped check reports success so WorkManager does not retry it.
			return Result.success();
		}

		try {
			UpdateChecker.checkForUpdate();
		} catch (Exception e) {
			Log.warnWithException("UpdateWorker", "Update check failed", e);
			// Any failure, not only network errors, asks WorkManager to retry with its backoff.
			return Result.retry();
		}

		return Result.success();
	}
}
