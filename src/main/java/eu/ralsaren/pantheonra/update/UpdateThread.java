package eu.ralsaren.pantheonra.update;

import app.update.UpdateChecker;

import eu.ralsaren.pantheonra.monitor.Log;

/**
 * Checks the cloud for a newer version of the app, and downloads it, once an hour until asked to stop.
 */
final class UpdateThread extends Thread {
    private volatile boolean stopRequested;
    private volatile int currentVersion;

    void requestStop() {
        stopRequested = true;
        interrupt();
    }

    void setCurrentVersion(int version) {
        currentVersion = version;
    }

    @Override
    public void run() {
        while (!stopRequested) {
            Log.debug("UpdateThread", "Checking for update, current version " + currentVersion);
            UpdateChecker.checkForUpdate();
            try {
                Thread.sleep(60L * 60L * 1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
