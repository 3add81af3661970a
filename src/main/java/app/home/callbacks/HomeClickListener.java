/*
 * Handles every button on the home screen through one listener, with action picking the work:
 * forgot password, sync, configuration, company data, documents, terminal registration, sync
 * status, login or license info. Most cases start another activity or hand off to HomeActivity.
 * Registration reads the form, stores the free and demo flags on the activity, and passes an IO
 * task with a fresh request id to the registration fragment's executor. Login validates the two
 * fields and checks the stored user. On success it replaces the session, writes a user log entry
 * and refreshes the home screen.
 */
package app.home.callbacks;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import eu.ralsaren.integrationlibrary.PantheonRequests;
import eu.ralsaren.pantheonra.cloud.types.LeadRegistration;
import eu.ralsaren.pantheonra.entity.Session;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.entity.UserLog;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.MasterDataActivity;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.pantheonra.view.startup.ForgotPasswordActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import app.util.AppUtils;
import app.util.ViewUtil;
import app.util.FormatUtils;
import app.vat.VatValidator;
import app.config.FiscalConfig;
import app.config.ConfigStore;
import app.enums.Country2;
import app.print.PrinterSession;
import app.document.scan.BackgroundTask;
import app.dialog.MessageDialogFragment;
import app.asynctask.UiTaskRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import si.a1.blagajna.R;

/**
 * Click listener for HomeActivity buttons.
 * Supports multiple action modes based on 'action' parameter.
 */
public final class HomeClickListener implements View.OnClickListener {

    // 0 = forgot password, 1 = sync, 2 = configuration, 3 = company data, 4 = documents, 5 = register terminal, 6 = montenegro flag, 7 = login, other = license info
    public final int action;
    public final HomeActivity activity;

    public HomeClickListener(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (this.action) {
            case 0:
                // forgot password button: pre-fill username
                TextView usernameField = activity.findViewById(R.id.username);
                Intent intent = new Intent(activity.getApplicationContext(), ForgotPasswordActivity.class);
                intent.putExtra("userName", usernameField.getText().toString());

                // The username typed so far goes along as the userName extra, and the screen is
                // started through the activity's settingsLauncher rather than startActivity.
                activity.settingsLauncher.launch(intent);
                break;
            case 1:
                // sync button: use pending request if available, otherwise run full sync
                PantheonRequests requests = HomeActivity.pendingRequest;
                // A request held in the static pendingRequest takes priority; startSyncIfDue runs
                // only when there is none.
                if (requests != null) {
                    activity.handlePendingRequest(requests);
                } else {
                    activity.startSyncIfDue();
                }
                break;
            case 2:
                intent = new Intent(activity.getApplicationContext(), ConfigActivity.class);
                activity.startActivity(intent);
                break;
            case 3:
                // Camera permission is needed only above Android 11. On API 30 and lower the
                // company data screen opens without it; otherwise a permission prompt is shown
                // instead.
                if (AppUtils.hasPermission("android.permission.CAMERA") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    intent = new Intent(activity.getApplicationContext(), MasterDataActivity.class);
                    activity.startActivity(intent);
                } else {
                    activity.showPermissionDialog(activity.getString(R.string.prompt_message_for_permission));
                }
                break;
            case 4:
                intent = new Intent(activity.getApplicationContext(), ProcessesActivity.class);
                activity.startActivity(intent);
                break;
            case 5:
                String siteId = ViewUtil.getActivityText(activity, R.id.site_identifier);
                VatValidator validator = new VatValidator(FiscalConfig.getCountry());
                // An identifier that fails the tax number check for the configured country stops
                // registration with a toast before any other field is read or a request is sent.
                if (!validator.isValid(siteId)) {
                    ViewUtil.showShortToastResource(R.string.error_unknown_tax_number);
                    break;
                }
                // The tax number is read again from the same site_identifier field that was just
                // validated.
                String taxNumber = ((TextView) activity.findViewById(R.id.site_identifier)).getText().toString();
                String deviceSerial = ((TextView) activity.findViewById(R.id.device_serial)).getText().toString();
                String regUser = ((TextView) activity.findViewById(R.id.reg_user)).getText().toString();
                Switch freeSwitch = (Switch) activity.findViewById(R.id.cb_free);
                Switch demoSwitch = (Switch) activity.findViewById(R.id.cb_demo);
                // A switch counts only when it exists, is checked and is visible, so a hidden
                // switch left checked does not turn on free or demo mode.
                activity.freeMode = freeSwitch != null && freeSwitch.isChecked() && freeSwitch.getVisibility() == View.VISIBLE;
                activity.demoMode = demoSwitch != null && demoSwitch.isChecked() && demoSwitch.getVisibility() == View.VISIBLE;
                // The fragment's host is set to this activity before any task is started on its
                // executor.
                RegistrationFragment controller = activity.getRegistrationFragment();
                controller.host = activity;
                UiTaskRunner taskRunner = controller.executor;
                if (!activity.freeMode && !activity.demoMode) {
                    // Serbia and Kosovo register through ProgressState without the registering
                    // user. Every other country uses RegistrationRequest, which also gets regUser.
                    if (FiscalConfig.getCountry() != Country2.SERBIA && FiscalConfig.getCountry() != Country2.KOSOVO) {
                        // In all three branches requestId is incremented before updateState(1), so
                        // the id handed to the task is the fragment's new current value.
                        int requestId = ++controller.requestId;
                        controller.updateState(1);
                        taskRunner.executeIo(new RegistrationRequest(controller, deviceSerial, taxNumber, regUser, requestId, 1));
                    } else {
                        int requestId = ++controller.requestId;
                        controller.updateState(1);
                        taskRunner.executeIo(new ProgressState(controller, deviceSerial, taxNumber, requestId, 0));
                    }
                } else {
                    // free or demo registration is sent as a lead
                    LeadRegistration registration = new LeadRegistration();
                    registration.taxNumber = taxNumber;
                    // The contact name is the lead name field with a fixed Contoso- prefix in
                    // front.
                    registration.contactName = "Contoso-" + ViewUtil.getActivityText(activity, R.id.leadName);
                    registration.company = ViewUtil.getActivityText(activity, R.id.leadCompany);
                    // The country code is null when no country is configured.
                    registration.country = FiscalConfig.getCountry() != null ? FiscalConfig.getCountry().code : null;
                    registration.telephone = ViewUtil.getActivityText(activity, R.id.leadTelephone);
                    registration.email = ViewUtil.getActivityText(activity, R.id.leadEmail);
                    int requestId = ++controller.requestId;
                    controller.updateState(1);
                    taskRunner.executeIo(new BackgroundTask(requestId, 2, controller, registration));
                }
                break;
            case 7:
                // Only username and password are collected, and their values are keyed by view id
                // in formValues.
                int[] fieldIds = new int[]{R.id.username, R.id.password};
                // Fields are looked up from the clicked view's root, so they must be in the same
                // window as the login button.
                View view = v.getRootView();
                boolean validationError = false;
                Map<Integer, Object> formValues = new HashMap<>();
                for (int i = 0; i < fieldIds.length; ++i) {
                    int id = fieldIds[i];
                    View formdWidget = view.findViewById(id);
                    Object val = null;
                    if (formdWidget instanceof EditText) {
                        EditText field = (EditText) formdWidget;
                        // A field whose input type has the 0x2000 bit but not the text class is
                        // parsed as a Double. Unparseable text throws NumberFormatException, a
                        // subclass of IllegalArgumentException, so a format toast is shown and val
                        // stays null.
                        if ((field.getInputType() & 0x00002000) == 0x00002000 && (field.getInputType() & InputType.TYPE_CLASS_TEXT) != InputType.TYPE_CLASS_TEXT) {
                            try {
                                val = Double.valueOf(field.getText().toString());
                            } catch (IllegalArgumentException e) {
                                ViewUtil.showShortToastResource(R.string.val_msg_field_format);
                            }
                        } else {
                            // A text field must hold more than whitespace. A blank field is named
                            // by its hint in the required message and counts as missing.
                            val = field.getText().toString();
                            if (((String) val).trim().length() == 0) {
                                ViewUtil.showShortToastMessage(field.getHint() + " " + view.getResources().getString(R.string.val_msg_field_required));
                                val = null;
                            }
                        }
                    }
                    // A missing view or a view that is not an EditText also leaves val null, so it
                    // is flagged as a validation error too.
                    if (val == null) {
                        validationError = true;
                    } else {
                        formValues.put(id, val);
                    }
                }

                // Any bad field discards the whole map, so from here on formValues == null means
                // the form was invalid.
                if (validationError) formValues = null;
                boolean userActive = true;
                if (formValues != null) {
                    String username = (String) formValues.get(R.id.username);
                    String password = (String) formValues.get(R.id.password);

                    // With no matching user, initialized keeps its previous value; only a found
                    // user's active flag picks the toast below.
                    User user = User.getByUsernameNormalized(username);
                    if (user != null) {
                        PrinterSession.initialized = user.is_active;
                        userActive = user.is_active;
                    }
                    // Only the username is written to the log; the password is replaced by a fixed
                    // mask.
                    Log.log(4, "Login", "Login attempt: username='" + username + "' password='***'");
                    // Login needs a found user, a matching password and an active flag. Failing
                    // any one of them logs a failed login.
                    if (user != null && user.verifyPassword(password) && user.is_active) {
                        // A successful check with a null user id skips this block and its break.
                        // It falls through to the toasts below and, with userActive true, shows
                        // the wrong username/password message.
                        if (user.id != null) {
                            // All earlier sessions are deleted first, so only the new one exists.
                            // Its id is the user's id, and the session and the log entry share one
                            // start time taken from the same Calendar.
                            Session.deleteAll();

                            Session session = new Session();
                            Calendar calendar = Calendar.getInstance();
                            session.id = user.id;
                            session.session_start_uts = calendar.getTime();
                            session.saveAndCommit();

                            UserLog log = new UserLog();
                            // Each login log entry gets a fresh random uid.
                            log.user_log_uid = FormatUtils.randomUuid();
                            log.user_id = user.id;
                            log.user_name = user.getUserName();
                            log.session_start_uts = calendar.getTime();
                            log.saveAndCommit();

                            Log.log(3, "Login", "Login successful");
                            PrinterSession.setCachedUser(user);
                            PrinterSession.setSession(session);

                            Date croatiaDeadline = FiscalConfig.croatiaDeadline;
                            // Stores 0 under pin_login_retries after a successful password login.
                            ConfigStore.setInt(0, "pin_login_retries", true);

                            // hide software keyboard if active, then refresh
                            View focusedView = activity.getCurrentFocus();
                            if (focusedView != null) {
                                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                                        .hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                            }
                            // The password field is cleared after the refresh, so the typed
                            // password does not stay on screen.
                            activity.refreshHomeState();
                            ViewUtil.setActivityText(activity, R.id.password, "");
                            // Announcements are shown only when openFiscalWizardIfNeeded returns
                            // false.
                            if (!activity.openFiscalWizardIfNeeded()) {
                                activity.showVisibleAnnouncements();
                            }
                            // This break ends a successful login, so none of the toasts below are
                            // shown.
                            break;
                        }
                    } else {
                        Log.log(3, "Login", "Login failed");
                    }
                }
                // Invalid fields give "enter username/password". A valid form with an inactive
                // user gives "user not active". Anything else gives "wrong username/password".
                if (formValues == null || !userActive) {
                    if (formValues != null && !userActive)
                        ViewUtil.showShortToast(R.string.login_msg_user_not_active);
                    else
                        ViewUtil.showShortToast(R.string.login_msg_enter_unpw);
                } else
                    ViewUtil.showShortToast(R.string.login_msg_wrong_unpw);
                break;
            case 6:
                // Tapping the sync status starts a sync; the log is purged only for Montenegro.
                boolean purgeLog = FiscalConfig.getCountry() == Country2.MONTENEGRO;
                activity.screenLifecycle.startSync(purgeLog);
                break;
            default:
                // license info button
                Date deadline = FiscalConfig.croatiaDeadline;

                // The three config values fill the license_info_msg placeholders in this order:
                // company_name, company_oib and license_serial_number.
                Object[] msgArg = {ConfigStore.getString("company_name"), ConfigStore.getString("company_oib"), ConfigStore.getString("license_serial_number")};
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(activity.getString(R.string.license_info_title), activity.getString(R.string.license_info_msg, msgArg));
                dialog.show(activity.getSupportFragmentManager(), "license_info");
                break;
        }
    }
}
