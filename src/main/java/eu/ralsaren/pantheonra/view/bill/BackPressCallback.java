/*
 * Stops a running fiscalize batch on back press by setting the fragment's stopRequested flag. It
 * then disables itself and re-dispatches the press, so the dispatcher's next handler or default
 * behaviour runs.
 */
package eu.ralsaren.pantheonra.view.bill;

import androidx.activity.OnBackPressedCallback;

import si.a1.blagajna.R;

public final class BackPressCallback extends OnBackPressedCallback {

	public final BillFiscalizeActivity activity;

	public BackPressCallback(BillFiscalizeActivity activity) {
		super(true);
		this.activity = activity;
	}

	@Override
	public void handleOnBackPressed() {
		BillFiscalizeActivity.BillFiscalizeFragment fragment =
			(BillFiscalizeActivity.BillFiscalizeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (fragment != null) fragment.stopRequested = true;
		// Disabling comes first, because the re-dispatched press would otherwise reach this
		// callback again and loop.
		setEnabled(false);
		activity.getOnBackPressedDispatcher().onBackPressed();
	}
}
