package com.synerio.smartpos.manager.app;

import android.os.IInterface;

/**
 * callback for deleting an app
 */
public interface IAppDeleteObserver extends IInterface {
    /**
     * invoked when the delete action has finished
     *
     * @param packageName the name of the package
     * @param returnCode  the result code of the delete
     * @param message     the description of the result
     */
    public void onDeleteFinished(String packageName, int returnCode, String message);
}
