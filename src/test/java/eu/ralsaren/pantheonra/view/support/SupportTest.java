/*
 * Tests the support registration form and the remote-support request against cloud servers that
 * Servers.start runs for the test. The @Before step signs in an admin, saves a user and makes it
 * the session's current user, so the forms that fill from the signed-in user find it. await sleeps
 * and drains the main looper until a condition holds. It is needed because the cloud answers off
 * the main thread and each screen finishes only after that answer arrives.
 */
package eu.ralsaren.pantheonra.view.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import app.print.PrinterSession;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.view.CatalogState;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import si.a1.blagajna.R;
import si.a1.blagajna.tools.Servers;

/** The support registration and the support request go to the vendor cloud, and its answer is shown. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    /**
     * The user created before each test; its user_uid is used to read the saved record back.
     */
    private User ana;

    @Before
    public void signedInUser() throws Exception {
        CatalogState.signedInAdmin();
        ana = new User();
        ana.user_uid = "6f1c2d3e-user-ana"; // as the cloud sync brings it
        ana.setUserName("ana");
        ana.display_name = "Ana Novak";
        ana.is_active = true;
        // The user is committed to the database before it goes into the session, so the later
        // lookup by uid finds it.
        ana.saveAndCommit();
        PrinterSession.setCachedUser(ana); // signed in, as the PIN pad leaves it
        PrinterSession.setUser(ana);
        // The servers start last, once the user they answer for exists.
        Servers.start();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds, before the final assertTrue fails the
        // test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { // the cloud answers on a background thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theRegistrationReachesTheCloudAndItsAnswerIsShown() throws Exception {
        SupportRegisterActivity form = Robolectric.buildActivity(SupportRegisterActivity.class).setup().get();
        assertEquals("Ana", ((EditText) form.findViewById(R.id.name)).getText().toString()); // filled from the signed-in user
        assertEquals("Novak", ((EditText) form.findViewById(R.id.lastName)).getText().toString());
        // Submitting without a password stops at validation with a toast, before any cloud call.
        form.findViewById(R.id.submit).performClick();
        assertEquals("Password is required", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.password)).setText("secret");
        ((EditText) form.findViewById(R.id.email)).setText("ana@shop.test");
        form.findViewById(R.id.submit).performClick();
        // The form finishes only after the cloud's success answer, whose message is then the
        // latest toast.
        await(form::isFinishing);
        assertEquals("Usersite user successfully saved.", ShadowToast.getTextOfLatestToast());
        // Reading the user back by uid shows the fields filled from the cloud's answer.
        User saved = new User().get(ana.user_uid);
        assertNotNull(saved.anUserId); // the cloud's user id
        assertTrue(saved.usersite_username, saved.usersite_username.startsWith("ana@")); // the support account's name, as the cloud keeps it
    }

    @Test
    public void aSupportRequestGetsItsSessionFromTheCloudAndOpensTheRemoteSupportApp() throws Exception {
        android.content.pm.PackageInfo isl = new android.content.pm.PackageInfo(); // the remote support app is installed
        isl.packageName = "com.islonline.isllight.mobile.android";
        // Registering the package makes the package manager report the remote support app as
        // installed.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(isl);
        SupportActivity screen = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // A send with an empty reason only shows the description warning.
        screen.findViewById(R.id.buttonSend).performClick();
        assertEquals(screen.getString(R.string.toast_remote_support_description_warning), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.et_support_reason)).setText("Printer does not print");
        screen.findViewById(R.id.buttonSend).performClick();
        // Idling lets the agreement dialog fragment appear before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment agreement = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("tag_license_agree");
        ((android.app.AlertDialog) agreement.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);

        Intent remote = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.islonline.isllight.mobile.android", remote.getPackage());
        // The launch command must be "--connect session-" followed by the digits of the session
        // the cloud gave.
        assertTrue(remote.getStringExtra("cmdline"), remote.getStringExtra("cmdline").matches("--connect session-\\d+"));
    }
}
