package cloudservice;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The terminal's cloud service binder interface ("com.synerio.smartpos.manager.ICloudService").
 */
public interface CloudService extends IInterface {
    int invokeService(int serviceId, byte[] payload, byte[] outputBuffer, byte[] errorAttributes) throws RemoteException;
}
