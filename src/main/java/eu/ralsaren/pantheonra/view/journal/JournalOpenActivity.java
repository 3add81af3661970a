/*
 * Opens a journal by registering the entered opening cash amount as an initial cash deposit. start
 * refuses to launch when permission is missing or a journal is already open. submitCashDeposit
 * places the deposit in a ResponseWrapper and runs a CashDepositTask on the shared UiTaskRunner's
 * serialExecutor, with this activity as its listener. Text passed to onTextEntered appears in a
 * progress dialog. onSelectionMade dismisses that dialog, then either reports the problems or
 * saves the deposit as registered. For Montenegro, each non-null result also calls
 * TodaysDepositAutoFiscalizer.updateNetworkWatcher.
 */
package eu.ralsaren.pantheonra.view.journal;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import app.asynctask.UiTaskRunner;
import app.device2.CodeResponse;

import app.config.FiscalConfig;

import app.crypto.FiscalMessage;
import app.crypto.MessageHeader;

import app.device2.ResponseWrapper;
import app.device2.TaxpayerInfo;

import app.dialog.ClickDispatcher;
import app.dialog.DialogClickListener;
import app.dialog.ProgressDialogFragment;

import app.enums.Country2;
import app.enums.PositionRank;

import app.fiscal2.MoneyAmount;
import app.fiscal2.TodaysDepositAutoFiscalizer;

import app.invoice.CashDepositTask;
import app.invoice.SelectionListener;
import app.invoice.SessionHolder;


import prirazo.CrashReporter;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.monitor.Log;

import app.util.FormatUtils;
import app.util.ViewUtil;

import licensing.SecurityArea;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import si.a1.blagajna.R;

/**
 * Opens a journal by creating an initial cash deposit and sending it for obvimex. The result
 * comes back through onSelectionMade.
 */
public class JournalOpenActivity extends AppCompatActivity implements SelectionListener {

    public PositionRank shift;

    /**
     * submitCashDeposit uses this as the deposit amount; if it is still null there, the deposit is
     * created with zero.
     */
    public MoneyAmount initialAmount;

    /**
     * Each call to submitCashDeposit that gets past the early return replaces this with a new
     * deposit.
     */
    public CashDeposit cashDeposit;

    /**
     * This is the shared singleton runner. Its serialExecutor runs the deposit task, and onDestroy
     * cancels the group keyed by this activity.
     */
    public final UiTaskRunner presenter;

    public JournalOpenActivity() {
        this.presenter = UiTaskRunner.INSTANCE;
    }

    /**
     * Returns silently if checkPermission denies JOURNAL_OPEN. If a journal is already open, it
     * shows a long toast ending in that journal's start time instead of launching the screen.
     */
    public static void start(Context context) {
        if (!ViewUtil.checkPermission(SecurityArea.JOURNAL_OPEN)) {
            return;
        }

        final Journal journal = Journal.getOpenJournal();
        if (journal != null) {
            ViewUtil.showLongToastMessage(
                            PantheonRAApplication.instance.getString(R.string.toast_journal_already_open
                            ) + FormatUtils.formatDisplayDateTime(journal.start_uts));
        } else {
            context.startActivity(new Intent(context.getApplicationContext(), JournalOpenActivity.class));
        }
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(com.bumptech.glide.AppHelpers.T(newBase));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.bumptech.glide.AppHelpers.e(this);
        ViewUtil.handlePermissionResult(SecurityArea.JOURNAL_OPEN, this);

        setContentView(R.layout.activity_journal_open);

        final View.OnClickListener onClickListener = new ClickDispatcher(this, 15);

        final Button openJournalButton = (Button) findViewById(R.id.button_open_journal);
        openJournalButton.setOnClickListener(onClickListener);

        // default shift
        final PositionRank defaultShift = PositionRank.FIRST;
        final Spinner shiftView = (Spinner) findViewById(R.id.open_journal_shift);
        if (shiftView == null) {
            // A missing spinner is reported through CrashReporter with no exception object, and
            // the rest of onCreate still runs.
            CrashReporter.reportException(null, "Netko ja zatražio krivi resurs");
        } else {
            // Every PositionRank constant becomes a choice, and FIRST is selected without
            // animation.
            final ArrayAdapter<PositionRank> adapter = new ArrayAdapter<PositionRank>(this, android.R.layout.simple_spinner_item, PositionRank.class.getEnumConstants());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            shiftView.setAdapter(adapter);
            shiftView.setSelection(adapter.getPosition(defaultShift), false);
        }

        final Double lastCashLeftInRegister = Journal.queryPreviousCashLeftInRegister();
        // The field is prefilled only with a positive leftover amount. For example, 150.0 left
        // from the previous journal appears as 150.0, while 0.0 leaves the field empty.
        final Double defaultInitialAmount = lastCashLeftInRegister > (double) 0 ? lastCashLeftInRegister : null;

        final TextView initialAmount = (TextView) findViewById(R.id.initial_amount);
        initialAmount.setText(defaultInitialAmount != null ? defaultInitialAmount.toString() : null);
    }

    @Override
    public final void onDestroy() {
        // Work registered under this activity in the shared runner is cancelled before the
        // activity is torn down.
        this.presenter.cancelGroup(this);
        super.onDestroy();
    }

    public static final int MAX_PLACEHOLDER = 0;

    /**
     * Returns true only while the activity is neither finishing nor destroyed; result handling
     * checks it before showing dialogs or finishing.
     */
    public final boolean isActive() {
        if (!isFinishing()) {
            return !isDestroyed();
        } else {
            return false;
        }
    }

    /**
     * Looks up the progress dialog by its tag. With create set to true it also shows a new one,
     * but only if none exists, the fragment state is not saved and the lifecycle is at least
     * RESUMED. Returns null while the activity is inactive, and can return null even when create
     * is true.
     */
    public final ProgressDialogFragment getProgressDialog(boolean create) {
        if (isActive()) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            ProgressDialogFragment progressDialog = (ProgressDialogFragment) fragmentManager.findFragmentByTag("progress_dialog");
            boolean isResumed =
                    getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0;
            if (create && progressDialog == null && !fragmentManager.isStateSaved() && isResumed) {
                progressDialog = ProgressDialogFragment.newInstance(
                        getString(R.string.title_cash_deposit),
                        null,
                        false);
                progressDialog.show(fragmentManager, "progress_dialog");
            }
            return progressDialog;
        } else {
            return null;
        }
    }

    @Override
    public final void onSelectionMade(final SessionHolder args) {
        if (args != null) {
            final ProgressDialogFragment progressDialog = getProgressDialog(false);
            if (progressDialog != null) {
                try {
                    // Dismissal allows state loss, and any exception is only logged, so a failure
                    // here never stops the result handling below.
                    progressDialog.dismissAllowingStateLoss();
                } catch (Exception e) {
                    Log.warnWithException("JournalOpenActivity", "Progress dialog dismiss skipped", e);
                }
            }

            final FiscalMessage respHeader = args.client;
            final Throwable obvimexError = args.invoiceData;
            // A obvimex error alone gives a toast and closes the screen; nothing is saved.
            if (obvimexError == null) {
                List<CharSequence> messageList = new ArrayList<>();
                // Each error adds its own message, or the generic deposit error text when that
                // message is null.
                if (args.productData != null || args.settings != null) {
                    if (args.productData != null) {
                        args.productData.printStackTrace();
                        messageList.add(args.productData.getMessage() != null ? args.productData.getMessage() : getString(R.string.error_cash_deposite_withdraw));
                    }
                    if (args.settings != null) {
                        args.settings.printStackTrace();
                        messageList.add(args.settings.getMessage() != null ? args.settings.getMessage() : getString(R.string.error_cash_deposite_withdraw));
                    }
                }
                // A header with items adds the first item's name as a problem, and no header adds
                // the generic error. So the deposit is saved only when there are no errors, a
                // header exists and its items are null.
                if (respHeader != null) {
                    final TaxpayerInfo[] items = (TaxpayerInfo[]) respHeader.items;
                    if (items != null) {
                        messageList.add(respHeader.getFirstItem().name);
                    }
                } else {
                    messageList.add(getString(R.string.error_cash_deposite_withdraw));
                }
                if (!messageList.isEmpty()) {
                    // While the activity is live and its state unsaved, all messages are listed in
                    // a dialog and the screen stays open; the OK button gets a DialogClickListener
                    // built from this activity.
                    if (isActive() && !getSupportFragmentManager().isStateSaved()) {
                        CharSequence[] messages = messageList.toArray(new CharSequence[messageList.size()]);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.title_cash_deposit_created_with_problems);
                        builder.setItems(messages, null);
                        builder.setPositiveButton(R.string.dialog_ok, new DialogClickListener(this, 2));
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // The buttons are looked up after show; a button that is absent, such as
                        // the negative one that is never set here, comes back null and is skipped.
                        TextView positiveText = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView negativeText = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (positiveText != null) {
                            positiveText.setTextColor(Color.BLACK);
                        }
                        if (negativeText != null) {
                            negativeText.setTextColor(Color.BLACK);
                        }
                    } else {
                        // Otherwise only the first message is shown as a toast, and an active
                        // activity finishes with RESULT_OK.
                        ViewUtil.showShortToastMessage(messageList.get(0).toString());
                        if (isActive()) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                } else {
                    // On success the header is read as a CodeResponse, its code is stored on the
                    // deposit, and the deposit is marked registered and committed.
                    final CashDeposit cashDeposit = (CashDeposit) args.connection.payload;
                    cashDeposit.acFCDC = ((CodeResponse) respHeader).code;
                    cashDeposit.is_registered = true;
                    cashDeposit.saveAndCommit();
                    ViewUtil.showShortToast(R.string.cash_deposit_withdraw_success);
                    if (isActive()) {
                        finish();
                    }
                }
            } else {
                ViewUtil.showShortToastMessage(obvimexError.getMessage());
                if (isActive()) {
                    finish();
                }
            }
            // This runs for every non-null result, whichever branch above was taken.
            if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                TodaysDepositAutoFiscalizer.updateNetworkWatcher();
            }
        }
    }

    public final void submitCashDeposit() {
        // Unfiscalized earlier initial deposits only cause a warning toast and a watcher update;
        // the submission still continues.
        if (CashDeposit.hasUnfiscalizedInitialDepositsEligibleBeforeToday()) {
            ViewUtil.showLongToast(R.string.error_not_fiscalized_initial_deposit);
            TodaysDepositAutoFiscalizer.updateNetworkWatcher();
        }

        // In Montenegro an existing initial deposit for today stops a new one from being created.
        // The screen closes with a register-opened toast, and fiscalization is re-triggered only
        // if that deposit is still unfiscalized.
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO
                && CashDeposit.getTodaysInitialDepostite() != null) {
            if (CashDeposit.hasTodaysUnfiscalizedInitialDeposit()) {
                TodaysDepositAutoFiscalizer.updateNetworkWatcher();
            }
            ViewUtil.showShortToast(R.string.toast_register_opened);
            finish();
            return;
        }
        // Create fiscal message with return info object
        ResponseWrapper responseWrapper = new ResponseWrapper(3);

        // Create cash deposit
        cashDeposit = new CashDeposit();
        cashDeposit.cash_deposit_uid = FormatUtils.randomUuid();

        cashDeposit.anAmount = initialAmount != null ? initialAmount : MoneyAmount.ZERO;

        cashDeposit.acOperation = "I";

        // The deposit time is copied from the header that the ResponseWrapper already holds, so
        // the deposit and the wrapped message carry the same timestamp.
        cashDeposit.adDateTime = ((MessageHeader) responseWrapper.header).dateTime;
        cashDeposit.device_id = FiscalConfig.getPosDevice().id;

        // The deposit starts unregistered; onSelectionMade sets the flag to true only on its
        // success path.
        cashDeposit.is_registered = false;
        final SessionHolder args = new SessionHolder(responseWrapper);
        // add cash deposit to fiscal message
        responseWrapper.payload = cashDeposit;
        // This activity is passed both as the task's context and as the listener that receives
        // onTextEntered and onSelectionMade.
        final CashDepositTask task = new CashDepositTask(this, true, this);

            try {
                task.executeOnExecutor(this.presenter.serialExecutor, args);
            } catch (RejectedExecutionException e) {
                // If the executor rejects the task, the generic deposit error is shown and the
                // screen stays open.
                ViewUtil.showShortToastMessage(getString(R.string.error_cash_deposite_withdraw));
            }
    }

    @Override
    public final void onTextEntered(final String title) {

        // On the first message this creates the progress dialog, then sets the text whenever the
        // fragment holds a ProgressDialog.
        final ProgressDialogFragment progressDialog = getProgressDialog(true);
        if (progressDialog != null) {
            final ProgressDialog dialog = (ProgressDialog) progressDialog.getDialog();
            if (dialog != null) {
                dialog.setMessage(title);
            }
        }
    }

}
