package manager;

/**
 * Stand-in for the smart terminal's system service (system UI), a device service that is not rebuilt
 * here: the proxy has no service behind it, so each call answers as a device that refuses it.
 */
import android.os.IBinder;

public class SystemUiManagerProxy {
    public IBinder remote;

    public IBinder asBinder() {
        return remote;
    }

    public boolean setControlBarDisabled(boolean disabled) {
        return false;
    }

    public boolean setHomeButtonDisabled(boolean disabled) {
        return false;
    }

    public boolean setPowerButtonDisabled(boolean disabled) {
        return false;
    }

    public boolean setTaskButtonDisabled(boolean disabled) {
        return false;
    }
}
