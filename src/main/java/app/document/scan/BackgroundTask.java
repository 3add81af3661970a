/*
 * Runs one of many background jobs in a single Runnable, chosen by the integer kind in run(). Most
 * jobs cast target to a fragment, activity or panel and payload to that job's input. They do
 * database, file, network or report work, then hand the outcome back through the target's executor
 * with postToMain and a numeric code that the receiving runnable dispatches on. The four fields
 * are fixed at construction and mean different things per kind. port in particular is a
 * bottom-sheet state, a typeface style, a TCP port or a report request id. Kinds 14, 17 and 18
 * delegate to private helpers that read the same fields.
 */
package app.document.scan;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import app.background.BackupListResult;
import app.background.MonetaConfigFragment;
import app.background.OtherDetailFragment;
import app.background.PrintTextState;
import app.background.TaskRunnable;
import app.background.ValuConfigFragment;
import app.bill.layout.PrintHelper;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.config.printer.PrinterItem;
import app.core.AppException;
import app.enums.CancelledFlag;
import app.enums.CodedEnum;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.FiscalizedFilter;
import app.enums.OpenClosedFilter;
import app.enums.PaidBillFilter;
import app.enums.PaidFilter;
import app.enums.PaymentMethod3;
import app.enums.ReversalStatus;
import app.fiscal2.CloudJsonException;
import app.fiscal2.DateRange;
import app.fiscal2.FiscalCounts;
import app.lanbevel.ui.FiscalSettingsPanel;
import app.fonts.UiTaskRunnable;
import app.home.callbacks.RegistrationFragment;
import app.invoice.InvoiceDataFragment;
import app.receiver.DispatchTask;
import app.report2.PrinterConfigData;
import app.report2.ReportFragment;
import app.report2.ReportOptions;
import app.sync.ApiClient;
import app.tasks.ResultDispatcher;
import app.util.AppUtils;
import app.util.FormatUtils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.tasks.DelayedRunnable;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.types.LeadRegistration;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.bill.BillActivity;
import eu.ralsaren.pantheonra.view.config.ConfigPrintTextActivity;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.order.orderinvoice.OrderInvoiceActivity;
import eu.ralsaren.webservice.valu.RegistrationTerminalResponse;
import eu.ralsaren.webservice.valu.SSLCertificate;

import report.InvoiceReport;
import report.InvoiceReport3;
import report.InvoiceReport4;
import report.PaymentBreakdownReport;
import report.ReportBuilder;
import report.ReportRowWriter;
import report.TaxReportPrinter;

import si.a1.blagajna.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 18 have their own case, and every other value falls
     * through to the report-building default.
     */
    public final int kind;
    /**
     * Cast to a different concrete type in each branch, so a kind paired with the wrong target
     * fails with ClassCastException when run() executes.
     */
    public final Object target;
    public final Object payload;
    /**
     * Per-kind integer. In case 1 it is the sheet state, in case 3 the typeface style, in kind 18
     * the TCP port, and in the default branch the report request id passed to isStale.
     */
    public final int port;

    /**
     * General constructor whose argument order differs from the one below. Here payload is typed
     * as a View.
     */
    public BackgroundTask(Object target, int port, View payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.port = port;
        this.payload = payload;
    }

    /**
     * General constructor used when payload is not a View. The caller picks kind and must pair it
     * with a matching target and payload.
     */
    public BackgroundTask(int port, int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.port = port;
    }

    /**
     * Builds the typeface job (kind 3). Run applies target as the typeface and port as the style
     * to the TextView in payload.
     */
    public BackgroundTask(TextView payload, Typeface target, int port) {
        kind = 3;
        this.payload = payload;
        this.target = target;
        this.port = port;
    }

    /**
     * Builds the ethernet probe (kind 18). Target becomes the localized ethernet label, used later
     * as the PrinterItem name, payload is the host and port the TCP port.
     */
    public BackgroundTask(String payload, int port) {
        kind = 18;
        target = PantheonRAApplication.appContext.getString(R.string.enum_ethernet);
        this.payload = payload;
        this.port = port;
    }

    /**
     * Stores the Valu terminal password and id in ConfigStore and writes each returned certificate
     * into the configured directory. It then always posts code 6 to the fragment, even when the
     * response is null or no certificate was written.
     */
    private final void saveValuCertificates() {
        ValuConfigFragment fragment = (ValuConfigFragment) target;
        RegistrationTerminalResponse response = (RegistrationTerminalResponse) payload;
        // A null response skips all storage but still reaches the final post, so the UI is told
        // the job ended either way.
        if (response != null) {
            // terminal password is derived from the terminal id
            String password = String.format("93%1$xiDi%2$x8%3$xgb93DXdSn",
                    Integer.valueOf(response.iTId.intValue() / 7),
                    Integer.valueOf(response.iTId.intValue() % 15),
                    response.iTId).substring(0, 15);

            Date deadline = FiscalConfig.croatiaDeadline;
            ConfigStore.setString("valu_pass", password, true);
            ConfigStore.setString("valu_tid", response.iTId.toString(), true);

            AbstractCollection certificates = response.mSSLCertificate;
            // Without a configured certificate path the password and terminal id are still saved,
            // but no certificate file is written or deployed.
            if (ConfigStore.getString("valu_client_cert_path") != null) {
                File directory = new File(ConfigStore.getString("valu_client_cert_path"));
                // Creates the directory if needed. Its boolean result is not checked, so a failure
                // only shows later as FileNotFoundException when the stream opens, which is caught
                // per certificate.
                directory.mkdirs();
                for (SSLCertificate certificate : (AbstractCollection<SSLCertificate>) certificates) {
                    // Each certificate is handled on its own: any of the three caught exceptions
                    // is only printed, and the loop continues with the next certificate.
                    try {
                        // Resolves the file name sent in the response through resolveInDirectory,
                        // so a name pointing outside the directory throws IOException and that
                        // certificate is skipped.
                        File certFile = resolveInDirectory(directory, certificate.sSSLCertFileName);
                        FileOutputStream stream = new FileOutputStream(certFile);
                        com.obrinia.exksoap2.mtom.MtomBinary content = certificate.bSSLCertFileContent;
                        Object bytes = content.bytes;
                        // The finally block closes the stream even when the write throws, and the
                        // exception then reaches the outer catch.
                        try {
                            stream.write((byte[]) bytes);
                        } finally {
                            stream.close();
                        }
                        // Deploys the written file only after the stream is closed, passing its
                        // path and the certificate's original file name.
                        AppUtils.deployFile(certFile.getPath(), certificate.sSSLCertFileName);
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (AppException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        fragment.backgroundExecutor.postToMain(new DelayedRunnable(this, 6));
    }

    /**
     * Rejects names that would land outside directory. Both paths are canonicalized, and the
     * file's path must start with the directory path plus a separator. For example, with directory
     * /data/certs and name ../x.p12 the file resolves to /data/x.p12, which lacks the prefix
     * /data/certs/, so IOException is thrown.
     */
    private static File resolveInDirectory(File directory, String name) throws IOException {
        File file = new File(directory, name);
        String base = directory.getCanonicalPath();
        // Appending the separator stops a sibling such as /data/certs2 from matching /data/certs.
        // A base that already ends in a separator, such as the root, is used as is.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid certificate file name: " + name);
        }
        return file;
    }

    /**
     * Syncs the invoice's move subject with the partner id in payload and posts code 15 with the
     * subject text. The text is null when the subject was cleared or the partner was not found.
     */
    private final void updateInvoiceSubject() {
        InvoiceDataFragment fragment = (InvoiceDataFragment) target;
        Long partnerId = (Long) payload;
        MoveSubject invoiceSubject = fragment.invoice.getInvoiceSubject();
        // Back-fills a missing subject from the invoice's own partner first, so the comparison
        // below has a current subject to compare against.
        if (invoiceSubject == null) {
            Long currentPartnerId = fragment.invoice.partner_id;
            if (currentPartnerId != null) {
                Partner partner = Partner.get(currentPartnerId.longValue());
                if (partner != null) {
                    Invoice invoice = fragment.invoice;
                    invoice.setAndSaveMoveSubject(MoveSubject.from(invoice, partner));
                    invoiceSubject = fragment.invoice.getInvoiceSubject();
                }
            }
        }
        String subjectText = null;
        // A null payload clears an existing subject. A null payload with no subject changes
        // nothing.
        if (partnerId == null && invoiceSubject != null) {
            fragment.invoice.setAndSaveMoveSubject(null);
        } else if (partnerId != null) {
            Partner partner = Partner.get(partnerId.longValue());
            if (partner != null) {
                MoveSubject subject = MoveSubject.from(fragment.invoice, partner);
                // Links a subject that has no invoice id to this invoice via getOrMakeId before
                // the equality check, so the check compares it in its linked form.
                if (subject.invoice_id == null) {
                    subject.invoice_id = fragment.invoice.getOrMakeId();
                }
                // Saves only when the new subject differs from the stored one, avoiding a
                // redundant write when the same partner is chosen again.
                if (!subject.equals(invoiceSubject)) {
                    fragment.invoice.setAndSaveMoveSubject(subject);
                }
                subjectText = subject.toString();
            }
        }
        fragment.executor.postToMain(new TaskRunnable(15, this, subjectText));
    }

    /**
     * Probes a printer by opening a TCP connection with a 2500 ms timeout. It posts a sticky
     * PrinterItem marked true on success or false on any IOException. Because the event is sticky,
     * subscribers registered later still receive the latest result.
     */
    private final void checkEthernetPrinter() {
        String name = (String) target;
        try {
            String host = (String) payload;
            int portNumber = port;
            // An unresolvable host makes connect throw an IOException, which takes the false path
            // like a refused or timed-out connection.
            InetSocketAddress address = new InetSocketAddress(host, portNumber);
            Socket socket = new Socket();
            socket.connect(address, 2500);
            socket.getOutputStream().close();
            socket.close();
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(new PrinterItem(name, true));
        } catch (IOException ex) {
            Log.errorWithException("DetectEthernetPrinter", "Error connecting to ethernet printer", ex);
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(new PrinterItem(name, false));
            return;
        }
    }

    @Override
    public final void run() {
        // Copies the fields into locals, and the cases read these copies. result starts null and
        // stays null unless a case assigns it.
        int kind = this.kind;
        int port = this.port;
        Object result = null;
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            // Sets the scanned document's partner from payload and saves it. It then reloads the
            // partner to post code 1 with its name, or with null when no partner id is set or the
            // partner is not found.
            case 0: {
                DocumentScanDetailFragment fragment = (DocumentScanDetailFragment) target;
                fragment.document.setPartner((Long) payload);
                fragment.document.saveAndCommit();
                Long partnerId = fragment.document.partner_id;
                Partner partner = partnerId != null ? Partner.get(partnerId.longValue()) : null;
                Object partnerName = partner != null ? partner.name : result;
                fragment.executor.postToMain(new DispatchTask(1, this, partnerName));
                return;
            }
            // port is the state the sheet settles to.
            case 1:
                ((BottomSheetBehavior) target).setState(port);
                return;
            // Registers the device by the lead's tax number and then posts the lead JSON. The
            // result posted with code 10 is null on success, or the registration error message. A
            // failure to post the lead is only logged and leaves the result null.
            case 2: {
                RegistrationFragment fragment = (RegistrationFragment) target;
                LeadRegistration registration = (LeadRegistration) payload;
                try {
                    com.bumptech.glide.AppHelpers.registerDevice(registration.taxNumber, "", true, true, null);
                    try {
                        if (false) {
                            throw (AppException) null;
                        }
                        new ApiClient("lead/postlead", true).postJson(registration.getJson(), true, false);
                    } catch (AppException ex) {
                        Log.errorWithException("RegistrationFragment", "error sending lead data", ex);
                    }
                } catch (AppException ex) {
                    Log.errorWithException("RegistrationFragment", "error registering device", ex);
                    result = ex.getMessage();
                }
                fragment.executor.postToMain(new DispatchTask(10, this, result));
                return;
            }
            case 3:
                ((TextView) payload).setTypeface((Typeface) target, port);
                return;
            // Builds the journal report text. Posts both the text and any CloudJsonException to
            // the activity with code 5, so exactly one of the two is non-null.
            case 4: {
                JournalCloseActivity activity = (JournalCloseActivity) target;
                String reportText;
                CloudJsonException cloudError;
                try {
                    if (false) {
                        throw (CloudJsonException) null;
                    }
                    reportText = JournalCloseActivity.buildReport(activity, (journal.ReportOptions) payload);
                    cloudError = null;
                } catch (CloudJsonException ex) {
                    cloudError = ex;
                    reportText = null;
                }
                activity.taskQueue.postToMain(new UiTaskRunnable(this, cloudError, reportText, 5, false));
                return;
            }
            case 5: {
                // payload must be a non-null Long. Unboxing null throws before anything is posted.
                // The loaded order, possibly null, goes out with code 13.
                Order order = Order.get(((Long) payload).longValue());
                ((OrderInvoiceActivity) target).executor.postToMain(new ResultDispatcher(13, this, order));
                return;
            }
            // Loads one page of invoices for BillActivity and posts the holder with code 18.
            // holder.first starts as an empty list so that a failure still delivers a list, with
            // the error message in holder.second.
            case 6: {
                BillActivity activity = (BillActivity) target;
                app.bill.BillFilter request = (app.bill.BillFilter) payload;
                int initialState = BillActivity.INITIAL_STATE;
                PrintHelper holder = new PrintHelper(1, false);
                holder.first = new ArrayList<>();
                // On success, break l1 skips the error handling. Any caught exception sets error
                // and breaks l2, so control lands on the logging below it.
                l1: {
                    Throwable error;
                    l2: {
                        InvoiceReport3 invoiceReport;
                        l3: {
                            CancelledFlag cancelled;
                            DocumentType2 type;
                            DocumentType2 cashReceiptType;
                            try {
                                invoiceReport = new InvoiceReport3(0);
                                // With filters off, only the invoice type, limit and offset are
                                // passed, and every other filter is null.
                                if (!request.filtersEnabled) {
                                    invoiceReport.loadInvoices(activity.invoiceType, null, null, null, null, null, null, request.limit, request.offset, null, null);
                                    break l3;
                                }
                                String cancelledCode = request.cancelledCode;
                                // A code missing from BY_CODE yields a null filter. A null code
                                // maps to the Blank value instead.
                                cancelled = cancelledCode != null ? (CancelledFlag) CancelledFlag.BY_CODE.get(cancelledCode) : CancelledFlag.Blank;
                                type = activity.invoiceType;
                                cashReceiptType = DocumentType2.CASH_RECEIPT;
                            } catch (Exception ex) {
                                error = ex;
                                break l2;
                            }
                            String statusCode = request.statusCode;
                            try {
                                // The same statusCode is read from different tables by document
                                // type. For CASH_RECEIPT it is looked up in
                                // OpenClosedFilter.byCode, and for any other type in
                                // PaidFilter.byCode.
                                CodedEnum statusFilter = type != cashReceiptType
                                        ? (statusCode != null ? (PaidFilter) PaidFilter.byCode.get(statusCode) : PaidFilter.Blank)
                                        : (statusCode != null ? (OpenClosedFilter) OpenClosedFilter.byCode.get(statusCode) : OpenClosedFilter.Blank);
                                String fiscalCode = request.fiscalCode;
                                FiscalizedFilter fiscal = fiscalCode != null ? (FiscalizedFilter) FiscalizedFilter.byCode.get(fiscalCode) : FiscalizedFilter.Blank;
                                invoiceReport.loadInvoices(activity.invoiceType, request.dateFrom, request.dateTo, cancelled, statusFilter, fiscal,
                                        request.partner, request.limit, request.offset, request.rangeFrom, request.rangeTo);
                            } catch (Exception ex) {
                                error = ex;
                                break l2;
                            }
                        }
                        try {
                            holder.first = invoiceReport.toRowMaps();
                            break l1;
                        } catch (Exception ex) {
                            error = ex;
                        }
                    }
                    // Reached only through break l2, so error is always set here.
                    holder.second = error.getLocalizedMessage();
                    Log.errorWithException("BillActivity", "Error loading invoices", error);
                }
                activity.taskRunner.postToMain(new ResultDispatcher(18, this, holder));
                return;
            }
            // Builds the invoice report URI for the payload's date range. Posts code 19 with the
            // URI in holder.first, or the AppException in holder.second.
            case 7: {
                DateRange range = (DateRange) payload;
                int initialState = BillActivity.INITIAL_STATE;
                PrintHelper holder = new PrintHelper(2, false);
                holder.first = null;
                holder.second = null;
                try {
                    if (false) {
                        throw (AppException) null;
                    }
                    holder.first = new InvoiceReport(range.start, range.end).getReportUri();
                } catch (AppException ex) {
                    holder.second = ex;
                }
                ((BillActivity) target).taskRunner.postToMain(new ResultDispatcher(19, this, holder));
                return;
            }
            // Builds the card payment-type choices for MonetaConfigFragment and posts code 29. On
            // any exception items stays the empty list and error is set.
            case 8: {
                MonetaConfigFragment fragment = (MonetaConfigFragment) target;
                BackupListResult listResult = new BackupListResult();
                listResult.items = new ArrayList<>();
                try {
                    ArrayList<PaymentType> list = PaymentType.query();
                    Iterator<PaymentType> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        // Keeps only CARD types. For example, a query returning cash, card A and
                        // card B leaves card A and card B, and the placeholder then makes the list
                        // "...", card A, card B.
                        if (iterator.next().payment_method != PaymentMethod3.CARD) {
                            iterator.remove();
                        }
                    }
                    // An unsaved PaymentType named "..." is put at index 0 as the no-selection
                    // entry.
                    PaymentType type = new PaymentType();
                    type.name = "...";
                    list.add(0, type);
                    listResult.items = list;
                } catch (Exception ex) {
                    listResult.error = ex;
                }
                fragment.executor.postToMain(new ResultDispatcher(29, this, listResult));
                return;
            }
            case 9:
                try {
                    // Deploys the chosen file as moneta_cert.p12 and posts code 0 with null on
                    // success or with the AppException.
                    AppUtils.deployFile((String) payload, "moneta_cert.p12");
                } catch (AppException ex) {
                    result = ex;
                }
                ((MonetaConfigFragment) target).executor.postToMain(new TaskRunnable(0, this, result));
                return;
            // Builds the ACCOUNT payment-type list with the "..." placeholder first. It also picks
            // the selected entry: the type stored under vet_insurance_payment_type when it can be
            // loaded, otherwise the placeholder. This case has no catch, so a query failure
            // escapes run() and nothing is posted.
            case 10: {
                OtherDetailFragment fragment = (OtherDetailFragment) target;
                ArrayList<PaymentType> list = PaymentType.query();
                Iterator<PaymentType> iterator = list.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().payment_method != PaymentMethod3.ACCOUNT) {
                        iterator.remove();
                    }
                }
                PaymentType type = new PaymentType();
                type.name = "...";
                list.add(0, type);
                Date deadline = FiscalConfig.croatiaDeadline;
                if (ConfigStore.getString("vet_insurance_payment_type") != null) {
                    // A configured value that matches no type returns null, and the placeholder
                    // then stays selected.
                    PaymentType insuranceType = new PaymentType().get(ConfigStore.getString("vet_insurance_payment_type"));
                    if (insuranceType != null) {
                        type = insuranceType;
                    }
                }
                PrintHelper holder = new PrintHelper(9, false);
                new ArrayList<>();
                // holder.first carries the list and holder.second the selected entry, posted with
                // code 2.
                holder.first = list;
                holder.second = type;
                fragment.uiExecutor.postToMain(new TaskRunnable(2, this, holder));
                return;
            }
            case 11: {
                // Each PrintTextState copies its text and flag onto its PrintText, which is saved
                // on its own. A failure in setShowAsNote is logged, and the text is still saved.
                ArrayList list = (ArrayList) payload;
                int size = list.size();
                int index = 0;
                while (index < size) {
                    Object item = list.get(index);
                    index++;
                    PrintTextState state = (PrintTextState) item;
                    PrintText printText = state.printText;
                    printText.text = state.text;
                    try {
                        if (false) {
                            throw (AppException) null;
                        }
                        printText.setShowAsNote(state.flag);
                    } catch (AppException ex) {
                        Log.errorWithException("ConfigPrintTextActivity", "error setting show as note", ex);
                    }
                    printText.saveAndCommit();
                }
                ((ConfigPrintTextActivity) target).uiExecutor.postToMain(new DelayedRunnable(this, 5));
                return;
            }
            // Same card-type list as case 8, but for ValuConfigFragment, posted with code 4
            // through its backgroundExecutor.
            case 12: {
                ValuConfigFragment fragment = (ValuConfigFragment) target;
                BackupListResult listResult = new BackupListResult();
                listResult.items = new ArrayList<>();
                try {
                    ArrayList<PaymentType> list = PaymentType.query();
                    Iterator<PaymentType> iterator = list.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().payment_method != PaymentMethod3.CARD) {
                            iterator.remove();
                        }
                    }
                    PaymentType type = new PaymentType();
                    type.name = "...";
                    list.add(0, type);
                    listResult.items = list;
                } catch (Exception ex) {
                    listResult.error = ex;
                }
                fragment.backgroundExecutor.postToMain(new TaskRunnable(4, this, listResult));
                return;
            }
            case 13:
                try {
                    // Deploys the chosen file as ts_wallet_cert.p12 and posts code 5 with null on
                    // success or with the AppException.
                    AppUtils.deployFile((String) payload, "ts_wallet_cert.p12");
                } catch (AppException ex) {
                    result = ex;
                }
                ((ValuConfigFragment) target).backgroundExecutor.postToMain(new TaskRunnable(5, this, result));
                return;
            case 14:
                saveValuCertificates();
                return;
            case 15: {
                // Counts the pending fiscal items off the main thread and posts them to the
                // settings panel with code 10.
                FiscalCounts counts = app.syratra.AppUtils.getPendingFiscalCounts();
                ((FiscalSettingsPanel) target).executor.postToMain(new TaskRunnable(10, this, counts));
                return;
            }
            // Posts the fiscal certificate's expiry text with code 12, caching the loaded date on
            // the panel. A null or empty password posts null without touching the keystore.
            case 16: {
                FiscalSettingsPanel panel = (FiscalSettingsPanel) target;
                String password = (String) payload;
                if (password != null && !password.isEmpty()) {
                    Date deadline = FiscalConfig.croatiaDeadline;
                    String keystorePath = ConfigStore.getString("fiskal_keystore");
                    try {
                        // Reloads when there is no cached date, the path is missing or changed,
                        // the password changed, or at least 60000 ms have passed. For example,
                        // with the same file and password and the last load 30 s ago, the cached
                        // date is formatted instead.
                        if (panel.expiryDate == null || keystorePath == null || !keystorePath.equals(panel.certificateFile)
                                || !password.equals(panel.certificatePassword)
                                || System.currentTimeMillis() - panel.lastUpdateTime >= 60000L) {
                            Date date = FiscalSettingsPanel.loadCertificateExpiry(panel.rootView.getContext(), keystorePath, password);
                            // A null date leaves the cache untouched and the result null.
                            if (date != null) {
                                panel.expiryDate = date;
                                panel.certificateFile = keystorePath;
                                panel.certificatePassword = password;
                                panel.lastUpdateTime = System.currentTimeMillis();
                                result = panel.formatExpiry(date);
                            }
                        } else {
                            result = panel.formatExpiry(panel.expiryDate);
                        }
                    } catch (Exception ex) {
                        // expiry text stays empty when the keystore can't be read
                    }
                }
                panel.executor.postToMain(new TaskRunnable(12, this, result));
                return;
            }
            case 17:
                updateInvoiceSubject();
                return;
            case 18:
                checkEthernetPrinter();
                return;
            default: {
                // Builds the report sections for ReportFragment. port is this request's id:
                // isStale(port) is checked before each section so that work for a superseded
                // request stops early. printData is always posted with code 22, even when stale or
                // after a CloudJsonException.
                ReportFragment fragment = (ReportFragment) target;
                ReportOptions options = (ReportOptions) payload;
                PrinterConfigData printData = new PrinterConfigData();
                try {
                    if (false) {
                        throw (CloudJsonException) null;
                    }
                    ReportBuilder reportBuilder = ReportFragment.newReportBuilder(options);
                    // Copies the option's error flag into printData even when no section is built.
                    if (options.hasError) {
                        printData.hasError = true;
                    }
                    // If the request is already stale, no section is built and printData goes out
                    // empty apart from hasError.
                    if (!fragment.isStale(port)) {
                        if (options.includeFirstSection) {
                            reportBuilder.printLine("");
                            reportBuilder.addDashedText(PantheonRAApplication.appContext.getString(R.string.report_title));
                            reportBuilder.printLine("");
                            reportBuilder.printCompanyHeader();
                            reportBuilder.printDate();
                            reportBuilder.printLine("");
                            reportBuilder.printDevice();
                            reportBuilder.printCompanyUnit();
                            reportBuilder.printLine("");
                            // Each filter line is printed only when the filter is set and not its
                            // blank value, so the header lists only the active filters.
                            if (options.label != null) {
                                reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.report_partner) + ": " + options.label);
                            }
                            ReversalStatus reversal = options.period;
                            if (reversal != null && reversal != ReversalStatus.REVERSAL_BLANK) {
                                reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.label_canceled_document) + options.period.toString());
                            }
                            PaidBillFilter paidBill = options.type;
                            if (paidBill != null && paidBill != PaidBillFilter.PAID_BILL_BLANK) {
                                reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.label_paid) + options.type.toString());
                            }
                            FiscalizedFilter fiscal = options.filter;
                            if (fiscal != null && fiscal != FiscalizedFilter.Blank) {
                                reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.label_fiscal) + options.filter.toString());
                            }
                            StringBuilder fromBuilder = new StringBuilder();
                            fromBuilder.append(PantheonRAApplication.appContext.getString(R.string.report_from));
                            Date from = options.from;
                            // A null date prints the label alone.
                            reportBuilder.printLine(fromBuilder.append(from == null ? "" : FormatUtils.formatDisplayDate(from)).toString());
                            StringBuilder toBuilder = new StringBuilder();
                            toBuilder.append(PantheonRAApplication.appContext.getString(R.string.report_to));
                            Date to = options.to;
                            reportBuilder.printLine(toBuilder.append(to == null ? "" : FormatUtils.formatDisplayDate(to)).toString());
                            reportBuilder.printLine("");
                            // The first section uses the main builder, so its text includes the
                            // header lines above. Every later section gets a fresh builder so that
                            // the texts stay separate.
                            printData.firstSectionText = reportBuilder.buffer.toString();
                        }
                        if (options.includeSecondSection && !fragment.isStale(port)) {
                            ReportBuilder sectionBuilder = ReportFragment.newReportBuilder(options);
                            // Sections two and three use the same breakdown loader with different
                            // constructor arguments, and each is loaded with the full set of
                            // filters.
                            PaymentBreakdownReport breakdown = new PaymentBreakdownReport(0);
                            breakdown.loadFiltered(options.printerConfig, options.from, options.to, options.period, options.type, options.filter, options.label);
                            breakdown.printByWidth(sectionBuilder);
                            sectionBuilder.printLine("");
                            printData.secondSectionText = sectionBuilder.buffer.toString();
                        }
                        if (options.includeThirdSection && !fragment.isStale(port)) {
                            ReportBuilder sectionBuilder = ReportFragment.newReportBuilder(options);
                            PaymentBreakdownReport breakdown = new PaymentBreakdownReport(1);
                            breakdown.loadFiltered(options.printerConfig, options.from, options.to, options.period, options.type, options.filter, options.label);
                            breakdown.printByWidth(sectionBuilder);
                            sectionBuilder.printLine("");
                            printData.thirdSectionText = sectionBuilder.buffer.toString();
                        }
                        if (options.includeFourthSection && !fragment.isStale(port)) {
                            ReportBuilder sectionBuilder = ReportFragment.newReportBuilder(options);
                            // Sections four to six use ReportRowWriter with different constructor
                            // arguments and the same filter arguments.
                            ReportRowWriter rowWriter = new ReportRowWriter(5);
                            rowWriter.loadReportData(options.printerConfig, options.from, options.to, options.period, options.type, options.filter, options.label);
                            rowWriter.printByWidth(sectionBuilder);
                            sectionBuilder.printLine("");
                            printData.fourthSectionText = sectionBuilder.buffer.toString();
                        }
                        if (options.includeFifthSection && !fragment.isStale(port)) {
                            ReportBuilder sectionBuilder = ReportFragment.newReportBuilder(options);
                            ReportRowWriter rowWriter = new ReportRowWriter(2);
                            rowWriter.loadReportData(options.printerConfig, options.from, options.to, options.period, options.type, options.filter, options.label);
                            rowWriter.printByWidth(sectionBuilder);
                            sectionBuilder.printLine("");
                            printData.fifthSectionText = sectionBuilder.buffer.toString();
                        }
                        if (options.includeSixthSection && !fragment.isStale(port)) {
                            ReportBuilder sectionBuilder = ReportFragment.newReportBuilder(options);
                            ReportRowWriter rowWriter = new ReportRowWriter(3);
                            rowWriter.loadReportData(options.printerConfig, options.from, options.to, options.period, options.type, options.filter, options.label);
                            rowWriter.printByWidth(sectionBuilder);
                            sectionBuilder.printLine("");
                            printData.sixthSectionText = sectionBuilder.buffer.toString();
                        }
                        if (options.includeSeventhSection && !fragment.isStale(port)) {
                            ReportBuilder sectionBuilder = ReportFragment.newReportBuilder(options);
                            TaxReportPrinter taxPrinter = new TaxReportPrinter(0);
                            taxPrinter.loadFilteredTaxRows(options.printerConfig, options.from, options.to, options.period, options.type, options.filter, options.label);
                            taxPrinter.printByWidth(sectionBuilder);
                            sectionBuilder.printLine("");
                            printData.seventhSectionText = sectionBuilder.buffer.toString();
                        }
                        if (options.includeEighthSection && !fragment.isStale(port)) {
                            ReportBuilder sectionBuilder = ReportFragment.newReportBuilder(options);
                            InvoiceReport4 report = new InvoiceReport4();
                            // showZki is set only when the fiscal filter is No and the country is
                            // Montenegro, before the invoices are loaded.
                            if (options.filter == FiscalizedFilter.No && FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                                report.showZki = true;
                            }
                            report.loadInvoices(options.printerConfig, options.from, options.to, options.period, options.type, options.filter, options.label);
                            report.printByWidth(sectionBuilder);
                            sectionBuilder.printLine("");
                            printData.eighthSectionText = sectionBuilder.buffer.toString();
                        }
                    }
                } catch (CloudJsonException cloudError) {
                    // Only CloudJsonException is caught here. Its message goes to
                    // printData.errorMessage alongside any sections already built, and other
                    // exceptions escape run() without posting.
                    Log.errorWithException("ReportPrint", "Error generating report", cloudError);
                    printData.errorMessage = cloudError.getMessage();
                }
                fragment.executor.postToMain(new TaskRunnable(22, this, printData));
                return;
            }
        }
    }
}
