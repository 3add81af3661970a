package com.dorvovan.cameradecode.aidl;

/**
 * Stand-in for the smart terminal's camera barcode decoder service interface (an AIDL interface of the device's system
 * service, not rebuilt here): the interface and its Stub, so that the program's own device code binds
 * to whatever service object is handed in.
 */
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface CameraDecode extends IInterface {
    int initScanner(Bundle bundle) throws RemoteException;

    int startScan(int timeoutSec, OnDecodeListener listener) throws RemoteException;

    int stopScan() throws RemoteException;

    abstract class Stub extends Binder implements CameraDecode {
        public static CameraDecode asInterface(IBinder binder) {
            return binder instanceof CameraDecode ? (CameraDecode) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
