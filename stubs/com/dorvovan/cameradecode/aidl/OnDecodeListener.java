package com.dorvovan.cameradecode.aidl;

/**
 * Stand-in for the smart terminal's camera barcode decoder service interface (an AIDL interface of the device's system
 * service, not rebuilt here): the interface and its Stub, so that the program's own device code binds
 * to whatever service object is handed in.
 */
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnDecodeListener extends IInterface {
    void onDecodeResult(int retCode, String barContent) throws RemoteException;

    void onDecodeResult02(int retCode, String barType, String barContent) throws RemoteException;

    void onDecodeResult03(int retCode, String barType, byte[] barContent) throws RemoteException;

    abstract class Stub extends Binder implements OnDecodeListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
