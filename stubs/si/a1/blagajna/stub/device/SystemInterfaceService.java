package si.a1.blagajna.stub.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the smart terminal's system service
 * ("com.synerio.possystemservice/com.synerio.smartpos.systemservice.SystemInterfaceService", a part of the
 * device's OS that is not rebuilt here). Transaction 1 hands out a manager's binder by service id; only the
 * app manager (id 1) is served, other ids get no binder. The app manager installs and deletes packages
 * plainly: install (code 1) records the package file it is given under the file's name without ".apk" and
 * answers the install observer with success (1), or with an invalid URI (-3) when the file does not exist;
 * delete (code 2) removes an installed package and answers success (1), or an internal error (-1) when no
 * such package is installed. {@link #installed} holds the installed packages (name to file path).
 */
public final class SystemInterfaceService extends Binder {
  static final String SERVICE = "com.synerio.smartpos.manager.ICloudService";
  static final String APP_MANAGER = "com.synerio.smartpos.manager.app.IAppManager";
  static final String INSTALL_OBSERVER = "com.synerio.smartpos.manager.app.IAppInstallObserver";
  static final String DELETE_OBSERVER = "com.synerio.smartpos.manager.app.IAppDeleteObserver";
  static final int INSTALL_SUCCEEDED = 1, INSTALL_FAILED_INVALID_URI = -3;
  static final int DELETE_SUCCEEDED = 1, DELETE_FAILED_INTERNAL_ERROR = -1;
  public static final SystemInterfaceService INSTANCE = new SystemInterfaceService();
  public final Map<String, String> installed = new ConcurrentHashMap<>();
  private final Binder appManager = new AppManager();

  private SystemInterfaceService() {}

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code != 1) { // other calls (general commands) are not served
      return super.onTransact(code, data, reply, flags);
    }
    data.enforceInterface(SERVICE);
    int serviceId = data.readInt();
    reply.writeNoException();
    reply.writeStrongBinder(serviceId == 1 ? appManager : null);
    return true;
  }

  private final class AppManager extends Binder {
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code == 1) {
        data.enforceInterface(APP_MANAGER);
        String apkPath = data.readString();
        IBinder observer = data.readStrongBinder();
        data.readString(); // the installer's package name
        String name = new File(apkPath).getName().replaceFirst("\\.apk$", "");
        int result = INSTALL_FAILED_INVALID_URI;
        if (new File(apkPath).isFile()) {
          installed.put(name, apkPath);
          result = INSTALL_SUCCEEDED;
        }
        reply.writeNoException();
        answer(observer, INSTALL_OBSERVER, name, result, result == INSTALL_SUCCEEDED ? "Success" : "no such file: " + apkPath);
        return true;
      }
      if (code == 2) {
        data.enforceInterface(APP_MANAGER);
        String packageName = data.readString();
        IBinder observer = data.readStrongBinder();
        int result = installed.remove(packageName) != null ? DELETE_SUCCEEDED : DELETE_FAILED_INTERNAL_ERROR;
        reply.writeNoException();
        answer(observer, DELETE_OBSERVER, packageName, result, result == DELETE_SUCCEEDED ? "Success" : "not installed: " + packageName);
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
  }

  /** Calls the observer back: package name, result code, message. */
  private static void answer(IBinder observer, String descriptor, String packageName, int result, String message) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(descriptor);
      data.writeString(packageName);
      data.writeInt(result);
      data.writeString(message);
      observer.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }
}
