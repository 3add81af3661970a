/*
 * Ties the camera source to the life of the preview surface: it starts the source when the surface
 * is created and stops it when the surface is destroyed. The scanner's previewActive flag records
 * whether the source is running.
 */
package app.util;

import android.view.SurfaceHolder;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;

import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;

import java.io.IOException;

import si.a1.blagajna.R;

public final class CameraSurfaceCallback implements SurfaceHolder.Callback {

	public final BarcodeScannerStarter scanner;

	public CameraSurfaceCallback(final BarcodeScannerStarter scanner) {
		this.scanner = scanner;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Do nothing
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		BarcodeScannerStarter scanner = this.scanner;
		// Skips the start when a preview is already running or there is no camera source, so the
		// same source is not started twice.
		if (!scanner.previewActive && scanner.cameraSource != null) {
			try {
				// Starting source
				scanner.cameraSource.start(holder);
				scanner.previewActive = true;

			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(scanner, R.string.toast_camera_connection_error, Toast.LENGTH_LONG)
						.show();

				// The scanner cannot work without a camera, so it is closed after the toast.
				scanner.finish();

			} catch (RuntimeException e) {
				// An IOException is printed, and like a runtime failure it shows a toast and
				// closes the scanner.
				Toast.makeText(scanner, R.string.toast_camera_connection_error, Toast.LENGTH_LONG)
						.show();

				scanner.finish();
			}
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		BarcodeScannerStarter scanner = this.scanner;

		CameraSource source = scanner.cameraSource;

		if (source != null) {
			try {
				// Any failure while stopping is ignored, and previewActive is still cleared, so
				// the next surfaceCreated can start the source again.
				source.stop();
			} catch (Exception e) {
				// Do nothing
			}
			scanner.previewActive = false;
		}
	}
}
