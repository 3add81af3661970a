/*
 * Runs a sticky service whose startMonitoring does nothing, so neither creation nor a start
 * command launches a monitor thread. onDestroy stops a thread only if the shared static field has
 * been set.
 */
package eu.ralsaren.pantheonra.monitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MonitorService extends Service {
	/**
	 * Static, so it is shared by every instance of the service; onDestroy signals the thread to
	 * stop and then clears the field.
	 */
	private static MonitorThread monitorThread;

	/**
	 * Does nothing; monitoring is disabled.
	 */
	public static void startMonitoring(boolean restart) {
	}

	@Override
	public void onCreate() {
		Log.info("MonitorService", "Creating monitor service");
		startMonitoring(false);

		Log.debug("MonitorService", "Created monitor service");
	}

	@Override
	public void onDestroy() {
		Log.info("MonitorService", "Destroying monitor service");

		// stop thread
		if (monitorThread != null) {
			Log.debug("MonitorService", "Signal stop to monitor thread");
			monitorThread.requestStop();
			// Cleared after the stop request, so a later destroy does not signal the same thread
			// again.
			monitorThread = null;
		}

		Log.debug("MonitorService", "Destroyed monitor service");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.info("MonitorService", "Starting monitor service");

		// With START_STICKY, a restart after the system kills the service can deliver a null
		// intent.
		if (intent == null) {
			Log.debug("MonitorService", "Intent is null, do nothing");
			return android.app.Service.START_STICKY;
		}

		startMonitoring(false);

		// restart the service if the system kills it
		return android.app.Service.START_STICKY;
	}
}
