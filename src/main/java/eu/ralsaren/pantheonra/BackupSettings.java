package eu.ralsaren.pantheonra;

import app.config.ConfigStore;
import app.core.Site;
import app.enums.ScheduleInterval;

/**
 * Where the automatic backup copy lies and whether it is sent to the cloud.
 */
public abstract class BackupSettings {

    /** Off when the backup interval over Wi-Fi is set to OFF. */
    public static boolean isBackupDisabled() {
        return ScheduleInterval.BY_CODE.get(ConfigStore.getString("type_custom_period_auto_backup_wi_fi")) == ScheduleInterval.OFF;
    }

    /** The device the cloud keeps the backup for; null before the device is registered. */
    public static String getBackupAccount() {
        return com.bumptech.glide.QueryHelpers.W("device_uid");
    }

    /** Never: this program is the point-of-sale device, not the site's backup server, so it always asks the licence server. */
    public static boolean isBackupServer() {
        return false;
    }

    public static String getBackupDirName() {
        return Site.getAutoBackupPath();
    }

    public static String getBackupFileName() {
        return Site.getDatabasePath();
    }
}
