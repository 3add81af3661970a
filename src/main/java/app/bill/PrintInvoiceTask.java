package app.bill;

import app.print2.PdfException;
import app.util.ViewUtil;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import report.Printer2;
import report.ReportBuilder;

import si.a1.blagajna.R;

/**
 * Prints an invoice report that is already laid out, off the UI thread, and then lets the review
 * screen start the next print. Mode 0 prints the Serbian receipt, mode 1 the invoice of the other
 * countries; a printer failure is shown as a toast.
 */
public final class PrintInvoiceTask implements Runnable {
    public final BillReviewActivity activity;
    public final Printer2 printer;
    public final ReportBuilder builder;
    public final int mode;

    public PrintInvoiceTask(BillReviewActivity activity, Printer2 printer, ReportBuilder builder, int mode) {
        this.activity = activity;
        this.printer = printer;
        this.builder = builder;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            printer.print(builder);
        } catch (PdfException e) {
            activity.runOnUiThread(() -> ViewUtil.showShortToastMessage(
                    activity.getString(R.string.error_print_driver_error_arg, e.getLocalizedMessage())));
        } finally {
            activity.isPrinting = false;
        }
    }
}
