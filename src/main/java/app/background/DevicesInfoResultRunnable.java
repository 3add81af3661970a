/*
 * Main-thread half of the device load: it applies the fetched DevicesInfo to the fragment and
 * refreshes its device UI.
 */
package app.background;

import eu.ralsaren.pantheonra.cloud.types.DevicesInfo;

public final class DevicesInfoResultRunnable implements Runnable {

    public final DevicesInfoLoaderRunnable loader;

    public final DevicesInfo devicesInfo;

    public DevicesInfoResultRunnable(DevicesInfoLoaderRunnable loader, DevicesInfo devicesInfo) {
        this.loader = loader;
        this.devicesInfo = devicesInfo;
    }

    @Override
    public void run() {
        // Drops the result if a newer request has moved requestCounter on, e.g. id 2 against
        // counter 3, or if the fragment is detached.
        if ((loader.requestId != loader.fragment.requestCounter) || !loader.fragment.isAdded()) return;
        loader.fragment.checkRunning = false;
        loader.fragment.devicesInfo = devicesInfo;
        loader.fragment.updateDeviceUi();
    }
}
