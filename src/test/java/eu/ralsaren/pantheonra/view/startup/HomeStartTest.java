/*
 * Runs the launcher's start-up gates under Robolectric. gateOf creates an activity only up to
 * onCreate and reads which activity it started. The tests use it to see where HomeActivity sends a
 * first start or an outdated app. Preferences, the sites read from settings.json and ConfigStore
 * values are set before the code that reads them runs. The licence test starts Servers so the
 * background request can be answered, then polls the main looper until a toast appears.
 */
package eu.ralsaren.pantheonra.view.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import si.a1.blagajna.R;
import si.a1.blagajna.tools.Servers;

/** The launcher's startup flow, the first start and the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {

    /** Finishes in onCreate (as HomeActivity's gates do) and gives the activity it started. */
    private static String gateOf(Class<? extends android.app.Activity> c) {
        // Only create() runs, because a gate that finishes in onCreate has already started its
        // next activity by then.
        ActivityController<? extends android.app.Activity> ac = Robolectric.buildActivity(c).create();
        assertTrue(ac.get().isFinishing());
        // If nothing was started, getNextStartedActivity gives null and this line throws instead
        // of returning a name.
        return shadowOf(ac.get()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstStartChoosesTheCountryThenShowsTheRegistration() {
        // With no country stored, the first start goes to the country chooser.
        assertEquals(CountryChooserActivity.class.getName(), gateOf(HomeActivity.class));

        CountryChooserActivity chooser = Robolectric.buildActivity(CountryChooserActivity.class).setup().get();
        // Pressing next without choosing keeps the chooser's default, which is expected to store
        // SI under "country" and lead back to HomeActivity.
        chooser.findViewById(R.id.next_button).performClick();
        assertEquals("SI", PantheonRAApplication.getPrefs().getString("country", null));
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        // no site is registered yet: the home screen shows the registration form
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.frame_when_not_registered).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.frame_when_logged_in).getVisibility());

        // a demo registration asks for the lead instead: the serial number goes with its label
        home.findViewById(R.id.cb_demo).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.label_device_serial).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutLead).getVisibility());
    }

    @Test
    public void anUnknownUserNameIsToldItIsWrong() {
        // A stored country lets HomeActivity skip the chooser gate and show its own form.
        PantheonRAApplication.getPrefs().edit().putString("country", "SI").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((android.widget.EditText) home.findViewById(R.id.username)).setText("nobody");
        ((android.widget.EditText) home.findViewById(R.id.password)).setText("secret");
        // A site is written to settings.json and loaded before login is pressed, so the login has
        // a site to check the unknown name against.
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();

        home.findViewById(R.id.button_login).performClick();

        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerMinimumVersionLeadsToTheUpgradeScreen() {
        // A stored MINIMUM_VERSION newer than the running app makes HomeActivity's gate start the
        // upgrade screen.
        PantheonRAApplication.getPrefs().edit().putInt("MINIMUM_VERSION", 162).commit();
        assertEquals(AppUpgradeActivity.class.getName(), gateOf(HomeActivity.class));
    }

    @Test
    public void theLicenceServersRefusalIsShown() throws Exception {
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        PantheonRAApplication.getPrefs().edit().putString("country", "SI").commit();
        // The servers start before the licence request so the background call gets an answer.
        Servers.start();
        // A refusing licence answer with its error message is stored under license_json; the toast
        // checked below must carry that message.
        app.config.ConfigStore.setString("license_json", "{\"license_valid\":false,\"error_message\":\"Licence refused\"}", true);

        LicenseCheckActivity gate = Robolectric.buildActivity(LicenseCheckActivity.class).setup().get();
        gate.findViewById(R.id.licenceButton).performClick();
        // Up to 200 rounds, each sleeping 50 ms and advancing the main looper's clock by 100 ms;
        // the loop stops at the first toast.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) { // the licence server answers on a background thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertEquals("Licence refused", ShadowToast.getTextOfLatestToast());
        assertEquals(3, com.bumptech.glide.QueryHelpers.l()); // the refusal is kept: the launcher leads here again
        // The refusal leaves the gate screen open.
        assertTrue(!gate.isFinishing());

        // the licence information names the company, its tax number and the serial number the registration gave
        app.config.ConfigStore.setString("company_name", "Corner Shop", true);
        com.bumptech.glide.AppHelpers.registerDevice("12345679", "secret", false, false, "RA-1");
        gate.findViewById(R.id.license_info).performClick();
        // Idling lets the licence dialog show, and its text is read from the standard message view
        // of the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        String info = String.valueOf(((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
        assertTrue(info, info.contains("Corner Shop") && info.contains("12345679") && info.contains("RA-1"));
    }
}
