/*
 * A handler-side Runnable that passes a stored start value and a has-data flag to the view model's
 * bindLanbeVelField, but only while the root view exists and the activity is not finishing.
 */
package app.lanbevel.ui;

import android.app.Activity;
import android.view.View;

import app.receiver.FinishInvoiceViewModel;

public final class ViewRefresher implements Runnable {
	public final FinishInvoiceViewModel presenter;
	public final View view;
	public final Activity activity;
	/**
	 * Passed on to bindLanbeVelField as read, null included.
	 */
	public final Long startNumber;
	public final boolean enabled;

	@Override
	public final void run() {
		View root = view;
		if ((root != null) && (activity != null) && !activity.isFinishing()) presenter.bindLanbeVelField(root, startNumber, enabled);
	}

	public ViewRefresher(FinishInvoiceViewModel finishInvoiceViewModel, View view, Activity activity, Long startNumber, boolean enabled) {
		this.presenter = finishInvoiceViewModel;
		this.view = view;
		this.activity = activity;
		this.startNumber = startNumber;
		this.enabled = enabled;
	}
}
