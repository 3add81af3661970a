package app.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Runnable that returns the scanned barcode as the scanner's result and finishes the scanner.
 *
 */
public final class ResultRunnable implements Runnable {

	public final BarcodeProcessor owner;
	public final String barcode;

	public ResultRunnable(BarcodeProcessor owner, String barcode)
	{
		this.owner 		= owner;
		this.barcode	= barcode;
	}

	@Override
	public void run() {
		// Returns RESULT_OK with the code under "SCANNED_BARCODE"; it is posted through
		// runOnUiThread.
		Intent intent = new Intent();
		intent.putExtra("SCANNED_BARCODE", barcode);

		Activity scanner = owner.scanner;
		scanner.setResult(Activity.RESULT_OK, intent);
		scanner.finish();
	}
}
