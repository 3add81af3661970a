package manager;

/**
 * Stand-in for the smart terminal's system service (system manager), a device service that is not rebuilt
 * here: the proxy has no service behind it, so each call answers as a device that refuses it.
 */
import android.os.IBinder;

public class SystemManagerProxy {
    public IBinder remote;

    public IBinder asBinder() {
        return remote;
    }

    public boolean setAirplaneMode(boolean enabled) {
        return false;
    }

    public boolean setUsbCdcEnabled(boolean enabled) {
        return false;
    }

    public boolean executeCommand(String command) {
        return false;
    }

    public int updateBootLogo(String picturePath) {
        return -1;
    }

    public int updateFirmware(String firmwareFilePath) {
        return -1;
    }

    public void setTime(String time) {
    }
}
