/*
 * Runs one of several unrelated jobs, chosen by the mode fixed at construction, on three untyped
 * fields that each case casts to the types it expects. Mode 0 runs a Callable and posts its result
 * to a Consumer through a Handler. Modes 1 and 2 build and save a FiskalLog record from a request
 * and its response. Mode 3 fiscalizes invoice days and posts the result back through a
 * UiTaskRunner. Modes 4 and 8 print and then clear an activity's printing flag. Modes 5 and 9
 * update the UI after a journal report or a log purge. Modes 6, 7 and the default print a text
 * report.
 */
package app.fonts;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.core.util.Consumer;

import app.asynctask.UiTaskRunner;
import app.core.AppException;
import app.crypto.FiscalMessage;
import app.crypto.ChangeRequest;
import app.crypto.InvoiceData;
import app.crypto.ItemSurcharge;
import app.crypto.MessageHeader;
import app.syratra.FiscalUtils;
import app.device2.InvoiceResponse;
import app.device2.ResponseWrapper;
import app.device2.TaxpayerInfo;
import app.document.scan.BackgroundTask;
import app.fiscal2.CloudJsonException;
import app.lanbevel.ui.FiscalSettingsPanel;
import app.holder.BatchResult;
import app.print2.PdfException;
import app.receiver.DispatchTask;
import app.tables2.ErrorRunnable;
import app.util.FormatUtils;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.FiskalLog;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.journal.ReportsPXZActivity;
import eu.ralsaren.pantheonra.view.report.ReportActivity;
import eu.ralsaren.pantheonra.view.tables.table.TableActivity;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryDetailActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import journal.ErrorMessageTask;

import report.BaseReportPrinter;
import report.InventoryReport;
import report.Printer2;
import report.ReportBuilder;

import si.a1.blagajna.R;

import app.tasks.DelayedRunnable;

public final class UiTaskRunnable implements Runnable {
    /**
     * What these three fields hold depends on mode; a wrong type only fails with
     * ClassCastException when run executes that case.
     */
    public Object context;
    public Object payload;
    public Object data;
    public final int mode;

    /**
     * Case 0 dereferences payload, data and context, so a caller of this constructor must assign a
     * Callable, a Consumer and a Handler before run is called.
     */
    public UiTaskRunnable() {
        mode = 0;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Object result;
                try {
                    result = ((Callable) payload).call();
                } catch (Exception e) {
                    // Any exception from the Callable becomes a null result, so the consumer
                    // cannot tell a failure from a null return.
                    result = null;
                }
                Consumer consumer = (Consumer) data;
                ((Handler) context).post(new DispatchTask(18, consumer, result, false));
                return;
            case 1:
                FiscalMessage message = (FiscalMessage) data;
                FiskalLog log = new FiskalLog();
                ChangeRequest request = (ChangeRequest) payload;
                // This single test decides both the request_type letter and whether zki is filled.
                boolean isInvoice = request.payload instanceof InvoiceData;
                // "R" marks a request carrying InvoiceData. Every other request type is logged as "P".
                log.request_type = isInvoice ? "R" : "P";
                log.request = message.note;
                log.response = message.reference;
                log.request_ref = ((MessageHeader) request.header).messageId;
                log.request_uts = ((MessageHeader) request.header).dateTime;
                log.response_ref = ((MessageHeader) message.header).messageId;
                log.response_uts = ((MessageHeader) message.header).dateTime;
                // In this mode context holds the invoice id as a Long.
                log.invoice_id = (Long) context;
                if (isInvoice) {
                    log.zki = ((InvoiceData) request.payload).currency;
                } else {
                    log.zki = null;
                }
                if (message instanceof InvoiceResponse) {
                    log.jir = ((InvoiceResponse) message).jir;
                } else {
                    log.jir = null;
                }
                ItemSurcharge[] errors = (ItemSurcharge[]) message.items;
                // A null array gives a count of 0 and leaves error_code and error_message unset.
                // An empty array also gives 0, and its null first element skips them. Otherwise
                // the first error's name and value are recorded.
                if (errors == null) {
                    log.error_count = 0;
                } else {
                    log.error_count = errors.length;
                    ItemSurcharge error = errors.length > 0 ? errors[0] : null;
                    if (error != null) {
                        log.error_code = error.name;
                        log.error_message = error.value;
                    }
                }
                // The record is logged before saving; "saved log" is only written if save returns
                // normally.
                Log.log(4, "Fiskal", log.toString());
                log.save();
                Log.log(3, "Fiskal", "saved log");
                return;
            case 2:
                FiscalMessage deviceMessage = (FiscalMessage) data;
                FiskalLog deviceLog = new FiskalLog();
                ResponseWrapper deviceRequest = (ResponseWrapper) payload;
                // This mode always logs "R", and it reads zki from the device request's deviceId.
                deviceLog.request_type = "R";
                deviceLog.request = deviceMessage.note;
                deviceLog.response = deviceMessage.reference;
                deviceLog.request_ref = ((MessageHeader) deviceRequest.header).messageId;
                deviceLog.request_uts = ((MessageHeader) deviceRequest.header).dateTime;
                deviceLog.response_ref = ((MessageHeader) deviceMessage.header).messageId;
                deviceLog.response_uts = ((MessageHeader) deviceMessage.header).dateTime;
                deviceLog.invoice_id = (Long) context;
                deviceLog.zki = ((app.device2.InvoiceRequest2) deviceRequest.payload).deviceId;
                if (deviceMessage instanceof app.device2.InvoiceResponse) {
                    deviceLog.jir = ((app.device2.InvoiceResponse) deviceMessage).jir;
                } else {
                    deviceLog.jir = null;
                }
                TaxpayerInfo[] deviceErrors = (TaxpayerInfo[]) deviceMessage.items;
                if (deviceErrors == null) {
                    deviceLog.error_count = 0;
                } else {
                    deviceLog.error_count = deviceErrors.length;
                    // The first error comes from getFirstItem, not from indexing deviceErrors.
                    TaxpayerInfo error = deviceMessage.getFirstItem();
                    // A null first item leaves error_code and error_message unset even when the
                    // count is nonzero.
                    if (error != null) {
                        deviceLog.error_code = error.taxId;
                        deviceLog.error_message = error.name;
                    }
                }
                Log.log(4, "Fiskal", deviceLog.toString());
                deviceLog.save();
                Log.log(3, "Fiskal", "saved log");
                return;
            case 3:
                // Fiscalization runs on the calling thread; postToMain then hands the result and
                // this runnable to the main thread inside a DispatchTask.
                BatchResult results = FiscalUtils.fiscalizeInvoiceDays((ArrayList) payload, null);
                ((UiTaskRunner) data).postToMain(new DispatchTask(20, this, results));
                return;
            case 4:
                try {
                    ((InventoryReport) payload).print((ReportBuilder) data);
                } catch (AppException e) {
                    Log.errorWithException("TableActivity", "Error printing table order", e);
                    ((TableActivity) context).runOnUiThread(new ErrorRunnable(e, 0));
                }
                // The one-second pause runs after success and failure alike, so printing stays
                // true for at least a second. Clearing it last is what lets the activity start
                // another print.
                SystemClock.sleep(1000);
                ((TableActivity) context).printing = false;
                return;
            case 5:
                CloudJsonException postDispatchError = (CloudJsonException) payload;
                BackgroundTask backgroundTask = (BackgroundTask) context;
                JournalCloseActivity journalCloseActivity = (JournalCloseActivity) backgroundTask.target;
                // Results for a stale request are dropped. If the activity is finishing or
                // destroyed, or the task's port differs from reportRequestCounter, nothing is
                // shown. For example, with the counter at 3 a task with port 2 is ignored.
                if (!journalCloseActivity.isFinishing() && !journalCloseActivity.isDestroyed() && backgroundTask.port == journalCloseActivity.reportRequestCounter) {
                    // A non-null error wins, and the preview is left untouched; otherwise data
                    // holds the report text.
                    if (postDispatchError != null) {
                        Log.errorWithException("JournalCloseActivity", "Error creating journal report", postDispatchError);
                        ViewUtil.showShortToastMessage(postDispatchError.getMessage());
                    } else {
                        TextView textView = (TextView) journalCloseActivity.findViewById(R.id.print_preview);
                        if (textView != null) {
                            textView.setMovementMethod(new ScrollingMovementMethod());
                            textView.setTypeface(Typeface.MONOSPACE);
                            textView.setText((String) data);
                        }
                    }
                }
                return;
            case 6:
                // Modes 6, 7 and the default follow the same steps and differ only in the log tag,
                // the activity cast and the ErrorMessageTask mode. Blank text skips printing
                // entirely, and data is passed to the ReportBuilder constructor.
                String pdfResult = (String) payload;
                if (!FormatUtils.isBlank(pdfResult)) {
                    ReportBuilder reportBuilder = new ReportBuilder((String) data);
                    reportBuilder.buffer.append(pdfResult);
                    androidx.emoji2.text.PrinterDriver textPrinter = new androidx.emoji2.text.PrinterDriver(12);
                    try {
                        textPrinter.print(reportBuilder, 1);
                    } catch (PdfException e) {
                        Log.errorWithException("JournalCloseActivity", "Error printing journal", e);
                        ((JournalCloseActivity) context).runOnUiThread(new ErrorMessageTask(e, 0));
                    }
                }
                return;
            case 7:
                String reportResult = (String) payload;
                if (!FormatUtils.isBlank(reportResult)) {
                    ReportBuilder reportBuilder = new ReportBuilder((String) data);
                    reportBuilder.buffer.append(reportResult);
                    androidx.emoji2.text.PrinterDriver textPrinter = new androidx.emoji2.text.PrinterDriver(12);
                    try {
                        textPrinter.print(reportBuilder, 1);
                    } catch (PdfException e) {
                        Log.errorWithException("ReportsPXZ Reports", "Error printing report", e);
                        ((ReportsPXZActivity) context).runOnUiThread(new ErrorMessageTask(e, 1));
                    }
                }
                return;
            case 8:
                try {
                    ((Printer2) payload).print((ReportBuilder) data);
                } catch (AppException e) {
                    Log.errorWithException("InventoryDetailController", "Error printing inventory", e);
                    ((InventoryDetailActivity) context).runOnUiThread(new ErrorRunnable(e, 1));
                }
                SystemClock.sleep(1000);
                ((InventoryDetailActivity) context).printing = false;
                return;
            case 9:
                Integer logPurgeCount = (Integer) data;
                FiscalSettingsPanel fiscalSettingsPanel = (FiscalSettingsPanel) ((DelayedRunnable) context).owner;
                androidx.fragment.app.DialogFragment progressDialog = (androidx.fragment.app.DialogFragment) fiscalSettingsPanel.host.getParentFragmentManager().findFragmentByTag("tag_me_fiskal_log_purge_progress");
                // The progress dialog may already be gone, hence the null check;
                // dismissAllowingStateLoss avoids the IllegalStateException that dismiss throws
                // after the fragment state is saved.
                if (progressDialog != null) {
                    progressDialog.dismissAllowingStateLoss();
                }
                CloudJsonException dispatchError = (CloudJsonException) payload;
                // Exactly one toast is shown. An error wins; a count of 5 shows the success text
                // with 5; a null or zero count shows the "none" message.
                if (dispatchError != null) {
                    ViewUtil.showShortToastMessage(dispatchError.getMessage());
                } else if (logPurgeCount != null && logPurgeCount.intValue() > 0) {
                    ViewUtil.showShortToastText(fiscalSettingsPanel.getLocalizedString(R.string.toast_me_fiskal_log_purge_success, logPurgeCount));
                } else {
                    ViewUtil.showShortToast(R.string.toast_me_fiskal_log_purge_none);
                }
                View rootView = fiscalSettingsPanel.rootView;
                // The summary is reloaded only while the panel's root view exists.
                if (rootView != null) {
                    fiscalSettingsPanel.loadLogPurgeSummary(rootView);
                }
                return;
            default:
                String reportText = (String) payload;
                if (!FormatUtils.isBlank(reportText)) {
                    ReportBuilder reportBuilder = new ReportBuilder((String) data);
                    reportBuilder.buffer.append(reportText);
                    androidx.emoji2.text.PrinterDriver textPrinter = new androidx.emoji2.text.PrinterDriver(12);
                    try {
                        textPrinter.print(reportBuilder, 1);
                    } catch (PdfException e) {
                        Log.errorWithException("ReportActivity", "Error printing reoirt", e);
                        ((ReportActivity) context).runOnUiThread(new ErrorMessageTask(e, 3));
                    }
                }
        }
    }

    /**
     * Sets mode 8, with the activity as context, the printer as payload and the builder as data.
     */
    public UiTaskRunnable(InventoryDetailActivity inventoryDetailActivity, Printer2 printer, ReportBuilder reportBuilder) {
        mode = 8;
        context = inventoryDetailActivity;
        payload = (BaseReportPrinter) printer;
        data = reportBuilder;
    }

    /**
     * Arguments come in the order payload, data, context, unlike the five-argument form.
     */
    public UiTaskRunnable(Object payload, Object data, Object context, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.data = data;
        this.context = context;
    }
    /**
     * Takes context first, then payload and data; the boolean is not stored, and both forms fill
     * the same four fields.
     */
    public UiTaskRunnable(Object context, Object payload, Object data, int mode, boolean contextFirst) {
        this.mode = mode;
        this.context = context;
        this.payload = payload;
        this.data = data;
    }

}
