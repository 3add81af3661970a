/*
 * Handles results of activities launched from the cash register screen and forwards item clicks to
 * that screen. The mode fixed at construction picks the branch. Mode 1 handles an OK result that
 * may carry an external request flag, a result carrying an invoice id to reopen, or otherwise
 * closes or returns to editing the current invoice. Every other mode handles a fiscalization
 * result and opens the bill review for the fiscalized invoice. Both branches act on the shared
 * CashRegisterActivity state, such as currentInvoice, and may finish the activity.
 */
package app.invoice;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import eu.ralsaren.integrationlibrary.PantheonResponse;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

import app.bill.ItemClickListener;

import si.a1.blagajna.R;

public final class CashRegisterResultHandler
implements ItemClickListener,
ActivityResultCallback<ActivityResult> {
    public final int mode;
    public final CashRegisterActivity activity;

    public CashRegisterResultHandler(CashRegisterActivity cashRegisterActivity, int n) {
        this.mode = n;
        this.activity = cashRegisterActivity;
    }

    @Override
    public void onItemSelected(int n) {
        // Delegates to the activity's static click handler whatever the mode is.
        CashRegisterActivity.onItemClicked(this.activity, n);
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        int n = this.mode;
        CashRegisterActivity activity = this.activity;
        switch (n) {
            case 1: {
                int resultCode = result.getResultCode();
                Intent data = result.getData();
                // Without the isExternalRequest extra, or with it false,
                // the register just closes.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.hasExtra("isExternalRequest")) {
                        boolean bl = data.getBooleanExtra("isExternalRequest", false);
                        if (!bl) {
                            activity.closeInvoice();
                        } else {
                            PantheonResponse response = data.hasExtra("externalResult") ? (PantheonResponse)data.getSerializableExtra("externalResult") : null;
                            Intent intent = new Intent();
                            intent.putExtra("externalResult", response);
                            // bl is true on this branch, so the caller always receives RESULT_OK
                            // along with the response, which is null when externalResult is
                            // missing.
                            activity.setResult(!bl ? Activity.RESULT_CANCELED : Activity.RESULT_OK, intent);
                            activity.finish();
                        }
                    } else {
                        activity.closeInvoice();
                    }
                } else if (data != null && data.hasExtra("invoice_id")) {
                    // A result other than OK that carries invoice_id restarts the register screen
                    // on that invoice through the OpenInvoiceId extra, then finishes this
                    // instance.
                    long invoiceId = data.getLongExtra("invoice_id", 0L);
                    Intent intent = new Intent(activity.getApplicationContext(), CashRegisterActivity.class);
                    intent.putExtra("OpenInvoiceId", invoiceId);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    Invoice invoice = activity.currentInvoice;
                    // Closes when there is no current invoice or it can no longer be edited.
                    // Otherwise onDismiss() runs, and panel 1 is shown again if the edit fragment
                    // is present.
                    if (invoice != null && !invoice.isEditable() || activity.currentInvoice == null) {
                        activity.closeInvoice();
                    } else {
                        activity.onDismiss();
                        if (activity.getSupportFragmentManager().findFragmentById(R.id.invoiceEditFragment) instanceof InvoiceEditFragment) {
                            activity.showPanel(1);
                        }
                    }
                }
                return;
            }
            default: {
                Intent data = result.getData();
                if (result.getResultCode() == Activity.RESULT_OK && data != null && data.hasExtra("fiscalized_invoice_id")) {
                    long invoiceId = data.getLongExtra("fiscalized_invoice_id", 0L);
                    // An id of 0, which getLongExtra also returns when the stored value is not a
                    // long, skips the review but still finishes the activity.
                    if (invoiceId != 0L) {
                        BillReviewActivity.openInvoice(invoiceId, activity, true);
                    }
                    activity.finish();
                } else {
                    // A cancelled result, or one without the id, keeps the register open and calls
                    // onDismiss().
                    activity.onDismiss();
                }
                return;
            }
        }
    }
}
