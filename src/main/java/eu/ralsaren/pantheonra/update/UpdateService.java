/*
 * Keeps one low-priority daemon UpdateThread running, starting it on create and on every non-null
 * start command. Each start command passes the version number from its extras to the thread. On
 * destroy the service asks the thread to stop and waits up to ten seconds. START_STICKY asks the
 * system to restart the service if it is killed.
 */
package eu.ralsaren.pantheonra.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import eu.ralsaren.pantheonra.monitor.Log;

public class UpdateService extends Service {
	// update checking related
	private UpdateThread updateThread;
	private int currentVersion = 0;

	private void startUpdateThread() {
		// A live thread is reused; one that has ended is replaced with a new one.
		if (this.updateThread != null && this.updateThread.isAlive()) {
			Log.debug("UpdateService", "Update thread is already running");
			return;
		}

		Log.debug("UpdateService", "Creating new update thread");
		this.updateThread = new UpdateThread();
		this.updateThread.setName("UpdateThread");
		// A daemon thread does not keep the process alive on its own, and minimum priority keeps
		// it from competing with other work.
		this.updateThread.setDaemon(true);
		this.updateThread.setPriority(Thread.MIN_PRIORITY);
		this.updateThread.start();
	}

	@Override
	public void onCreate() {
		Log.info("UpdateService", "Creating update service");

		// start update thread
		this.startUpdateThread();

		Log.debug("UpdateService", "Created update service");
	}

	@Override
	public void onDestroy() {
		Log.info("UpdateService", "Destroying update service");

		// stop update thread
		if (this.updateThread != null) {
			Log.debug("UpdateService", "Signal stop to update thread");
			this.updateThread.requestStop();

			// wait a little
			try {
				Log.debug("UpdateService", "Wait for update thread to finish");
				// The wait is capped at 10,000 ms; if the thread has not ended by then, onDestroy
				// returns anyway.
				this.updateThread.join(10000);
			} catch (InterruptedException e) {
				// If the wait is interrupted, destruction carries on without waiting any longer.
				Log.debug("UpdateService", "Wait interupted");
			}
		}

		Log.debug("UpdateService", "Destroyed update service");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.info("UpdateService", "Starting update service");

		if (intent == null) {
			Log.debug("UpdateService", "Intent is null, do nothing");
			return Service.START_STICKY;
		}

		// set current version
		currentVersion = intent.getIntExtra("current_version_number", 0);

		// run thread
		this.startUpdateThread();
		if (this.updateThread != null) {
			// The version is passed on each start, including to a thread that was already running;
			// a missing extra gives 0.
			this.updateThread.setCurrentVersion(currentVersion);
		}

		// restart the service if the system kills it
		return Service.START_STICKY;
	}
}
