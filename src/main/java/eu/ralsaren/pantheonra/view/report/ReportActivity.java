/*
 * Shows a composed report built from a set of invoice filters, and exports it as printed text, PDF
 * or CSV. onCreate fills the shared reportParams from the intent extras, wires the buttons and
 * checkboxes to ReportClickListener, and then either requests a fresh report or restores the saved
 * preview text. Report generation goes through one ReportFragment, found or added under
 * tag_report_loader, whose activity field is attached in onResume and cleared in onPause. A
 * progress dialog under tag_progress is shown and dismissed around it. Export choices run as a
 * chain of yes/no dialogs keyed by tag, resolved in onDateRangeConfirmed and onNegative. CSV
 * export queries the invoice table directly and writes semicolon-separated rows.
 */
package eu.ralsaren.pantheonra.view.report;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.dialog.YesNoDialogListener;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.FiscalizedFilter;
import app.enums.PaidBillFilter;
import app.enums.ReversalStatus;
import app.fiscal2.MoneyAmount;
import app.fonts.UiTaskRunnable;
import app.mail.AddressingHeaders;
import app.navigation.BaseHelpActivity;
import app.print2.BillPdf;
import app.report2.ReportClickListener;
import app.report2.ReportFragment;
import app.report2.ReportOptions;
import app.util.FormatUtils;
import app.util.ViewUtil;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import report.DailySummary;
import report.InvoiceReport4;

import si.a1.blagajna.R;

/**
 * Prikaz sestavljenih poročil
 */
public class ReportActivity extends BaseHelpActivity implements YesNoDialogListener {

    // {{{ === Konstante ======================================================

    /**
     * Privzeta vrednost za integer
     */
    public static final int DEFAULT_INT = 0;

    // }}}

    // {{{ === Globalni objekti ===============================================

    /**
     * Globalne nastavitve poročila
     */
    public final ReportOptions reportParams = new ReportOptions();

    /**
     * Obstoječi fragment za generiranje poročil
     */
    public ReportFragment reportLoader;

    // }}}

    // {{{ === Ročne spremenljivke ============================================

    /**
     * Zastavica po i-exportu poročila
     */
    public boolean pdfExportPending = false;

    /**
     * Dialog
     */
    public ProgressDialogFragment progressDialog;

    // }}}

    // {{{ === Listener-ji =====================================================

    /**
     * Klik na gumb glede na ID od gumba in funkcija, ki ga obdela
     *
     * @param id               ID od gumba
     * @param buttonClickEvent Funkcija, ki se zgodi ob kliku
     */
    public final void setButtonClickListener (final int id, final View.OnClickListener buttonClickEvent) {
        // The view is cast to Button, which also covers the section checkboxes because CheckBox is
        // a Button subclass. If the id is not in the current layout, findViewById returns null and
        // no listener is set.
        Button button = (Button) findViewById(id);
        if (button != null) {
            button.setOnClickListener(buttonClickEvent);
        }
    }

    /**
     * Dialog je potrjen (da)
     *
     * @param dialog dialog
     */
    @Override
    public final void onDateRangeConfirmed (DialogFragment dialog) {
        // Dialogs are told apart only by the tag they were shown with, so these tag strings must
        // match the ones used in confirmPdfExport, confirmCsvExport and the show calls below.
        if (dialog.getTag().equals("tag_pdf")) {

            // pdf da/ne?
            this.pdfExportPending = true;
            // A yes to the first PDF question sets pdfExportPending to true, so the later text
            // export sends the PDF by email. Either answer to tag_pdf leads to the same A4
            // question.
            YesNoDialogFragment dialog2 = YesNoDialogFragment.newInstance(getString(R.string.label_export_to_pdf), getString(R.string.label_export_a4_question));
            dialog2.show(getSupportFragmentManager(), "tag_pdf_a4");
        } else if (dialog.getTag().equals("tag_pdf_a4")) {
            // A yes to the A4 question does not export the preview text. It refreshes the section
            // flags from the checkboxes and asks the loader for a new report.
            buildReportFileName();

            // posodobi tipke:
            readFilterCheckboxes();

            // in naredi report
            showLoadingDialog();
            ReportFragment loader = getReportLoader();
            loader.activity = this;
            // The loader gets a copy of reportParams with hasError set to true. That same copy
            // becomes its options and is passed to requestReport with false, whereas reloadReport
            // passes true.
            if (reportParams != null) {
                ReportOptions params = new ReportOptions(reportParams);
                params.hasError = true;
                loader.options = params;
                loader.requestReport(params, false);
            }
        } else if (dialog.getTag().equals("tag_csv")) {
            // A yes to tag_csv builds the CSV and sends it by email.
            generateCsvReport(true);
        }
    }

    /**
     * Ignoriraj klik
     *
     * @param confirmation - dialog
     */
    @Override
    public final void onCancelled (DialogFragment confirmation) {
    }

    /**
     * Dialog je zavrnjen (ne)
     *
     * @param confirmation - dialog
     */
    @Override
    public final void onNegative (DialogFragment confirmation) {
        // A no to the first PDF question clears pdfExportPending, so the text export later opens
        // the PDF instead of mailing it.
        if (confirmation.getTag().equals("tag_pdf")) {
            pdfExportPending = false;
            YesNoDialogFragment dialog2 = YesNoDialogFragment.newInstance(getString(R.string.label_export_to_pdf), getString(R.string.label_export_a4_question));
            dialog2.show(getSupportFragmentManager(), "tag_pdf_a4");
        } else if (confirmation.getTag().equals("tag_pdf_a4")) {
            // A no to the A4 question exports the text currently shown in print_preview. It mails
            // the PDF when the earlier tag_pdf answer was yes.
            buildReportFileName();
            this.exportTextReport(
                    ViewUtil.getActivityText(this, R.id.print_preview),
                    pdfExportPending
            );
        } else if (confirmation.getTag().equals("tag_csv")) {
            // A no to tag_csv builds the same CSV but opens it on the device.
            generateCsvReport(false);
        }
    }

    // }}}

    // {{{ === Metode =========================================================

    /**
     * Skrij spinner za čakanje
     */
    public final void dismissProgress () {
        // The cached reference is lost when the activity is recreated, so the dialog is looked up
        // again by its tag. If neither the reference nor the tagged fragment exists, nothing is
        // dismissed.
        if (progressDialog == null) {
            progressDialog = (ProgressDialogFragment) this.getSupportFragmentManager()
                    .findFragmentByTag("tag_progress");
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Izvozi besedilo poročila v PDF
     *
     * @param text besedilo poročila
     * @param openDialog true pošlje PDF po e-pošti, sicer ga odpre
     */
    public final void exportTextReport (final String text, final boolean openDialog) {
        // Blank preview text produces no PDF and no message to the user.
        if (FormatUtils.isBlank(text)) {
            return;
        }

        // The PDF is named from the report period, for example r_<from>_<to> when both dates are
        // set.
        final BillPdf bill = new BillPdf(this.buildReportFileName(), text);
        // Only Kosovo and Montenegro reports load the logo into the PDF.
        if ((FiscalConfig.getCountry() == Country2.KOSOVO) || (FiscalConfig.getCountry() == Country2.MONTENEGRO)) {
            bill.loadLogo();
        }
        // Generation and the email or open step share one try block, so a failure in either is
        // shown as a short toast with the exception's localized message.
        try {
            bill.generate();
            if (openDialog) {
                bill.sendByEmail(this.getString(R.string.report_title) + " " + this.buildReportFileName(), null);
            } else {
                bill.openPdf();
            }
        } catch (final AppException e) {
            ViewUtil.showShortToastMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Vprašaj za izvoz v CSV
     */
    public final void confirmCsvExport () {
        // The email question is shown only when QueryHelpers.n() returns true. Otherwise the
        // toast_print_demo_warning text appears and no export happens.
        if (QueryHelpers.n()) {
            final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(getString(R.string.label_email), getString(R.string.label_send_this_report));
            dialog.show(getSupportFragmentManager(), "tag_csv");
        } else {
            ViewUtil.showShortToast(R.string.toast_print_demo_warning);
        }
    }

    /**
     * Generira CSV poročilo iz računov
     *
     * @param sendByEmail true pošlje datoteko po e-pošti, sicer jo odpre
     */
    public final void generateCsvReport (final boolean sendByEmail) {
        this.buildReportFileName();

        // The filters come from reportParams as set in onCreate. A null or blank value adds no
        // condition to the query.
        final ReversalStatus reversalFilter = this.reportParams.period;
        final PaidBillFilter paidFilter = this.reportParams.type;
        final FiscalizedFilter fiscalizedFilter = this.reportParams.filter;
        final DocumentType2 printerConfig = this.reportParams.printerConfig;
        final Date fromDate = this.reportParams.from;
        final Date toDate = this.reportParams.to;
        final String partnerName = this.reportParams.label;

        final ArrayList<DailySummary> reportBillList = new ArrayList<>();
        // totalBillsVat is reassigned with the result of add for each row, summing
        // total_amount_with_tax over all rows read.
        MoneyAmount totalBillsVat = MoneyAmount.ZERO;

        final List<String> args = new ArrayList<>();
        final boolean isMontenegro = (FiscalConfig.getCountry() == Country2.MONTENEGRO);

        // Starting the WHERE clause with 1=1 lets every optional filter be appended as its own AND
        // clause. Each ? placeholder appears in the same order in which the args list below is
        // filled, so changing one order requires changing the other. The fiscalized filter has no
        // placeholder: No selects rows whose jir_code is null or empty, and Yes selects rows with
        // a non-empty jir_code.
        final StringBuilder sql = new StringBuilder()
                .append("  SELECT i.invoice_ref, i.invoice_uts, i.invoice_num, i.invoice_type")
                .append("       ,p.name partner_name, i.total_amount, i.total_tax, i.total_amount_with_tax")
                .append("       ,i.is_paid, i.zki_code, i.jir_code, i.is_canceled, i.corrective_original_uts, i.delivery_uts, i.corrective_of_invoice_id")
                .append("   FROM tRA_Move i")
                .append("   LEFT JOIN tRA_SetSubj  p ON i.partner_id=p.partner_id")
                .append("  WHERE 1=1 ")
                .append((printerConfig == null) ? "" : " AND i.invoice_type = ? ")
                .append((fromDate == null) ? "" : " AND i.invoice_uts > ? ")
                .append((toDate == null) ? "" : " AND i.invoice_uts < ? ")
                .append((reversalFilter == null || reversalFilter == ReversalStatus.REVERSAL_BLANK) ? "" : " AND i.is_canceled = ? ")
                .append((paidFilter == null || paidFilter == PaidBillFilter.PAID_BILL_BLANK) ? "" : " AND i.is_paid = ? ")
                .append((fiscalizedFilter == null || fiscalizedFilter == FiscalizedFilter.Blank) ? "" : (" AND (i.jir_code " + ((fiscalizedFilter == FiscalizedFilter.No) ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ")))
                .append((partnerName == null) ? "" : " AND p.name LIKE ? ")
                .append(Invoice.sqlExcludeReplacedByCorrectiveForReport()) // include only corrective invoices and all invoices, that were not replaced by corrective invoices
                .append(Invoice.sqlExcludeCorrectiveInvoicesFromTurnover()) // exclude corrective invoices from turnover
                .append(" ORDER BY i.invoice_uts");

        // Arguments follow placeholder order: invoice type, from, to, canceled, paid, partner. For
        // example, with only fromDate and PAID_BILL_PAID set, args is [formatted fromDate,
        // booleanToYn(true)].
        if (printerConfig != null) {
            args.add(printerConfig.code);
        }
        // Dates are bound as strings from formatSqlDateTime and compared with strict > and <, so
        // invoices stamped exactly at from or to are left out.
        if (fromDate != null) {
            args.add(FormatUtils.formatSqlDateTime(fromDate));
        }
        if (toDate != null) {
            args.add(FormatUtils.formatSqlDateTime(toDate));
        }
        // The canceled and paid conditions compare against the value from booleanToYn. It is true
        // only for REVERSAL_CANCELED and PAID_BILL_PAID, so any other non-blank value matches the
        // opposite rows.
        if (reversalFilter != null && reversalFilter != ReversalStatus.REVERSAL_BLANK) {
            args.add(FormatUtils.booleanToYn(reversalFilter == ReversalStatus.REVERSAL_CANCELED));
        }
        if (paidFilter != null && paidFilter != PaidBillFilter.PAID_BILL_BLANK) {
            args.add(FormatUtils.booleanToYn(paidFilter == PaidBillFilter.PAID_BILL_PAID));
        }
        if (partnerName != null) {
            // The partner filter is a substring match, for example "Ana" becomes "%Ana%". Any % or
            // _ inside the name still act as LIKE wildcards.
            args.add("%" + partnerName + "%");
        }

        final String[] argsArr = args.toArray(new String[args.size()]);
        // The cursor is closed in the finally block even if reading a row throws.
        final Cursor csrBills = DbSession.getInstance().getOpenDatabase().rawQuery(sql.toString(), argsArr);
        try {
            // in Montenegro without VAT the separate original date of a corrective invoice is used
            final boolean useCorrectiveOriginalDate = isMontenegro && !ConfigStore.getBoolean("company_vat");
            // hasSourceBill is recomputed for every row from corrective_of_invoice_id. A non-null
            // value marks the row as a corrective invoice.
            boolean hasSourceBill = false;
            for (csrBills.moveToFirst(); !csrBills.isAfterLast(); csrBills.moveToNext()) {
                final DailySummary report = new DailySummary();
                // A null reference or partner name becomes a single space, so the CSV field is
                // never empty.
                final String code = csrBills.getString(csrBills.getColumnIndex("invoice_ref"));
                report.code = (code == null) ? " " : code;
                report.day = CursorUtils.getDate(csrBills, "invoice_uts");
                final String name = csrBills.getString(csrBills.getColumnIndex("partner_name"));
                report.name = (name == null) ? " " : name;
                // The DailySummary fields are reused for invoice columns: total holds the net
                // amount, taxTotal the tax, and discount the amount including tax.
                report.total = CursorUtils.getAmount(csrBills, "total_amount");
                report.taxTotal = CursorUtils.getAmount(csrBills, "total_tax");
                report.discount = CursorUtils.getAmount(csrBills, "total_amount_with_tax");
                final Integer correctiveOfId = CursorUtils.getInteger(csrBills, "corrective_of_invoice_id");
                hasSourceBill = (correctiveOfId != null);

                if (hasSourceBill) {
                    Date periodDate = null;

                    // Original date: corrective original date (if used), else delivery date, else invoice date:
                    if (useCorrectiveOriginalDate) {
                        periodDate = CursorUtils.getDate(csrBills, "corrective_original_uts");
                    }
                    // Example: a corrective invoice with no corrective_original_uts but with a
                    // delivery_uts gets the delivery date as its period. With neither, it falls
                    // back to its own invoice date.
                    if (periodDate == null) {
                        periodDate = CursorUtils.getDate(csrBills, "delivery_uts");
                    }
                    if (periodDate == null) {
                        periodDate = report.day;
                    }
                    // Only corrective invoices get a note, which is the period formatted by
                    // InvoiceReport4.formatPeriod. Other rows leave that column empty.
                    report.note = (periodDate == null) ? null : InvoiceReport4.formatPeriod(periodDate);

                } else {
                    report.note = null;
                }
                reportBillList.add(report);

                // statistika:
                totalBillsVat = totalBillsVat.add(report.discount);
            }
        } finally {
            csrBills.close();
        }

        final StringBuilder list = new StringBuilder();
        final PantheonRAApplication app = PantheonRAApplication.instance;
        // The extra original-tax-period column appears only for Montenegro. The header and each
        // row test the same flag, so the columns stay aligned.
        final boolean hasTaxReversedColumn = (FiscalConfig.getCountry() == Country2.MONTENEGRO);

        list.append(app.getString(R.string.label_fiscal_number)).append(";")
                .append(app.getString(R.string.label_invoice_issue_date)).append(";");
        if (hasTaxReversedColumn) {
            list.append(app.getString(R.string.label_tax_period_original)).append(";");
        }
        list.append(app.getString(R.string.report_partner_name)).append(";")
                .append(app.getString(R.string.label_bill_net)).append(";")
                .append(app.getString(R.string.label_new_tax)).append(";")
                .append(app.getString(R.string.label_total_with_tax))
                .append("\n");

        // Each row is: reference; display date; optional period; partner; net; tax; total with
        // tax, followed by a newline.
        for (DailySummary report : reportBillList) {
            list
                    .append((report.code == null) ? " " : report.code)
                    .append(";")
                    .append(FormatUtils.formatDisplayDate(report.day))
                    .append(";");

            if (hasTaxReversedColumn) {
                list.append((report.note == null) ? "" : report.note).append(";");
            }
            list
                    .append((report.name == null) ? " " : report.name)
                    .append(";")
                    .append(FormatUtils.formatMoney(report.total))
                    .append(";")
                    .append(FormatUtils.formatMoney(report.taxTotal))
                    .append(";")
                    .append(FormatUtils.formatMoney(report.discount))
                    .append("\n");
        }
        final String textValue = list.toString();
        if (FormatUtils.isBlank(textValue)) {
            return;
        }
        // The CSV text goes into an AddressingHeaders built with the report file name. generate
        // must succeed before the file is mailed or opened, and any AppException is shown as a
        // toast.
        final AddressingHeaders csv = new AddressingHeaders(this.buildReportFileName(), textValue);
        try {
            csv.generate();
            if (sendByEmail) {
                csv.sendByEmail(this.getString(R.string.report_title) + " " + this.buildReportFileName());
            } else { // then open the file:
                csv.openFile();
            }
        } catch (final AppException e) {
            ViewUtil.showShortToastMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Pridobi ime poročila
     *
     * @return ime poročila
     */
    public final String buildReportFileName () {
        final StringBuilder b = new StringBuilder();
        // The name starts with r and appends the formatted from and to timestamps when they are
        // set. With neither date set it uses the current time, for example r_<now>.
        b.append("r");
        if (reportParams.from != null) {
            b.append("_").append(FormatUtils.formatTimestamp(reportParams.from));
        }
        if (reportParams.to != null) {
            b.append("_").append(FormatUtils.formatTimestamp(reportParams.to));
        }
        if ((reportParams.from == null) && (reportParams.to == null)) {
            b.append("_").append(FormatUtils.formatTimestamp(new Date()));
        }
        return b.toString();
    }

    /**
     * Returns the existing loader (if any); or creates a new one (if not)
     *
     * @return single shared instance
     */
    public final ReportFragment getReportLoader () {
        // A fragment under tag_report_loader that the FragmentManager restored after activity
        // recreation is found here and reused.
        if (reportLoader == null) {
            reportLoader = (ReportFragment) getSupportFragmentManager().findFragmentByTag("tag_report_loader");
        }
        if (reportLoader == null) {
            reportLoader = new ReportFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragTx = fm.beginTransaction();
            // Container id DEFAULT_INT (0) adds the fragment without a view, so it serves only as
            // a loader. commit runs asynchronously, so findFragmentByTag may not find it until the
            // transaction executes; the reportLoader field keeps the reference meanwhile.
            fragTx.add(DEFAULT_INT, reportLoader, "tag_report_loader");
            fragTx.commit();
        }

        return reportLoader;
    }

    /**
     * Preberi izbrane sekcije poročila iz potrditvenih polj
     */
    public final void readFilterCheckboxes () {
        // The first section is always included and the others follow their checkboxes.
        // cb_report_payment_type sets the third section and cb_report_payment_method sets the
        // second.
        reportParams.includeFirstSection = true;
        reportParams.includeThirdSection = ViewUtil.isActivityChecked(this, R.id.cb_report_payment_type);
        reportParams.includeSecondSection = ViewUtil.isActivityChecked(this, R.id.cb_report_payment_method);

        reportParams.includeFourthSection = ViewUtil.isActivityChecked(this, R.id.cb_users);
        reportParams.includeFifthSection = ViewUtil.isActivityChecked(this, R.id.cb_partners);
        reportParams.includeSixthSection = ViewUtil.isActivityChecked(this, R.id.cb_products);
        reportParams.includeSeventhSection = ViewUtil.isActivityChecked(this, R.id.cb_taxes);
        reportParams.includeEighthSection = ViewUtil.isActivityChecked(this, R.id.cb_bills);
    }

    /**
     * Posodobi poročilo.
     */
    public final void reloadReport () {
        // The flags are read before the request so the report reflects the current checkboxes, and
        // the progress dialog appears before the loader starts.
        this.readFilterCheckboxes();
        this.showLoadingDialog();
        ReportFragment loader = this.getReportLoader();
        loader.activity = this;
        if (reportParams == null) {
            return;
        }
        ReportOptions params = new ReportOptions(reportParams);

        // Here options references the live reportParams, while requestReport receives a copy. The PDF
        // path sets both from one copy.
        loader.options = reportParams;
        loader.requestReport(params, true);
    }

    /**
     * Pokaži, da nalaga
     */
    public final void showLoadingDialog () {
        // A dialog restored by the FragmentManager is reused, and a new one is created only if
        // none exists. It is shown only when not already added, so repeated calls do not stack
        // dialogs.
        if (this.progressDialog == null) {
            this.progressDialog = (ProgressDialogFragment) this.getSupportFragmentManager()
                    .findFragmentByTag("tag_progress");
        }
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialogFragment.newInstance(null, getString(R.string.label_loading), false);
        }
        if (!this.progressDialog.isAdded()) {
            this.progressDialog.show(this.getSupportFragmentManager(), "tag_progress");
        }
    }

    // }}}

    // {{{ === Zaganjalniki ===================================================

    /**
     * Start activity
     * <p/>
     * Zaženi še ostali del funkcionalnosti
     *
     * @param savedInstanceState pretekle vrednosti, če obstajajo
     */
    @Override
    public final void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // {{{ === Spremni tipe računov ===================================
        // shrani podatki računa:
        final Bundle extras = getIntent().getExtras();
        // params aliases the final reportParams field, so the extras below change the options used
        // by every later report and export.
        final ReportOptions params = this.reportParams;
        if (extras != null) {
            final Bundle args = getIntent().getExtras();
            // Each extra is optional, and a missing key leaves the ReportOptions default. Dates
            // arrive as epoch milliseconds in longs.
            if (args.containsKey("reportParameters.invoiceType")) {
                params.printerConfig = DocumentType2.fromCode(args.getString("reportParameters.invoiceType"));
            }
            if (args.containsKey("fromDate")) {
                params.from = new Date(args.getLong("fromDate"));
            }
            if (args.containsKey("toDate")) {
                params.to = new Date(args.getLong("toDate"));
            }
            if (args.containsKey("canceled")) {
                final String initialValue = args.getString("canceled");
                // The canceled, paid and fiscaled codes are looked up in the enums' code maps. A
                // code not in a map gives null, which the CSV query treats as no filter.
                params.period = ReversalStatus.BY_CODE.get(initialValue);
            }
            if (args.containsKey("paid")) {
                final String initialValue = args.getString("paid");
                params.type = PaidBillFilter.byCode.get(initialValue);
            }
            if (args.containsKey("partnerName")) {
                params.label = args.getString("partnerName");
            }
            if (args.containsKey("fiscaled")) {
                final String initialValue = args.getString("fiscaled");
                params.filter = FiscalizedFilter.byCode.get(initialValue);
            }
        }
        // }}}

        this.setButtonClickListener(R.id.button_close_or_print, new ReportClickListener(this, 0));
        // Each button gets a ReportClickListener with its own index: 0 for close or print, 1 for
        // PDF export, 2 for CSV export.
        this.setButtonClickListener(R.id.button_export_pdf, new ReportClickListener(this, 1));
        this.setButtonClickListener(R.id.button_export_csv, new ReportClickListener(this, 2));

        // The temp print button gets index 3 only when QueryHelpers.H("is_debug") returns true.
        // Otherwise it is hidden with GONE, so it takes no space in the layout.
        if (QueryHelpers.H("is_debug")) {
            this.setButtonClickListener(R.id.button_temp_print, new ReportClickListener(this, 3));
        } else {
            ViewUtil.setActivityVisibility(this, R.id.button_temp_print, View.GONE);
        }

        // All seven section checkboxes share one listener with index 4.
        ReportClickListener listener = new ReportClickListener(this, 4);
        this.setButtonClickListener(R.id.cb_report_payment_type, listener);
        this.setButtonClickListener(R.id.cb_report_payment_method, listener);
        this.setButtonClickListener(R.id.cb_users, listener);
        this.setButtonClickListener(R.id.cb_partners, listener);
        this.setButtonClickListener(R.id.cb_products, listener);
        this.setButtonClickListener(R.id.cb_taxes, listener);
        this.setButtonClickListener(R.id.cb_bills, listener);

        // For cash receipts, the bills checkbox is relabelled with the cash receipts label.
        if (params.printerConfig == DocumentType2.CASH_RECEIPT) {
            ViewUtil.setActivityText(this, R.id.cb_bills, this.getString(R.string.label_cash_receipts));
        }
        final Date croatiaDeadline = FiscalConfig.croatiaDeadline;
        // The taxes section checkbox is shown only when the company_vat setting is true.
        ViewUtil.setActivityVisibility(this, R.id.cb_taxes, ConfigStore.getBoolean("company_vat") ? View.VISIBLE : View.GONE);

        ViewUtil.setActivityVisibility(this, R.id.button_close_or_print, View.VISIBLE);

        // A fresh start requests the report. After recreation, the saved preview text is restored
        // and the progress dialog follows the loader's pending flag, with no new request started.
        if (savedInstanceState == null) {
            // initially, when the activity is first created
            reloadReport();
        } else {
            ViewUtil.setActivityText(this, R.id.print_preview, savedInstanceState.getString("reportText"));
            ReportFragment loader = this.getReportLoader();
            if (loader != null && loader.pending) {
                this.showLoadingDialog();
            } else {
                this.dismissProgress();
            }
        }
    }


    /**
     * Ustvari meni
     */
    @Override
    public final boolean onCreateOptionsMenu (final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.activity_report, menu);

        // The temporary print item is hidden unless QueryHelpers.H("is_debug") is true, matching
        // the button handling in onCreate.
        if (QueryHelpers.H("is_debug") == false) {
            final MenuItem item = menu.findItem(R.id.submenu_temp_print);
            item.setVisible(false);
        }
        // Kosovo non-B2B configurations hide the print item.
        if (FiscalConfig.isKosovoNonB2b()) {
            final MenuItem item = menu.findItem(R.id.submenu_print);
            item.setVisible(false);
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Kaj narediti ob selekciji možnosti menija
     */
    @Override
    public final boolean onOptionsItemSelected (final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.submenu_temp_print:
                // The temp print item reloads the report, then reads the preview text as currently
                // shown. It passes that text and the file name to a UiTaskRunnable on the shared
                // executor, the same call as printPreview but without the QueryHelpers.n() check.
                reloadReport();
                String text = ViewUtil.getActivityText(this, R.id.print_preview);
                String filename = this.buildReportFileName();
                PantheonRAApplication.executor.execute(
                        new UiTaskRunnable(
                                this,
                                text,
                                filename,
                                10,
                                false
                        )
                );
                return true;

            case R.id.submenu_print:
                this.printPreview();
                return true;

            case R.id.submenu_pdf:
                this.confirmPdfExport();
                return true;

            case R.id.submenu_csv:
                this.confirmCsvExport();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Natisni predogled poročila
     */
    public final void printPreview () {
        // Printing is allowed only when QueryHelpers.n() returns true. It sends the current
        // preview text and the report file name to a UiTaskRunnable run through
        // PantheonRAApplication.executor.
        if (QueryHelpers.n()) {
            final String text = ViewUtil.getActivityText(this, R.id.print_preview);
            final String filename = buildReportFileName();

            PantheonRAApplication.executor.execute(
                    new UiTaskRunnable(
                            this,
                            text,
                            filename,
                            10,
                            false
                    )
            );
        } else {
            ViewUtil.showShortToast(R.string.toast_print_demo_warning);
        }
    }

    /**
     * Vprašaj za izvoz v PDF
     */
    public final void confirmPdfExport () {
        // Starts the PDF dialog chain. The answer arrives in onDateRangeConfirmed or onNegative
        // under tag_pdf.
        if (QueryHelpers.n()) {
            final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(getString(R.string.label_email), getString(R.string.label_send_this_report));
            dialog.show(getSupportFragmentManager(), "tag_pdf");
        } else {
            ViewUtil.showShortToast(R.string.toast_print_demo_warning);
        }

    }

    /**
     * Shrani besedilo poročila
     *
     * @param outState vrednost
     */
    @Override
    public final void onSaveInstanceState (final Bundle outState) {

        // onCreate restores this text into print_preview after recreation, so the report is not
        // requested again.
        outState.putString("reportText", ViewUtil.getActivityText(this, R.id.print_preview));

        super.onSaveInstanceState(outState);
    }

    /**
     * Ponovno poveži fragment z aktivnostjo
     */
    @Override
    public final void onResume () {
        super.onResume();

        // Reattaches this instance to the loader, which may be a fragment kept from before
        // recreation.
        final ReportFragment loader = this.getReportLoader();
        loader.activity = this;
    }

    /**
     * Odklopi aktivnost od fragmenta
     */
    @Override
    public final void onPause () {
        super.onPause();

        final ReportFragment loader = this.getReportLoader();
        if (loader != null) {
            // Clearing the reference means the loader no longer holds the paused activity until
            // onResume attaches it again.
            loader.activity = null;
        }
    }

    // }}}

}
