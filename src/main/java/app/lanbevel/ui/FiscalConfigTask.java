/*
 * Background job with two modes, fixed by the constructor. Mode 0 reads fiscal settings for a
 * FiscalSettingsPanel into a FiscalConfigSnapshot, resetting FiscalBase first when commit is set,
 * and posts the result to the main thread as TaskRunnable 11. Any other mode saves the invoice of
 * an InvoiceDataFragment and then posts DelayedRunnable 16. The type of target must match the
 * mode, or the cast fails.
 */
package app.lanbevel.ui;

import android.view.View;

import eu.ralsaren.pantheonra.entity.Invoice;

import app.background.TaskRunnable;
import app.config.ConfigStore;
import app.crypto.FiscalBase;
import app.fiscal2.FiscalManager;
import app.invoice.InvoiceDataFragment;
import app.tasks.DelayedRunnable;
import app.util.ViewUtil;

import si.a1.blagajna.R;

public final class FiscalConfigTask implements Runnable {

	public final Object target;

	public final boolean commit;

	public final int mode;
	public final int index;

	public FiscalConfigTask(Object target, boolean commit, int index, int mode) {
		this.mode = mode;
		this.target = target;
		this.commit = commit;
		this.index = index;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				FiscalSettingsPanel panel = (FiscalSettingsPanel) target;
				FiscalConfigSnapshot payload = new FiscalConfigSnapshot();

				try {
					View rootView = panel.rootView;
					// With no bound view nothing is read, and every snapshot field keeps its
					// default.
					if (rootView != null) {
						FiscalManager manager = new FiscalManager();
						payload.enabled = manager.isFiscalEnabled();
						payload.password = ViewUtil.getViewText(rootView, R.id.password);

						if (commit) {
							//Reset FiscalBase on commit
							FiscalBase.reset();
						}

						// Authentication, mode and proxy settings are read only when obvimex
						// is enabled.
						if (payload.enabled) {
							// The password is checked only when obvimex is enabled; otherwise
							// authenticated, ready and overProxy stay false and keystore stays
							// null.
							payload.authenticated = manager.validatePassword(payload.password);
							payload.ready = manager.provider.isDemoMode();

							payload.overProxy = ConfigStore.getBoolean("fiskal_over_proxy");
							payload.keystore = ConfigStore.getString("fiskal_keystore");
						}
					}
				} catch (Exception e) {
					// values not read stay at their defaults
				}

				// The snapshot is posted even after an exception, carrying whatever fields were
				// set before it.
				panel.executor.postToMain(new TaskRunnable(11, this, payload));
				break;
			default:
				InvoiceDataFragment fragment = (InvoiceDataFragment) target;
				Invoice invoice = fragment.invoice;

				if (commit) {
					invoice.save();
				} else {
					invoice.saveAndCommit();
				}

				// Completion code 16 is posted to the main thread only after the save call
				// returns.
				fragment.executor.postToMain(new DelayedRunnable(this, 16));
				break;
		}
	}
}
