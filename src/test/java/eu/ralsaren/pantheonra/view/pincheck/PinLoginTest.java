/*
 * Drives the home screen's PIN pad under Robolectric. setUp writes a site settings file, loads
 * sites, sets the country, a valid licence and PIN login, and saves one active user with PIN 1234,
 * then builds HomeActivity. Each test types digits through enter, which clicks the keys and
 * flushes the main looper. It then checks the toast, the printer session, the retry counter kept
 * in ConfigStore, and which screens the buttons and menu start. The last test clears the session
 * at its end.
 */
package eu.ralsaren.pantheonra.view.pincheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.config.ConfigStore;
import app.print.PrinterSession;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import si.a1.blagajna.R;

/** The PIN pad of the home screen refuses a wrong PIN and lets the right one in. */
@RunWith(RobolectricTestRunner.class)
public class PinLoginTest {
    /**
     * Built last in setUp, after the site, licence, PIN setting and user are stored, so the
     * activity reads all of them when it is created.
     */
    private HomeActivity home;

    @Before
    public void registeredSiteWithAPinUser() {
        // a registered device whose licence the server granted: the test begins behind that check
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        // Runs after settings.json is written, so it loads the site reference just written.
        app.core.Site.loadSites();
        PantheonRAApplication.getPrefs().edit().putString("country", "SI").commit();
        // The licence JSON and the pinLogin flag must be stored before the activity is built at
        // the end of this method.
        ConfigStore.setString("license_json", "{\"license_valid\":true,\"license_type\":\"PARA\"}", true);
        ConfigStore.setBoolean("pinLogin", true, true);
        User user = new User();
        user.setUserName("ana");
        user.display_name = "Ana";
        user.is_active = true;
        // 1234 is the PIN the tests enter to sign in; 9999 is the wrong one.
        user.setPin("1234");
        // Committed before buildActivity, so the user exists when the screen comes up.
        user.saveAndCommit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Each digit picks the view named buttonN plus that digit, looked up by resource name at
     * runtime; "12" clicks buttonN1 and then buttonN2. Only the characters 0 to 9 name real keys.
     */
    private void enter(String pin) {
        for (char digit : pin.toCharArray()) {
            home.findViewById(home.getResources().getIdentifier("buttonN" + digit, "id", home.getPackageName())).performClick();
        }
        home.findViewById(R.id.buttonEnter).performClick();
        // Without this idle, work that the clicks post to the main looper (the toast, the layout
        // switch) would not have run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOneLogsIn() {
        // Before any PIN is entered, the signed-out PIN frame is showing.
        assertEquals(View.VISIBLE, home.findViewById(R.id.frame_when_not_logged_in_pin).getVisibility());

        enter("9999");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(PrinterSession.isSessionActive());
        // A wrong PIN counts one retry; the default 0 is read when the key is unset.
        assertEquals(1, ConfigStore.getIntOrDefault(0, "pin_login_retries"));

        enter("1234");
        assertTrue(PrinterSession.isSessionActive());
        assertEquals(View.VISIBLE, home.findViewById(R.id.frame_when_logged_in).getVisibility());
        // The right PIN resets the counter from 1 back to 0.
        assertEquals(0, ConfigStore.getIntOrDefault(0, "pin_login_retries"));
    }

    /**
     * Clicks, flushes the looper and takes the next intent from the shadow's queue, so consecutive
     * calls each see their own button's intent. If no activity was started, getNextStartedActivity
     * gives null and the call fails here.
     */
    private String opens(int buttonId) {
        home.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    /** Once signed in, the home screen's buttons and menu open the screens they name. */
    @Test
    public void signedInTheButtonsAndTheMenuOpenTheirScreens() {
        shadowOf(home.getApplication()).grantPermissions("android.permission.CAMERA");
        enter("1234");
        assertEquals("Ana", ((android.widget.TextView) home.findViewById(R.id.logged_user_name)).getText().toString());
        assertEquals(eu.ralsaren.pantheonra.view.MasterDataActivity.class.getName(), opens(R.id.button_reference));
        assertEquals(eu.ralsaren.pantheonra.view.ProcessesActivity.class.getName(), opens(R.id.button_operations));
        assertEquals(eu.ralsaren.pantheonra.view.config.ConfigActivity.class.getName(), opens(R.id.button_sync));

        // The menu is searched by its English title. If no item matches, announcements stays null.
        android.view.Menu menu = shadowOf(home).getOptionsMenu();
        android.view.MenuItem announcements = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Announcements".equals(String.valueOf(menu.getItem(i).getTitle()))) announcements = menu.getItem(i);
        }
        home.onOptionsItemSelected(announcements);
        assertEquals(eu.ralsaren.pantheonra.view.announcement.AnnouncementActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** The Support menu opens the support registration only on a standard licence (site setting license_type S). */
    @Test
    public void theSupportMenuOpensTheRegistrationOnAStandardLicence() {
        enter("1234");
        android.view.Menu menu = shadowOf(home).getOptionsMenu();
        android.view.MenuItem support = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Support".equals(String.valueOf(menu.getItem(i).getTitle()))) support = menu.getItem(i);
        }
        home.onOptionsItemSelected(support);
        // With license_type PARA from setUp, Support only shows the licence toast.
        assertEquals(home.getString(R.string.toast_remote_support_license), ShadowToast.getTextOfLatestToast());

        // license_type is a separate key from the field inside license_json; set to S, it makes
        // the same menu item open the registration.
        ConfigStore.setString("license_type", "S", true);
        home.onOptionsItemSelected(support);
        assertEquals(eu.ralsaren.pantheonra.view.support.SupportRegisterActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        PrinterSession.clearSession(); // signed out: the stored session stays with the open database for the next test
    }
}
