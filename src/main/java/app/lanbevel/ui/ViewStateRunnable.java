/*
 * Executor-side Runnable that reads fixed-year fiscal settings and posts a UI update through the
 * view model's handler. Kind 0 posts a ControlsEnabler that locks or unlocks the global counter
 * controls depending on whether data exists. Any other kind posts a ViewRefresher with the stored
 * start value and the same flag.
 */
package app.lanbevel.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.config.FiscalConfig;
import app.receiver.FinishInvoiceViewModel;

public final class ViewStateRunnable implements Runnable {
	public final FinishInvoiceViewModel presenter;
	public final View view;
	public final Activity activity;
	/**
	 * 0 posts the control lock; any other value posts the field refresh.
	 */
	public final int kind;

	@Override
	public final void run() {
		switch (kind) {
			case 0:


				// The flag is read here, off the handler, and only the posted ControlsEnabler
				// touches views.
				boolean hasFiscalYearData = FiscalConfig.hasFiscalYearData(2026);
				FinishInvoiceViewModel finishInvoiceViewModel = presenter;
				((Handler) finishInvoiceViewModel.helper).post(new ControlsEnabler(finishInvoiceViewModel, view, activity, hasFiscalYearData));
				return;

			default:


				Long lanbeVelStart = FiscalConfig.getLanbeVelStart(2026);
				boolean hasFiscalYearData_ = FiscalConfig.hasFiscalYearData(2026);
				FinishInvoiceViewModel finishInvoiceViewModel_ = presenter;
				((Handler) finishInvoiceViewModel_.helper).post(new ViewRefresher(finishInvoiceViewModel_, view, activity, lanbeVelStart, hasFiscalYearData_));
		}
	}

	public ViewStateRunnable(FinishInvoiceViewModel finishInvoiceViewModel, View view, FragmentActivity activity, int kind) {
		this.kind = kind;
		this.presenter = finishInvoiceViewModel;
		this.view = view;
		this.activity = activity;
	}
}
