/*
 * Prints the given report once with a new PrinterDriver on the calling thread, and logs failures
 * instead of throwing. Mode 0 catches every Exception under a test print message. Other modes
 * catch only PdfException, so any other exception propagates out of run.
 */
package app.home.callbacks;

import eu.ralsaren.pantheonra.monitor.Log;

import report.ReportBuilder;

import app.print2.PdfException;

/**
 * Runs a print job for the given report.
 */
public final class PrintRunnable implements Runnable {

    // 0 = test print, other = cash deposit print
    public final int mode;
    public final ReportBuilder printable;

    public PrintRunnable(ReportBuilder printable, int mode) {
        this.mode = mode;
        this.printable = printable;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                try {
                    new androidx.emoji2.text.PrinterDriver(12).print(this.printable, 1);
                } catch (Exception e) {
                    Log.debugWithException("Home", "test print failed", e);
                }
                break;
            default:
                androidx.emoji2.text.PrinterDriver printer = new androidx.emoji2.text.PrinterDriver(12);
                try {
                    printer.print(this.printable, 1);
                } catch (PdfException e) {
                    Log.debugWithException("CashDepositeDetailsActivity", "Printer error", e);
                }

                break;
        }
    }
}
