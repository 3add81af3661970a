package eu.ralsaren.pantheonra.security;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.printer.CommandBuilder;

import app.core.AppException;
import app.core.Site;

import app.util.AppUtils;

import com.bumptech.glide.AppHelpers;
import com.bumptech.glide.QueryHelpers;

import licensing.LicenseType;

import eu.ralsaren.pantheonra.monitor.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * Periodic worker that re-validates the current license.
 */
public class LicenseCheckWorker extends Worker {

	public LicenseCheckWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	@Override
	public final Result doWork() {
		Context context = getApplicationContext();

		// Retry later unless enough memory is available
		if (!AppUtils.hasEnoughMemory(context, 0x800000L, 0.02f, "LicenseCheckWorker")) {
			return Result.retry();
		}

		// Skip entirely if no sites are configured yet
		if (!Site.hasNoSites()) {

			// Demo sessions do not require license validation
			if (QueryHelpers.Q() != LicenseType.DEMO) {

				try {
					// Checks the license; throws AppException on failure
					AppHelpers.h();

					EventBus.getDefault().post(new CommandBuilder(23));

				} catch (AppException ae) {
					// A failed check is only logged and still ends in success, so it is not
					// retried until the next scheduled run.
					Log.debugWithException("LicenseCheckWorker", ae.getMessage(), ae);

					EventBus.getDefault().post(new CommandBuilder(23));
				}

			}

		}

		return Result.success();
	}
}
