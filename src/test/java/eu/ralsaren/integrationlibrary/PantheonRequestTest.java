/*
 * Follows one payment request from an external caller through HomeActivity to the register and
 * back. The integration library starts the request from a plain Activity, and the intent it sends
 * is used to create HomeActivity. openMainScreen must then pass the same request on to
 * CashRegisterActivity. A register result with an externalResult extra finishes HomeActivity and
 * becomes its result intent for the caller.
 */
package eu.ralsaren.integrationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.core.Site;
import app.print.PrinterSession;
import app.util.AppUtils;

import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.a1.blagajna.tools.Servers;

/** The integration API: another app's request reaches HomeActivity, goes on to the register, and its answer comes back. */
@RunWith(RobolectricTestRunner.class)
public class PantheonRequestTest {

    @Before
    public void signedIn() {
        // a registered device's site, an open journal, the main warehouse and a signed-in admin (the licence server
        // grants no licence: the test begins behind that check, where HomeActivity opens the register)
        AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        Site.loadSites();
        Servers.start();
        Journal journal = new Journal();
        journal.start_uts = new Date();
        journal.save();
        Partner warehouse = new Partner();
        warehouse.code = "W1";
        warehouse.name = "Main warehouse";
        warehouse.acWarehouse = true;
        warehouse.save();
        User admin = new User();
        admin.setUserName("admin");
        admin.is_active = true;
        // The admin is only put in PrinterSession's cache, not saved.
        PrinterSession.setCachedUser(admin);
    }

    @Test
    public void requestIsCarriedOutAndAnswered() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The request is compared after the intent round trip, so PantheonRequests equality must
        // go by value.
        PantheonRequests request = new PantheonRequests(7L, "P1", new BigDecimal("12.50"), null, PaymentMethod.CASH, "admin");
        PantheonRAIntegration.Companion.requestPayment(caller, request, 1);
        Intent sent = shadowOf(caller).getNextStartedActivity();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, sent).setup().get();
        // Idling lets main-looper work posted during setup run before openMainScreen is called.
        shadowOf(Looper.getMainLooper()).idle();
        home.openMainScreen();
        Intent register = shadowOf(home).getNextStartedActivity();
        assertEquals(CashRegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(request, register.getSerializableExtra(PantheonRAIntegration.PANTHEON_REQUEST_CODE));

        PantheonResponse answer = new PantheonResponse("OK", 0, "", "Invoice 1/1/1");
        // receiveResult is matched to the intent HomeActivity started, which is how its result
        // handling is reached.
        shadowOf(home).receiveResult(register, Activity.RESULT_OK, new Intent().putExtra("externalResult", answer));

        assertTrue(home.isFinishing());
        // getResponse reads the answer back out of HomeActivity's result intent, as the calling
        // app would.
        assertEquals(answer, PantheonRAIntegration.Companion.getResponse(shadowOf(home).getResultIntent()));
    }
}
