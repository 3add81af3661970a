/*
 * Client proxy for the app manager service. Each call writes the interface token and its arguments
 * into a parcel, sends a synchronous transaction over remote, rethrows any exception the service
 * wrote into the reply, and recycles both parcels in finally, even when transact throws. remote
 * must be set before any call.
 */
package com.synerio.smartpos.manager.app;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AppManagerProxy implements IAppManager {
	private static final String DESCRIPTOR = "com.synerio.smartpos.manager.app.IAppManager";

	public final void installApp(String apkPath, IAppInstallObserver observer, String installerPackageName)
            throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(apkPath);
            // observer must be non-null, because asBinder is called on it directly.
            _data.writeStrongBinder(observer.asBinder());
            _data.writeString(installerPackageName);
            // transaction code 1: install
            remote.transact(1, _data, _reply, 0);
            // Turns an exception the service recorded in the reply back into a local throw.
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    public final void deleteApp(String packageName, IAppDeleteObserver observer) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            _data.writeString(packageName);
            // Same rule as install: a null observer fails here before anything is sent.
            _data.writeStrongBinder(observer.asBinder());
            // transaction code 2: delete
            remote.transact(2, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

	@Override
	public final IBinder asBinder() {
		return remote;
	}


	/**
	 * Target of every transact; set by whoever creates this proxy.
	 */
	public IBinder remote;
}
