package com.dorvovan.face;

/**
 * Stand-in for the smart terminal's face detection service interface (an AIDL interface of the device's system
 * service, not rebuilt here): the interface and its Stub, so that the program's own device code binds
 * to whatever service object is handed in.
 */
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dorvovan.face.entity.ResultInfo;

public interface OnDetectListener extends IInterface {
    void onDetectResult(int code, ResultInfo resultInfo) throws RemoteException;

    abstract class Stub extends Binder implements OnDetectListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
