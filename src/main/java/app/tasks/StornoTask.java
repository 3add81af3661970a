/*
 * Cancels an issued invoice, either in full or for a given list of items, and returns a
 * FiscalizeResult that holds either the new storno invoice or an error. execute runs in a fixed
 * order: user and fiscal prerequisite checks, reversal of country-specific and card-terminal
 * payments, creation of the storno document, calculation and fiscal validation, numbering,
 * fiscalization, finishing and printing. A checked failure puts an error in the result and returns
 * at once. Failures after the storno exists call restoreInvoice, which un-cancels the original,
 * runs the registered rollbacks and deletes the storno. Progress text reaches the main thread
 * through showStatus.
 */
package app.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

import app.enums.FiscalDevice;
import app.enums.PaymentMethod3;
import app.enums.DocumentType2;
import app.enums.Country2;
import app.crypto.FiscalException;
import app.crypto.XmlUtil;
import app.config.FiscalConfig;
import app.config.ConfigStore;
import app.fiscal2.FiscalManager;
import app.fiscal2.CloudJsonException;
import app.fiscal2.InvoiceNumbering;
import app.fiscal2.MoneyAmount;
import app.core.AppException;
import app.holder.TypedHolder;
import app.print.PrinterSession;
import app.payment.PaymentProcessor;
import app.syratra.CursorUtils;
import prirazo.CrashReporter;
import com.bumptech.glide.BillingUtil;
import com.bumptech.glide.QueryHelpers;

public final class StornoTask {
    public final PaymentService paymentService;
    /**
     * Bound to the main looper, so status runnables posted by showStatus run on the UI thread
     * whatever thread runs execute.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set from the original invoice at the start of execute, and used to reset the storno
     * numbering when the fiscal check fails.
     */
    public DocumentType2 invoiceType;
    public volatile Thread workerThread;
    /**
     * Volatile so that a change made on another thread is seen by showStatus, which drops messages
     * once this is true.
     */
    public volatile boolean cancelled;
    /**
     * Shared by every PosTerminalController created while cancelling card payments.
     */
    public final TypedHolder posCallback = new TypedHolder(this, 26);
    // undo actions run when a storno has to be rolled back
    public final ArrayList<Rollback> rollbacks = new ArrayList<>();
    public boolean started = false;

    public StornoTask(PaymentService paymentService) {
        this.paymentService = paymentService;
    }

    /**
     * params[0] supplies the invoice (primary), an optional note (secondary) and an optional item
     * list (tertiary). Checked failures are not thrown but put in the result's error field, and
     * the result is returned early.
     */
    public final FiscalizeResult execute(PrinterSession... params) {
        Invoice invoice = (Invoice) params[0].primary;
        invoiceType = invoice.invoice_type;
        String note = (String) params[0].secondary;
        FiscalManager fiscalManager = new FiscalManager();
        FiscalizeResult fiscalizeResult = new FiscalizeResult(invoice, false);
        // Passed later to assignInvoiceNumber.
        fiscalizeResult.keepNumber = false;
        List stornoItems = (List) params[0].tertiary;
        // A null or empty list means a whole-invoice storno, and a list with even one item means a
        // partial one. Most payment reversals below run only for whole stornos.
        boolean isPartial = stornoItems != null && !stornoItems.isEmpty();
        // check obvimex prerequisites before cancelling
        if (!isPartial
                && (invoice.invoice_type == DocumentType2.INVOICE || invoice.invoice_type == DocumentType2.VKR)
                && FiscalConfig.isFiscalAutoAllowed()) {
            // For a whole storno of an INVOICE or VKR, a ZKI is generated for the original invoice
            // and the user is checked. The partial branch below only checks the user. Nothing has
            // been changed yet, so an error here needs no restore.
            try {
                PayTask.generateZki(invoice, fiscalManager);
                FiscalManager.validateCurrentUser();
            } catch (CloudJsonException e) {
                fiscalizeResult.error = new AppException(e.getMessage(), e);
                return fiscalizeResult;
            }
        } else if (isPartial && FiscalConfig.isFiscalAutoAllowed()) {
            try {
                FiscalManager.validateCurrentUser();
            } catch (CloudJsonException e) {
                fiscalizeResult.error = new AppException(e.getMessage(), e);
                return fiscalizeResult;
            }
        }
        // 0. depending on country, try to cancel moneta transaction
        PaymentType monetaType = null;
        // Outside Slovenia both configured payment types stay null, so the two reversal blocks are
        // skipped and the card filter below excludes nothing extra.
        if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            monetaType = PaymentType.getByCode(ConfigStore.getString("moneta_payment_type"));
        }

        // Runs only for a whole storno, outside demo mode, and only if the invoice actually
        // carries the configured payment type.
        if (!isPartial && monetaType != null && BillingUtil.isNotDemo()) {
            InvoicePaymentType monetaOnInvoice = invoice.getPaymentTypesByPaymentTypeCode(ConfigStore.getString("moneta_payment_type"));

            if (monetaOnInvoice != null) {
                showStatus(PantheonRAApplication.context.getString(R.string.label_moneta_cancelling_payment));
                try {
                    // A failed reversal aborts before any storno document exists, so
                    // restoreInvoice is not needed.
                    PaymentProcessor.reverseMonetaPayment(monetaOnInvoice);
                } catch (AppException e) {
                    CrashReporter.reportException(e);
                    fiscalizeResult.error = e;
                    return fiscalizeResult;
                }
            }
        }

        // 0.5. depending on country, try to cancel VALU transaction
        PaymentType valuType = null;
        if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            valuType = PaymentType.getByCode(ConfigStore.getString("valu_payment_type"));
        }

        // Same flow as the block above, for the second configured payment type.
        if (!isPartial && valuType != null && BillingUtil.isNotDemo()) {
            InvoicePaymentType valuOnInvoice = invoice.getPaymentTypesByPaymentTypeCode(ConfigStore.getString("valu_payment_type"));

            if (valuOnInvoice != null) {
                showStatus(PantheonRAApplication.context.getString(R.string.label_valu_cancelling_payment));
                try {
                    PaymentProcessor.reverseValuPayment(valuOnInvoice);
                } catch (AppException e) {
                    CrashReporter.reportException(e);
                    fiscalizeResult.error = e;
                    return fiscalizeResult;
                }
            }
        }


        // 1. cancel POS payments (if any)
        boolean posPayment = false;

        // Card payments are cancelled on the terminal only for whole stornos, when terminal use is
        // enabled and not in demo mode.
        if (!isPartial && ConfigStore.getBoolean("pos_terminal_use") && BillingUtil.isNotDemo()) {
            List<InvoicePaymentType> posPayments = new ArrayList<InvoicePaymentType>();

            // A null payment list aborts the storno. An empty list passes and simply collects no
            // card payments.
            if (invoice.getPaymentTypes() == null) {
                fiscalizeResult.error = new AppException(R.string.error_invoice_missing_payment_type);
                return fiscalizeResult;
            }

            for (InvoicePaymentType ipt : invoice.getPaymentTypes()) {
                PaymentType type = PaymentType.getIfPresent(ipt.payment_type_id);
                // Moneta and Valu payments are left out here because they were already reversed above.
                if (type != null && type.payment_method == PaymentMethod3.CARD && !type.equals(monetaType) && !type.equals(valuType)) {
                    posPayments.add(ipt);
                }
            }

            // The terminal address and port are required only when at least one card payment was
            // collected.
            if (posPayments.size() > 0) {
                if (TextUtils.isEmpty(ConfigStore.getString("pos_terminal_ip")) || TextUtils.isEmpty(ConfigStore.getString("pos_terminal_port"))) {
                    fiscalizeResult.error = new AppException(R.string.error_pos_not_configured);
                    return fiscalizeResult;
                }

                for (InvoicePaymentType posPaymentType : posPayments) {
                    // Entries without a payment_number are skipped, so posPayment stays false when
                    // none of them has one.
                    if (posPaymentType.payment_number != null) {
                        posPayment = true;
                        showStatus(PantheonRAApplication.context.getString(R.string.label_pos_confirm));
                        PosTerminalController reportWriter = new PosTerminalController(posCallback);

                        try {
                            reportWriter.cancelPayment(posPaymentType);
                        } catch (AppException e) {
                            CrashReporter.reportException(e);
                            fiscalizeResult.error = e;
                            return fiscalizeResult;
                        }
                    }
                }
            }
        }

        // 3. cancel invoice
        Invoice stornoInvoice = null;
        long stornoId;

        try {
            // Shown for both the whole and the partial case.
            showStatus(PantheonRAApplication.context.getString(R.string.label_moneta_cancelling_invoice));
            // Same test as isPartial: a non-empty list selects the partial storno.
            if (stornoItems != null && !stornoItems.isEmpty()) {
                // cancel just specified items
                stornoId = QueryHelpers.partialStorno(invoice.id, stornoItems);
            } else {
                // Both calls return the id of the created storno. A value of 0 or less is treated
                // as failure further down.
                stornoId = QueryHelpers.stornoInvoice(invoice.id);
            }
        } catch (CloudJsonException e) {
            fiscalizeResult.error = new AppException(e.getMessage(), e);
            return fiscalizeResult;
        }

        // A negative id also leaves stornoInvoice null, so it reaches the error at the next check.
        if (stornoId > 0) {
            stornoInvoice = Invoice.get(stornoId);
            // in Serbia the storno invoice keeps absolute amounts and quantities
            if (FiscalConfig.getCountry() == Country2.SERBIA) {
                // The storno keeps its own totals as non-negative values, e.g. a
                // total of -12.50 becomes 12.50. Payment amounts and item quantities come from the
                // storno itself.
                stornoInvoice.total_amount = stornoInvoice.total_amount.abs();
                stornoInvoice.total_amount_fee = stornoInvoice.total_amount_fee.abs();
                stornoInvoice.total_tax = stornoInvoice.total_tax.abs();
                stornoInvoice.total_amount_with_tax = stornoInvoice.total_amount_with_tax.abs();

                for (InvoicePaymentType invoicePaymentType : stornoInvoice.getPaymentTypes()) {
                    invoicePaymentType.amount = invoicePaymentType.amount.abs();
                }

                for (InvoiceItem invoiceItem : stornoInvoice.getInvoiceItems()) {
                    invoiceItem.quantity = invoiceItem.quantity.abs();
                }
            }

            // The note is appended after a single space, so an existing note "A" plus "B" gives "A
            // B". Only this branch saves the storno here.
            if (note != null) {
                stornoInvoice.note = (stornoInvoice.note != null ? stornoInvoice.note + ' ' + note : note);
                stornoInvoice.saveAndCommit();
            }

            fiscalizeResult.invoice = stornoInvoice;
        }

        // No storno document exists on this path, so there is nothing to restore.
        if (stornoId == 0 || stornoInvoice == null) {
            fiscalizeResult.error = new AppException(R.string.error_invoice_cancel);
            return fiscalizeResult;
        }

        // Validation, numbering and fiscalization run only for unpaid INVOICE or VKR stornos. Any
        // other storno goes straight to finishInvoice.
        if (stornoInvoice != null && (stornoInvoice.invoice_type == DocumentType2.INVOICE || stornoInvoice.invoice_type == DocumentType2.VKR) && !stornoInvoice.is_paid) {
            Context context = PantheonRAApplication.context;

            try {
                showStatus(context.getString(R.string.label_checking_invoice));
                CursorUtils.getInvoiceCalculator().checkInvoiceCalculations(stornoInvoice);
                FiscalManager.validateInvoice(stornoInvoice);
            } catch (CloudJsonException e) {
                Log.log(5, "StornoTask", "Fiskal check failed: " + e.getMessage());
                // try to revert the invoice counter
                fiscalizeResult.invoice = invoice;
                // The original invoice is restored and the storno deleted before the numbering is
                // reset.
                restoreInvoice(invoice, stornoInvoice);

                try {
                    // A failure to reset the counter is only logged. The fiscal check error is
                    // still the one returned.
                    InvoiceNumbering.resetStornoNumbers(invoiceType);
                } catch (CloudJsonException ex) {
                    Log.errorWithException("StornoTask", "Error reverting invoice counter", ex);
                }

                fiscalizeResult.error = e;
                return fiscalizeResult;
            } catch (RuntimeException e) {
                CrashReporter.reportException(e);
                fiscalizeResult.invoice = invoice;
                restoreInvoice(invoice, stornoInvoice);
                fiscalizeResult.error = new CloudJsonException(e, R.string.error_invoice_recheck);
                return fiscalizeResult;
            }

            // rollback that runs if a later step fails
            if (TextUtils.isEmpty(stornoInvoice.jir_code)) {
                // Registered only after validation has passed, so the restores above run no entry
                // from this call. Every later failure runs it through restoreInvoice.
                rollbacks.add(new ProgressController(this, 1));
            }

            // get invoice number
            if (stornoInvoice.getInvoiceNumber() == null) {
                showStatus(context.getString(R.string.label_generating_invoice_number));
            }

            try {
                // keepNumber is false here, as set at the start.
                PayTask.assignInvoiceNumber(stornoInvoice, fiscalizeResult.keepNumber);
            } catch (CloudJsonException e) {
                CrashReporter.reportException(e);
                fiscalizeResult.invoice = invoice;
                restoreInvoice(invoice, stornoInvoice);
                fiscalizeResult.error = e;
                return fiscalizeResult;
            }

            // Fiscalization happens only when automatic fiscalization is allowed and the storno
            // has no JIR yet. An existing JIR skips this whole block.
            if (FiscalConfig.isFiscalAutoAllowed() && XmlUtil.isBlank(stornoInvoice.jir_code)) {
                Log.log(3, "StornoTask", "Stornirani račun je izlazni, fiskaliziraj ga");

                // An existing ZKI is kept. A new one is generated only when it is blank.
                if (XmlUtil.isBlank(stornoInvoice.zki_code)) {
                    showStatus(context.getString(R.string.label_generating_zki));
                    try {
                        stornoInvoice.zki_code = PayTask.generateZki(stornoInvoice, fiscalManager);
                    } catch (CloudJsonException e) {
                        CrashReporter.reportException(e);
                        fiscalizeResult.invoice = invoice;
                        restoreInvoice(invoice, stornoInvoice);
                        fiscalizeResult.error = e;
                        return fiscalizeResult;
                    }
                }

                try {
                    showStatus(context.getString(R.string.label_invoice_fiscalizing));
                    // The result object is passed in so fiscalize can fill it in directly.
                    PayTask.fiscalize(stornoInvoice, fiscalizeResult, fiscalManager);
                } catch (FiscalException | CloudJsonException e) {
                    CrashReporter.reportException(e);
                    fiscalizeResult.invoice = invoice;
                    restoreInvoice(invoice, stornoInvoice);
                    fiscalizeResult.error = e;
                    return fiscalizeResult;
                }
            }
        }

        // finish the storno invoice
        try {
            // Reached by every storno that got this far, whether or not it was validated or
            // fiscalized.
            PayTask.finishInvoice(stornoInvoice);
        } catch (CloudJsonException e) {
            CrashReporter.reportException(e);
            fiscalizeResult.invoice = invoice;
            restoreInvoice(invoice, stornoInvoice);
            fiscalizeResult.error = e;
            return fiscalizeResult;
        }


        // Only INVOICE stornos are printed. VKR and other types return without printing.
        if (stornoInvoice.invoice_type == DocumentType2.INVOICE) {
            showStatus(PantheonRAApplication.context.getString(R.string.label_print_invoice));

            // extra pause after a POS payment on the ASSECO ICT220
            if (posPayment && FiscalConfig.getPrinterType() == FiscalDevice.ASSECO_ICT220) {
                SystemClock.sleep(3000);
            }

            // A print problem is stored separately as printError. It does not set error or trigger
            // a restore, and the storno is still saved below.
            fiscalizeResult.printError = PayTask.printInvoice(stornoInvoice, false);

            stornoInvoice.save();

            if (posPayment && FiscalConfig.getPrinterType() == FiscalDevice.ASSECO_ICT220) {
                SystemClock.sleep(1000);
            }
        }

        return fiscalizeResult;
    }

    public final void showStatus(final String... messages) {
        // Once the task is cancelled, status messages are dropped instead of posted.
        if (cancelled) {
            return;
        }

        handler.post(new StatusRunnable(0, this, messages));
    }

    /**
     * Undoes a storno in this order: un-cancels the original invoice, gives back partially
     * returned quantities, saves the original, runs every rollback, and finally deletes the storno
     * with its children.
     */
    public final void restoreInvoice(Invoice invoice, Invoice stornoInvoice) {
        invoice.is_canceled = false;
        invoice.canceled_by_invoice_id = null;

        // for a partial storno, take the cancelled quantities off the original items' returned quantity
        boolean isPartial = stornoInvoice.referenced_invoice_id != null;

        // A partial storno is recognised here by its referenced_invoice_id, not by the item list
        // that execute received.
        if (isPartial) {
            List<InvoiceItem> localItems = InvoiceItem.queryInvoiceItemsForInvoice(invoice.id);

            for (InvoiceItem stornoItem : stornoInvoice.getInvoiceItems()) {
                // Storno items without a product or quantity cannot be matched and are skipped.
                if (stornoItem.product_id == null || stornoItem.quantity == null) continue;

                // The absolute value is used because a storno quantity may be negative, or
                // positive after the Serbian adjustment.
                MoneyAmount returnQuantity = stornoItem.quantity.abs();

                for (InvoiceItem localItem  : localItems) {
                    if (localItem.product_id == null || !localItem.product_id.equals(stornoItem.product_id)) continue;

                    // Only the first original item with the same product and enough returned
                    // quantity is reduced, so returned 5 with a storno quantity of -2 becomes 3.
                    // If no item has enough, nothing changes for that product.
                    if (localItem.returned_quantity != null && localItem.returned_quantity.isAtLeast(returnQuantity)) {
                        localItem.returned_quantity = localItem.returned_quantity.subtract(returnQuantity);
                        localItem.saveAndCommit();
                        break;
                    }
                }
            }
        }

        invoice.saveAndCommit();

        // Rollbacks run in the order they were added.
        for (Rollback rollback : rollbacks) {
            rollback.rollback();
        }

        // Deletion comes last, after the original and its items have been saved and the rollbacks
        // have run.
        stornoInvoice.deleteCascade(true);
    }
}
