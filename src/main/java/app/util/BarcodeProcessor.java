/*
 * Takes detections from a vision detector and passes the display value of the first barcode to a
 * ResultRunnable on the scanner's UI thread. That runnable sets the value as the activity result
 * and finishes the scanner.
 */
package app.util;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;

/**
 * Class for barcode processing.
 *
 */
public final class BarcodeProcessor implements Detector.Processor {

	public final BarcodeScannerStarter scanner;

	public BarcodeProcessor(BarcodeScannerStarter owner)
	{
		scanner = owner;
	}

	@Override
	public final void receiveDetections(Detector.Detections detections) {
		SparseArray<?> codes = detections.getDetectedItems();

		// An empty frame does nothing, so detection continues until a barcode appears.
		if (codes.size() != 0) {
			// Take just the first barcode
			Barcode barcode = (Barcode) codes.valueAt(0);

			ResultRunnable r = new ResultRunnable(this, barcode.displayValue);
			scanner.runOnUiThread(r);
		}
	}

	@Override
	public final void release() {
		// Not implemented
	}
}
