package com.bumptech.glide;

import app.config.ConfigStore;
import licensing.LicenseType;

/**
 * The program's billing helpers under this name (no class of the image library): settings,
 * single-value queries and the edition the licence grants.
 */
public final class BillingUtil {

    private BillingUtil() {
    }

    /** A setting flag stored as "Y" / "N". */
    public static boolean getBooleanSetting(String name) {
        return ConfigStore.getBoolean(name);
    }

    /** The first column of the first row as a number; null when there is none. */
    public static Integer queryInteger(String sql, String[] args) {
        return d_2.e0(sql, args);
    }

    /** Drops the cached settings-derived objects (see d_2.o). */
    public static void clearSettingsCache() {
        d_2.o();
    }

    /** A valid licence that is not the demo one. */
    public static boolean isFullVersion() {
        LicenseType type = d_2.Q();
        return type != null && type != LicenseType.DEMO;
    }

    /** The licence is not the demo one. */
    public static boolean isNotDemo() {
        return d_2.Q() != LicenseType.DEMO;
    }
}
