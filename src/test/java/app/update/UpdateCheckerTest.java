/*
 * Runs the update download paths against the local cloud service, which offers a published
 * version, and checks whether the file from BusinessHelper.getApkFile ends up with content. Each
 * test begins with that file deleted, so an existing file can only come from the code under test.
 * The worker is called synchronously through doWork, the service through its start command while
 * the test polls the file, and the checker directly. The last test writes the file itself and
 * checks the intent the install button starts.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.logic.BusinessHelper;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.update.UpdateWorker;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.a1.blagajna.stub.cloud.CloudServer;
import si.a1.blagajna.tools.Servers;

/** Update: the update worker downloads and keeps a newer version the cloud offers (its digest checked); an older one is not downloaded. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Before
    public void startCloud() {
        // a registered device's site (the licence server grants none: the test begins behind that check)
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
        BusinessHelper.getApkFile().delete();
    }

    @Test
    public void newerVersionIsDownloaded() throws Exception {
        CloudServer.publishUpdate(170, "version 170".getBytes("UTF-8"));
        PantheonRAApplication.getPrefs().edit().putBoolean("use_update_service", true).commit();
        // Runnable::run as the executor makes any work the parameters dispatch run on the calling
        // thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);

        // The file is checked right after doWork returns, so the download has to complete inside
        // doWork.
        assertEquals(ListenableWorker.Result.success(), new UpdateWorker(RuntimeEnvironment.getApplication(), params).doWork());

        File apk = BusinessHelper.getApkFile();
        assertTrue(apk.isFile() && apk.length() > 0);
    }

    @Test
    public void updateServiceDownloadsTheNewerVersion() throws Exception {
        CloudServer.publishUpdate(170, "version 170".getBytes("UTF-8"));
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), eu.ralsaren.pantheonra.update.UpdateService.class)
                .putExtra("current_version_number", 161);

        org.robolectric.android.controller.ServiceController<eu.ralsaren.pantheonra.update.UpdateService> service =
                org.robolectric.Robolectric.buildService(eu.ralsaren.pantheonra.update.UpdateService.class, intent).create().startCommand(0, 1);
        File apk = BusinessHelper.getApkFile();
        for (int i = 0; i < 200 && apk.length() == 0; i++) Thread.sleep(50); // its update thread downloads it (stopping the service waits for the thread)
        service.destroy();

        assertTrue(apk.isFile() && apk.length() > 0);
    }

    @Test
    public void olderVersionIsNotDownloaded() throws Exception {
        CloudServer.publishUpdate(100, "version 100".getBytes("UTF-8"));

        // Called directly; version 100 is older, so no file may be created.
        UpdateChecker.checkForUpdate();

        assertFalse(BusinessHelper.getApkFile().exists());
    }

    /** Installing a downloaded version hands the package installer a content URI of the app's own provider. */
    @Test
    public void installHandsTheDownloadedVersionOverByTheAppsProvider() throws Exception {
        File apk = BusinessHelper.getApkFile();
        apk.getParentFile().mkdirs();
        java.nio.file.Files.write(apk.toPath(), "version 170".getBytes("UTF-8"));
        app.config.ConfigStore.setDate("cloud_backup_timestamp", new java.util.Date()); // a fresh backup
        androidx.fragment.app.FragmentActivity activity = org.robolectric.Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        app.background.OtherDetailFragment other = new app.background.OtherDetailFragment();
        // commitNow adds the fragment at once, so its view exists for the click below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, other).commitNow();

        other.getView().findViewById(si.a1.blagajna.R.id.button_install_new_version).performClick();

        // getNextStartedActivity returns the intent the install click started; its data must be a
        // content URI rather than a file: one.
        android.net.Uri data = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("content", data.getScheme());
        assertEquals(activity.getPackageName() + ".provider", data.getAuthority());
    }
}
