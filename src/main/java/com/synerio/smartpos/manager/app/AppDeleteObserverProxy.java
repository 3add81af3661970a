/*
 * Client-side holder for a remote binder: asBinder returns it, and onDeleteFinished has an empty
 * body.
 */
package com.synerio.smartpos.manager.app;

import android.os.IBinder;

public final class AppDeleteObserverProxy implements IAppDeleteObserver {
    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public void onDeleteFinished(String packageName, int returnCode, String message) {
    }

	public IBinder remote;
}
