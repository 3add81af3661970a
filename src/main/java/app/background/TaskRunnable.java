/*
 * Runs one deferred step chosen by kind, in most cases applying a background result held in extra
 * to the fragment, activity or panel reached through payload. Those UI branches first match a
 * request id or generation carried by the task against a counter on the target, and usually check
 * that the target is still alive, dropping outdated results. Other branches do work directly: they
 * run a wrapped task under an optional StrictMode policy, fiscalize days before finishing an
 * obvimex run, start a payment, read a scale weight, or detect a Bluetooth printer and report it
 * as a PrinterItem on EventBus. Kind 11 raises pendingCount, the counter kind 12 checks.
 */
package app.background;

import org.greenrobot.eventbus.EventBus;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.StrictMode;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.behavior.SwipeDismissBehavior;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.obvimex.ObvimexBroadcastReceiver;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.config.ConfigPrintTextActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.register.FinishInvoiceActivity;

import app.document.scan.BackgroundRunnable;
import app.document.scan.BackgroundTask;
import app.bill.layout.PrintHelper;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.dialog.NoteDialogFragment;
import app.util.AppUtils;
import app.util.ViewUtil;
import app.core.AppException;
import app.syratra.FiscalUtils;
import app.fiscal2.FiscalCounts;
import app.fiscal2.MoneyAmount;
import app.lanbevel.ui.FiscalConfigSnapshot;
import app.lanbevel.ui.FiscalConfigTask;
import app.lanbevel.ui.FiscalSettingsPanel;
import app.tasks.FiscalizeResult;
import app.tasks.PaymentBinder;
import app.asynctask.UiTaskRunner;
import app.bluetooth.BluetoothConnection;
import app.bluetooth.BluetoothConnector;
import app.config.printer.PrinterItem;
import app.tasks.DelayedRunnable;
import app.invoice.InvoiceDataFragment;
import app.invoice.InvoiceEditFragment;
import app.partner.PartnerClerkTask;
import app.partner.PartnerDetailFragment;
import app.print.ScaleFrame;
import app.report2.PrinterConfigData;
import app.report2.ReportFragment;
import app.report2.ReportOptions;

import java.io.IOException;
import app.executor.NamedThreadFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import si.a1.blagajna.R;

/**
 * Runnable that performs one of several deferred tasks, selected by {@code kind},
 * using {@code payload} and {@code extra} as its arguments.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run. Kinds 0 to 21 each have their own case, and every other value,
     * negative ones included, runs the report-result branch under default.
     */
    public final int kind;
    /**
     * The per-kind subject, usually the task or owner that holds the target and its request id.
     * run casts it to the type that kind expects, so a kind paired with the wrong payload fails
     * there with ClassCastException.
     */
    public final Object payload;
    /**
     * The per-kind result or argument, such as an exception, a KeyStoreResult, a list or a
     * Bluetooth address. Several branches read null as no error, while kind 21 reads null as a
     * request for the default printer.
     */
    public final Object extra;

    /**
     * Bluetooth printer detection with no configured address: run takes the findDefault path and
     * posts its PrinterItem under the enum_bt label.
     */
    public TaskRunnable() {
        this.kind = 21;
        this.payload = PantheonRAApplication.instance.getString(R.string.enum_bt);
        this.extra = null;
    }

    // Takes the arguments in reverse order compared to the three-argument constructor.
    public TaskRunnable(int kind, Object extra, Object payload, boolean reversed) {
        this.kind = kind;
        this.extra = extra;
        this.payload = payload;
    }

    public TaskRunnable(int kind, Object payload, Object extra) {
        this.kind = kind;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Kind 21 with a configured printer address, which run upper-cases and validates before
     * looking up the remote device.
     */
    public TaskRunnable(String address) {
        this.kind = 21;
        this.payload = PantheonRAApplication.instance.getString(R.string.enum_bt);
        this.extra = address;
    }

    /**
     * Kind 20 keeps the behavior and its view, but the kind-20 branch of run returns without using
     * either.
     */
    public TaskRunnable(SwipeDismissBehavior swipeDismissBehavior, View view, boolean unusedFlag) {
        this.kind = 20;
        this.payload = swipeDismissBehavior;
        this.extra = view;
    }

    @Override
    public void run() {
        int currentKind = this.kind;
        Object currentPayload = this.payload;
        Object currentExtra = this.extra;
        switch (currentKind) {
            case 0:
                BackgroundTask backgroundTask = (BackgroundTask) currentPayload;
                MonetaConfigFragment fragment = (MonetaConfigFragment) backgroundTask.target;
                // Drops the result unless isCurrentRequest accepts the fragment with this task's
                // port and the fragment's saveRequestId, so a copy that a newer save has overtaken
                // opens no password prompt.
                if (!MonetaConfigFragment.isCurrentRequest(fragment, backgroundTask.port, fragment.saveRequestId)) {
                    return;
                }
                Exception copyError = (Exception) currentExtra;
                // A null extra means the license copy succeeded. A non-null one ends the branch
                // after a log entry and a toast, and leaves the stored settings untouched.
                if (copyError != null) {
                    Log.d("ConfigMonetaFragment", "error copying license to private dir", copyError);
                    ViewUtil.showShortToast(R.string.toast_moneta_error_loading_keystore);
                    return;
                }
                Date date = FiscalConfig.croatiaDeadline;
                // Clears the stored password, login JSON, payment type and PIN before asking for
                // the new keystore password. Each call stores null with the same true flag.
                ConfigStore.saveValue("moneta_pass", null, true);
                ConfigStore.saveValue("moneta_login_json", null, true);
                ConfigStore.saveValue("moneta_payment_type", null, true);
                ConfigStore.saveValue("moneta_pin", null, true);
                NoteDialogFragment noteDialogFragment = NoteDialogFragment.newInstance("Keystore password", null, false);
                // Targets the dialog at this fragment with request code 102. Kind 5 uses the same
                // code and tag for its own password prompt.
                noteDialogFragment.setTargetFragment(fragment, 102);
                noteDialogFragment.show(fragment.getParentFragmentManager(), "tag_certificate_password");
                return;
            case 1:
                BackgroundRunnable backgroundRunnable = (BackgroundRunnable) currentPayload;
                MonetaConfigFragment monetaFragment = (MonetaConfigFragment) backgroundRunnable.target;
                // Uses the same stale-request check as kind 0, but compares the runnable's count
                // with pinRequestId.
                if (!MonetaConfigFragment.isCurrentRequest(monetaFragment, backgroundRunnable.count, monetaFragment.pinRequestId)) {
                    return;
                }
                KeyStoreResult monetaKeyStoreResult = (KeyStoreResult) currentExtra;
                Exception keyStoreException = monetaKeyStoreResult.error;
                // An error in the KeyStoreResult stops the branch here, so the callback only
                // receives a keystore whose load reported no exception.
                if (keyStoreException != null) {
                    Log.d("ConfigMonetaFragment", "error opening keystore", keyStoreException);
                    ViewUtil.showShortToast(R.string.toast_moneta_error_opening_keystore);
                    return;
                }
                ((KeyStoreCallback) backgroundRunnable.value).onKeyStoreLoaded(monetaKeyStoreResult.keyStore, monetaKeyStoreResult.password);
                return;
            case 2:
                BackgroundTask paymentTypesTask = (BackgroundTask) currentPayload;
                OtherDetailFragment otherDetailFragment = (OtherDetailFragment) paymentTypesTask.target;
                // isActivityAlive gets the task's port and the fragment's viewRequestCounter. A
                // false result discards the payment types.
                if (!OtherDetailFragment.isActivityAlive(otherDetailFragment, paymentTypesTask.port, otherDetailFragment.viewRequestCounter)) {
                    return;
                }
                View paymentTypesRootView = (View) paymentTypesTask.payload;
                // A null root view in the task leaves the spinner unchanged.
                if (paymentTypesRootView != null) {
                    FragmentActivity lifecycleActivity = otherDetailFragment.getActivity();
                    PrintHelper printHelper = (PrintHelper) currentExtra;
                    // extra pairs the payment-type list, as first, with the type to preselect, as
                    // second.
                    ViewUtil.populateListSpinner(paymentTypesRootView, R.id.spinPaymentType, lifecycleActivity, (ArrayList) printHelper.first, (PaymentType) printHelper.second);
                    return;
                }
                return;
            case 3:
                androidx.emoji2.text.OwnerTask loadPrintTextsTask = (androidx.emoji2.text.OwnerTask) currentPayload;
                ConfigPrintTextActivity activity = (ConfigPrintTextActivity) loadPrintTextsTask.owner;
                // The result applies only when the task's value equals loadRequestId and the
                // activity is neither finishing nor destroyed. Otherwise the loaded texts are
                // discarded.
                if (loadPrintTextsTask.value == activity.loadRequestId && !activity.isFinishing() && !activity.isDestroyed()) {
                    // Replaces rather than appends: texts, the layout's children and rowViews are
                    // all emptied, then one row is added per loaded text, in list order.
                    activity.texts.clear();
                    activity.texts.addAll((ArrayList) currentExtra);
                    activity.mainLayout.removeAllViews();
                    activity.rowViews.clear();
                    Iterator it = activity.texts.iterator();
                    while (it.hasNext()) {
                        PrintText printText = (PrintText) it.next();
                        activity.addTextRow(activity.mainLayout, printText);
                    }
                    return;
                }
                return;
            case 4:
                BackupListResult paymentTypesResult = (BackupListResult) currentExtra;
                BackgroundTask valuTask = (BackgroundTask) currentPayload;
                ValuConfigFragment valuListFragment = (ValuConfigFragment) valuTask.target;
                // This check uses loadCounter, while kind 5 uses pendingCounter and kind 6 uses
                // passwordRequestCount, so each request type goes stale independently of the
                // others.
                if (!ValuConfigFragment.isAttachedAndAlive(valuListFragment, valuTask.port, valuListFragment.loadCounter)) {
                    return;
                }
                Exception paymentTypeException = paymentTypesResult.error;
                // A load error is only logged. Unlike the keystore branches, it shows no toast,
                // and the spinner keeps its previous contents.
                if (paymentTypeException != null) {
                    Log.d("ConfigValuFragment", "error loading payment types", paymentTypeException);
                    return;
                }
                ArrayList paymentTypes = paymentTypesResult.items;
                Date date2 = FiscalConfig.croatiaDeadline;
                String savedPaymentTypeCode = ConfigStore.getString("valu_payment_type");
                PaymentType selectedPaymentType = null;
                // With no saved code, or a saved code that matches no item, the first type is
                // preselected. For example, saved "B" over codes A and B gives B, and saved "Z"
                // gives A. An empty list makes get(0) throw IndexOutOfBoundsException on either
                // path.
                if (savedPaymentTypeCode == null) {
                    selectedPaymentType = (PaymentType) paymentTypes.get(0);
                } else {
                    Iterator paymentTypeIterator = paymentTypes.iterator();
                    while (true) {
                        if (paymentTypeIterator.hasNext()) {
                            PaymentType paymentType = (PaymentType) paymentTypeIterator.next();
                            // equals is called on the saved code, so a PaymentType with a null
                            // code simply does not match.
                            if (savedPaymentTypeCode.equals(paymentType.code)) {
                                selectedPaymentType = paymentType;
                                break;
                            }
                        } else {
                            if (selectedPaymentType == null) {
                                selectedPaymentType = (PaymentType) paymentTypes.get(0);
                            }
                            break;
                        }
                    }
                }
                ViewUtil.populateListSpinner((View) valuTask.payload, R.id.spinPaymentType, valuListFragment.getActivity(), paymentTypesResult.items, selectedPaymentType);
                return;
            case 5:
                BackgroundTask copyTask = (BackgroundTask) currentPayload;
                ValuConfigFragment valuConfigFragment = (ValuConfigFragment) copyTask.target;
                // Stale check against pendingCounter, the counter for the license-copy request.
                if (!ValuConfigFragment.isAttachedAndAlive(valuConfigFragment, copyTask.port, valuConfigFragment.pendingCounter)) {
                    return;
                }
                Exception valuCopyError = (Exception) currentExtra;
                // As in kind 0, a non-null extra is the copy failure, which is logged and shown as
                // a toast before the branch stops.
                if (valuCopyError != null) {
                    Log.d("ConfigValuFragment", "error copying license to private dir", valuCopyError);
                    ViewUtil.showShortToast(R.string.toast_valu_error_loading_keystore);
                    return;
                }
                Date date3 = FiscalConfig.croatiaDeadline;
                // Clears only the initial password and the payment type, then prompts for the
                // keystore password exactly as kind 0 does.
                ConfigStore.saveValue("valu_initial_pass", null, true);
                ConfigStore.saveValue("valu_payment_type", null, true);
                NoteDialogFragment valuNoteDialogFragment = NoteDialogFragment.newInstance("Keystore password", null, false);
                valuNoteDialogFragment.setTargetFragment(valuConfigFragment, 102);
                valuNoteDialogFragment.show(valuConfigFragment.getParentFragmentManager(), "tag_certificate_password");
                return;
            case 6:
                BackgroundRunnable valuKeyStoreRunnable = (BackgroundRunnable) currentPayload;
                ValuConfigFragment valuKeyStoreFragment = (ValuConfigFragment) valuKeyStoreRunnable.target;
                // Stale check against passwordRequestCount with the runnable's count.
                if (!ValuConfigFragment.isAttachedAndAlive(valuKeyStoreFragment, valuKeyStoreRunnable.count, valuKeyStoreFragment.passwordRequestCount)) {
                    return;
                }
                KeyStoreResult keyStoreResult = (KeyStoreResult) currentExtra;
                Exception valuKeyStoreException = keyStoreResult.error;
                if (valuKeyStoreException != null) {
                    Log.d("ConfigValuFragment", "error opening keystore", valuKeyStoreException);
                    ViewUtil.showShortToast(R.string.toast_valu_error_opening_keystore);
                    return;
                }
                ((KeyStoreLoadListener) valuKeyStoreRunnable.value).onKeyStoreLoaded(keyStoreResult.keyStore, keyStoreResult.password);
                return;
            case 7:
                PrintHelper clerkResult = (PrintHelper) currentExtra;
                PartnerClerkTask clerkTask = (PartnerClerkTask) currentPayload;
                View clerkRootView = clerkTask.viewRef;
                PartnerDetailFragment partnerFragment = clerkTask.fragment;
                // Dropped when a newer clerk request has started or the fragment is detached. The
                // next check also requires a live activity and the captured root view.
                if (clerkTask.requestId != partnerFragment.requestCounter || !partnerFragment.isAdded()) {
                    return;
                }
                Activity partnerActivity = partnerFragment.getActivity();
                if (partnerActivity == null || partnerActivity.isFinishing() || partnerActivity.isDestroyed() || clerkRootView == null) {
                    return;
                }
                // Builds a placeholder clerk with id 0 labelled as unknown and inserts it at index
                // 0 of the loaded list itself, so the spinner always lists this placeholder first.
                User partnerClerk = new User();
                partnerClerk.setUserName(partnerFragment.getString(R.string.label_unknown));
                partnerClerk.id = 0L;
                ((ArrayList) clerkResult.first).add(0, partnerClerk);
                User selectedClerk = partnerClerk;
                // The saved clerk id in second is used only when it is non-null, non-zero and
                // found by User.get. For example, 5 selects user 5 when that user exists, while 0,
                // null or a missing id keeps the placeholder selected.
                if (clerkResult.second != null && ((Long) clerkResult.second).longValue() != 0) {
                    User clerk = User.get(((Long) clerkResult.second).longValue());
                    if (clerk != null) {
                        selectedClerk = clerk;
                    }
                }
                ViewUtil.populateListSpinner(clerkRootView, R.id.clerk_spinner, partnerFragment.getActivity(), (ArrayList) clerkResult.first, selectedClerk);
                return;
            case 8:
                // payload carries the thread settings and extra the work to run.
                NamedThreadFactory namedThreadFactory = (NamedThreadFactory) currentPayload;
                // When daemon is set, any network call on this thread kills the process through
                // StrictMode.
                if (namedThreadFactory.daemon) {
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().build());
                }
                try {
                    ((Runnable) currentExtra).run();
                    return;
                } catch (Throwable t) {
                    // getClass on exceptionHandler throws NullPointerException when the handler is
                    // null, so a null handler ends the branch with that exception instead of the
                    // log entry below.
                    namedThreadFactory.exceptionHandler.getClass();
                    // A throwable from the task is logged under GlideExecutor only when ERROR
                    // logging is enabled for that tag. It is never rethrown, so run still returns
                    // normally.
                    if (android.util.Log.isLoggable("GlideExecutor", android.util.Log.ERROR)) {
                        android.util.Log.e("GlideExecutor", "Request threw uncaught throwable", t);
                        return;
                    }
                    return;
                }
            case 9:
                ObvimexBroadcastReceiver receiver = (ObvimexBroadcastReceiver) currentPayload;
                // extra holds the day ids, which are passed to fiscalizeInvoiceDays with a null
                // second argument.
                ArrayList dayIds = (ArrayList) currentExtra;
                // Day obvimex runs first. Its reported error and any thrown exception are
                // only logged, and invoice obvimex continues either way.
                try {
                    AppException preFiscalError = (AppException) FiscalUtils.fiscalizeInvoiceDays(dayIds, null).firstError;
                    if (preFiscalError != null) {
                        Log.i("ObvimexBroadcastReceiver", "Deposit obvimex before invoices failed; continuing with invoices", preFiscalError);
                    }
                } catch (Exception e) {
                    Log.d("ObvimexBroadcastReceiver", "Deposit obvimex before invoices failed; continuing with invoices", e);
                }
                // Without an executor, finishObvimex runs directly on the current thread.
                // Otherwise the follow-up is posted to the main thread.
                UiTaskRunner executor = receiver.executor;
                if (executor == null) {
                    receiver.finishObvimex();
                    return;
                } else {
                    executor.postToMain(new DelayedRunnable(this, 7));
                    return;
                }
            case 10:
                // sentCount is shown as the number left after the purge, and it also gates the
                // purge button.
                FiscalCounts counts = (FiscalCounts) currentExtra;
                int unfiscalizedAfterPurge = counts.sentCount;
                BackgroundTask purgeTask = (BackgroundTask) currentPayload;
                View panelRoot = (View) purgeTask.payload;
                int requestId = purgeTask.port;
                FiscalSettingsPanel panel = (FiscalSettingsPanel) purgeTask.target;
                // Dropped when purgeRequestCounter has moved on, when the panel has no root view,
                // or when the root view was replaced after the task started, which keeps the text
                // and button off a discarded view.
                if (requestId != panel.purgeRequestCounter.get() || panel.rootView == null || panelRoot != panel.rootView) {
                    return;
                }
                // Stores the counts on the panel, in fiscalService, before the views are updated.
                panel.fiscalService = counts;
                String purgeSummary = panel.getLocalizedString(R.string.label_me_fiskal_log_purge_summary, "31.12.2025", Integer.valueOf(unfiscalizedAfterPurge));
                ViewUtil.setViewText(panelRoot, R.id.me_fiskal_log_purge_summary, purgeSummary);
                // The purge button is enabled only when sentCount is above zero and both
                // readyCount and cashCount are zero. For example, counts of 3, 0, 0 enable it,
                // while 3 with readyCount 1, or a sentCount of 0, disables it.
                ViewUtil.setViewEnabled(panelRoot, R.id.button_me_fiskal_log_purge, unfiscalizedAfterPurge > 0 && counts.readyCount == 0 && counts.cashCount == 0);
                return;
            case 11:
                FiscalConfigTask configTask = (FiscalConfigTask) currentPayload;
                FiscalSettingsPanel configPanel = (FiscalSettingsPanel) configTask.target;
                // Only the config load whose index equals requestId is applied. The host fragment
                // must also still be added and have a context.
                if (configTask.index != configPanel.requestId) {
                    return;
                }
                FiscalConfigSnapshot snapshot = (FiscalConfigSnapshot) currentExtra;
                View configPanelRoot = configPanel.rootView;
                if (configPanelRoot == null || configPanel.host == null || !configPanel.host.isAdded() || configPanel.host.getContext() == null) {
                    return;
                }
                // The progress bar is hidden once the checks pass, on both the no-certificate path
                // and the certificate path.
                View progressBar = configPanel.progressBar;
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                Button installCertificateButton = (Button) configPanelRoot.findViewById(R.id.install_certificate_button);
                TextView certificateStatusTextView = (TextView) configPanelRoot.findViewById(R.id.certificate_status);
                TextView passwordStatusTextView = (TextView) configPanelRoot.findViewById(R.id.password_status);
                TextView dateOfExpirationTextView = (TextView) configPanelRoot.findViewById(R.id.date_of_expiration);
                // No certificate: both status lines turn red and the demo VAT views are hidden.
                if (!snapshot.enabled) {
                    installCertificateButton.setText(configPanelRoot.getResources().getString(R.string.label_install_certificate));
                    certificateStatusTextView.setTextColor(configPanel.activity.getColor(R.color.pantheon_red));
                    certificateStatusTextView.setText(R.string.label_certificate_doesnt_exist);
                    certificateStatusTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
                    passwordStatusTextView.setTextColor(configPanel.activity.getColor(R.color.pantheon_red));
                    passwordStatusTextView.setText(R.string.label_certificate_doesnt_exist);
                    passwordStatusTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
                    ViewUtil.setViewVisibility(configPanelRoot, R.id.textDemoCertificateVAT, View.GONE);
                    ViewUtil.setViewVisibility(configPanelRoot, R.id.demoCertificateVAT, View.GONE);
                    return;
                }
                // The status is the exists label, a newline, then a parenthesised part. That part
                // holds the production label when authenticated and ready, the test label when
                // only authenticated, and nothing otherwise, followed by a space and the keystore.
                // For example, authenticated, not ready and over a proxy gives exists, newline,
                // "(test keystore) proxy", with the localized labels.
                String certificateStatusText = configPanelRoot.getResources().getString(R.string.label_cetrificate_exists);
                StringBuilder stringBuilder = new StringBuilder(certificateStatusText);
                stringBuilder.append("\n");
                if (snapshot.authenticated && snapshot.ready) {
                    stringBuilder.append("(");
                    stringBuilder.append(configPanelRoot.getResources().getString(R.string.label_production));
                } else if (snapshot.authenticated) {
                    stringBuilder.append("(");
                    stringBuilder.append(configPanelRoot.getResources().getString(R.string.label_test));
                } else {
                    stringBuilder.append("(");
                }
                stringBuilder.append(" ");
                stringBuilder.append(snapshot.keystore);
                stringBuilder.append(")");
                if (snapshot.overProxy) {
                    stringBuilder.append(" ");
                    stringBuilder.append(configPanelRoot.getResources().getString(R.string.label_proxy));
                }
                // The demo VAT views are visible only for an authenticated but not ready
                // certificate, the same case that shows the test label.
                ViewUtil.setViewVisibility(configPanelRoot, R.id.textDemoCertificateVAT, snapshot.authenticated && !snapshot.ready ? View.VISIBLE : View.GONE);
                ViewUtil.setViewVisibility(configPanelRoot, R.id.demoCertificateVAT, snapshot.authenticated && !snapshot.ready ? View.VISIBLE : View.GONE);
                installCertificateButton.setText(configPanelRoot.getResources().getString(R.string.label_reinstall_certificate));
                certificateStatusTextView.setTextColor(configPanel.activity.getColor(R.color.green));
                certificateStatusTextView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
                // A correct password is saved as fiskal_password and then passed to a background
                // task on the IO executor.
                if (snapshot.authenticated) {
                    passwordStatusTextView.setTextColor(configPanel.activity.getColor(R.color.green));
                    passwordStatusTextView.setText(R.string.label_password_correct);
                    passwordStatusTextView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
                    String fiscalPassword = snapshot.password;
                    Date date4 = FiscalConfig.croatiaDeadline;
                    ConfigStore.saveValue("fiskal_password", fiscalPassword, true);
                        // Raising pendingCount here makes kind 12 reject results from earlier
                        // lookups, because it accepts a result only while its task's port equals
                        // pendingCount.
                        int expirationRequestId = ++configPanel.pendingCount;
                    configPanel.executor.executeIo(new BackgroundTask(expirationRequestId, 16, configPanel, fiscalPassword));
                } else {
                    passwordStatusTextView.setTextColor(configPanel.activity.getColor(R.color.pantheon_red));
                    passwordStatusTextView.setText(R.string.label_password_incorrect);
                    passwordStatusTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
                }
                // The certificate status text is set last, after both password branches have run.
                certificateStatusTextView.setText(stringBuilder.toString());
                return;
            case 12:
                BackgroundTask expirationTask = (BackgroundTask) currentPayload;
                int lookupRequestId = expirationTask.port;
                FiscalSettingsPanel expirationPanel = (FiscalSettingsPanel) expirationTask.target;
                // Only the request id is compared here; the root view and the activity are checked
                // after it.
                if (lookupRequestId != expirationPanel.pendingCount) {
                    return;
                }
                String expirationText = (String) currentExtra;
                View expirationPanelRoot = expirationPanel.rootView;
                if (expirationPanelRoot == null || expirationPanel.activity == null) {
                    return;
                }
                View expirationProgressBar = expirationPanel.progressBar;
                if (expirationProgressBar != null) {
                    // An exception from hiding the progress bar is swallowed, so the expiration
                    // text below is still set.
                    try {
                        expirationProgressBar.setVisibility(View.GONE);
                    } catch (Exception ignored) {
                    }
                }
                TextView expirationDateView = (TextView) expirationPanelRoot.findViewById(R.id.date_of_expiration);
                if (expirationDateView == null) {
                    return;
                }
                // A null text is treated as a failed lookup and shows the check-failed label
                // instead.
                if (expirationText != null) {
                    expirationDateView.setText(expirationText);
                    return;
                } else {
                    expirationDateView.setText(expirationPanel.activity.getString(R.string.label_certificate_check_failed));
                    return;
                }
            case 13:
                Product product = (Product) currentExtra;
                CashRegisterActivity cashRegisterActivity = (CashRegisterActivity) currentPayload;
                ScaleFrame frame = cashRegisterActivity.scaleService.lastReading;
                // Falls back to the manual quantity dialog unless the last scale frame exists, is
                // stable and reports a positive weight.
                if (frame == null || frame.stable == null || !frame.stable.booleanValue() || frame.weight == null || frame.weight.intValue() <= 0) {
                    cashRegisterActivity.showQuantityDialog(product);
                    return;
                }
                Measure measure = Measure.get(product.measure_id.longValue());
                // The quantity is the weight divided by the measure's quantity times 1000. For
                // example, weight 1500 with measure quantity 1 gives 1.5, and with measure
                // quantity 0.5 gives 3.0.
                double quantity = (frame.weight.intValue() / (measure.quantity.doubleValue() * 1000.0));
                // Results below 0.001 become 0 and results above 100000 become 99999.99. Exactly
                // 100000 passes unchanged.
                if (quantity < 0.001) {
                    quantity = 0;
                }
                if (quantity > 100000) {
                    quantity = 99999.99d;
                }
                cashRegisterActivity.changeProductQuantity(product, new MoneyAmount(quantity), null);
                return;
            case 14:
                FinishInvoiceActivity finishInvoiceActivity = (FinishInvoiceActivity) currentPayload;
                Invoice invoice = (Invoice) currentExtra;
                PaymentBinder activityBinder = finishInvoiceActivity.paymentBinder;
                // A missing payment binder shows the error toast and starts no payment.
                if (activityBinder != null) {
                    PaymentService service = activityBinder.service;
                    // The print-copy flag is read from the checkbox when this runs, not when it
                    // was scheduled.
                    boolean printCopy = ViewUtil.isActivityChecked(finishInvoiceActivity, R.id.cbPrintCopy);
                    service.startPayment(new FiscalizeResult(invoice, printCopy));
                    return;
                } else {
                    ViewUtil.showShortToastMessage(finishInvoiceActivity.getString(R.string.error_cloud_json_invalid));
                    return;
                }
            case 15:
                BackgroundTask partnerTask = (BackgroundTask) currentPayload;
                InvoiceDataFragment invoiceDataFragment = (InvoiceDataFragment) partnerTask.target;
                // Checks with the task's port and pendingSequence. A stale or inactive fragment
                // keeps its current partner text.
                if (!InvoiceDataFragment.isActiveFragment(invoiceDataFragment, partnerTask.port, invoiceDataFragment.pendingSequence)) {
                    return;
                }
                invoiceDataFragment.partnerView.setText((String) currentExtra);
                return;
            case 16:
                InvoiceEditFragment editFragment = (InvoiceEditFragment) currentPayload;
                // Locks the item to the scale only if its quantity still equals the amount in
                // extra, so an edit made after this was scheduled leaves the item unlocked. The
                // scale buttons are redrawn only while scaleActive is set.
                if (editFragment.invoiceItem.quantity.equals((MoneyAmount) currentExtra)) {
                    editFragment.invoiceItem.scale_locked = true;
                    if (editFragment.scaleActive) {
                        editFragment.updateScaleButtons(editFragment.getView());
                        return;
                    }
                    return;
                }
                return;
            case 17:
                // appcompat's activity recreation hooks (17 to 19) have no public form: the
                // program recreates through Activity.recreate, which does this itself.
                return;
            case 18:
                ((Application) currentExtra).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) currentPayload);
                return;
            case 19:
                return;
            case 20:
                // material's swipe-dismiss settling: the behavior settles its view itself and
                // offers no public call for one step, so nothing is done here.
                return;
            case 21:
                Object lock = BluetoothConnector.lock;
                String configuredAddress = (String) currentExtra;
                String printerName = (String) currentPayload;
                try {
                    // Waits one second before reading the adapter. The sleep and the whole lookup
                    // block the thread that runs this.
                    SystemClock.sleep(1000L);
                    BluetoothConnection selectedConnection;
                    BluetoothAdapter bluetoothAdapter = AppUtils.getBluetoothAdapter(PantheonRAApplication.instance);
                    // A missing or disabled adapter reports false without trying any address.
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        if (configuredAddress != null) {
                            // checkBluetoothAddress accepts only upper-case hex digits, so the
                            // address is upper-cased first. For example, "aa:bb:cc:dd:ee:ff"
                            // becomes "AA:BB:CC:DD:EE:FF" and passes. Locale.US keeps the
                            // conversion independent of the device language.
                            String normalizedAddress = configuredAddress.toUpperCase(Locale.US);
                            if (!BluetoothAdapter.checkBluetoothAddress(normalizedAddress)) {
                                EventBus.getDefault().post(new PrinterItem(printerName, false));
                                return;
                            }
                            // The remote device is looked up through getDefaultAdapter. When that
                            // returns null, no connection is made and false is posted.
                            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (defaultAdapter != null) {
                                selectedConnection = BluetoothConnector.fromDevice(defaultAdapter.getRemoteDevice(normalizedAddress));
                            } else {
                                selectedConnection = null;
                            }
                        } else {
                            // With no configured address, the connector's default lookup chooses
                            // the printer.
                            selectedConnection = BluetoothConnector.findDefault();
                        }
                        // Every exit, including each catch below, ends in exactly one EventBus.getDefault().post
                        // call with a PrinterItem. It carries either the connection or false.
                        if (selectedConnection != null) {
                            EventBus.getDefault().post(new PrinterItem(printerName, selectedConnection));
                        } else {
                            EventBus.getDefault().post(new PrinterItem(printerName, false));
                        }
                    } else {
                        EventBus.getDefault().post(new PrinterItem(printerName, false));
                    }
                    return;
                } catch (NullPointerException e) {
                    Log.d("DetectBTPrinter", "NullPointerException while connecting to BT printer (BluetoothClass may be null)", e);
                    EventBus.getDefault().post(new PrinterItem(printerName, false));
                    return;
                } catch (IllegalArgumentException e) {
                    Log.d("DetectBTPrinter", "Invalid Bluetooth address format: " + configuredAddress, e);
                    EventBus.getDefault().post(new PrinterItem(printerName, false));
                    return;
                } catch (IOException e) {
                    Log.d("DetectBTPrinter", "Error connecting to BT printer", e);
                    EventBus.getDefault().post(new PrinterItem(printerName, false));
                    return;
                } catch (Exception e) {
                    Log.d("DetectBTPrinter", "Unexpected error connecting to BT printer", e);
                    EventBus.getDefault().post(new PrinterItem(printerName, false));
                    return;
                }
            default:
                PrinterConfigData config = (PrinterConfigData) currentExtra;
                BackgroundTask task = (BackgroundTask) currentPayload;
                // port carries the generation the request was started with.
                int resultGeneration = task.port;
                ReportFragment reportFragment = (ReportFragment) task.target;
                PrinterConfigData content = reportFragment.content;
                // A result from an older generation is dropped without touching pending, which
                // leaves that flag to the current request.
                if (resultGeneration != reportFragment.generation) {
                    return;
                }
                // Clears pending for the current generation whatever the outcome.
                reportFragment.pending = false;
                // Any error skips the merge. A toast appears only when errorMessage is set, so
                // hasError alone shows nothing.
                if (config.errorMessage != null || config.hasError) {
                    if (config.errorMessage != null) {
                        ViewUtil.showShortToastMessage(config.errorMessage);
                    }
                } else {
                    // Two-way merge. Non-null sections of the result first overwrite the fragment's
                    // content, then content fills the result's nulls. Both end up equal: a result
                    // first section "a" with a null content section gives "a" in both, and a null
                    // result section takes the section already loaded.
                    if (config.firstSectionText != null) {
                        content.firstSectionText = config.firstSectionText;
                    }
                    if (config.secondSectionText != null) {
                        content.secondSectionText = config.secondSectionText;
                    }
                    if (config.thirdSectionText != null) {
                        content.thirdSectionText = config.thirdSectionText;
                    }
                    if (config.fourthSectionText != null) {
                        content.fourthSectionText = config.fourthSectionText;
                    }
                    if (config.fifthSectionText != null) {
                        content.fifthSectionText = config.fifthSectionText;
                    }
                    if (config.sixthSectionText != null) {
                        content.sixthSectionText = config.sixthSectionText;
                    }
                    if (config.seventhSectionText != null) {
                        content.seventhSectionText = config.seventhSectionText;
                    }
                    if (config.eighthSectionText != null) {
                        content.eighthSectionText = config.eighthSectionText;
                    }
                    if (content.firstSectionText != null && config.firstSectionText == null) {
                        config.firstSectionText = content.firstSectionText;
                    }
                    if (content.secondSectionText != null && config.secondSectionText == null) {
                        config.secondSectionText = content.secondSectionText;
                    }
                    if (content.thirdSectionText != null && config.thirdSectionText == null) {
                        config.thirdSectionText = content.thirdSectionText;
                    }
                    if (content.fourthSectionText != null && config.fourthSectionText == null) {
                        config.fourthSectionText = content.fourthSectionText;
                    }
                    if (content.fifthSectionText != null && config.fifthSectionText == null) {
                        config.fifthSectionText = content.fifthSectionText;
                    }
                    if (content.sixthSectionText != null && config.sixthSectionText == null) {
                        config.sixthSectionText = content.sixthSectionText;
                    }
                    if (content.seventhSectionText != null && config.seventhSectionText == null) {
                        config.seventhSectionText = content.seventhSectionText;
                    }
                    if (content.eighthSectionText != null && config.eighthSectionText == null) {
                        config.eighthSectionText = content.eighthSectionText;
                    }
                }
                // displayContent runs on every current-generation result, including failed or partial
                // ones, with the stored options: the task's copy has the sections already loaded cleared.
                reportFragment.displayContent(config, reportFragment.options);
                return;
        }
    }
}
