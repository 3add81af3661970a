/*
 * Carries results from background work back to the activities, fragments and listeners that asked
 * for them. An integer kind chooses one branch of run, which casts target to the task or listener
 * holding the owner and casts data to that branch's result type. Most branches first compare the
 * task's request number with the owner's current counter and check that the owner is not finishing
 * or destroyed, so stale results are dropped. Surviving results refresh lists through diff
 * helpers, show toasts or dialogs, start preview or viewer activities, launch pickers, or post a
 * queued event on an EventBus.
 */
package app.tasks;

import androidx.appcompat.app.ActionBar;

import app.background.BackupJob;
import app.background.BackupListResult;
import app.background.BackupSettingsFragment;
import app.background.BackupTask;
import app.background.BackupWorkerFragment;
import app.background.MonetaConfigFragment;
import app.bill.InvoiceSaveTask;
import app.bill.BillFilter;
import app.bill.layout.PrintHelper;
import app.billing.InvoiceCalculator;
import app.bluetooth.PrinterCommands;
import app.config.ConfigStore;
import app.core.AppException;
import app.crypto.FiscalException;
import app.dialog.MessageDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.document.scan.BackgroundTask;
import app.document.scan.DispatchingListener;
import app.document.scan.ItemListAdapter;
import app.document.scan.RecordListAdapter;
import org.greenrobot.eventbus.EventBus;
import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;
import app.fiscal3.CloudUtil;
import app.fragments.FenraTorArticlesFragment;
import app.fragments.ProductBrowseFragment;
import app.holder.BatchResult;
import app.holder.DeferredTask;
import app.holder.ErrorReporter;
import app.holder.TypedHolder2;
import app.home.callbacks.ProgressState;
import app.fenrator.FenraTorTask;
import app.order.detail.ExportResult;
import app.order.detail.OrderDeliveryTask;
import app.orders.ConfigurableListAdapter;
import app.orders.InvoiceListAdapter;
import app.print.PrinterSession;
import app.print2.BillPdf;
import app.print2.PdfException;
import app.progress.ProgressRequest;
import app.protocol.DiffHelper;
import app.solver.StringUtil;
import app.util.FormatUtils;
import app.util.ViewUtil;
import app.warehouse.WarehouseFilter;
import app.warehouse.WarehouseLoadTask;
import fiscal.rs.RsPrinterAdapter;
import journal.ErrorMessageTask;
import journal.PosTerminalCheckDialog;
import licensing.SecurityArea;
import payment.protocol.ResponseCode;
import report.BaseReportPrinter;
import report.InvoiceReport3;
import report.ReportBuilder;
import terminal.ReversalMessage;
import terminal.TransactionResponse;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItemLink;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.PrintPreviewActivity;
import eu.ralsaren.pantheonra.view.bill.BillActivity;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.fenrator.FenraTorActivity;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.journal.JournalOpenActivity;
import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;
import eu.ralsaren.pantheonra.view.order.orderinvoice.OrderInvoiceActivity;
import eu.ralsaren.pantheonra.view.order.orders.OrderActivity;
import eu.ralsaren.pantheonra.view.warehouse.WarehouseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import si.a1.blagajna.R;

/**
 * Holds one kind, target and data triple. The runtime types of target and data depend only on
 * kind, so a pair that does not match its kind throws ClassCastException when run executes.
 */
public final class ResultDispatcher implements Runnable {
    /**
     * Picks the branch in run. Values 0 through 28 have their own cases, and any other value falls
     * to the default branch, which handles a payment type list.
     */
    public final int kind;
    /**
     * The object that asked for the work, usually a task that holds the owning activity or
     * fragment together with the request number it was issued under.
     */
    public final Object target;
    /**
     * The result for the chosen kind. Several kinds treat null as meaningful: a null Date, Order,
     * Exception or error string each takes its own path in run.
     */
    public final Object data;

    /**
     * Builds the queued-event drainer for kind 2. It pairs the bus with a new holder that case 2
     * takes events from in first-out order.
     */
    public ResultDispatcher(EventBus bus) {
        kind = 2;
        target = bus;
        data = new TypedHolder2(24, false);
    }

    /**
     * Stores the three values as given, with no checks. Callers must pass target and data of the
     * types the matching case casts to.
     */
    public ResultDispatcher(int kind, Object target, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void run() {
        // Each case returns on its own, so no branch falls through to the next.
        switch (kind) {
            case 0: {
                ButtonClickListener listener = (ButtonClickListener) target;
                // The disabled flag is checked before the enabled flag, so a disabled listener
                // ignores the click even when enabled is also set.
                if (listener.disabled) {
                    return;
                }
                // Only the first element reaches the callback. An empty array would throw
                // ArrayIndexOutOfBoundsException, but only once enabled is true.
                String[] data = (String[]) this.data;
                if (listener.enabled) {
                    listener.callback.onClick(data[0]);
                }
                return;
            }
            case 1: {
                FenraTorTask transferTask = (FenraTorTask) target;
                FenraTorActivity fenraTorActivity = (FenraTorActivity) transferTask.target;
                // The task's state must equal the activity's current requestCounter. After a newer
                // request raises the counter, results from older tasks are discarded here.
                if (transferTask.state != fenraTorActivity.requestCounter || fenraTorActivity.isFinishing() || fenraTorActivity.isDestroyed()) {
                    return;
                }
                TypedHolder2 result = (TypedHolder2) data;
                CloudJsonException error = (CloudJsonException) result.secondary;
                // Any cloud error closes the activity after the toast, so no half-initialised
                // issue slip screen is left open.
                if (error != null) {
                    Log.d("FenraTorActivity", "Error creating new internal issue slip", error);
                    ViewUtil.showShortToastResource(R.string.toast_error_creating_internal_issue_slip);
                    fenraTorActivity.finish();
                    return;
                }
                Invoice invoice = (Invoice) result.primary;
                // The invoice is stored before the checks below, so the activity holds whatever
                // came back, null included.
                fenraTorActivity.invoice = invoice;
                // Only an invoice that exists and is not paid keeps the activity open. A null or
                // already paid invoice reaches the finish call below.
                if (invoice != null && !invoice.is_paid) {
                    if (transferTask.scheduled) {
                        // The tag lookup keeps a repeated result from adding a second articles
                        // fragment to container1.
                        if (fenraTorActivity.getSupportFragmentManager().findFragmentByTag("tagArticlesFragment") == null) {
                            FragmentManager supportFragmentManager = fenraTorActivity.getSupportFragmentManager();
                            supportFragmentManager.getClass();
                            androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                            transaction.add(R.id.container1, new FenraTorArticlesFragment(), "tagArticlesFragment");
                            transaction.commit();
                        }
                        // The product browser is added only in the two-pane layout, as the second
                        // container, and again only if no fragment with its tag exists yet.
                        if (fenraTorActivity.twoPane && fenraTorActivity.getSupportFragmentManager().findFragmentByTag("tagProductBrowseFragment") == null) {
                            FragmentManager supportFragmentManager = fenraTorActivity.getSupportFragmentManager();
                            supportFragmentManager.getClass();
                            androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                            Fragment fragment = new ProductBrowseFragment();
                            Bundle bundle = new Bundle();
                            // The browser receives product_type 1 through its argument bundle,
                            // which it can read once created.
                            bundle.putInt("product_type", 1);
                            fragment.setArguments(bundle);
                            transaction.add(R.id.container2, fragment, "tagProductBrowseFragment");
                            transaction.commit();
                        }
                    }
                    return;
                }
                fenraTorActivity.finish();
                return;
            }
            case 2: {
                TypedHolder2 pendingPosts = (TypedHolder2) this.data;
                // removeFirst hands back the oldest queued event. A null return means nothing was
                // queued, which is reported through ErrorReporter.fail instead of being posted.
                Object event = pendingPosts.removeFirst();
                if (event != null) {
                    EventBus eventBus = (EventBus) this.target;
                    eventBus.post(event);
                } else {
                    ErrorReporter.fail("No pending post available");
                }
                return;
            }
            case 3: {
                PrinterSession result = (PrinterSession) this.data;

                WarehouseLoadTask warehouseLoadTask = (WarehouseLoadTask) target;
                WarehouseActivity warehouseActivity = warehouseLoadTask.activity;

                // Load results are checked against loadSeq. Any later load request makes this
                // result stale.
                if (warehouseLoadTask.position != warehouseActivity.loadSeq || warehouseActivity.isFinishing() || warehouseActivity.isDestroyed()) {
                    return;
                }
                // The error sits in the tertiary slot. Returning here leaves the earlier items and
                // total on screen unchanged.
                Exception exception = (Exception) result.tertiary;
                if (exception != null) {
                    Log.d("WarehouseActivity", "Error loading warehouse items", exception);
                    ViewUtil.showShortToastResource(R.string.toast_error_printing_warehouse);
                    return;
                }
                // pager keeps the report that feeds the total below. It is replaced even when the
                // new report is null.
                warehouseActivity.pager = (InvoiceReport3) result.secondary;
                warehouseActivity.items.clear();
                // The activity's item list is cleared and then refilled, so this load replaces the
                // previous rows instead of appending to them.
                warehouseActivity.items.addAll((ArrayList) result.primary);
                ItemListAdapter itemListAdapter = warehouseActivity.stockAdapter;
                List newItems = itemListAdapter.source;

                // The adapter's current items are diffed against its source list, so the adapter
                // receives fine-grained change notifications instead of a full refresh.
                DiffHelper.dispatchUpdates(itemListAdapter, itemListAdapter.items, newItems, new CloudUtil(19));
                View totalView = (TextView) warehouseActivity.findViewById(R.id.total);
                InvoiceReport3 invoiceReport3 = warehouseActivity.pager;
                MoneyAmount sum = MoneyAmount.ZERO;
                // A null report yields an empty list, which leaves the sum at ZERO.
                ArrayList<report.ItemRow> items = invoiceReport3 != null ? invoiceReport3.items : new ArrayList<report.ItemRow>();
                // The total is the sum over all lines of quantity times price. Lines of 2 ×
                // 10.00 and 1 × 5.00 give 25.00.
                for (report.ItemRow itemRow : items) {
                    sum = sum.add(itemRow.quantity.multiply(itemRow.price));
                }

                // Without a report the total still shows formatted ZERO, as long as the total view
                // exists.
                if (warehouseActivity.pager == null || sum == null || totalView == null) {
                    if (totalView != null) {
                        // View.findViewById returns the view itself when the id matches, so this
                        // lookup returns totalView as a TextView.
                        TextView textView = (TextView) totalView.findViewById(totalView.getId());
                        MoneyAmount zero = MoneyAmount.ZERO;
                        textView.setText(zero != null ? FormatUtils.formatMoneyWithCurrency(zero) : "");
                        return;
                    }
                    return;
                }
                TextView total = (TextView) totalView.findViewById(totalView.getId());
                total.setText(FormatUtils.formatMoneyWithCurrency(sum));
                return;
            }
            case 4: {
                TypedHolder2 result = (TypedHolder2) this.data;

                WarehouseLoadTask warehouseLoadTask = (WarehouseLoadTask) target;
                WarehouseActivity warehouseActivity = warehouseLoadTask.activity;

                // Print results are checked against searchSeq, a counter kept separately from the
                // one used for loading.
                if (warehouseLoadTask.position != warehouseActivity.searchSeq || warehouseActivity.isFinishing() || warehouseActivity.isDestroyed()) {
                    return;
                }
                CloudJsonException cloudJsonException = (CloudJsonException) result.secondary;
                if (cloudJsonException != null) {
                    Log.d("WarehouseActivity", "Error printing warehouse", cloudJsonException);
                    ViewUtil.showShortToastResource(R.string.toast_error_printing_warehouse);
                } else {
                    // The static report buffer is cleared and then filled with the printed text.
                    // Only after that is the preview activity started, so the preview sees the new
                    // text and none left over from earlier.
                    StringBuffer stringBuffer = BaseReportPrinter.buffer;
                    stringBuffer.setLength(0);
                    stringBuffer.append((String) result.primary);
                    warehouseActivity.startActivity(new Intent(warehouseActivity, PrintPreviewActivity.class));
                }
                return;
            }
            case 5: {
                long j;
                ProgressState progressState = (ProgressState) this.target;
                JournalCloseActivity journalCloseActivity = (JournalCloseActivity) progressState.owner;

                // The finishing and destroyed checks run before the request comparison, so a
                // closing activity never takes this result.
                if (journalCloseActivity.isFinishing() || journalCloseActivity.isDestroyed() || progressState.requestId != journalCloseActivity.fiscalRequestCounter) {
                    return;
                }
                // The stored date drives the dialogs below. A null date shows nothing.
                journalCloseActivity.date = (Date) this.data;
                if (journalCloseActivity.date != null) {
                    // The difference is in whole days, and integer division truncates toward zero.
                    // A date 12 hours away gives 0 and counts as expired. 10 days away gives 10
                    // and shows the warning with the date. 45 days away shows nothing.
                    j = (journalCloseActivity.date.getTime() - System.currentTimeMillis()) / 86400000L;
                    if (j <= 0) {
                        // Both dialogs use the same tag, tag_dialog_certificate.
                        MessageDialogFragment.newInstance(journalCloseActivity.getString(R.string.title_obvimex), journalCloseActivity.getString(R.string.message_certificate_expired)).show(journalCloseActivity.getSupportFragmentManager(), "tag_dialog_certificate");
                        return;
                    } else if (j <= 30) {
                        // The warning puts the date, formatted as day, month and year with dots,
                        // between the two message parts.
                        String format = new SimpleDateFormat("dd.MM.yyyy.", Locale.getDefault()).format(journalCloseActivity.date);
                        String message = journalCloseActivity.getString(R.string.message_certificate_expires) + " " + format + " " + journalCloseActivity.getString(R.string.message_certificate_expires2);
                        MessageDialogFragment.newInstance(journalCloseActivity.getString(R.string.title_obvimex), message).show(journalCloseActivity.getSupportFragmentManager(), "tag_dialog_certificate");
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }
            case 6: {
                RsPrinterAdapter rsPrinterAdapter = (RsPrinterAdapter) this.target;
                // The adapter's delegate is a DeferredTask whose target is the journal-open
                // activity. No request or lifecycle check is made before the text is handed over.
                DeferredTask deferredTask = (DeferredTask) rsPrinterAdapter.delegate;

                ((JournalOpenActivity) deferredTask.getTarget()).onTextEntered((String) this.data);
                return;
            }
            case 7: {
                JournalOpenActivity journalOpenActivity = (JournalOpenActivity) ((DeferredTask) target).getTarget();
                BatchResult batchResult = (BatchResult) data;
                // The progress dialog is dismissed before the isActive check, so it does not stay
                // on screen when the activity is no longer active.
                androidx.fragment.app.DialogFragment progressDialog = journalOpenActivity.getProgressDialog(false);

                if (progressDialog != null) {
                    try {
                        // dismissAllowingStateLoss avoids the exception a plain dismiss throws
                        // after the state has been saved. Any other exception is logged and
                        // ignored.
                        progressDialog.dismissAllowingStateLoss();
                    } catch (Exception e) {
                        Log.i("JournalOpenActivity", "Progress dialog dismiss skipped", e);
                    }
                }
                if (!journalOpenActivity.isActive()) {
                    return;
                }
                AppException appException = (AppException) batchResult.firstError;
                // The first error only produces a toast. The cash deposit below is still
                // submitted, as the log text says.
                if (appException != null) {
                    Log.d("JournalOpenActivity", "Backlog obvimex failed; still creating today's INITIAL", appException);
                    ViewUtil.showShortToastMessage(appException.getLocalizedMessage());
                }
                journalOpenActivity.submitCashDeposit();
                return;
            }
            case 8: {
                TransactionResponse transactionResponse = (TransactionResponse) this.data;
                PosTerminalCheckDialog posTerminalCheckDialog = (PosTerminalCheckDialog) this.target;
                JournalCloseActivity journalCloseActivity = (JournalCloseActivity) posTerminalCheckDialog.getActivity();

                // The dialog's activity can be null once the dialog is detached. Results that
                // arrive while the activity is detached or not resumed are dropped without any
                // message.
                if (journalCloseActivity != null && journalCloseActivity.resumed) {
                    ResponseCode responseCode = transactionResponse.status;

                    // Either accepted code closes the register. Any other code asks the user, with
                    // the response's reference number in the text, whether to continue. The answer
                    // arrives through the YESNO_CLOSE dialog.
                    if (responseCode == ResponseCode.ACCEPTED_WITH_AUTHORIZATION || responseCode == ResponseCode.ACCEPTED_WITHOUT_AUTHORIZATION) {
                        journalCloseActivity.closeRegister();
                    } else {
                        String message = "Error making POS settlement: " + transactionResponse.referenceNumber + " \nContinue anyway?";
                        YesNoDialogFragment.newInstance(null, message).show(journalCloseActivity.getSupportFragmentManager(), "YESNO_CLOSE");
                    }

                    return;
                }
                return;
            }
            case 9: {
                ReversalMessage reversalMessage = (ReversalMessage) this.data;
                PosTerminalCheckDialog posTerminalCheckDialog = (PosTerminalCheckDialog) this.target;
                // This branch needs the check dialog to still be attached, because the activity it
                // returns is used without a null check.
                JournalCloseActivity journalCloseActivity = (JournalCloseActivity) posTerminalCheckDialog.getActivity();

                String message = "Error making POS settlement: " + reversalMessage.payload + " \nContinue anyway?";
                journalCloseActivity.getClass();
                String yesnoClose = "YESNO_CLOSE";

                YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(null, message);
                FragmentManager supportFragmentManager = journalCloseActivity.getSupportFragmentManager();
                yesNoDialogFragment.show(supportFragmentManager, yesnoClose);
                // The check dialog is dismissed only after the yes/no dialog has been shown, so
                // the activity's fragment manager was still reachable through it.
                posTerminalCheckDialog.dismiss();
                return;
            }
            case 10: {
                String text = (String) this.data;
                // Blank text is not printed at all.
                if (!FormatUtils.isBlank(text)) {
                    androidx.emoji2.text.PrinterDriver printerDriver = new androidx.emoji2.text.PrinterDriver(12);
                    try {
                        // Printing runs on the thread that runs this case. A successful print
                        // returns with no feedback.
                        printerDriver.printText(text);
                        return;
                    } catch (PdfException e) {
                        Log.d("PrintPreviewActivity", "Error printing from preview", e);
                        ((PrintPreviewActivity) this.target).runOnUiThread(new ErrorMessageTask(e, 2));
                        return;
                    }
                }
                return;
            }
            case 11: {
                WarehouseFilter warehouseFilter = (WarehouseFilter) this.data;
                OrderDeliveryTask orderDeliveryTask = (OrderDeliveryTask) this.target;
                OrderDetailActivity orderDetailActivity = orderDeliveryTask.activity;
                // The result counts only if its extra equals deliveryRequestCount and the activity
                // is still alive. Otherwise it is ignored.
                if (orderDeliveryTask.extra == orderDetailActivity.deliveryRequestCount) {
                    if (orderDetailActivity.isFinishing() || orderDetailActivity.isDestroyed()) {
                        return;
                    }
                    // The delivery progress dialog is closed before any outcome is shown, whether
                    // error or success.
                    androidx.fragment.app.DialogFragment progressDialog = (androidx.fragment.app.DialogFragment) orderDetailActivity.getSupportFragmentManager().findFragmentByTag("order_delivery_progress");

                    if (progressDialog != null) {
                        progressDialog.dismissAllowingStateLoss();
                    }

                    // In this case nameFilter carries an error message. A non-null value stops
                    // processing after the toast, so the order is not reloaded.
                    String errorMessage = warehouseFilter.nameFilter;
                    if (errorMessage != null) {
                        ViewUtil.showShortToastMessage(errorMessage);
                        return;
                    }

                    // The order is read again by id, and the options menu and view are rebuilt, so
                    // the screen shows the order as it is after delivery.
                    orderDetailActivity.order = Order.get(orderDeliveryTask.orderId.longValue());
                    orderDetailActivity.invalidateOptionsMenu();
                    orderDetailActivity.refreshView();

                    Long categoryId = warehouseFilter.categoryId;
                    // categoryId holds an invoice id here. When it is set, that invoice is opened
                    // from the order screen.
                    if (categoryId != null) {
                        try {
                            RsPrinterAdapter rsPrinterAdapter = new RsPrinterAdapter(Invoice.get(categoryId.longValue()), 13);
                            rsPrinterAdapter.openInvoice(orderDetailActivity);
                        } catch (CloudJsonException e) {
                            ViewUtil.showShortToastMessage(e.getLocalizedMessage());
                        }
                    }
                    return;
                }
                return;
            }
            case 12: {
                // result of preparing an order for PDF preview or printing
                StringBuffer stringBuffer = BaseReportPrinter.buffer;
                OrderDeliveryTask orderDeliveryTask = (OrderDeliveryTask) target;
                OrderDetailActivity orderDetailActivity = orderDeliveryTask.activity;
                // extra is checked against the PDF counter when partial is true and against the
                // print counter otherwise, so PDF and print requests go stale independently of
                // each other.
                int extra = orderDeliveryTask.extra;
                if ((orderDeliveryTask.partial ? extra == orderDetailActivity.pdfRequestCount : extra == orderDetailActivity.printRequestCount) && !orderDetailActivity.isFinishing() && !orderDetailActivity.isDestroyed()) {
                    ExportResult result = (ExportResult) data;
                    // A refused export shows the permission message. Only the print path clears
                    // exportPending here.
                    if (!result.allowed) {
                        ViewUtil.showShortToastResource(R.string.label_gdpr_permission);
                        orderDeliveryTask = (OrderDeliveryTask) this.target;

                        if (!orderDeliveryTask.partial) {
                            orderDeliveryTask.activity.exportPending = false;
                        }
                        return;
                    }
                    orderDeliveryTask = (OrderDeliveryTask) target;
                    boolean partial = orderDeliveryTask.partial;
                    OrderDetailActivity previewActivity = orderDeliveryTask.activity;
                    // The PDF path checks the load error first, then the signing error, then tries
                    // a text preview, and finally falls back to opening the receipt PDF. It never
                    // clears exportPending.
                    if (partial) {
                        if (result.loadError != null) {
                            Log.d("OrderDetailController", "Error preparing order", result.loadError);
                            ViewUtil.showShortToastResource(R.string.error_print_prepare);
                            return;
                        }
                        Throwable throwable = result.signError;

                        if (throwable != null) {
                            ViewUtil.showShortToastMessage(throwable.getMessage());
                            return;
                        }
                        // The preview starts only when the result is done, has a document and has
                        // a ReportBuilder. If any of these is missing, control drops to the
                        // receipt PDF below.
                        if (result.done && result.document != null) {
                            ReportBuilder reportBuilder = result.fileInfo;
                            if (reportBuilder != null) {
                                // logBuffer runs before the buffer is copied into the shared
                                // static buffer that the preview activity is started after.
                                reportBuilder.logBuffer();
                                stringBuffer.setLength(0);
                                stringBuffer.append(reportBuilder.buffer.toString());
                                previewActivity.startActivity(new Intent(previewActivity, PrintPreviewActivity.class));
                                return;
                            }
                        }
                        BillPdf receipt = result.receipt;
                        if (receipt != null) {
                            try {
                                // openPdf may throw AppException. Its message is shown, and the
                                // branch then ends as it does on success.
                                receipt.openPdf();
                            } catch (AppException e) {
                                ViewUtil.showShortToastMessage(e.getMessage());
                            }
                        }
                        return;
                    }
                    // The print path reports only the first problem found, in this order: load
                    // error, fiscal error, runtime error. With no error, a finished document with
                    // a builder opens the preview. exportPending is cleared after every outcome.
                    if (result.loadError != null) {
                        Log.d("OrderDetailController", "Error preparing order", result.loadError);
                        ViewUtil.showShortToastResource(R.string.error_print_prepare);
                    } else {
                        // Fiscal errors show their own localized message. Runtime errors show a
                        // generic try-again message.
                        Throwable throwable = result.fiscalError;

                        if (throwable != null) {
                            Log.d("OrderDetailController", "Error printing invoice", throwable);
                            ViewUtil.showShortToastMessage(result.fiscalError.getLocalizedMessage());
                        } else if ((throwable = result.runtimeError) != null) {
                            Log.d("OrderDetailController", "Error printing order", throwable);
                            ViewUtil.showShortToastResource(R.string.error_print_try_again);
                        } else if (result.done && result.document != null) {
                            ReportBuilder reportBuilder = result.fileInfo;
                            if (reportBuilder != null) {
                                reportBuilder.logBuffer();
                                stringBuffer.setLength(0);
                                stringBuffer.append(reportBuilder.buffer.toString());
                                previewActivity.startActivity(new Intent(previewActivity, PrintPreviewActivity.class));
                            }
                        }
                    }

                    ((OrderDeliveryTask) target).activity.exportPending = false;
                    return;
                }
                // Stale or closing results still clear exportPending for print requests, so the
                // flag does not stay set when the result is dropped.
                orderDeliveryTask = (OrderDeliveryTask) this.target;
                if (!orderDeliveryTask.partial) {
                    orderDeliveryTask.activity.exportPending = false;
                }
                return;
            }
            case 13: {
                BackgroundTask backgroundTask = (BackgroundTask) this.target;
                OrderInvoiceActivity orderInvoiceActivity = (OrderInvoiceActivity) backgroundTask.target;

                // port holds the request number this load was issued under. It must still equal
                // requestId.
                if (backgroundTask.port != orderInvoiceActivity.requestId || orderInvoiceActivity.isFinishing() || orderInvoiceActivity.isDestroyed()) {
                    return;
                }
                Order order = (Order) this.data;
                // A missing order closes the screen, since there is nothing to list.
                if (order == null) {
                    orderInvoiceActivity.finish();
                    return;
                }
                orderInvoiceActivity.order = order;
                // A null invoice list is replaced by an empty one, so the adapter below never
                // receives null.
                orderInvoiceActivity.invoices = OrderItemLink.getInvoicesByOrderId(order.id);
                if (orderInvoiceActivity.invoices == null) {
                    orderInvoiceActivity.invoices = new ArrayList();
                }

                ActionBar supportActionBar = orderInvoiceActivity.getSupportActionBar();
                // The title is set only when an action bar exists and the order has a number.
                if (supportActionBar != null && orderInvoiceActivity.order.getOrderNumber() != null) {
                    String orderNumber = orderInvoiceActivity.order.getOrderNumber().toString();
                    supportActionBar.setTitle(orderNumber);
                }
                // The list view, layout manager and adapter are all created here. Each accepted
                // result therefore replaces the previous adapter and its click listener.
                orderInvoiceActivity.invoicesList = (RecyclerView) orderInvoiceActivity.findViewById(R.id.listViewItems);
                orderInvoiceActivity.invoicesList.setLayoutManager(new LinearLayoutManager(orderInvoiceActivity.invoicesList.getContext()));
                InvoiceListAdapter invoiceListAdapter = new InvoiceListAdapter(orderInvoiceActivity, orderInvoiceActivity.invoices);
                orderInvoiceActivity.adapter = invoiceListAdapter;
                invoiceListAdapter.listener = new DispatchingListener(orderInvoiceActivity, 19);
                orderInvoiceActivity.invoicesList.setAdapter(invoiceListAdapter);
                return;
            }
            case 14: {
                EditText editText = (EditText) this.data;
                // Detaches the watcher, so later edits no longer reach it.
                editText.removeTextChangedListener((android.text.TextWatcher) target);
                return;
            }
            case 15: {
                AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) this.data;
                boolean popupShowing = autoCompleteTextView.isPopupShowing();
                // The dropdown's end icon is checked while its popup is open.
                ((com.google.android.material.internal.CheckableImageButton) ((com.google.android.material.textfield.TextInputLayout) target).findViewById(com.google.android.material.R.id.text_input_end_icon)).setChecked(popupShowing);
                return;
            }
            case 16: {
                AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) this.data;
                // Same as the EditText case above, for an AutoCompleteTextView.
                autoCompleteTextView.removeTextChangedListener((android.text.TextWatcher) target);
                return;
            }
            case 17: {
                EditText editText = (EditText) this.data;
                // Detaches the watcher held as target from this EditText.
                editText.removeTextChangedListener((android.text.TextWatcher) this.target);
                return;
            }
            case 18: {
                PrintHelper printHelper = (PrintHelper) this.data;
                BackgroundTask backgroundTask = (BackgroundTask) this.target;
                BillActivity billActivity = (BillActivity) backgroundTask.target;
                // The bill list uses requestId as its counter. Reports in case 19 use
                // reportRequestId instead.
                if (backgroundTask.port != billActivity.requestId || billActivity.isFinishing() || billActivity.isDestroyed()) {
                    return;
                }
                // A non-null error string in the second slot stops processing, so the rows stay as
                // they were.
                String errorMessage = (String) printHelper.second;
                if (errorMessage != null) {
                    ViewUtil.showShortToastMessage(errorMessage);
                    return;
                }
                // Offset 0 means the first page, which replaces all rows. Any later offset appends
                // the new page after the existing rows.
                if (((BillFilter) backgroundTask.payload).offset == 0L) {
                    billActivity.rows.clear();
                }
                billActivity.rows.addAll((ArrayList) printHelper.first);

                ConfigurableListAdapter configurableListAdapter = billActivity.adapter;
                ArrayList rows = configurableListAdapter.items;
                List nextPage = (List) configurableListAdapter.extra;
                // Fast path: if the new list is longer and every current row has the same column0
                // value as the row at that index in the new list, the update is a pure append.
                if (nextPage.size() > rows.size()) {
                    // when the new page only appends rows, notify an insertion instead of diffing
                    int i = 0;
                    // Objects.equals treats two null column0 values as equal, so such rows still
                    // count as matching.
                    while (i < rows.size() && Objects.equals(((HashMap) rows.get(i)).get("column0"), ((HashMap) nextPage.get(i)).get("column0"))) {
                        i++;
                    }
                    if (i >= rows.size()) {
                        // Example: 20 rows shown and a new list of 30 whose first 20 match gives
                        // an insertion of 10 rows starting at position 20.
                        int old = rows.size();
                        int added = nextPage.size() - old;
                        rows.clear();
                        rows.addAll(nextPage);
                        configurableListAdapter.notifyItemRangeInserted(old, added);
                        return;
                    }
                }
                // Any other change, such as a shorter list or a changed row, goes through the full
                // diff.
                DiffHelper.dispatchUpdates(configurableListAdapter, rows, nextPage, new PrinterCommands(27));
                return;
            }
            case 19: {
                BackgroundTask backgroundTask = (BackgroundTask) this.target;
                // The report result must match reportRequestId, and the activity must still be
                // alive.
                if (backgroundTask.port == ((BillActivity) backgroundTask.target).reportRequestId && !((BillActivity) backgroundTask.target).isFinishing() && !((BillActivity) backgroundTask.target).isDestroyed()) {
                    PrintHelper printHelper = (PrintHelper) this.data;

                    // An export error shows its localized message and stops processing.
                    AppException error = (AppException) printHelper.second;
                    if (error != null) {
                        ViewUtil.showShortToastText(error.getLocalizedMessage());
                        return;
                    }
                    // A null URI ends the case without any message.
                    if ((Uri) printHelper.first != null) {
                        ViewUtil.showShortToastText("Report for DURS exported to : " + printHelper.toString());
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType((Uri) printHelper.first, "resource/folder");

                        try {
                            ((BillActivity) backgroundTask.target).startActivity(intent);
                        } catch (Exception e) {
                            intent = new Intent("android.intent.action.VIEW");
                            intent.setDataAndType((Uri) printHelper.first, "*/*");
                            try {
                                ((BillActivity) backgroundTask.target).startActivity(intent);
                            } catch (Exception retryError) {
                                // If the second attempt also fails, the failure is only logged and
                                // the user sees just the earlier toast.
                                Log.println(android.util.Log.DEBUG, "BillActivity", "No file explorer app");
                                return;
                            }
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            case 20: {
                InvoiceSaveTask invoiceSaveTask = (InvoiceSaveTask) target;
                BillReviewActivity billReviewActivity = invoiceSaveTask.activity;

                // No request counter is checked here. Only the activity's lifecycle decides
                // whether the result is used.
                if (billReviewActivity.isFinishing() || billReviewActivity.isDestroyed()) {
                    return;
                }
                Exception exception = (Exception) data;
                // The print request and progress dialog are cleared before the outcome is shown,
                // so both success and failure leave no dialog or pending request behind.
                billReviewActivity.printRequest = null;
                if (billReviewActivity.progressDialog != null) {
                    billReviewActivity.progressDialog.dismissAllowingStateLoss();
                    billReviewActivity.progressDialog = null;
                }
                // A null exception means the edit was saved. A toast confirms it and the review
                // screen closes.
                if (exception == null) {
                    Toast.makeText(billReviewActivity, billReviewActivity.getString(R.string.toast_invoice_edit_success), Toast.LENGTH_SHORT).show();
                    billReviewActivity.finish();
                    return;
                } else if (exception instanceof CloudJsonException || (exception instanceof FiscalException)) {
                    ViewUtil.showShortToastMessage(exception.getLocalizedMessage());
                    return;
                } else {
                    ViewUtil.showShortToastResource(R.string.error_fiskal_invoke);
                    return;
                }
            }
            case 21: {
                androidx.emoji2.text.OwnerTask requestHolder = (androidx.emoji2.text.OwnerTask) target;
                OrderActivity orderActivity = (OrderActivity) requestHolder.owner;
                // The owner task's value must equal the order screen's requestId, and the activity
                // must still be alive.
                if (requestHolder.value != orderActivity.requestId || orderActivity.isFinishing() || orderActivity.isDestroyed()) {
                    return;
                }
                ArrayList data = (ArrayList) this.data;

                RecordListAdapter adapter = orderActivity.adapter;
                // With no adapter attached yet, the new list is dropped.
                if (adapter != null) {
                    ArrayList items = (ArrayList) adapter.items;

                    // The helper returns a holder with the new source list as primary and the new
                    // displayed items as secondary. Both are written back so the adapter works on
                    // the same lists the diff produced.
                    TypedHolder2 diff = com.bumptech.glide.AppHelpers.updateListAdapter(adapter, items, data, new PrinterCommands(12), new org.apache.xml.security.stax.ext.ErrorsAndCallbacks(5));
                    adapter.sourceList = (ArrayList) diff.primary;
                    adapter.items = (ArrayList) diff.secondary;
                    return;
                }
                return;
            }
            case 22: {
                BackupTask backupTask = (BackupTask) target;
                BackupWorkerFragment backupWorkerFragment = backupTask.worker;
                // isActiveRequest decides whether this upload result belongs to the worker's
                // current request. If not, nothing changes, including progress.
                if (!BackupWorkerFragment.isActiveRequest(backupWorkerFragment, backupTask.request)) {
                    return;
                }
                // progress is set to the cloud-upload request, with its label and dialog tag, just
                // before dismissProgress is called.
                backupWorkerFragment.progress = new ProgressRequest(R.string.label_backup_creation_cloud_progress, "tag_backup_upload_progress", false);
                backupWorkerFragment.dismissProgress();
                BackupSettingsFragment backupSettingsFragment = backupWorkerFragment.callbacks;
                if (backupSettingsFragment != null) {
                    String errorMessage = (String) this.data;
                    // A null error string means the upload worked: the time is saved under
                    // cloud_backup_timestamp, the status view is refreshed, and a new cloud status
                    // check is started.
                    if (errorMessage == null) {
                        ViewUtil.showLongToastResource(R.string.toast_backup_sent);
                        ConfigStore.setDate("cloud_backup_timestamp", new Date());
                        backupSettingsFragment.updateBackupStatus(backupSettingsFragment.getView());

                        backupSettingsFragment.worker.startCloudCheck();
                        return;
                    }
                    ViewUtil.showLongToastText(errorMessage);
                    return;
                }
                return;
            }
            case 23: {
                BackupTask backupTask = (BackupTask) target;
                BackupWorkerFragment backupWorkerFragment = backupTask.worker;
                if (!BackupWorkerFragment.isActiveRequest(backupWorkerFragment, backupTask.request)) {
                    return;
                }
                // This branch uses the cloud status check tag instead of the upload tag.
                backupWorkerFragment.progress = new ProgressRequest(R.string.label_backup_check_progress, "tag_cloud_status_progress", false);
                backupWorkerFragment.dismissProgress();
                BackupSettingsFragment backupSettingsFragment = backupWorkerFragment.callbacks;
                if (backupSettingsFragment != null) {
                    BackupStatus backupStatus = (BackupStatus) this.data;
                    // Hides the checking indicator whether or not a status arrived.
                    ViewUtil.setViewVisibility(backupSettingsFragment.getView(), R.id.layoutCheckingRestoreProgress, View.GONE);
                    // A null status leaves the status text and restore button as they were.
                    if (backupStatus != null) {
                        String message = backupStatus.message;
                        if (backupStatus.backup_uts != null) {
                            // A backup time is appended in brackets after the message. Without
                            // one, the message is shown unchanged.
                            message = StringUtil.join(message, " (Backup ").append(FormatUtils.formatDisplayDateTime(backupStatus.backup_uts)).append(")").toString();
                        }
                        backupSettingsFragment.setStatusText(backupSettingsFragment.getView(), R.id.cloud_backup_status, message, backupStatus.is_ready);
                        // The restore button is only ever made visible here, and only when the
                        // backup is ready and the restore permission is granted. It is never
                        // hidden by this branch.
                        if (backupStatus.is_ready && PrinterSession.hasPermission2(SecurityArea.RESTORE_BACKUP)) {
                            ViewUtil.setViewVisibility(backupSettingsFragment.getView(), R.id.button_cloud_restore, View.VISIBLE);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 24: {
                BackupTask backupTask = (BackupTask) target;
                // Same outcome as case 25, but the owner and request number come from a BackupTask
                // instead of a ProgressState.
                BackupWorkerFragment backupWorkerFragment = backupTask.worker;

                if (!BackupWorkerFragment.isActiveRequest(backupWorkerFragment, backupTask.request)) {
                    return;
                }
                backupWorkerFragment.progress = new ProgressRequest(R.string.label_backup_download_progress, "tag_restore_backup_progress", false);
                backupWorkerFragment.dismissProgress();
                // Without the settings fragment attached, the result is dropped after the progress
                // dialog is dismissed.
                if (backupWorkerFragment.callbacks != null) {
                    String errorMessage = (String) this.data;

                    if (errorMessage == null) {
                        ViewUtil.showLongToastResource(R.string.toast_backup_success);
                        return;
                    }

                    ViewUtil.showLongToastText(errorMessage);
                    return;
                }
                return;
            }
            case 25: {
                ProgressState progressState = (ProgressState) target;
                // The ProgressState owner is the worker fragment itself, and its requestId is the
                // request number checked below.
                BackupWorkerFragment backupWorkerFragment = (BackupWorkerFragment) progressState.owner;

                if (!BackupWorkerFragment.isActiveRequest(backupWorkerFragment, progressState.requestId)) {
                    return;
                }
                backupWorkerFragment.progress = new ProgressRequest(R.string.label_backup_download_progress, "tag_restore_backup_progress", false);
                backupWorkerFragment.dismissProgress();
                if (backupWorkerFragment.callbacks != null) {
                    String errorMessage = (String) this.data;

                    if (errorMessage == null) {
                        ViewUtil.showLongToastResource(R.string.toast_backup_success);
                        return;
                    }

                    ViewUtil.showLongToastText(errorMessage);
                    return;
                }
                return;
            }
            case 26: {
                PrintHelper printHelper = (PrintHelper) this.data;
                // The export intent is launched before the callbacks check, so it starts even when
                // the settings fragment is gone.
                BackupJob backupJob = (BackupJob) this.target;
                BackupWorkerFragment backupWorkerFragment = backupJob.owner;

                if (!BackupWorkerFragment.isActiveRequest(backupWorkerFragment, backupJob.requestId)) {
                    return;
                }
                backupWorkerFragment.progress = new ProgressRequest(R.string.label_backup_download_progress, "tag_backup_email_progress", false);
                backupWorkerFragment.dismissProgress();
                Intent exportIntent = (Intent) printHelper.first;
                if (exportIntent != null) {
                    backupWorkerFragment.exportLauncher.launch(exportIntent);
                }
                BackupSettingsFragment backupSettingsFragment = backupWorkerFragment.callbacks;
                if (backupSettingsFragment != null) {
                    // A null error string counts as success, which saves email_backup_timestamp
                    // and refreshes the status.
                    String errorMessage = (String) printHelper.second;
                    if (errorMessage == null) {
                        ViewUtil.showLongToastResource(R.string.toast_backup_email_success);
                        ConfigStore.setDate("email_backup_timestamp", new Date());
                        backupSettingsFragment.updateBackupStatus(backupSettingsFragment.getView());
                        return;
                    }
                    ViewUtil.showLongToastText(errorMessage);
                    return;
                }
                return;
            }
            case 27: {
                BackupJob backupJob = (BackupJob) this.target;
                BackupWorkerFragment backupWorkerFragment = backupJob.owner;

                if (!BackupWorkerFragment.isActiveRequest(backupWorkerFragment, backupJob.requestId)) {
                    return;
                }
                // This branch uses the creation progress label with the tag_backup_stick_progress
                // dialog tag.
                backupWorkerFragment.progress = new ProgressRequest(R.string.label_backup_creation_progress, "tag_backup_stick_progress", false);
                backupWorkerFragment.dismissProgress();
                BackupSettingsFragment backupSettingsFragment = backupWorkerFragment.callbacks;
                if (backupSettingsFragment != null) {
                    PrintHelper backupResult = (PrintHelper) this.data;

                    // On success the backup file URI is kept on the settings fragment, and a
                    // folder picker is launched with read, write, persistable and prefix grants,
                    // so the chosen folder can receive the file.
                    if (backupResult.second == null) {
                        backupSettingsFragment.backupFile = (Uri) backupResult.first;

                        backupSettingsFragment.createDocumentLauncher.launch(new Intent("android.intent.action.OPEN_DOCUMENT_TREE")
                                .addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        return;
                    }
                    // The error string is shown as a short toast, and no picker is launched.
                    ViewUtil.showShortToastMessage((String) backupResult.second);
                    return;
                }
                return;
            }
            case 28: {
                ProgressState progressState = (ProgressState) target;
                BackupSettingsFragment backupSettingsFragment = (BackupSettingsFragment) progressState.owner;

                // The result must match pendingOps, and the fragment must still be added to its
                // activity.
                if (progressState.requestId != backupSettingsFragment.pendingOps || !backupSettingsFragment.isAdded()) {
                    return;
                }
                Activity activity = backupSettingsFragment.getActivity();
                // The hosting activity must exist and be alive, since its fragment manager holds
                // the progress dialog.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // The USB copy progress dialog is looked up by tag and closed if present, before
                // the outcome is shown.
                androidx.fragment.app.DialogFragment progressDialogFragment = (ProgressDialogFragment) backupSettingsFragment.getParentFragmentManager().findFragmentByTag("tag_usb_copy_progress");
                if (progressDialogFragment != null) {
                    progressDialogFragment.dismissAllowingStateLoss();
                }
                InvoiceCalculator calculator = (InvoiceCalculator) this.data;

                // pdvEnabled is the success flag in this result. True saves usb_backup_timestamp
                // and refreshes the status. False shows the USB error.
                if (calculator.pdvEnabled) {
                    ViewUtil.showLongToastResource(R.string.toast_backup_usb_success);
                    ConfigStore.setDate("usb_backup_timestamp", new Date());
                    backupSettingsFragment.updateBackupStatus(backupSettingsFragment.getView());
                    return;
                }
                ViewUtil.showShortToastResource(R.string.error_backup_to_usb);
                return;
            }
            default: {
                // moneta config payment type spinner
                BackupListResult backupListResult = (BackupListResult) data;
                BackgroundTask backgroundTask = (BackgroundTask) target;
                MonetaConfigFragment monetaConfigFragment = (MonetaConfigFragment) backgroundTask.target;
                // isCurrentRequest compares the task's port with loadRequestId. Only the current
                // load updates the spinner.
                if (MonetaConfigFragment.isCurrentRequest(monetaConfigFragment, backgroundTask.port, monetaConfigFragment.loadRequestId)) {
                    // A load error is only logged, so the spinner keeps its previous contents.
                    if (backupListResult.error != null) {
                        Log.d("ConfigMonetaFragment", "error loading payment types", backupListResult.error);
                        return;
                    }

                    PaymentType selectedType;
                    // The saved code picks the first item whose code matches. With no saved code
                    // or no match, the first item is selected, and an empty list selects nothing.
                    String savedCode = ConfigStore.getString("moneta_payment_type");
                    if (savedCode != null) {
                        for (Object object : backupListResult.items) {
                            if (savedCode.equals((selectedType = (PaymentType) object).code)) {
                                ViewUtil.populateListSpinner((View) backgroundTask.payload, R.id.spinPaymentType, monetaConfigFragment.getActivity(), backupListResult.items, selectedType);
                                return;
                            }
                        }
                    }
                    selectedType = backupListResult.items.isEmpty() ? null : (PaymentType) backupListResult.items.get(0);
                    ViewUtil.populateListSpinner((View) backgroundTask.payload, R.id.spinPaymentType, monetaConfigFragment.getActivity(), backupListResult.items, selectedType);
                    return;
                }
                return;
            }
        }
    }
}
