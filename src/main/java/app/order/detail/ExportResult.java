/*
 * Holds what the order export in OrderDeliveryTask hands to the main thread: the built report or
 * PDF, the error caught on a failure path, and two flags.
 */
package app.order.detail;

import app.core.AppException;
import app.fiscal2.CloudJsonException;
import app.print.invoice.OrderReport;
import app.print2.BillPdf;
import app.print2.PdfException;
import report.ReportBuilder;

public final class ExportResult {

    public CloudJsonException loadError;
    public OrderReport document;
    public ReportBuilder fileInfo;
    public boolean allowed;
    public AppException signError;
    public PdfException fiscalError;
    public boolean done;
    public RuntimeException runtimeError;
    public BillPdf receipt;

    {
        // Defaults: the export is permitted, and nothing is ready to show yet.
        allowed = true;
        done = false;
    }
}
