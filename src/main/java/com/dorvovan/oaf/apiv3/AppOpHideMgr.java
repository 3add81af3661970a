package com.dorvovan.oaf.apiv3;

import android.content.Context;

/**
 * Installs and removes hidden apps through the terminal's package installer. Without that installer
 * (any device other than the smart terminal) every request is refused.
 */
class AppOpHideMgr {
    static boolean installHideApp(Context context, String appFilePath) {
        return false;
    }

    static boolean unInstallHideApp(Context context, String packageName) {
        return false;
    }
}
