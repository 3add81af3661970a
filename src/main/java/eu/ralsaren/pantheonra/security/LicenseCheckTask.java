package eu.ralsaren.pantheonra.security;

import app.config.ConfigStore;

import eu.ralsaren.pantheonra.monitor.Log;

import org.greenrobot.eventbus.EventBus;

/**
 * LicenseService's check, run on its own thread: asks the licence server for the current licence
 * and hands the stored answer to the service as a LicenseEvent. A refused or failed check hands
 * on no licence.
 */
public final class LicenseCheckTask implements Runnable {
    public final LicenseService service;

    public LicenseCheckTask(LicenseService service) {
        this.service = service;
    }

    @Override
    public void run() {
        String license = null;
        try {
            com.bumptech.glide.AppHelpers.h();
            license = ConfigStore.getString("license_json");
        } catch (Exception e) {
            Log.debugWithException("LicenseService", "License check failed", e);
        }
        EventBus.getDefault().post(new LicenseService.LicenseEvent(license));
    }
}
