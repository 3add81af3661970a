package app.fiscal2;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import eu.ralsaren.pantheonra.monitor.Log;

/**
 * Requests deposit auto-obvimex when a network appears and again when it reports validated
 * internet, so one connection can trigger it more than once.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {

    @Override
    public void onAvailable(Network network) {
        TodaysDepositAutoFiscalizer.scheduleAutoFiscalize();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities nc) {
        boolean internet = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean validated = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        if (internet && validated) {
            TodaysDepositAutoFiscalizer.scheduleAutoFiscalize();
        }
    }

    @Override
    public void onLost(Network network) {
        // Losing the network only logs; nothing is cancelled here.
        Log.log(3, "TodaysDepositAutoFiscalizer", "Network lost while waiting for deposit auto-obvimex");
    }

}
