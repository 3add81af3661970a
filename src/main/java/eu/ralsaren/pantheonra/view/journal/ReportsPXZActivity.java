/*
 * Builds a fiscal closing report (current state, daily or periodical) for a date range as
 * monospace text, shows it as a scrollable preview, and prints it or turns it into a PDF. onCreate
 * reads the range, type and recalculate flag from the intent extras or from saved state, wires the
 * print and PDF buttons, then starts a single background load tagged with a new generation id from
 * loadCounter. buildReportText takes such an id and checks isStale between sections, so a
 * destroyed screen or a newer load abandons the work. printOrExportReport rebuilds a PDF from the
 * preview text, and the "tag_pdf" dialog answer chooses between opening and emailing it.
 */
package eu.ralsaren.pantheonra.view.journal;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ScreenBackgroundTask;

import androidx.fragment.app.DialogFragment;

import app.config.ConfigStore;
import app.config.FiscalConfig;

import app.core.AppException;

import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogListener;

import app.enums.Country2;
import app.enums.ReportType;

import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;

import app.navigation.BaseHelpActivity;

import app.print.PrinterSession;

import app.print2.BillPdf;

import journal.ReportsClickListener;

import app.util.FormatUtils;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import licensing.SecurityArea;

import report.BaseReportPrinter;
import report.CashDepositReport;
import report.CashDepositReport2;
import report.InternalInvoiceReport;
import report.InvoiceReport3;
import report.InvoiceReport4;
import report.PaymentBreakdownReport;
import report.ReportBuilder;
import report.TaxReportPrinter;

import si.a1.blagajna.R;

public class ReportsPXZActivity extends BaseHelpActivity implements YesNoDialogListener {
    /**
     * Start of the report range; set in onCreate from the extras or the restored bundle and saved
     * again in onSaveInstanceState.
     */
    public Date dateFrom;
    public Date dateTo;
    /**
     * Chooses the section heading, the title, the extra fiscal-day lines and how the final cash
     * balance is computed.
     */
    public ReportType reportType;
    /**
     * Forwarded unchanged to TaxReportPrinter.loadTaxRows.
     */
    public boolean recalculateReport;


    /**
     * Set just before the first load in onCreate so the same instance never queues a second
     * background build.
     */
    public volatile boolean loadStarted = false;

    /**
     * Load generation id. Incremented for each load and on destroy; a report build started with an older id
     * stops early.
     */
    public final AtomicInteger loadCounter = new AtomicInteger(0);

    public static final int DEFAULT_INDEX = 0;

    /**
     * Prints the first and last invoice_ref in the range, excluding invoice_type "B" and the rows
     * dropped by the two Invoice SQL filters, as "label first - last", or "label - " when either
     * query finds nothing. Only buildReportText calls it: daily reports pass sameDay false and
     * periodical reports pass true.
     */
    public static void appendFiscalBillRange(ReportBuilder b, Date from, Date to, boolean sameDay) {
        // The dates are passed as bind parameters.
        final String dateExpr = (FiscalConfig.getCountry() == Country2.MONTENEGRO && !ConfigStore.getBoolean("company_vat") &&
                sameDay)
                ? "COALESCE(i.corrective_original_uts, i.delivery_uts, i.invoice_uts)"
                : "i.invoice_uts";
        final String fromSql = "FROM tRA_Move i "
                + " WHERE " + dateExpr + " >= ? AND " + dateExpr + " <= ? "
                + " AND i.invoice_type <> ? "
                + Invoice.sqlExcludeReplacedByCorrectiveForReport()
                + Invoice.sqlExcludeCorrectiveInvoicesFromTurnover();
        // The order must match the three placeholders in fromSql: range start, range end, then the
        // excluded invoice type.
        final String[] args = {FormatUtils.formatSqlDateTime(from),
                FormatUtils.formatSqlDateTime(to),
                "B"};
        // The two queries share the same filter and differ only in sort direction, so LIMIT 1
        // picks the earliest and then the latest bill.
        String firstBRef = InvoiceReport4.queryFirstString(
                "SELECT i.invoice_ref " + fromSql + " ORDER BY " + dateExpr + " ASC LIMIT 1",
                args);
        String lastBRef = InvoiceReport4.queryFirstString(
                "SELECT i.invoice_ref " + fromSql + " ORDER BY " + dateExpr + " DESC LIMIT 1",
                args);
        if (firstBRef != null && lastBRef != null) {
            b.printLine(PantheonRAApplication.context.getString(R.string.label_fiscal_bills) + firstBRef + " - " + lastBRef);
        } else {
            b.printLine(PantheonRAApplication.context.getString(R.string.label_fiscal_bills) + " - ");
        }
    }

    /**
     * Builds the report preview text. Returns an empty string as soon as the load with the given id is stale.
     */
    public final String buildReportText(int id) throws CloudJsonException {
        // Must stay paired with endMeReportExcludeCache in the finally block, which also runs on
        // the early stale returns and the thrown CloudJsonExceptions.
        Invoice.beginMeReportExcludeCache(dateFrom, dateTo);
        try {
            ReportBuilder b = new ReportBuilder(null);


            b.printLine("");

            Entity companyUnit = FiscalConfig.getCompanyUnit();

            Entity posDevice = FiscalConfig.getPosDevice();
            // Checked before any report section is built, so a missing company unit or POS device
            // stops the build with an error instead of returning partial text.
            if (companyUnit == null || posDevice == null || companyUnit.id == null || posDevice.id == null) {
                throw new CloudJsonException(R.string.error_company_missing);
            }

            b.printLine("");
            b.printCompanyHeader();
            b.printLine("");
            b.printCompanyUnit();

            EnuDevice fiscalDevice = FiscalConfig.getEnuDevice();
            if (fiscalDevice == null) {
                throw new CloudJsonException(R.string.error_fiscal_missing_enu_device);
            }
            // The device must be active and have a non-blank enu_code, which is printed on the
            // next line.
            if (!fiscalDevice.is_active || FormatUtils.isBlank(fiscalDevice.enu_code)) {
                throw new CloudJsonException(R.string.error_fiscal_enu_device_not_active);
            }
            b.printLine(PantheonRAApplication.context.getString(R.string.label_enu_device) + fiscalDevice.enu_code);

            b.printLine("");


            // Any type other than daily or periodical gets the current-state heading.
            switch (reportType) {
                case CURRENT_STATE_REPORT: {
                    b.addDashedText(PantheonRAApplication.context.getString(R.string.current_stete_report));
                    break;
                }
                case DAILY_REPORT: {
                    b.addDashedText(PantheonRAApplication.context.getString(R.string.daily_report));
                    break;
                }
                case PERIODICAL_REPORT: {
                    b.addDashedText(PantheonRAApplication.context.getString(R.string.periodical_report));
                    break;
                }
                default: {
                    b.addDashedText(PantheonRAApplication.context.getString(R.string.current_stete_report));
                    break;
                }
            }

            b.printLine("");


            appendAlignedPair(b, getString(R.string.report_from), FormatUtils.formatDisplayDateTime(dateFrom), getString(R.string.report_to), FormatUtils.formatDisplayDateTime(dateTo));

            if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                b.printLine(PantheonRAApplication.context.getString(R.string.report_date_obvimex) + " " + FormatUtils.formatDisplayDateTime(dateFrom) + " – " + FormatUtils.formatDisplayDateTime(dateTo));
            }

            b.printLine("");

            // Checked between the loading sections. An empty string is returned as soon as
            // onDestroy or a newer load has moved loadCounter, or the activity is finishing.
            if (isStale(id)) {
                return "";
            }

            TaxReportPrinter taxReport = new TaxReportPrinter(0);

            // The last flag is true only for periodical reports.
            taxReport.loadTaxRows(dateFrom, dateTo, recalculateReport, reportType == ReportType.PERIODICAL_REPORT);
            taxReport.printByWidth(b);

            b.printLine("");


            if (isStale(id)) {
                return "";
            }

            InvoiceReport3 taxTotals = new InvoiceReport3();
            taxTotals.loadTaxTotals(dateFrom, dateTo);
            taxTotals.printByWidth(b);

            b.printLine("");

            if (isStale(id)) {
                return "";
            }

            PaymentBreakdownReport paymentBreakdown = new PaymentBreakdownReport(1);
            paymentBreakdown.loadByDateRange(dateFrom, dateTo);
            paymentBreakdown.printByWidth(b);

            b.printLine("");

            if (isStale(id)) {
                return "";
            }


            // The amounts start at zero and the list empty before loading. The cash amount from
            // the payment breakdown is passed in, so this section must come after that one.
            CashDepositReport2 cashDepositReport = new CashDepositReport2();
            cashDepositReport.withdrawal = MoneyAmount.ZERO;
            cashDepositReport.initialDeposit = MoneyAmount.ZERO;
            cashDepositReport.cashTotal = MoneyAmount.ZERO;
            cashDepositReport.reportType = reportType;
            cashDepositReport.depositRows = new ArrayList<>();
            cashDepositReport.loadCashDeposits(dateFrom, dateTo, paymentBreakdown.findCashAmount());

            // Only in Montenegro is the loaded withdrawal counted, and negated. For example, a
            // withdrawal of 50.00 becomes -50.00. Elsewhere it adds zero.
            MoneyAmount cashWithdraw5 = cashDepositReport.withdrawal != null && FiscalConfig.getCountry() == Country2.MONTENEGRO
                    ? cashDepositReport.withdrawal.negate()
                    : MoneyAmount.ZERO;

            cashDepositReport.printByWidth(b);

            b.printLine("");

            if (isStale(id)) {
                return "";
            }

            InternalInvoiceReport turnover = new InternalInvoiceReport();
            turnover.loadTurnover(dateFrom, dateTo);
            turnover.printByWidth(b);

            b.printLine("");

            BaseReportPrinter cashReport;
            // Periodical reports use the cash total computed by the deposit report. Other types
            // sum cash payments, the initial deposit and the negated withdrawal, then round to
            // cents. For example, 120.00 + 30.00 + (-50.00) gives 100.00.
            if (reportType == ReportType.PERIODICAL_REPORT) {
                MoneyAmount totalCashBalance = cashDepositReport.cashTotal;
                cashReport = new CashDepositReport(totalCashBalance, 1);
            } else {

                MoneyAmount totalCashBalance = paymentBreakdown.findCashAmount();
                totalCashBalance = totalCashBalance.add(cashDepositReport.initialDeposit);
                totalCashBalance = totalCashBalance.add(cashWithdraw5);


                cashReport = new CashDepositReport(totalCashBalance.roundToCents(), 1);
            }

            b.printLine("");

            cashReport.printByWidth(b);

            Date date = new Date();
            b.printLine(PantheonRAApplication.context.getString(R.string.label_document_date) + FormatUtils.formatDisplayDate(date));
            b.printLine(PantheonRAApplication.context.getString(R.string.label_document_time) + ((SimpleDateFormat) FormatUtils.formats.timeFormat.get()).format(date));

            User user = PrinterSession.getOrLoadUser();

            // The user is printed through its string form, followed by its operator_code.
            b.printLine(PantheonRAApplication.context.getString(R.string.label_user_cashiers) + ": " + user + " " + user.operator_code);


            if (reportType == ReportType.DAILY_REPORT) {
                b.printLine("");
                // Daily reports show a single fiscal-day number, taken at the end of the range.
                int numberOfFiscalDays = CashDeposit.getNumberOfFiscalDays(dateTo);
                b.printLine(PantheonRAApplication.context.getString(R.string.label_number_of_fiscal_day) + numberOfFiscalDays);
                appendFiscalBillRange(b, dateFrom, dateTo, false);
            }
            if (reportType == ReportType.PERIODICAL_REPORT) {
                b.printLine("");
                // dStart is the last second (23:59:59) of dateFrom's day. For a range from the 3rd
                // at 08:00, it is the 3rd at 23:59:59, so the line shows the fiscal-day numbers at
                // the end of the first day and at dateTo.
                Date dStart = new Date(dateFrom.getTime());
                dStart.setDate(dateFrom.getDate());
                dStart.setHours(23);
                dStart.setMinutes(59);
                dStart.setSeconds(59);
                int numberOfFiscalDays = CashDeposit.getNumberOfFiscalDays(dStart);
                int numberOfFiscalDays2 = CashDeposit.getNumberOfFiscalDays(dateTo);
                b.printLine(PantheonRAApplication.context.getString(R.string.label_number_of_fiscal_day) + numberOfFiscalDays + " - " + numberOfFiscalDays2);
                appendFiscalBillRange(b, dateFrom, dateTo, true);
            }


            return b.buffer.toString();
        } finally {
            Invoice.endMeReportExcludeCache();
        }
    }

    /**
     * Prints two label/value pairs on consecutive lines, padding both labels to the width of the longer one.
     */
    public static void appendAlignedPair(ReportBuilder b,
                                         String topLabel, String topValue,
                                         String bottomLabel, String bottomValue) {
        // Takes the longer of the two label lengths. For labels of 3 and 7 characters, both are
        // passed to appendWrapped with width 7.
        int width = topLabel.length() > bottomLabel.length() ? topLabel.length() : bottomLabel.length();
        b.printTrimmed(ReportBuilder.appendWrapped(width, "", topLabel) + topValue);
        b.printTrimmed(ReportBuilder.appendWrapped(width, "", bottomLabel) + bottomValue);
    }

    /**
     * True when the id is no longer the current generation, or when the activity is finishing or
     * destroyed.
     */
    public final boolean isStale(int id) {
        return id != loadCounter.get() || isFinishing() || isDestroyed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtil.handlePermissionResult(SecurityArea.JOURNAL_CLOSE, this);

        setContentView(R.layout.activity_reportspxz);

        // On a fresh start, each value comes from the extras only if its key is present. On
        // recreation, all four are read from the saved bundle.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("dateFrom")) {
                dateFrom = (Date) extras.get("dateFrom");
            }
            if (extras != null && extras.containsKey("dateTo")) {
                dateTo = (Date) extras.get("dateTo");
            }
            if (extras != null && extras.containsKey("reportType")) {
                reportType = ReportType.BY_CODE.get(extras.getString("reportType"));
            }
            if (extras != null && extras.containsKey("recalculateReport")) {
                recalculateReport = extras.getBoolean("recalculateReport");
            }
        } else {
            reportType = ReportType.BY_CODE.get(savedInstanceState.getString("reportType"));
            dateFrom = (Date) savedInstanceState.get("dateFrom");
            dateTo = (Date) savedInstanceState.get("dateTo");
            recalculateReport = savedInstanceState.getBoolean("recalculateReport");
        }


        // Both buttons share the ReportsClickListener type and differ only in the index passed: 0
        // for print and 1 for PDF export. A missing button is skipped.
        View.OnClickListener printClickListener = new ReportsClickListener(this, 0);
        Button print = (Button) findViewById(R.id.button_print_report);
        if (print != null) print.setOnClickListener(printClickListener);

        View.OnClickListener pdfClickListener = new ReportsClickListener(this, 1);
        Button pdf = (Button) findViewById(R.id.button_export_pdf);
        if (pdf != null) pdf.setOnClickListener(pdfClickListener);

        // Any later pass through onCreate on the same instance only rewires the buttons and
        // returns here.
        if (loadStarted) return;
        loadStarted = true;

        // This id becomes the current generation. Any build holding an older id sees itself as
        // stale.
        final int id = loadCounter.incrementAndGet();

        // Shows a wait message in monospace until the background task replaces it, so columns line
        // up once the report text arrives.
        final TextView print_preview = (TextView) findViewById(R.id.print_preview);
        if (print_preview != null) {
            print_preview.setMovementMethod(new ScrollingMovementMethod());
            print_preview.setTypeface(Typeface.MONOSPACE);
            print_preview.setText(getString(R.string.label_please_wait));
        }
        ProgressDialogFragment.newInstance(null, getString(R.string.label_please_wait), false).show(getSupportFragmentManager(), "tag_progress");

        // The id, the activity and the preview view go to the background task, which runs on the
        // application's shared executor.
        PantheonRAApplication.executor.execute(new ScreenBackgroundTask(id, 2, this, print_preview));
    }

    @Override
    public final void onDestroy() {

        // Bumping the generation before teardown makes every running build return an empty string
        // at its next stale check.
        loadCounter.incrementAndGet();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The type is stored by its code and mapped back through ReportType.BY_CODE on restore.
        // recalculateReport is stored as a serializable and read back with getBoolean.
        outState.putString("reportType", reportType.code);
        outState.putSerializable("dateFrom", dateFrom);
        outState.putSerializable("dateTo", dateTo);
        outState.putSerializable("recalculateReport", recalculateReport);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onNegative(DialogFragment dialog) {
        // A "no" answer on the PDF dialog opens the PDF on the device rather than emailing it.
        if (dialog.getTag().equals("tag_pdf")) {
            printOrExportReport(false);
        }
    }

    @Override
    public final void onCancelled(DialogFragment dialog) {

    }

    @Override
    public final void onDateRangeConfirmed(DialogFragment dialog) {
        // A confirmed PDF dialog emails the generated PDF.
        if (dialog.getTag().equals("tag_pdf")) {
            printOrExportReport(true);
        }
    }

    /**
     * Works from the preview text, not from fresh data, and does nothing while that text is blank.
     * The logo is loaded only for Kosovo and Montenegro. Any AppException from loading,
     * generating, sending or opening is shown as a short toast.
     */
    public final void printOrExportReport(boolean emailPDF) {
        String reportTitle = getReportTitle();
        String str_body = ViewUtil.getActivityText(this, R.id.print_preview);

        if (!FormatUtils.isBlank(str_body)) {
            BillPdf billPdf = new BillPdf(getReportTitle(), str_body);
            try {
                if (FiscalConfig.getCountry() == Country2.KOSOVO || FiscalConfig.getCountry() == Country2.MONTENEGRO)
                    billPdf.loadLogo();
                billPdf.generate();
                if (emailPDF)
                    billPdf.sendByEmail(getString(R.string.report_title) + " " + getReportTitle(), null);
                else
                    billPdf.openPdf();
            } catch (AppException e) {
                ViewUtil.showShortToastMessage(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds "heading_from-to" from the report-type heading and the display dates of both range
     * ends. It is used as the PDF title and in the email subject after the report_title string.
     */
    public final String getReportTitle() {
        String result = "";
        switch (reportType) {
            case CURRENT_STATE_REPORT: {
                result = getString(R.string.current_stete_report);
                break;
            }
            case DAILY_REPORT: {
                result = getString(R.string.daily_report);
                break;
            }
            case PERIODICAL_REPORT: {
                result = getString(R.string.periodical_report);
                break;
            }
            default: {
                result = getString(R.string.current_stete_report);
                break;
            }
        }
        result += "_" + FormatUtils.formatDisplayDate(dateFrom) + "-" + FormatUtils.formatDisplayDate(dateTo);

        return result;
    }
}
