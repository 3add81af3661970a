package eu.ralsaren.pantheonra.view.startup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentTransaction;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import app.asynctask.UiTaskRunner;

import app.background.BackupTimeSpinnerListener;

import com.bumptech.glide.AppHelpers;
import com.bumptech.glide.QueryHelpers;

import app.home.callbacks.DialogShowRunnable;
import app.holder.SyncThrottle;
import app.holder.TypedHolder2;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.config.ConfigStore;
import app.config.FiscalConfig;

import connection.DataSource;

import app.core.Site;

import app.database.DbSession;

import app.syratra.SyraTraHelper;

import app.dialog.SingleChoiceDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.NoteDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.dialog.YesNoDialogListener;

import app.document.scan.DispatchingListener;

import app.enums.Country2;
import app.enums.PrinterType;
import app.enums.TableManagementModule;

import eu.ralsaren.integrationlibrary.PantheonRequests;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.ServerTimeWorker;
import eu.ralsaren.pantheonra.cloud.types.ActivationInfo;
import eu.ralsaren.pantheonra.cloud.types.DeviceInfo;
import eu.ralsaren.pantheonra.entity.Announcement;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.obvimex.ObvimexBroadcastReceiver;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.PrinterContainerService;
import eu.ralsaren.pantheonra.test.SqlEditorActivity;
import eu.ralsaren.pantheonra.view.MasterDataActivity;
import eu.ralsaren.pantheonra.view.announcement.AnnouncementActivity;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.pantheonra.view.fenleFen.FenleFenActivity;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.journal.JournalOpenActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.support.SupportActivity;
import eu.ralsaren.pantheonra.view.support.SupportRegisterActivity;
import eu.ralsaren.pantheonra.view.tables.list.TableListActivity;

import app.fiscal2.MontenegroFiscalEnvironment;
import app.fiscal2.TodaysDepositAutoFiscalizer;

import app.device2.CodeResponse;
import app.crypto.XmlUtil;

import app.invoice.SelectionListener;
import app.invoice.SessionHolder;

import app.printer.CommandBuilder;

import app.home.callbacks.CheckedChangeHandler;
import app.home.callbacks.ConfirmDialogListener;
import app.home.callbacks.SyraTraCallback;

import app.home.callbacks.HomeBackgroundTask;
import app.home.callbacks.HomeClickListener;
import app.home.callbacks.HomeDeferredTask;
import app.home.callbacks.HomeDialogClickListener;
import app.home.callbacks.MenuActionType;
import app.home.callbacks.PrintRunnable;
import app.home.callbacks.RegistrationFragment;
import app.home.callbacks.InvoiceTimeCheckTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import journal.AutoCloseJournalScheduler;

import app.graphics.ColorUtils;

import licensing.LicenseCheckScheduler;
import licensing.LicenseType;
import licensing.SecurityArea;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.protocol.DiffHelper;

import report.ReportBuilder;


import org.greenrobot.eventbus.EventBus;
import printer.PrinterServiceHolder;

import app.print.PrinterSession;

import si.a1.blagajna.R;

import app.sync.MessageListener;
import app.sync.SyncController;
import app.sync.SyncScheduler;
import app.sync.TransferDirection;

import app.task.TaskRunnable;

import taxrates.TaxRatesFetchTask;
import taxrates.TaxRatesListener;

import app.timecheck.TimeMismatchDialog;

import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.ViewUtil;



public class HomeActivity extends AppCompatActivity
        implements MessageListener, YesNoDialogListener, TaxRatesListener, SelectionListener {
    /**
     * Static, so it outlives one instance. refreshHomeState starts a sync while it is true and
     * then clears it. onPause on finish, logout and a cashier mismatch set it back to true, and
     * onSaveInstanceState/onCreate carry it across recreation.
     */
    public static boolean isStartup = true;

    /**
     * Set by refreshHomeState when the registration frame is shown and consumed by
     * openFiscalWizardIfNeeded, so each setting launches the wizard at most once.
     */
    public static boolean fiscalWizardPending;

    /**
     * Request handed in through the "PantheonRequest" intent extra in onCreate. openMainScreen
     * forwards it to the cash register, and onDestroy clears it so no later instance reuses it.
     */
    public static PantheonRequests pendingRequest;

    /**
     * Cached progress dialog, looked up by the tag_progress tag when null; see setProgressVisible.
     */
    public ProgressDialogFragment progressDialog;

    /**
     * Headless fragment from getRegistrationFragment. Its state is replayed by onResume through
     * handleRegistrationStep, and its activationInfo feeds the device selection dialogs.
     */
    public RegistrationFragment registrationFragment;

    /**
     * At most one permission dialog is kept here. showPermissionDialog dismisses the old one
     * before replacing it, and updatePermissionDialog dismisses it once the permissions are
     * granted.
     */
    public AlertDialog permissionDialog;

    /**
     * Counts auto-syncs started from onResume. With maxSyncRetries at 1, that block runs at most
     * once per activity instance.
     */
    public int syncRetryCount;

    // onResume refreshes the screen when the launched screen closes, so the result itself is not read.
    public final ActivityResultLauncher settingsLauncher =
            (ActivityResultLauncher) registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> { });

    /**
     * Used only by openMainScreen when a pending request exists. The register's result goes to a
     * DispatchingListener built with this activity.
     */
    public final ActivityResultLauncher cashRegisterLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DispatchingListener(this, 3));

    /**
     * Filled by onCreateOptionsMenu with every item it adds; onOptionsItemSelected looks up the
     * selected item here to find its action.
     */
    public final HashMap<MenuItem, MenuActionType> menuActions = new HashMap<>();

    /**
     * While true, refreshHomeState skips the license check branch and falls through to the
     * registration frame. Step 3 of handleRegistrationStep clears it.
     */
    public boolean registrationPending = false;
    public boolean wasRegistering = false;
    /**
     * When true, restricted menu entries are left out, openFiscalWizardIfNeeded does nothing, and
     * a finished registration sets the username reminder.
     */
    public boolean registrationFailed = false;
    /** Free or demo registration chosen on the registration form; set by HomeClickListener. */
    public boolean freeMode;
    public boolean demoMode;
    /**
     * Set by registration step 3 and consumed once by the not-logged-in branch of
     * refreshHomeState, which shows the reminder dialog.
     */
    public boolean showUsernameReminder = false;
    /**
     * Tax id and serial kept while the device code dialog is open. onDateRangeConfirmed combines
     * them with the typed code for the "tag_input_password" answer.
     */
    public String pendingTaxId = null;
    public String pendingSerialNo = null;
    /**
     * Reset to true on every resume and set to false by a denied permission result.
     * refreshHomeState checks the printer save path only while it is true.
     */
    public boolean permissionsGranted = true;
    /**
     * After the first system request, requestRuntimePermissions shows a settings dialog instead of
     * asking again when no rationale is possible. It is also one of the two flags that let
     * updatePermissionDialog act at all.
     */
    public boolean permissionRequested = false;
    /**
     * Only cleared here, in updatePermissionDialog; together with permissionRequested it decides
     * whether updatePermissionDialog does anything.
     */
    public boolean permissionDialogPending = false;

    /**
     * Makes onResume post the HomeDeferredTask built with 2 only once per instance.
     */
    public boolean decorPosted = false;

    /**
     * onResume restores its progress, onPause stops its observation and unregisters it from
     * EventBus, and the sync menu action starts syncs through it.
     */
    public final SyncController screenLifecycle = new SyncController(this);
    public final SyncThrottle syncThrottle;
    public final int maxSyncRetries;
    public final AtomicBoolean syncInProgress;

    /**
     * lastCheckTime starts at 0 on the elapsed-realtime clock, which counts from boot. For
     * example, 5 minutes after boot, 0 + 600000 < 300000 is false, so the first check within ten
     * minutes of boot counts as recent. The throttle keeps this activity so it can show the time
     * mismatch dialog and enqueue work.
     */
    public HomeActivity() {
        SyncThrottle throttle = new SyncThrottle(1);
        throttle.lastCheckTime = 0L;
        throttle.activity = this;
        syncThrottle = throttle;
        maxSyncRetries = 1;
        syncInProgress = new AtomicBoolean(false);
    }

    /**
     * Shown for a failed Montenegro day transition, and only while the activity is alive. An empty
     * message falls back to the title text. The three buttons all use HomeDialogClickListener and
     * differ only in the number passed.
     */
    public static void showSyraTraError(HomeActivity activity, String message) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            String safeMessage = TextUtils.isEmpty(message)
                    ? activity.getString(R.string.error_me_day_transition_failed) : message;
            new AlertDialog.Builder(activity).setTitle(R.string.error_me_day_transition_failed)
                    .setMessage(safeMessage).setPositiveButton(R.string.label_retry, new HomeDialogClickListener(activity, 2))
                    .setNegativeButton(R.string.label_cash_register,
                            new HomeDialogClickListener(activity, 1))
                    .setNeutralButton(R.string.label_cash_deposits,
                            new HomeDialogClickListener(activity, 0))
                    .setCancelable(true).create().show();
        }
    }

    /**
     * Lets code outside this class reach super.onResume through the private superOnResume, which
     * onResume's deferred task depends on.
     */
    public static void callSuperOnResume(HomeActivity activity) {
        activity.superOnResume();
    }

    /**
     * Deletes files at every depth and recurses into subdirectories, but leaves the directories
     * themselves, folder included, in place. listFiles returns null for a non-directory or an I/O
     * error, which is treated as nothing to delete. Failed deletes are ignored.
     */
    public static void deleteRecursively(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                } else {
                    child.delete();
                }
            }
        }
    }

    /**
     * Handles a cash deposit obvimex result, only while the activity is alive. A thrown
     * error shows a toast and finishes. Otherwise the deposit is stored as registered only when no
     * problem was collected, and any problem keeps the activity open with a list dialog.
     */
    @Override
    public final void onSelectionMade(SessionHolder result) {
        if (!isFinishing() && !isDestroyed()) {
            // client holds the fiscal response, while invoiceData, productData and settings hold
            // throwables; a non-null invoiceData ends the flow with a toast.
            CodeResponse response = result.client;
            Throwable error = result.invoiceData;
            if (error == null) {
                ArrayList<String> problems = new ArrayList<>();
                Throwable primaryProblem = result.productData;
                // Each of the two collected throwables adds its message, or the generic deposit
                // error text when the message is null.
                if (primaryProblem != null || result.settings != null) {
                    if (primaryProblem != null) {
                        primaryProblem.printStackTrace();
                        problems.add(result.productData.getMessage() != null ? result.productData.getMessage() : getString(R.string.error_cash_deposite_withdraw));
                    }
                    Throwable secondaryProblem = result.settings;
                    if (secondaryProblem != null) {
                        secondaryProblem.printStackTrace();
                        problems.add(result.settings.getMessage() != null ? result.settings.getMessage() : getString(R.string.error_cash_deposite_withdraw));
                    }
                }
                // Success needs a non-null response whose items are null. Items present add the
                // first item's name as a problem, and a missing response adds the generic error.
                // For example, a response with null items and no throwables leaves the list empty
                // and the deposit is saved.
                if (response != null) {
                    if (response.items != null) {
                        problems.add(response.getFirstItem().name);
                    }
                } else {
                    problems.add(getString(R.string.error_cash_deposite_withdraw));
                }
                if (problems.isEmpty()) {
                    // The payload carried by the connection is the deposit being registered; it
                    // gets the client's code and is marked registered before it is committed.
                    CashDeposit deposit = (CashDeposit) result.connection.payload;
                    deposit.acFCDC = result.client.code;
                    deposit.is_registered = true;
                    deposit.saveAndCommit();
                    ViewUtil.showShortToast(R.string.cash_deposit_withdraw_success);
                    // After a successful deposit the activity finishes, and
                    // ObvimexBroadcastReceiver is still notified.
                    finish();
                    sendBroadcast(new Intent(this, ObvimexBroadcastReceiver.class));
                    return;
                }
                // The problem texts become the dialog rows. The OK button goes to
                // HomeDialogClickListener with 3, so this path leaves the activity open until the
                // user answers.
                CharSequence[] items = problems.toArray(new CharSequence[problems.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_cash_deposit_created_with_problems);
                builder.setItems(items, null);
                builder.setPositiveButton(R.string.dialog_ok, new HomeDialogClickListener(this, 3));
                AlertDialog dialog = builder.create();
                dialog.show();
                // The buttons are read after show, when the dialog's views exist. Each is
                // null-checked before it is recoloured.
                TextView positiveButton = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
                TextView negativeButton = dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE);
                if (positiveButton != null) {
                    positiveButton.setTextColor(android.graphics.Color.BLACK);
                }
                if (negativeButton != null) {
                    negativeButton.setTextColor(android.graphics.Color.BLACK);
                }
            } else {
                ViewUtil.showShortToastMessage(error.getMessage());
                finish();
            }
        }
    }

    /**
     * Returns true only when it launched AnnouncementActivity for at least one visible alert;
     * REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
     */
    public final boolean showVisibleAnnouncements() {
        if (!isFinishing() && !isDestroyed()) {
            List list = Announcement.queryVisibleAlert();
            if (list != null && !list.isEmpty()) {
                startActivity(new Intent(getApplicationContext(), AnnouncementActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the given text into the status line and makes it visible, but only while the activity
     * is alive.
     */
    @Override
    public final void onTextEntered(String status) {
        if (!isFinishing() && !isDestroyed()) {
            ViewUtil.setActivityText(this, R.id.textCurrentStatus, status);
            ViewUtil.setActivityVisibility(this, R.id.textCurrentStatus, View.VISIBLE);
        }
    }

    /**
     * Launches the wizard only when the country is neither Serbia nor Kosovo, a premise or device
     * is missing (or a required device is inactive), registration has not failed and the flag is
     * set. For example, with a premise and a device set, a device required but is_active false,
     * and the flag true, the wizard opens and the flag is cleared.
     */
    public final boolean openFiscalWizardIfNeeded() {
        if (FiscalConfig.getCountry() != Country2.SERBIA && FiscalConfig.getCountry() != Country2.KOSOVO
                && (FiscalConfig.getPremise() == null || FiscalConfig.getDevice() == null
                || FiscalConfig.isDeviceRequired() && !FiscalConfig.getDevice().is_active)
                && !registrationFailed && fiscalWizardPending) {
            Intent intent = new Intent(this, FenleFenActivity.class);
            intent.putExtra("IndexTag", 0);
            startActivity(intent);
            fiscalWizardPending = false;
            return true;
        }
        return false;
    }

    /**
     * Only the obvimex dialog reacts to the negative button: it opens the journal close screen
     * with an empty argument and false.
     */
    @Override
    public final void onNegative(DialogFragment dialog) {
        if (!isFinishing() && !isDestroyed() && "tag_dialog_obvimex".equals(dialog.getTag())) {
            JournalCloseActivity.openCloseActivity(this, "", false);
        }
    }

    /**
     * Positive answers are dispatched by fragment tag; any other tag is ignored.
     */
    @Override
    public final void onDateRangeConfirmed(DialogFragment d) {
        if (isFinishing() || isDestroyed()) return;

        String tag = d.getTag();

        if ("tag_input_password".equals(tag)) {
            NoteDialogFragment f = (NoteDialogFragment) d;
            // The device code typed into the note dialog is paired with the tax id and serial
            // saved by handleRegistrationStep case 2.
            registrationFragment.registerDevice(pendingTaxId, f.getNoteText(), pendingSerialNo);
        }
        else if ("tag_dialog_obvimex".equals(tag)) {
            ColorUtils.startObvimex(this, UiTaskRunner.INSTANCE);
        }
        else if ("tag_select_device".equals(tag)) {
            // The chosen index refers to the activationInfo device list that case 2 of
            // handleRegistrationStep passed to the dialog, so that list must still be the one on
            // the fragment.
            int index = ((SingleChoiceDialog) d).selectedIndex;
            RegistrationFragment fragment = registrationFragment;
            ActivationInfo activationInfo = fragment.activationInfo;
            fragment.registerDevice(activationInfo.devices.get(index).identifier,
                    activationInfo.devices.get(index).password, activationInfo.serialNo);
        }
        else if ("tag_all_devices_active".equals(tag)) {
            ViewUtil.showShortToast(R.string.toast_devices_all_activated);
        }
        else if ("path_dialog".equals(tag)) {
            // Answer to the invalid printer save path dialog: it opens the settings on the printer
            // configuration page.
            Intent intent = new Intent(this, ConfigActivity.class);
            intent.putExtra("fragmentName", "ConfigPrinterFragment");
            startActivity(intent);
        }
    }

    /**
     * Collects the permissions that are still missing: camera always, Bluetooth connect and scan
     * from API 31, and write storage below API 30. The first call asks the system with request
     * code 111, which onRequestPermissionsResult handles. A later call asks again only if some
     * missing permission still allows a rationale; otherwise it shows the settings dialog. For
     * example, on API 33 with only the two Bluetooth permissions missing and no rationale, the
     * user gets the Bluetooth settings prompt.
     */
    public final void requestRuntimePermissions() {
        List<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != android.content.pm.PackageManager.PERMISSION_GRANTED)
            missing.add("android.permission.CAMERA");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != android.content.pm.PackageManager.PERMISSION_GRANTED)
                missing.add("android.permission.BLUETOOTH_CONNECT");
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != android.content.pm.PackageManager.PERMISSION_GRANTED)
                missing.add("android.permission.BLUETOOTH_SCAN");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED)
                missing.add("android.permission.WRITE_EXTERNAL_STORAGE");

        }
        if (!missing.isEmpty()) {
            // Bluetooth wins the message choice when both kinds are missing, matching
            // onRequestPermissionsResult and updatePermissionDialog.
            boolean needsBluetooth = missing.contains("android.permission.BLUETOOTH_CONNECT") || missing.contains("android.permission.BLUETOOTH_SCAN");
            if (permissionRequested) {
                boolean showRationale = false;
                for (String perm : missing) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                        showRationale = true;
                        break;
                    }
                }
                // Permissions denied permanently: point the user to the settings instead
                if (!showRationale) {
                    if (needsBluetooth) {
                        showPermissionDialog(getString(R.string.prompt_message_for_bluetooth_permission));
                    } else {
                        showPermissionDialog(getString(R.string.prompt_message_for_permission));
                    }
                    return;
                }
            }
            permissionRequested = true;
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 111);
        }
    }

    /**
     * Reached from startSyncIfDue and from a successful tax rate fetch. It is the step just before
     * navigateToNextScreen.
     */
    public final void checkSyncThrottle() {
        SyraTraCallback callback = new SyraTraCallback(this);
        SyncThrottle throttle = this.syncThrottle;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // 600000 ms is 10 minutes. Inside that window the time check is skipped and navigation
        // continues directly. Outside it, InvoiceTimeCheckTask runs on the IO pool and reports back
        // through SyraTraCallback.
        if ((throttle.lastCheckTime + 600000) < elapsedRealtime) {
            UiTaskRunner.INSTANCE.executeIo(new InvoiceTimeCheckTask(throttle, callback, elapsedRealtime));
        } else {
            if (!this.isFinishing() && !isDestroyed()) {
                navigateToNextScreen();
            }
        }
    }

    /**
     * Skips ids missing from the current layout instead of failing.
     */
    public final void setClickListener(int viewId, View.OnClickListener listener) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * With use_tables set and QueryHelpers.m("TM") true, the table list replaces the cash register. Both
     * cash register paths require an open journal and a main warehouse id. With a pending request,
     * the register is launched through cashRegisterLauncher with the request attached.
     */
    public final void openMainScreen() {
        Date croatiaDeadline = FiscalConfig.croatiaDeadline;
        boolean useTables = ConfigStore.getBooleanOrDefault("use_tables", false);
        if (useTables) {
            // The table list is used only when both use_tables is set and the TM module check
            // passes; otherwise flow continues to the cash register.
            HashMap byCode = TableManagementModule.byCode;
            if (QueryHelpers.m("TM")) {
                startActivity(new Intent(this, TableListActivity.class));
                return;
            }
        }
        PantheonRequests requests = pendingRequest;
        final SecurityArea area = SecurityArea.CASH_REGISTER;
        if (requests == null) {
            // When the CASH_REGISTER check returns false, this method starts nothing.
            if (ViewUtil.checkPermission(area)) {
                Journal openJournal = Journal.getOpenJournal();
                if (openJournal == null) {
                    ViewUtil.showShortToast(R.string.toast_open_register_first);
                    return;
                }
                // Without a main warehouse id the register is not opened and the user is told to
                // sync stock.
                if (Partner.getMainWarehouseId() != null) {
                    startActivity(new Intent(getApplicationContext(), CashRegisterActivity.class));
                } else {
                    ViewUtil.showShortToast(R.string.toast_no_stock_sync_question);
                }
            }
        } else {
            if (ViewUtil.checkPermission(area)) {
                Journal openJournal = Journal.getOpenJournal();
                if (openJournal == null) {
                    ViewUtil.showShortToast(R.string.toast_open_register_first);
                    return;
                }
                if (Partner.getMainWarehouseId() != null) {
                    // The request goes with the intent so the register can act on it, and its
                    // result returns through cashRegisterLauncher.
                    Intent intent = new Intent(getApplicationContext(), CashRegisterActivity.class);
                    intent.putExtra("PantheonRequest", requests);
                    cashRegisterLauncher.launch(intent);
                } else {
                    ViewUtil.showShortToast(R.string.toast_no_stock_sync_question);
                }
            }
        }
    }

    /**
     * Cancelling the time mismatch dialog, which startSyncIfDue shows under tag_time_check, still
     * continues to the next screen.
     */
    @Override
    public final void onCancelled(DialogFragment dialog) {
        if (isFinishing() || isDestroyed()) return;
        if ("tag_time_check".equals(dialog.getTag())) {
            navigateToNextScreen();
        }
    }

    /**
     * Only a fetch without an error continues the navigation chain; this method does nothing with
     * an error message.
     */
    @Override
    public final void onTaxRatesFetched(String errorMessage) {
        if (errorMessage == null) {
            checkSyncThrottle();
        }
    }

    /**
     * Looks the fragment up by tag first, so a recreated activity reuses the one the
     * FragmentManager restored. Otherwise it adds a new headless fragment; commit is asynchronous,
     * but the returned instance is used directly.
     */
    public final RegistrationFragment getRegistrationFragment() {
        RegistrationFragment rf = (RegistrationFragment) getSupportFragmentManager().findFragmentByTag("tag_registration");
        if (rf == null) {
            rf = new RegistrationFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(rf, "tag_registration");
            transaction.commit();
        }
        return rf;
    }

    /**
     * Checks run in a fixed order and the first match wins: no open journal leads to opening one;
     * a Montenegro journal from a previous day runs the day transition; with auto_cash_reg_close,
     * a journal started before today's midnight leads to closing it; otherwise the main screen
     * opens.
     */
    public final void navigateToNextScreen() {
        if (Journal.getOpenJournal() == null) {
            JournalOpenActivity.start(this);
            return;
        }
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            boolean fromPrevDay = SyraTraHelper.isJournalFromPreviousDay();
            if (fromPrevDay) {
                runSyraTra();
                return;
            }
        }
        boolean autoClose = ConfigStore.getBoolean("auto_cash_reg_close");
        if (autoClose) {
            Journal openJournal = Journal.getOpenJournal();
            // Builds today's midnight by zeroing hour, minute and second. For example, a journal
            // started at 23:00 yesterday is before today's midnight and is closed at 08:00, while
            // one started at 00:30 today goes on to openMainScreen.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.HOUR_OF_DAY, 0);
            Date todayDate = today.getTime();
            if (todayDate.after(openJournal.start_uts)) {
                Log.log(3, "Home", "yesterday: " + today.getTime().getDate());
                Log.log(3, "Home", "yesterday: " + today.getTime());
                Log.log(3, "Home", "journal: " + openJournal.start_uts.getDate());
                Log.log(3, "Home", "journal: " + openJournal.start_uts);
                // The final true is passed only on this automatic close path; the obvimex negative
                // button passes false.
                JournalCloseActivity.openCloseActivity(this, "", true);
                return;
            }
        }
        openMainScreen();
    }

    /**
     * Validates an incoming request only when QueryHelpers.l() returns 0 and a printer session exists;
     * otherwise it is ignored here. Checks run in order and stop at the first failure. Passing all
     * of them leads to startSyncIfDue; the cash register itself is launched later by
     * openMainScreen from pendingRequest.
     */
    public final void handlePendingRequest(PantheonRequests request) {
        if (QueryHelpers.l() == 0
                && PrinterSession.isSessionActive()) {
            if (request.getRequestId() == null) {
                ViewUtil.showShortToastMessage(getString(R.string.error_request_id_not_selected));
                return;
            }

            if (FormatUtils.isBlank(request.getOperatorCode())) {
                ViewUtil.showShortToastMessage(getString(R.string.error_no_cashier_selected));
                return;
            }

            // A request for another cashier logs out the session and marks a startup, so the
            // refreshed screen shows the login frame and the next login syncs again.
            if (!request.getOperatorCode().equals(PrinterSession.getOrLoadUser().operator_code)) {
                ViewUtil.showShortToastMessage(getString(R.string.error_cashiers_not_equeal));
                PrinterSession.clearSession();
                isStartup = true;
                refreshHomeState();
                return;
            }

            // A null, zero or negative amount is rejected. For example, an amount of 0 compares to
            // ZERO as 0, which is not greater than 0.
            if (request.getAmount() == null || request.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
                ViewUtil.showShortToastMessage(getString(R.string.error_wrong_amount));
            } else {
                if (request.getPaymentType() == null) {
                    ViewUtil.showShortToastMessage(getString(R.string.error_payment_method_not_selected));
                } else if (Product.getActiveProductByCode(
                        request.getIdentCode()) == null) {
                    ViewUtil.showShortToastMessage(getString(R.string.error_product_doesnt_exist));
                } else {
                    startSyncIfDue();
                }
            }
        }
    }

    /**
     * Runs the time and tax rate checks, then navigation. It is reached from handlePendingRequest,
     * and its failure points stop at a dialog rather than navigating.
     */
    public final void startSyncIfDue() {
        SyncThrottle throttle = this.syncThrottle;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Same ten-minute window as checkSyncThrottle; inside it the clock comparison is skipped.
        if ((throttle.lastCheckTime + 600000) < elapsedRealtime) {
            Date croatiaDeadline = FiscalConfig.croatiaDeadline;
            Date serverTime = ConfigStore.getDate("server_time");
            Date localTime = new Date();
            // With no stored server time the clock is not checked. For example, a local time of
            // 10:00 against a server time of 12:30 gives 12:00 < 12:30, so the dialog shows,
            // lastCheckTime stays unchanged and the method stops; a server time of 11:30 passes. A
            // device clock ahead of the server always passes.
            if (serverTime != null) {
                // Device clock more than two hours behind the server
                if (localTime.getTime() + (2 * 60 * 60 * 1000) < serverTime.getTime()) {
                    TimeMismatchDialog dialog = new TimeMismatchDialog();
                    dialog.show(((HomeActivity) throttle.activity).getSupportFragmentManager(), "tag_time_check");
                    return;
                }
            }
            // The window is stamped only after the clock passed, so a mismatch is checked again on
            // the next attempt.
            throttle.lastCheckTime = elapsedRealtime;
        }
        Date lastTaxRateSync = ConfigStore.getDate("last_tax_rate_sync_rs");
        // Serbia fetches tax rates at most once per calendar day. The date is stored before the
        // fetch starts, so a failed fetch is not retried the same day through this path. The
        // result returns through onTaxRatesFetched, which continues with checkSyncThrottle.
        if (FiscalConfig.getCountry() == Country2.SERBIA && (lastTaxRateSync == null || !DateUtils.isToday(lastTaxRateSync.getTime()))) {
            ConfigStore.setDate("last_tax_rate_sync_rs", Calendar.getInstance().getTime());
            TaxRatesFetchTask task = new TaxRatesFetchTask(this, "cert_async");
            task.executeOnIoPool(new Void[0]);
        } else {
            // lastCheckTime was just set when the window had expired, and otherwise the window has
            // not expired. Either way checkSyncThrottle takes its direct navigateToNextScreen
            // branch on this path rather than starting InvoiceTimeCheckTask.
            checkSyncThrottle();
        }
    }

    /**
     * Does nothing until a permission was requested or a dialog is marked pending. Once Bluetooth
     * (needed only from API 31) and camera are both granted, it dismisses the dialog and clears
     * the pending flag. Otherwise it shows the matching prompt unless one is already showing,
     * preferring the Bluetooth text. Storage is not considered here. Window and other errors are
     * logged instead of thrown.
     */
    public final void updatePermissionDialog() {
        try {
            boolean needBluetooth = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (!AppUtils.hasPermission("android.permission.BLUETOOTH_CONNECT") || !AppUtils.hasPermission("android.permission.BLUETOOTH_SCAN"));
            boolean needCamera = !AppUtils.hasPermission("android.permission.CAMERA");
            if (!permissionRequested && !permissionDialogPending)
                return;
            if (!needBluetooth && !needCamera) {
                if (permissionDialog != null && permissionDialog.isShowing()) {
                    permissionDialog.dismiss();
                    permissionDialog = null;
                }
                permissionDialogPending = false;
                return;
            }
            if (permissionDialog == null || !permissionDialog.isShowing()) {
                if (needBluetooth) {
                    showPermissionDialog(getString(R.string.prompt_message_for_bluetooth_permission));
                } else if (needCamera) {
                    showPermissionDialog(getString(R.string.prompt_message_for_permission));
                }
            }
        } catch (WindowManager.BadTokenException e) {
            Log.warnWithException("Home", "Cannot show permission dialog: invalid window token", e);
        } catch (Exception e) {
            Log.error("Home", String.valueOf(e));
        }
    }

    /**
     * Chooses one of four states from the license status, the session and the user count. With
     * status 0 and an active session, the logged-in frame shows. With status 0, no session and at
     * least one user, the login frame shows. With a status other than 1, no pending registration
     * and a user count other than 0, the license screen opens and this activity finishes. Anything
     * else shows registration. For example, status 0, no session and no current site leaves
     * numUsers at -1, which opens the license screen; status 0 with zero users shows registration.
     */
    public final void refreshHomeState() {
        int licenseStatus = QueryHelpers.l();
        if (licenseStatus == 0 && PrinterSession.isSessionActive()) {
            // Runtime permissions are requested as soon as a logged-in session is seen, before the
            // frames are switched.
            requestRuntimePermissions();
        }
        int numUsers = -1;
        if (Site.current != null) {
            numUsers = User.getNumberOfUsers();
        }
        // Shows the stored sync status text through onMessage, which can also open pending
        // announcements.
        if (!Site.hasNoSites()) {
            Date croatiaDeadline = FiscalConfig.croatiaDeadline;
            String syncText = ConfigStore.getString("last_sync_text");
            onMessage(syncText);
        }
        if (licenseStatus == 0 && PrinterSession.isSessionActive()) {
            Log.log(3, "Home", "LOGGED IN...");
            ViewUtil.setActivityVisibility(this, R.id.frame_when_logged_in, View.VISIBLE);
            ViewUtil.setActivityVisibility(this, R.id.frame_when_not_logged_in, View.GONE);
            ViewUtil.setActivityVisibility(this, R.id.frame_when_not_logged_in_pin, View.GONE);
            ViewUtil.setActivityVisibility(this, R.id.frame_when_not_registered, View.GONE);
            Date croatiaDeadline = FiscalConfig.croatiaDeadline;
            ViewUtil.setActivityText(this, R.id.logged_company_name, ConfigStore.getString("company_name"));
            ViewUtil.setActivityText(this, R.id.logged_user_name, PrinterSession.getOrLoadUser().display_name);
            setActionBarVisible(true);
            // Hides the keyboard a login form may have left open before switching to the logged-in
            // frame.
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
            if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                boolean useCustomUrl = ConfigStore.getBoolean("use_custom_fiskal_url");
                // For Montenegro with a custom fiscal URL, the URL is put into the static
                // MontenegroFiscalEnvironment.baseUrl that the fiscal calls read.
                if (useCustomUrl) {
                    String url = FiscalConfig.getFiskalUrlServer();
                    MontenegroFiscalEnvironment.baseUrl = url;
                }
            }
            // The first refresh after a startup or a logout starts a non-silent sync, then clears
            // the flag so later refreshes do not sync again.
            if (isStartup) {
                startSync(false);
                isStartup = false;
            }

            if (permissionsGranted) {
                if (!isFinishing() && !isDestroyed()) {
                    // requestStorageTask wraps the HomeBackgroundTask that follows a storage
                    // request. It is run directly or from the rationale dialog's positive button
                    // when write storage is missing below API 30.
                    HomeBackgroundTask onStorageGranted = new HomeBackgroundTask(this, 0);
                    TaskRunnable requestStorageTask = new TaskRunnable(8, this, onStorageGranted);
                    PrinterType printerInterfaceType = FiscalConfig.getPrinterInterfaceType();
                    // The save path is checked only for a PDF printer or when printer output
                    // saving is turned on.
                    if (printerInterfaceType == PrinterType.PDF ||
                            ConfigStore.getBoolean("printer_save_yn")) {
                        if (FiscalConfig.getPrinterSavePath() != null) {
                            // A content URI gets no folder check; only the Bluetooth request
                            // (above API 30) and the runtime permission request (below API 28)
                            // happen here.
                            if (AppUtils.isContentUri(FiscalConfig.getPrinterSavePath())) {
                                if (!AppUtils.hasPermission("android.permission.BLUETOOTH_CONNECT")
                                        && Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                                    permissionRequested = true;
                                    AppUtils.requestBluetoothPermissions(this);
                                }
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                    requestRuntimePermissions();
                                }
                            } else {
                                int sdk = Build.VERSION.SDK_INT;
                                boolean usable = true;
                                // From API 30 only app-specific directories are writable
                                if (sdk >= Build.VERSION_CODES.R) {
                                    String path = FiscalConfig.getPrinterSavePath();
                                    usable = false;
                                    // The path is usable only if it starts with the app's external
                                    // files folder or its internal files folder as text. For
                                    // example, the external files folder followed by /Print is
                                    // accepted, while a shared storage folder outside the app is
                                    // not, and that triggers the invalid path dialog.
                                    if (path != null &&
                                            path.length() != 0 &&
                                            !AppUtils.isContentUri(path)) {
                                        Context appContext = PantheonRAApplication.instance;
                                        if (appContext != null) {
                                            File ext = appContext.getExternalFilesDir(null);
                                            if (ext != null && path.startsWith(ext.getAbsolutePath())) {
                                                usable = true;
                                            } else {
                                                File internal = appContext.getFilesDir();
                                                if (internal != null && path.startsWith(internal.getAbsolutePath())) {
                                                    usable = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!usable) {
                                        Log.log(3, "Home", "Legacy shared print path not usable on API 30+");
                                        YesNoDialogFragment fragment = YesNoDialogFragment.newInstance(
                                                getString(R.string.title_invalid_printer_save_path),
                                                getString(R.string.text_invalid_printer_save_path));
                                        // Fragment dialogs must be shown on the main thread, so
                                        // off the main thread the show is posted with
                                        // runOnUiThread.
                                        if (Looper.myLooper() == Looper.getMainLooper()) {
                                            fragment.show(getSupportFragmentManager(), "path_dialog");
                                        } else {
                                            runOnUiThread(new DialogShowRunnable(this, fragment, 0));
                                        }
                                        if (!AppUtils.hasPermission("android.permission.BLUETOOTH_CONNECT")
                                                && sdk > Build.VERSION_CODES.R) {
                                            permissionRequested = true;
                                            AppUtils.requestBluetoothPermissions(this);
                                        }
                                        if (sdk < Build.VERSION_CODES.P) {
                                            requestRuntimePermissions();
                                        }
                                    }
                                }

                                // A usable path that is not yet a folder is handled in two ways.
                                // Below API 30 without write permission, storage is requested
                                // first, with a rationale dialog when the system allows one.
                                // Otherwise the folder is created, and the path is saved only if
                                // mkdirs succeeds.
                                if (usable) {
                                    File printDir = new File(FiscalConfig.getPrinterSavePath());
                                    if (!printDir.isDirectory()) {
                                        Log.log(3, "Home", "Wrong print path");
                                        boolean needsPerm = sdk < Build.VERSION_CODES.R &&
                                                !AppUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                                        if (needsPerm) {
                                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                                AlertDialog.Builder b = new AlertDialog.Builder(this);
                                                b.setCancelable(true);
                                                b.setTitle(getString(R.string.title_invalid_printer_save_path));
                                                b.setMessage(getString(R.string.text_invalid_printer_save_path));
                                                b.setPositiveButton(android.R.string.yes, new ConfirmDialogListener(requestStorageTask, 0));
                                                AlertDialog d = b.create();
                                                DialogShowRunnable showDialogTask = new DialogShowRunnable(d, 9);
                                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                                    showDialogTask.run();
                                                } else {
                                                    runOnUiThread(showDialogTask);
                                                }
                                            } else {
                                                requestStorageTask.run();
                                            }
                                        } else {
                                            if (!printDir.exists()) {
                                                boolean created = printDir.mkdirs();
                                                if (created) {
                                                    FiscalConfig.setPrinterSavePath(printDir.getAbsolutePath());
                                                } else {
                                                    Log.log(5, "Home", "Failed to create print directory: " + printDir);
                                                }
                                            }
                                        }
                                    } else {
                                        // An existing folder is saved back in absolute form;
                                        // storage, Bluetooth and runtime permissions are then
                                        // requested as the API level needs.
                                        FiscalConfig.setPrinterSavePath(printDir.getAbsolutePath());
                                        boolean needsPerm = sdk < Build.VERSION_CODES.R &&
                                                !AppUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                                        if (needsPerm) {
                                            requestStorageTask.run();
                                        }
                                        if (!AppUtils.hasPermission("android.permission.BLUETOOTH_CONNECT")
                                                && sdk > Build.VERSION_CODES.R) {
                                            permissionRequested = true;
                                            AppUtils.requestBluetoothPermissions(this);
                                        }
                                        if (sdk < Build.VERSION_CODES.P) {
                                            requestRuntimePermissions();
                                        }
                                    }
                                }
                            }
                        } else {
                            // No save path at all shows the same dialog under path_dialog; its
                            // positive answer opens the printer settings through
                            // onDateRangeConfirmed.
                            Log.log(3, "Home", "Print path null");
                            YesNoDialogFragment fragment = YesNoDialogFragment.newInstance(
                                    getString(R.string.title_invalid_printer_save_path),
                                    getString(R.string.text_invalid_printer_save_path));
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                fragment.show(getSupportFragmentManager(), "path_dialog");
                            } else {
                                runOnUiThread(new DialogShowRunnable(this, fragment, 1));
                            }
                        }
                    }
                } else {
                    Log.log(5, "Home", "Skipping checkPrinterPath(): activity not valid");
                }
                // Runs after the printer checks so a permission dialog reflects any requests just
                // made.
                updatePermissionDialog();
            }
        } else if ((licenseStatus == 0) && !PrinterSession.isSessionActive() && numUsers > 0) {
            Log.log(3, "Home", "NOT LOGGED IN");
            ViewUtil.setActivityVisibility(this, R.id.frame_when_logged_in, View.GONE);
            ArrayList<User> users = User.query();
            boolean hasPass = false;
            // The PIN frame is used only when some user has a PIN and pinLogin is on. The loop
            // stops at the first such user.
            for (User user : users) {
                if (user.hasPIN()) {
                    Date croatiaDeadline = FiscalConfig.croatiaDeadline;
                    boolean usePin = ConfigStore.getBoolean("pinLogin");
                    if (usePin) {
                        hasPass = true;
                        break;
                    }
                }
            }
            if (hasPass) {
                ViewUtil.setActivityVisibility(this, R.id.frame_when_not_logged_in, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.frame_when_not_logged_in_pin, View.VISIBLE);
            } else {
                ViewUtil.setActivityVisibility(this, R.id.frame_when_not_logged_in, View.VISIBLE);
                ViewUtil.setActivityVisibility(this, R.id.frame_when_not_logged_in_pin, View.GONE);
            }
            ViewUtil.setActivityVisibility(this, R.id.frame_when_not_registered, View.GONE);
            // With several sites, the spinner lists each site ref plus one fixed extra entry at
            // the end, and the first site is selected on every refresh.
            if (Site.multisite) {
                List<Site> sites = Site.sites;
                List<String> siteRefs = new ArrayList<>();
                for (Site s : sites) {
                    siteRefs.add(s.siteRef);
                }
                siteRefs.add("nova registracija");
                Site.selectSiteByRef(sites.get(0).siteRef);
                Spinner spinner = (Spinner) findViewById(R.id.site_spinner);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.home_spinner_item, siteRefs);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                if (spinner != null) {
                    spinner.setAdapter(adapter);

                    spinner.setOnItemSelectedListener(new BackupTimeSpinnerListener(2, this, spinner));
                }
                ViewUtil.setActivityVisibility(this, R.id.site_spinner, View.VISIBLE);
                ViewUtil.setActivityVisibility(this, R.id.label_site_spinner, View.VISIBLE);
            } else {
                ViewUtil.setActivityVisibility(this, R.id.site_spinner, View.GONE);
                ViewUtil.setActivityVisibility(this, R.id.label_site_spinner, View.GONE);
            }
            // The reminder appears once after a registration; clearing the flag first keeps later
            // refreshes from repeating it.
            if (!isFinishing() && !isDestroyed() && showUsernameReminder) {
                showUsernameReminder = false;
                new AlertDialog.Builder(this)
                        .setTitle(R.string.toast_remember)
                        .setMessage(R.string.toast_username_password)
                        .show();
            }
            setActionBarVisible(false);
            if (isStartup) {
                startSync(false);
                isStartup = false;
            }
        } else if (licenseStatus != 1 && !registrationPending && numUsers != 0) {
            // Status 2 shows the expired text, and every other status reaching this branch shows
            // the error text. Each launches LicenseCheckActivity and finishes this activity.
            if (licenseStatus == 2) {
                Log.log(3, "Home", "REGISTRATION EXPIRED...");
                LicenseCheckActivity.launch(this, getString(R.string.label_license_explanation_expired));
                finish();
            } else if (licenseStatus == 3) {
                LicenseCheckActivity.launch(this, getString(R.string.label_license_explanation_error));
                finish();
            } else {
                LicenseCheckActivity.launch(this, getString(R.string.label_license_explanation_error));
                finish();
            }
        } else {
            Log.log(3, "Home", "NEEDS REGISTRATION...");
            ViewUtil.setActivityVisibility(this, R.id.frame_when_logged_in, View.GONE);
            ViewUtil.setActivityVisibility(this, R.id.frame_when_not_logged_in, View.GONE);
            ViewUtil.setActivityVisibility(this, R.id.frame_when_not_logged_in_pin, View.GONE);
            ViewUtil.setActivityVisibility(this, R.id.frame_when_not_registered, View.VISIBLE);
            // The registration frame also arms the fiscal wizard, which openFiscalWizardIfNeeded
            // launches once later.
            updateRegistrationFields();
            fiscalWizardPending = true;
        }
        // License checks are scheduled for statuses 0, 2 and 3, whichever branch ran above.
        if (licenseStatus == 0 || licenseStatus == 2 || licenseStatus == 3) {
            LicenseCheckScheduler.schedule(this);
        }
    }

    /**
     * With the demo switch on, only the lead fields show. Otherwise the serial fields show, and
     * the registration user fields show for every country except Serbia and Kosovo.
     */
    public final void updateRegistrationFields() {
        Switch cbDemo = (Switch) findViewById(R.id.cb_demo);
        if (cbDemo != null && cbDemo.isChecked()) {
            ViewUtil.setActivityVisibility(this, R.id.layoutLead, View.VISIBLE);
            ViewUtil.setActivityVisibility(this, R.id.device_serial, View.GONE);
            ViewUtil.setActivityVisibility(this, R.id.label_device_serial, View.GONE);
            ViewUtil.setActivityVisibility(this, R.id.reg_user, View.GONE);
            ViewUtil.setActivityVisibility(this, R.id.label_reg_user, View.GONE);
            return;
        }
        ViewUtil.setActivityVisibility(this, R.id.layoutLead, View.GONE);
        ViewUtil.setActivityVisibility(this, R.id.device_serial, View.VISIBLE);
        ViewUtil.setActivityVisibility(this, R.id.label_device_serial, View.VISIBLE);
        if (FiscalConfig.getCountry() == Country2.SERBIA || FiscalConfig.getCountry() == Country2.KOSOVO) {
            ViewUtil.setActivityVisibility(this, R.id.reg_user, View.GONE);
            ViewUtil.setActivityVisibility(this, R.id.label_reg_user, View.GONE);
        } else {
            ViewUtil.setActivityVisibility(this, R.id.reg_user, View.VISIBLE);
            ViewUtil.setActivityVisibility(this, R.id.label_reg_user, View.VISIBLE);
        }
    }

    /**
     * Starts the Montenegro day transition in the background behind a progress dialog tagged
     * tag_progress, so setProgressVisible can find and dismiss the same dialog. Success and error
     * each get their own SyraTraCallback bound to this activity, and the task is not tied to any
     * owner.
     */
    public final void runSyraTra() {
        ProgressDialogFragment progress = ProgressDialogFragment.newInstance(
                null, getString(R.string.label_me_day_transition_deposits), false);
        progress.show(getSupportFragmentManager(), "tag_progress");
        UiTaskRunner runner = UiTaskRunner.INSTANCE;
        TypedHolder2 syraTraTask = new TypedHolder2(8, this, runner, false);
        SyraTraCallback onSuccess = new SyraTraCallback(this);
        SyraTraCallback onError = new SyraTraCallback(this);
        runner.executeBackground(UiTaskRunner.NO_OWNER, syraTraTask, onSuccess, onError);
    }

    /**
     * Shows or hides the action bar only when the state actually changes.
     * The container visibility and edge-to-edge insets are reapplied every time.
     */
    public final void setActionBarVisible(boolean toVisible) {
        // Without a support action bar nothing changes, including the container and insets.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        boolean currentlyHidden = !actionBar.isShowing();
        if (toVisible) {
            if (currentlyHidden) {
                actionBar.show();
            }
        } else if (!currentlyHidden) {
            actionBar.hide();
        }
        View actionBarContainer = findViewById(R.id.action_bar_container);
        if (actionBarContainer != null) {
            actionBarContainer.setVisibility(toVisible ? View.VISIBLE : View.GONE);
        }
        AppUtils.applyEdgeToEdgeInsets(this);
    }

    /**
     * Clears the static request so a later HomeActivity does not start the register with it.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        pendingRequest = null;
    }

    /**
     * REMOTE_SUPPORT is never added. Debug-only entries need QueryHelpers.H("is_debug"), and restricted
     * entries are hidden after a failed registration or when QueryHelpers.Q() is DEMO. Serbia and Kosovo
     * also omit FISCAL_WIZARD.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Entries are added in enum declaration order, and each added item is recorded in
        // menuActions for the lookup in onOptionsItemSelected.
        MenuActionType[] menuActionTypes = MenuActionType.values();
        for (MenuActionType m : menuActionTypes) {
            int icon = m.icon;
            boolean foregroundOnly = m.restricted;
            boolean show_debug = !m.debugOnly || QueryHelpers.H("is_debug");
            if (m != MenuActionType.REMOTE_SUPPORT &&
                    show_debug &&
                    (!registrationFailed || !foregroundOnly) &&
                    (QueryHelpers.Q() != LicenseType.DEMO || !foregroundOnly)) {
                // Serbia and Kosovo get the same items except FISCAL_WIZARD; every other country
                // gets each item that passed the checks above.
                if (FiscalConfig.getCountry() == Country2.SERBIA
                        || FiscalConfig.getCountry() == Country2.KOSOVO) {
                    if (!m.equals(MenuActionType.REMOTE_SUPPORT)) {
                        if (!m.equals(MenuActionType.FISCAL_WIZARD)) {
                            MenuItem menuItem = menu.add(m.toString());
                            menuItem.setIcon(icon);
                            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                            menuActions.put(menuItem, m);
                        }
                    }
                } else {
                    MenuItem menuItem = menu.add(m.toString());
                    menuItem.setIcon(icon);
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    menuActions.put(menuItem, m);
                }
            }
        }
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The case labels are MenuActionType ordinals, so they follow the enum's declaration
        // order; reordering the enum changes which case each item runs.
        int ordinal = menuActions.get(item).ordinal();
        switch (ordinal) {
            case 0: {
                // A manual sync; the flag passed is true only for Montenegro.
                screenLifecycle.startSync(FiscalConfig.getCountry() == Country2.MONTENEGRO);
                return true;
            }
            case 1: {
                // Remote support needs a STANDARD license, and a user without anUserId is sent to
                // the support registration first.
                if (QueryHelpers.R() != app.enums.LicenseType.STANDARD) {
                    ViewUtil.showShortToast(R.string.toast_remote_support_license);
                    return true;
                }
                if (PrinterSession.getOrLoadUser().anUserId == null) {
                    startActivity(new Intent(getApplicationContext(),
                            SupportRegisterActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    return true;
                }
                startActivity(new Intent(getApplicationContext(), SupportActivity.class));
                return true;
            }
            case 2: {
                // The web page is chosen by country ordinal: 0 has its own login page, 2 and 3
                // share one address, 4 has another, and 1 and any ordinal above 4 keep the
                // default. Without an app that can view the address, a toast is shown instead.
                int countryOrdinal = FiscalConfig.getCountry().ordinal();
                String url;
                if (countryOrdinal != 0) {
                    url = "https://www.vendor.example/";
                    if (countryOrdinal != 1) {
                        if (countryOrdinal != 2 && countryOrdinal != 3) {
                            if (countryOrdinal == 4) {
                                url = "https://me.vendor.example/";
                            }
                        } else {
                            url = "http://www.vendor.example/";
                        }
                    }
                } else {
                    url = "http://hr.vendor.example/Account/Login";
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }
                Toast.makeText(this, R.string.toast_not_browser_exist, Toast.LENGTH_LONG).show();
                return true;
            }
            case 3: {
                // Logout: the session is cleared and a startup is marked, so the refreshed screen
                // shows the login frame and the next login syncs again.
                PrinterSession.clearSession();
                isStartup = true;
                refreshHomeState();
                return true;
            }
            case 4: {
                String versionName = "10.0.50.00 ";
                String aboutText = getString(R.string.label_about_text, versionName);
                // For Serbia, the about text is extended with the manufacturer line and the stored
                // license serial number.
                if (FiscalConfig.getCountry() == Country2.SERBIA) {
                    String manufacturerLabel = "\n" + getString(R.string.manufacturer) + ": " + getString(R.string.datalab_serbia);
                    aboutText = aboutText.concat(manufacturerLabel);
                    String serialLabel = "\n" + getString(
                            R.string.helptitle_registration_serial_number) +
                            ": " + ConfigStore.getString("license_serial_number");
                    aboutText = aboutText.concat(serialLabel);
                }
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                        getString(R.string.label_about), aboutText);
                dialog.show(getSupportFragmentManager(), "tag_about");
                return true;
            }
            case 5: {
                startActivity(new Intent(getApplicationContext(), AnnouncementActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                return true;
            }
            case 6: {
                // Like openFiscalWizardIfNeeded, this launch is skipped for Kosovo and Serbia; the
                // case then breaks to the final return true.
                if (FiscalConfig.getCountry() != Country2.KOSOVO && FiscalConfig.getCountry() != Country2.SERBIA) {
                    Intent intent = new Intent(this, FenleFenActivity.class);
                    intent.putExtra("IndexTag", 0);
                    startActivity(intent);
                }
                break;
            }
            case 7: {
                // Copy the site database to external storage
                ReentrantLock lock = DbSession.transactionLock;
                String result;
                try {
                    // The copy goes under the app's external files folder, in the storage
                    // subfolder, with the same file name as the site database.
                    File sd = new File(PantheonRAApplication.instance.getExternalFilesDir(null), PantheonRAApplication.getStorageDirName());
                    sd.mkdirs();
                    if (sd.canWrite()) {
                        String internalDbPath = PantheonRAApplication.instance.getDatabasePath(
                                Site.getDatabasePath()).getAbsolutePath();
                        String externalDbName = Site.getDatabasePath();
                        File currentDB = new File(internalDbPath);
                        File backupDB = new File(sd, externalDbName);
                        if (currentDB.exists()) {
                            // The database transaction lock is held for the whole copy, so code
                            // that takes the same lock cannot write midway; the finally block
                            // releases it even if the copy throws.
                            lock.lock();
                            try (FileChannel src = new FileInputStream(currentDB).getChannel();
                                 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                                dst.transferFrom(src, 0, src.size());
                            } finally {
                                lock.unlock();
                            }
                            result = backupDB.toString();
                        } else {
                            result = "DB not found";
                        }
                    } else {
                        result = "Can't write to SD";
                    }
                } catch (Exception e) {
                    result = e.toString();
                }
                // The toast shows the backup path on success, or a short reason or the exception
                // text otherwise.
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                return true;
            }
            case 8: {
                String testString =
                        " \u0160\u0110\u010c\u0106\u017d \u0161\u0111\u010d\u0107\u017e Sed ut " +
                                "perspiciatis unde omnis  GOTOVO ";
                // Each pass appends a space, the counter and the whole previous string. A string
                // of length L grows to 2L+2 and then 4L+6 after the two passes.
                for (int i = 0; i < 2; i++) {
                    testString = testString + " " + i + testString;
                }
                ReportBuilder builder = new ReportBuilder("test print");
                builder.printLine(testString);
                // Printing runs on the application executor, off the main thread.
                PantheonRAApplication.executor.execute(
                        new PrintRunnable(builder, 0));
                return true;
            }
            case 9: {
                Log.log(3, "Home", "has module AD: " + QueryHelpers.m("AD"));
                Log.log(3, "Home", "has module TM: " + QueryHelpers.m("TM"));

                Date croatiaDeadline = FiscalConfig.croatiaDeadline;
                // Writes 2016 as business_year through ConfigStore.setInt, then round-trips a
                // fixed sample date through the SQL parser and formatter into the log.
                ConfigStore.setInt(2016, "business_year", true);
                Date parsedDate = FormatUtils.parseSqlDateTime("0001-12-16 11:12:13");
                Log.log(3, "Home", "DATE: " + parsedDate + " DATE PARSED: " +
                        FormatUtils.formatSqlDateTime(parsedDate));
                return true;
            }
            case 10: {
                // Runs every line of clear_test.sql inside one transaction. A failing line is
                // logged and rethrown, so the exception leaves this method before
                // finishTransaction.
                DbSession.getInstance().startTransaction();
                SQLiteDatabase db = DbSession.getDatabase();
                ArrayList<String> lines = AppHelpers.readSqlScript(this, "clear_test.sql");
                for (String line : lines) {
                    try {
                        db.execSQL(line);
                    } catch (RuntimeException e) {
                        Log.debugWithException("Home", "Error running: " + line, e);
                        throw e;
                    }
                }
                DbSession.getInstance().finishTransaction();
                return true;
            }
            case 11: {
                startActivity(new Intent(getApplicationContext(), SqlEditorActivity.class));
                return true;
            }
            case 12: {
                // The fiscal connection is created first. A user without a usersite_username goes
                // to the support registration instead of the help page.
                FiscalConfig.createFiscalConnection();
                String support_goal = getString(R.string.help_base);
                if (TextUtils.isEmpty(PrinterSession.getOrLoadUser().usersite_username)) {
                    startActivity(new Intent(getApplicationContext(),
                            SupportRegisterActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    return true;
                }
                CommandBuilder.openUrl(support_goal, this);
                return true;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // All resources this activity loads go through the context returned by AppHelpers.T.
        super.attachBaseContext(AppHelpers.T(newBase));
    }

    public final void startSync(boolean silent) {
        // No sync is scheduled while sync is turned off or a turn-off is due; otherwise a sync in
        // both directions is scheduled with the given silent flag.
        if (DiffHelper.isSyncTurnedOff() || DiffHelper.isSyncTurnOffDue()) return;

        SyncScheduler.scheduleSync(this, TransferDirection.BOTH, false, silent);
    }

    /**
     * Replays the registration fragment's state; onResume passes fragment.state. State 0 hides and
     * state 1 shows the progress. State 2 handles activation info, state 3 a finished registration
     * and state 4 a failed one. The steps that stop for user input reset state to 0, so the next
     * resume does not open the same dialog again.
     */
    public final void handleRegistrationStep(int index) {
        Button button_register = (Button) findViewById(R.id.button_register);
        switch (index) {
            case 0:
                setProgressVisible(false);
                break;
            case 1:
                setProgressVisible(true);
                break;
            case 2: {
                ActivationInfo activationInfo = registrationFragment.activationInfo;
                if (FiscalConfig.getCountry() != Country2.SERBIA && FiscalConfig.getCountry() != Country2.KOSOVO) {
                    // Outside Serbia and Kosovo, an activation that already carries a password
                    // registers right away. Otherwise the device code is asked for and the tax id
                    // and serial are kept for onDateRangeConfirmed.
                    if (!TextUtils.isEmpty(activationInfo.password)) {
                        setProgressVisible(true);
                        registrationFragment.registerDevice(activationInfo.taxId, activationInfo.password, activationInfo.serialNo);
                        return;
                    }
                    setProgressVisible(false);
                    registrationFragment.state = 0;
                    NoteDialogFragment.newInstance(getString(R.string.label_device_code), "", false)
                            .show(getSupportFragmentManager(), "tag_input_password");
                    pendingTaxId = activationInfo.taxId;
                    pendingSerialNo = activationInfo.serialNo;
                    return;
                }
                // Serbia and Kosovo register from the device list. With no devices, a warning
                // shows under tag_all_devices_active. With exactly one, it is registered directly.
                // With more, the user picks one in a dialog that preselects the first.
                if (activationInfo.devices.size() == 0) {
                    setProgressVisible(false);
                    registrationFragment.state = 0;
                    MessageDialogFragment.newInstance(getString(R.string.label_available_devices),
                            getString(R.string.label_available_devices_max_warning))
                            .show(getSupportFragmentManager(), "tag_all_devices_active");
                    return;
                }
                if (activationInfo.devices.size() == 1) {
                    setProgressVisible(true);
                    DeviceInfo device = activationInfo.devices.get(0);
                    registrationFragment.registerDevice(device.identifier, device.password, activationInfo.serialNo);
                    return;
                }
                setProgressVisible(false);
                registrationFragment.state = 0;
                String title = getString(R.string.label_available_devices);
                ArrayList<DeviceInfo> devices = activationInfo.devices;
                SingleChoiceDialog.newInstance(title, devices, devices.get(0))
                        .show(getSupportFragmentManager(), "tag_select_device");
                break;
            }
            // Success: the register button is enabled again and the pending flag cleared before
            // refreshHomeState, so the refresh no longer treats registration as pending.
            case 3:
                setProgressVisible(false);
                if (button_register != null)
                    button_register.setEnabled(true);
                registrationPending = false;
                if (wasRegistering || this.registrationFailed)
                    showUsernameReminder = true;
                refreshHomeState();
                registrationFragment.state = 0;
                break;
            case 4:
                // Registration failed: remove the partially created site data
                setProgressVisible(false);
                // Removes the settings files and database created for the current site so a new
                // attempt starts from scratch.
                if (Site.current != null) {
                    AppUtils.deleteInternalFile(Site.getSitePrefix().concat("settings.json"));
                    AppUtils.deleteInternalFile(Site.getSitePrefix().concat("settings.sig"));
                    PantheonRAApplication.instance.deleteDatabase(Site.getDatabasePath());
                }
                registrationFragment.state = 0;
                if (button_register != null)
                    button_register.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onMessage(String message) {
        // The sync status area follows the license_cloud flag on every message, even a null one.
        ViewUtil.setActivityVisibility(this, R.id.sync_status_container, QueryHelpers.H("license_cloud") ? View.VISIBLE : View.GONE);
        // A null message keeps the previous status text, and announcements are checked only with
        // an active session.
        if (message != null) {
            ViewUtil.setActivityText(this, R.id.status_info, message);
            if (PrinterSession.isSessionActive()) {
                showVisibleAnnouncements();
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        // The static flag is saved in the bundle so onCreate can restore it after the process is
        // restarted and statics are reset.
        savedInstanceState.putBoolean("is_startup", isStartup);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. Handle exit intent
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("exit")) {
            finish();
            return;
        }

        // 2. Extract pending Pantheon request
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("PantheonRequest")) {
            // The request is handled here before the version and country gates and before
            // setContentView, so its checks can stop with a toast before any layout exists.
            pendingRequest = (PantheonRequests) getIntent().getExtras().getSerializable("PantheonRequest");
            if (pendingRequest != null) {
                handlePendingRequest(pendingRequest);
            }
        }

        // The keyboard does not open with the screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The action bar shows the custom pantheon layout; the title is still set, but with only
        // DISPLAY_SHOW_CUSTOM it is not drawn.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title text is applied only when DISPLAY_SHOW_TITLE is set.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_pantheon);
            String title = actionBar.getThemedContext().getString(R.string.activityTitle_HOME);
            actionBar.setTitle(title);
        }

        // 3. Restore startup flag, or log the date formats on a fresh start
        if (savedInstanceState != null) {
            isStartup = savedInstanceState.getBoolean("is_startup");
        } else {
            Date now = new Date();
            Log.log(3, "Home", "fiskalDate            =" + ((SimpleDateFormat) FormatUtils.formats.dotDateFormat.get()).format(now));
            Log.log(3, "Home", "fiskalDateTime        =" + ((SimpleDateFormat) FormatUtils.formats.dotDateTimeFormat.get()).format(now));
            Log.log(3, "Home", "asFiskalDateTimeString=" + XmlUtil.premisesDateFormat.format(now));
            Log.log(3, "Home", "asFiskalDateString    =" + XmlUtil.dotDateFormat.format(now));
            Log.log(3, "Home", "asFiskalMEDateString  =" + XmlUtil.isoDateTimeFormat.format(now));
            Log.log(3, "Home", "configDate            =" + ((SimpleDateFormat) FormatUtils.formats.configDateFormat.get()).format(now));
            Log.log(3, "Home", "configDateTime        =" + ((SimpleDateFormat) FormatUtils.formats.dotDateTimeAltFormat.get()).format(now));
            Log.log(3, "Home", "localDate             =" + FormatUtils.formatDisplayDate(now));
            Log.log(3, "Home", "localDateTime         =" + FormatUtils.formatDisplayDateTime(now));
            Log.log(3, "Home", "sqlDate               =" + FormatUtils.formatSqlDateTime(now));
        }

        // 4. App version gate
        if (isStartup && 161 < PantheonRAApplication.getPrefs().getInt("MINIMUM_VERSION", 44)) {
            startActivity(new Intent(this, AppUpgradeActivity.class));
            finish();
            return;
        }

        // 5. Country selection gate
        if (FiscalConfig.getCountry() == null) {
            startActivity(new Intent(this, CountryChooserActivity.class));
            finish();
            return;
        }

        // 6. Layout and listener setup
        registrationFragment = getRegistrationFragment();
        setContentView(R.layout.activity_home);
        setActionBarVisible(false);

        setClickListener(R.id.button_register_activity, new HomeClickListener(this, 1));
        setClickListener(R.id.button_sync, new HomeClickListener(this, 2));
        setClickListener(R.id.button_reference, new HomeClickListener(this, 3));
        setClickListener(R.id.button_operations, new HomeClickListener(this, 4));

        // Demo switch
        Switch cbDemo = (Switch) findViewById(R.id.cb_demo);
        if (cbDemo != null) {
            // The demo switch notifies CheckedChangeHandler when it is toggled.
            cbDemo.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
        }

        setClickListener(R.id.button_register, new HomeClickListener(this, 5));
        setClickListener(R.id.sync_status_container, new HomeClickListener(this, 6));
        ViewUtil.setActivityVisibility(this, R.id.sync_status_container, QueryHelpers.H("license_cloud") ? View.VISIBLE : View.GONE);

        setClickListener(R.id.button_login, new HomeClickListener(this, 7));
        setClickListener(R.id.license_info, new HomeClickListener(this, 8));

        // Underline text setup
        TextView forgotPassword = (TextView) findViewById(R.id.forgot_password);
        forgotPassword.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | forgotPassword.getPaintFlags());
        setClickListener(R.id.forgot_password, new HomeClickListener(this, 0));

        // 7. Schedule server time sync
        SyncThrottle throttle = syncThrottle;
        if (!Site.hasNoSites()) {
            // Enqueues the server time work under a unique name and replaces any earlier request.
            // Per the log texts, result 3 means WorkManager is not ready and 4 means the enqueue
            // failed.
            int enqueueResult = AppUtils.enqueueOnce((HomeActivity) throttle.activity, "server_time_work",
                    ExistingWorkPolicy.REPLACE, new OneTimeWorkRequest.Builder(ServerTimeWorker.class).build(),
                    "ServerTimeScheduler", 60000L);
            if (enqueueResult == 3) {
                Log.log(5, "ServerTimeScheduler", "Server time work skipped: WorkManager not ready");
                return;
            }
            if (enqueueResult == 4) {
                Log.error("ServerTimeScheduler", "Server time work enqueue failed");
            }
        }
    }

    /**
     * Replaces any permission dialog that is showing. The positive button, labelled to open
     * settings, is handled by ConfirmDialogListener, while cancel only closes the dialog. Nothing
     * is shown while the activity is finishing or destroyed, and window errors are logged.
     */
    public final void showPermissionDialog(String title) {
        if (!isFinishing() && !isDestroyed()) {
            try {
                if (permissionDialog != null && permissionDialog.isShowing()) {
                    permissionDialog.dismiss();
                }

                permissionDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.label_permissions)
                        .setMessage(title)
                        .setPositiveButton(R.string.open_settings_title, new ConfirmDialogListener(this, 1))
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .show();

                // Button colours are set after show, when the dialog's buttons exist.
                permissionDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setTextColor(android.graphics.Color.BLACK);
                permissionDialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).setTextColor(android.graphics.Color.BLACK);

            } catch (WindowManager.BadTokenException e) {
                // Window may already be gone
                Log.warnWithException("Home", "Cannot show permission dialog: invalid window token", e);
            } catch (Exception e) {
                Log.error("Home", String.valueOf(e));
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Only when the screen is really leaving: services stop, a startup is marked for the next
        // instance, the day transition helper is turned off and the shared printer connection is
        // closed.
        if (isFinishing()) {
            PantheonRAApplication.stopServices();
            isStartup = true;
            SyraTraHelper.enabled = false;
            // Release global printer connection on exit
            PrinterServiceHolder printerConn = PrinterContainerService.printerConnection;
            if (printerConn != null) {
                ((DataSource) printerConn.connection).closeConnection();
                printerConn.connected = false;
            }
        }
        // Detached on every pause so the fragment does not reach a paused activity; onResume sets
        // it again.
        registrationFragment.host = null;

        // Pause sync observation
        SyncController controller = screenLifecycle;
        controller.stopObserving();

        // The controller stops observing and leaves EventBus on every pause.
        EventBus.getDefault().unregister(controller);
    }

    @Override
    public final void onResume() {
        // The deferred task calls super.onResume(); skip the rest if that was not possible
        if (!AppUtils.runOnResumeSafely(this, new HomeDeferredTask(this, 0))) return;
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (!decorPosted) {
            decorPosted = true;
            // The HomeDeferredTask built with 2 is posted only once per instance, after the first
            // layout pass.
            getWindow().getDecorView().post(new HomeDeferredTask(this, 2));
        }

        // Schedule background tasks
        if (!Site.hasNoSites() && FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            AutoCloseJournalScheduler.schedule(this);
        }

        // Restore sync progress
        screenLifecycle.restoreProgress();

        // The frames are refreshed before the registration state is replayed, and the host is
        // reattached just before handleRegistrationStep needs the fragment.
        refreshHomeState();
        RegistrationFragment fragment = registrationFragment;
        fragment.host = this;

        handleRegistrationStep(fragment.state);

        // Startup auto-sync guard logic
        if (!Site.hasNoSites() && Site.current != null) {
            // For Montenegro with cloud licensing, a server that has answered and sync not turned
            // off, one silent sync starts per instance. compareAndSet lets only one
            // HomeBackgroundTask start while syncInProgress is set.
            if (FiscalConfig.getCountry() == Country2.MONTENEGRO &&
                    QueryHelpers.H("license_cloud") &&
                    AppHelpers.serverAnswered &&
                    !DiffHelper.isSyncTurnedOff() &&
                    syncRetryCount < maxSyncRetries) {

                startSync(true);

                if (!isFinishing() && !isDestroyed() && syncInProgress.compareAndSet(false, true)) {
                    PantheonRAApplication.executor.execute(
                            new HomeBackgroundTask(this, 1));
                }
                syncRetryCount++;
            }
        }

        // Show that sync is turned off
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO && QueryHelpers.H("license_cloud")
                && ConfigStore.getBooleanOrDefault("is_sync_turn_off", false)) {

            long remaining = 1;
            String remainingText;
            if (remaining == 1) {
                remainingText = getString(R.string.label_me_sync_cooldown_one_hour);
            } else {
                remainingText = getString(R.string.label_me_sync_cooldown_hours, (int) remaining);
            }
            String message = getString(R.string.label_me_sync_turned_off, remainingText);
            ViewUtil.setActivityText(this, R.id.status_info, message);
        }

        // refreshHomeState above has already run with the old value, so a denial recorded since
        // the last resume skips the printer path checks once before this reset.
        permissionsGranted = true;

        if (!Site.hasNoSites() &&
                Site.current != null &&
                FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            // For Montenegro with a current site, the network watcher used for fiscalizing today's
            // deposits is updated on each resume.
            TodaysDepositAutoFiscalizer.updateNetworkWatcher();
        }

        // The HomeDeferredTask built with 1 is posted on every resume, after layout.
        getWindow().getDecorView().post(new HomeDeferredTask(this, 1));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 111: {
                // Request 111 comes from requestRuntimePermissions. Empty results, as when the
                // request is cancelled, count as not granted but show no prompt. For example,
                // CAMERA granted and BLUETOOTH_CONNECT denied gives the Bluetooth message.
                boolean allGranted = grantResults.length > 0;
                boolean hasBluetoothDenied = false;
                boolean hasCameraDenied = false;

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        boolean isBluetoothPerm = "android.permission.BLUETOOTH_CONNECT".equals(permissions[i]) ||
                                "android.permission.BLUETOOTH_SCAN".equals(permissions[i]);
                        boolean isCameraPerm = "android.permission.CAMERA".equals(permissions[i]);

                        if (isBluetoothPerm) hasBluetoothDenied = true;
                        if (isCameraPerm) hasCameraDenied = true;
                        allGranted = false;
                    }
                }

                if (!allGranted) {
                    permissionsGranted = false;
                    if (hasBluetoothDenied) {
                        showPermissionDialog(getString(R.string.prompt_message_for_bluetooth_permission));
                    } else if (hasCameraDenied) {
                        showPermissionDialog(getString(R.string.prompt_message_for_permission));
                    }
                } else {
                    permissionsGranted = true;
                }

                updatePermissionDialog();
                break;
            }
            case 101: {
                // Single-permission request: a grant opens the master data screen, while a denial
                // shows the general permission prompt.
                permissionRequested = true;
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = true;
                    startActivity(new Intent(this, MasterDataActivity.class));
                } else {
                    permissionsGranted = false;
                    showPermissionDialog(getString(R.string.prompt_message_for_permission));
                }
                updatePermissionDialog();
                break;
            }
            case 100: {
                // When storage is granted, the app's print folder under external files is created.
                // It replaces a missing or content URI save path, while an existing file path is
                // created and kept.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    File sd = new File(PantheonRAApplication.instance.getExternalFilesDir(null), "MobilnaBlagajna/Print");
                    if (!sd.exists()) {
                        sd.mkdirs();
                    }

                    String current = FiscalConfig.getPrinterSavePath();
                    if (current == null || AppUtils.isContentUri(current)) {
                        FiscalConfig.setPrinterSavePath(sd.getAbsolutePath());
                    } else {
                        File f = new File(current);
                        if (!f.exists()) f.mkdirs();
                        FiscalConfig.setPrinterSavePath(f.getAbsolutePath());
                    }
                } else {
                    // A denied storage request only turns off the printer path checks until the
                    // next resume.
                    permissionsGranted = false;
                }
                break;
            }
        }
    }

    /**
     * Looks up tag_progress first so a dialog restored after recreation, or shown by
     * runSyraTra, is reused rather than duplicated. dismissAllowingStateLoss also works
     * after state has been saved.
     */
    public final void setProgressVisible(boolean visible) {
        if (isFinishing() || isDestroyed()) return;

        if (progressDialog == null) {
            progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("tag_progress");
        }

        // A new dialog is created only when none is cached or found by tag; hiding clears the
        // cache so the next show looks again.
        if (visible && progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance(null,
                    getString(R.string.label_please_wait), false);
            progressDialog.show(getSupportFragmentManager(), "tag_progress");
        } else if (!visible && progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    /**
     * Reached only through callSuperOnResume, since super.onResume cannot be called from another
     * class.
     */
    private void superOnResume() {
        super.onResume();
    }
}
