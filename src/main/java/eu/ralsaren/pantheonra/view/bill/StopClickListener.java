package eu.ralsaren.pantheonra.view.bill;

import android.view.View;

/**
 * Sets the fragment's stopRequested flag, which fiscalizeNext checks before it starts the next
 * invoice, so the invoice in progress still finishes.
 */
public final class StopClickListener implements View.OnClickListener {

	public final BillFiscalizeActivity.BillFiscalizeFragment viewFragment;

	public StopClickListener(BillFiscalizeActivity.BillFiscalizeFragment viewFragment) {
		this.viewFragment = viewFragment;
	}

	@Override
	public void onClick(View v) {
		viewFragment.stopRequested = true;
	}
}
