/*
 * Starts a PIN change on a new background thread when an intent with the change-PIN action
 * arrives, and handles the outcome later, when a PinChangeEvent posted on the default EventBus
 * finds no other subscriber and comes back wrapped in a NoSubscriberEvent. The service registers
 * on the bus in onCreate and unregisters in onDestroy, so results posted after it is destroyed are
 * not handled here. On success the hashed PIN is saved to the user record before the confirmation
 * dialog appears.
 */
package eu.ralsaren.pantheonra.cloud.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.pin.PinChangeEvent;

import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.util.DateUtil;
import eu.ralsaren.pantheonra.util.MessageDialogs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

import si.a1.blagajna.R;

/**
 * A service for running small tasks, like PIN change
 */
public class SmallTaskService extends Service {
	/**
	 * Set to true just before a PIN change thread starts; volatile so that writes made on one
	 * thread are seen by readers on other threads.
	 */
	public static volatile boolean pinChangeRunning = false;

	/**
	 * The PIN and user UID travel as intent extras, and onStartCommand reads them back with the
	 * same keys.
	 */
	public static void startPinChange(Context context, String userUid, String pin) {
		Intent intent = new Intent(context, SmallTaskService.class);
		intent.setAction("eu.ralsaren.pantheonra.cloud.action.CHANGE_PIN");
		intent.putExtra("eu.ralsaren.pantheonra.cloud.extra.PIN", pin);
		intent.putExtra("eu.ralsaren.pantheonra.cloud.extra.USER_UID", userUid);
		context.startService(intent);
	}


	// receives events that had no other subscriber
	@Subscribe
	public void handleUnsuccessfulEvent(NoSubscriberEvent event) {
		Object message = event.originalEvent;
		// Only PinChangeEvent is handled; any other unhandled event is ignored.
		if (message instanceof PinChangeEvent) showPinChangeResult((PinChangeEvent) message);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so the service can only be used through startService.
		throw new UnsupportedOperationException("This does not bind");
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "eu.ralsaren.pantheonra.cloud.action.CHANGE_PIN".equals(intent.getAction())) {
			String userUid = intent.getStringExtra("eu.ralsaren.pantheonra.cloud.extra.USER_UID");
			String pin = intent.getStringExtra("eu.ralsaren.pantheonra.cloud.extra.PIN");

			pinChangeRunning = true;
			// Each request gets its own thread, and its result comes back through EventBus rather
			// than a return value.
			new Thread(new PinChangeTask(userUid, pin)).start();

			// if service is terminated, there is no point in resending the task
			return Service.START_NOT_STICKY;
		}

		// A null intent or any other action falls through to the default start behaviour.
		return super.onStartCommand(intent, flags, startId);
	}

	private void showPinChangeResult(PinChangeEvent event) {
		if (!event.success) {
			MessageDialogs.showError(getString(R.string.label_pantheon_user),
					getString(R.string.label_pin_change_error, DateUtil.toText(event.error)));
		} else {
			// write to database
			User request = new User().get(event.userId);
			// Only the hashed PIN from the event is written, and it is saved before the success
			// message is shown.
			request.setPinHashed(event.pinHashed);
			request.save();

			// show confirmation
			MessageDialogs.showMessage(getString(R.string.label_pantheon_user),
					getString(R.string.label_pin_changed));
		}
	}
}
