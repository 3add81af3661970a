/*
 * Fetches the device list off the main thread and posts the outcome back through the worker
 * fragment's executor. An AppException becomes an empty DevicesInfo whose error holds the message,
 * so the UI gets a result object either way.
 */
package app.background;

import eu.ralsaren.pantheonra.cloud.types.DevicesInfo;

import app.core.AppException;
import app.background.LicenseDetailFragment.LicenseWorkerFragment;

public final class DevicesInfoLoaderRunnable implements Runnable {

    public final LicenseWorkerFragment fragment;

    /**
     * Copied from the fragment's counter when the load starts; compared again when the result
     * arrives.
     */
    public final int requestId;

    public DevicesInfoLoaderRunnable(LicenseWorkerFragment fragment, int requestId) {
        this.fragment = fragment;
        this.requestId = requestId;
    }

    @Override
    public void run() {

        DevicesInfo result;

        try {
            result = com.bumptech.glide.AppHelpers.listDevices();
        } catch (AppException e) {
            result = new DevicesInfo();
            result.error = e.getMessage();
        }

        fragment.executor.postToMain(new DevicesInfoResultRunnable(this, result));
    }
}
