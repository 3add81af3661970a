/*
 * Finds or creates the invoice the cash register screen opens with. run is the background-work
 * half: it fills a Rollback holder with the chosen invoice, the unfinished-invoice count and
 * several flags. onResult reads that holder to decide whether to finish the activity, show toasts,
 * list unfinished invoices or bind the invoice to the views. requireInvoice is fixed at
 * construction and is read by both halves.
 */
package app.invoice;

import android.os.BaseBundle;

import app.asynctask.BackgroundWork;
import app.asynctask.ResultCallback;
import com.bumptech.glide.BillingUtil;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.enums.DocumentType2;
import eu.ralsaren.integrationlibrary.PantheonRequests;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import app.fiscal2.CloudJsonException;
import app.print.PrinterSession;
import app.util.ViewUtil;

import java.util.ArrayList;

import si.a1.blagajna.R;

public final class InvoiceLoader implements BackgroundWork, ResultCallback {
    public final CashRegisterActivity activity;
    /**
     * When true, the screen needs an invoice found by the lookups; run marks a missing one as a
     * failure before the creation step, so no new invoice replaces it.
     */
    public final boolean requireInvoice;

    public InvoiceLoader(CashRegisterActivity activity, boolean requireInvoice) {
        this.activity = activity;
        this.requireInvoice = requireInvoice;
    }

    @Override // asynctask.ResultCallback
    public void onResult(Object data) {
        Rollback result = (Rollback) data;
        CashRegisterActivity cashRegisterActivity = this.activity;
        // Cleared before the isFinishing check, so the flag is reset even when the result is
        // dropped.
        cashRegisterActivity.initializing = false;
        if (cashRegisterActivity.isFinishing()) {
            return;
        }
        // A failure always finishes the screen; errorMessage 0 means no message was set, so no
        // toast appears.
        if (result.failed) {
            if (result.errorMessage != 0) {
                ViewUtil.showShortToast(result.errorMessage);
            }
            cashRegisterActivity.finish();
            return;
        }
        cashRegisterActivity.unfinishedCount = result.unfinishedCount;
        cashRegisterActivity.noAutoInvoice = result.noAutoInvoice;
        if (result.showUnfinished) {
            cashRegisterActivity.showUnfinishedInvoices(false);
        }
        if (result.registerClosed) {
            ViewUtil.showShortToast(R.string.toast_open_register_first);
        }
        if (this.requireInvoice && result.invoice == null) {
            ViewUtil.showShortToast(R.string.error_invoice_not_found);
            cashRegisterActivity.finish();
            return;
        }
        Invoice invoice = result.invoice;
        // With no invoice, for example when noAutoInvoice blocked creation or creation threw,
        // resumeInvoice runs without initViews.
        if (invoice == null) {
            cashRegisterActivity.resumeInvoice();
            return;
        }
        cashRegisterActivity.currentInvoice = invoice;
        cashRegisterActivity.initViews(this.requireInvoice, result.hasUnfiscalized);
        cashRegisterActivity.resumeInvoice();
    }

    @Override // app.asynctask.BackgroundWork
    public Object run() {
        Rollback data = new Rollback();
        CashRegisterActivity cashRegisterActivity = this.activity;
        BaseBundle extras = cashRegisterActivity.getIntent().getExtras();
        // Exclusive mode opens only the invoice named by OpenInvoiceId and skips counting,
        // creation, lockScaleItems and the fiscal check.
        if (cashRegisterActivity.exclusiveMode) {
            if (extras != null) {
                data.invoice = Invoice.get(extras.getLong("OpenInvoiceId"));
            }
            if (data.invoice == null) {
                data.failed = true;
                data.errorMessage = R.string.error_invoice_not_found;
            }
        } else {
            // With an external request present, the unfinished-invoice lookup is skipped, but a
            // new invoice can still be created further down.
            PantheonRequests externalRequest = cashRegisterActivity.externalRequest;
            if (externalRequest == null) {
                // userId is passed to the count and list queries; it stays null when pinBillClose
                // is off or no user loads.
                Long userId = ConfigStore.getBoolean("pinBillClose") && PrinterSession.getOrLoadUser() != null
                        ? PrinterSession.getOrLoadUser().id : null;
                data.unfinishedCount = Invoice.queryInvoiceCount(DocumentType2.INVOICE, Boolean.FALSE, Boolean.FALSE,
                        null, null, userId);
                // new_invoice picks no existing invoice, so the creation step runs; the count is
                // raised by one, e.g. 2 unfinished becomes 3, and showUnfinished stays false.
                if (extras != null && extras.containsKey("new_invoice")) {
                    data.unfinishedCount++;
                } else if (extras != null && extras.containsKey("OpenInvoiceId")) {
                    data.invoice = Invoice.get(extras.getLong("OpenInvoiceId"));
                    if (data.invoice == null) {
                        data.failed = true;
                        data.errorMessage = R.string.error_invoice_not_found;
                    }
                    return data;
                } else if (data.unfinishedCount == 1) {
                    ArrayList<Invoice> invoices;
                    if (userId != null) {
                        invoices = Invoice.queryUnbilledInvoices(userId);
                    } else {
                        invoices = Invoice.queryUnbilledInvoices();
                    }
                    if (invoices.size() > 0) {
                        data.invoice = invoices.get(0);
                    }
                } else if (data.unfinishedCount > 1) {
                    data.showUnfinished = true;
                    if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                        ArrayList<Invoice> invoices;
                        if (userId != null) {
                            invoices = Invoice.queryUnbilledInvoices(userId);
                        } else {
                            invoices = Invoice.queryUnbilledInvoices();
                        }
                        if (invoices != null) {
                            int size = invoices.size();
                            for (int i = 0; i < size; i++) {
                                // an open error-corrective invoice blocks creating a new one
                                if (invoices.get(i).is_error_corrective) {
                                    data.noAutoInvoice = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            boolean requireInvoice = this.requireInvoice;
            // This runs before the creation step, so with requireInvoice a missing invoice fails
            // here instead of being replaced.
            if (requireInvoice && data.invoice == null && !data.failed) {
                data.failed = true;
                data.errorMessage = R.string.error_invoice_not_found;
            }
            // Creation runs only when nothing was found, nothing blocks it and nothing failed; a
            // CloudJsonException leaves the invoice null and sets registerClosed, which onResult
            // reports with a toast.
            if (data.invoice == null && !data.noAutoInvoice && !data.failed) {
                try {
                    data.invoice = com.bumptech.glide.QueryHelpers.newInvoice(DocumentType2.INVOICE);
                } catch (CloudJsonException e) {
                    data.registerClosed = true;
                }
            }
            Invoice invoice = data.invoice;
            if (invoice != null) {
                CashRegisterActivity.lockScaleItems(invoice, requireInvoice);
                if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                    // Montenegro only: hasUnfiscalized is set when any listed invoice with a
                    // non-null id other than the current one exists, e.g. ids [7, 9] with current
                    // 7 sets it when reaching 9.
                    ArrayList<Invoice> invoices = Invoice.queryUnfiskaledForPrompt();
                    if (invoices != null) {
                        int size = invoices.size();
                        int i = 0;
                        while (true) {
                            if (i < size) {
                                Long invoiceId = invoices.get(i).id;
                                if (invoiceId != null && !invoiceId.equals(data.invoice.id)) {
                                    data.hasUnfiscalized = true;
                                    break;
                                }
                                i++;
                            } else {
                                break;
                            }
                        }
                    } else {
                        // A null list returns the same data the fall-through would return, so the
                        // result does not change.
                        return data;
                    }
                }
            }
        }
        return data;
    }
}
