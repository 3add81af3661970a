/*
 * Shows one stored cash deposit, lets the user print it and, while its acFCDC code is blank,
 * offers a fiscalize action. onCreate takes the deposit id from saved state or the launching
 * intent, finishes when no deposit is found, checks that every required view exists and builds the
 * binding; bindDeposit then fills the fields and toggles layouts by role and code. The fiscalize
 * item opens showRegisterConfirmation. Results arrive through the SelectionListener callbacks,
 * where onSelectionMade stores the returned code, rebinds and rebuilds the menu.
 * onSaveInstanceState keeps the id so a recreated screen reloads the same record.
 */
package eu.ralsaren.pantheonra.view.register;

import app.asynctask.AsyncTask;
import app.asynctask.UiTaskRunner;
import app.checks.Checks;
import app.crypto.FiscalMessage;
import app.device2.ResponseWrapper;
import app.device2.TaxpayerInfo;
import app.dialog.ButtonColorListener;
import app.dialog.ProgressDialogFragment;
import app.fiscal2.CloudJsonException;
import app.home.callbacks.PrintRunnable;
import app.invoice.AlertDismissListener;
import app.invoice.CashDepositClickListener;
import app.invoice.CashDepositConfirmListener;
import app.invoice.CashDepositTask;
import app.invoice.SelectionListener;
import app.invoice.SessionHolder;
import app.navigation.BaseHelpActivity;
import app.receiver.FinishInvoiceViewModel;
import app.print.PrinterSession;
import app.util.FormatUtils;
import app.util.ViewUtil;
import report.CashDepositReport;
import report.ReportBuilder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import si.a1.blagajna.R;

public class CashDepositDetailsActivity extends BaseHelpActivity implements SelectionListener {
    public final UiTaskRunner bus = UiTaskRunner.INSTANCE;
    public static final int UNSET_ID = 0;

    public FinishInvoiceViewModel binding;
    /**
     * Set to this at the end of a successful onCreate.
     */
    public CashDepositDetailsActivity self;
    public CashDeposit deposit;
    /**
     * Cancelled and cleared in onDestroy when non-null.
     */
    public CashDepositTask loadTask;
    public EditText cashDepositTypeEdit;
    public EditText amountEdit;
    public EditText fcdcEdit;


    /**
     * The fiscalize item is added only while acFCDC is blank. Order 1 places print before
     * fiscalize.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        if (this.deposit != null && FormatUtils.isBlank(this.deposit.acFCDC)) {
            menu.add(0, 5, 2, R.string.menu_fiscalize)
                    .setIcon(R.drawable.ic_send_grey)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        menu.add(0, 6, 1, R.string.menu_print2)
                .setIcon(R.drawable.ic_menu_print)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // This guard runs before the switch, so with no deposit every item, including ones the
        // superclass would handle, ends here with a toast and returns true.
        if (this.deposit == null) {
            ViewUtil.showShortToastResource(R.string.error_cash_deposit_not_found);
            return true;
        }

        final int itemId = item.getItemId();
        switch (itemId) {
            case 5:
                // Checks the code again because the menu keeps the fiscalize item until
                // invalidateOptionsMenu rebuilds it.
                if (FormatUtils.isBlank(this.deposit.acFCDC)) {
                    this.showRegisterConfirmation();
                } else {
                    ViewUtil.showShortToastResource(R.string.error_cash_deposit_registered);

                }
                return true;
            case 6:
                try {
                    if (false) {
                        throw (CloudJsonException) null;
                    }
                    // The report is built from the stored id, so a deposit without an id cannot be
                    // printed.
                    if (this.deposit.id == null) {
                        ViewUtil.showShortToastResource(R.string.error_cash_deposit_not_found);
                        return true;
                    }

                    CashDepositReport report = new CashDepositReport(this.deposit.id);
                    ReportBuilder builder = new ReportBuilder(report.getFilename());

                    // The report writes its width-formatted text into the builder, and the buffer
                    // is logged before it is sent on.
                    report.printByWidth(builder);
                    builder.logBuffer();

                    // When QueryHelpers.n() is true, printing runs on the application executor and off the
                    // UI thread; otherwise the buffer goes through report.preparePreview.
                    if (QueryHelpers.n()) {
                        PrintRunnable printRunnable = new PrintRunnable(builder, 1);
                        PantheonRAApplication.executor.execute(printRunnable);
                    } else {
                        report.preparePreview(builder);
                    }

                    return true;
                } catch (CloudJsonException e) {
                    // The toast joins the prepare-error text and the exception's localized message
                    // with a space.
                    Log.errorWithException("CashDepositeDetailsActivity", "Printing error", e);
                    ViewUtil.showShortToastMessage(this.getString(R.string.error_print_prepare) + " " + e.getLocalizedMessage());
                    return true;
                }
            // Other item ids fall through to the superclass.
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onSelectionMade(SessionHolder holder) {
        Log.log(3, "CashDepositeDetailsActivity", "Register cash deposite finish");
        // Looks up without creating, so the dialog is dismissed only if progress updates created
        // it.
        ProgressDialogFragment progressDialog = this.getProgressDialog(false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        FiscalMessage client = holder.client;
        ResponseWrapper response = holder.connection;
        Throwable invoiceException = holder.invoiceData;
        // A top-level failure only shows its message; deposit, views and menu stay as they were.
        if (invoiceException != null) {
            ViewUtil.showShortToastMessage(invoiceException.getMessage());
            return;
        }

        ArrayList<String> messages = new ArrayList<>();
        // A null exception message is replaced by the generic withdraw error text, so each
        // throwable adds a non-null row.
        if (holder.productData != null || holder.settings != null) {
            if (holder.productData != null) {
                holder.productData.printStackTrace();
                messages.add(holder.productData.getMessage() != null ? holder.productData.getMessage() : getString(R.string.error_cash_deposite_withdraw));
            }

            if (holder.settings != null) {
                holder.settings.printStackTrace();
                messages.add(holder.settings.getMessage() != null ? holder.settings.getMessage() : getString(R.string.error_cash_deposite_withdraw));
            }
        }

        // A null client always adds the generic error; with a client, a non-null items array adds
        // the first item's name, and null items add nothing.
        if (client != null) {
            TaxpayerInfo[] responseData = (TaxpayerInfo[]) client.items;
            if (responseData != null) {
                TaxpayerInfo errorData = client.getFirstItem();
                messages.add(errorData.name);
            }
        } else {
            messages.add(this.getString(R.string.error_cash_deposite_withdraw));
        }

        // Any message stops the save; the OK button gets CashDepositConfirmListener with 1, where
        // the confirmation dialog uses 0.
        if (!messages.isEmpty()) {
            CharSequence[] messagesString = messages.toArray(new CharSequence[messages.size()]);
            AlertDialog.Builder messageDialog = new AlertDialog.Builder(this);
            messageDialog.setTitle(R.string.title_cash_deposit_created_with_problems);
            messageDialog.setItems(messagesString, null);
            messageDialog.setPositiveButton(R.string.dialog_ok, new CashDepositConfirmListener(this, 1));
            AlertDialog alertDialog = messageDialog.create();
            alertDialog.show();
            int okPosColor = -16777216;
            int cancelPosColor = -16777216;
            TextView cancelButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            TextView okButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancelButton != null) {
                cancelButton.setTextColor(okPosColor);
            }

            if (okButton != null) {
                okButton.setTextColor(cancelPosColor);
            }

            return;
        }

        Log.log(3, "CashDepositeDetailsActivity", "Cash deposite successfull");
        // Success path: the payload is given the client's code, marked registered and committed,
        // then becomes the screen's deposit so later binding and printing use the saved object.
        CashDeposit entity = (CashDeposit) response.payload;
        String fcdc = holder.client.code;
        entity.acFCDC = fcdc;
        entity.is_registered = true;
        entity.saveAndCommit();
        this.deposit = (CashDeposit) response.payload;
        // Rebinding swaps the registered labels and, with a non-empty code, hides the manual
        // confirm layout; rebuilding the menu then leaves out fiscalize once acFCDC is non-blank.
        this.bindDeposit();
        this.invalidateOptionsMenu();
        ViewUtil.showShortToast(R.string.cash_deposit_registered_success);
    }

    @Override
    public final void onTextEntered(String text) {
        ProgressDialogFragment dialog = this.getProgressDialog(true);
        if (dialog != null && dialog.getDialog() != null) {
            ((ProgressDialog) dialog.getDialog()).setMessage(text);
        }
    }

    /**
     * With create false this only looks up the tagged fragment and may return null; with true it
     * creates and shows one if none exists.
     */
    public final ProgressDialogFragment getProgressDialog(boolean create) {
        String str = this.getString(R.string.title_payment);
        ProgressDialogFragment f = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress_dialog");
        if (f == null && create) {
            f = ProgressDialogFragment.newInstance(str, null, false);
            f.show(getSupportFragmentManager(), "progress_dialog");
        }

        return f;
    }

    public final void showRegisterConfirmation() {
        if (this.deposit == null) {
            ViewUtil.showShortToastResource(R.string.error_cash_deposit_not_found);
            return;
        }

        // The positive button uses a literal "OK" label and CashDepositConfirmListener with 0; the
        // negative button goes to AlertDismissListener, and ButtonColorListener is applied when
        // the dialog is shown.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(this.getString(R.string.title_register_cash_deposit));
        alertDialog.setMessage(this.getString(R.string.msg_register_cash_deposit));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new CashDepositConfirmListener(this, 0));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.dialog_cancel), new AlertDismissListener(alertDialog, 0));
        alertDialog.setOnShowListener(new ButtonColorListener(alertDialog, 3));
        alertDialog.show();
    }

    /**
     * Does nothing while the deposit or the binding is null, for example after onDestroy has
     * cleared the binding.
     */
    public final void bindDeposit() {
        if (this.deposit != null && this.binding != null) {

            // Only a super admin sees the save layout, gets editable type and amount fields and a
            // wired save button; for others the layout is INVISIBLE, so it still takes up space.
            if (PrinterSession.getOrLoadUser().isSuperAdmin()) {
                ViewUtil.setActivityVisibility(this, R.id.saveLayout, View.VISIBLE);

                if (this.deposit != null && this.binding != null) {
                    this.cashDepositTypeEdit = (EditText) binding.insurance;
                    cashDepositTypeEdit.setFocusable(true);
                    cashDepositTypeEdit.setFocusableInTouchMode(true);

                    this.amountEdit = (EditText) binding.activity;
                    amountEdit.setFocusable(true);
                    amountEdit.setFocusableInTouchMode(true);

                    this.fcdcEdit = (EditText) binding.helper;
                    // The code field becomes editable only while the stored code is null or empty,
                    // so an existing code stays read-only.
                    if (TextUtils.isEmpty(deposit.acFCDC)) {
                        fcdcEdit.setFocusable(true);
                        fcdcEdit.setFocusableInTouchMode(true);
                    }
                }
                ((Button) binding.pending).setOnClickListener(new CashDepositClickListener(this, 0));
            } else {
                ViewUtil.setActivityVisibility(this, R.id.saveLayout, View.INVISIBLE);
            }

            // Only null counts as unregistered here: an empty-string code shows binding.adapter
            // and hides binding.futures.
            if (this.deposit.acFCDC != null) {
                ((TextView) this.binding.adapter).setVisibility(View.VISIBLE);
                ((TextView) this.binding.futures).setVisibility(View.GONE);
            } else {
                ((TextView) this.binding.adapter).setVisibility(View.GONE);
                ((TextView) this.binding.futures).setVisibility(View.VISIBLE);
            }

            // The manual confirm layout is shown, and its button wired, only when the code is null
            // or empty.
            if (!TextUtils.isEmpty(this.deposit.acFCDC)) {
                ViewUtil.setActivityVisibility(this, R.id.manualConfirmLayout, View.INVISIBLE);
            } else {
                ViewUtil.setActivityVisibility(this, R.id.manualConfirmLayout, View.VISIBLE);
                ((Button) this.binding.executor).setOnClickListener(new CashDepositClickListener(this, 1));
            }

            LinearLayout container = (LinearLayout) this.binding.invoice;
            String dateTime = null;
            // Without a date, null is passed on as the text; the amount below follows the same
            // rule.
            if (this.deposit.adDateTime != null) {
                dateTime = FormatUtils.formatDisplayDateTime(this.deposit.adDateTime);
            }

            ViewUtil.setViewTextIfPresent(container, R.id.date, dateTime);
            ViewUtil.setViewTextIfPresent((LinearLayout) this.binding.invoice, R.id.fcdc, this.deposit.acFCDC);
            ViewUtil.setViewTextIfPresent((LinearLayout) this.binding.invoice, R.id.cashDepositType, this.deposit.acOperation);
            String amount = null;
            if (this.deposit.anAmount != null) {
                amount = FormatUtils.formatMoneyWithCurrency(this.deposit.anAmount);
            }
            ViewUtil.setViewTextIfPresent((LinearLayout) this.binding.invoice, R.id.amount, amount);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start reads the intent extra and a recreation reads saved state; a missing key
        // leaves the deposit null.
        if (savedInstanceState == null) {
            if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("CashDepositId")) {
                this.deposit = CashDeposit.get(this.getIntent().getExtras().getLong("CashDepositId"));
            }
        } else if (savedInstanceState.containsKey("CashDepositId")) {
            this.deposit = CashDeposit.get(savedInstanceState.getLong("CashDepositId"));
        }

        // Finishing here keeps the screen from running with no deposit, since later code reads the
        // deposit's fields.
        if (this.deposit == null) {
            ViewUtil.showShortToastResource(R.string.error_cash_deposit_not_found);
            this.finish();
            return;
        }

        // acOperation "I" picks the initial deposit title; any other value, null included, picks
        // the withdraw title.
        this.setTitle(this.getString(this.deposit.acOperation != null && this.deposit.acOperation.equals("I") ? R.string.report_initial_deposit : R.string.report_withdraw_deposit));
        final View root = this.getLayoutInflater().inflate(R.layout.activity_cash_deposit_details, null, false);
        // id always holds the view being checked, so the failure message names the first one
        // missing; if date is missing, for example, id is R.id.date when Checks.fail runs.
        int id = R.id.amount;
        EditText amountEdit = (EditText) root.findViewById(R.id.amount);
        if (amountEdit != null) {
            id = R.id.cashDepositType;
            EditText cashDepositTypeEdit = (EditText) root.findViewById(R.id.cashDepositType);
            if (cashDepositTypeEdit != null) {
                id = R.id.date;
                EditText dateEdit = (EditText) root.findViewById(R.id.date);
                if (dateEdit != null) {
                    id = R.id.fcdc;
                    EditText fcdcEdit = (EditText) root.findViewById(R.id.fcdc);
                    if (fcdcEdit != null) {
                        id = R.id.layoutAmount;
                        LinearLayout layoutAmount = (LinearLayout) root.findViewById(R.id.layoutAmount);
                        if (layoutAmount != null) {
                            id = R.id.layoutCashDepositType;
                            LinearLayout layoutCashDepositType = (LinearLayout) root.findViewById(R.id.layoutCashDepositType);
                            if (layoutCashDepositType != null) {
                                id = R.id.layoutDate;
                                LinearLayout layoutDate = (LinearLayout) root.findViewById(R.id.layoutDate);
                                if (layoutDate != null) {
                                    id = R.id.layoutFcdc;
                                    LinearLayout layoutFcdc = (LinearLayout) root.findViewById(R.id.layoutFcdc);
                                    if (layoutFcdc != null) {
                                        id = R.id.layout_paid_delivered;
                                        LinearLayout layoutPaidDelivered = (LinearLayout) root.findViewById(R.id.layout_paid_delivered);
                                        if (layoutPaidDelivered != null) {
                                            id = R.id.manual_confirm;
                                            Button manualConfirm = (Button) root.findViewById(R.id.manual_confirm);
                                            if (manualConfirm != null) {
                                                id = R.id.manualConfirmLayout;
                                                LinearLayout manualConfirmLayout = (LinearLayout) root.findViewById(R.id.manualConfirmLayout);
                                                if (manualConfirmLayout != null) {
                                                    id = R.id.not_registered;
                                                    TextView notRegistered = (TextView) root.findViewById(R.id.not_registered);
                                                    if (notRegistered != null) {
                                                        id = R.id.registered;
                                                        TextView registered = (TextView) root.findViewById(R.id.registered);
                                                        if (registered != null) {
                                                            id = R.id.save;
                                                            Button save = (Button) root.findViewById(R.id.save);
                                                            if (save != null) {
                                                                id = R.id.saveLayout;
                                                                LinearLayout saveLayout = (LinearLayout) root.findViewById(R.id.saveLayout);
                                                                if (saveLayout != null) {
                                                                    // Only some of the checked views go into the
                                                                    // binding; the date field and the layout views are
                                                                    // looked up only to confirm they exist.
                                                                    this.binding = new FinishInvoiceViewModel(
                                                                            (LinearLayout) root,
                                                                            amountEdit,
                                                                            cashDepositTypeEdit,
                                                                            fcdcEdit,
                                                                            manualConfirm,
                                                                            notRegistered,
                                                                            registered,
                                                                            save,
                                                                            3
                                                                    );
                                                                    this.setContentView((LinearLayout) root);
                                                                    this.self = this;
                                                                    // Binding runs after the content view is set, since
                                                                    // bindDeposit changes visibility through the
                                                                    // activity's views.
                                                                    this.bindDeposit();
                                                                    return;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the lookups above returned null.
        Checks.fail("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }

    @Override
    public final void onDestroy() {
        // Cancelling sets the task's cancelled flag, passes true to its future's cancel, cancels
        // the runner group keyed by the task and drops the reference.
        AsyncTask task = this.loadTask;
        if (task != null) {
            boolean cancel = true;
            task.cancelled = cancel;
            if (task.future != null) {
                task.future.cancel(cancel);
            }

            task.runner.cancelGroup(task);
            this.loadTask = null;
        }

        // The binding is cleared after the tasks are cancelled, and bindDeposit then does nothing.
        bus.cancelGroup(this);
        binding = null;
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The current deposit id comes first; otherwise the intent extra is used, and because
        // Bundle.getLong returns 0 for a missing key, a missing extra saves nothing.
        if (this.deposit != null && this.deposit.id != null) {
            outState.putLong("CashDepositId", this.deposit.id);
        } else if (this.getIntent().getExtras().getLong("CashDepositId") != 0L) {
            outState.putLong("CashDepositId", this.getIntent().getExtras().getLong("CashDepositId"));
        }

        super.onSaveInstanceState(outState);
    }
}
