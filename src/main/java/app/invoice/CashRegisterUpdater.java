/*
 * Refreshes parts of the cash register screen as a Runnable, with the mode choosing the work. Mode
 * 0 reloads the item list from the current invoice, recomputes totals and enables the finish
 * button based on the invoice total. Mode 1 empties the list, clears its selection and disables
 * the finish button. Any other mode reloads the items and calls onDismiss().
 */
package app.invoice;

import android.view.View;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

import app.bill.InvoiceItemAdapter;
import app.config.FiscalConfig;

import java.util.ArrayList;

public final class CashRegisterUpdater
implements Runnable {
    public final int mode;
    public final CashRegisterActivity activity;

    public CashRegisterUpdater(CashRegisterActivity cashRegisterActivity, int n) {
        this.mode = n;
        this.activity = cashRegisterActivity;
    }

    @Override
    public final void run() {
        int n = this.mode;
        CashRegisterActivity activity = this.activity;
        if (n != 0) {
            if (n != 1) {
                InvoiceItemAdapter invoiceItemAdapter = activity.invoiceAdapter;
                if (invoiceItemAdapter != null) {
                    // This path expects currentInvoice to be set; unlike mode 0 it has no null
                    // check.
                    invoiceItemAdapter.setItems(activity.currentInvoice.getInvoiceItems());
                }
                activity.onDismiss();
            } else {
                InvoiceItemAdapter invoiceItemAdapter = activity.invoiceAdapter;
                if (invoiceItemAdapter != null) {
                    invoiceItemAdapter.setItems(new ArrayList<>());
                    activity.invoiceAdapter.selectPosition(-1);
                }
                View finishButton = activity.finishButton;
                if (finishButton != null) {
                    finishButton.setEnabled(false);
                }
            }
        } else {
            int n2 = CashRegisterActivity.initialRequestCode;
            Log.log(3, "UpdateMethod", "Running update() on UI thread");
            InvoiceItemAdapter invoiceItemAdapter = activity.invoiceAdapter;
            if (invoiceItemAdapter != null) {
                Invoice invoice = activity.currentInvoice;
                if (invoice != null) {
                    invoiceItemAdapter.setItems(invoice.getInvoiceItems());
                }
            }
            try {
                activity.updateTotals();
            }
            catch (NullPointerException nullPointerException) {
                Log.error("UpdateMethod", "updateTotalsView() failed: " + nullPointerException.getMessage());
            }
            if (activity.finishButton != null) {
                Invoice invoice = activity.currentInvoice;
                if (invoice != null) {
                    // The button is enabled only when the total is known, and a zero total also
                    // needs FiscalConfig to allow zero prices. Example: a total of 0.00 disables
                    // the button when zero prices are disallowed and enables it when they are
                    // allowed.
                    boolean enabled = invoice.total_amount_with_tax != null
                            && (FiscalConfig.isZeroPriceAllowed() || !activity.currentInvoice.total_amount_with_tax.isZero());
                    activity.finishButton.setEnabled(enabled);
                }
            }
        }
    }
}
