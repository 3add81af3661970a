/*
 * Runs order work and posts its outcome back through activity.taskRunner.postToMain, wrapped in a
 * ResultDispatcher. The first constructor sets mode 0, which turns an order into an invoice of the
 * given document type and reports either the new invoice id or an error text in a WarehouseFilter
 * (dispatcher 11). The second constructor sets mode 1, which renders the order report for export
 * or printing and reports an ExportResult (dispatcher 12). The two constructors differ only in the
 * order of the Long and boolean arguments. payload holds a DocumentType2 in mode 0 but a partner
 * id in mode 1.
 */
package app.order.detail;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.OrderItemLink;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;

import app.bluetooth.PrinterCommands;
import app.config.FiscalConfig;
import app.core.AppException;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.enums.Country2;
import app.enums.DocumentStatus;
import app.enums.DocumentType2;
import app.fiscal2.CloudJsonException;
import app.print.PrinterSession;
import app.print.invoice.OrderReport;
import app.print2.BillPdf;
import app.print2.PdfException;
import app.tasks.ResultDispatcher;
import app.util.FormatUtils;
import app.warehouse.WarehouseFilter;
import report.ReportBuilder;

public final class OrderDeliveryTask implements Runnable {

    public final OrderDetailActivity activity;
    public final Long orderId;
    /**
     * In mode 0, true delivers only part of the order; in mode 1 it picks the PDF branch over the
     * printer branch.
     */
    public final boolean partial;
    public final Object payload;
    public final int mode;
    public final int extra;

    public OrderDeliveryTask(OrderDetailActivity activity, Long orderId, boolean partial, DocumentType2 documentType, int action) {
        this.mode = 0;
        this.activity = activity;
        this.partial = partial;
        this.orderId = orderId;
        this.payload = documentType;
        this.extra = action;
    }

    public OrderDeliveryTask(OrderDetailActivity activity, boolean partial, Long orderId, Long partnerId, int action) {
        this.mode = 1;
        this.activity = activity;
        this.partial = partial;
        this.orderId = orderId;
        this.payload = partnerId;
        this.extra = action;
    }


    @Override
    public final void run() {
        ExportResult result;

        switch (mode) {
            case 0:
                int requestCode = OrderDetailActivity.REQUEST_CODE;
                WarehouseFilter cursorFilter = new WarehouseFilter();
                try {
                    Order order = Order.get(orderId);
                    // A missing order leaves only nameFilter set, so the main thread still gets a
                    // result, but with no invoice id.
                    if (order == null) {
                        cursorFilter.nameFilter = "Unable to load order";

                    } else {
                        // For a full delivery the order is prepared before the save, so the change
                        // is persisted with it.
                        if (!partial) {
                            order.setForCompleteDelivery();
                        }
                        order.saveAndCommit();

                        final Invoice invoice = com.bumptech.glide.QueryHelpers.newInvoice((DocumentType2) payload);
                        // order_num is copied as text; a null order_num leaves the invoice's
                        // order_number null.
                        invoice.order_number = order.order_num != null ? order.order_num.toString() : null;
                        invoice.saveAndCommit();

                        // Without a partner no move subject is set on the invoice.
                        if (order.partner_id != null) {
                            invoice.setAndSaveMoveSubject(MoveSubject.from(invoice, Partner.get(order.partner_id)));
                        }

                        for (OrderItem orderItem : order.getOrderItemsForDelivery()) {
                            // shared instances are created on first use
                            if (PrinterCommands.sharedFirst == null) {
                                PrinterCommands.sharedFirst = new PrinterCommands(7);
                            }
                            Entity invoiceItem = PrinterCommands.createInvoiceItem(orderItem, invoice);
                            invoiceItem.saveAndCommit();

                            if (PrinterCommands.sharedSecond == null) {
                                PrinterCommands.sharedSecond = new PrinterCommands(9);
                            }
                            // Each link pairs the new invoice item's id with the source order
                            // item's id under a freshly generated uid.
                            OrderItemLink link = new OrderItemLink(invoiceItem.id, orderItem.id, FormatUtils.generateUid());
                            // Every link is saved in its own transaction, and endTransaction runs
                            // in finally even when save throws. Any exception other than
                            // CloudJsonException then leaves run without posting a result.
                            DbSession.beginTransaction2();
                            try {
                                link.save(DocumentStatus.WORK);
                                DbSession.setTransactionSuccessful2();
                            } finally {
                                DbSession.endTransaction();
                            }
                        }

                        // The order is marked delivered, fully or partly, only after every item
                        // has been linked.
                        if (partial) {
                            order.markPartialDelivered();
                        } else {
                            order.markDelivered();
                        }

                        // Recalculation runs once, after the loop, over the invoice with all its
                        // items.
                        CursorUtils.getInvoiceCalculator().recalculateInvoice(invoice, true);

                        // On success categoryId carries the invoice id and nameFilter is not
                        // assigned; on failure only nameFilter is assigned.
                        cursorFilter.categoryId = invoice.id;
                    }
                } catch (CloudJsonException e) {
                    // The exception's localized message becomes the error text reported to the
                    // main thread.
                    cursorFilter.nameFilter = e.getLocalizedMessage();
                }

                activity.taskRunner.postToMain(new ResultDispatcher(11, this, cursorFilter));
                break;
            default:
                // Here partial selects what happens when QueryHelpers.n() returns true: true
                // builds a BillPdf, false sends the report to a PrinterDriver.
                if (partial) {
                    requestCode = OrderDetailActivity.REQUEST_CODE;

                    result = new ExportResult();
                    Partner partner = null;
                    if (payload != null) {
                        partner = Partner.get((Long) payload);
                    }
                    // The report is built only if there is no partner, the partner's
                    // checkGDPRPermission() is false, or the current user has is_gdpr; otherwise
                    // allowed becomes false and nothing is built. Example: a partner whose check
                    // returns true and a user without is_gdpr gives allowed false.
                    if ((partner == null || !partner.checkGDPRPermission() || PrinterSession.getOrLoadUser().is_gdpr)) {
                        try {
                            OrderReport document = new OrderReport(orderId);
                            ReportBuilder fileInfo = new ReportBuilder(document.getFilename());
                            document.printByWidth(fileInfo);
                            // When QueryHelpers.n() returns false, the report and its laid-out
                            // builder are handed back with done set to true for the main thread to
                            // handle.
                            if (!com.bumptech.glide.QueryHelpers.n()) {
                                result.done = true;
                                result.document = document;
                                result.fileInfo = fileInfo;
                            } else {
                                // The PDF takes the laid-out buffer text plus the builder's header
                                // and footer; the result carries it in receipt while done stays
                                // false.
                                BillPdf pdf = new BillPdf(document.getFilename(), fileInfo.buffer.toString());
                                pdf.header = fileInfo.header;
                                pdf.footer = fileInfo.footer;
                                // The logo is loaded only when the fiscal country is Kosovo or
                                // Montenegro.
                                if (FiscalConfig.getCountry() == Country2.KOSOVO || FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                                    pdf.loadLogo();
                                }
                                pdf.generate();
                                result.receipt = pdf;

                            }
                        } catch (CloudJsonException e) {
                            // This branch catches only CloudJsonException and AppException; a
                            // RuntimeException here ends run with no result posted.
                            result.loadError = e;
                        } catch (AppException e) {
                            result.signError = e;
                        }
                    } else {
                        result.allowed = false;
                    }
                } else {
                    requestCode = OrderDetailActivity.REQUEST_CODE;

                    result = new ExportResult();
                    Partner partner = null;
                    if (payload != null) {
                        partner = Partner.get((Long) payload);
                    }
                    if ((partner == null || !partner.checkGDPRPermission() || PrinterSession.getOrLoadUser().is_gdpr)) {
                        try {
                            OrderReport document = new OrderReport(orderId);
                            ReportBuilder fileInfo = new ReportBuilder(document.getFilename());
                            document.printByWidth(fileInfo);
                            if (!com.bumptech.glide.QueryHelpers.n()) {
                                result.done = true;
                                result.document = document;
                                result.fileInfo = fileInfo;
                            } else {
                                // A report sent to the printer leaves done false and no report in
                                // the result.
                                new androidx.emoji2.text.PrinterDriver(12).print(fileInfo, 2);
                            }
                        } catch (CloudJsonException e) {
                            // This branch records load, PDF and runtime failures in separate
                            // fields; each caught failure ends the build.
                            result.loadError = e;
                        } catch (PdfException e) {
                            result.fiscalError = e;
                        } catch (RuntimeException e) {
                            result.runtimeError = e;
                        }
                    } else {
                        result.allowed = false;
                    }
                }
                // Posted for every outcome that reaches this point, including a refused privacy
                // check.
                activity.taskRunner.postToMain(new ResultDispatcher(12, this, result));
                break;
        }
    }
}
