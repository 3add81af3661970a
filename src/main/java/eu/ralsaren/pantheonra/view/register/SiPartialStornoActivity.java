/*
 * Lets the user pick how much of each line of an existing invoice to return, but only when the
 * fiscal configuration is set to Slovenia. The invoice id comes from the "OpenInvoiceId" intent
 * extra, and each item with a returnable quantity above zero becomes a row in the table adapter. A
 * numpad dialog tagged "si_return_qty" writes the entered amount into the row held in
 * selectedItemIndex. While the activity is visible it stays bound to PaymentService. The service
 * reports progress through setToken and the outcome through onResult, which dismisses the progress
 * dialog, schedules a sync, and either shows the error or finishes the screen.
 */
package eu.ralsaren.pantheonra.view.register;

import app.layout.RecyclerViewLayouts;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.NumpadDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogListener;

import app.bill.ServiceConnectionHandler;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.fiscal2.MoneyAmount;
import app.invoice.InvoiceItemState;
import app.navigation.DefaultHelpActivity;
import app.product3.ActionClickListener;
import app.sync.SyncScheduler;
import app.sync.TransferDirection;
import app.tables.TableAdapter;
import app.tasks.FiscalizeResult;
import app.tasks.PaymentBinder;
import tasks.PaymentCallback;
import app.util.ViewUtil;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.view.PrintPreviewActivity;


import report.BaseReportPrinter;

import si.a1.blagajna.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Slovenian partial storno: select line items and returned quantities, with the storno handled through
 * {@link PaymentService}.
 */
public class SiPartialStornoActivity extends DefaultHelpActivity implements PaymentCallback, YesNoDialogListener {
    public static final int REQUEST_QTY = 0;

    public Invoice invoice;
    public TableAdapter returnItemsAdapter;
    /**
     * Position in the adapter's item list of the row being edited in the numpad, or -1 when no row
     * is selected; it is saved under "qty_index" so it survives recreation.
     */
    public int selectedItemIndex = -1;
    /**
     * Groups thousands and keeps at most three decimals, so with comma grouping 1234.5 formats as
     * "1,234.5".
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("#,###.###");
    public PaymentBinder paymentBinder;
    /**
     * Records whether bindService has been called, so that onResume does not bind twice and
     * onPause and onDestroy do not unbind twice.
     */
    public boolean serviceBound;
    public final ServiceConnectionHandler serviceConnection = new ServiceConnectionHandler(this, 4);

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Other countries close the screen before any layout or invoice loading happens.
        if (FiscalConfig.getCountry() != Country2.SLOVENIA) {
            finish();
            return;
        }
        setContentView(R.layout.activity_si_partial_storno);
        setTitle(R.string.title_si_partial_storno);
        parentActivity = CashRegisterActivity.class;
        // A missing extra gives id 0, and a null lookup result is handled just below.
        invoice = Invoice.get(getIntent().getLongExtra("OpenInvoiceId", 0L));
        if (invoice == null) {
            ViewUtil.showShortToastResource(R.string.error_invoice_not_found);
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // Restoring the selection lets a numpad result that arrives after recreation still
            // update the correct row.
            selectedItemIndex = savedInstanceState.getInt("qty_index", -1);
        }
        TextView originalInvoiceRef = findViewById(R.id.originalInvoiceRef);
        originalInvoiceRef.setText(getString(R.string.label_si_original_invoice,
                invoice.invoice_ref != null ? invoice.invoice_ref : ""));
        ArrayList<InvoiceItemState> items = new ArrayList<>();
        for (InvoiceItem item : invoice.getInvoiceItems()) {
            MoneyAmount max = item.getReturnableQuantity();
            // Fully returned items are left out, and the returnable amount is passed along with
            // each row.
            if (max.isGreaterThan(MoneyAmount.ZERO)) {
                items.add(new InvoiceItemState(item, max));
            }
        }
        returnItemsAdapter = new TableAdapter(this, items);
        // Nothing can be returned, so the screen closes rather than showing an empty list.
        if (((ArrayList) returnItemsAdapter.items).size() == 0) {
            ViewUtil.showShortToastResource(R.string.error_si_nothing_to_return);
            finish();
            return;
        }
        RecyclerView recyclerView = findViewById(R.id.listReturnItems);
        RecyclerViewLayouts.setLayoutManager(1, recyclerView);
        recyclerView.setAdapter(returnItemsAdapter);
        Button confirm = findViewById(R.id.buttonConfirmReturn);
        confirm.setOnClickListener(new ActionClickListener(this, 4));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("qty_index", selectedItemIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Binding only happens when the flag is clear, because onPause keeps the binding while the
        // service is busy.
        if (!serviceBound) {
            Intent serviceIntent = new Intent(this, PaymentService.class);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
            serviceBound = true;
        }
        // A payment still running, for example after recreation, keeps or recreates the progress
        // dialog; otherwise any leftover progress dialog is dismissed.
        if (PaymentService.busy) {
            getProgressDialog(true);
            return;
        }
        DialogFragment progressDialog = getProgressDialog(false);
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public final void onPause() {
        // While busy, the listener and binding are kept so that setToken and onResult still reach
        // this activity.
        if (!PaymentService.busy) {
            final PaymentBinder binder = paymentBinder;
            if (binder != null) {
                binder.service.listeners.remove(this);
            }
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Unlike onPause, this unbinds even while the service is busy, because the activity is
        // going away.
        if (serviceBound) {
            final PaymentBinder binder = paymentBinder;
            if (binder != null) {
                binder.service.listeners.remove(this);
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    @Override
    public final void onDateRangeConfirmed(final DialogFragment dialogFragment) {
        String tag = dialogFragment.getTag();
        if ("si_return_qty".equals(tag)) {
            // Ignores the result when no row is selected or the stored index is outside the
            // current list.
            if (selectedItemIndex < 0 || selectedItemIndex >= ((ArrayList) returnItemsAdapter.items).size()) {
                return;
            }
            NumpadDialogFragment numpad = (NumpadDialogFragment) dialogFragment;
            InvoiceItemState selectedItem = (InvoiceItemState) ((ArrayList) returnItemsAdapter.items).get(selectedItemIndex);
            MoneyAmount newCurrentTotal;
            // Empty or null input counts as zero and negatives are raised to zero; a value above
            // originalTotal shows a toast and is capped, so entering 5 against an originalTotal of
            // 3 stores 3.
            if (numpad.getDisplayText() != null && !numpad.getDisplayText().isEmpty()) {
                newCurrentTotal = new MoneyAmount(numpad.getDisplayText());
            } else {
                newCurrentTotal = MoneyAmount.ZERO;
            }
            if (newCurrentTotal.isLessThan(MoneyAmount.ZERO)) {
                newCurrentTotal = MoneyAmount.ZERO;
            }
            if (newCurrentTotal.isGreaterThan(selectedItem.originalTotal)) {
                ViewUtil.showShortToastResource(R.string.error_si_partial_storno_qty_exceeded);
                newCurrentTotal = selectedItem.originalTotal;
            }
            selectedItem.currentTotal = newCurrentTotal;
            returnItemsAdapter.notifyItemChanged(selectedItemIndex);
            // Clears the selection so a later dialog result cannot change this row again.
            selectedItemIndex = -1;
        }
    }

    @Override
    public final void onNegative(final DialogFragment dialogFragment) {
        // Dismissing the numpad either way drops the pending row selection.
        selectedItemIndex = -1;
    }

    @Override
    public final void onCancelled(final DialogFragment dialogFragment) {
        selectedItemIndex = -1;
    }

    /**
     * Returns the progress fragment already shown under its tag; with forceShow it creates and
     * shows one if none exists, and without it the result can be null.
     */
    public final ProgressDialogFragment getProgressDialog(final boolean forceShow) {
        ProgressDialogFragment progressDialogFragment =
                (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("si_storno_progress");
        if (progressDialogFragment == null && forceShow) {
            progressDialogFragment = ProgressDialogFragment.newInstance(
                    getString(R.string.label_cancelling_invoice), null, false);
            progressDialogFragment.show(getSupportFragmentManager(), "si_storno_progress");
        }
        return progressDialogFragment;
    }

    @Override
    public final void onResult(final FiscalizeResult result) {
        // The progress dialog is closed and a sync in both directions is scheduled, whether or not
        // the storno succeeded.
        DialogFragment progress = getProgressDialog(false);
        if (progress != null) {
            progress.dismissAllowingStateLoss();
        }
        SyncScheduler.scheduleSync(this, TransferDirection.BOTH, false, false);
        // On failure the screen stays open with the error message, so the user can adjust the
        // quantities.
        if (result.error != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_failure);
            builder.setMessage(result.error.getMessage());
            builder.setPositiveButton(R.string.dialog_ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                // The positive button text is forced to black after show(), because the button
                // only exists once the dialog is shown.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
            return;
        }
        ViewUtil.showShortToastResource(R.string.toast_si_return_success);
        // The preview opens only when the report buffer holds output and QueryHelpers.n() is false. The
        // screen closes either way after success.
        if (!QueryHelpers.n() && BaseReportPrinter.buffer.length() > 0) {
            Intent startPrintPreview = new Intent(SiPartialStornoActivity.this, PrintPreviewActivity.class);
            startActivity(startPrintPreview);
        }
        finish();
    }

    /**
     * Each progress message creates the progress dialog if needed, then replaces its text when the
     * fragment's dialog exists.
     */
    @Override
    public final void setToken(String message) {
        DialogFragment progressFragment = getProgressDialog(true);
        if (progressFragment != null && (ProgressDialog) progressFragment.getDialog() != null) {
            ((ProgressDialog) progressFragment.getDialog()).setMessage(message);
        }
    }
}
