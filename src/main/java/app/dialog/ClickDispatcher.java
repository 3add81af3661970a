/*
 * Routes every click from many unrelated screens through one View.OnClickListener: the int picked
 * at construction selects a switch branch, and that branch casts the stored target to the one
 * class it expects and acts on it. Branches either change views directly, post events on the
 * default EventBus, or hand work to background executors and tasks. The larger branches carry
 * whole flows: running raw SQL into an HTML table, opening a cash journal, undoing an entity edit,
 * saving a reviewed invoice with optional re-obvimex, and wiping all local app data. No state is
 * shared between clicks beyond what the targets themselves hold.
 */
package app.dialog;

import androidx.fragment.app.FragmentTransaction;
import org.greenrobot.eventbus.EventBus;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.types.UsersiteUser;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.obvimex.ObvimexBroadcastReceiver;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.test.SqlEditorActivity;
import eu.ralsaren.pantheonra.view.PrintPreviewActivity;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;
import eu.ralsaren.pantheonra.view.dialog.TimePicker;
import eu.ralsaren.pantheonra.view.journal.JournalOpenActivity;
import eu.ralsaren.pantheonra.view.startup.AppUpgradeActivity;
import eu.ralsaren.pantheonra.view.startup.ForgotPasswordActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;
import eu.ralsaren.pantheonra.view.startup.LicenseCheckActivity;

import app.config.FiscalConfig;
import app.config.ConfigStore;
import app.util.AppUtils;
import app.util.ViewUtil;
import app.util.FormatUtils;
import app.holder.DeferredTask;
import app.tables.TableViewHolder;
import app.home.callbacks.InvoiceObvimexTask;
import support.SupportRegisterController;
import support.UserSaveTask;
import app.tables2.PartialChargeFragment;
import app.tables2.TableInvoiceFragment;
import app.tables2.InvoiceViewHolder;
import app.product.ProductListController;
import app.database.DbSession;
import app.detail.BaseEntityActivity;
import app.undo.UndoToken;
import app.receiver.FinishInvoiceViewModel;
import app.navigation.HeaderHelpFragment;
import app.navigation.FragmentListener;
import app.tasks.ResultDispatcher;
import app.order.detail.OrderItemDetailsFragment;
import app.print.PrinterSession;
import app.bill.BillDataFragment;
import app.bill.InvoiceSaveTask;
import app.fiscal2.MoneyAmount;
import app.fiscal2.InvoiceNumbering;
import app.fiscal2.CloudJsonException;
import app.enums.PositionRank;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.PaymentMethod3;
import report.BaseReportPrinter;
import app.background.DemoLicensesDetailFragment;
import app.background.RegistrationTask;
import app.background.ProductSearchTask;
import app.background.RegistrationDetailFragment;
import taxrates.TaxRatesFetchTask;
import app.core.Site;
import app.partner.PartnerDetailFragment;
import app.lanbevel.ui.RsFiscalDetailFragment;
import events.FragmentEvent;
import events.InvoiceOpenEvent;
import androidx.appcompat.app.AlertDialog;
import android.widget.Button;
import androidx.appcompat.view.ActionMode;


import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import si.a1.blagajna.R;

// Shared click listener; the type selects which target and action are used.
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Receiver of the click's action; its real class depends on type, and each branch casts it, so
     * pairing a type with the wrong target throws ClassCastException on the first click rather
     * than at construction.
     */
    public final Object target;
    /**
     * Branch selector for onClick: 0 to 28 pick a named case, and any other value falls to the
     * default branch, which treats target as an RsFiscalDetailFragment.
     */
    public final int type;

    /**
     * Stores the pair without checking it; nothing is validated until a click arrives.
     */
    public ClickDispatcher(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        // Each case ends with break, so exactly one branch runs per click; case 4 also leaves
        // early through break when a required field is empty.
        switch (type) {
            case 0:
                TimePicker timePicker = (TimePicker) target;
                // Focus is taken first so the AM/PM toggle leaves the picker focused.
                timePicker.requestFocus();
                // The hour is 24-hour time: switching AM to PM adds 12 (9 becomes 21), and PM to AM
                // subtracts 12 (21 becomes 9). The picker updates its label and listeners itself.
                int hour = timePicker.getHour();
                timePicker.setHour(hour < 12 ? hour + 12 : hour - 12);
                break;
            case 1:
                AppUpgradeActivity upgradeActivity = ((AppUpgradeActivity) target);
                try {
                    // The store-app URI is tried first; when no installed app handles that scheme,
                    // startActivity throws ActivityNotFoundException and the same listing is
                    // opened as a web page instead.
                    Uri marketUri = Uri.parse("market://details?id=com.example.register");
                    upgradeActivity.startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                } catch (ActivityNotFoundException unused) {
                    Uri webUri = Uri.parse("http://play.google.com/store/apps/details?id=com.example.register");
                    upgradeActivity.startActivity(new Intent(Intent.ACTION_VIEW, webUri));
                }
                break;
            case 2:
                ForgotPasswordActivity forgotPasswordActivity = (ForgotPasswordActivity) target;
                // A disabled button means a reset is already under way, so repeated taps do
                // nothing.
                if (forgotPasswordActivity.resetButton.isEnabled()) {
                    forgotPasswordActivity.resetButton.setEnabled(false);
                    // The button is turned off before anything else, and a deferred task is queued
                    // on the activity's handler to run 40 seconds (40000 ms) later.
                    forgotPasswordActivity.handler.postDelayed(new DeferredTask(forgotPasswordActivity, 8), 40000);
                    TextView usernameInput = forgotPasswordActivity.findViewById(R.id.username);
                    String usernameInputValue = usernameInput.getText().toString();
                    // The lookup uses the typed username as entered; the raw text, not a
                    // normalized form, is what goes into the reset request.
                    User usernameUser = User.getByUsernameNormalized(usernameInputValue);
                    if (usernameUser != null) {
                        // The user's own address wins when it is non-empty and matches the
                        // standard email pattern; otherwise the stored company address is tried
                        // with the same test, and if both fail the button is re-enabled so the
                        // user can try again.
                        if (!TextUtils.isEmpty(usernameUser.email) && android.util.Patterns.EMAIL_ADDRESS.matcher(usernameUser.email).matches()) {
                            forgotPasswordActivity.sendResetRequest(usernameInputValue, usernameUser.email);
                        } else {
                            String companyEmail = ConfigStore.getString("company_email");
                            if (!TextUtils.isEmpty(companyEmail) && android.util.Patterns.EMAIL_ADDRESS.matcher(companyEmail).matches()) {
                                forgotPasswordActivity.sendResetRequest(usernameInputValue, ConfigStore.getString("company_email"));
                            } else {
                                ViewUtil.showLongToastResource(R.string.toast_password_reset_invalid_email);
                                forgotPasswordActivity.resetButton.setEnabled(true);
                            }
                        }
                    } else { // username was not found
                        ViewUtil.showLongToastResource(R.string.toast_password_reset_wrong_username);
                        forgotPasswordActivity.resetButton.setEnabled(true);
                    }
                }
                break;
            case 3:
                InvoiceObvimexTask task = (InvoiceObvimexTask) target;
                LicenseCheckActivity invoiceObvimexTask = ((LicenseCheckActivity) ((androidx.emoji2.text.OwnerTask) task.owner).owner);
                // The intent names the receiver class, so only ObvimexBroadcastReceiver gets
                // it.
                invoiceObvimexTask.sendBroadcast(new Intent(invoiceObvimexTask, ObvimexBroadcastReceiver.class));
                break;
            case 4:
                SupportRegisterController supportRegisterController = ((SupportRegisterController) target);
                // Username and password are checked first and always required; name and email are
                // required only when the register switch is off.
                boolean registerSwitchChecked = ViewUtil.isViewChecked(supportRegisterController.progressView, R.id.switchRegister);
                if (TextUtils.isEmpty(ViewUtil.getViewText(supportRegisterController.progressView, R.id.username))) {
                    ViewUtil.showShortToastText("Username is required");
                } else
                if (TextUtils.isEmpty(ViewUtil.getViewText(supportRegisterController.progressView, R.id.password))) {
                    ViewUtil.showShortToastText("Password is required");
                } else {
                    if (!registerSwitchChecked) {
                        if (TextUtils.isEmpty(ViewUtil.getViewText(supportRegisterController.progressView, R.id.name))) {
                            ViewUtil.showShortToastText("Name is required");
                            break;
                        }
                        if (TextUtils.isEmpty(ViewUtil.getViewText(supportRegisterController.progressView, R.id.email))) {
                            ViewUtil.showShortToastText("Email is required");
                            break;
                        }
                    }
                    // The switch is read a second time here; its state decides which save mode
                    // runs.
                    boolean registerSwitchCheckedOnSave = ViewUtil.isViewChecked(supportRegisterController.progressView, R.id.switchRegister);

                    // The new record carries the locally logged-in user's uid, so the save applies
                    // to that account.
                    User localUser = PrinterSession.getOrLoadUser();
                    UsersiteUser user = new UsersiteUser();
                    user.user_uid = localUser.user_uid;
                    user.user_name = ViewUtil.getViewText(supportRegisterController.progressView, R.id.username);
                    user.password = ViewUtil.getViewText(supportRegisterController.progressView, R.id.password);
                    // With the switch off, mode 1 is sent with the full profile (email, names,
                    // shown name equal to the first name); with it on, mode 0 is sent with only
                    // uid, username and password.
                    if (!registerSwitchCheckedOnSave) {
                        user.email = ViewUtil.getViewText(supportRegisterController.progressView, R.id.email);
                        // The typed email is copied to the local user only when the local record
                        // has none and the typed one is non-empty, and it is committed right away.
                        if (localUser.email == null && !TextUtils.isEmpty(user.email)) {
                            localUser.email = user.email;
                            localUser.saveAndCommit();
                        }
                        user.name = ViewUtil.getViewText(supportRegisterController.progressView, R.id.name);
                        user.middle_name = ViewUtil.getViewText(supportRegisterController.progressView, R.id.middleName);
                        user.last_name = ViewUtil.getViewText(supportRegisterController.progressView, R.id.lastName);

                        user.shown_name = user.name;

                        UserSaveTask saveTask = new UserSaveTask(1);
                        saveTask.user = user;
                        PantheonRAApplication.executor.execute(saveTask);
                    } else {
                        UserSaveTask saveTask = new UserSaveTask(0);
                        saveTask.user = user;
                        PantheonRAApplication.executor.execute(saveTask);
                    }
                    // The progress view is shown after the save task is queued; the task runs on
                    // the shared application executor, off the UI thread.
                    supportRegisterController.showProgress(true);
                }
                break;
            case 5:
                // The day/year toggle of material's date picker: the library installs its own
                // listener for it and offers no public call, so nothing is dispatched here.
                break;
            case 6:
                // Runs whatever statement is in the input box against the open database and
                // renders the result as an HTML page in the output web view.
                SqlEditorActivity sqlEditorActivity = (SqlEditorActivity) target;
                EditText input = sqlEditorActivity.findViewById(R.id.input);
                String query = input.getText().toString();
                DbSession dbSession = DbSession.getInstance();
                try {
                    // rawQuery with no bind arguments executes the text exactly as typed.
                    Cursor cursor = dbSession.getOpenDatabase().rawQuery(query, null);
                    try {
                        StringBuilder sb = new StringBuilder();
                        sb.append("<table>");
                        // The header row is written from the first data row, because the column
                        // names are taken only once a row exists.
                        boolean headerWritten = false;
                        while (cursor.moveToNext()) {
                            // header row with the column names, once
                            if (!headerWritten) {
                                sb.append("<tr>");
                                int i = 0;
                                while (i < cursor.getColumnCount()) {
                                    sb.append("<th>");
                                    String columnName = cursor.getColumnName(i);
                                    sb.append(TextUtils.htmlEncode(String.valueOf(columnName)));
                                    sb.append("</th>");
                                    i++;
                                }
                                sb.append("</tr>");
                                headerWritten = true;
                            }
                            StringBuilder row = new StringBuilder();
                            row.append("<tr>");
                            for (int i = 0; i < cursor.getColumnCount(); i++) {
                                row.append("<td>");
                                // getString gives null for SQL NULL, and String.valueOf turns it
                                // into the text null; every value and column name is HTML-escaped
                                // before it goes into the page.
                                String value = cursor.getString(i);
                                row.append(TextUtils.htmlEncode(String.valueOf(value)));
                                row.append("</td>");
                            }
                            sb.append(row);
                        }
                        // A statement that returns no rows (an update, an empty select) never
                        // writes the header, so the page shows only OK; for SELECT 1 AS a the page
                        // is a one-column table with header a and one cell 1.
                        if (!headerWritten) {
                            sqlEditorActivity.outputView.loadData("OK", "text/html;charset=utf-8", "UTF-8");
                        } else {
                            sb.append("</table>");
                            sqlEditorActivity.outputView.loadData(sb.toString(), "text/html;charset=utf-8", "UTF-8");
                        }
                    } finally {
                        // The cursor is closed in finally so it is released even when rendering
                        // throws.
                        cursor.close();
                    }
                } catch (Exception e) {
                    StringBuilder errorHtml = new StringBuilder();
                    errorHtml.append("<b>");
                    String localizedMessage = e.getLocalizedMessage();
                    errorHtml.append(TextUtils.htmlEncode(String.valueOf(localizedMessage)));
                    errorHtml.append("</b>");
                    sqlEditorActivity.outputView.loadData(errorHtml.toString(), "text/html;charset=utf-8", "UTF-8");
                }
                break;
            case 7:
                AlertDialog alertDialog = (AlertDialog) target;
                // A click passed on from another view presses the dialog's button with the same
                // id, which sends the message bound to it and then dismisses the dialog.
                for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
                    Button button = alertDialog.getButton(which);
                    if (button != null && button != v && button.getId() == v.getId()) {
                        button.performClick();
                    }
                }
                break;
            case 8:
                TableViewHolder tableViewHolder = (TableViewHolder) target;
                // The holder's summary object is the event itself; whoever subscribes to its type
                // on the default bus handles it.
                EventBus.getDefault().post(tableViewHolder.summary);
                break;
            case 9:
                ProductListController productListController = (ProductListController) target;
                // With no view attached there is nothing to clear, so the click is ignored.
                if (productListController.view != null) {
                    // Clearing the search text and hiding the keyboard together returns the
                    // product list to its unfiltered state.
                    productListController.view.setSearchText("", null);
                    productListController.view.hideKeyboard();
                }
                break;
            case 10:
                ((ArrayList) ((PartialChargeFragment) target).storage.secondary).clear();
                EventBus.getDefault().post(new FragmentEvent((PartialChargeFragment) target));
                break;
            case 11:
                TableInvoiceFragment tableInvoiceFragment = (TableInvoiceFragment) target;
                // The fragment itself travels in the event, letting the subscriber know which
                // fragment raised it.
                EventBus.getDefault().post(new FragmentEvent(tableInvoiceFragment));
                break;
            case 12:
                Invoice invoice = ((InvoiceViewHolder) target).invoice;
                // The event wraps the invoice shown by this row so a subscriber can open it.
                InvoiceOpenEvent invoiceOpenEvent = new InvoiceOpenEvent();
                invoiceOpenEvent.invoice = invoice;
                EventBus.getDefault().post(invoiceOpenEvent);
                break;
            case 13:
                ((ActionMode) target).finish();
                break;
            case 14:
                Toolbar toolbar = (Toolbar) target;
                // Collapses the expanded action view, if any.
                toolbar.collapseActionView();
                break;
            case 15:
                JournalOpenActivity openActivity = ((JournalOpenActivity) target);
                // Only one journal may be open: when one already is, the click only shows a toast
                // ending with that journal's start time and changes nothing.
                Journal openJournal = Journal.getOpenJournal();
                if (openJournal != null) {
                    ViewUtil.showLongToastMessage(openActivity.getString(2131822680) + FormatUtils.formatDisplayDateTime(openJournal.start_uts));
                } else {
                    try {
                        // The selected shift and the parsed amount are stored on the activity,
                        // where later steps such as the cash deposit read them.
                        openActivity.shift = (PositionRank) ViewUtil.getActivitySelectedEnum(openActivity, R.id.open_journal_shift, PositionRank.class);
                        String initialAmountText = ViewUtil.getActivityText(openActivity, R.id.initial_amount);
                        if (!TextUtils.isEmpty(initialAmountText)) {
                            try {
                                // The amount is parsed strictly first; if that throws
                                // NumberFormatException, the shared locale DecimalFormat is tried
                                // in BigDecimal mode, so a locale-formatted entry such as 12,50 in
                                // a comma-decimal locale can still be read. If both fail, or the
                                // field is empty, the amount is null.
                                openActivity.initialAmount = new MoneyAmount(initialAmountText);
                            } catch (NumberFormatException e) {
                                DecimalFormat decimalFormat = ViewUtil.decimalFormat;
                                // This switches the shared formatter to BigDecimal parsing, and it
                                // stays switched for every later user of ViewUtil.decimalFormat.
                                decimalFormat.setParseBigDecimal(true);
                                try {
                                    BigDecimal bigDecimal = (BigDecimal) decimalFormat.parse(initialAmountText);
                                    openActivity.initialAmount = new MoneyAmount(bigDecimal);
                                } catch (ParseException unused) {
                                    openActivity.initialAmount = null;
                                }
                            }
                        } else {
                            openActivity.initialAmount = null;
                        }
                        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
                            // A missing amount opens the journal with zero; outside Montenegro the
                            // journal is opened, a toast confirms it, and the screen closes.
                            com.bumptech.glide.QueryHelpers.openJournal(openActivity.shift, openActivity.initialAmount == null ? MoneyAmount.ZERO : openActivity.initialAmount);
                            ViewUtil.showShortToastResource(R.string.toast_register_opened);
                            openActivity.finish();
                        } else {
                            com.bumptech.glide.QueryHelpers.openJournal(openActivity.shift, openActivity.initialAmount == null ? MoneyAmount.ZERO : openActivity.initialAmount);
                            // In Montenegro the journal is opened the same way, but when there are
                            // unfiscalized initial deposits from before today and the network is
                            // up, a progress dialog is shown and deferred task 24 runs on the
                            // presenter's io executor; otherwise the cash deposit is submitted
                            // directly.
                            if ((FiscalConfig.getCountry() == Country2.MONTENEGRO && CashDeposit.hasUnfiscalizedInitialDepositsEligibleBeforeToday()) && AppUtils.isNetworkOnline()) {
                                openActivity.getProgressDialog(true);
                                openActivity.presenter.submitRunnable(openActivity.presenter.ioExecutor, openActivity, new DeferredTask(openActivity, 24));
                            } else {
                                openActivity.submitCashDeposit();
                            }
                        }
                    } catch (CloudJsonException ex) {
                        ViewUtil.showShortToastText(ex.getMessage());
                    }
                }
                break;
            case 16:
                FinishInvoiceViewModel viewModel = ((FinishInvoiceViewModel) target);
                // The undo bar is hidden before the entity is touched.
                viewModel.hideUndoBar(false);
                // The view model's executor field holds the owning activity and its futures field
                // holds the undo token; both are cast as such here.
                BaseEntityActivity activity = (BaseEntityActivity) viewModel.executor;
                UndoToken undoToken = (UndoToken) viewModel.futures;
                Log.log(android.util.Log.DEBUG, "MasterActivity", "undo " + undoToken.undoValues);
                Bundle undoData = undoToken.undoValues;
                // The entity id is read from the saved bundle under the activity's id key, and the
                // entity's fields are then overwritten with the saved values.
                long entityId = undoData.getLong(activity.getIdExtraKey());
                Entity entity = activity.findEntity(entityId);
                entity.loadFromBundle(undoData, false);
                // Undoing a creation deletes the entity, drops it from the list and clears the
                // current selection; undoing an edit saves the restored values and redraws the
                // detail pane when it shows this entity or is visible at all.
                if (undoToken.isNew) {
                    entity.deleteAndCommit();
                    activity.entities.remove(entity);
                    activity.refreshList();
                    activity.currentEntity = null;
                    Toast.makeText(activity, activity.getString(R.string.toast_deleted_prefix) + entity, Toast.LENGTH_LONG).show();
                } else {
                    entity.saveAndCommit();
                    if (entity == activity.currentEntity) {
                        activity.showEntity(entity, true);
                    } else if (activity.isDetailPaneVisible()) {
                        activity.showEntity(entity, false);
                    }
                    Toast.makeText(activity, activity.getString(R.string.toast_reverted_prefix) + entity, Toast.LENGTH_LONG).show();
                }
                activity.refreshList();
                break;
            case 17:
                BaseEntityActivity baseEntityActivity = (BaseEntityActivity) target;
                // Clearing the field resets the search, and the soft keyboard is raised on the
                // same field so typing can start again at once.
                baseEntityActivity.searchField.setText("");
                ((InputMethodManager) baseEntityActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(baseEntityActivity.searchField, 0);
                break;
            case 18:
                HeaderHelpFragment headerHelpFragment = (HeaderHelpFragment) target;
                // The help link goes through the fragment's analytics helper, with the host
                // activity passed along for opening it.
                headerHelpFragment.analytics.openUrl(headerHelpFragment.helpUrl, headerHelpFragment.getActivity());
                break;
            case 19:
                ThreadPoolExecutor threadPoolExecutor = PantheonRAApplication.executor;
                PrintPreviewActivity printPreviewActivity = (PrintPreviewActivity) target;
                // The report buffer is turned into a String here, on the click thread, so the task
                // on the shared executor gets a snapshot taken at click time; mode 10 selects what
                // ResultDispatcher does with it.
                threadPoolExecutor.execute(new ResultDispatcher(10, printPreviewActivity, BaseReportPrinter.buffer.toString()));
                break;
            case 20:
                OrderItemDetailsFragment orderItemDetailsFragment = (OrderItemDetailsFragment) target;
                // The host activity is read before dismiss so it is still at hand for the callback
                // afterwards.
                FragmentActivity hostActivity = orderItemDetailsFragment.getActivity();
                orderItemDetailsFragment.dismiss();
                // Only hosts that implement FragmentListener are told which fragment was picked;
                // other hosts get just the dismissal.
                if (hostActivity instanceof FragmentListener) {
                    ((FragmentListener) hostActivity).onFragmentSelected(orderItemDetailsFragment);
                }
                break;
            case 21:
                TextInputLayout textInputLayout = (TextInputLayout) target;
                // The Editable is null-checked before clear; the icon state is refreshed
                // afterwards so the end icon matches the now-empty field.
                Editable text = textInputLayout.getEditText().getText();
                if (text != null) {
                    text.clear();
                }
                textInputLayout.refreshEndIconDrawableState();
                break;
            case 22:
                // The layout's edit text is cast to AutoCompleteTextView, so this case needs an
                // autocomplete field inside the layout.
                AutoCompleteTextView dropdown = (AutoCompleteTextView) ((TextInputLayout) target).getEditText();
                // Each click flips the dropdown: an open list is closed, a closed one is shown.
                if (dropdown.isPopupShowing()) {
                    dropdown.dismissDropDown();
                } else {
                    dropdown.showDropDown();
                }
                break;
            case 23:
                TextInputLayout passwordLayout = (TextInputLayout) target;
                EditText editText = passwordLayout.getEditText();
                if (editText != null) {
                    // The cursor position is saved first because changing the transformation
                    // method resets the selection; -1 means no selection and nothing is restored.
                    int selectionEnd = editText.getSelectionEnd();
                    // Masked text becomes plain, and plain becomes masked, so each click toggles
                    // visibility.
                    if (editText.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        editText.setTransformationMethod(null);
                    } else {
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        editText.setSelection(selectionEnd);
                    }
                    passwordLayout.refreshEndIconDrawableState();
                }
                break;
            case 24:
                BillReviewActivity billReviewActivity = (BillReviewActivity) target;
                if (billReviewActivity.invoiceEditFragment != null && billReviewActivity.invoice != null) {
                    // A super admin may edit freely; any other user may only go on when the
                    // invoice is fiscalizable, so at most one of these two flags is ever true.
                    boolean isAllowedToEdit = PrinterSession.getOrLoadUser().isSuperAdmin();
                    boolean billReviewActivityIsFiscalizable = !PrinterSession.getOrLoadUser().isSuperAdmin() && billReviewActivity.isFiscalizable();

                    if (isAllowedToEdit || billReviewActivityIsFiscalizable) {
                        PaymentMethod3 originalPaymentMethod = billReviewActivity.originalPaymentMethod;
                        String originalPartnerOib = billReviewActivity.originalPartnerOib;

                        BillDataFragment billDataFragment = billReviewActivity.invoiceEditFragment;
                        // A missing payment field gives a null name, which skips the payment-type
                        // checks below.
                        String paymentTypeName = billDataFragment.paymentField == null ? null : billDataFragment.paymentField.getText().toString();
                        // Only the free-edit path copies the typed ZKI, JIR and note onto the
                        // invoice; on the fiscalizable path those fields are left as they are.
                        if (!billReviewActivityIsFiscalizable) {
                            String zkiCode = billDataFragment.zkiField.getText().toString();
                            String note = billDataFragment.noteField.getText().toString();
                            String jirCode = billDataFragment.jirField.getText().toString();

                            HashMap<String, String> values = new HashMap<>();
                            values.put("zki_code", zkiCode);
                            values.put("note_text", note);
                            values.put("payment_type", paymentTypeName);
                            values.put("jir_code", jirCode);

                            billDataFragment.invoice.jir_code = jirCode;
                            billDataFragment.invoice.zki_code = zkiCode;
                            billDataFragment.invoice.note = note;
                        }
                        boolean shouldContinue = true;
                        if (!TextUtils.isEmpty(paymentTypeName)) {
                            PaymentType paymentType = PaymentType.getByName(paymentTypeName);
                            // An unknown payment type name blocks the save only on the
                            // fiscalizable path; a super admin can go on with an unmatched name.
                            if (paymentType == null) {
                                if (billReviewActivityIsFiscalizable) {
                                    shouldContinue = false;
                                    ViewUtil.showLongToastResource(R.string.toast_payment_type_restricted);
                                }
                            } else {
                                // An invoice counts as tied to a buyer when it has a partner id or
                                // an invoice subject.
                                boolean hasPartnerOrSubject = billDataFragment.invoice != null &&
                                        (billDataFragment.invoice.partner_id != null || billDataFragment.invoice.getInvoiceSubject() != null);
                                if (billReviewActivityIsFiscalizable) {
                                    PaymentMethod3 paymentMethod = paymentType.payment_method;
                                    // On the fiscalizable path CASH and CARD are always accepted,
                                    // and ACCOUNT only when the invoice has no partner and no
                                    // subject; any other method shows a toast and stops the save.
                                    boolean billReviewActivityPermitted = (paymentMethod == PaymentMethod3.CASH ||
                                            paymentMethod == PaymentMethod3.CARD);
                                    if (!hasPartnerOrSubject && paymentMethod == PaymentMethod3.ACCOUNT) {
                                        billReviewActivityPermitted = true;
                                    }
                                    if (!billReviewActivityPermitted) {
                                        shouldContinue = false;
                                        ViewUtil.showLongToastResource(R.string.toast_payment_type_restricted);
                                    }
                                }
                                // For INVOICE documents the invoice is left with one payment line:
                                // every line whose type differs from the chosen one is removed,
                                // then the chosen type is added with the full total. An invoice
                                // paid half cash and half card with CARD chosen keeps only one
                                // CARD line for the whole total.
                                if (shouldContinue && billDataFragment.invoice.invoice_type == DocumentType2.INVOICE) {
                                    // Removals are collected first and applied in a second loop,
                                    // so the payment list is never changed while it is being
                                    // iterated.
                                    List<InvoicePaymentType> paymentTypesToRemove = new ArrayList<>();
                                    List<InvoicePaymentType> invoicePaymentTypes = billDataFragment.invoice.getPaymentTypes();
                                    for (InvoicePaymentType invoicePaymentType : invoicePaymentTypes) {
                                        if (!invoicePaymentType.payment_type_id.equals(paymentType.id)) {
                                            paymentTypesToRemove.add(invoicePaymentType);
                                        }
                                    }
                                    for (InvoicePaymentType invoicePaymentType : paymentTypesToRemove) {
                                        billDataFragment.invoice.getPaymentTypes().remove(invoicePaymentType);
                                    }
                                    billDataFragment.invoice.addPaymentType(paymentType, billDataFragment.invoice.total_amount_with_tax, true);
                                }
                            }
                        }
                        if (shouldContinue) {
                            // The method is read back from the invoice after the payment lines
                            // were rewritten, so it reflects the new choice.
                            PaymentMethod3 billingPaymentMethod = BillReviewActivity.getPaymentMethod(billReviewActivity.invoice);
                            String finalPartnerOib = null;
                            Long inputPartnerId = billReviewActivity.invoice == null ? null : billReviewActivity.invoice.partner_id;
                            if (inputPartnerId != null) {
                                Partner partner = Partner.get(inputPartnerId.longValue());
                                if (partner != null && !TextUtils.isEmpty(partner.oib)) {
                                    finalPartnerOib = partner.oib;
                                }
                            }
                            // Both change flags are false on the super-admin path, because they
                            // are computed only for fiscalizable invoices.
                            boolean paymentTypeHasChanged = (billReviewActivityIsFiscalizable && originalPaymentMethod != billingPaymentMethod);
                            // Empty and null OIBs count as equal, so going from an empty OIB to no
                            // partner is not a change; otherwise the two strings must match
                            // exactly.
                            boolean partnerHasChanged = (billReviewActivityIsFiscalizable &&
                                    !(TextUtils.isEmpty(originalPartnerOib) ? TextUtils.isEmpty(finalPartnerOib) : originalPartnerOib.equals(finalPartnerOib)));
                            if (isAllowedToEdit) {
                                // Only a super admin can renumber: the number is cut out of the
                                // reference text by country, parsed as a long, and written to the
                                // business-year counter for this invoice's counter name.
                                String invoiceNum = billReviewActivity.numberField.getText().toString();
                                Long finalInvoiceNum = null;
                                String number = "";
                                Country2 country = FiscalConfig.getCountry();
                                if (country != Country2.SLOVENIA) {
                                    // Every country but Slovenia writes the number first, so the
                                    // digits before the first "/" are the number: "45/x" gives 45.
                                    // Without a "/" the whole field is the number: "45" gives 45.
                                    int slash = invoiceNum.indexOf("/");
                                    number = slash < 0 ? invoiceNum : invoiceNum.substring(0, slash);
                                } else {
                                    if (country == Country2.SLOVENIA) {
                                        // Slovenia writes the number last, after the last "-",
                                        // so "PP1-2-42" gives 42.
                                        number = invoiceNum.substring(invoiceNum.lastIndexOf("-") + 1);
                                    }
                                }
                                finalInvoiceNum = Long.parseLong(number);
                                String counterName = app.fiscal2.InvoiceNumbering.counterNameFor(billReviewActivity.invoice);
                                try {
                                    // Setting the counter to the edited number lets later
                                    // numbering continue from it. On a CloudJsonException its
                                    // message is shown, and the invoice keeps its old number.
                                    InvoiceNumbering.setCounter(FiscalConfig.getBusinessYear(), counterName, finalInvoiceNum);
                                    billReviewActivity.invoice.invoice_ref = invoiceNum;
                                    billReviewActivity.invoice.invoice_num = finalInvoiceNum;
                                } catch (CloudJsonException e) {
                                    ViewUtil.showLongToastText(e.getMessage());
                                }
                            }
                            // A fragment tagged IncomingInvoiceData is removed when present; when
                            // absent nothing is committed.
                            Fragment fragment = billReviewActivity.getSupportFragmentManager().findFragmentByTag("IncomingInvoiceData");
                            // Get the FragmentManager and start a transaction
                            if (fragment != null) {
                                FragmentManager fragmentManager = billReviewActivity.getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                                fragmentTransaction.remove(fragment);
                                fragmentTransaction
                                        .commit();
                            }
                            // The invoice is saved before any obvimex is submitted, so the
                            // task works on the stored state.
                            billReviewActivity.invoice.save();
                            if (billReviewActivityIsFiscalizable) {
                                // Re-obvimex needs all of: a changed payment method or
                                // partner, an INVOICE document, Croatia as country, and a JIR
                                // already on the invoice. Otherwise the edit is just saved and the
                                // screen closes.
                                boolean fiscalizeAllowed = (paymentTypeHasChanged || partnerHasChanged) && (billReviewActivity.invoice != null &&
                                        billReviewActivity.invoice.invoice_type == app.enums.DocumentType2.INVOICE &&
                                        FiscalConfig.getCountry() == Country2.CROATIA &&
                                        !TextUtils.isEmpty(billReviewActivity.invoice.jir_code));
                                if (fiscalizeAllowed) {
                                    // A non-null printRequest means a submission is already
                                    // pending, so a second click does not queue another one.
                                    if (billReviewActivity.printRequest != null) {
                                        // a obvimex request is already running
                                    } else {
                                        // Any earlier progress dialog is dismissed with state loss
                                        // allowed, so this works even after the activity state is
                                        // saved.
                                        if (billReviewActivity.progressDialog != null) {
                                            billReviewActivity.progressDialog.dismissAllowingStateLoss();
                                            billReviewActivity.progressDialog = null;
                                        }
                                        // show throws IllegalStateException once the activity's
                                        // state is saved; that is ignored, and the task is queued
                                        // with or without a visible dialog.
                                        try {
                                            billReviewActivity.progressDialog = ProgressDialogFragment.newInstance(billReviewActivity.getString(R.string.label_invoice_fiscalizing), null, false);
                                            billReviewActivity.progressDialog.setCancelable(false);
                                            billReviewActivity.progressDialog.show(billReviewActivity.getSupportFragmentManager(), "change_progress_dialog");
                                        } catch (IllegalStateException ignored) {

                                        }
                                        Invoice invoiceFinal = billReviewActivity.invoice;
                                        // The handle is stored in printRequest, which the check
                                        // above uses to block repeat submissions; the task gets
                                        // both the original and final payment method and OIB plus
                                        // both change flags.
                                        billReviewActivity.printRequest = billReviewActivity.uiTaskRunner.submitRunnable(billReviewActivity.uiTaskRunner.serialExecutor,
                                                billReviewActivity, new InvoiceSaveTask(billReviewActivity, invoiceFinal, originalPaymentMethod, billingPaymentMethod, originalPartnerOib, finalPartnerOib, paymentTypeHasChanged, partnerHasChanged));
                                    }
                                } else {
                                    // Outside the re-obvimex case the edit is already saved, so a
                                    // success toast is shown and the screen closes.
                                    Toast.makeText(billReviewActivity, billReviewActivity.getString(R.string.toast_invoice_edit_success), Toast.LENGTH_SHORT).show();
                                    billReviewActivity.finish();
                                }
                            } else {
                                Toast.makeText(billReviewActivity, billReviewActivity.getString(R.string.toast_invoice_edit_success), Toast.LENGTH_SHORT).show();
                                billReviewActivity.finish();
                            }
                        }
                    }
                }
                break;
            case 25:
                // Wipe all local data and restart from the home screen
                DemoLicensesDetailFragment demoLicensesDetailFragment = (DemoLicensesDetailFragment) target;
                // The order matters: session, preferences and database are closed and cleared
                // before the files beneath them are deleted.
                PantheonRAApplication.resetSession();
                PantheonRAApplication.getPrefs().edit().clear().apply();
                DbSession.close();
                com.bumptech.glide.QueryHelpers.o();
                ConfigStore.clear();
                PrinterSession.clearLogin();
                // Check if we really have an application data folder
                File rootFile;
                // The parent of the cache directory is the app's data directory, so every entry in
                // it except lib is deleted.
                if ((rootFile = new File(PantheonRAApplication.instance.getCacheDir().getParent())).exists()) {
                    // Get current app files and folders
                    for (String s : rootFile.list()) {
                        // Skip the "lib" directory
                        if (s.equals("lib")) {
                            continue;
                        }
                        // Delete
                        AppUtils.deleteRecursively(new File(rootFile, s));
                        Log.log(4, "TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
                    }
                }
                // Sites are reloaded from the now-empty storage before the home screen is started
                // again.
                Site.loadSites();
                demoLicensesDetailFragment.getActivity().finish();
                FragmentActivity activityDemoLicensesDetail = demoLicensesDetailFragment.getActivity();
                Intent intent = new Intent(activityDemoLicensesDetail, HomeActivity.class);
                // CLEAR_TOP removes any activities above an existing home screen, so the app comes
                // back at its start.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                demoLicensesDetailFragment.startActivity(intent);
                break;
            case 26:
                RegistrationDetailFragment registrationDetailFragment = (RegistrationDetailFragment) target;
                ProductSearchTask productSearchTask = registrationDetailFragment.registrationPresenter;
                // The first click switches the presenter into mode 1, tells it the result changed
                // and starts a registration task with the stored identifier and device code; once
                // already in mode 1, a click only repeats the notification.
                if (productSearchTask.mode != 1) {
                    productSearchTask.mode = 1;
                    productSearchTask.onResult();
                    // The presenter's categoryId field holds the owning fragment, whose activity
                    // the registration task needs.
                    FragmentActivity lifecycleActivity = ((RegistrationDetailFragment) productSearchTask.categoryId).getActivity();
                    new RegistrationTask(productSearchTask, lifecycleActivity).execute(new String[]{com.bumptech.glide.QueryHelpers.W("identifier"), com.bumptech.glide.QueryHelpers.W("device_code")});
                } else {
                    productSearchTask.onResult();
                }
                break;
            case 27:
                DeviceListActivity deviceListActivity = (DeviceListActivity) target;

                // On Android 12 and later (API above R) scanning needs the BLUETOOTH_SCAN runtime
                // permission, so it is requested with code 100 instead of scanning; earlier
                // versions scan directly.
                if (!AppUtils.hasPermission(Manifest.permission.BLUETOOTH_SCAN) && Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    deviceListActivity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, 100);
                } else {
                    try {
                        Log.log(android.util.Log.DEBUG, "DeviceListActivity", "doDiscovery()");

                        deviceListActivity.setProgressBarIndeterminateVisibility(true);
                        deviceListActivity.setTitle(R.string.scanning);
                        deviceListActivity.findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

                        // A running discovery is cancelled first so the scan starts over.
                        if (deviceListActivity.bluetoothAdapter.isDiscovering()) {
                            deviceListActivity.bluetoothAdapter.cancelDiscovery();
                        }

                        deviceListActivity.bluetoothAdapter.startDiscovery();
                    } catch (SecurityException e) {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && !AppUtils.hasPermission(Manifest.permission.BLUETOOTH_SCAN)) {
                            deviceListActivity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN}, 100);
                        }
                    }
                }
                // The scan button is hidden in every branch, including when only the permission
                // was requested.
                v.setVisibility(View.GONE);
                break;
            case 28:
                ((PartnerDetailFragment) target).startVatLookup();
                break;
            default:
                // Every type not matched above lands here and starts a tax-rate fetch for the
                // fragment's host activity, tagged cert_async.
                FragmentActivity fiscalActivity = ((RsFiscalDetailFragment) target).getActivity();
                new TaxRatesFetchTask(fiscalActivity, "cert_async").execute(new Void[0]);
                break;
        }
    }
}
