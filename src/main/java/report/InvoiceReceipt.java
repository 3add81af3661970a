/*
 * Builds a printable receipt for one stored invoice in medium, wide and narrow layouts, plus a
 * preview copy and a file name. A constructor loads the invoice by id, checks its type and
 * language, then loads its item and tax rows, and the flag it sets decides which title the layouts
 * print. Each layout reads the last fiscal log entry for the invoice, parses the logged response
 * and request, prints the configured header if one is set, and then prints the title. Checked and
 * unchecked failures leave through rethrow without being declared.
 */
package report;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.DocumentType2;
import app.fiscal2.CloudJsonException;
import app.graphics.ColorUtils;
import app.holder.ErrorReporter;
import app.json.JsonException;
import app.json.JsonMapper;
import app.print2.PdfException;
import app.solver.JwtBuilder;
import app.util.FormatUtils;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.FiskalLog;
import eu.ralsaren.pantheonra.entity.Invoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import si.a1.blagajna.R;

public final class InvoiceReceipt extends BaseReportPrinter implements Printer2 {

    /**
     * Loaded by the constructor from the id it is given; getFilename and every layout read it.
     */
    public final Invoice invoice;

    /**
     * False from the one-argument constructor and true from the two-argument one; when true, the
     * layouts print the not-fiscal title whatever the invoice type.
     */
    public final boolean fiscal;

    /**
     * Any type other than INVOICE, TRAINING or VKR is rejected before the language is checked, so
     * a wrong type is reported first.
     */
    public InvoiceReceipt(Long invId) {
        try {
            fiscal = false;
            invoice = Invoice.get(invId);
            if (invoice.invoice_type != DocumentType2.INVOICE && invoice.invoice_type != DocumentType2.TRAINING
                    && invoice.invoice_type != DocumentType2.VKR) {
                ErrorReporter.fail(R.string.error_invoice_invalid_type);
                throw null;
            }
            // A null language passes; a set one must equal the default locale's language, e.g.
            // "de" under an "en" default throws CloudJsonException carrying "de".
            if (invoice.invoice_language != null && !invoice.invoice_language.equals(Locale.getDefault().getLanguage())) {
                throw new CloudJsonException(R.string.error_invoice_wrong_language, new Object[]{invoice.invoice_language});
            }
            InvoiceItemsReport subReport = new InvoiceItemsReport(invId);
            TaxSummarySection taxReport = new TaxSummarySection(1);
            // Rows load only after both checks pass, so an invoice of the wrong type or language
            // never reaches the loaders.
            subReport.loadItems(invId);
            taxReport.loadTaxRows(invId);
        } catch (Throwable thr) {
            // Catching Throwable and handing it to rethrow lets checked exceptions from the
            // loaders leave the constructor undeclared.
            throw rethrow(thr);
        }
    }

    /**
     * Same steps as the other constructor, but marks the receipt fiscal and builds the item report
     * through its two-argument constructor.
     */
    public InvoiceReceipt(int x, Long invId) {
        try {
            fiscal = true;
            invoice = Invoice.get(invId);
            if (invoice.invoice_type != DocumentType2.INVOICE && invoice.invoice_type != DocumentType2.TRAINING
                    && invoice.invoice_type != DocumentType2.VKR) {
                ErrorReporter.fail(R.string.error_invoice_invalid_type);
                throw null;
            }
            if (invoice.invoice_language != null && !invoice.invoice_language.equals(Locale.getDefault().getLanguage())) {
                throw new CloudJsonException(R.string.error_invoice_wrong_language, new Object[]{invoice.invoice_language});
            }
            InvoiceItemsReport subReport = new InvoiceItemsReport(0, invId);
            TaxSummarySection taxReport = new TaxSummarySection(1);
            subReport.loadItems(invId);
            taxReport.loadTaxRows(invId);
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    @Override
    public final void preparePreview(ReportBuilder rep) {
        rep.logBuffer();
        StringBuffer sb = buffer;
        // Clearing the inherited buffer first makes a repeated preview replace the earlier text
        // rather than append to it.
        sb.setLength(0);
        sb.append(rep.buffer.toString());
    }

    @Override
    public final void print(ReportBuilder rep) throws PdfException {
        // The preview copy is refreshed first, so it holds the same builder text that goes to the
        // driver.
        preparePreview(rep);
        new androidx.emoji2.text.PrinterDriver(12).print(rep, 2);
    }

    @Override
    public final String getFilename() {
        try {
            String p = invoice.invoice_ref;
            // Slashes in both directions become underscores so the reference cannot add path
            // levels, e.g. "A/15\2" gives "inv_A_15_2".
            p = p.replace("/", "_");
            p = p.replace("\\", "_");
            return "inv_" + p;
        } catch (Exception e) {

        }
        // Reached when the invoice or its reference is null, because the replace calls then throw
        // and the empty catch falls through.
        return "inv";
    }

    @Override
    public final void printMedium(ReportBuilder rep) {

        try {
            Date dateDeadline = FiscalConfig.croatiaDeadline;
            String header = ConfigStore.getString("printer_bill_header");

            ArrayList<FiskalLog> fiscalLogs = FiskalLog.queryByInvoiceId(invoice.id);
            // Takes the last entry of the returned list; with no log for the invoice, get(-1)
            // throws IndexOutOfBoundsException, which rethrow passes on.
            FiskalLog fiscalLog = fiscalLogs.get(fiscalLogs.size() - 1);
            JsonMapper mapper = new JsonMapper();
            JwtBuilder builder = new JwtBuilder();
            // Only the request mapper gets this date pattern; the response mapper keeps its
            // defaults.
            builder.datePattern = "yyyy-MM-dd'T'HH:mm:ss";
            JsonMapper requestMapper = builder.build();
            ColorUtils childJiir = null;
            try {
                // the logged response and request are rejected when they parse into these types
                childJiir = mapper.parse(ColorUtils.class, fiscalLog.response);
                if (childJiir != null) {
                    throw new ClassCastException();
                }
                BaseReportPrinter childReq = requestMapper.parse(BaseReportPrinter.class, fiscalLog.request);
                if (childReq != null) {
                    throw new ClassCastException();
                }
            } catch (JsonException json) {
                // Parse failures are wrapped in CloudJsonException before the outer catch rethrows
                // them.
                throw new CloudJsonException(json);
            }
            invoice.getInvoiceVetInsurance();

            // Header
            if (!FormatUtils.isBlank(header)) {
                // Printed only for a non-blank configured header, followed by one empty line
                // before the title.
                rep.printTrimmedWrapped(header);
                rep.printLine("");
            }
            FiscalConfig.getCompanyUnit();
            // Title choice, e.g.: a non-fiscal INVOICE prints the fiscal header, a non-fiscal VKR
            // prints no title, and TRAINING, or any type on a fiscal receipt, prints the
            // not-fiscal label.
            if (!fiscal && invoice.invoice_type != DocumentType2.TRAINING) {
                if (invoice.invoice_type == DocumentType2.INVOICE) {
                    rep.addCenteredDoubleTitle(PantheonRAApplication.instance.getString(R.string.label_fiscal_header_rs));
                }
            } else {
                rep.addCenteredDoubleTitle(PantheonRAApplication.instance.getString(R.string.label_not_fiscal));
            }

            {
                String fieldText = PantheonRAApplication.instance.getString(R.string.label_tin);
                int fieldWidth = 1;
                fieldText = ReportBuilder.padLeft(fieldWidth, fieldText);

            }
            throw null;

        } catch (Throwable thr) {
            // The JSON and index errors above leave through rethrow unwrapped, like any other
            // failure.
            throw rethrow(thr);
        }
    }

    @Override
    public final void printWide(ReportBuilder rep) {
        try {

            Date dateDeadline = FiscalConfig.croatiaDeadline;
            // header, optional
            String header = ConfigStore.getString("printer_bill_header");

            ArrayList<FiskalLog> fiscalLogs = FiskalLog.queryByInvoiceId(invoice.id);
            // As in printMedium, an empty log list makes get(-1) throw.
            FiskalLog fiscalLog = fiscalLogs.get(fiscalLogs.size() - 1);
            JsonMapper mapper = new JsonMapper();
            JwtBuilder builder = new JwtBuilder();
            builder.datePattern = "yyyy-MM-dd'T'HH:mm:ss";
            JsonMapper requestMapper = builder.build();
            ColorUtils childJiir = null;
            try {
                // the logged response and request are rejected when they parse into these types
                childJiir = mapper.parse(ColorUtils.class, fiscalLog.response);
                if (childJiir != null) {
                    throw new ClassCastException();
                }
                BaseReportPrinter childReq = requestMapper.parse(BaseReportPrinter.class, fiscalLog.request);
                if (childReq != null) {
                    throw new ClassCastException();
                }
            } catch (JsonException json) {
                throw new CloudJsonException(json);
            }
            invoice.getInvoiceVetInsurance();

            // Header
            if (!FormatUtils.isBlank(header)) {
                rep.printTrimmedWrapped(header);
                rep.printLine("");
            }
            FiscalConfig.getCompanyUnit();
            // Same rule as in printMedium: a fiscal receipt or a TRAINING invoice gets the
            // not-fiscal label.
            if (!fiscal && invoice.invoice_type != DocumentType2.TRAINING) {
                if (invoice.invoice_type == DocumentType2.INVOICE) {
                    rep.addCenteredDoubleTitle(PantheonRAApplication.instance.getString(R.string.label_fiscal_header_rs));
                }
            } else {
                rep.addCenteredDoubleTitle(PantheonRAApplication.instance.getString(R.string.label_not_fiscal));
            }

            {
                String fieldText = PantheonRAApplication.instance.getString(R.string.label_tin);
                int fieldWidth = 1;
                fieldText = ReportBuilder.padLeft(fieldWidth, fieldText);

            }
            throw null;

        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    @Override
    public final void printNarrow(ReportBuilder rep) {
        try {
            Date dateDeadline = FiscalConfig.croatiaDeadline;
            String header = ConfigStore.getString("printer_bill_header");

            ArrayList<FiskalLog> fiscalLogs = FiskalLog.queryByInvoiceId(invoice.id);
            // An empty log list makes get(-1) throw here too.
            FiskalLog fiscalLog = fiscalLogs.get(fiscalLogs.size() - 1);
            JsonMapper mapper = new JsonMapper();
            JwtBuilder builder = new JwtBuilder();
            builder.datePattern = "yyyy-MM-dd'T'HH:mm:ss";
            JsonMapper requestMapper = builder.build();
            ColorUtils childJiir = null;
            try {
                // the logged response and request are rejected when they parse into these types
                childJiir = mapper.parse(ColorUtils.class, fiscalLog.response);
                if (childJiir != null) {
                    throw new ClassCastException();
                }
                BaseReportPrinter childReq = requestMapper.parse(BaseReportPrinter.class, fiscalLog.request);
                if (childReq != null) {
                    throw new ClassCastException();
                }
            } catch (JsonException json) {
                throw new CloudJsonException(json);
            }
            invoice.getInvoiceVetInsurance();

            // Header
            if (!FormatUtils.isBlank(header)) {
                rep.printTrimmedWrapped(header);
                rep.printLine("");
            }
            FiscalConfig.getCompanyUnit();
            // Same title rule as the other two layouts, so all three agree for a given invoice.
            if (!fiscal && invoice.invoice_type != DocumentType2.TRAINING) {
                if (invoice.invoice_type == DocumentType2.INVOICE) {
                    rep.addCenteredDoubleTitle(PantheonRAApplication.instance.getString(R.string.label_fiscal_header_rs));
                }
            } else {
                rep.addCenteredDoubleTitle(PantheonRAApplication.instance.getString(R.string.label_not_fiscal));
            }

            {
                String fieldText = PantheonRAApplication.instance.getString(R.string.label_tin);
                int fieldWidth = 1;
                fieldText = ReportBuilder.padLeft(fieldWidth, fieldText);

            }
            throw null;

        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable leaves unchanged, and the
        // RuntimeException return type lets callers write throw rethrow(thr) to end the path.
        throw (T) thrown;
    }
}
