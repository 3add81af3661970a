package app.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.logic.BusinessHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.a1.blagajna.stub.cloud.CloudServer;
import si.a1.blagajna.tools.Servers;

/** Job 3, update: a newer version the cloud offers is downloaded and kept (its digest checked); an older one is not. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Before
    public void startCloud() {
        Servers.start();
        BusinessHelper.getApkFile().delete();
    }

    @Test
    public void newerVersionIsDownloaded() throws Exception {
        CloudServer.publishUpdate(170, "version 170".getBytes("UTF-8"));

        UpdateChecker.checkForUpdate();

        File apk = BusinessHelper.getApkFile();
        assertTrue(apk.isFile() && apk.length() > 0);
    }

    @Test
    public void olderVersionIsNotDownloaded() throws Exception {
        CloudServer.publishUpdate(100, "version 100".getBytes("UTF-8"));

        UpdateChecker.checkForUpdate();

        assertFalse(BusinessHelper.getApkFile().exists());
    }
}
