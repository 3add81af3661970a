/*
 * Client-side holder for a remote binder: asBinder returns it, and onInstallFinished has an empty
 * body.
 */
package com.synerio.smartpos.manager.app;

import android.os.IBinder;

public final class AppInstallObserverProxy implements IAppInstallObserver {
    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public void onInstallFinished(String packageName, int returnCode, String message) {
    }

	public IBinder remote;
}
