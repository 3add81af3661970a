/*
 * Handles dialog buttons on the finish-invoice screen, and every action ends the activity with
 * RESULT_OK. Action 0 also hands back the activity's resultIntent, after possibly opening a print
 * preview.
 */
package app.invoice;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.view.PrintPreviewActivity;
import eu.ralsaren.pantheonra.view.register.FinishInvoiceActivity;

public final class FinishInvoiceDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final FinishInvoiceActivity activity;

    public FinishInvoiceDialogClickListener(FinishInvoiceActivity finishInvoiceActivity, int i) {
        this.action = i;
        this.activity = finishInvoiceActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // The pressed button (which) is not consulted; only the action fixed at construction
        // decides.
        int i = this.action;
        FinishInvoiceActivity finishInvoiceActivity = this.activity;
        switch (i) {
            case 0:
                // Print preview opens only when QueryHelpers.n() is false. The activity finishes either
                // way.
                if (!QueryHelpers.n()) {
                    finishInvoiceActivity.startActivity(new Intent(finishInvoiceActivity, (Class<?>) PrintPreviewActivity.class));
                }
                finishInvoiceActivity.setResult(Activity.RESULT_OK, finishInvoiceActivity.resultIntent);
                finishInvoiceActivity.finish();
                return;
            default:
                // Any action other than 0 reports success with no data Intent, so the caller gets
                // no extras.
                finishInvoiceActivity.setResult(Activity.RESULT_OK);
                finishInvoiceActivity.finish();
                return;
        }
    }
}
