/*
 * Exercises BackupWorker and TypedHolder2's password-protected backup against the servers started
 * in startCloud. The scheduled test runs the worker on the test thread and checks only that a
 * cloud backup timestamp was recorded. The on-demand test backs up, changes the data and restores.
 * It shows that a wrong password leaves the live data untouched, while the right one brings the
 * database back to its state at backup time.
 */
package eu.ralsaren.pantheonra.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.ActivityManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.config.ConfigStore;
import app.core.Site;
import app.holder.TypedHolder2;
import app.util.AppUtils;

import eu.ralsaren.pantheonra.entity.Partner;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import si.a1.blagajna.tools.Servers;

/** Backup and restore: the scheduled backup goes to the cloud; a backup made on demand brings the data back with its password only. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Before
    public void startCloud() {
        // a registered device's site and its signed settings (the licence server grants none: the test begins behind that check)
        AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        AppUtils.writeFile("settings.sig", "signature".getBytes());
        // The site settings are written before Site.loadSites reads them, and the servers start
        // last.
        Site.loadSites();
        Servers.start();
    }

    private static Partner newPartner(String code, String name) {
        Partner partner = new Partner();
        partner.code = code;
        partner.name = name;
        partner.save();
        return partner;
    }

    @Test
    public void scheduledBackupIsSentToTheCloud() {
        newPartner("P1", "Ana");
        // Sets a 24h automatic Wi-Fi backup period, which matches the worker input's networkType
        // of WIFI.
        ConfigStore.setString("type_custom_period_auto_backup_wi_fi", "24h", true);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo(); // a device with memory to spare
        memory.availMem = 1L << 30;
        memory.totalMem = 2L << 30;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // With Runnable::run as the executor, the worker's background work runs inline on the test
        // thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), new Data.Builder().putString("networkType", "WIFI").build(),
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);

        // doWork is called directly, so the timestamp is checked only after it has returned
        // success.
        assertEquals(ListenableWorker.Result.success(), new BackupWorker(RuntimeEnvironment.getApplication(), params).doWork());

        assertNotNull(ConfigStore.getDate("cloud_backup_timestamp"));
    }

    @Test
    public void backupOnDemandComesBackWithItsPasswordOnly() throws Exception {
        Partner ana = newPartner("P1", "Ana");
        TypedHolder2 backup = new TypedHolder2(17, false);
        backup.createBackup("secret");
        // createBackup leaves the zip file in secondary, and both restores below use that file.
        File zip = (File) backup.secondary;
        // Bojan is saved after the backup, so he exists only in the live database. His presence
        // after the wrong password and his absence after the right one show whether a restore ran.
        Partner bojan = newPartner("P2", "Bojan");

        try {
            TypedHolder2.restoreBackup(zip, "wrong", false);
            fail("a wrong password is refused");
        } catch (IllegalStateException refused) {
            // The refusal is an IllegalStateException whose message is the localized
            // wrong-password string.
            assertEquals(RuntimeEnvironment.getApplication().getString(si.a1.blagajna.R.string.error_backup_wrong_password), refused.getMessage());
        }
        assertNotNull(Partner.getByUid(bojan.partner_uid));

        TypedHolder2.restoreBackup(zip, "secret", false);
        assertNull(Partner.getByUid(bojan.partner_uid));
        // Ana, saved before the backup, is still there after the restore with her name.
        assertEquals("Ana", Partner.getByUid(ana.partner_uid).name);
    }
}
