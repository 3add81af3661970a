package eu.ralsaren.pantheonra.settings;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.Country2;

import java.util.Date;

/**
 * Settings of the cloud services, kept in the configuration table under the keys the rest of the program reads.
 */
public abstract class AppSettings {

    public static String getCertificateName() {
        return ConfigStore.getString("fiskal_keystore");
    }

    public static String getCertificatePassword() {
        return ConfigStore.getString("fiskal_password");
    }

    public static void setLastSyncDate(String text, boolean commit) {
        ConfigStore.setString("last_sync_text", text, commit);
    }

    /** Kept as server_time, which the start screen compares with the device clock. */
    public static void setServerTime(long time) {
        ConfigStore.setDate("server_time", new Date(time));
    }

    public static String getCompanyVatNumber() {
        return ConfigStore.getString("company_oib");
    }

    public static Country2 getCountry() {
        return FiscalConfig.getCountry();
    }

    /** The warning is shown once a week at most, like the check that leads to it. */
    public static boolean isVatWarningShown() {
        Long time = ConfigStore.getLong("company_vat_check_time");
        return time != null && Math.abs(System.currentTimeMillis() - time) < 604800000L;
    }

    public static void setVatWarningTime(long time, boolean commit) {
        ConfigStore.setLong(time, "company_vat_check_time", commit);
    }

    public static void setLastBackupDate(Date date) {
        ConfigStore.setDate("cloud_backup_timestamp", date);
    }
}
