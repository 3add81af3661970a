package eu.ralsaren.pantheonra.util;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.holder.TypedHolder2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.widget.Toast;

import com.bumptech.glide.AppHelpers;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerCfgEntity;

import eu.ralsaren.pantheonra.PantheonRAApplication;


import app.util.CameraSurfaceCallback;
import app.util.BarcodeProcessor;

import app.config.FiscalConfig;

import app.enums.FiscalDevice;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import si.a1.blagajna.R;

/**
 * Activity that displays a barcode/QR-code scanner.
 * Supports two scanner back-ends:
 * <ul>
 *   <li>The Dorvovan SDK scanner (Dorvovan POS terminals)</li>
 *   <li>The Google Play Services CameraSource-based scanner (generic devices)</li>
 * </ul>
 * The Dorvovan scanner is used when the configured fiscal device is Dorvovan.
 */
public class BarcodeScannerStarter extends AppCompatActivity {

	/**
	 * Must match the code checked in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 201;
	/**
	 * In the Play Services barcode API, format 0 means all formats.
	 */
	public static final int MODE_SCAN_1D_2D_AND_QR = 0;

	public DeviceEngine deviceEngine;
	public CameraSource cameraSource;
	public BarcodeDetector barcodeDetector;
	public boolean previewActive;
	public SurfaceView surfaceView;

	@Override
	public final void attachBaseContext(Context newBase) {
		super.attachBaseContext(AppHelpers.T(newBase));
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppHelpers.e(this);

		setContentView(R.layout.activity_barcode_scanner);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);
		}
		surfaceView = findViewById(R.id.surface_view);

		// The Dorvovan path falls back to the camera scanner on any failure. UnsatisfiedLinkError is
		// raised when the SDK's native library cannot be loaded, and the Throwable catch covers
		// everything else.
		if (FiscalConfig.getPrinterType() == FiscalDevice.DORVOVAN) {
			try {
				startDorvovanScanner();
			} catch (UnsatisfiedLinkError ule) {
				Toast.makeText(this, R.string.toast_dorvovan_scanner_not_available, Toast.LENGTH_LONG).show();
				ensureCameraPermission();
			} catch (Throwable te) {
				Toast.makeText(this, R.string.toast_dorvovan_scanner_not_available, Toast.LENGTH_LONG).show();
				ensureCameraPermission();
			}
		} else {
			ensureCameraPermission();
		}
	}

	// -------------------------------------------------------------------------
	// Options menu (Home button navigates up)
	// -------------------------------------------------------------------------

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// -------------------------------------------------------------------------
	// Permission handling
	// -------------------------------------------------------------------------

	public final void ensureCameraPermission() {
		// When permission is already granted, the camera is set up at once. Otherwise setup waits
		// for the permission callback.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			setupCameraSource();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
					MY_PERMISSIONS_REQUEST_CAMERA);
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
			// An empty result array arrives when the request is cancelled, and it is treated as a
			// denial. Without the camera there is no scanner, so the activity closes.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setupCameraSource();
			} else {
				Toast.makeText(this, R.string.toast_permission_denied, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	// -------------------------------------------------------------------------
	// GMS camera scanner setup
	// -------------------------------------------------------------------------

	/**
	 * Builds the {@link BarcodeDetector} and wires it to a {@link CameraSource}
	 * and the SurfaceView holder.
	 */
	public final void setupCameraSource() {
		int barcodeFormat = MODE_SCAN_1D_2D_AND_QR;
		barcodeDetector = new BarcodeDetector.Builder(this)
				.setBarcodeFormats(barcodeFormat)
				.build();

		// When the detector is not operational, no camera source is built. cameraSource then stays
		// null and onPause skips it.
		if (!barcodeDetector.isOperational()) {
			return;
		}

		cameraSource = new CameraSource.Builder(this, barcodeDetector)
				.setAutoFocusEnabled(true)
				.setRequestedPreviewSize(960, 720)
				.build();

		surfaceView.getHolder().addCallback(new CameraSurfaceCallback(this));
		// Scan results go to the processor, which receives this activity.
		barcodeDetector.setProcessor(new BarcodeProcessor(this));
	}

	// -------------------------------------------------------------------------
	// Dorvovan scanner
	// -------------------------------------------------------------------------

	public final void startDorvovanScanner() {
		// The device engine is taken from the application context, not from this activity.
		deviceEngine = APIProxy.getDeviceEngine(PantheonRAApplication.appContext);
		Scanner scanner = deviceEngine.getScanner();

		ScannerCfgEntity cfgEntity = new ScannerCfgEntity();
		cfgEntity.setAutoFocus(true);
		// Uses the rear camera.
		cfgEntity.setUsedFrontCcd(false);

        scanner.initScanner(cfgEntity, new TypedHolder2(18, this, scanner, false));
	}

	// -------------------------------------------------------------------------
	// Lifecycle
	// -------------------------------------------------------------------------

	@Override
	public final void onPause() {
		super.onPause();
		// cameraSource is null when the Dorvovan scanner started or the detector was not operational,
		// so only the camera back-end is stopped here.
		if (cameraSource != null) {
			try {
				cameraSource.stop();
			} catch (Exception e) {
				// Ignored
			}
			// Stop errors are ignored so the preview flag is still reset.
			previewActive = false;
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (cameraSource != null) {
			cameraSource.release();
			cameraSource = null;
		}
		if (barcodeDetector != null) {
			barcodeDetector.release();
			barcodeDetector = null;
		}
	}
}
