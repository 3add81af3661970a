package app.protocol;

import java.util.Date;

import app.config.ConfigStore;


public final class DiffHelper {

    /** Sync turned off by the user (Montenegro) and not yet back on. */
    public static boolean isSyncTurnedOff() {
        return ConfigStore.getBooleanOrDefault("is_sync_turn_off", false);
    }

    /** Sync has been turned off for the hour it is turned off for. */
    public static boolean isSyncTurnOffDue() {
        Date turnedOff = ConfigStore.getDate("time_off_turn_off_sync");
        return isSyncTurnedOff() && (turnedOff == null || System.currentTimeMillis() - turnedOff.getTime() >= 60L * 60L * 1000L);
    }
}
