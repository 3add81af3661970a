/*
 * Handles clicks on the PIN pad, and the PinPadView passed in holds the PIN being typed. Digit
 * keys add to the PIN, up to 6 characters. Backspace shortens it. The info key opens a license
 * dialog. Login checks the PIN against every stored user. A match replaces all sessions with a new
 * one and resets the persisted retry counter. A miss increments that counter, and on reaching 3 it
 * turns PIN login off. Every key that changes the PIN calls updateDisplay afterwards so the
 * display and buttons stay in step.
 */
package app.pinpad;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.dialog.MessageDialogFragment;
import app.print.PrinterSession;
import util.SoapPropertyHelper;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Session;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.pincheck.PinFragment;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import si.a1.blagajna.R;

/**
 * Click handler for the PIN pad keys. {@link #action} selects the key: 0 digit, 1 login,
 * 2 backspace, anything else shows the license info.
 */
public final class PinKeyListener implements View.OnClickListener {
    public final int action;
    public final PinPadView pinPad;

    public PinKeyListener(PinPadView pinPad, int action) {
        this.action = action;
        this.pinPad = pinPad;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        PinPadView pinPad = this.pinPad;
        switch (action) {
            case 0: {
                TextView button = (Button) view;
                // The length check caps the PIN at 6 characters; for example, "123" plus the
                // button labelled "4" becomes "1234", while a seventh press does nothing.
                if (pinPad.pin.length() < 6) {
                    pinPad.pin = pinPad.pin + button.getText().toString().charAt(0);
                    pinPad.updateDisplay();
                }
                return;
            }
            case 1: {
                FragmentActivity host = pinPad.activity;
                if (host instanceof HomeActivity) {
                    HomeActivity activity = (HomeActivity) host;
                    String pin = pinPad.pin;
                    // Nothing is checked once the activity is finishing or destroyed, but the PIN
                    // is still cleared below.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        ArrayList list = User.query();
                        int size = list.size();
                        int i = 0;
                        User user;
                        // Look for an active user with an id whose PIN matches
                        do {
                            // The bound check sits at the top of the loop, so an empty user list,
                            // or a list with no match, ends in the failure branch and returns.
                            if (i >= size) {
                                Log.write(3, "Login", "PIN Login failed");
                                Date date = FiscalConfig.croatiaDeadline;
                                // The counter is persisted in ConfigStore, so failed attempts add
                                // up across screens until a successful login resets it.
                                ConfigStore.setInt(ConfigStore.getIntOrDefault(0, "pin_login_retries") + 1, "pin_login_retries", true);
                                PinFragment fragment = (PinFragment) activity.getSupportFragmentManager().findFragmentById(R.id.pinFragment);
                                // The fragment's pad may be a different instance from pinPad, so
                                // both are cleared.
                                if (fragment != null) {
                                    PinPadView fragmentPad = fragment.pinController;
                                    fragmentPad.pin = "";
                                    ViewUtil.showShortToast(R.string.toast_pin_wrong);
                                    fragmentPad.updateDisplay();
                                }
                                // Three failures in a row, say 0→1→2→3, switch PIN login off;
                                // refreshHomeState is called so the home screen reflects the
                                // change.
                                if (ConfigStore.getIntOrDefault(0, "pin_login_retries") >= 3) {
                                    ConfigStore.setBoolean("pinLogin", false, true);
                                    activity.refreshHomeState();
                                    ViewUtil.showLongToastText("Maximum number of pin retries exceeded. Please continue with standard login");
                                }
                                pinPad.pin = "";
                                pinPad.updateDisplay();
                                return;
                            }
                            Object o = list.get(i);
                            i++;
                            user = (User) o;
                        } while (!user.verifyPin(pin) || !user.is_active || user.id == null);
                        // All existing sessions are deleted first, so only the new session, keyed
                        // by the user's id and started now, remains.
                        Session.deleteAll();
                        Session session = new Session();
                        Calendar instance = Calendar.getInstance();
                        session.id = user.id;
                        session.session_start_uts = instance.getTime();
                        session.saveAndCommit();
                        Log.write(3, "Login", "Login successful");
                        PrinterSession.setUser(user);
                        PrinterSession.setSession(session);
                        Date date = FiscalConfig.croatiaDeadline;
                        // Resetting to 0 means a later failure starts counting toward the limit of
                        // 3 again.
                        ConfigStore.setInt(0, "pin_login_retries", true);
                        activity.refreshHomeState();
                        ViewUtil.setActivityText(activity, R.id.password, "");
                        // The announcements show only when the fiscal wizard does not start.
                        if (!activity.openFiscalWizardIfNeeded()) {
                            activity.showVisibleAnnouncements();
                        }
                    }
                }
                // This clearing also runs when the host is not a HomeActivity, or after a
                // successful login.
                pinPad.pin = "";
                pinPad.updateDisplay();
                return;
            }
            case 2: {
                // An empty PIN is left untouched, so dropLast is only called on at least one
                // character.
                if (pinPad.pin.length() >= 1) {
                    pinPad.pin = SoapPropertyHelper.dropLast(pinPad.pin, 1, 0);
                    pinPad.updateDisplay();
                }
                return;
            }
            default: {
                Date date = FiscalConfig.croatiaDeadline;
                // The three config strings fill the placeholders of license_info_msg in this
                // order.
                Object[] args = {ConfigStore.getString("company_name"), ConfigStore.getString("company_oib"), ConfigStore.getString("license_serial_number")};
                MessageDialogFragment.newInstance(pinPad.pinFragment.getString(R.string.license_info_title), pinPad.pinFragment.getString(R.string.license_info_msg, args))
                        .show(pinPad.pinFragment.getParentFragmentManager(), "license_info");
                return;
            }
        }
    }
}
