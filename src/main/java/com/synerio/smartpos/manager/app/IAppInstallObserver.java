package com.synerio.smartpos.manager.app;

import android.os.IInterface;

/**
 * callback for installing an app
 */
public interface IAppInstallObserver extends IInterface {
    /**
     * invoked when the install action has finished
     *
     * @param packageName the name of the package
     * @param returnCode  the result code of the install
     * @param message     the description of the result
     */
    public void onInstallFinished(String packageName, int returnCode, String message);
}
