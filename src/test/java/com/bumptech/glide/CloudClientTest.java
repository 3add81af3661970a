package com.bumptech.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.config.ConfigStore;
import app.sync.ApiException;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.a1.blagajna.tools.Servers;

/** The vendor cloud client: a registered device signs with its own key, the licence server's refusal is kept, a backup goes up and comes back. */
@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {

    @Before
    public void startCloud() {
        // a registered device's site (the licence server grants none: the test begins behind that check)
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
    }

    @Test
    public void registeredDeviceIsRefusedALicence() throws Exception {
        AppHelpers.registerDevice("12345678903", "secret", false, false, "S-1");

        assertNotNull(ConfigStore.getString("device_uid"));
        assertNotNull(QueryHelpers.getDevicePrivateKey());
        try {
            AppHelpers.h();
            fail("the licence server always refuses");
        } catch (ApiException e) {
            assertEquals(3, QueryHelpers.l());
        }
    }

    @Test
    public void backupGoesToTheCloudAndBack() throws Exception {
        AppHelpers.J(null);

        assertTrue(AppHelpers.getBackupStatus().is_ready);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AppHelpers.downloadBackup(out);
        assertTrue(out.size() > 0);
    }
}
