package report;

import app.print2.PdfException;

/**
 * A printable document (invoice, receipt, report): it names its file, lays itself out for the
 * builder's width, hands the finished text to the print preview and prints it.
 */
public interface Printer2 {
    String getFilename();

    void printByWidth(ReportBuilder report);

    /** Copies the finished report text into the shared buffer the print preview shows. */
    void preparePreview(ReportBuilder report);

    /** Prints the report on the configured printer. */
    void print(ReportBuilder report) throws PdfException;
}
