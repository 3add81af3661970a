package eu.ralsaren.pantheonra.util;

import app.config.ConfigStore;

/**
 * Applies the licence server's answer that LicenseService's check hands on, on the main thread.
 */
public final class LicenseUtils {
    private LicenseUtils() {}

    /** Keeps the answer as the site's stored licence, which the start screen's licence gate reads. */
    public static void handleLicenseCheckResponse(String license) {
        ConfigStore.setString("license_json", license, true);
    }
}
