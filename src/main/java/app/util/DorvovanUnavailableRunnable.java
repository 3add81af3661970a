/*
 * Tells the user that the Dorvovan scanner is not available, then calls ensureCameraPermission on
 * the scanner held in holder.secondary. The two mode branches do the same thing.
 */
package app.util;

import android.widget.Toast;

import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;

import app.holder.TypedHolder2;

import si.a1.blagajna.R;

/**
 * Runnable that displays the messaging informing the user that Dorvovan scanner is not available.
 *
 */
public final class DorvovanUnavailableRunnable implements Runnable {

	public final int mode;
	public final TypedHolder2 holder;

	public DorvovanUnavailableRunnable(TypedHolder2 holder, int mode) {
		this.mode = mode;
		this.holder = holder;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0 -> {
				// holder.secondary must be a BarcodeScannerStarter; any other type throws
				// ClassCastException here.
				BarcodeScannerStarter scanner = (BarcodeScannerStarter) holder.secondary;

				Toast.makeText(scanner, R.string.toast_dorvovan_scanner_not_available, Toast.LENGTH_LONG).show();

				scanner.ensureCameraPermission();
			}
			default -> {
				BarcodeScannerStarter scanner = (BarcodeScannerStarter) holder.secondary;

				Toast.makeText(scanner, R.string.toast_dorvovan_scanner_not_available, Toast.LENGTH_LONG).show();

				scanner.ensureCameraPermission();
			}
		}
	}
}
