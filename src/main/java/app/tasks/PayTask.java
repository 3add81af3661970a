/*
 * Takes an invoice through checking, numbering, wallet and card charges, obvimex, marking as paid,
 * the warehouse update and printing, and reports each outcome through fields of the
 * FiscalizeResult it is given instead of throwing. issueInvoice uses only the first result and
 * picks a flow by mode: 0 and 2 run payInvoice, 1 finishes and fiscalizes without charging, 3
 * reprints a paid invoice and 4 only fiscalizes. Steps that commit changes first queue a Rollback
 * in revertActions, and a later failure runs revertAll before the flow returns. Status text is
 * posted to the main thread through showStatus until cancel sets the cancelled flag.
 */
package app.tasks;

import app.holder.ErrorReporter;
import app.logic.BusinessHelper;
import app.receiver.DispatchTask;
import app.payment.PaymentProcessor;
import app.fiscal2.CloudJsonException;
import app.fiscal2.FiscalManager;
import app.fiscal2.InvoiceNumbering;
import app.fiscal2.MoneyAmount;
import app.crypto.FiscalException;
import app.crypto.SoapClientException;
import app.crypto.SoapTimeoutException;
import app.crypto.XmlUtil;
import app.core.AppException;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.database.DbSession;
import app.enums.Country2;
import app.enums.DocumentStatus;
import app.enums.DocumentType2;
import app.enums.FiscalDevice;
import app.enums.PaymentMethod3;
import app.util.BooleanHolder;
import app.util.PosTerminalHelper;
import payment.errors.TerminalException;
import app.util.ViewUtil;
import app.syratra.CursorUtils;
import app.print2.PdfException;
import prirazo.CrashReporter;
import report.BaseReportPrinter;
import report.InvoiceReceipt;
import report.ReportCompleteInvoice;
import report.ReportBuilder;
import androidx.emoji2.text.PrinterDriver;
import com.bumptech.glide.BillingUtil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.OrderItemLink;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;

import si.a1.blagajna.R;

import tasks.PaymentCallback;

/**
 * Each instance holds the state of one run: the mode fixed at construction, the listener, the
 * rollback queue and the cancel flags, so runs that need different modes need separate instances.
 */
public final class PayTask {
    private static final String LOGTAG = "PayTask";
    /**
     * Bound to the main looper, so showStatus can be called from the worker thread while the
     * posted DispatchTask runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Passed to startMonetaPayment for the row whose code is the moneta_payment_type setting;
     * posCallback goes to each PosTerminalController and valuCallback to startValuPayment, and the
     * three are built alike except for the int given with this task.
     */
    public final TokenListener monetaCallback = new TokenListener(this, 1);
    /**
     * Read only by issueInvoice. The values 0 to 4 select a flow; any other value returns the
     * result unchanged with no error set. Example: mode 5 skips the 1 and 4 branches, fails the 2
     * and 3 checks and reaches the final return.
     */
    public final int mode;
    /**
     * executeAsync calls setToken on it with an empty string before the work is handed to the
     * executor.
     */
    public final PaymentCallback listener;
    /**
     * cancel interrupts the thread held here when it is not null.
     */
    public volatile Thread worker;
    /**
     * Volatile, so a value written by cancel on one thread is seen on another. In this class it is
     * read only by showStatus, which stops posting once it is true; executeAsync sets it back to
     * false.
     */
    public volatile boolean cancelled;
    public final TokenListener posCallback = new TokenListener(this, 0);
    public final TokenListener valuCallback = new TokenListener(this, 2);
    /**
     * Set true by executeAsync and false by cancel; unlike cancelled it is not volatile.
     */
    public boolean running = false;
    /**
     * Raw list of actions that undo committed steps; revertAll casts each element to Rollback, so
     * anything added here must be one. Entries come from CascadingPopup, ItemClickListener, each
     * PosTerminalController charge and the list finishInvoice returns.
     */
    public final ArrayList revertActions = new ArrayList();
    /** Listener for a direct issueInvoice call, whose caller reads the result itself. */
    public static final PaymentCallback lock = new PaymentCallback() {
        public void setToken(String value) {}
        public void onResult(FiscalizeResult result) {}
    };

    /**
     * Only stores the mode and listener; nothing runs until issueInvoice or executeAsync is
     * called.
     */
    public PayTask(int mode, PaymentCallback listener) {
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * Returns null when the invoice was printed or only previewed, and an AppException describing
     * the failure otherwise, so a print error never undoes payment. In Serbia an InvoiceReceipt
     * laid out with printByWidth is printed; elsewhere a ReportCompleteInvoice. With printCopy the
     * copy is rebuilt from invoice.id after a pause read from printer_double_print_wait_time.
     */
    public static AppException printInvoice(Invoice invoice, boolean printCopy) {
        if (FiscalConfig.getCountry() == Country2.SERBIA) {
            try {
                InvoiceReceipt invoiceReceipt = new InvoiceReceipt(invoice.id);
                // The first print gets the report's file name; the copy writer is created with
                // null.
                ReportBuilder reportWriter = new ReportBuilder(invoiceReceipt.getFilename());
                invoiceReceipt.printByWidth(reportWriter);
                // The buffer is logged before the full-version branch, so it is logged in the
                // preview case too.
                reportWriter.logBuffer();
                // Without the full version the report goes to preparePreview instead of the printer
                // driver, and no error is returned.
                if (!BillingUtil.isFullVersion()) {
                    invoiceReceipt.preparePreview(reportWriter);
                    return null;
                }
                PrinterDriver printerDriver = new PrinterDriver(12);
                try {
                    printerDriver.print(reportWriter, 1);
                    if (printCopy) {
                        try {
                            // The pause is in milliseconds and defaults to 0, in which case the
                            // copy follows at once.
                            Thread.sleep(ConfigStore.getIntOrDefault(0, "printer_double_print_wait_time"));
                        } catch (InterruptedException e) {
                            // the copy is printed even if the wait is interrupted
                        }
                        // A new receipt and writer are built for the copy instead of sending the
                        // first writer to the driver a second time.
                        BaseReportPrinter copyReceipt = new InvoiceReceipt(invoice.id);
                        ReportBuilder copyWriter = new ReportBuilder(null);
                        copyReceipt.printByWidth(copyWriter);
                        printerDriver.print(copyWriter, 1);
                        return null;
                    }
                    return null;
                } catch (PdfException e) {
                    // A PdfException from either the first print or the copy lands here;
                    // removeLastPrint is called on the invoice and the driver's message is passed
                    // as the format argument of the returned error.
                    Log.errorWithException(LOGTAG, "Printer error", e);
                    invoice.removeLastPrint();
                    return new AppException(R.string.error_print_driver_error_arg, e, new Object[]{e.getLocalizedMessage()});
                }
            } catch (CloudJsonException e) {
                Log.errorWithException(LOGTAG, "Error printing invoice", e);
                CrashReporter.reportException(e);
                // Returned as it is: a CloudJsonException can be returned where an AppException is
                // expected, so it is a subtype and keeps its own message.
                return e;
            } catch (RuntimeException e) {
                Log.errorWithException(LOGTAG, "Error printing invoice", e);
                CrashReporter.reportException(e);
                // Any other runtime error is reported to the crash reporter and wrapped with the
                // generic print message.
                return new AppException(e, R.string.error_print);
            }
        }
        try {
            // Same sequence as the Serbian branch, but the report is laid out with printInternal
            // and the first print always passes true.
            ReportCompleteInvoice reportCompleteInvoice = new ReportCompleteInvoice(invoice.id);
            ReportBuilder reportWriter3 = new ReportBuilder(reportCompleteInvoice.getFilename());
            reportCompleteInvoice.printInternal(reportWriter3, true);
            reportWriter3.logBuffer();
            if (!BillingUtil.isFullVersion()) {
                reportCompleteInvoice.preparePreview(reportWriter3);
                return null;
            }
            PrinterDriver printerDriver = new PrinterDriver(12);
            try {
                printerDriver.print(reportWriter3, 1);
                if (printCopy) {
                    try {
                        Thread.sleep(ConfigStore.getIntOrDefault(0, "printer_double_print_wait_time"));
                    } catch (InterruptedException e) {
                        // the copy is printed even if the wait is interrupted
                    }
                    ReportCompleteInvoice copyReport = new ReportCompleteInvoice(invoice.id);
                    ReportBuilder copyWriter = new ReportBuilder(null);
                    // The copy passes true only in Slovenia; in every other country it gets false,
                    // which the first print never does.
                    if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
                        copyReport.printInternal(copyWriter, true);
                    } else {
                        copyReport.printInternal(copyWriter, false);
                    }
                    printerDriver.print(copyWriter, 1);
                    return null;
                }
                return null;
            } catch (PdfException e) {
                Log.errorWithException(LOGTAG, "Printer error", e);
                invoice.removeLastPrint();
                return new AppException(R.string.error_print_driver_error_arg, e, new Object[]{e.getLocalizedMessage()});
            }
        } catch (CloudJsonException e) {
            Log.errorWithException(LOGTAG, "Error printing invoice", e);
            CrashReporter.reportException(e);
            return e;
        } catch (RuntimeException e) {
            Log.errorWithException(LOGTAG, "Error printing invoice", e);
            CrashReporter.reportException(e);
            return new AppException(e, R.string.error_print);
        }
    }

    /**
     * Counts rows that can finish the invoice: a row counts when it has payment_type_id and
     * amount, its PaymentType exists with a payment_method, and a zero amount counts only when
     * isZeroPriceAllowed. One counting row is enough. Example: a 0.00 cash row and a row with null
     * payment_type_id give 0 when zero is not allowed, so the check fails; with zero allowed the
     * cash row counts and the method returns. Nothing is returned, and each failure only logs and
     * calls ErrorReporter.reportError with the same missing-payment-type message.
     */
    public static void validatePayments(Invoice invoice, ArrayList arrayList) {
        if (invoice != null && invoice.id != null) {
            if (arrayList != null && !arrayList.isEmpty()) {
                // Read once before the loop and also written to the failure log.
                boolean isZeroPriceAllowed = FiscalConfig.isZeroPriceAllowed();
                int validCount = 0;
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    InvoicePaymentType invoicePaymentType = (InvoicePaymentType) arrayList.get(i);
                    if (invoicePaymentType != null && invoicePaymentType.payment_type_id != null && invoicePaymentType.amount != null) {
                        PaymentType paymentType = PaymentType.getIfPresent(invoicePaymentType.payment_type_id);
                        // Equivalent to paymentType != null && paymentType.payment_method != null.
                        if ((paymentType == null || paymentType.payment_method == null) ? false : true) {
                            boolean valid = true;
                            MoneyAmount moneyAmount = invoicePaymentType.amount;
                            if (moneyAmount == null) {
                                valid = false;
                            } else if (moneyAmount.isZero()) {
                                valid = isZeroPriceAllowed;
                            }
                            if (valid) {
                                validCount++;
                            }
                        }
                    }
                }
                if (validCount >= 1) {
                    return;
                }
                // Logged with the row count, so a list whose rows all failed can be told apart in
                // the log from a missing or empty list.
                Log.log(5, LOGTAG, "No valid payment rows before finalization. invoice_id=" + invoice.id + ", zero_allowed=" + isZeroPriceAllowed + ", payment_row_count=" + arrayList.size());
                ErrorReporter.reportError(R.string.error_invoice_missing_payment_type);
            } else {
                Log.log(5, LOGTAG, "Missing payment types before finalization. invoice_id=" + invoice.id);
                ErrorReporter.reportError(R.string.error_invoice_missing_payment_type);
            }
        } else {
            Log.log(5, LOGTAG, "Missing invoice id while validating payments. invoice=null");
            ErrorReporter.reportError(R.string.error_invoice_missing_payment_type);
        }
    }

    /**
     * Marks the invoice delivered and paid, clears vet insurance, and recalculates delivery for
     * one linked order, returning the Rollback objects for these changes so the caller can append
     * them to revertActions. On any runtime error the actions created so far are run here and a
     * CloudJsonException is thrown, so the caller never receives them and only needs to revert its
     * own queue.
     */
    public static ArrayList finishInvoice(Invoice invoice) throws CloudJsonException {
        Log.log(3, LOGTAG, "Revert finish invoice");
        ArrayList arrayList = new ArrayList();
        // Captured before both flags are forced to true, so the rollback built below is given the
        // state from before this call.
        boolean wasNotDelivered = !invoice.is_delivered;
        boolean wasNotPaid = !invoice.is_paid;
        try {
            // Payment rows are read by invoice id, then logged and validated before anything
            // changes.
            ArrayList<InvoicePaymentType> queryInvoicePaymentTypesForInvoice = InvoicePaymentType.queryInvoicePaymentTypesForInvoice(invoice.id);
            logPaymentState(invoice, queryInvoicePaymentTypesForInvoice);
            // validatePayments neither throws nor returns a result, so whether a failed check
            // stops this method depends only on ErrorReporter.reportError.
            validatePayments(invoice, queryInvoicePaymentTypesForInvoice);
            // Queued before the flags change and the commit, so a failure in saveAndCommit or any
            // later step still reaches this action in the catch below.
            arrayList.add(new ListMenuPresenter(wasNotDelivered, invoice, wasNotPaid));
            invoice.is_delivered = true;
            invoice.is_paid = true;
            invoice.saveAndCommit();
            // Only invoices with an InvoiceVetInsurance row get cleanVetInsurance; no rollback is
            // created for it.
            InvoiceVetInsurance queryByInvoiceId = InvoiceVetInsurance.queryByInvoiceId(invoice.id);
            if (queryByInvoiceId != null) {
                queryByInvoiceId.cleanVetInsurance();
            }
            ArrayList<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
            int size = invoiceItems.size();
            Order order = null;
            int i = 0;
            // Stops at the first invoice item that has an OrderItemLink, so only one order is
            // recalculated. Example: item A with no link, B linked to an item of order 7 and C
            // linked to an item of order 9 give order 7; order 9 is not touched.
            while (true) {
                if (i >= size) {
                    break;
                }
                OrderItemLink queryByInvoiceItemId = OrderItemLink.queryByInvoiceItemId(invoiceItems.get(i).id);
                if (queryByInvoiceItemId != null) {
                    // The ids are unboxed with longValue, so a null order_item_id or order_id, or
                    // a missing OrderItem, throws a NullPointerException that the catch turns into
                    // the cannot-mark-as-paid error after rolling back.
                    order = Order.get(OrderItem.get(queryByInvoiceItemId.order_item_id.longValue()).order_id.longValue());
                    break;
                }
                i++;
            }
            if (order != null) {
                // Queued before recalculateDeliveredForAllItems, so if the recalculation throws,
                // the catch can undo the order as well.
                arrayList.add(new ProgressController(order, 0));
                order.recalculateDeliveredForAllItems();
            }
            return arrayList;
        } catch (RuntimeException e) {
            int size = arrayList.size();
            // Undoes only the actions created in this call, oldest first; actions the caller
            // queued earlier are left to the caller's revertAll.
            for (int i = 0; i < size; i++) {
                ((Rollback) arrayList.get(i)).rollback();
            }
            throw new CloudJsonException(e, R.string.error_invoice_cant_mark_as_paid);
        }
    }

    /**
     * This runs only when auto obvimex is allowed. On success the JIR is stored and saved.
     * Timeouts and SOAP client errors go into fiscalError instead of being thrown, so the invoice
     * still finishes and prints without a JIR. Only client errors are sent to the crash reporter.
     * Any other runtime error becomes a CloudJsonException, which the callers answer with
     * revertAll.
     */
    public static void fiscalize(Invoice invoice, FiscalizeResult fiscalizeResult, FiscalManager fiscalManager) throws CloudJsonException, FiscalException {
        Calendar calendar = Calendar.getInstance();
        calendar.set(13, 0);
        calendar.set(12, 0);
        calendar.set(11, 0);
        if (FiscalConfig.isFiscalAutoAllowed()) {
            try {
                // The JIR returned by fiscalizeInvoice is written to the invoice and committed at
                // once, before the method returns.
                invoice.jir_code = fiscalManager.fiscalizeInvoice(invoice.id);
                invoice.saveAndCommit();
                return;
            } catch (SoapTimeoutException e) {
                fiscalizeResult.fiscalError = e;
                return;
            } catch (SoapClientException e) {
                CrashReporter.reportException(e);
                fiscalizeResult.fiscalError = e;
                return;
            } catch (RuntimeException e) {
                throw new CloudJsonException(e, R.string.error_fiskal_invoke);
            }
        }
    }

    /**
     * Same gate and error handling as fiscalize, but it calls fiscalizeInvoiceById and neither
     * sets jir_code nor saves the invoice, so nothing on the invoice object is changed in this
     * method. Timeouts and client errors go into fiscalError; other runtime errors become a
     * CloudJsonException.
     */
    public static void fiscalizeQuietly(Invoice invoice, FiscalizeResult fiscalizeResult, FiscalManager fiscalManager) throws CloudJsonException, FiscalException {
        if (FiscalConfig.isFiscalAutoAllowed()) {
            try {
                fiscalManager.fiscalizeInvoiceById(invoice.id);
            } catch (SoapTimeoutException e) {
                fiscalizeResult.fiscalError = e;
            } catch (SoapClientException e) {
                CrashReporter.reportException(e);
                fiscalizeResult.fiscalError = e;
            } catch (RuntimeException e) {
                throw new CloudJsonException(e, R.string.error_fiskal_invoke);
            }
        }
    }

    /**
     * Gives the invoice a number when getInvoiceNumber is null, updates the transaction call
     * number on the invoice subject, then sets the dates and commits. In Montenegro every invoice
     * without a number is numbered as a batch, this one included. When keepInvoiceDate is true or
     * invoice_uts is null, the invoice date is reset to now and both the system and invoice dates
     * are checked; otherwise the stored invoice date is kept and only the invoice date is checked.
     * issueInvoice passes true in mode 0 and false in the other modes.
     */
    public static void assignInvoiceNumber(Invoice invoice, boolean keepInvoiceDate) throws CloudJsonException {
        // Read before any numbering, so the later branches decide by the state on entry.
        InvoiceNumbering invoiceNumber = invoice.getInvoiceNumber();
        MoveSubject invoiceSubject = invoice.getInvoiceSubject();
        HashMap hashMap = new HashMap();
        // Fetched at entry, even outside Montenegro where the list is not used.
        ArrayList<Invoice> invoicesWithoutNumber = Invoice.invoicesWithoutNumber();
        ArrayList arrayList = new ArrayList();
        try {
            if (invoiceNumber == null) {
                if (FiscalConfig.getCountry() == Country2.MONTENEGRO && invoicesWithoutNumber != null) {
                    try {
                        Iterator<Invoice> it = invoicesWithoutNumber.iterator();
                        while (it.hasNext()) {
                            Invoice next = it.next();
                            // The invoice being paid is reused as the same object instead of
                            // reloaded, so the number it gets here is seen by the caller; all
                            // others are loaded fresh by id.
                            Invoice loaded = next.id.equals(invoice.id) ? invoice : Invoice.get(next.id.longValue());
                            InvoiceHolder invoiceHolder = new InvoiceHolder();
                            invoiceHolder.invoice = loaded;
                            arrayList.add(invoiceHolder);
                            hashMap.put(loaded.id, invoiceHolder);
                        }
                        // First pass: each held invoice with no invoice_ref gets a number and is
                        // committed on its own, so a failure later in the batch leaves the earlier
                        // ones numbered.
                        for (int index = 0; arrayList.size() > index; index++) {
                            Invoice held = ((InvoiceHolder) arrayList.get(index)).invoice;
                            if (held.invoice_ref == null) {
                                held.makeInvoiceNumber();
                                held.saveAndCommit();
                            }
                        }
                        // The remaining count is read again through invoicesWithoutNumber rather
                        // than taken from the held list.
                        int size = Invoice.invoicesWithoutNumber().size();
                        if (size > 0) {
                            // retry numbering while invoices without a number remain
                            for (int attempt = 0; attempt <= 3; attempt++) {
                                if (size > 0) {
                                    for (int index = 0; arrayList.size() > index; index++) {
                                        Invoice held = ((InvoiceHolder) arrayList.get(index)).invoice;
                                        if (held.invoice_ref == null) {
                                            held.makeInvoiceNumber();
                                            held.saveAndCommit();
                                        }
                                    }
                                    size = Invoice.invoicesWithoutNumber().size();
                                } else {
                                    break;
                                }
                            }
                            if (size > 0) {
                                ViewUtil.showShortToastResource(R.string.error_generating_invoice_number);
                            }
                        }
                    } catch (RuntimeException e) {
                        // Any runtime error in the batch gets its own message naming invoices
                        // without a number.
                        throw new CloudJsonException(e, R.string.error_generating_invoice_number_to_invoices_without_number);
                    }
                } else {
                    // Outside the Montenegro batch only this invoice is numbered, and it is
                    // committed by the single saveAndCommit at the end.
                    invoice.makeInvoiceNumber();
                }
            }
            // The subject read on entry gets its transaction call number updated and committed
            // before the dates are set, whether or not a number was created in this call.
            if (invoiceSubject != null) {
                invoiceSubject.updateTransactionCallNumber();
                invoiceSubject.saveAndCommit();
            }
            if (keepInvoiceDate || invoice.invoice_uts == null) {
                if (invoice != null) {
                    Date now = new Date();
                    // The same Date object is used for invoice and delivery time, so a missing
                    // delivery date becomes exactly the invoice date.
                    invoice.invoice_uts = now;
                    if (invoice.delivery_uts == null) {
                        invoice.delivery_uts = now;
                    }
                    Date date = invoice.payment_uts;
                    // Keeps the payment date from being earlier than the invoice date. Example:
                    // invoice set to now at 10:00 and a payment date of 09:00 the day before gives
                    // a payment date of 10:00; a later payment date stays.
                    if (date == null || date.before(invoice.invoice_uts)) {
                        invoice.payment_uts = invoice.invoice_uts;
                    }
                }
                // The reset path also checks the system date and year; both checks must pass or
                // the invoice date error is thrown.
                if (!(BillingUtil.isSystemDateAndYearValid(invoice) && BillingUtil.isInvoiceDateValid(invoice))) {
                    throw new CloudJsonException(R.string.error_invoice_date);
                }
            } else {
                // With a kept invoice date the missing dates are filled from invoice_uts instead
                // of from now.
                if (invoice.delivery_uts == null) {
                    invoice.delivery_uts = invoice.invoice_uts;
                }
                Date paymentDate = invoice.payment_uts;
                if (paymentDate == null || paymentDate.before(invoice.invoice_uts)) {
                    invoice.payment_uts = invoice.invoice_uts;
                }
                if (!BillingUtil.isInvoiceDateValid(invoice)) {
                    throw new CloudJsonException(R.string.error_invoice_date);
                }
            }
            // One commit stores the number made outside the batch, the dates and the other fields
            // set above.
            invoice.saveAndCommit();
        } catch (RuntimeException e) {
            // Runtime errors from numbering, the subject update or the dates are wrapped with the
            // generic numbering error.
            throw new CloudJsonException(e, R.string.error_generating_invoice_number);
        }
    }

    /**
     * With auto obvimex and no JIR yet, the ZKI is computed from the invoice date, number
     * and total, and an empty result is an error. Otherwise the stored zki_code is returned
     * unchanged and may be null.
     */
    public static String generateZki(Invoice invoice, FiscalManager fiscalManager) throws CloudJsonException {
        if (FiscalConfig.isFiscalAutoAllowed()) {
            try {
                if (XmlUtil.isBlank(invoice.jir_code)) {
                    // The inputs are the date, number and total that assignInvoiceNumber and the
                    // payment check have set, and both callers' flows call this only after
                    // numbering.
                    String computeDepositZki = fiscalManager.computeDepositZki(invoice.invoice_uts, invoice.getInvoiceNumber(), invoice.total_amount_with_tax);
                    if (!TextUtils.isEmpty(computeDepositZki)) {
                        return computeDepositZki;
                    }
                    throw new CloudJsonException(R.string.error_zki);
                }
            } catch (AppException e) {
                // This catch also takes the CloudJsonException thrown just above, since that type
                // is an AppException; it is rethrown with the error_zki_arg message and the
                // original message as its argument.
                throw new CloudJsonException(R.string.error_zki_arg, e, new Object[]{e.getMessage()});
            } catch (RuntimeException e) {
                throw new CloudJsonException(e, R.string.error_zki);
            }
        }
        return invoice.zki_code;
    }

    /**
     * Only logs the number of rows, paid_amount, total_amount_with_tax and the sum of non-null row
     * amounts. A null list gives count 0 and a sum of MoneyAmount.ZERO. Example: rows of 10.00,
     * null and 5.50 give count 3 and sum 15.50.
     */
    public static void logPaymentState(Invoice invoice, ArrayList arrayList) {
        int size = arrayList == null ? 0 : arrayList.size();
        MoneyAmount moneyAmount = MoneyAmount.ZERO;
        if (arrayList != null) {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                InvoicePaymentType invoicePaymentType = (InvoicePaymentType) it.next();
                if (invoicePaymentType != null) {
                    MoneyAmount amount = invoicePaymentType.amount;
                    if (amount != null) {
                        moneyAmount = moneyAmount.add(amount);
                    }
                }
            }
        }
        Log.log(3, LOGTAG, "Payment state [before_finishInvoice] invoice_id=" + invoice.id + ", count=" + size + ", paid_amount=" + invoice.paid_amount + ", total_amount_with_tax=" + invoice.total_amount_with_tax + ", sum_of_payment_amounts=" + moneyAmount);
    }

    /**
     * Training invoices never touch the warehouse and have the flag forced to false. The update
     * runs in a transaction that commits only if setTransactionSuccessful2 is reached. Errors go
     * into otherError and are not thrown, so printing still follows. endTransaction always
     * runs.
     */
    public static void updateWarehouse(Invoice invoice, FiscalizeResult fiscalizeResult) {
        Date date = FiscalConfig.croatiaDeadline;
        if (invoice.invoice_type == DocumentType2.TRAINING) {
            invoice.is_warehouse_updated = false;
            return;
        }
        // Skipped when the flag is already true, so repeated calls on such an invoice do not run
        // the stock update again.
        if (invoice.is_warehouse_updated) {
            return;
        }
        DbSession.beginTransaction2();
        try {
            BusinessHelper.updateWarehouseByOutputInvoice(invoice.id);
            DbSession.setTransactionSuccessful2();
        } catch (CloudJsonException e) {
            CrashReporter.reportException(e);
            // A CloudJsonException is kept as it is, while any other runtime error is wrapped with
            // the warehouse message; both go to the crash reporter.
            fiscalizeResult.otherError = e;
        } catch (RuntimeException e) {
            CrashReporter.reportException(e);
            fiscalizeResult.otherError = new CloudJsonException(e, R.string.error_warehouse_update);
        } finally {
            DbSession.endTransaction();
        }
    }

    /**
     * Runs the paying steps in a fixed order: check and validate, number, a trial ZKI, Moneta and
     * Valu wallet charges, card charges on the POS terminal, obvimex, then finishInvoice.
     * Each step that commits something queues a Rollback first, so a failure in any later step
     * undoes it through revertAll, sets fiscalizeResult.error and returns. An invoice that is
     * already paid skips all of this and only gets the warehouse update and the print.
     */
    public final void payInvoice(FiscalizeResult fiscalizeResult) {
        // set once a card payment went through the POS terminal
        boolean cardPaid = false;
        Invoice invoice = fiscalizeResult.invoice;
        boolean printCopy = fiscalizeResult.printCopy;
        Context context = PantheonRAApplication.instance;
        // One FiscalManager per call, shared by the trial ZKI, the stored ZKI and fiscalize within
        // this run.
        FiscalManager fiscalManager = new FiscalManager();
        // An invoice already paid skips every step through finishInvoice and goes straight to the
        // warehouse update and printing, so nothing is queued for rollback.
        if (!invoice.is_paid) {
            // UIDs are made unique before the first save in this method.
            invoice.ensureUniqueUidsBeforeSave();
            com.bumptech.glide.QueryHelpers.ensureUniqueUid(invoice);
            try {
                showStatus(context.getString(R.string.label_checking_invoice));
                // Checked before anything is saved or queued, so this return needs no revertAll.
                if (FiscalConfig.getPosDevice() == null) {
                    CrashReporter.reportException(null, "Pos device is null when paying bill");
                    fiscalizeResult.error = new AppException("Pos device misconfiguration");
                    return;
                }
                // Payment totals are recomputed only while there is no JIR; an invoice with a JIR
                // keeps its stored amounts.
                if (TextUtils.isEmpty(invoice.jir_code)) {
                    MoneyAmount moneyAmount = MoneyAmount.ZERO;
                    ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
                    int size = paymentTypes.size();
                    for (int i = 0; i < size; i++) {
                        InvoicePaymentType invoicePaymentType = paymentTypes.get(i);
                        // return_amount is cleared on every row before summing, so change from an
                        // earlier attempt is not kept on these row objects.
                        invoicePaymentType.return_amount = null;
                        moneyAmount = moneyAmount.add(invoicePaymentType.amount);
                    }
                    invoice.paid_amount = moneyAmount;
                    // Change is set only when payments exceed the total. Example: total 17.50 with
                    // card 10.00 and cash 20.00 gives paid_amount 30.00 and a return_amount of
                    // 12.50 on the first cash row. Without a cash row no change is recorded.
                    if (moneyAmount.isGreaterThan(invoice.total_amount_with_tax)) {
                        // the change goes to the first cash payment row
                        ArrayList<InvoicePaymentType> paymentTypes2 = invoice.getPaymentTypes();
                        int size2 = paymentTypes2.size();
                        for (int i = 0; i < size2; i++) {
                            InvoicePaymentType invoicePaymentType2 = paymentTypes2.get(i);
                            PaymentType ifPresent = PaymentType.getIfPresent(invoicePaymentType2.payment_type_id);
                            if (ifPresent != null && ifPresent.payment_method == PaymentMethod3.CASH) {
                                invoicePaymentType2.return_amount = invoice.paid_amount.subtract(invoice.total_amount_with_tax);
                                invoicePaymentType2.saveAndCommit();
                                break;
                            }
                        }
                    }
                    // Errors from saving, the calculation check or validateInvoice end the run;
                    // nothing is queued yet, so there is nothing to revert. A CloudJsonException
                    // is kept, any other runtime error is reported and wrapped.
                    BillingUtil.saveInvoiceWithRetry(invoice);
                    CursorUtils.getInvoiceCalculator().checkInvoiceCalculations(invoice);
                    FiscalManager.validateInvoice(invoice);
                }
            } catch (CloudJsonException e) {
                Log.log(5, LOGTAG, "Fiskal check failed: " + e.getMessage());
                fiscalizeResult.error = e;
                return;
            } catch (RuntimeException e) {
                CrashReporter.reportException(e);
                fiscalizeResult.error = new CloudJsonException(e, R.string.error_invoice_recheck);
                return;
            }
            if (TextUtils.isEmpty(invoice.jir_code)) {
                // Checked before assignInvoiceNumber, so the CascadingPopup rollback is queued
                // only when this run creates the number, and a failure in numbering or any later
                // step runs it through revertAll.
                boolean needsNumber = invoice.getInvoiceNumber() == null;
                if (needsNumber) {
                    this.revertActions.add(new CascadingPopup(this, 0));
                }
                if (needsNumber) {
                    showStatus(context.getString(R.string.label_generating_invoice_number));
                }
                try {
                    // keepInvoiceDate was set by issueInvoice for the mode: true in mode 0, false
                    // in mode 2.
                    assignInvoiceNumber(invoice, fiscalizeResult.keepInvoiceDate);
                } catch (CloudJsonException e) {
                    revertAll();
                    Log.error(LOGTAG, "Error while generating invoice number");
                    CrashReporter.reportException(e);
                    fiscalizeResult.error = e;
                    return;
                }
            }
            // A trial computation whose result is discarded: it stops the run before any wallet or
            // card charge if the ZKI cannot be computed. The stored value is set later, right
            // before obvimex.
            if (FiscalConfig.isFiscalAutoAllowed() && XmlUtil.isBlank(invoice.jir_code)) {
                showStatus(context.getString(R.string.label_generating_zki));
                try {
                    generateZki(invoice, fiscalManager);
                } catch (CloudJsonException e) {
                    revertAll();
                    CrashReporter.reportException(e);
                    Log.error(LOGTAG, "Revert while trying to generate ZKI");
                    fiscalizeResult.error = e;
                    return;
                }
            }
            // The wallet steps run only in Slovenia, where the type is looked up by the
            // moneta_payment_type setting; elsewhere byCode stays null and the step is skipped, as
            // it is in demo mode.
            PaymentType byCode = FiscalConfig.getCountry() == Country2.SLOVENIA ? PaymentType.getByCode(ConfigStore.getString("moneta_payment_type")) : null;
            if (byCode != null && BillingUtil.isNotDemo()) {
                // Only an invoice with a payment row of that code is charged.
                InvoicePaymentType paymentTypesByPaymentTypeCode = invoice.getPaymentTypesByPaymentTypeCode(ConfigStore.getString("moneta_payment_type"));
                if (paymentTypesByPaymentTypeCode != null) {
                    showStatus(context.getString(R.string.label_moneta_getting_token));
                    PaymentProcessor paymentProcessor = new PaymentProcessor(1);
                    try {
                        // An AppException from the charge reverts every action queued so far,
                        // including the number created above.
                        paymentProcessor.startMonetaPayment(paymentTypesByPaymentTypeCode, this.monetaCallback);
                    } catch (AppException e) {
                        revertAll();
                        Log.error(LOGTAG, "Revert while Moneta payment");
                        CrashReporter.reportException(e);
                        fiscalizeResult.error = e;
                        return;
                    }
                }
            }
            // Same as the step above for the valu_payment_type setting, with valuCallback and a
            // PaymentProcessor built with 2.
            PaymentType byCode2 = FiscalConfig.getCountry() == Country2.SLOVENIA ? PaymentType.getByCode(ConfigStore.getString("valu_payment_type")) : null;
            if (byCode2 != null && BillingUtil.isNotDemo()) {
                InvoicePaymentType paymentTypesByPaymentTypeCode2 = invoice.getPaymentTypesByPaymentTypeCode(ConfigStore.getString("valu_payment_type"));
                if (paymentTypesByPaymentTypeCode2 != null) {
                    showStatus(context.getString(R.string.label_valu_getting_token));
                    PaymentProcessor paymentProcessor2 = new PaymentProcessor(2);
                    try {
                        paymentProcessor2.startValuPayment(paymentTypesByPaymentTypeCode2, this.valuCallback);
                    } catch (AppException e) {
                        revertAll();
                        Log.error(LOGTAG, "Revert while TS wallet payment");
                        CrashReporter.reportException(e);
                        fiscalizeResult.error = e;
                        return;
                    }
                }
            }
            // Card charges run only when pos_terminal_use is set and the app is not in demo mode.
            if (ConfigStore.getBoolean("pos_terminal_use") && BillingUtil.isNotDemo()) {
                ArrayList arrayList = new ArrayList();
                ArrayList<InvoicePaymentType> paymentTypes3 = invoice.getPaymentTypes();
                int size3 = paymentTypes3.size();
                for (int i = 0; i < size3; i++) {
                    InvoicePaymentType invoicePaymentType3 = paymentTypes3.get(i);
                    PaymentType ifPresent2 = PaymentType.getIfPresent(invoicePaymentType3.payment_type_id);
                    // The Moneta and Valu payment types are left out so they are not charged a second
                    // time through the terminal. Outside Slovenia byCode and byCode2 are null, and no
                    // type equals null, so every card row is kept.
                    if (ifPresent2 != null && (ifPresent2.payment_method == PaymentMethod3.CARD && !ifPresent2.equals(byCode) && !ifPresent2.equals(byCode2))) {
                        arrayList.add(invoicePaymentType3);
                    }
                }
                // Terminal checks run only when at least one card row remains after the filter.
                if (arrayList.size() > 0) {
                    showStatus(context.getString(R.string.label_validate_card_transaction));
                    // The terminal is detected before the configuration is checked, but a missing
                    // address is reported first.
                    BooleanHolder detectTerminal = PosTerminalHelper.detectTerminal();
                    // An empty pos_terminal_ip or pos_terminal_port stops the run with the
                    // not-configured error after reverting.
                    if (TextUtils.isEmpty(ConfigStore.getString("pos_terminal_ip")) || TextUtils.isEmpty(ConfigStore.getString("pos_terminal_port"))) {
                        revertAll();
                        fiscalizeResult.error = new AppException(R.string.error_pos_not_configured);
                        return;
                    }
                    if (!detectTerminal.enabled) {
                        revertAll();
                        fiscalizeResult.error = new AppException(R.string.error_pos_not_detected);
                        return;
                    }
                    // Rows are charged one at a time in list order. Each successful charge queues
                    // its result before the next row, so if the second of two card rows fails,
                    // revertAll also undoes the first charge.
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        InvoicePaymentType invoicePaymentType4 = (InvoicePaymentType) it.next();
                        showStatus(context.getString(R.string.label_validate_card_transaction) + " " + invoicePaymentType4.payment_type_name);
                        // A new controller per row, all sharing posCallback.
                        PosTerminalController transactionInterface = new PosTerminalController(this.posCallback);
                        try {
                            // The value returned by charge goes straight into revertActions, where
                            // revertAll casts it to Rollback.
                            this.revertActions.add(transactionInterface.charge(invoicePaymentType4));
                            // Read later to decide on the pause before printing.
                            cardPaid = true;
                        } catch (TerminalException e) {
                            Date deadline = FiscalConfig.croatiaDeadline;
                            revertAll();
                            Log.error(LOGTAG, "Revert while POS payment");
                            CrashReporter.reportException(e);
                            fiscalizeResult.error = e;
                            return;
                        } catch (AppException e) {
                            revertAll();
                            Log.error(LOGTAG, "Revert while POS payment");
                            CrashReporter.reportException(e);
                            fiscalizeResult.error = e;
                            return;
                        }
                    }
                }
            }
            if (FiscalConfig.isFiscalAutoAllowed()) {
                // This rollback is queued before the ZKI is generated and obvimex starts.
                this.revertActions.add(new ItemClickListener(invoice, 0));
                try {
                    if (XmlUtil.isBlank(invoice.jir_code)) {
                        showStatus(context.getString(R.string.label_generating_zki));
                        // The ZKI is computed again here and this time stored and committed before
                        // obvimex starts.
                        invoice.zki_code = generateZki(invoice, fiscalManager);
                        invoice.saveAndCommit();
                        showStatus(context.getString(R.string.label_invoice_fiscalizing));
                        // Obvimex needs both invoice_ref and invoice_num. If one is missing,
                        // the invoice is numbered again first. A failure there only shows a toast,
                        // and the task goes on without fiscalizing.
                        if (invoice.invoice_ref != null && invoice.invoice_num != null) {
                            // Errors fiscalize does not throw, such as timeouts, leave the invoice
                            // without a JIR and the run goes on to finishInvoice.
                            fiscalize(invoice, fiscalizeResult, fiscalManager);
                        } else {
                            // Stays false when makeInvoiceNumber fails, so obvimex is skipped
                            // while the run continues.
                            boolean numbered = false;
                            try {
                                invoice.makeInvoiceNumber();
                                invoice.saveAndCommit();
                                numbered = true;
                            } catch (CloudJsonException e) {
                                e.printStackTrace();
                                CrashReporter.reportException(e);
                                ViewUtil.showShortToastResource(R.string.error_generating_invoice_number);
                            }
                            if (numbered) {
                                fiscalize(invoice, fiscalizeResult, fiscalManager);
                            }
                        }
                    }
                } catch (AppException e) {
                    // FiscalException and CloudJsonException are both AppException subtypes, as
                    // the multi-catch in issueInvoice shows, so errors from generateZki and
                    // fiscalize end here with a full revert.
                    revertAll();
                    Log.error(LOGTAG, "Revert while generating zki and jir code");
                    CrashReporter.reportException(e);
                    fiscalizeResult.error = e;
                    return;
                }
            }
            try {
                // On failure finishInvoice has already undone its own changes, so revertAll here
                // only runs actions queued before it.
                this.revertActions.addAll(finishInvoice(invoice));
            } catch (CloudJsonException e) {
                revertAll();
                Log.error(LOGTAG, "Revert while finishing invoice");
                CrashReporter.reportException(e);
                fiscalizeResult.error = e;
                return;
            }
        }
        Date date = FiscalConfig.croatiaDeadline;
        // Runs for invoices paid in this call and for ones already paid on entry; errors go into
        // otherError and printing still follows.
        if (!invoice.is_warehouse_updated) {
            showStatus(context.getString(R.string.label_update_warehouse));
            updateWarehouse(invoice, fiscalizeResult);
        }
        showStatus(context.getString(R.string.label_print_invoice));
        // Only when a card was charged in this run and the printer type is the one named here, a
        // fixed 3000 ms pause is made before printing.
        if (cardPaid && FiscalConfig.getPrinterType() == FiscalDevice.ASSECO_ICT220) {
            SystemClock.sleep(3000L);
        }
        // Printing needs both invoice_ref and invoice_num. If one is missing the invoice is
        // numbered and committed first; if that fails only a toast is shown, nothing prints and
        // printError is not set.
        if (invoice.invoice_ref != null && invoice.invoice_num != null) {
            fiscalizeResult.printError = printInvoice(invoice, printCopy);
        } else {
            try {
                invoice.makeInvoiceNumber();
                invoice.saveAndCommit();
                fiscalizeResult.printError = printInvoice(invoice, printCopy);
            } catch (CloudJsonException e) {
                e.printStackTrace();
                CrashReporter.reportException(e);
                ViewUtil.showShortToastResource(R.string.error_generating_invoice_number);
            }
        }
        if (cardPaid) {
            Date date2 = FiscalConfig.croatiaDeadline;
        }
    }

    /**
     * Sets cancelled so showStatus stops posting, clears running, and interrupts the worker thread
     * if one is stored. In this class only showStatus reads cancelled, so a payment step already
     * under way is not stopped by the flag itself.
     */
    public final void cancel() {
        this.cancelled = true;
        this.running = false;
        Thread thread = this.worker;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Only results[0] is used. An empty array or a null first element returns a new
     * FiscalizeResult with a null invoice and the not-possible-to-issue error; a result without an
     * invoice gets the same error on itself.
     */
    public final FiscalizeResult issueInvoice(FiscalizeResult... results) {
        if (results.length != 0) {
            FiscalizeResult result = results[0];
            if (result != null) {
                Invoice invoice = result.invoice;
                if (invoice == null) {
                    result.error = new AppException(R.string.invoice_not_possible_to_issue);
                    return result;
                }
                int mode = this.mode;
                // Mode 0 pays with keepInvoiceDate true, which makes assignInvoiceNumber reset the
                // invoice date to now.
                if (mode == 0) {
                    result.keepInvoiceDate = true;
                    this.payInvoice(result);
                    return result;
                }
                if (mode == 1) {
                    // finish and fiscalize the invoice without taking a payment
                    result.keepInvoiceDate = false;
                    // Mode 1 runs the finishing steps of payInvoice without wallet or card charges
                    // and sets the status READY. With a JIR already present it only does the
                    // warehouse update.
                    Context context = PantheonRAApplication.instance;
                    FiscalManager fiscalManager = new FiscalManager();
                    if (XmlUtil.isBlank(invoice.jir_code)) {
                        invoice.ensureUniqueUidsBeforeSave();
                        com.bumptech.glide.QueryHelpers.ensureUniqueUid(invoice);
                        // For corrective invoices with exactly one payment row, that row is made
                        // to match the total before checking. Example: total 42.00 and a single
                        // row of 40.00 gives a row amount of 42.00, no change and paid_amount
                        // 42.00; a row already at 42.00 is left as is.
                        if (invoice.is_error_corrective || invoice.corrective_of_invoice_id != null) {
                            ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
                            if (invoice.total_amount_with_tax != null && paymentTypes != null && paymentTypes.size() == 1) {
                                InvoicePaymentType paymentType = paymentTypes.get(0);
                                if ((paymentType.amount == null) || !(paymentType.amount.isEqualTo(invoice.total_amount_with_tax))) {
                                    paymentType.amount = invoice.total_amount_with_tax;
                                    paymentType.return_amount = null;
                                    if (paymentType.invoice_id == null) {
                                        paymentType.invoice_id = invoice.id;
                                    }
                                    paymentType.save();
                                    invoice.paid_amount = invoice.total_amount_with_tax;
                                    invoice.saveAndCommit();
                                }
                            }
                        }
                        try {
                            this.showStatus(context.getString(R.string.label_checking_invoice));
                            CursorUtils.getInvoiceCalculator().checkInvoiceCalculations(invoice);
                            FiscalManager.validateInvoice(invoice);
                        } catch (CloudJsonException e) {
                            Log.log(5, "PayTask", "Fiskal check failed: " + e.getMessage());
                            result.error = e;
                            return result;
                        } catch (RuntimeException e) {
                            CrashReporter.reportException(e);
                            result.error = new CloudJsonException(e, R.string.error_invoice_recheck);
                            return result;
                        }
                        // Decided before assignInvoiceNumber so the rollback is queued only when
                        // this run creates the number.
                        boolean needsNumber = false;
                        if (invoice.getInvoiceNumber() == null) {
                            needsNumber = true;
                        }
                        if (needsNumber) {
                            this.showStatus(context.getString(R.string.label_generating_invoice_number));
                        }
                        try {
                            if (needsNumber) {
                                // Queued before the call, so a failure inside assignInvoiceNumber
                                // runs it too.
                                this.revertActions.add(new CascadingPopup(this, 1));
                            }
                            PayTask.assignInvoiceNumber(invoice, result.keepInvoiceDate);
                        } catch (CloudJsonException e) {
                            this.revertAll();
                            Log.error("PayTask", "Revert while generating invoice number");
                            CrashReporter.reportException(e);
                            result.error = e;
                            return result;
                        }
                        if (FiscalConfig.isFiscalAutoAllowed()) {
                            this.showStatus(context.getString(R.string.label_generating_zki));
                            // Queued before the ZKI is computed, so a failure in ZKI generation or
                            // fiscalize runs it through revertAll.
                            this.revertActions.add(new ItemClickListener(invoice, 1));
                            try {
                                invoice.zki_code = PayTask.generateZki(invoice, fiscalManager);
                                invoice.saveAndCommit();
                                this.showStatus(context.getString(R.string.label_invoice_fiscalizing));
                                // As in payInvoice, timeouts and client errors only go into
                                // fiscalError and do not stop the finishing step.
                                PayTask.fiscalize(invoice, result, fiscalManager);
                            } catch (FiscalException | CloudJsonException e) {
                                AppException error = e;
                                this.revertAll();
                                Log.error(LOGTAG, "Revert while generating zki and jir code");
                                CrashReporter.reportException(error);
                                result.error = error;
                                return result;
                            }
                        }
                        try {
                            this.revertActions.addAll(PayTask.finishInvoice(invoice));
                        } catch (CloudJsonException e) {
                            this.revertAll();
                            Log.error(LOGTAG, "Revert while finishing invoice");
                            CrashReporter.reportException(e);
                            result.error = e;
                            return result;
                        }
                        // Saved as READY only after finishInvoice succeeded.
                        invoice.save(DocumentStatus.READY);
                    }
                    Date date = FiscalConfig.croatiaDeadline;
                    // If the warehouse is already updated, control falls through to the final
                    // return with the result as it is.
                    if (!invoice.is_warehouse_updated) {
                        this.showStatus(context.getString(R.string.label_updating_stock));
                        PayTask.updateWarehouse(invoice, result);
                        // READY is saved again after the warehouse update, whatever
                        // updateWarehouse put into otherError.
                        invoice.save(DocumentStatus.READY);
                        return result;
                    }
                } else if (mode == 4) {
                    // fiscalize only
                    result.keepInvoiceDate = false;
                    // Mode 4 queues nothing, so a failure only sets result.error and reverts
                    // nothing. With auto obvimex not allowed the result returns unchanged.
                    Context context = PantheonRAApplication.instance;
                    FiscalManager fiscalManager = new FiscalManager();
                    if (FiscalConfig.isFiscalAutoAllowed()) {
                        try {
                            this.showStatus(context.getString(R.string.label_invoice_fiscalizing));
                            PayTask.fiscalizeQuietly(invoice, result, fiscalManager);
                            return result;
                        } catch (FiscalException | CloudJsonException e) {
                            AppException error = e;
                            Log.error(LOGTAG, "Revert while generating zki and jir code");
                            CrashReporter.reportException(error);
                            result.error = error;
                            return result;
                        }
                    }
                } else {
                    if (mode == 2) {
                        // Mode 2 pays like mode 0 but with keepInvoiceDate false, so a stored
                        // invoice date is kept.
                        result.keepInvoiceDate = false;
                        this.payInvoice(result);
                        return result;
                    }
                    // Mode 3 reprints an already paid invoice with no other changes, and does
                    // nothing when isKosovoNonB2b is true. An unpaid invoice gets the not-finished
                    // error.
                    if (mode == 3 && !FiscalConfig.isKosovoNonB2b()) {
                        // reprint an already finished invoice
                        result.keepInvoiceDate = false;
                        Invoice paidInvoice = result.invoice;
                        Context context = PantheonRAApplication.instance;
                        if (!paidInvoice.is_paid) {
                            result.error = new AppException("Invoice not finished");
                            return result;
                        }
                        if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
                            PaymentType.getByCode(ConfigStore.getString("moneta_payment_type"));
                        }
                        if (ConfigStore.getBoolean("pos_terminal_use")) {
                            BillingUtil.isNotDemo();
                        }
                        this.showStatus(context.getString(R.string.label_print_invoice));
                        // A print failure is stored in printError, not in error.
                        result.printError = PayTask.printInvoice(paidInvoice, result.printCopy);
                    }
                }
                return result;
            }
        }
        FiscalizeResult emptyResult = new FiscalizeResult(null, false);
        emptyResult.error = new AppException(R.string.invoice_not_possible_to_issue);
        return emptyResult;
    }

    /**
     * Runs only with at least one result: it clears cancelled, sets running, calls setToken with
     * an empty string on the listener and hands a DispatchTask carrying this task and the results
     * to the executor. With none it only reports an error and nothing runs.
     */
    public final void executeAsync(Executor executor, FiscalizeResult... results) {
        if (results.length >= 1) {
            this.cancelled = false;
            this.running = true;
            this.listener.setToken("");
            executor.execute(new DispatchTask(26, this, results));
        } else {
            ErrorReporter.reportError("PayTask requires one PayBag parameter");
        }
    }

    /**
     * Each call posts a DispatchTask with the messages to the main-thread handler; after cancel
     * the messages are dropped.
     */
    public final void showStatus(String... messages) {
        if (!this.cancelled) {
            this.handler.post(new DispatchTask(27, this, messages));
        }
    }

    /**
     * Runs every queued Rollback oldest first, in the order the steps added them; the list itself
     * is not emptied here.
     */
    public final void revertAll() {
        Iterator iterator = this.revertActions.iterator();
        while (iterator.hasNext()) {
            ((Rollback) iterator.next()).rollback();
        }
    }
}
