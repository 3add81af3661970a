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

/**
 * One runnable with a fixed mode. The meaning of context, payload and data depends on the mode,
 * and the constructor chosen decides which argument lands in which field.
 */
public final class UiTaskRunnable implements Runnable {
    public Object context;
    public Object payload;
    public Object data;
    public final int mode;

    /**
     * Mode 0 fields are not set here. They must be assigned before run, or the casts below fail.
     */
    public UiTaskRunnable() {
        mode = 0;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Object nullable;
                try {
                    nullable = ((Callable) payload).call();
                } catch (Exception e) {
                    // Any exception from call() is turned into null, so the consumer cannot tell a
                    // failure from a null result.
                    nullable = null;
                }
                Consumer consumer = (Consumer) data;
                ((Handler) context).post(new DispatchTask(18, consumer, nullable, false));
                return;
            case 1:
                FiscalMessage message = (FiscalMessage) data;
                FiskalLog log = new FiskalLog();
                ChangeRequest dispatcher = (ChangeRequest) payload;
                boolean isInvoice = dispatcher.payload instanceof InvoiceData;
                // "R" marks a request carrying InvoiceData. Every other request type is logged as "P".
                log.request_type = isInvoice ? "R" : "P";
                log.request = message.note;
                log.response = message.reference;
                log.request_ref = ((MessageHeader) dispatcher.header).messageId;
                log.request_uts = ((MessageHeader) dispatcher.header).dateTime;
                log.response_ref = ((MessageHeader) message.header).messageId;
                log.response_uts = ((MessageHeader) message.header).dateTime;
                // context must hold the invoice id as a Long (null allowed); any other type throws
                // ClassCastException.
                log.invoice_id = (Long) context;
                if (isInvoice) {
                    log.zki = ((InvoiceData) dispatcher.payload).currency;
                } else {
                    log.zki = null;
                }
                if (message instanceof InvoiceResponse) {
                    log.jir = ((InvoiceResponse) message).jir;
                } else {
                    log.jir = null;
                }
                ItemSurcharge[] errors = (ItemSurcharge[]) message.items;
                // A null error array logs count 0. Only the first error's code and message are
                // kept, and an empty array logs count 0 with no code.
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
                Log.log(4, "Fiskal", log.toString());
                log.save();
                Log.log(3, "Fiskal", "saved log");
                return;
            case 2:
                FiscalMessage message2 = (FiscalMessage) data;
                FiskalLog log2 = new FiskalLog();
                ResponseWrapper dispatcher2 = (ResponseWrapper) payload;
                // Mode 2 always logs the request as an invoice ("R").
                log2.request_type = "R";
                log2.request = message2.note;
                log2.response = message2.reference;
                log2.request_ref = ((MessageHeader) dispatcher2.header).messageId;
                log2.request_uts = ((MessageHeader) dispatcher2.header).dateTime;
                log2.response_ref = ((MessageHeader) message2.header).messageId;
                log2.response_uts = ((MessageHeader) message2.header).dateTime;
                log2.invoice_id = (Long) context;
                log2.zki = ((app.device2.InvoiceRequest2) dispatcher2.payload).deviceId;
                if (message2 instanceof app.device2.InvoiceResponse) {
                    log2.jir = ((app.device2.InvoiceResponse) message2).jir;
                } else {
                    log2.jir = null;
                }
                TaxpayerInfo[] errors2 = (TaxpayerInfo[]) message2.items;
                if (errors2 == null) {
                    log2.error_count = 0;
                } else {
                    log2.error_count = errors2.length;
                    // The first error comes from getFirstItem, not from indexing errors2.
                    TaxpayerInfo error2 = message2.getFirstItem();
                    if (error2 != null) {
                        log2.error_code = error2.taxId;
                        log2.error_message = error2.name;
                    }
                }
                Log.log(4, "Fiskal", log2.toString());
                log2.save();
                Log.log(3, "Fiskal", "saved log");
                return;
            case 3:
                BatchResult results = FiscalUtils.fiscalizeInvoiceDays((ArrayList) payload, null);
                ((UiTaskRunner) data).postToMain(new DispatchTask(20, this, results));
                return;
            case 4:
                try {
                    ((InventoryReport) payload).print((ReportBuilder) data);
                } catch (AppException e2) {
                    Log.errorWithException("TableActivity", "Error printing table order", e2);
                    ((TableActivity) context).runOnUiThread(new ErrorRunnable(e2, 0));
                }
                // The pause runs whether or not printing failed. printing stays true until it
                // ends.
                SystemClock.sleep(1000);
                ((TableActivity) context).printing = false;
                return;
            case 5:
                CloudJsonException postDispatchError = (CloudJsonException) payload;
                BackgroundTask backgroundTask = (BackgroundTask) context;
                JournalCloseActivity journalCloseActivity = (JournalCloseActivity) backgroundTask.target;
                // Results are shown only while the activity is alive and the task's port still
                // equals reportRequestCounter. Output from an earlier request is dropped.
                if (!journalCloseActivity.isFinishing() && !journalCloseActivity.isDestroyed() && backgroundTask.port == journalCloseActivity.reportRequestCounter) {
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
                String pdfResult = (String) payload;
                // Blank text prints nothing and reports nothing.
                if (!FormatUtils.isBlank(pdfResult)) {
                    ReportBuilder reportBuilder = new ReportBuilder((String) data);
                    reportBuilder.buffer.append(pdfResult);
                    androidx.emoji2.text.PrinterDriver textPrinter = new androidx.emoji2.text.PrinterDriver(12);
                    try {
                        textPrinter.print(reportBuilder, 1);
                    } catch (PdfException e4) {
                        Log.errorWithException("JournalCloseActivity", "Error printing journal", e4);
                        ((JournalCloseActivity) context).runOnUiThread(new ErrorMessageTask(e4, 0));
                    }
                }
                return;
            case 7:
                String reportResult = (String) payload;
                if (!FormatUtils.isBlank(reportResult)) {
                    ReportBuilder reportBuilder2 = new ReportBuilder((String) data);
                    reportBuilder2.buffer.append(reportResult);
                    androidx.emoji2.text.PrinterDriver textPrinter2 = new androidx.emoji2.text.PrinterDriver(12);
                    try {
                        textPrinter2.print(reportBuilder2, 1);
                    } catch (PdfException e6) {
                        Log.errorWithException("ReportsPXZ Reports", "Error printing report", e6);
                        ((ReportsPXZActivity) context).runOnUiThread(new ErrorMessageTask(e6, 1));
                    }
                }
                return;
            case 8:
                try {
                    ((Printer2) payload).print((ReportBuilder) data);
                } catch (AppException e7) {
                    Log.errorWithException("InventoryDetailController", "Error printing inventory", e7);
                    ((InventoryDetailActivity) context).runOnUiThread(new ErrorRunnable(e7, 1));
                }
                // Same order as mode 4: pause, then clear the printing flag, even after an error.
                SystemClock.sleep(1000);
                ((InventoryDetailActivity) context).printing = false;
                return;
            case 9:
                Integer logPurgeCount = (Integer) data;
                FiscalSettingsPanel fiscalSettingsPanel = (FiscalSettingsPanel) ((DelayedRunnable) context).owner;
                // The progress dialog is looked up by tag and may already be gone, so the null
                // check is needed.
                androidx.fragment.app.DialogFragment progressDialog = (androidx.fragment.app.DialogFragment) fiscalSettingsPanel.host.getParentFragmentManager().findFragmentByTag("tag_me_fiskal_log_purge_progress");
                if (progressDialog != null) {
                    progressDialog.dismissAllowingStateLoss();
                }
                CloudJsonException dispatchError = (CloudJsonException) payload;
                // An error takes precedence. A null or zero purge count shows the "none" toast.
                if (dispatchError != null) {
                    ViewUtil.showShortToastMessage(dispatchError.getMessage());
                } else if (logPurgeCount != null && logPurgeCount.intValue() > 0) {
                    ViewUtil.showShortToastText(fiscalSettingsPanel.getLocalizedString(R.string.toast_me_fiskal_log_purge_success, logPurgeCount));
                } else {
                    ViewUtil.showShortToast(R.string.toast_me_fiskal_log_purge_none);
                }
                View rootView = fiscalSettingsPanel.rootView;
                // The purge summary is reloaded only while the panel still has a root view.
                if (rootView != null) {
                    fiscalSettingsPanel.loadLogPurgeSummary(rootView);
                }
                return;
            default:
                String reportText = (String) payload;
                // Blank text prints nothing.
                if (!FormatUtils.isBlank(reportText)) {
                    ReportBuilder reportBuilder3 = new ReportBuilder((String) data);
                    reportBuilder3.buffer.append(reportText);
                    androidx.emoji2.text.PrinterDriver textPrinter3 = new androidx.emoji2.text.PrinterDriver(12);
                    try {
                        textPrinter3.print(reportBuilder3, 1);
                    } catch (PdfException e8) {
                        Log.errorWithException("ReportActivity", "Error printing reoirt", e8);
                        ((ReportActivity) context).runOnUiThread(new ErrorMessageTask(e8, 3));
                    }
                }
        }
    }

    /**
     * Fixes mode 8 and fills the fields as case 8 expects.
     */
    public UiTaskRunnable(InventoryDetailActivity inventoryDetailActivity, Printer2 printer2, ReportBuilder reportBuilder) {
        mode = 8;
        context = inventoryDetailActivity;
        payload = (BaseReportPrinter) printer2;
        data = reportBuilder;
    }

    /**
     * Argument order here is payload, data, context.
     */
    public UiTaskRunnable(Object obj, Object obj2, Object obj3, int i) {
        mode = i;
        payload = obj;
        data = obj2;
        context = obj3;
    }
    /**
     * Argument order here is context, payload, data. The boolean only selects this overload; its
     * value is never read.
     */
    public UiTaskRunnable(Object obj, Object obj2, Object obj3, int i, boolean h) {
        mode = i;
        context = obj;
        payload = obj2;
        data = obj3;
    }

}
