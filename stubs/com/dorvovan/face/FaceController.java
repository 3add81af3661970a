package com.dorvovan.face;

/**
 * Stand-in for the smart terminal's face detection service interface (an AIDL interface of the device's system
 * service, not rebuilt here): the interface and its Stub, so that the program's own device code binds
 * to whatever service object is handed in.
 */
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface FaceController extends IInterface {
    String getVersionName() throws RemoteException;

    int initModel(Bundle bundle, OnInitListener listener) throws RemoteException;

    int startDetect(OnDetectListener listener) throws RemoteException;

    int stopDetect() throws RemoteException;

    abstract class Stub extends Binder implements FaceController {
        public static FaceController asInterface(IBinder binder) {
            return binder instanceof FaceController ? (FaceController) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
