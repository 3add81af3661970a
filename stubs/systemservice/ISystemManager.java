package systemservice;

/**
 * Stand-in for the smart terminal's system service (system manager), a device service that is not rebuilt
 * here: the proxy has no service behind it, so each call answers as a device that refuses it.
 */
import android.os.IInterface;

public interface ISystemManager extends IInterface {
}
