package eu.ralsaren.pantheonra.print;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import printer.PrinterServiceHolder;

import connection.DataSource;

/**
 * Background service that holds the printer engine reference
 * and disconnects it when the service is destroyed.
 */
public class PrinterContainerService extends Service {

	/**
	 * Shared printer connection wrapper.
	 */
	public static volatile PrinterServiceHolder printerConnection;

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final void onDestroy() {
		// Framework teardown runs first. Any failure while closing, including a driver that is not
		// a DataSource, is swallowed, so the reference is always nulled afterwards.
		super.onDestroy();
		if (printerConnection != null) {
			try {
				((DataSource) printerConnection.connection).closeConnection();
			} catch (Exception e) {
				// Ignored
			}
			printerConnection = null;
		}
	}
}
