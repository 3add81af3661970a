package eu.ralsaren.pantheonra;

import app.config.ConfigStore;
import app.protocol.DiffHelper;

/**
 * State of the running session that decides how the cloud sync runs.
 */
public abstract class AppSession {

    /** While a user is signed in and the session has not run out. */
    public static boolean isActive() {
        return app.print.PrinterSession.isSessionActive();
    }

    /** With the cloud licence and while sync is not turned off. */
    public static boolean isSyncEnabled() {
        return com.bumptech.glide.QueryHelpers.H("license_cloud") && !DiffHelper.isSyncTurnedOff();
    }

    /** Local changes go to the cloud before the cloud's rows come down, unless set otherwise. */
    public static boolean isUploadFirst() {
        return ConfigStore.getBooleanOrDefault("sync_upload_first", true);
    }
}
