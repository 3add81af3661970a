/*
 * Displays one stored invoice with its items, totals and a data fragment. The invoice is chosen by
 * the "OpenInvoiceId" extra, or by the saved "invoiceId" after recreation. The options menu offers
 * entries that depend on the invoice type, country, invoice flags and user permissions. Menu
 * handlers, and the dialog answers that come back by tag through onDateRangeConfirmed and
 * onNegative, start payment, obvimex, storno, printing, PDF export, stock updates or copying.
 * Payment work goes to PaymentService, which is bound in onResume and unbound in onPause, and its
 * outcome arrives through the PaymentCallback methods setToken and onResult. The static
 * PaymentService.busy and currentOperation flags decide whether a new task may start and how the
 * progress dialog is captioned.
 */
package eu.ralsaren.pantheonra.view.bill;

import androidx.appcompat.app.ActionBar;

import androidx.activity.result.contract.ActivityResultContracts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ClickDispatcher;
import app.dialog.DateRangeListener;
import app.dialog.DialogClickListener;
import app.dialog.MessageDialogFragment;
import app.dialog.NoteDialogFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.dialog.YesNoDialogListener;

import app.home.callbacks.ConfirmDialogListener;

import app.document.scan.DispatchingListener;

import androidx.activity.result.ActivityResultLauncher;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Currency;
import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceDocumentLink;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.OrderItemLink;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.PrintPreviewActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.register.FinishInvoiceActivity;
import eu.ralsaren.pantheonra.view.scan.DocumentScanDetailActivity;


import app.fiscal2.CloudJsonException;
import app.fiscal2.FiscalManager;
import app.fiscal2.MoneyAmount;

import app.util.FormatUtils;
import app.util.ViewUtil;

import app.asynctask.RunnerFutureTask;
import app.asynctask.UiTaskRunner;

import app.tasks.FiscalizeResult;
import app.tasks.PaymentBinder;
import tasks.PaymentCallback;
import app.tasks.PayTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import app.navigation.DefaultHelpActivity;

import app.bill.BillDataFragment;
import app.bill.InvoiceItemAdapter;
import app.bill.PrintInvoiceTask;
import app.bill.ServiceConnectionHandler;

import app.enums.PrinterPaper;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.PaymentMethod3;

import report.InternalInvoiceReport;
import report.BaseReportPrinter;
import report.Printer2;
import report.ReportBuilder;
import report.ReportCompleteInvoice;
import report.InvoiceReceipt;

import app.report.CashReceiptReport;

import app.print2.BillPdf;

import app.print.PrinterSession;

import app.config.FiscalConfig;
import app.config.ConfigStore;

import app.database.DbSession;

import prirazo.CrashReporter;

import app.core.AppException;

import app.logic.BusinessHelper;

import app.sync.SyncScheduler;
import app.sync.TransferDirection;

import licensing.SecurityArea;

import si.a1.blagajna.R;

/**
 * Shows a saved invoice with its items and offers obvimex, payment, storno, printing, PDF
 * export and copying. It binds PaymentService while resumed and receives its task results.
 */
public class BillReviewActivity extends DefaultHelpActivity implements YesNoDialogListener, DateRangeListener, PaymentCallback {

    /**
     * The displayed invoice. onCreate loads it, and onResult and openPrintPreview may replace it,
     * so every menu check and handler reads the current value. When it is null, the menu gets none
     * of the entries this class adds.
     */
    public Invoice                  invoice;
    public RecyclerView             itemList;
    public InvoiceItemAdapter itemAdapter;
    public BillDataFragment invoiceEditFragment;
    public EditText                 numberField;
    public ProgressDialogFragment   progressDialog;
    /**
     * Set true in onResume and false in onPause. onResult shows its alert dialogs only while this
     * is true and otherwise takes the non-dialog path.
     */
    public boolean                  isResumed         = false;
    /**
     * Volatile so that a value written on another thread is seen here. The print menu handler
     * queues a PrintInvoiceTask only while this is false, and sets it to true before queuing.
     */
    public volatile boolean         isPrinting        = false;
    public RunnerFutureTask         printRequest;

    /**
     * Holds the bound PaymentService. Handlers check it for null before they touch its service,
     * because it is absent until the service connection delivers it.
     */
    public PaymentBinder paymentServiceHolder;
    /**
     * Tracks whether bindService was called, so onPause calls unbindService only once for each
     * onResume.
     */
    public boolean isServiceBound = false;
    /**
     * Shared runner whose task group for this activity is cancelled in onDestroy.
     */
    public final UiTaskRunner uiTaskRunner = UiTaskRunner.INSTANCE;
    /**
     * Launcher for FinishInvoiceActivity.
     */
    public final ActivityResultLauncher finishInvoiceLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DispatchingListener(this, 21));
    /** The payment method of the invoice when the activity first loaded. */
    public PaymentMethod3 originalPaymentMethod;
    /** The partner OIB of the invoice when the activity first loaded. */
    public String originalPartnerOib;
    /** Set from the "auto_print_corrective" extra. */
    public boolean autoPrintCorrective = false;

    public static final int initialFlag = 0;

    /**
     * The same connection instance must go to both bindService in onResume and unbindService in
     * onPause, because Android matches the unbind by that instance.
     */
    public final ServiceConnectionHandler paymentServiceConnection = new ServiceConnectionHandler(this, 0);

    /**
     * Checks whether the currently logged-in user has the given SecurityArea permission.
     * Returns false when no user can be loaded.
     */
    public static boolean currentUserHasPermission(SecurityArea permission) {
        // Uses the session's cached user first and loads one only when none is cached. A
        // permission check with no user at all therefore yields false rather than throwing.
        User user = PrinterSession.getUser();
        if (user == null) {
            user = PrinterSession.getOrLoadUser();
        }
        return user != null && user.hasPermission(permission);
    }

    /**
     * Returns true if the current user is NOT allowed to print/copy the given invoice.
     * Applies only for MONTENEGRO and only for invoices that have already been printed.
     */
    public static boolean isPrintCopyForbidden(Invoice inv) {
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO || inv == null) {
            return false;
        }
        if (!inv.is_printed) {
            return false;
        }
        // A printed Montenegro invoice may be copied only with PRINT_INVOICE_COPY. When no user
        // can be loaded, currentUserHasPermission is false, so the copy is forbidden.
        return !currentUserHasPermission(SecurityArea.PRINT_INVOICE_COPY);
    }

    /**
     * Returns the payment method of the first payment type attached to the invoice. It returns
     * null when the invoice is null, has no payment types, or its first type id matches no
     * PaymentType. Later payment types are not looked at, so an invoice paid two ways reports only
     * its first method.
     */
    public static PaymentMethod3 getPaymentMethod(final Invoice invoice) {
        if (invoice != null) {
            final ArrayList<InvoicePaymentType> inpts = invoice.getPaymentTypes();
            if (inpts != null && !inpts.isEmpty()) {
                final PaymentType pt = PaymentType.get(inpts.get(0).payment_type_id);
                if (pt != null) {
                    return pt.payment_method;
                }
            }
        }
        return null;
    }

    /**
     * Starts this activity for a stored invoice and returns true, or returns false without
     * starting anything when the id matches no invoice. FLAG_ACTIVITY_REORDER_TO_FRONT brings an
     * existing instance of this activity forward instead of stacking a new one. autoPrintAfterOpen
     * becomes the "auto_print_corrective" extra that onCreate reads.
     */
    public static boolean openInvoice(final long invoiceId, final Context context, final boolean autoPrintAfterOpen) {
        final Entity invoice = Invoice.get(invoiceId);

        if (invoice != null) {
            final android.content.Intent intent = new android.content.Intent(context.getApplicationContext(), BillReviewActivity.class);
            intent.putExtra("OpenInvoiceId", invoiceId);
            if (autoPrintAfterOpen) {
                intent.putExtra("auto_print_corrective", true);
            }
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * Receives the outcome of a payment, obvimex or storno task. A hard error shows one
     * alert. Fiscal errors, warnings and other errors are collected into a single list dialog.
     * Only a clean result goes straight to openPrintPreview.
     */
    @Override public final void onResult(final FiscalizeResult result) {
        // A sync in both directions is scheduled for every result, including hard failures, before
        // any dialog handling.
        SyncScheduler.scheduleSync(this, TransferDirection.BOTH, false, false);

        // Passing false looks up the progress dialog without creating one, so a result that
        // arrives with no dialog on screen does not flash a new one.
        final DialogFragment p = getProgressDialog(false);

        if (p != null) {
            p.dismiss();
        }

        // A hard error does not take an invoice from the result. When the activity is not resumed,
        // the error is only printed as a stack trace and no dialog appears.
        if (result.error != null) {
            result.error.printStackTrace();
            if (isResumed) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_failure);
                builder.setMessage(result.error.getMessage());
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.dialog_ok, null);
                final AlertDialog alert = builder.create();
                alert.show();
                alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        } else {
            if (result.fiscalError != null || result.otherError != null || result.printError != null) {
                // With partial problems the result still carries the saved invoice. It replaces
                // the displayed one, so refreshInvoiceViews at the end shows its new state.
                invoice = result.invoice;
                final ArrayList<CharSequence> list = new ArrayList<CharSequence>();

                if (result.fiscalError != null) {
                    result.fiscalError.printStackTrace();

                    String errorMsg = getString(R.string.label_invoice_not_fiscalized_prefix) + result.fiscalError.getMessage();

                    list.add(errorMsg);
                }
                if (result.otherError != null) {
                    result.otherError.printStackTrace();
                    list.add(result.otherError.getMessage());
                }
                if (result.printError != null) {
                    result.printError.printStackTrace();
                    list.add(result.printError.getMessage());
                }

                // Each message becomes one list row. For example, a fiscal error plus a print
                // error gives two rows, and the first begins with
                // label_invoice_not_fiscalized_prefix.
                final CharSequence[] tempArray = list.toArray(new CharSequence[list.size()]);

                if (isResumed) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.title_invoice_created_with_problems);
                    builder.setItems(tempArray, null);
                    // OK is routed through DialogClickListener with code 3. Because the dialog is
                    // not cancelable, back or an outside touch cannot close it, so OK is the only
                    // way out.
                    builder.setPositiveButton(R.string.dialog_ok, new DialogClickListener(this, 3));
                    builder.setCancelable(false);
                    final AlertDialog alert = builder.create();
                    alert.show();
                    alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                } else {
                    // No dialog can be shown while the activity is not resumed, so the problem
                    // list is skipped and the preview path runs directly.
                    openPrintPreview();
                }
            } else {
                openPrintPreview();
            }
        }

        // Runs after every kind of result, so the menu and the data fragment reflect whatever
        // invoice is current now.
        refreshInvoiceViews();
    }

    /**
     * Shows the task status in the progress dialog, creating the dialog if it is missing. The
     * message is set only when the fragment already has its dialog, which may not yet be the case
     * just after show().
     */
    @Override public final void setToken(final String status) {
        final ProgressDialogFragment p = getProgressDialog(true);
        if (p != null && ((ProgressDialog) p.getDialog()) != null) {
            ((ProgressDialog) p.getDialog()).setMessage(status);
        }
    }

    /**
     * Receives the confirming answer of every dialog shown here, routed by fragment tag. A storno
     * runs "tagNi", then "cancel_dialog", then "tagNote" and finally cancelInvoice, skipping steps
     * as chosen earlier. Tags not matched here go to BillDataFragment.
     */
    @Override
    public final void onDateRangeConfirmed(final DialogFragment dialog) {
        final String tag = dialog.getTag();

        if ("cancel_dialog".equals(tag)) {
            final Date croatiaDeadline = FiscalConfig.croatiaDeadline;
            // With "storno_note" unset the default is true, so the note dialog is shown. Only an
            // explicit false skips it and starts the storno with a null comment.
            if (!ConfigStore.getBooleanOrDefault("storno_note", true)) {
                cancelInvoice(null);
                return;
            }
            final String title = getString(R.string.label_comment);
            final String placeholder = "";
            final DialogFragment dialog2 = NoteDialogFragment.newInstance(title, placeholder, true);
            // The note dialog is tagged "tagNote", so its confirmation comes back to this method
            // and passes the typed text to cancelInvoice.
            dialog2.show(getSupportFragmentManager(), "tagNote");
        } else if ("pdf_dialog".equals(tag)) {
            // The yes answer of the PDF question emails the PDF. The no answer arrives in
            // onNegative and opens it instead.
            printInvoice(true);
        } else if ("tag_payment".equals(tag) && invoice != null && !invoice.is_paid) {
            // An outgoing invoice is paid through a PayTask on the service. This branch returns
            // before the local is_paid update below, so is_paid is not set here for that type.
            if (invoice.invoice_type == DocumentType2.INVOICE) {
                if (paymentServiceHolder != null) {
                    final PaymentService service = paymentServiceHolder.service;
                    FiscalizeResult result = new FiscalizeResult(invoice, false);
                    // Start the payment task unless one is already running
                    if (service.task != null && PaymentService.busy) {
                        return;
                    }
                    try {
                        // Operation 1 has no special caption in getProgressDialog, so any progress
                        // dialog shows the default title_bill.
                        PaymentService.currentOperation = 1;
                        // This path builds PayTask with code 2, while the obvimex menu entry
                        // builds it with code 1.
                        service.task = new PayTask(2, service);
                        service.task.executeAsync(service.taskRunner.serialExecutor, result);
                        // busy is raised only after executeAsync returned; if the executor rejects
                        // the task, both static flags go back to idle so later requests are not
                        // blocked.
                        PaymentService.busy = true;
                    } catch (final RejectedExecutionException ex) {
                        Log.debugWithException("PaymentService", "Payment review task rejected by executor", ex);
                        PaymentService.busy = false;
                        PaymentService.currentOperation = 0;
                    }
                } else {
                    ViewUtil.showShortToastResource(R.string.error_payment_service_not_ready);
                }
                return;
            } else if (invoice.invoice_type == DocumentType2.INTERNAL) {
                // For an internal document, every invoice item linked to an order item has its
                // link saved again. The order is taken from the first link found, and only that
                // order has its delivered quantities recalculated once after the loop.
                Order order = null;

                for (final InvoiceItem item : invoice.getInvoiceItems()) {
                    final OrderItemLink oil = OrderItemLink.queryByInvoiceItemId(item.id);
                    if (oil != null) {
                        if (order == null) {
                            order = Order.get(OrderItem.get(oil.order_item_id).order_id);
                        }
                        oil.saveAndCommit();
                    }
                }

                if (order != null) {
                    order.recalculateDeliveredForAllItems();
                }
            }
            // Every type except an outgoing invoice reaches this point and is marked paid and
            // committed locally. The refresh then drops the pay entry from the menu, because that
            // entry needs is_paid to be false.
            invoice.is_paid = true;
            invoice.saveAndCommit();
            refreshInvoiceViews();
        } else if ("tagNote".equals(tag)) {
            cancelInvoice(((NoteDialogFragment) dialog).getNoteText());
        } else if ("tagNi".equals(tag)) {
            // Shown only for Serbian and Kosovo outgoing invoices. The warning dialog is tagged
            // "cancel_dialog", so confirming it continues the normal storno chain.
            final DialogFragment dialog2 = MessageDialogFragment.newInstance(getString(R.string.label_warning), getString(R.string.label_NI_warrning));
            dialog2.show(getSupportFragmentManager(), "cancel_dialog");
        } else if ("paywiser_dialog".equals(tag)) {
            // After the user accepts the paywiser_dialog warning, the regular storno confirmation
            // follows for the loaded user. Without a user, only a toast is shown.
            User user = PrinterSession.getOrLoadUser();
            if (user != null) {
                confirmCancelInvoice(user);
            } else {
                ViewUtil.showShortToastResource(R.string.error_unknown_logon);
            }
        } else {
            // Any other tag belongs to the data fragment, found by the same "IncomingInvoiceData"
            // tag it was added with in onCreate.
            final BillDataFragment fragment = (BillDataFragment) getSupportFragmentManager().findFragmentByTag("IncomingInvoiceData");
            if (fragment != null) {
                fragment.onDateRangeConfirmed(dialog);
            }
        }
    }

    @Override
    public final void onNegative(final DialogFragment dialog) {
        // Only the PDF question uses the negative answer. There it opens the PDF locally instead
        // of emailing it.
        if (dialog.getTag().equals("pdf_dialog")) {
            printInvoice(false);
        }
    }

    @Override
    public final void onCancelled(final DialogFragment dialog) {
    }

    /**
     * Renders the invoice into an A4 ReportBuilder, turns its buffer, header and footer into a
     * BillPdf, and then either emails or opens the PDF. Failures are turned into toasts and never
     * propagate.
     */
    public final void printInvoice(final boolean emailEnabled) {
        // Block printing/sending a copy if the user lacks the PRINT_INVOICE_COPY
        // permission and this invoice has already been printed once (MNE copy lockout).
        if (isPrintCopyForbidden(invoice)) {
            ViewUtil.showShortToastResourceId(R.string.sec_print_invoice_copy_err);
            return;
        }

        // to stays null when no partner email is found, and that null is passed on to sendByEmail.
        String[] to = null;
        if (emailEnabled) {
            // The subject's partner takes precedence. When a subject exists, the invoice's own
            // partner_id is not consulted, even if the subject's partner has no email.
            MoveSubject subject = invoice.getInvoiceSubject();

            if (subject != null) {
                final Partner p = Partner.get(subject.partner_id);
                if (p != null && !TextUtils.isEmpty(p.email)) {
                    to = new String[]{p.email};
                }
            } else {
                if (invoice.partner_id != null) {
                    final Partner p = Partner.get(invoice.partner_id);
                    if (!TextUtils.isEmpty(p.email)) {
                        to = new String[]{p.email};
                    }
                }
            }
        }

        try {

            final Printer2 printer;
            // INVOICE and VKR use the complete invoice report and INTERNAL the internal report.
            // Every other type, INCOMING_INVOICE included, falls to the cash receipt report.
            if ((invoice.invoice_type == DocumentType2.INVOICE) || (invoice.invoice_type == DocumentType2.VKR)) {

                printer = new ReportCompleteInvoice(invoice.id);

            } else if (invoice.invoice_type == DocumentType2.INTERNAL) {

                printer = new InternalInvoiceReport(invoice.id);
            } else {
                // Cash receipt
                printer = new CashReceiptReport(invoice.id);
            }

            // A4 is passed explicitly here, while the device print path in onOptionsItemSelected
            // uses the single-argument constructor.
            final ReportBuilder builder = new ReportBuilder(printer.getFilename(), PrinterPaper.A4);

            // The complete invoice report goes through printInternal(builder, false), which does not mark it
            // printed, rather than printByWidth.
            if (printer instanceof ReportCompleteInvoice) {
                ((ReportCompleteInvoice) printer).printInternal(builder, false);
            } else {
                printer.printByWidth(builder);
            }

            // The builder must be fully rendered before this line, because its text is copied once
            // through buffer.toString().
            final BillPdf pdf = new BillPdf(printer.getFilename(), builder.buffer.toString());
            pdf.header = builder.header;
            pdf.footer = builder.footer;

            // Only Kosovo and Montenegro PDFs get the logo before generation.
            if (FiscalConfig.getCountry() == Country2.KOSOVO || FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                pdf.loadLogo();
            }

            pdf.generate();

            if (emailEnabled) {
                // The subject is the report_invoice_number text, a space and invoice_ref. For
                // example, invoice_ref "12-1-1" gives that label followed by " 12-1-1".
                final String subject = getString(R.string.report_invoice_number) + " " + invoice.invoice_ref;
                pdf.sendByEmail(subject, to);

            } else {
                pdf.openPdf();
            }

        } catch (final CloudJsonException ex) {
            // Each of the three failure branches calls removeLastPrint on a non-null invoice
            // before reporting. Only the AppException branch skips logging and shows the exception
            // message unchanged.
            if (invoice != null) {
                invoice.removeLastPrint();
            }
            Log.debugWithException("BillReviewActivity", "error printing invoice", ex);
            ViewUtil.showShortToastMessage(getString(R.string.error_print_prepare) + " " + ex.getLocalizedMessage());
        } catch (AppException ex) {
            if (invoice != null) {
                invoice.removeLastPrint();
            }
            ViewUtil.showShortToastMessage(ex.getMessage());
        } catch (final RuntimeException ex) {
            if (invoice != null) {
                invoice.removeLastPrint();
            }
            Log.debugWithException("BillReviewActivity", "error printing invoice", ex);
            ViewUtil.showShortToastResource(R.string.error_print_try_again);
        }
    }

    /**
     * The preview activity opens only when QueryHelpers.n() is false and the preview buffer holds content.
     * Otherwise only a Montenegro error corrective, or corrective of another invoice, just
     * fiscalized (currentOperation 2) and passing the GDPR check is printed. That invoice is first
     * reloaded from storage.
     */
    public final void openPrintPreview() {
        // BaseReportPrinter.buffer is static, so whichever report was rendered into it last
        // decides whether the preview opens here.
        final boolean needPreview = !QueryHelpers.n() && (BaseReportPrinter.buffer.length() > 0);

        if (needPreview) {
            startActivity(new Intent(this, PrintPreviewActivity.class));
        } else if ( FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            if (invoice != null && ( invoice.is_error_corrective || invoice.corrective_of_invoice_id != null)
                    && PaymentService.currentOperation == 2) {
                if (isGdprAllowed()) {
                    // startPrint receives the freshly loaded record. If the reload finds nothing,
                    // invoice becomes null and nothing is printed.
                    invoice = Invoice.get(invoice.id);
                    if (invoice != null) {
                        if (paymentServiceHolder != null) {
                            paymentServiceHolder.service.startPrint(invoice);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the progress dialog; creates and shows it when it is missing and show is true.
     */
    public final ProgressDialogFragment getProgressDialog(boolean show) {
        // The fragment is found by its "progress_dialog" tag, so one restored after recreation is
        // reused rather than duplicated.
        ProgressDialogFragment progress = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress_dialog");
        if (progress == null && show) {
            // The caption is chosen only at creation: operation 3 gives label_cancelling_invoice,
            // 2 gives label_invoice_fiscalizing, and anything else gives title_bill. A later
            // change of currentOperation does not retitle a dialog that already exists.
            String caption = getString(R.string.title_bill);
            if (PaymentService.currentOperation == 3) {
                caption = getString(R.string.label_cancelling_invoice);
            } else if (PaymentService.currentOperation == 2) {
                caption = getString(R.string.label_invoice_fiscalizing);
            }
            progress = ProgressDialogFragment.newInstance(caption, null, false);
            progress.show(getSupportFragmentManager(), "progress_dialog");
        }
        return progress;
    }

    /**
     * Chooses the storno confirmation. status starts at 3 and is recomputed only for incoming
     * invoices. Status 1 either refuses the storno with toast_not_enough_stock, when
     * warehouse_block_negative is set, or uses the question_cancel_invoice2 text. All other
     * statuses use question_cancel_invoice.
     */
    public final void confirmCancelInvoice(User user) {
        final Date croatiaDeadline = FiscalConfig.croatiaDeadline;

        int status = 3;
        if (invoice.invoice_type == DocumentType2.INCOMING_INVOICE) {
            // Warehouse status is checked as if the document were an outgoing invoice
            final DocumentType2 originalType = invoice.invoice_type;
            // The type is switched to INVOICE only for the warehouse call and restored straight
            // after, so the object's type is unchanged once the call returns.
            invoice.invoice_type = DocumentType2.INVOICE;
            status = BusinessHelper.getInvoiceWarehouseStatus(invoice);
            invoice.invoice_type = originalType;
        }

        if ((status == 1) && (ConfigStore.getBoolean("warehouse_block_negative"))) {
            ViewUtil.showShortToastText(getString(R.string.toast_not_enough_stock));
        } else if (status == 1) {
            final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(getString(R.string.question_cancel_invoice),
                    getString(R.string.question_cancel_invoice2_arg2, user.getSimpleUserName(), user.oib));
            dialog.show(getSupportFragmentManager(), "cancel_dialog");
        } else {
            final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(getString(R.string.question_cancel_invoice),
                    getString(R.string.question_cancel_invoice_arg2, user.getSimpleUserName(), user.oib));
            // For Serbian and Kosovo outgoing invoices the question is tagged "tagNi", which adds
            // the label_NI_warrning step before the "cancel_dialog" branch. Elsewhere, confirming
            // leads straight to that branch.
            if (((FiscalConfig.getCountry() == Country2.SERBIA) || (FiscalConfig.getCountry() == Country2.KOSOVO)) && (invoice.invoice_type == DocumentType2.INVOICE)) {
                dialog.show(getSupportFragmentManager(), "tagNi");
            } else {
                dialog.show(getSupportFragmentManager(), "cancel_dialog");
            }
        }
    }

    /**
     * Starts the storno of the invoice after checking the open journal and the year change.
     */
    public final void cancelInvoice(final String comment) {
        if (invoice == null) {
            return;
        }

        // The journal and year checks apply only to outgoing invoices. Each refusal logs, reports
        // checkNewYear to CrashReporter, shows the same new_year_storno_journal_warning dialog
        // tagged "licence_warning", and returns without starting the storno.
        if (invoice.invoice_type == DocumentType2.INVOICE ) {
            final Journal journal = Journal.getOpenJournal();
            if (journal == null) {
                Log.error("BillReviewActivity", "Strange; missing open journal! Prevent invoice!");
                CrashReporter.reportException(null, "checkNewYear");
                final DialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.app_name),
                        getString(R.string.new_year_storno_journal_warning));
                dialog.show(getSupportFragmentManager(), "licence_warning");
                return;
            }

            if (journal.start_uts == null) {
                Log.error("BillReviewActivity", "Strange; missing journal start_uts! Prevent invoice!");
                CrashReporter.reportException(null, "checkNewYear");
                final DialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.app_name),
                        getString(R.string.new_year_storno_journal_warning));
                dialog.show(getSupportFragmentManager(), "licence_warning");
                return;
            }

            // For example, a journal opened in the previous calendar year while the device clock
            // is already in the new year gives different YEAR values, and the storno is refused.
            final Calendar now = Calendar.getInstance();
            final Calendar startTime = Calendar.getInstance();
            startTime.setTime(journal.start_uts);

            final int journalYear = startTime.get(Calendar.YEAR);
            final int nowYear = now.get(Calendar.YEAR);

            if (journalYear != nowYear) {
                Log.log(5, "BillReviewActivity",
                        String.format(Locale.US, "Journal year and system year are not the same (%d and %d)! Prevent invoice!", journalYear, nowYear));
                CrashReporter.reportException(null, "checkNewYear");
                final DialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.app_name),
                        getString(R.string.new_year_storno_journal_warning));
                dialog.show(getSupportFragmentManager(), "licence_warning");
                return;
            }

            // Block storno during the last 90 seconds of the year
            final Calendar lastMinute = Calendar.getInstance();
            // For example, at 23:58:31 on the last day of the year now is after lastMinute and the
            // storno is refused, while at 23:58:29 it goes ahead.
            lastMinute.set(nowYear, Calendar.DECEMBER, 31, 23, 58, 30);

            if (now.after(lastMinute)) {
                Log.log(5, "BillReviewActivity", "Almost midnight! Prevent invoice!");
                CrashReporter.reportException(null, "checkNewYear");
                final DialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.app_name),
                        getString(R.string.new_year_storno_journal_warning));
                dialog.show(getSupportFragmentManager(), "licence_warning");
                return;
            }
        }

        // Outgoing invoices must also pass both date checks before the storno starts.
        if ((invoice.invoice_type == DocumentType2.INVOICE) && (!com.bumptech.glide.BillingUtil.isSystemDateAndYearValid(invoice) || !com.bumptech.glide.BillingUtil.isInvoiceDateValid(invoice))) {
            final DialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.app_name),
                    getString(R.string.new_year_storno_journal_warning));
            dialog.show(getSupportFragmentManager(), "licence_warning");
        } else {
            // The progress dialog is requested right after startStorno, so its caption reflects
            // currentOperation at that moment.
            if (paymentServiceHolder != null) {
                paymentServiceHolder.service.startStorno(invoice, comment, null);
                getProgressDialog(true);
            } else {
                ViewUtil.showShortToastResource(R.string.error_payment_service_not_ready);
            }
        }
    }

    /**
     * True only for a non-cancelled Croatian outgoing invoice dated today whose payment types all
     * resolve and are allowed. CASH and CARD are always allowed, and ACCOUNT only when the invoice
     * has neither partner nor subject. For example, yesterday's invoice, or one paid by ACCOUNT
     * with a partner, returns false. An invoice with no payment types also returns false.
     */
    public final boolean isFiscalizable() {
        if (invoice == null) {
            return false;
        }

        if ((invoice.invoice_type != DocumentType2.INVOICE) || (invoice.is_canceled)) {
            return false;
        }

        if (FiscalConfig.getCountry() != Country2.CROATIA) {
            return false;
        }

        final Calendar currentCalendar = Calendar.getInstance();
        final Date invoiceDate = invoice.invoice_uts;

        if (invoiceDate == null) {
            return false;
        }

        final Calendar invoiceCalendar = Calendar.getInstance();
        invoiceCalendar.setTime(invoiceDate);

        // Year and day-of-year are compared together, because day-of-year alone would match the
        // same date in another year.
        if ((currentCalendar.get(Calendar.YEAR) != invoiceCalendar.get(Calendar.YEAR)) || (currentCalendar.get(Calendar.DAY_OF_YEAR) != invoiceCalendar.get(Calendar.DAY_OF_YEAR))) {
            return false;
        }

        ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
        if ((paymentTypes != null) && !paymentTypes.isEmpty()) {
            for (InvoicePaymentType payType : paymentTypes) {
                PaymentType pType = PaymentType.get(payType.payment_type_id);

                if (pType == null) {
                    return false;
                }

                PaymentMethod3 method = pType.payment_method;

                if ((invoice.partner_id == null) && (invoice.getInvoiceSubject() == null)) {
                    if ((method != PaymentMethod3.CASH) && (method != PaymentMethod3.CARD) && (method != PaymentMethod3.ACCOUNT)) {
                        return false;
                    }
                } else {
                    if ((method != PaymentMethod3.CASH) && (method != PaymentMethod3.CARD)) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns true when the invoice has no partner or the partner's checkGDPRPermission() is
     * false. Otherwise it returns true only for a loaded user with is_gdpr. invoice must be
     * non-null here.
     */
    public final boolean isGdprAllowed() {
        if ((invoice.partner_id == null) || !Partner.get(invoice.partner_id).checkGDPRPermission()) {
            return true;
        }

        final User user = PrinterSession.getOrLoadUser();

        return user != null && user.is_gdpr;
    }


    /**
     * A super admin may always edit. Anyone else may edit only while isFiscalizable holds.
     * onCreate uses this to decide whether the save button shows.
     */
    public final boolean isEditable() {
        final User user = PrinterSession.getOrLoadUser();

        if (user != null && user.isSuperAdmin()) {
            return true;
        }

        return isFiscalizable();
    }

    /**
     * Call after any change to invoice. It rebuilds the options menu and pushes the current
     * invoice into the data fragment, rebinding only when the fragment's view already exists.
     */
    public final void refreshInvoiceViews() {
        invalidateOptionsMenu();

        final BillDataFragment fragment = (BillDataFragment) getSupportFragmentManager().findFragmentByTag("IncomingInvoiceData");
        if (fragment != null) {
            fragment.invoice = invoice;
            if (fragment.getView() != null) {
                fragment.bindInvoiceData(fragment.getView());
            }
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bill_review);

        // On a fresh start the fragment is added, and the id and auto-print flag come from the
        // intent. On recreation the fragment manager restores the fragment, and the id and
        // original values come from the saved state.
        Long openId = 0l;
        if (savedInstanceState == null) {
            invoiceEditFragment = new BillDataFragment();
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.invoiceEditFragment, invoiceEditFragment, "IncomingInvoiceData");
            transaction.commit();
            openId = getIntent().getExtras().getLong("OpenInvoiceId");
            autoPrintCorrective = getIntent().getBooleanExtra("auto_print_corrective", false);
        } else {
            openId = savedInstanceState.getLong("invoiceId");
            final String savedPaymentMethodName = savedInstanceState.getString("original_payment_method");
            if (!TextUtils.isEmpty(savedPaymentMethodName)) {
                try {
                    // An unknown saved enum name falls back to null, which the code below then
                    // replaces with the method read from the invoice.
                    originalPaymentMethod = PaymentMethod3.valueOf(savedPaymentMethodName);
                } catch (final IllegalArgumentException ignored) {
                    originalPaymentMethod = null;
                }
            }
            originalPartnerOib = savedInstanceState.getString("original_partner_oib");
        }

        itemList = (RecyclerView) findViewById(R.id.listViewItems);
        itemList.setLayoutManager(new LinearLayoutManager(this));

        itemAdapter = new InvoiceItemAdapter(this, R.layout.list_item_invoice_item_with_note, new ArrayList<InvoiceItem>(), false);
        itemList.setAdapter(itemAdapter);

        invoice = Invoice.get(openId);

        // The originals are captured only when nothing was restored. After recreation they
        // therefore still describe the invoice as it was when first opened, not as later edited.
        if (originalPaymentMethod == null) {
            originalPaymentMethod = getPaymentMethod(invoice);
        }

        if (originalPartnerOib == null) {
            if (invoice != null && invoice.partner_id != null) {
                final Partner partner = Partner.get(invoice.partner_id);
                if (partner != null && !TextUtils.isEmpty(partner.oib)) {
                    originalPartnerOib = partner.oib;
                }
            }
        }

        // With no invoice the adapter gets an empty list, so the item list shows nothing instead
        // of failing.
        itemAdapter.setItems(invoice != null ? invoice.getInvoiceItems() : new ArrayList<InvoiceItem>());

        if (invoice != null) {
            final DocumentType2 type = invoice.invoice_type;

            final ActionBar ab = getSupportActionBar();
            if (ab != null) {
                if (type == null) {
                    this.applyTitleResource(R.string.title_incoming_invoice, ab);
                } else {
                    // Titles follow the declaration order of DocumentType2: ordinals 3 and 4 share
                    // title_internal_document, and ordinals above 6 keep the current title.
                    // Reordering the enum constants changes which title each type gets.
                    switch (type.ordinal()) {

                        case 0:
                            this.applyTitleResource(R.string.title_bill, ab);
                            break;

                        case 1:
                            this.applyTitleResource(R.string.title_incoming_invoice, ab);
                            break;

                        case 2:
                            this.applyTitleResource(R.string.title_return_to_sender, ab);
                            break;

                        case 3:
                            this.applyTitleResource(R.string.title_internal_document, ab);
                            break;

                        case 4:
                            this.applyTitleResource(R.string.title_internal_document, ab);
                            break;

                        case 5: {
                            this.applyTitleResource(R.string.title_vkr_bill, ab);
                            break;
                        }

                        case 6:
                            this.applyTitleResource(R.string.title_cash_receipt, ab);
                            break;

                        default:
                            break;
                    }
                }
            }

            if ((invoice != null) && (invoice.getInvoiceNumber() != null)) {
                // A VKR document shows acVKRInvoiceNumber in the number field, and the field is
                // left untouched when that value is null.
                if (invoice.invoice_type != DocumentType2.VKR) {
                    if (invoice.getInvoiceNumber() != null) {
                        ViewUtil.setActivityText(this, R.id.number, invoice.getInvoiceNumber().toString());
                    } else {
                        ViewUtil.setActivityText(this, R.id.number, "null");
                    }
                } else {
                    final String txNumber = invoice.acVKRInvoiceNumber;
                    if (txNumber != null) {
                        ViewUtil.setActivityText(this, R.id.number, txNumber);
                    }
                }
            }
            ViewUtil.setActivityText(this, R.id.date, DateFormat.getDateFormat(this).format(invoice.invoice_uts));

            // Both totals are rounded to cents and written as plain strings followed by a space
            // and the default currency sign.
            ViewUtil.setActivityText(this, R.id.total, invoice.total_amount.roundToCents().toPlainString() + " " + Currency.getDefaultCurrencySign());
            ViewUtil.setActivityText(this, R.id.totalWithTax, invoice.total_amount_with_tax.roundToCents().toPlainString() + " " + Currency.getDefaultCurrencySign());

            // A cash receipt hides the row with the tax-inclusive price.
            if (invoice.invoice_type == DocumentType2.CASH_RECEIPT) {
                ViewUtil.setActivityVisibility(this, R.id.layout_price_with_tax, View.GONE);
            }
        }

        final BillDataFragment fragment = (BillDataFragment) getSupportFragmentManager().findFragmentByTag("IncomingInvoiceData");
        if (fragment != null) {
            fragment.invoice = invoice;
            if (fragment.getView() != null) {
                fragment.bindInvoiceData(fragment.getView());
            }
        }

        // When editable, the save button shows. A super admin may type into the number field only
        // while invoice_ref is empty. Once a ref exists, the field is not focusable, yet stays
        // enabled for super admins and is disabled for everyone else.
        if (isEditable()) {
            ViewUtil.setActivityVisibility(this, R.id.save, View.VISIBLE);
            numberField = (EditText) findViewById(R.id.number);

            // Edit mala polja (broj računa) samo za Superadmin
            final User user = PrinterSession.getOrLoadUser();
            final boolean isSuperAdmin = user != null && user.isSuperAdmin();
            if (isSuperAdmin && TextUtils.isEmpty(invoice.invoice_ref)) {
                numberField.setFocusable(true);
                numberField.setFocusableInTouchMode(true);
                numberField.setEnabled(true);
            } else {
                numberField.setFocusable(false);
                numberField.setFocusableInTouchMode(false);
                numberField.setEnabled(isSuperAdmin);
            }
            // The save click is dispatched through ClickDispatcher with code 24.
            findViewById(R.id.save).setOnClickListener(new ClickDispatcher(this, 24));
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the
            // surrounding views do not shift.
            ViewUtil.setActivityVisibility(this, R.id.save, View.INVISIBLE);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {

        // Each entry's item id is the value onOptionsItemSelected switches on: 5 obvimex, 9 stock,
        // 7 cancel, 26 error corrective, 12 pay, 27 finish corrective in the register, 6 print, 14
        // PDF, 1 copy and 25 scan. The third argument only sets each entry's position.
        if ((invoice != null) && ((invoice.invoice_type == DocumentType2.INVOICE) || (invoice.invoice_type == DocumentType2.VKR)) && FiscalConfig.isFiscalEnabled()) {
            final int processor = FiscalManager.DEFAULT_MODE;
            final Date notifyBeforeStartDate;
            if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
                final Calendar calendar = Calendar.getInstance();
                // Slovenia passes a fixed cutoff date to needsObvimex; other countries pass
                // null.
                calendar.set(2015, Calendar.DECEMBER, 1);
                notifyBeforeStartDate = calendar.getTime();
            } else {
                notifyBeforeStartDate = null;
            }
            // needsObvimex alone decides whether the obvimex entry appears. Slovenia passes it the
            // cutoff set above, and other countries pass null.
            final boolean canEdit = invoice == null ? false : FiscalManager.needsObvimex(invoice, notifyBeforeStartDate);

            if (canEdit) {
                MenuItem item = menu.add(0, 5, 5, R.string.menu_fiscalize).setIcon(R.drawable.ic_send_grey);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

        final Date croatiaDeadline = FiscalConfig.croatiaDeadline;

        // The stock entry appears for an invoice or VKR that already has a zki_code but whose
        // warehouse is not yet updated. Case 9 checks is_warehouse_updated again before acting.
        if ((invoice != null) && ((invoice.invoice_type == DocumentType2.INVOICE) || (invoice.invoice_type == DocumentType2.VKR)) && (invoice.zki_code != null) && !invoice.is_warehouse_updated) {
            MenuItem item = menu.add(0, 9, 6, R.string.menu_stock).setIcon(R.drawable.ic_warehouse_grey);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // Cancel is offered for any non-cancelled document outside Kosovo non-B2B. In Montenegro
        // it also needs CANCEL_INVOICE, and case 7 repeats that check.
        if ((invoice != null) && !invoice.is_canceled && !FiscalConfig.isKosovoNonB2b()
            && ((FiscalConfig.getCountry() != Country2.MONTENEGRO)
            || currentUserHasPermission(SecurityArea.CANCEL_INVOICE))) {

            MenuItem item = menu.add(0, 7, 1, R.string.menu_cancel_document).setIcon(R.drawable.ic_trash);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // These conditions repeat the guard in case 26, so the two must be kept identical when
        // either one changes.
        if ((FiscalConfig.getCountry() == Country2.MONTENEGRO) && (invoice != null)
                 && ((invoice.invoice_type == DocumentType2.INVOICE) || (invoice.invoice_type == DocumentType2.VKR))
                 && !invoice.is_canceled && !FormatUtils.isBlank(invoice.zki_code)
                 && !invoice.is_error_corrective
                 && !Invoice.hasCorrectiveIssuedFor(invoice.id)) {
            final MenuItem correctiveItem = menu.add(0, 26, 8, R.string.menu_error_corrective)
                    .setIcon(R.drawable.ic_corrective_invoice);
            correctiveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // Every unpaid type except a cash receipt gets the pay entry.
        if ((invoice != null) && !invoice.is_paid && (invoice.invoice_type != DocumentType2.CASH_RECEIPT)) {
            MenuItem item = menu.add(0, 12, 4, R.string.label_pay).setIcon(R.drawable.ic_cashregister_grey);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // Shown for a Montenegro error corrective that carries the original invoice's zki code but
        // has no zki code of its own yet.
        if ((FiscalConfig.getCountry() == Country2.MONTENEGRO) && (invoice != null)
                 && ((invoice.invoice_type == DocumentType2.INVOICE) || (invoice.invoice_type == DocumentType2.VKR))
                 && invoice.is_error_corrective
                 && !TextUtils.isEmpty(invoice.corrective_original_zki_code)
                 && TextUtils.isEmpty(invoice.zki_code)) {
            final MenuItem finishCorrectiveItem = menu.add(0, 27, 9, R.string.label_edit_in_register)
                    .setIcon(R.drawable.ic_cashregister_grey);
            finishCorrectiveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // INVOICE and VKR are printable except under Kosovo non-B2B, while INTERNAL and
        // CASH_RECEIPT are always printable. In every case the entry is hidden when
        // isPrintCopyForbidden holds.
        if (((invoice != null)
                && ((((invoice.invoice_type == DocumentType2.INVOICE) || (invoice.invoice_type == DocumentType2.VKR)) && !FiscalConfig.isKosovoNonB2b())
            )) || ((invoice != null) && (invoice.invoice_type == DocumentType2.INTERNAL)) || ((invoice != null) && (invoice.invoice_type == DocumentType2.CASH_RECEIPT))) {

            if (!isPrintCopyForbidden(invoice)) {
                MenuItem item = menu.add(0, 6, 2, R.string.menu_print2).setIcon(R.drawable.ic_menu_print);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

        // Unlike printing, PDF export is not excluded for Kosovo non-B2B. It is hidden only by the
        // copy permission rule.
        if ((invoice != null) && ((invoice.invoice_type == DocumentType2.INVOICE) || (invoice.invoice_type == DocumentType2.INTERNAL) || (invoice.invoice_type == DocumentType2.CASH_RECEIPT) || (invoice.invoice_type == DocumentType2.VKR))
            ) {

            if (!isPrintCopyForbidden(invoice)) {
                MenuItem item = menu.add(0, 14, 3, R.string.label_export_to_pdf).setIcon(R.drawable.ic_pdf);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        if ((invoice != null) && (invoice.invoice_type == DocumentType2.INVOICE)) {
            final MenuItem item = menu.add(0, 1, 7, R.string.label_create_new).setIcon(R.drawable.ic_dodatno_grey);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if ((invoice != null) && (invoice.invoice_type == DocumentType2.INCOMING_INVOICE)) {
            final MenuItem item = menu.add(0, 25, 1, R.string.label_create_new_scan).setIcon(R.drawable.ic_scan_grey);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        // Entries from the base class are added after this class's own entries.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        // Cancels this activity's pending UI tasks before the base teardown, so none of them runs
        // against a destroyed activity.
        uiTaskRunner.cancelGroup(this);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            // The first scan creates a Document, links it to the invoice and opens the scan screen
            // in new mode. Later visits reuse the linked scan document. The menu adds this entry
            // only when an invoice exists.
            case 25:
                Entity document = null;
                boolean isNew = false;

                if (InvoiceDocumentLink.queryByInvoiceId(invoice.id).size() == 0) {
                    document = Document.createDocument(invoice);
                    InvoiceDocumentLink.createInvoiceDocumentLink(document.id, invoice.id);
                    isNew = true;
                } else {
                    document = Document.queryInvoiceScanDocument(invoice.id);
                }

                DocumentScanDetailActivity.launch(document.id, this, isNew);

                return true;

            case 26: {
                // Offer an error corrective with the same items as the original invoice
                if ((invoice != null)
                        && (FiscalConfig.getCountry() == Country2.MONTENEGRO)
                        && ((invoice.invoice_type == DocumentType2.INVOICE
                             || invoice.invoice_type == DocumentType2.VKR))
                        && !invoice.is_canceled
                        && !FormatUtils.isBlank(invoice.zki_code)
                        && !invoice.is_error_corrective
                        && !Invoice.hasCorrectiveIssuedFor(invoice.id)) {
                    final CharSequence[] options = new CharSequence[]{
                            getString(R.string.menu_error_corrective_same_invoice)};
                    final AlertDialog.Builder builder =
                            new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.menu_error_corrective));
                    builder.setItems(options,
                            new ConfirmDialogListener(this, 2));
                    builder.show();
                }
                return true;
            }

            case 27: {
                // Open the cash register pre-loaded with this invoice.
                if (invoice != null && invoice.id != null) {
                    // This activity closes only when the register accepted the invoice. Otherwise
                    // it stays open and shows toast_open_register_first.
                    if (CashRegisterActivity.launchWithInvoice(this, invoice.id)) {
                        finish();
                    } else {
                        ViewUtil.showShortToastResource(R.string.toast_open_register_first);
                    }
                }
                return true;
            }

            case 5:
                if (paymentServiceHolder != null) {
                    final PaymentService service = paymentServiceHolder.service;
                    final FiscalizeResult result = new FiscalizeResult(invoice, false);
                    // Start the obvimex task unless one is already running
                    if (service.task == null || !PaymentService.busy) {
                        try {
                            // currentOperation 2 marks a obvimex; getProgressDialog uses it
                            // for the caption and openPrintPreview uses it to decide on the
                            // Montenegro corrective print.
                            PaymentService.currentOperation = 2;
                            // Obvimex builds PayTask with code 1. The rejection handling below
                            // matches the tag_payment branch.
                            service.task = new PayTask(1, service);
                            service.task.executeAsync(service.taskRunner.serialExecutor, result);
                            PaymentService.busy = true;
                        } catch (final RejectedExecutionException ex) {
                            Log.debugWithException("PaymentService", "Obvimex task rejected by executor", ex);
                            PaymentService.busy = false;
                            PaymentService.currentOperation = 0;
                        }
                    }
                } else {
                    ViewUtil.showShortToastResource(R.string.error_payment_service_not_ready);
                }
                break;

            case 9:
                if ((invoice != null) && !invoice.is_warehouse_updated) {
                    // setTransactionSuccessful2 is reached only when the warehouse update does not
                    // throw, and endTransaction always runs in finally, so a failed update ends
                    // the transaction without marking it successful.
                    DbSession.beginTransaction2();
                    try {
                        BusinessHelper.updateWarehouseByOutputInvoice(invoice.id);
                        DbSession.setTransactionSuccessful2();
                        ViewUtil.showShortToast(R.string.toast_stock_updated);
                    } catch (final CloudJsonException ex) {
                        CrashReporter.reportException(ex);
                        ViewUtil.showShortToastMessage(ex.getMessage());
                    } catch (final RuntimeException ex) {
                        CrashReporter.reportException(ex);
                        ViewUtil.showLongToast(R.string.error_update_stock);
                    } finally {
                        DbSession.endTransaction();
                    }
                }

                break;

            case 7:

                // Storno checks in order: a cancelled invoice gets error_receipt_canceled, and a
                // Montenegro user without CANCEL_INVOICE is refused. In Slovenia, a payment of the
                // configured pay_wiser_payment_type that has a payment_number first goes through
                // paywiser_dialog. Montenegro without today's initial cash deposit is refused.
                // Only then is confirmCancelInvoice called with the loaded user.
                if (invoice != null && !invoice.is_canceled) {
                    if ( FiscalConfig.getCountry() == Country2.MONTENEGRO
                            && !currentUserHasPermission(SecurityArea.CANCEL_INVOICE)) {
                        ViewUtil.showShortToastResourceId(R.string.sec_cancel_invoice_err);
                        return true;
                    }
                    final InvoicePaymentType payWiserPayType = invoice.getPaymentTypesByPaymentTypeCode(ConfigStore.getString("pay_wiser_payment_type"));
                    if ((FiscalConfig.getCountry() == Country2.SLOVENIA) && (payWiserPayType != null) && (payWiserPayType.payment_number != null)) {
                        final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(getString(R.string.question_cancel_paywiser_invoice_title), getString(R.string.question_cancel_paywiser_invoice));
                        dialog.show(getSupportFragmentManager(), "paywiser_dialog");
                        return true;
                    }

                    if ((FiscalConfig.getCountry() == Country2.MONTENEGRO)) {
                        if ((FiscalConfig.getCountry() == Country2.MONTENEGRO) && (CashDeposit.getTodaysInitialDepostite() == null)) {
                            ViewUtil.showLongToast(R.string.toast_error_storno_no_initial_cash_deposit);
                            return true;
                        }
                    }

                    final User user = PrinterSession.getOrLoadUser();
                    if (user != null) {
                        confirmCancelInvoice(user);
                    } else {
                        ViewUtil.showShortToastResource(R.string.error_unknown_logon);
                    }
                } else {
                    ViewUtil.showShortToastResource(R.string.error_receipt_canceled);
                }
                return true;

            case 6:

                // Device printing. Both branches check the copy permission and GDPR, render with
                // printByWidth, and then either open a preview when QueryHelpers.n() is false or
                // queue a PrintInvoiceTask. Serbia uses InvoiceReceipt for INVOICE and VKR with
                // task code 0, and other countries use ReportCompleteInvoice with code 1.
                try {
                    if (isPrintCopyForbidden(invoice)) {
                        ViewUtil.showShortToastResourceId(R.string.sec_print_invoice_copy_err);
                        return true;
                    }

                    if (!isGdprAllowed()) {
                        ViewUtil.showShortToastResource(R.string.label_gdpr_permission);
                        return true;
                    }

                    if (FiscalConfig.getCountry() == Country2.SERBIA) {
                        final Printer2 printer;
                        if ((invoice.invoice_type == DocumentType2.INVOICE) || (invoice.invoice_type == DocumentType2.VKR)) {
                            printer = new InvoiceReceipt(0, invoice.id);
                        } else if (invoice.invoice_type == DocumentType2.INTERNAL) {
                            printer = new InternalInvoiceReport(invoice.id);
                        } else {
                            printer = new CashReceiptReport(invoice.id);
                        }


                        final ReportBuilder builder = new ReportBuilder(printer.getFilename());
                        printer.printByWidth(builder);

                        if (!QueryHelpers.n()) {
                            printer.preparePreview(builder);

                            startActivity(new Intent(this, PrintPreviewActivity.class));

                            return true;
                        } else {
                            // A second tap while isPrinting is true queues no new task, but the
                            // Serbian fiscal copy request below is not guarded by this flag.
                            if (!isPrinting) {
                                isPrinting = true;

                                final PrintInvoiceTask task = new PrintInvoiceTask(this, printer, builder, 0);
                                PantheonRAApplication.executor.execute(task);
                            }

                            if (FiscalConfig.getCountry() == Country2.SERBIA) {
                                if (paymentServiceHolder != null) {
                                    paymentServiceHolder.service.startFiscalCopy(new FiscalizeResult(invoice));
                                }
                            }
                        }
                    } else {
                        final Printer2 printer;
                        if ((invoice.invoice_type == DocumentType2.INVOICE) || (invoice.invoice_type == DocumentType2.VKR)) {

                            printer = new ReportCompleteInvoice(invoice.id);

                        } else if (invoice.invoice_type == DocumentType2.INTERNAL) {

                            printer = new InternalInvoiceReport(invoice.id);

                        } else {
                            // Cash receipt
                            printer = new CashReceiptReport(invoice.id);
                        }

                        final ReportBuilder builder = new ReportBuilder(printer.getFilename());
                        printer.printByWidth(builder);
                        if (!QueryHelpers.n()) {
                            printer.preparePreview(builder);

                            startActivity(new Intent(this, PrintPreviewActivity.class));

                            return true;
                        } else {
                            if (!isPrinting) {
                                isPrinting = true;

                                final PrintInvoiceTask task = new PrintInvoiceTask(this, printer, builder, 1);
                                PantheonRAApplication.executor.execute(task);
                            }

                            if (FiscalConfig.getCountry() == Country2.SERBIA) {
                                if (paymentServiceHolder != null) {
                                    paymentServiceHolder.service.startFiscalCopy(new FiscalizeResult(invoice));
                                }
                            }
                        }
                    }
                } catch (final CloudJsonException ex) {
                    Log.debugWithException("BillReviewActivity", "Error preparing report", ex);
                    ViewUtil.showShortToastMessage(getString(R.string.error_print_prepare) + " " + ex.getLocalizedMessage());
                } catch (final RuntimeException ex) {
                    Log.debugWithException("BillReviewActivity", "Error printing report", ex);
                    ViewUtil.showShortToastResource(R.string.error_print_try_again);
                }

                break;

            case 14:

                try {
                    if (isPrintCopyForbidden(invoice)) {
                        ViewUtil.showShortToastResourceId(R.string.sec_print_invoice_copy_err);
                        return true;
                    }

                    if (!isGdprAllowed()) {
                        ViewUtil.showShortToastResource(R.string.label_gdpr_permission);
                        return true;
                    }

                    // When QueryHelpers.n() is false a preview opens. Outside Serbia it always uses the
                    // complete invoice report, whatever the type. Otherwise the "pdf_dialog"
                    // question follows: yes sends by email and no saves.
                    if (!QueryHelpers.n()) {
                        if (FiscalConfig.getCountry() == Country2.SERBIA) {
                            final InvoiceReceipt printer = new InvoiceReceipt(0, invoice.id);
                            final ReportBuilder builder = new ReportBuilder(printer.getFilename(), PrinterPaper.A4);
                            printer.printByWidth(builder);
                            printer.preparePreview(builder);

                            startActivity(new Intent(this, PrintPreviewActivity.class));
                            return true;
                        } else {
                            final Printer2 printer = new ReportCompleteInvoice(invoice.id);
                            final ReportBuilder builder = new ReportBuilder(printer.getFilename(), PrinterPaper.A4);
                            ((ReportCompleteInvoice) printer).printInternal(builder, false);
                            printer.preparePreview(builder);

                            startActivity(new Intent(this, PrintPreviewActivity.class));
                            return true;
                        }
                    } else {
                        // email stays empty when no partner address is found, which selects the
                        // shorter label_send_this_invoice question. Otherwise the question ends
                        // with the address followed by a question mark.
                        String email = "";
                        final MoveSubject subject = invoice.getInvoiceSubject();
                        if (subject != null) {
                            final Partner p = Partner.get(subject.partner_id);
                            if (p != null) {
                                if (!TextUtils.isEmpty(p.email)) {
                                    email = p.email;
                                }
                            }
                        } else if (invoice.partner_id != null) {
                            final Partner p = Partner.get(invoice.partner_id);
                            if (!TextUtils.isEmpty(p.email)) {
                                email = p.email;
                            }
                        }

                        String msg;
                        if (email.isEmpty()) {
                            msg = getString(R.string.label_send_this_invoice);
                        } else {
                            msg = getString(R.string.label_send_this_invoice1) + " " + email + "?";
                        }

                        // Custom button texts replace the default yes and no. The answer comes
                        // back with tag "pdf_dialog" through onDateRangeConfirmed, which sends, or
                        // onNegative, which opens.
                        final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(getString(R.string.label_pdf), msg);
                        dialog.positiveText = getString(R.string.label_send_this_invoice_ok_button);
                        dialog.negativeText = getString(R.string.label_send_this_invoice_no_button);
                        dialog.show(getSupportFragmentManager(), "pdf_dialog");
                    }
                } catch (final CloudJsonException ex) {
                    Log.debugWithException("BillReviewActivity", "error printing invoice", ex);
                    ViewUtil.showShortToastMessage(getString(R.string.error_print_prepare) + " " + ex.getLocalizedMessage());
                } catch (final RuntimeException ex) {
                    Log.debugWithException("BillReviewActivity", "error printing invoice", ex);
                    ViewUtil.showShortToastResource(R.string.error_print_try_again);
                }

                break;

            case 12:

                // If the invoice is already paid, the views are refreshed instead, which drops a
                // stale pay entry from the menu.
                if ((invoice != null) && !invoice.is_paid) {
                    // Montenegro error corrective without a JIR is finished in FinishInvoiceActivity.
                    if ((FiscalConfig.getCountry() == Country2.MONTENEGRO)
                            && invoice.is_error_corrective
                            && !TextUtils.isEmpty(invoice.corrective_original_zki_code)
                            && TextUtils.isEmpty(invoice.jir_code)) {
                        final android.content.Intent intent = new android.content.Intent(
                                this, FinishInvoiceActivity.class)
                                .putExtra("invoiceId", invoice.id);
                        // The result of FinishInvoiceActivity returns through the
                        // DispatchingListener registered with code 21.
                        finishInvoiceLauncher.launch(intent);
                    } else {
                        final String title = getString(R.string.title_bill);

                        // Both question texts return through the "tag_payment" branch of
                        // onDateRangeConfirmed, where an outgoing invoice is paid by a service
                        // task and other types are marked paid locally.
                        if (invoice.invoice_type == DocumentType2.INVOICE) {
                            final String text = getString(R.string.label_mark_invoice_paid_question1);
                            final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(title, text);
                            dialog.show(getSupportFragmentManager(), "tag_payment");
                        } else {
                            final String text = getString(R.string.label_mark_invoice_paid_question2);
                            final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(title, text);
                            dialog.show(getSupportFragmentManager(), "tag_payment");
                        }
                    }
                } else {
                    refreshInvoiceViews();
                }

                break;

            case 1:

                // A negative total marks a storno invoice, which is not copied. For example,
                // -10.00 shows toast_copy_storno_invoice_warning, while zero or a positive total
                // makes a copy and opens it in the cash register.
                if (invoice.total_amount_with_tax.isLessThan(MoneyAmount.ZERO)) { // Storno invoice
                    ViewUtil.showShortToast(R.string.toast_copy_storno_invoice_warning);
                } else {
                    try {
                        final Entity copyInvoice = QueryHelpers.copyInvoice(invoice);

                        CashRegisterActivity.launchWithInvoice(this, copyInvoice.id);
                    } catch (CloudJsonException ex) {
                        ViewUtil.showShortToastMessage(ex.getLocalizedMessage());
                    }
                }

                break;

            default:
                // Item ids not handled here, such as home or help, go to the base class.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onPause() {
        // Undoes onResume's work: it stops listening, unbinds, and stops the service only when the
        // activity is finishing and no task is busy, so a running task keeps its service.
        super.onPause();
        isResumed = false;

        if (paymentServiceHolder != null) {
            paymentServiceHolder.service.listeners.remove(this);
        }

        if (isServiceBound) {
            unbindService(paymentServiceConnection);
            isServiceBound = false;
        }

        if ((isFinishing()) && !PaymentService.busy) {
            stopService(new Intent(this, PaymentService.class));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        isResumed = true;
        // BIND_AUTO_CREATE creates the service when needed, and BIND_IMPORTANT raises its priority
        // while bound. isServiceBound is set straight after, so onPause knows to unbind.
        bindService(new Intent(this, PaymentService.class), paymentServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        isServiceBound = true;

        final DialogFragment dialog;
        // A task still running, for example across a rotation, gets its progress dialog back.
        // Otherwise any progress dialog left over from before is dismissed.
        if (PaymentService.busy) {
            dialog = getProgressDialog(true);
        } else if ((dialog = getProgressDialog(false)) != null) {
            dialog.dismiss();
        }

    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // Saves the displayed id, or the intent's id when loading failed, so that onCreate can try
        // again. An id of 0 is not written, and Bundle.getLong then returns 0 on restore.
        if ((invoice != null) && (invoice.id != null)) {
            outState.putLong("invoiceId", invoice.id);
        } else {
            if (getIntent().getExtras().getLong("OpenInvoiceId") != 0) {
                outState.putLong("invoiceId", getIntent().getExtras().getLong("OpenInvoiceId"));
            }
        }
        outState.putInt("invoice_count", 0);
        if (originalPaymentMethod != null) {
            // Stored as the enum name and read back in onCreate with PaymentMethod3.valueOf.
            outState.putString("original_payment_method", originalPaymentMethod.name());
        }
        if (!TextUtils.isEmpty(originalPartnerOib)) {
            outState.putString("original_partner_oib", originalPartnerOib);
        }
        super.onSaveInstanceState(outState);
    }
}
