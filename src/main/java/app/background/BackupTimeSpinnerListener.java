/*
 * Reacts to a spinner selection in a way chosen by kind: kind 0 stores the Wi-Fi automatic backup
 * period, kind 1 the mobile-data period, and any other kind handles a site spinner on
 * HomeActivity. For kinds 0 and 1, host is the BackupSettingsFragment and prefs is its BackupPrefs
 * SharedPreferences. For any other kind, host is the HomeActivity and prefs is the Spinner itself,
 * so the Object arguments must match the kind. For the backup kinds, the saved position is what
 * BackupSettingsFragment restores with setSelection, and BackupScheduler.ensureBackupScheduled is
 * called after storing.
 */
package app.background;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import app.backup.BackupScheduler;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.Site;
import app.enums.ScheduleInterval;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import java.util.Date;

import si.a1.blagajna.R;

public final class BackupTimeSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object host;
    public final Object prefs;

    public BackupTimeSpinnerListener(int kind, Object host, Object prefs) {
        this.kind = kind;
        this.host = host;
        this.prefs = prefs;
    }

    @Override
    public void onItemSelected(AdapterView view, View v, int position, long n) {
        long interval;
        switch (this.kind) {
            case 0: {
                // position indexes ScheduleInterval.values(), so the spinner's list must follow
                // declaration order. The ordinal picks the period in milliseconds: 0 is 3600000 (1
                // hour), 1 is 43200000 (12 hours), 2 is 86400000 (24 hours), 3 is 172800000 (2
                // days), 4 is 604800000 (7 days), 5 is 2592000000 (30 days) and 6 is 0.
                ScheduleInterval interval2 = ScheduleInterval.values()[position];
                switch (interval2.ordinal()) {
                    case 0: {
                        interval = 3600000L;
                        break;
                    }
                    case 1: {
                        interval = 43200000L;
                        break;
                    }
                    case 2: {
                        interval = 86400000L;
                        break;
                    }
                    case 3: {
                        interval = 172800000L;
                        break;
                    }
                    case 4: {
                        interval = 604800000L;
                        break;
                    }
                    case 5: {
                        interval = 2592000000L;
                        break;
                    }
                    case 6: {
                        interval = 0L;
                        break;
                    }
                    // Any other ordinal returns before anything is saved.
                    default: {
                        return;
                    }
                }
                SharedPreferences prefs = (SharedPreferences) this.prefs;
                // The position saved here is what onCreateView selects the next time the screen is
                // built.
                prefs.edit().putInt("WiFiBackupTime", position).apply();
                Date now = FiscalConfig.croatiaDeadline;
                ConfigStore.setString("type_custom_period_auto_backup_wi_fi", interval2.code, true);
                // The period is stored under period_for_auto_backup_wi_fi.
                ConfigStore.setLong(interval, "period_for_auto_backup_wi_fi", true);
                BackupSettingsFragment fragment = (BackupSettingsFragment) this.host;
                View fragmentView = fragment.getView();
                // Only when the fragment's view is present is the code read back from the spinner,
                // written again and the backup rescheduled. Without a view, the new period is
                // stored but ensureBackupScheduled is not called.
                if (fragmentView != null) {
                    ScheduleInterval enumVal = (ScheduleInterval) ViewUtil.getViewSelectedEnum(fragmentView, R.id.spinner_custom_time_of_auto_backup_wi_fi, ScheduleInterval.class);
                    String cloudBackupTime = enumVal == null ? null : enumVal.code;
                    ConfigStore.setString("type_custom_period_auto_backup_wi_fi", cloudBackupTime, true);
                    BackupScheduler.ensureBackupScheduled();
                }
                break;
            }
            case 1: {
                // Same mapping as kind 0; only the preference key, the ConfigStore keys and the
                // spinner differ.
                ScheduleInterval interval2 = ScheduleInterval.values()[position];
                switch (interval2.ordinal()) {
                    case 0: {
                        interval = 3600000L;
                        break;
                    }
                    case 1: {
                        interval = 43200000L;
                        break;
                    }
                    case 2: {
                        interval = 86400000L;
                        break;
                    }
                    case 3: {
                        interval = 172800000L;
                        break;
                    }
                    case 4: {
                        interval = 604800000L;
                        break;
                    }
                    case 5: {
                        interval = 2592000000L;
                        break;
                    }
                    case 6: {
                        interval = 0L;
                        break;
                    }
                    default: {
                        return;
                    }
                }
                SharedPreferences prefs = (SharedPreferences) this.prefs;
                prefs.edit().putInt("MobileDataBackupTime", position).apply();
                Date now = FiscalConfig.croatiaDeadline;
                ConfigStore.setString("type_custom_period_auto_backup_mobile_data", interval2.code, true);
                // The mobile-data period is stored under period_for_auto_backup_md.
                ConfigStore.setLong(interval, "period_for_auto_backup_md", true);
                BackupSettingsFragment fragment = (BackupSettingsFragment) this.host;
                View fragmentView = fragment.getView();
                if (fragmentView != null) {
                    ScheduleInterval mdBackupTime = (ScheduleInterval) ViewUtil.getViewSelectedEnum(fragmentView, R.id.spinner_custom_time_of_auto_backup_mobile_data, ScheduleInterval.class);
                    String mobileDataBackupTime = mdBackupTime == null ? null : mdBackupTime.code;
                    ConfigStore.setString("type_custom_period_auto_backup_mobile_data", mobileDataBackupTime, true);
                    BackupScheduler.ensureBackupScheduled();
                }
                break;
            }
            default: {
                // The selected item is a site reference string, logged before use.
                String site = (String) ((Spinner) this.prefs).getSelectedItem();
                Log.log(4, "Home", "User site selection: " + site);
                // The literal entry nova registracija selects no site; it flags a pending
                // registration on HomeActivity and refreshes its state. Any other entry is passed
                // to Site.selectSiteByRef.
                if ("nova registracija".equals(site)) {
                    HomeActivity homeActivity = (HomeActivity) this.host;
                    homeActivity.registrationPending = true;
                    homeActivity.refreshHomeState();
                } else {
                    Site.selectSiteByRef(site);
                }
            }
        }
    }

    /**
     * Nothing stored changes when the selection is cleared.
     */
    @Override
    public void onNothingSelected(AdapterView parent) {
    }
}
