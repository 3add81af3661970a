/*
 * Posted with a delay when a batch that is not in auto mode ends. It hides the progress bar, the
 * stop button and the status text. The isAdded and view checks skip all of this if the fragment
 * was detached or its view destroyed in the meantime.
 */
package eu.ralsaren.pantheonra.view.bill;

import android.view.View;

import app.util.ViewUtil;

import si.a1.blagajna.R;

public final class HideProgressRunnable implements Runnable {
	public final BillFiscalizeActivity.BillFiscalizeFragment viewFragment;

	public HideProgressRunnable(BillFiscalizeActivity.BillFiscalizeFragment viewFragment) {
		this.viewFragment = viewFragment;
	}

	@Override
	public void run() {
		if (viewFragment.isAdded() && viewFragment.getView() != null) {
			ViewUtil.setViewVisibility(viewFragment.getView(), R.id.progressBar, View.GONE);
			ViewUtil.setViewVisibility(viewFragment.getView(), R.id.buttonStop, View.GONE);
			ViewUtil.setViewVisibility(viewFragment.getView(), R.id.textCurrentStatus, View.GONE);
		}
	}
}
