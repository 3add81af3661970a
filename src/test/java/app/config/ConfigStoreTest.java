package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import app.core.Site;
import app.database.DbSession;
import app.enums.LanbeVelType;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings live in the site's database (tRA_ComConfiguration) and outlast a restart of the program. */
@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    @Before
    public void registeredSite() {
        // a registered device's site (the licence server grants none: the test begins behind that check)
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        Site.loadSites();
    }

    /** At its start the program rescans the sites, which drops the cached settings and the open database. */
    private static void restart() {
        Site.loadSites();
    }

    private static String storedValue(String name) {
        try (Cursor c = DbSession.getDatabase().rawQuery("SELECT text_value FROM tRA_ComConfiguration WHERE name = ?", new String[] {name})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void settingsPersistAcrossARestart() {
        ConfigStore.setString("printer_address", "192.0.2.10", true);
        ConfigStore.setBoolean("show_warehouse_subjects", true, true);
        ConfigStore.setInteger("fiscal_timeout", 25, true);
        Date closed = new Date(1700000000000L);
        ConfigStore.setDate("last_day_close", closed);
        FiscalConfig.setLanbeVelType(2026, LanbeVelType.CONTINUE);
        FiscalConfig.setLanbeVelStart(2026, 41L);
        ConfigStore.setString("receipt_footer", "old", true);
        ConfigStore.deleteConfig("receipt_footer");

        restart();
        assertEquals("192.0.2.10", ConfigStore.getString("printer_address"));
        assertTrue(ConfigStore.getBoolean("show_warehouse_subjects"));
        assertEquals(25, ConfigStore.getInteger("fiscal_timeout", 0));
        assertEquals(closed.getTime() / 1000, ConfigStore.getDate("last_day_close").getTime() / 1000);
        assertEquals(LanbeVelType.CONTINUE, FiscalConfig.getLanbeVelType(2026));
        assertEquals(Long.valueOf(41), FiscalConfig.getLanbeVelStart(2026));
        assertNull(ConfigStore.getString("receipt_footer"));
        // unset or unreadable values give the defaults
        assertEquals(LanbeVelType.YEARLY, FiscalConfig.getLanbeVelType(2027));
        ConfigStore.setString("fiscal_timeout", "soon", true);
        assertEquals(7, ConfigStore.getInteger("fiscal_timeout", 7));
        assertFalse(ConfigStore.getBooleanOrDefault("missing_flag", false));
    }

    @Test
    public void aBatchIsReadAtOnceAndStoredInTheBackground() throws Exception {
        ConfigStore.runBatched(() -> {
            ConfigStore.setString("printer_address", "192.0.2.11", true);
            ConfigStore.setBoolean("printer_cut_paper", true, true);
        });
        assertEquals("192.0.2.11", ConfigStore.getString("printer_address"));

        // the background write is in the table once a read of it (which waits for the writer's transaction) sees it
        for (int i = 0; i < 100 && storedValue("printer_cut_paper") == null; i++) {
            Thread.sleep(20);
        }
        restart();
        assertEquals("192.0.2.11", ConfigStore.getString("printer_address"));
        assertTrue(ConfigStore.getBoolean("printer_cut_paper"));
    }
}
