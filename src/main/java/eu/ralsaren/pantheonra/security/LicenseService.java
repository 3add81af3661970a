/*
 * Checks the license on a background thread and gets the result back as a LicenseEvent, which
 * EventBus delivers on the main thread. The checking flag blocks overlapping checks until that
 * event arrives. lastCheckTime limits unforced checks to one per five minutes, while the forced
 * action skips that limit. Backup servers and DEMO licenses are never checked.
 */
package eu.ralsaren.pantheonra.security;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import eu.ralsaren.pantheonra.AppSession;
import eu.ralsaren.pantheonra.BackupSettings;
import eu.ralsaren.pantheonra.cloud.CloudRequest;
import eu.ralsaren.pantheonra.util.LicenseUtils;

import licensing.LicenseType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LicenseService extends Service {
	/**
	 * Set on the main thread in checkLicense and cleared on the main thread by the event handler,
	 * so no locking is needed.
	 */
	private boolean checking = false;
	private long lastCheckTime = 0;

	/**
	 * One runnable, built with this service, is reused for every check.
	 */
	private Runnable checkTask = new LicenseCheckTask(this);

	public static void startLicenseCheck(Context context) {
		Intent intent = new Intent(context, LicenseService.class);
		intent.setAction("eu.ralsaren.pantheonra.security.action.CHECK_LICENSE");
		context.startService(intent);
	}

	public static void startForcedLicenseCheck(Context context) {
		Intent intent = new Intent(context, LicenseService.class);
		intent.setAction("eu.ralsaren.pantheonra.security.action.CHECK_LICENSE_FORCED");
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(LicenseEvent event) {
		// The license is applied only when it is present, a session is active and the cloud is
		// available; otherwise it is dropped.
		if (event != null && event.license != null && AppSession.isActive() && CloudRequest.isAvailable())
			LicenseUtils.handleLicenseCheckResponse(event.license);

		// Reset in every case, so a dropped or null result still allows the next check.
		checking = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("eu.ralsaren.pantheonra.security.action.CHECK_LICENSE".equals(action)) {
				checkLicense(false);
			} else if ("eu.ralsaren.pantheonra.security.action.CHECK_LICENSE_FORCED".equals(action)) {
				checkLicense(true);
			}
		}

		// Unknown actions and null intents only get the default start behaviour.
		return super.onStartCommand(intent, flags, startId);
	}

	private void checkLicense(boolean force) {
		// don't check if it's backup server
		if (BackupSettings.isBackupServer()) return;

		if (checking) return;

		LicenseType licenseType = com.bumptech.glide.QueryHelpers.Q();
		// Checks stop here when the returned license type is DEMO.
		if (licenseType == LicenseType.DEMO) return;

		// don't check if validity period (difference between now and last check) is too small
		if (!force &&
				SystemClock.elapsedRealtime() <= lastCheckTime + 5 * 60 * 1000)
			return;

		// Stamped before the thread starts, so the window counts from the start of the check. With
		// a last check at 1,000,000 ms, an unforced call at 1,200,000 is skipped (not past
		// 1,300,000), and one at 1,300,001 goes ahead.
		lastCheckTime = SystemClock.elapsedRealtime();
		checking = true;

		new Thread(checkTask).start();
	}

	/**
	 * Carries the license string from the check thread to onEventMainThread; a null license is
	 * ignored there.
	 */
	public static class LicenseEvent {
		public LicenseEvent(String license) {
			this.license = license;
		}
		public String license;
	}
}
