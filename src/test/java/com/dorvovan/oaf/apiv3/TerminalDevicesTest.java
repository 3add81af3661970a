/*
 * Exercises the terminal SDK objects that APIProxy's device engine returns: a barcode scan run by
 * an activity, app install and uninstall through the platform, and the EMV channel the card log
 * reads use. setUp selects the DORVOVAN printer type in ConfigStore before each test. Results come
 * back on other threads or through the main looper, so the tests drain the looper, wait on queues
 * with one-second timeouts, or sleep in bounded loops.
 */
package com.dorvovan.oaf.apiv3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import app.config.ConfigStore;

import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.emv.EmvChannelTypeEnum;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.emv.OnEmvProcessListener;

import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import si.a1.blagajna.stub.device.CameraScanner;
import si.a1.blagajna.tools.Servers;

/** The smart terminal's own devices, run through the SDK's code down to the driver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TerminalDevicesTest {

    @Before
    public void setUp() {
        // a registered device's site (the licence server grants none: the test begins behind that check)
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
        ConfigStore.setString("printer_type", "DORVOVAN", true);
    }

    @Test
    public void scannerReturnsTheBarcodeToTheRegister() throws Exception {
        // The camera scanner is given the code that the scan activity should hand back.
        CameraScanner.present("3830000000017");
        BarcodeScannerStarter activity = Robolectric.buildActivity(BarcodeScannerStarter.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Up to 50 rounds of 20 ms, draining the main looper so the scan result posted back can
        // finish the activity.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("3830000000017", shadow.getResultIntent().getStringExtra("SCANNED_BARCODE"));
    }

    @Test
    public void appIsInstalledAndDeletedThroughTheSystemService() throws Exception {
        com.dorvovan.oaf.apiv3.platform.Platform platform = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getPlatform();
        shadowOf(Looper.getMainLooper()).idle(); // the system service's connection arrives on the main looper
        java.io.File apk = java.io.File.createTempFile("si.a1.update", ".apk");
        apk.deleteOnExit();
        // Result codes arrive through this queue from the callback; poll with a timeout returns
        // null if none arrives in time.
        ArrayBlockingQueue<Integer> result = new ArrayBlockingQueue<>(2);
        assertEquals(0, platform.installApp(apk.getPath(), result::add));
        assertEquals(Integer.valueOf(0), result.poll(1, TimeUnit.SECONDS)); // the SDK's success code
        // Uninstall is given the temp file's name without its .apk suffix, the name the install
        // registered it under.
        String name = apk.getName().replaceFirst("\\.apk$", "");
        assertEquals(0, platform.uninstallApp(name, result::add));
        assertEquals(Integer.valueOf(0), result.poll(1, TimeUnit.SECONDS));
        // A second uninstall still returns 0 from the call itself; the failure appears only as a
        // non-zero code in the callback.
        assertEquals(0, platform.uninstallApp(name, result::add)); // no longer installed
        Integer again = result.poll(1, TimeUnit.SECONDS);
        org.junit.Assert.assertNotNull(again);
        org.junit.Assert.assertNotEquals(Integer.valueOf(0), again);
    }

    @Test
    public void cardLoadLogIsReadOnTheChannelOfTheCardLog() throws Exception {
        EmvHandler handler = APIProxy.getDeviceEngine(RuntimeEnvironment.getApplication()).getEmvHandler("loadlog");
        ArrayBlockingQueue<Byte> channels = new ArrayBlockingQueue<>(2);
        // Replaces the handler's private mEmvL2 kernel by reflection with one that records the
        // channelType it is given and returns -1, so the test sees which channel each read asks
        // for.
        Field kernel = handler.getClass().getDeclaredField("mEmvL2");
        kernel.setAccessible(true);
        kernel.set(handler, new EmvL2() { // the kernel records the channel it is told to run on
            @Override
            public int emvProcessFlow1(EmvTransData transData, OnEmvL2Listener listener) {
                channels.add(transData.channelType);
                return -1;
            }
        });
        // A dynamic proxy listener whose every method returns null; only the kernel's recorded
        // channel matters to the test.
        OnEmvProcessListener listener = (OnEmvProcessListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{OnEmvProcessListener.class}, (proxy, method, args) -> null);
        PowerOnStatusKeeper cards = PowerOnStatusKeeper.getInstance();
        cards.setStatus(CardSlotTypeEnum.RF, true); // a contactless card in the field
        handler.getEmvCardLog(EmvChannelTypeEnum.FROM_PICC, listener);
        Byte cardLog = channels.poll(1, TimeUnit.SECONDS);
        for (int i = 0; i < 50 && cards.isPowerOn(CardSlotTypeEnum.RF); i++) {
            Thread.sleep(20); // the finished read powers the card off
        }
        // Marked on again because the finished card-log read powered the card off.
        cards.setStatus(CardSlotTypeEnum.RF, true);
        handler.getEmvCardLoadLog(EmvChannelTypeEnum.FROM_PICC, listener);
        org.junit.Assert.assertNotNull(cardLog);
        // Both FROM_PICC reads must pass the kernel the same channel byte.
        assertEquals(cardLog, channels.poll(1, TimeUnit.SECONDS));
    }
}
