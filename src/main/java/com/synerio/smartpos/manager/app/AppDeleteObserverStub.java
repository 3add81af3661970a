/*
 * Receiving side of the delete-observer binder interface: a subclass implements onDeleteFinished,
 * and onTransact unpacks each incoming parcel into that call. asInterface turns an IBinder into an
 * IAppDeleteObserver, returning the local object when one is registered under DESCRIPTOR and
 * otherwise wrapping the binder in a proxy.
 */
package com.synerio.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class AppDeleteObserverStub extends Binder implements IAppDeleteObserver {

	static final int TRANSACTION_onDeleteFinished = IBinder.FIRST_CALL_TRANSACTION;
    public static IAppDeleteObserver asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        // A match on DESCRIPTOR means the stub lives in this process, so it is used directly
        // without parcel marshalling.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if ((iin != null) && (iin instanceof IAppDeleteObserver)) {
            return (IAppDeleteObserver) iin;
        }
        // The proxy has no constructor argument, so remote is assigned right after creation.
        AppDeleteObserverProxy proxy = new AppDeleteObserverProxy();
        proxy.remote = obj;
        return proxy;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onDeleteFinished: {
                // The token check runs first, then fields are read in the sender's order: string,
                // int, string.
                data.enforceInterface(DESCRIPTOR);
                String packageName;
                packageName = data.readString();
                int returnCode;
                returnCode = data.readInt();
                String message;
                message = data.readString();
                this.onDeleteFinished(packageName, returnCode, message);
                reply.writeNoException();
                return true;
            }
        }
        // Any other code goes to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

    private static final String DESCRIPTOR = "com.synerio.smartpos.manager.app.IAppDeleteObserver";

}
