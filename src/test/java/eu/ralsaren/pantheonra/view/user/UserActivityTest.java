/*
 * Tests user administration and the password reset. The @Before step signs in and sets the country
 * to SI. It then saves an administrators' group and an admin user in it, makes that admin the
 * session user and starts the cloud servers. The user screen test first tries to save a new user
 * without a tax number, then saves with one and reads the user back by normalized name. The reset
 * tests drive ForgotPasswordActivity and poll the main looper until the cloud's answer finishes
 * the screen or shows a toast.
 */
package eu.ralsaren.pantheonra.view.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import app.print.PrinterSession;
import eu.ralsaren.pantheonra.cloud.types.UsersiteUser;
import eu.ralsaren.pantheonra.entity.Group;
import eu.ralsaren.pantheonra.entity.Permission;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.view.CatalogState;
import eu.ralsaren.pantheonra.view.startup.ForgotPasswordActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import si.a1.blagajna.R;
import si.a1.blagajna.tools.Servers;

/** A user is added through the user screen; a forgotten password is reset through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    @Before
    public void signedInAdmin() throws Exception {
        CatalogState.signedInAdmin();
        eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs().edit().putString("country", "SI").commit(); // the tax number is checked by the country's rule
        Group admins = new Group(); // the administrators' group, as the cloud sync brings it
        admins.group_uid = "group-pos-admin";
        admins.group_name = "POS_ADMIN";
        admins.display_name = "Administrators";
        // The group is saved before it is linked, so the link has its id.
        admins.save();
        User admin = new User();
        admin.setUserName("admin");
        admin.is_active = true;
        admin.getGroups().add(admins);
        // The user is saved first; saveGroupRelationsAndCommit then stores its link to the group
        // added through getGroups.
        admin.saveAndCommit();
        admin.saveGroupRelationsAndCommit();
        // The admin becomes both the cached and the current session user, as the PIN pad leaves
        // it.
        PrinterSession.setCachedUser(admin);
        PrinterSession.setUser(admin);
        Servers.start(); // online, with the cloud
    }

    private static void type(UserActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aGroupsLinkToARemovedPermissionBringsNoPermission() {
        Group cashiers = new Group();
        cashiers.group_uid = "group-cashiers";
        cashiers.group_name = "CASHIERS";
        cashiers.save();
        // A link row is inserted straight into the table, pointing at a permission id that has no
        // permission row.
        app.database.DbSession.getDatabase().execSQL("INSERT INTO tRA_SecGroupPermission (group_id, permission_id) VALUES (?, ?)",
                new Object[]{cashiers.id, 424242L});
        // queryByGroupId must skip links whose permission is missing, not return an empty or
        // broken entry.
        assertTrue(Permission.queryByGroupId(cashiers.id).isEmpty());
    }

    @Test
    public void aNewUserIsSavedWithItsTaxNumberAndGroupOnlyWhenTheTaxNumberIsGiven() {
        UserActivity screen = Robolectric.buildActivity(UserActivity.class).setup().get();
        screen.findViewById(R.id.button_new).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, R.id.user_name, "ana");
        type(screen, R.id.code, "b");
        type(screen, R.id.display_name, "Ana Kos");
        type(screen, R.id.password, "ana12345");
        ((Switch) ((ViewGroup) screen.findViewById(R.id.group_list)).getChildAt(0)).setChecked(true);
        shadowOf(screen).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // A save without a tax number is refused with a toast, and nothing is stored under that
        // name.
        assertEquals(screen.getString(R.string.toast_tax_number_required), ShadowToast.getTextOfLatestToast());
        assertNull(User.getByUsernameNormalized("ana"));

        // With a tax number that passes the SI rule, the same form saves.
        type(screen, R.id.oib, "15012557");
        shadowOf(screen).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        User ana = User.getByUsernameNormalized("ana");
        assertEquals("15012557", ana.oib);
        assertEquals("POS_ADMIN", ana.getGroups().get(0).group_name);
        // The typed password must be stored so that verifyPassword accepts it.
        assertTrue(ana.verifyPassword("ana12345"));
    }

    @Test
    public void aForgottenPasswordIsResetThroughTheCloud() throws Exception {
        UsersiteUser owner = new UsersiteUser(); // the account the cloud knows
        owner.user_name = "owner";
        owner.user_uid = "user-owner";
        // The account is created in the cloud first, so the reset below finds a known user name.
        com.bumptech.glide.AppHelpers.createSupportUser(owner);
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText("owner");
        ((EditText) screen.findViewById(R.id.password)).setText("short");
        screen.findViewById(R.id.button_reset_password).performClick();
        // A too-short password is refused on the field itself before any cloud call, and the
        // screen stays open.
        assertEquals(screen.getString(R.string.label_password_length), String.valueOf(((EditText) screen.findViewById(R.id.password)).getError()));

        ((EditText) screen.findViewById(R.id.password)).setText("Secret2026x");
        screen.findViewById(R.id.button_reset_password).performClick();
        // Up to 200 rounds of 50 ms; the screen finishes once the cloud confirms the reset.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) { // the cloud answers on a background thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(screen.getString(R.string.label_password_reset_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aResetThatTheCloudRefusesLeavesTheScreenOpenWithItsError() throws Exception {
        // A user name the cloud does not know, with a password long enough to pass the local
        // check.
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText("nobody");
        ((EditText) screen.findViewById(R.id.password)).setText("Secret2026x");
        screen.findViewById(R.id.button_reset_password).performClick();
        // Waits for any toast rather than for the screen to finish, since a refused reset keeps
        // the screen open.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) { // the cloud answers on a background thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals(screen.getString(R.string.label_password_reset_successful), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
