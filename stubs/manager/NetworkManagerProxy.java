package manager;

/**
 * Stand-in for the smart terminal's system service (network settings), a device service that is not rebuilt
 * here: the proxy has no service behind it, so each call answers as a device that refuses it.
 */
import android.os.IBinder;

public class NetworkManagerProxy {
    public IBinder remote;

    public IBinder asBinder() {
        return remote;
    }

    public boolean setDataRoamingEnabled(boolean enabled) {
        return false;
    }

    public boolean setMobileDataEnabled(boolean enabled) {
        return false;
    }
}
