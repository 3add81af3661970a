/*
 * Shows a short toast from the scanner's application context, with the text chosen by mode: 0 for
 * timeout, 1 for customer exit, anything else for failure.
 */
package app.util;

import android.widget.Toast;

import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;

import app.holder.TypedHolder;
import app.holder.TypedHolder2;

import si.a1.blagajna.R;

/**
 * Runnable used for displaying the scanner's toast messages; {@code mode} selects the message.
 *
 */
public final class ScannerToastRunnable implements Runnable {

	public final int mode;
	public final TypedHolder holder;

	public ScannerToastRunnable(TypedHolder holder, int mode) {
		this.mode = mode;
		this.holder = holder;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0 -> {
				// holder.payload must be a TypedHolder2 whose secondary is the
				// BarcodeScannerStarter; any other type throws ClassCastException.
				TypedHolder2 data = (TypedHolder2) holder.payload;
				Toast.makeText(((BarcodeScannerStarter) data.secondary).getApplicationContext(), ((BarcodeScannerStarter) data.secondary).getString(R.string.toast_scanner_timeout), Toast.LENGTH_SHORT).show();
			}
			case 1 -> {
				TypedHolder2 data = (TypedHolder2) holder.payload;
				Toast.makeText(((BarcodeScannerStarter) data.secondary).getApplicationContext(), ((BarcodeScannerStarter) data.secondary).getString(R.string.toast_scanner_customer_exit), Toast.LENGTH_SHORT).show();
			}
			default -> {
				TypedHolder2 data = (TypedHolder2) holder.payload;
				Toast.makeText(((BarcodeScannerStarter) data.secondary).getApplicationContext(), ((BarcodeScannerStarter) data.secondary).getString(R.string.toast_scanner_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
