package eu.ralsaren.pantheonra.print;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.fiscal4.CashRegisterContract;

/**
 * Background service that holds the fiscal cash-register connection
 * and clears it when the service is destroyed.
 */
public class ObvimexPrinterContainerService extends Service {

	public static volatile CashRegisterContract printer;


	@Override
	public final IBinder onBind(Intent intent) {
		// Started service only, so binding is not supported.
		return null;
	}

	@Override
	public final void onDestroy() {
		// The printer is cleared before the framework teardown, and the static reference is kept.
		if (printer != null) {
			printer.clear();
		}
		super.onDestroy();
	}
}
