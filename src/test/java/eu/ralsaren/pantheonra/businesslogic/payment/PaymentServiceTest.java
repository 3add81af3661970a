/*
 * Binds PaymentService through the Robolectric application and drives its print task through the
 * returned PaymentBinder. Results are collected by a PaymentCallback added to the service's
 * listeners. Each test sleeps and idles the main looper in turn, up to 100 rounds of 20 ms, until
 * the callback has run. One test checks that printing an unfinished invoice is refused and that
 * the busy flag is cleared. The other starts a second print from inside the first result's
 * callback and checks the operation code seen there.
 */
package eu.ralsaren.pantheonra.businesslogic.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import app.tasks.FiscalizeResult;
import app.tasks.PaymentBinder;

import eu.ralsaren.pantheonra.entity.Invoice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.a1.blagajna.tools.Servers;
import tasks.PaymentCallback;

/** A screen binds the payment service and runs an invoice task through it; the result comes back to the screen. */
@RunWith(RobolectricTestRunner.class)
public class PaymentServiceTest {
    /**
     * Set in onServiceConnected, and null until setUp idles the main looper.
     */
    private PaymentBinder binder;

    @Before
    public void setUp() {
        // a registered device's site (the licence server grants none: the test begins behind that check)
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
        Context app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, PaymentService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder = (PaymentBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        // Robolectric delivers onServiceConnected through the main looper, so idling it here makes
        // binder non-null before any test body runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reprintOfAnUnpaidInvoiceIsRefusedThroughTheBoundService() throws Exception {
        List<FiscalizeResult> results = new ArrayList<>();
        binder.service.listeners.add(new PaymentCallback() {
            public void setToken(String value) {}

            public void onResult(FiscalizeResult result) {
                results.add(result);
            }
        });
        // A new, empty Invoice counts as unfinished, so the print ends with that error instead of
        // printing.
        binder.service.startPrint(new Invoice());
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Indexing results.get(0) throws if no result arrived within the 100 rounds.
        assertEquals("Invoice not finished", results.get(0).error.getMessage());
        assertFalse(PaymentService.busy);
    }

    @Test
    public void aPrintStartedFromAResultKeepsItsOperationCode() throws Exception {
        List<Integer> operations = new ArrayList<>();
        binder.service.listeners.add(new PaymentCallback() {
            public void setToken(String value) {}

            public void onResult(FiscalizeResult result) {
                operations.add(PaymentService.currentOperation);
                // Only the first result starts another print, which keeps the chain at two prints.
                if (operations.size() == 1) binder.service.startPrint(new Invoice()); // the next print, from the callback
            }
        });
        binder.service.startPrint(new Invoice());
        for (int i = 0; i < 100 && operations.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // operations.get(1) was recorded while the second result was handled. A value of 4 means
        // the nested startPrint set the print operation and nothing changed it before its callback
        // ran.
        assertEquals(4, (int) operations.get(1)); // the second print's result still shows print (4)
    }
}
