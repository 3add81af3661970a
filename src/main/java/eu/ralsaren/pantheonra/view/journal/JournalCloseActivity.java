/*
 * Builds and shows the closing (Z) or interim (X) cash register report for one journal, closes the
 * register on request, and prints, emails or opens the report as a PDF. openCloseActivity checks
 * permissions and open documents before launching the screen with a journal id. onCreate loads
 * that journal and wires the buttons and report checkboxes; onResume and closeRegister call
 * startReportGeneration, which runs a BackgroundTask with the ticked ReportOptions. buildReport is
 * static and turns those options into report text by querying the journal's documents section by
 * section. Yes/no dialogs are told apart by fragment tag, and their answers come back through
 * onDateRangeConfirmed and onNegative.
 */
package eu.ralsaren.pantheonra.view.journal;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.holder.ErrorReporter;

import app.dialog.YesNoDialogListener;
import app.dialog.YesNoDialogFragment;

import app.fonts.UiTaskRunnable;

import app.util.FormatUtils;
import app.util.ViewUtil;
import app.util.PosTerminalHelper;

import app.asynctask.UiTaskRunner;

import app.syratra.CursorUtils;

import app.fiscal2.MoneyAmount;
import app.fiscal2.CloudJsonException;
import app.fiscal2.InvoiceNumbering;
import app.fiscal2.MaintenanceTask;

import app.sync.SyncController;

import app.config.ConfigStore;
import app.config.FiscalConfig;

import app.navigation.BaseHelpActivity;

import app.enums.Country2;
import app.enums.InvoiceKind;
import app.enums.PaymentMethod3;

import app.database.DbSession;

import app.core.AppException;
import app.core.Site;

import app.document.scan.BackgroundTask;
import app.document.scan.ActionClickListener;

import app.home.callbacks.ProgressState;

import app.print2.BillPdf;

import app.device2.PaymentKind;

import prirazo.CrashReporter;

import licensing.SecurityArea;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;

import fiscal.rs.RsPrinterAdapter;

import journal.FiscalSessionCloseTask;
import journal.JournalCloseTask;
import journal.JournalCloseClickListener;
import journal.PdfHandlerCallback;
import journal.PosTerminalCheckDialog;
import journal.ReportOptions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

import ui.TaggedAction;

import report.CashDepositReport;
import report.CashDepositReport2;
import report.CashOperationRow;
import report.DocumentTotals;
import report.ExtendedTotals;
import report.InvoiceReport3;
import report.InvoiceReport4;
import report.InvoiceRow;
import report.PartnerRow;
import report.PaymentBreakdownReport;
import report.PaymentMethodRow;
import report.PaymentMethodTotal;
import report.PrintLine;
import report.ReceiptRow;
import report.ReportBuilder;
import report.ReportRowWriter;
import report.ReportTotals;
import report.ClientState;
import report.TaxReportPrinter;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Screen for one journal: its report text lives in the R.id.print_preview view, and the buttons
 * and options menu switch between a close action and a print action depending on whether the
 * journal is open and whether this is an X report.
 */
public class JournalCloseActivity extends BaseHelpActivity implements YesNoDialogListener {
    private static final String TAG = "JournalCloseActivity";
    public static final int DEFAULT_STATE = 0;
    public static final int initialRequestCode = 0;

    static {
        // Runs once when the class loads; the Handler(Callback) constructor binds to the loading
        // thread's Looper, so the class has to be loaded on a thread that has one, such as the
        // main thread.
        new Handler(new PdfHandlerCallback(0));
    }

    public Date date;
    public Journal journal = null;

    /**
     * Set true at the end of onResume and false in onPause.
     */
    public boolean resumed = false;
    /**
     * True only for an X report of a still open journal: onCreate clears it when the journal is
     * already closed, and while true the screen offers printing instead of closing.
     */
    public boolean xReport = false;
    /**
     * Comes from the "auto_close_cash_reg" extra; when true, onCreate closes the register right
     * away and JournalCloseTask receives the flag.
     */
    public boolean autoCloseCashReg = false;

    /**
     * Stopped and unregistered from EventBus in onPause; onResume calls restoreProgress on it.
     */
    public final SyncController eventListener = new SyncController(this);

    /**
     * Each startReportGeneration call raises this by one and hands the new value to its
     * BackgroundTask, so every request carries a higher id than the one before.
     */
    public int reportRequestCounter = 0;
    public int fiscalRequestCounter = 0;
    /**
     * Points at the static UiTaskRunner.INSTANCE, so every instance of this activity shares one
     * runner; onDestroy calls cancelAll on it.
     */
    public final UiTaskRunner taskQueue = UiTaskRunner.INSTANCE;


    /**
     * Returns the whole report as one string, or null after showing an error when the company unit
     * or POS device is missing; callers must handle that null. Sections run in a fixed order, and
     * most are printed only when their ReportOptions flag is set. The fee list and the final
     * expected cash line are always printed. The first payment query and the receipt totals are
     * always run, because the closing cash figure is derived from them.
     */
    public static String buildReport(JournalCloseActivity journalCloseActivity, ReportOptions reportOptions) {
        ReportBuilder rb = new ReportBuilder(null);

        rb.printLine("");
        Entity companyUnit = FiscalConfig.getCompanyUnit();
        Entity posDevice = FiscalConfig.getPosDevice();
        // Both entities and both of their ids must be set; with any one of them null, nothing
        // further is built.
        if (companyUnit == null || posDevice == null || companyUnit.id == null || posDevice.id == null) {
            ErrorReporter.showError(R.string.error_company_missing);
            return null;
        }
        Locale loc = Locale.US;
        // Two-digit year pattern with a fixed US locale, so the title does not change with the
        // device language.
        DateFormat df = new SimpleDateFormat("yy", loc);
        rb.addCenteredSingleTitle(journalCloseActivity.getString(R.string.report_cash_register_report));
        // Title line: two-digit year of the journal start, document type and journal number,
        // joined by hyphens.
        rb.addCenteredSingleTitle(df.format(journalCloseActivity.journal.start_uts) + "-" + journalCloseActivity.journal.acDocType + "-" + journalCloseActivity.journal.anJournalNum);
        rb.printLine("");

        rb.printCompanyHeader();
        rb.printCompanyUnit();
        rb.printLine("");//space
        rb.printDate();
        rb.printDevice();
        rb.printLine("");

        // Payment-type breakdown that also feeds the "cash in register" line and the closing cash
        // total, so it is filled whether or not the payment-type section is ticked.
        PaymentBreakdownReport paymentTypeReport = new PaymentBreakdownReport(1);
        String[] args = new String[1];
        long journalId = journalCloseActivity.journal.id;
        paymentTypeReport.allRows = new ArrayList();
        paymentTypeReport.cashRows = new ArrayList();
        paymentTypeReport.nonCashRows = new ArrayList();
        paymentTypeReport.totalAmount = MoneyAmount.ZERO;
        paymentTypeReport.cashTotal = MoneyAmount.ZERO;
        paymentTypeReport.nonCashTotal = MoneyAmount.ZERO;
        args[0] = Long.toString(journalId);
        // Sums each payment type for documents of type 'I' in this journal, net of returns;
        // coalesce treats a missing return as zero, so a 100.00 payment with a 20.00 return counts
        // 80.00. This query has no corrective-invoice filters, while the later section queries do.
        String sql = "SELECT pt.payment_method, payment_type_name \t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax \t,0 total_counted_amount FROM tRA_Move i JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id WHERE i.invoice_type = 'I' \tAND i.journal_id = ? GROUP BY payment_type_name ORDER BY 2 DESC";
        Cursor c = DbSession.getInstance().getOpenDatabase().rawQuery(sql, args);
        boolean more = c.moveToFirst();
        while (more) {
            PaymentMethodRow p = new PaymentMethodRow();
            p.method = PaymentMethod3.fromCode(c.getString(c.getColumnIndex("payment_method")));
            MoneyAmount n = CursorUtils.getAmount(c, "total_amount_with_tax");
            p.amount = n;
            CursorUtils.getAmount(c, "total_counted_amount");
            p.label = c.getString(c.getColumnIndex("payment_type_name"));
            paymentTypeReport.allRows.add(p);
            paymentTypeReport.totalAmount = paymentTypeReport.totalAmount.add(n);
            // Cash and non-cash lists are filled only in Montenegro, by PaymentKind category 1; in
            // other countries they stay empty and their totals stay zero.
            if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                PaymentKind kind = PaymentKind.fromPaymentType(p.method);
                if (kind.category == 1) {
                    paymentTypeReport.cashRows.add(p);
                    paymentTypeReport.cashTotal = paymentTypeReport.cashTotal.add(n);
                } else {
                    paymentTypeReport.nonCashRows.add(p);
                    paymentTypeReport.nonCashTotal = paymentTypeReport.nonCashTotal.add(n);
                }
            }
            more = c.moveToNext();
        }
        c.close();
        // The "to" value is blank while the journal has no end time yet, which is the case for an
        // open journal.
        addTwoColumnRow(rb, journalCloseActivity.getString(R.string.report_from), FormatUtils.formatDisplayDateTime(journalCloseActivity.journal.start_uts), journalCloseActivity.getString(R.string.report_to), journalCloseActivity.journal.end_uts == null ? "" : FormatUtils.formatDisplayDateTime(journalCloseActivity.journal.end_uts));
        // Cash in register = cash from the breakdown above + the journal's starting amount,
        // rounded to cents; for example 120.00 cash and 50.00 start gives 170.00.
        addTwoColumnRow(rb, journalCloseActivity.getString(R.string.report_cash_deposit), journalCloseActivity.journal.initial_amount.roundToCents().toPlainString(), journalCloseActivity.getString(R.string.report_cash_in_register), paymentTypeReport.findCashAmount().add(journalCloseActivity.journal.initial_amount).roundToCents().toPlainString());
        rb.printLine("");//space
        addTwoColumnRow(rb, journalCloseActivity.getString(R.string.report_invoice_from), journalCloseActivity.journal.getFirstInvoiceRef(), journalCloseActivity.getString(R.string.report_invoice_to), journalCloseActivity.journal.getLastInvoiceRef());
        if (reportOptions.paymentTypes) {
            // The payment-type section is printed by the same object after loadForJournal is
            // called with the journal id.
            paymentTypeReport.loadForJournal(journalCloseActivity.journal.id);
            paymentTypeReport.printByWidth(rb);
            rb.printLine("");//space
        }
        if (reportOptions.paymentMethods) {
            // Same aggregation as the first query, but with the two Invoice filters appended, so
            // invoices replaced by correctives and corrective invoices are left out of these
            // totals.
            PaymentBreakdownReport methodReport = new PaymentBreakdownReport(0);
            String[] methodArgs = new String[1];
            long methodJournalId = journalCloseActivity.journal.id;
            methodReport.allRows = new ArrayList();
            methodReport.cashRows = new ArrayList();
            methodReport.nonCashRows = new ArrayList();
            MoneyAmount zero = MoneyAmount.ZERO;
            methodReport.totalAmount = zero;
            methodReport.cashTotal = zero;
            methodReport.nonCashTotal = zero;
            methodArgs[0] = Long.toString(methodJournalId);
            String methodSql = "SELECT pt.payment_method, payment_type_name \t," +
                    "sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax \t," +
                    "0 total_counted_amount FROM tRA_Move i JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                    "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id WHERE i.invoice_type = 'I' " +
                    "\tAND i.journal_id = ? " +
                    Invoice.sqlExcludeReplacedByCorrectiveForReport() +
                    Invoice.sqlExcludeCorrectiveInvoicesFromTurnover() +
                    "GROUP BY payment_type_name ORDER BY 2 DESC";
            Cursor methodCursor = DbSession.getInstance().getOpenDatabase().rawQuery(methodSql, methodArgs);
            boolean methodMore = methodCursor.moveToFirst();
            while (methodMore) {
                // Rows here are ClientState objects: builder holds the payment method, settings
                // holds the amount and label holds the payment type name.
                ClientState state = new ClientState();
                state.builder = PaymentMethod3.fromCode(methodCursor.getString(methodCursor.getColumnIndex("payment_method")));
                MoneyAmount stateAmount = CursorUtils.getAmount(methodCursor, "total_amount_with_tax");
                state.settings = stateAmount;
                CursorUtils.getAmount(methodCursor, "total_counted_amount");
                state.label = methodCursor.getString(methodCursor.getColumnIndex("payment_type_name"));
                methodReport.allRows.add(state);
                methodReport.totalAmount = methodReport.totalAmount.add(stateAmount);
                // Same Montenegro-only split into cash and non-cash as in the first breakdown.
                if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                    PaymentKind kind = PaymentKind.fromPaymentType(state.builder);
                    if (kind.category == 1) {
                        methodReport.cashRows.add(state);
                        methodReport.cashTotal = methodReport.cashTotal.add(stateAmount);
                    } else {
                        methodReport.nonCashRows.add(state);
                        methodReport.nonCashTotal = methodReport.nonCashTotal.add(stateAmount);
                    }
                }
                methodMore = methodCursor.moveToNext();
            }
            methodCursor.close();
            methodReport.printByWidth(rb);
            rb.printLine("");//space
        }
        if (reportOptions.users) {
            ReportRowWriter userReport = new ReportRowWriter(5);
            String[] userArgs = new String[1];
            long userJournalId = journalCloseActivity.journal.id;
            userReport.rows = new ArrayList();
            userReport.total = MoneyAmount.ZERO;
            userArgs[0] = Long.toString(userJournalId);
            // LEFT JOIN keeps invoices whose user is missing; they are grouped under a null user
            // name. The highest turnover comes first.
            String userSql = "SELECT u.user_name user_name, sum(i.total_amount_with_tax) total_amount_with_tax   "
                    + "FROM tRA_Move i LEFT JOIN tRA_SetUser u ON i.user_id=u.user_id  WHERE i.invoice_type='I' AND i.journal_id=? "
                    + Invoice.sqlExcludeReplacedByCorrectiveForReport()
                    + Invoice.sqlExcludeCorrectiveInvoicesFromTurnover()
                    + " GROUP BY u.user_name  ORDER BY 2 DESC";
            Cursor userCursor = DbSession.getInstance().getOpenDatabase().rawQuery(userSql, userArgs);
            boolean userMore = userCursor.moveToFirst();
            while (userMore) {
                PrintLine line = new PrintLine();
                String userName = userCursor.getString(userCursor.getColumnIndex("user_name"));
                // The raw name from the database passes through simplifyUserName before printing.
                line.text = User.simplifyUserName(userName);
                MoneyAmount userTotal = CursorUtils.getAmount(userCursor, "total_amount_with_tax");
                line.value = userTotal;
                userReport.rows.add(line);
                userReport.total = userReport.total.add(userTotal);
                userMore = userCursor.moveToNext();
            }
            userCursor.close();
            userReport.printByWidth(rb);
            rb.printLine("");//space
        }
        if (reportOptions.partners) {
            ReportRowWriter partnerReport = new ReportRowWriter(2);
            String[] partnerArgs = new String[1];
            long partnerJournalId = journalCloseActivity.journal.id;
            partnerReport.rows = new ArrayList();
            partnerReport.total = MoneyAmount.ZERO;
            partnerArgs[0] = Long.toString(partnerJournalId);
            // LEFT JOIN keeps invoices without a partner; all of them fall into one group with a
            // null name.
            String partnerSql = "SELECT p.name partner_name, sum(i.total_amount_with_tax) total_amount_with_tax   "
                    + "FROM tRA_Move i LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id  WHERE i.invoice_type='I' "
                    + "AND i.journal_id=? "
                    + Invoice.sqlExcludeReplacedByCorrectiveForReport()
                    + Invoice.sqlExcludeCorrectiveInvoicesFromTurnover()
                    + " GROUP BY p.name  ORDER BY 2 DESC";
            Cursor partnerCursor = DbSession.getInstance().getOpenDatabase().rawQuery(partnerSql, partnerArgs);
            boolean partnerMore = partnerCursor.moveToFirst();
            while (partnerMore) {
                PartnerRow partner = new PartnerRow();
                String partnerName = partnerCursor.getString(partnerCursor.getColumnIndex("partner_name"));
                // A null or blank partner name prints as the localized "private person" label
                // instead.
                if (partnerName == null || partnerName.trim().isEmpty()) {
                    String privatePerson = PantheonRAApplication.instance.getString(R.string.report_private_person);
                    partner.partnerName = privatePerson;
                } else {
                    partner.partnerName = partnerName;
                }

                MoneyAmount partnerTotal = CursorUtils.getAmount(partnerCursor, "total_amount_with_tax");
                partner.partnerTotal = partnerTotal;
                partnerReport.rows.add(partner);
                partnerReport.total = partnerReport.total.add(partnerTotal);
                partnerMore = partnerCursor.moveToNext();
            }
            partnerCursor.close();
            partnerReport.printByWidth(rb);
            rb.printLine("");//space
        }
        if (reportOptions.products) {
            ReportRowWriter productReport = new ReportRowWriter(3);
            String[] productArgs = new String[1];
            long productJournalId = journalCloseActivity.journal.id;
            productReport.rows = new ArrayList();
            productReport.total = MoneyAmount.ZERO;
            productArgs[0] = Long.toString(productJournalId);
            // Grouped by product name and unit price, so one product sold at two prices gives two
            // rows. Rows are sorted by name in descending order.
            String productSql = "SELECT ii.product_name, sum(ii.quantity) quantity, ii.price_with_tax price_with_tax, "
                    + " sum(ii.price_with_tax*ii.quantity) total_amount_with_tax,  sum(ii.total_price_with_tax) total_amount_with_tax2"
                    + "   FROM tRA_Move i   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id  WHERE i.invoice_type='I' "
                    + "AND i.journal_id=? "
                    + Invoice.sqlExcludeReplacedByCorrectiveForReport()
                    + Invoice.sqlExcludeCorrectiveInvoicesFromTurnover()
                    + " GROUP BY ii.product_name, ii.price_with_tax  ORDER BY 1 DESC";
            // Called before the product query is run.
            CursorUtils.prepare();
            Cursor productCursor = DbSession.getInstance().getOpenDatabase().rawQuery(productSql, productArgs);
            boolean next = productCursor.moveToFirst();

            try {
                while (next) {
                    DocumentTotals product = new DocumentTotals();
                    product.label = productCursor.getString(productCursor.getColumnIndex("product_name"));
                    // The row total uses the summed stored line totals (total_amount_with_tax2),
                    // not price times quantity.
                    MoneyAmount productTotal = CursorUtils.getAmount(productCursor, "total_amount_with_tax2");
                    product.amountOne = CursorUtils.getAmount(productCursor, "quantity");
                    product.amountTwo = CursorUtils.getAmount(productCursor, "price_with_tax");
                    product.amountThree = productTotal;
                    productReport.rows.add(product);
                    productReport.total = productReport.total.add(productTotal);
                    next = productCursor.moveToNext();
                }
            } finally {
                productCursor.close();
            }
            productReport.printByWidth(rb);
            rb.printLine("");
        }
        if (reportOptions.taxes) {
            TaxReportPrinter taxReport = new TaxReportPrinter(0);
            String[] taxArgs = new String[1];
            long taxJournalId = journalCloseActivity.journal.id;
            taxReport.rows = new ArrayList();
            MoneyAmount zero = MoneyAmount.ZERO;
            taxReport.totalTax = zero;
            taxReport.totalBase = zero;
            taxArgs[0] = Long.toString(taxJournalId);
            // One row per tax reference with its factor, summed base and summed tax; ORDER BY 2
            // sorts by factor, highest first.
            String taxSql = "SELECT t.tax_ref, t.factor, sum(it.base_amount) sum_base, sum(it.tax_amount) sum_tax  "
                    + "FROM tRA_Move i   JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id   JOIN tRA_SetTax t ON it.tax_id=t.tax_id  "
                    + "WHERE i.invoice_type='I' AND i.journal_id=? "
                    + Invoice.sqlExcludeReplacedByCorrectiveForReport()
                    + Invoice.sqlExcludeCorrectiveInvoicesFromTurnover() + " GROUP BY t.tax_ref  ORDER BY 2 DESC";
            Cursor taxCursor = DbSession.getInstance().getOpenDatabase().rawQuery(taxSql, taxArgs);
            boolean taxMore = taxCursor.moveToFirst();

            try {
                while (taxMore) {
                    ExtendedTotals tax = new ExtendedTotals();
                    tax.label = taxCursor.getString(taxCursor.getColumnIndex("tax_ref"));
                    MoneyAmount factor = CursorUtils.getAmount(taxCursor, "factor");
                    tax.amountOne = factor;
                    MoneyAmount sumBase = CursorUtils.getAmount(taxCursor, "sum_base");
                    tax.amountTwo = sumBase;
                    MoneyAmount sumTax = CursorUtils.getAmount(taxCursor, "sum_tax");
                    tax.amountThree = sumTax;
                    taxReport.rows.add(tax);
                    taxMore = taxCursor.moveToNext();
                    // These totals use sumTax and sumBase read before moveToNext, so they still
                    // belong to the row just added.
                    taxReport.totalTax = taxReport.totalTax.add(sumTax);
                    taxReport.totalBase = taxReport.totalBase.add(sumBase);
                }
            } finally {
                taxCursor.close();
            }
            taxReport.printByWidth(rb);
            rb.printLine("");
        }
        // The fee section has no options flag and is printed on every report. Its query has no
        // invoice_type filter, so every document type in the journal is included.
        ReportRowWriter feeReport = new ReportRowWriter(4);
        String[] feeArgs = new String[1];
        long feeJournalId = journalCloseActivity.journal.id;
        feeReport.rows = new ArrayList();
        feeReport.total = MoneyAmount.ZERO;
        feeArgs[0] = Long.toString(feeJournalId);
        String feeSql = "  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_fee   FROM tRA_Move i  WHERE i.journal_id = ? "
                + Invoice.sqlExcludeReplacedByCorrectiveForReport()
                + Invoice.sqlExcludeCorrectiveInvoicesFromTurnover() + " ORDER BY i.invoice_uts";
        Cursor feeCursor = DbSession.getInstance().getOpenDatabase().rawQuery(feeSql, feeArgs);
        boolean feeMore = feeCursor.moveToFirst();

        try {
            while (feeMore) {
                TaggedAction feeRow = new TaggedAction(1);
                feeCursor.getString(feeCursor.getColumnIndex("invoice_ref"));
                CursorUtils.getDate(feeCursor, "invoice_uts");
                MoneyAmount value = CursorUtils.getAmount(feeCursor, "total_amount_fee");
                // Only the fee amount is stored in each row; the total adds each row's fee.
                feeRow.target = value;
                feeReport.rows.add(feeRow);
                feeMore = feeCursor.moveToNext();
                feeReport.total = feeReport.total.add(value);
            }
        } finally {
            feeCursor.close();
        }

        feeReport.printByWidth(rb);
        rb.printLine("");

        if (reportOptions.bills) {
            InvoiceReport4 billReport = new InvoiceReport4();
            String[] billArgs = new String[2];
            long billJournalId = journalCloseActivity.journal.id;
            billReport.rows = new ArrayList();
            billReport.total = MoneyAmount.ZERO;
            billArgs[0] = Long.toString(billJournalId);
            // Together with "invoice_type <> ?", this lists every document except type 'B', the
            // type used for cash receipts below.
            billArgs[1] = new String("B");
            String billSql = "  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax, i.zki_code, "
                    + "i.corrective_original_uts, i.delivery_uts, i.corrective_of_invoice_id "
                    + "  FROM tRA_Move i  WHERE i.journal_id = ?  AND i.invoice_type <> ? "
                    + Invoice.sqlExcludeReplacedByCorrectiveForReport()
                    + Invoice.sqlExcludeCorrectiveInvoicesFromTurnover() + " ORDER BY i.invoice_uts";
            Cursor billCursor = DbSession.getInstance().getOpenDatabase().rawQuery(billSql, billArgs);
            boolean billMore = billCursor.moveToFirst();
            try {
                // True in Montenegro when the "company_vat" setting is false; only then does a
                // corrective invoice take its tax period from its original document's time.
                boolean montenegroVatExempt = FiscalConfig.getCountry() == Country2.MONTENEGRO
                        && !ConfigStore.getBoolean("company_vat");
                while (billMore) {
                    InvoiceRow chain = new InvoiceRow();
                    chain.label = billCursor.getString(billCursor.getColumnIndex("invoice_ref"));
                    Date date = CursorUtils.getDate(billCursor, "invoice_uts");
                    chain.date = date;
                    MoneyAmount billAmount = CursorUtils.getAmount(billCursor, "total_amount_with_tax");
                    chain.amount = billAmount;
                    String zkiCode = billCursor.getString(billCursor.getColumnIndex("zki_code"));
                    chain.zkiCode = zkiCode;
                    boolean isCorrective = false;
                    // A row counts as corrective when it references the invoice it corrects.
                    if (CursorUtils.getNullableLong(billCursor, "corrective_of_invoice_id") != null) {
                        isCorrective = true;
                    }
                    chain.corrective = isCorrective;
                    String taxPeriod = null;

                    // Tax period fallback for corrective rows: original time (only when
                    // montenegroVatExempt), then delivery time, then the invoice's own time. For
                    // example, with no original time and no delivery time, the invoice time is
                    // formatted. Rows that are not corrective get a null period.
                    if (chain.corrective) {
                        Date periodDate = null;
                        if (montenegroVatExempt) {
                            periodDate = CursorUtils.getDate(billCursor, "corrective_original_uts");
                        }
                        if (periodDate == null) {
                            periodDate = CursorUtils.getDate(billCursor, "delivery_uts");
                        }
                        if (periodDate == null) {
                            periodDate = chain.date;
                        }
                        if (periodDate != null) {
                            taxPeriod = InvoiceReport4.formatPeriod(periodDate);
                        }
                    }

                    chain.taxPeriod = taxPeriod;
                    billReport.rows.add(chain);
                    billMore = billCursor.moveToNext();
                    billReport.total = billReport.total.add(chain.amount);
                }
            } finally {
                billCursor.close();
            }

            billReport.printByWidth(rb);
            rb.printLine("");
        }


        // Totals of type 'B' documents (cash receipts) per payment method. These are always
        // computed, because the closing cash line uses the CASH row even when this section is not
        // printed.
        ReportRowWriter receiptTotals = new ReportRowWriter(0);
        String[] receiptTotalsArgs = new String[1];
        long receiptTotalsJournalId = journalCloseActivity.journal.id;
        receiptTotals.rows = new ArrayList();
        receiptTotals.total = MoneyAmount.ZERO;
        receiptTotalsArgs[0] = Long.toString(receiptTotalsJournalId);
        // Grouped by payment method, so each method appears at most once, and the loop near the
        // end can stop at the first CASH row.
        String receiptTotalsSql = "SELECT pt.payment_method \t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax \t,0 total_counted_amount FROM tRA_Move i JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id WHERE i.invoice_type = 'B' \tAND i.journal_id = ? GROUP BY pt.payment_method ORDER BY 2 DESC";
        Cursor receiptTotalsCursor = DbSession.getInstance().getOpenDatabase().rawQuery(receiptTotalsSql, receiptTotalsArgs);
        boolean receiptTotalsMore = receiptTotalsCursor.moveToFirst();
        while (receiptTotalsMore) {
            PaymentMethodTotal methodTotal = new PaymentMethodTotal();
            methodTotal.paymentMethod = PaymentMethod3.fromCode(receiptTotalsCursor.getString(receiptTotalsCursor.getColumnIndex("payment_method")));
            MoneyAmount methodAmount = CursorUtils.getAmount(receiptTotalsCursor, "total_amount_with_tax");
            methodTotal.amount = methodAmount;
            CursorUtils.getAmount(receiptTotalsCursor, "total_counted_amount");
            receiptTotals.rows.add(methodTotal);
            receiptTotals.total = receiptTotals.total.add(methodAmount);
            receiptTotalsMore = receiptTotalsCursor.moveToNext();
        }
        receiptTotalsCursor.close();
        // Printed only with the payment-method option and a positive receipt total, so a journal
        // without cash receipts gets no empty receipt block.
        if (reportOptions.paymentMethods && receiptTotals.total.compareTo(BigDecimal.ZERO) > 0) {
            rb.printLine(journalCloseActivity.getString(R.string.title_cash_receipt));
            addTwoColumnRow(rb, journalCloseActivity.getString(R.string.report_cash_receipt_from), journalCloseActivity.journal.getFirstCashReceiptRef(), journalCloseActivity.getString(R.string.report_cash_receipt_to), journalCloseActivity.journal.getLastCashReceiptRef());
            receiptTotals.printByWidth(rb);
            rb.printLine("");
        }
        if (reportOptions.cashReceipts) {
            ReportRowWriter receiptReport = new ReportRowWriter(1);
            String[] receiptArgs = new String[2];
            String receiptJournalId = Long.toString(journalCloseActivity.journal.id);
            receiptReport.rows = new ArrayList();
            receiptReport.total = MoneyAmount.ZERO;
            receiptArgs[0] = receiptJournalId;
            // Only type 'B' documents are listed, with the same corrective filters as the other
            // lists.
            receiptArgs[1] = new String("B");

            String receiptSql = "  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax   FROM tRA_Move i  "
                    + "WHERE i.journal_id = ?  AND i.invoice_type = ? "
                    + Invoice.sqlExcludeReplacedByCorrectiveForReport()
                    + Invoice.sqlExcludeCorrectiveInvoicesFromTurnover() + " ORDER BY i.invoice_uts";
            Cursor receiptCursor = DbSession.getInstance().getOpenDatabase().rawQuery(receiptSql, receiptArgs);
            boolean receiptMore = receiptCursor.moveToFirst();

            try {
                while (receiptMore) {
                    ReceiptRow receipt = new ReceiptRow();
                    String receiptNumber = receiptCursor.getString(receiptCursor.getColumnIndex("invoice_ref"));
                    receipt.receiptNumber = receiptNumber;
                    Date receiptDate = CursorUtils.getDate(receiptCursor, "invoice_uts");
                    receipt.date = receiptDate;
                    MoneyAmount receiptAmount = CursorUtils.getAmount(receiptCursor, "total_amount_with_tax");
                    receipt.amount = receiptAmount;
                    receiptReport.rows.add(receipt);
                    receiptMore = receiptCursor.moveToNext();
                    receiptReport.total = receiptReport.total.add(receiptAmount);
                }

            } finally {
                receiptCursor.close();
            }

            receiptReport.printByWidth(rb);
            rb.printLine("");
        }
        // Cash deposits and withdrawals are chosen by time window, not by journal id: from the
        // journal start up to its end, or up to now while it is still open.
        CashDepositReport2 depositReport = new CashDepositReport2();
        MoneyAmount zero = MoneyAmount.ZERO;
        depositReport.withdrawal = zero;
        depositReport.initialDeposit = zero;
        depositReport.cashTotal = zero;
        depositReport.reportType = null;
        depositReport.depositRows = new ArrayList();
        long depositJournalId = journalCloseActivity.journal.id;
        depositReport.depositRows = new ArrayList();
        Journal depositJournal = Journal.get(depositJournalId);
        Date start = depositJournal.start_uts;
        Date end = depositJournal.end_uts;
        if (end == null) {
            end = new Date();
        }
        String startText = FormatUtils.formatSqlDateTime(start);
        String endText = FormatUtils.formatSqlDateTime(end);
        String[] depositArgs = new String[2];
        depositArgs[0] = startText;
        depositArgs[1] = endText;
        // One summed row per operation code within the window, with both bounds inclusive.
        String depositSql = "SELECT acOperation, SUM(anAmount) total_amount FROM tRA_FiscalWorkPlaceCash WHERE adDateTime >= ? AND adDateTime <= ? GROUP BY acOperation";
        Cursor depositCursor = DbSession.getInstance().getOpenDatabase().rawQuery(depositSql, depositArgs);
        boolean depositMore = depositCursor.moveToFirst();

        try {

            while (depositMore) {
                // Each row is built with the report type and initial deposit held at that moment,
                // before this row updates them.
                CashOperationRow operation = new CashOperationRow(depositReport.reportType, depositReport.initialDeposit);
                MoneyAmount operationAmount = CursorUtils.getAmount(depositCursor, "total_amount");
                operation.amount = operationAmount;
                String operationCode = depositCursor.getString(depositCursor.getColumnIndex("acOperation"));
                Resources resources = PantheonRAApplication.instance.getResources();
                // Code "I" is the initial deposit and code "W" is a withdrawal. Any other code
                // adds a row without a name and without changing either total.
                if (operationCode.equals("I")) {
                    String initialLabel = resources.getString(R.string.report_initial_deposit);
                    operation.name = initialLabel;
                    depositReport.initialDeposit = operationAmount;
                } else {
                    if (operationCode.equals("W")) {
                        String withdrawLabel = resources.getString(R.string.report_withdraw_deposit);
                        operation.name = withdrawLabel;
                        depositReport.withdrawal = operationAmount;
                    }
                }
                depositReport.depositRows.add(operation);
                depositMore = depositCursor.moveToNext();
            }
        } finally {
            depositCursor.close();
        }
        PaymentBreakdownReport cashReport = new PaymentBreakdownReport(1);
        // A second breakdown, loaded through loadForJournal, supplies the cash total printed in
        // the deposit section.
        cashReport.loadForJournal(depositJournalId);
        MoneyAmount cashTotal = cashReport.findCashAmount();
        depositReport.cashTotal = cashTotal;
        // In Montenegro, withdrawals reduce the cash expected in the register
        MoneyAmount withdrawalCorrection = MoneyAmount.ZERO;
        // The correction is the negated withdrawal sum, and it is applied only in Montenegro.
        // Elsewhere it stays zero, so withdrawals do not change the closing figure.
        if (depositReport.withdrawal != null && FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            withdrawalCorrection = depositReport.withdrawal.negate();
        }

        if (reportOptions.cashDeposits) {
            depositReport.printByWidth(rb);
            rb.printLine("");
        }
        // Adds two aggregate rows: corrected/canceled invoices and unconfirmed invoices. Neither
        // query has GROUP BY, so each returns exactly one row even when nothing matches, with a
        // count of 0 and null sums.
        if (reportOptions.invoiceTypes) {
            InvoiceReport3 typeReport = new InvoiceReport3();
            long typeJournalId = journalCloseActivity.journal.id;
            typeReport.items = new ArrayList();
            boolean montenegro = FiscalConfig.getCountry() == Country2.MONTENEGRO;
            // Montenegro counts canceled invoices that were not replaced by another invoice plus
            // every error-corrective or corrective invoice. Other countries count only canceled
            // invoices that were not replaced. is_error_corrective is compared with both 'Y' and 1
            // to match either stored form.
            String canceledSql =
                    (montenegro)
                            ?
                            "SELECT count(*) no_of_invoices "
                                    +
                                    ", sum(i.total_amount_with_tax) total_amount_with_tax, sum(i.total_tax) total_tax  FROM tRA_Move i  WHERE i.journal_id = ?  AND i.invoice_type = 'I'  AND ( (i.is_canceled = 'Y' AND i.canceled_by_invoice_id IS NULL) "
                                    +
                                    "      OR ((i.is_error_corrective = 'Y' OR i.is_error_corrective = 1) OR i.corrective_of_invoice_id IS NOT NULL) ) "
                            :
                            "SELECT count(*) no_of_invoices , sum(i.total_amount_with_tax) total_amount_with_tax, sum(i.total_tax) total_tax  FROM tRA_Move i  WHERE i.journal_id = ?  AND i.invoice_type = 'I'  AND i.is_canceled = 'Y'  AND i.canceled_by_invoice_id IS NULL "
            ;
            String orderedCanceledSql = canceledSql + " ORDER BY i.invoice_uts";
            String[] typeArgs = new String[1];
            String typeJournalIdText = Long.toString(typeJournalId);
            typeArgs[0] = typeJournalIdText;
            Cursor canceledCursor = DbSession.getInstance().getOpenDatabase().rawQuery(orderedCanceledSql, typeArgs);
            boolean canceledMore = canceledCursor.moveToFirst();

            try {
                while (canceledMore) {
                    ReportTotals canceledTotals = new ReportTotals();
                    canceledTotals.taxType = InvoiceKind.KOREKTIVNI_RACUN;
                    MoneyAmount canceledAmount = CursorUtils.getAmount(canceledCursor, "total_amount_with_tax");
                    canceledTotals.unitPrice = canceledAmount;
                    MoneyAmount canceledTax = CursorUtils.getAmount(canceledCursor, "total_tax");
                    canceledTotals.lineTotal = canceledTax;
                    canceledTotals.quantity = CursorUtils.getInt(canceledCursor, "no_of_invoices");
                    typeReport.items.add(canceledTotals);
                    canceledMore = canceledCursor.moveToNext();
                }
            } finally {
                canceledCursor.close();
            }

            // Unconfirmed means no jir_code. In Montenegro, error-corrective and corrective
            // invoices are left out of this count, because they are already in the row above.
            String unconfirmedSql =
                    (montenegro)
                            ?
                            "SELECT count(*) no_of_invoices , sum(i.total_amount_with_tax) total_amount_with_tax, sum(i.total_tax) total_tax  FROM tRA_Move i  WHERE i.journal_id = ?  AND i.invoice_type = 'I'  AND i.jir_code IS NULL  AND (i.is_error_corrective IS NULL OR (i.is_error_corrective <> 'Y' AND i.is_error_corrective <> 1)) AND i.corrective_of_invoice_id IS NULL "
                            :
                            "SELECT count(*) no_of_invoices , sum(i.total_amount_with_tax) total_amount_with_tax, sum(i.total_tax) total_tax  FROM tRA_Move i  WHERE i.journal_id = ?  AND i.invoice_type = 'I'  AND i.jir_code IS NULL "
            ;
            Cursor unconfirmedCursor = DbSession.getInstance().getOpenDatabase().rawQuery(
                    unconfirmedSql + " ORDER BY i.invoice_uts",
                    new String[]{
                            Long.toString(typeJournalId)
                    }
            );
            boolean unconfirmedMore = unconfirmedCursor.moveToFirst();
            try {
                while (unconfirmedMore) {
                    ReportTotals unconfirmedTotals = new ReportTotals();
                    unconfirmedTotals.taxType = InvoiceKind.NEPOTVRDENI;
                    unconfirmedTotals.unitPrice = CursorUtils.getAmount(unconfirmedCursor, "total_amount_with_tax");
                    unconfirmedTotals.lineTotal = CursorUtils.getAmount(unconfirmedCursor, "total_tax");
                    unconfirmedTotals.quantity = CursorUtils.getInt(unconfirmedCursor, "no_of_invoices");
                    typeReport.items.add(unconfirmedTotals);
                    unconfirmedMore = unconfirmedCursor.moveToNext();
                }
            } finally {
                unconfirmedCursor.close();
            }
            typeReport.printByWidth(rb);
            rb.printLine("");//space
        }
        // Closing cash = breakdown cash + starting amount + cash-receipt CASH amount + Montenegro
        // withdrawal correction, rounded to cents. Example: 120.00 + 50.00 + 30.00 − 20.00 =
        // 180.00.
        MoneyAmount cashAmount = paymentTypeReport.findCashAmount();
        MoneyAmount amount = journalCloseActivity.journal.initial_amount;
        MoneyAmount cashInRegister = cashAmount.add(amount);
        ArrayList receiptRows = receiptTotals.rows;
        int rowCount = receiptRows.size();
        int index = 0;
        MoneyAmount cashReceiptAmount = MoneyAmount.ZERO;
        // Scans the receipt totals for the CASH row and stops at the first match; with no CASH row
        // the amount stays zero.
        while (index < rowCount) {
            Object item = receiptRows.get(index);
            ++index;
            PaymentMethodTotal row = (PaymentMethodTotal) item;
            if (row.paymentMethod == PaymentMethod3.CASH) {
                cashReceiptAmount = row.amount;
                break;
            }
        }
        MoneyAmount result = cashInRegister.add(cashReceiptAmount).add(withdrawalCorrection).roundToCents();
        new CashDepositReport(result, 1).printByWidth(rb);
        return rb.buffer.toString();
    }

    /**
     * Prints two label/value lines. The length of the longer label is the width passed to
     * appendWrapped for both labels, for example "From" and "To" both use width 4.
     */
    public static void addTwoColumnRow(ReportBuilder reportBuilder, String firstLabel, String firstValue, String secondLabel, String secondValue) {
        int width = firstLabel.length() > secondLabel.length() ? firstLabel.length() : secondLabel.length();
        reportBuilder.printLine(ReportBuilder.appendWrapped(width, "", firstLabel) + firstValue);
        reportBuilder.printLine(ReportBuilder.appendWrapped(width, "", secondLabel) + secondValue);
    }

    /**
     * Checks the preconditions for closing the open journal and starts this activity with its id.
     * It returns false after a toast when the user lacks the JOURNAL_CLOSE permission, no journal
     * is open, documents are still open, or the fiscal veto applies. It returns true once the
     * activity is started.
     */
    public static boolean openCloseActivity(Context context, String helpURL, boolean autoCloseCashReg) {
        if (!ViewUtil.checkPermission(SecurityArea.JOURNAL_CLOSE)) {
            return false;
        }

        Journal openJournal = Journal.getOpenJournal();
        if (openJournal == null) {
            ViewUtil.showShortToast(R.string.toast_register_not_opened);
            return false;
        }
        int openInvoices = openJournal.queryNumberOfOpenInvoices();
        int openCashReceipts = openJournal.queryNumberOfOpenCashReceipts();

        // Automatic cleanup runs only when open invoices exist, the "auto_close_cash_reg" setting
        // is on and the caller asked for an automatic close. Open cash receipts alone do not
        // trigger it.
        if (openInvoices > 0) {
            Date config_croatiaCloudDate = FiscalConfig.croatiaDeadline;
            if (ConfigStore.getBoolean("auto_cash_reg_close")) {
                if (autoCloseCashReg) {
                    ArrayList<Invoice> unbilledInvoices = Invoice.queryUnbilledInvoices();
                    ArrayList<Invoice> unbilledCashReceipts = Invoice.queryUnbilledCashReceipt();
                    for (Invoice invoice : unbilledInvoices) {
                        try {
                            // Called once per unbilled invoice, before that invoice is checked. A
                            // CloudJsonException is only logged, and the loop goes on.
                            InvoiceNumbering.resetUnbilledNumbers();
                        } catch (CloudJsonException e) {
                            Log.d(TAG, "Error reverting invoice counter", e);
                        }
                        if (invoice == null) continue;
                        if (invoice.id == null || invoice.id <= 0) continue;
                        // Invoices that already have a zki_code are kept and still count as open.
                        // For example, 3 open invoices with one coded invoice leave 1, and the
                        // close is refused below.
                        if (invoice.zki_code != null) continue;
                        invoice.deleteCascade(true);
                        openInvoices--;
                    }
                    for (Invoice cashReceipt : unbilledCashReceipts) {
                        if (cashReceipt == null) continue;
                        if (cashReceipt.id == null || cashReceipt.id <= 0) continue;
                        cashReceipt.deleteCascade(true);
                        openCashReceipts--;
                    }
                }
            }
        }

        int unfiscalized = 0;
        // Unfiscalized invoices are counted only when obvimex is enabled, so the veto check
        // below can trigger only then.
        if (FiscalConfig.isFiscalEnabled()) {
            unfiscalized = openJournal.queryNumberOfUnfiskaledInvoices();
        }

        // The combined message is checked first, so when both kinds of documents are still open
        // the user sees one toast naming both counts.
        if (openInvoices > 0 && openCashReceipts > 0) {
            String message = context.getString(R.string.error_journal_close_invoice_and_cash_receipt_open, openInvoices, openCashReceipts);
            ViewUtil.showShortToastMessage(message);
            return false;
        }
        if (openInvoices > 0) {
            String message = context.getString(R.string.error_journal_close_invoice_open, openInvoices);
            ViewUtil.showShortToastMessage(message);
            return false;
        }
        if (openCashReceipts > 0) {
            String message = context.getString(R.string.error_journal_close_cash_receipt_open, openCashReceipts);
            ViewUtil.showShortToastMessage(message);
            return false;
        }
        // Blocks closing only when unfiscalized invoices exist, the "fiskal_veto" setting is on
        // and fiscalization is enabled.
        if (unfiscalized > 0 && ConfigStore.getBoolean("fiskal_veto")) {
            if (FiscalConfig.isFiscalEnabled()) {
                String message = context.getString(R.string.error_journal_close_unfiscalized_invoices, unfiscalized);
                ViewUtil.showShortToastMessage(message);
                return false;
            }
        }
        // The application context starts the activity; the extras are read back in onCreate. No
        // "x_report" extra is set here, so this path always opens in close mode.
        Intent intent_latest = new Intent(context.getApplicationContext(), JournalCloseActivity.class);
        intent_latest.putExtra("journal_id", openJournal.id);
        intent_latest.putExtra("helpURL", helpURL);
        intent_latest.putExtra("auto_close_cash_reg", autoCloseCashReg);
        context.startActivity(intent_latest);
        return true;
    }

    @Override
    public final void onDateRangeConfirmed(DialogFragment dialog) {
        if (dialog.getTag().equals("YESNO_CLOSE")) {
            this.closeRegister();
        } else if (dialog.getTag().equals("tag_print_daily_report")) {
            RsPrinterAdapter adapter = new RsPrinterAdapter(20);
            FiscalSessionCloseTask task = new FiscalSessionCloseTask(adapter.getPrinter());
            PantheonRAApplication.executor.execute(task);
        } else if (dialog.getTag().equals("tag_pdf")) {
            exportPdf(true);
        }
    }

    /**
     * Delivered on the main thread while the activity is registered between onStart and onStop; a
     * toast appears only when the task reports failure.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dailyReportPrinted(FiscalSessionCloseTask fiscalSessionCloseTask) {
        if (!fiscalSessionCloseTask.succeeded) {
            ViewUtil.showShortToastMessage(this.getString(R.string.label_daily_report_print_failed));
        }
    }

    /**
     * Views that are missing from the current layout are skipped; the view found is cast to
     * Button.
     */
    public final void bindClickListener(int viewId, View.OnClickListener listener) {
        Object view = this.findViewById(viewId);
        if (view != null) {
            ((Button) view).setOnClickListener(listener);
        }
    }

    @Override
    public final void onCancelled(DialogFragment dialog) {
    }

    /**
     * On a CloudJsonException the error is reported and the method returns before any UI change,
     * so the screen stays in close mode. On success it shows a toast, refreshes the buttons,
     * rebuilds the report, and then runs JournalCloseTask on the shared executor with the
     * auto-close flag.
     */
    public final void closeRegister() {
        try {
            com.bumptech.glide.QueryHelpers.closeJournal(MoneyAmount.ZERO);
        } catch (CloudJsonException e) {
            CrashReporter.reportException(e);
            return;
        }

        ViewUtil.showShortToast(R.string.toast_register_closed);
        this.updateButtons();
        this.startReportGeneration();
        boolean autoCloseCashReg = this.autoCloseCashReg;
        JournalCloseTask journalCloseTask = new JournalCloseTask(this, autoCloseCashReg, 0);
        PantheonRAApplication.executor.execute(journalCloseTask);
    }

    /**
     * Does nothing without a journal. For an open journal outside X mode, it asks for confirmation
     * (or first checks the POS terminal); otherwise it prints the report text shown on screen.
     */
    public final void closeOrPrint() {
        if (this.journal == null) {
            return;
        }
        if (this.journal.isOpen() && !this.xReport) {
            Date cloudStart = FiscalConfig.croatiaDeadline;
            // With the "pos_terminal_use" setting on, a PosTerminalCheckDialog is shown instead of
            // the yes/no question.
            if (ConfigStore.getBoolean("pos_terminal_use")) {
                String title = getString(R.string.label_pos_terminal_title);
                String message = getString(R.string.label_pos_terminal_connecting_check);
                PosTerminalCheckDialog dialog = new PosTerminalCheckDialog();
                dialog.setCancelable(true);
                Bundle args = new Bundle();
                if (title != null) {
                    args.putString("title", title);
                }
                if (message != null) {
                    args.putString("msg", message);
                }
                args.putBoolean("cancelable", true);
                dialog.setArguments(args);
                // shown at once, so that it listens before the terminal check below can answer
                dialog.showNow(this.getSupportFragmentManager(), "pos_check_fragment");
                // While this flag is set, onResume leaves the dialog open.
                dialog.waitingForResult = true;
                // Starts the terminal check after the dialog is already showing.
                PosTerminalHelper.triggerSync();
            } else {
                YesNoDialogFragment dialogFragment = YesNoDialogFragment.newInstance(null, getString(R.string.question_close_journal));
                // A positive answer comes back through onDateRangeConfirmed under this tag and
                // calls closeRegister.
                dialogFragment.show(this.getSupportFragmentManager(), "YESNO_CLOSE");
            }
        } else {
            if (com.bumptech.glide.QueryHelpers.n()) {
                // For Kosovo outside B2B, the user is also asked about printing the fiscal daily
                // report; the preview is printed in either case.
                if (com.bumptech.glide.QueryHelpers.n() && FiscalConfig.isKosovoNonB2b()) {
                    YesNoDialogFragment dialogFragment = YesNoDialogFragment.newInstance(null, getString(R.string.label_print_daily_report));
                    dialogFragment.show(this.getSupportFragmentManager(), "tag_print_daily_report");
                }
                // Prints what R.id.print_preview shows now, so the output matches the last
                // generated report, with the journal's print file name attached.
                String textToPrint = ViewUtil.getActivityText(this, R.id.print_preview);
                String tag = journal.getPrintFilename();
                UiTaskRunnable printTask = new UiTaskRunnable(this, textToPrint, tag, 6, false);
                PantheonRAApplication.executor.execute(printTask);
            } else {
                if (!com.bumptech.glide.QueryHelpers.n()) {
                    ViewUtil.showShortToast(R.string.toast_print_demo_warning);
                }
            }
        }
    }

    /**
     * Asks before sending; a positive answer emails the PDF through onDateRangeConfirmed, and a
     * negative one opens it locally through onNegative.
     */
    public final void emailReport() {
        if (com.bumptech.glide.QueryHelpers.n()) {
            String title = getString(R.string.label_email);
            String message = getString(R.string.label_send_this_report);
            YesNoDialogFragment dialogFragment = YesNoDialogFragment.newInstance(title, message);
            dialogFragment.show(this.getSupportFragmentManager(), "tag_pdf");
        } else {
            ViewUtil.showShortToast(R.string.toast_print_demo_warning);
        }
    }

    /**
     * Builds a PDF from the preview text and emails it or opens it. Blank preview text, such as
     * when the report has not been generated yet, means nothing is done. Any AppException is shown
     * as a toast.
     */
    public final void exportPdf(boolean sendByEmail) {
        journal.getPrintFilename();
        String text = ViewUtil.getActivityText(this, R.id.print_preview);
        if (FormatUtils.isBlank(text)) {
            return;
        }
        BillPdf pdf = new BillPdf(journal.getPrintFilename(), text);
        try {
            // The logo is loaded only for Kosovo and Montenegro.
            if (FiscalConfig.getCountry() == Country2.KOSOVO || FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                pdf.loadLogo();
            }
            pdf.generate();
            if (sendByEmail) {
                String title = getString(R.string.report_title) + " " + journal.getPrintFilename();
                pdf.sendByEmail(title, null);
            } else {
                pdf.openPdf();
            }
        } catch (AppException e) {
            String message = e.getLocalizedMessage();
            ViewUtil.showShortToastMessage(message);
        }
    }

    /**
     * Keeps the buttons in step with the journal state. invalidateOptionsMenu makes
     * onCreateOptionsMenu run again, so the menu follows the same rules.
     */
    public final void updateButtons() {
        if (this.journal == null) {
            return;
        }
        if (this.journal.isOpen() && !this.xReport) {
            String closeText = getString(R.string.label_close_register);
            ViewUtil.setActivityText(this, R.id.button_close_or_print, closeText);
            ViewUtil.setActivityVisibility(this, R.id.button_export_pdf, View.GONE);
            this.invalidateOptionsMenu();
        } else {
            String printText = getString(R.string.label_print);
            ViewUtil.setActivityText(this, R.id.button_close_or_print, printText);
            ViewUtil.setActivityVisibility(this, R.id.button_temp_print, View.GONE);
            // Configuration orientation 1 is ORIENTATION_PORTRAIT, so on a phone the export button
            // appears only in portrait; on other devices it always appears.
            if (!isPhone() || this.getResources().getConfiguration().orientation == 1) {
                ViewUtil.setActivityVisibility(this, R.id.button_export_pdf, View.VISIBLE);
            }
            this.invalidateOptionsMenu();
        }
    }

    /**
     * Reads every report checkbox into ReportOptions and queues a BackgroundTask on the I/O side
     * of taskQueue. It does nothing until the journal and its id are known.
     */
    public final void startReportGeneration() {
        if (journal == null || journal.id == null) {
            return;
        }
        ReportOptions options = new ReportOptions();
        options.paymentTypes = ViewUtil.isActivityChecked(this, R.id.cb_report_payment_type);
        options.paymentMethods = ViewUtil.isActivityChecked(this, R.id.cb_report_payment_method);
        options.users = ViewUtil.isActivityChecked(this, R.id.cb_users);
        options.partners = ViewUtil.isActivityChecked(this, R.id.cb_partners);
        options.products = ViewUtil.isActivityChecked(this, R.id.cb_products);
        options.taxes = ViewUtil.isActivityChecked(this, R.id.cb_taxes);
        options.bills = ViewUtil.isActivityChecked(this, R.id.cb_bills);
        options.cashReceipts = ViewUtil.isActivityChecked(this, R.id.cb_cash_Receipts);
        options.cashDeposits = ViewUtil.isActivityChecked(this, R.id.cb_cash_deposits);
        options.invoiceTypes = ViewUtil.isActivityChecked(this, R.id.cb_invoice_types);
        int requestId = ++reportRequestCounter;
        BackgroundTask bgTask = new BackgroundTask(requestId, 4, this, options);
        taskQueue.executeIo(bgTask);
    }

    /**
     * Prints the preview text without the demo check used in closeOrPrint; without a journal the
     * file name passed on is null.
     */
    public final void printPreview() {
        String text = ViewUtil.getActivityText(this, R.id.print_preview);
        if (FormatUtils.isBlank(text)) return;
        String filename = null;
        if (journal != null) filename = journal.getPrintFilename();
        UiTaskRunnable printTask = new UiTaskRunnable(this, text, filename, 6, false);
        PantheonRAApplication.executor.execute(printTask);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permission handling runs before the layout is set.
        ViewUtil.handlePermissionResult(SecurityArea.JOURNAL_CLOSE, this);
        setContentView(R.layout.activity_journal_close);

        Long journalId = null;
        // Extras are read only on first creation. After recreation, only the journal id comes back
        // from the saved state, and xReport and autoCloseCashReg keep their default false.
        if (savedInstanceState == null) {
            Bundle intentBundle = this.getIntent().getExtras();
            if (intentBundle != null && intentBundle.containsKey("journal_id")) {
                journalId = this.getIntent().getExtras().getLong("journal_id");
            }
            if (intentBundle != null && intentBundle.containsKey("x_report")) {
                this.xReport = intentBundle.getBoolean("x_report");
            }
            if (intentBundle != null && intentBundle.containsKey("auto_close_cash_reg")) {
                this.autoCloseCashReg = intentBundle.getBoolean("auto_close_cash_reg");
            }
        } else if (savedInstanceState.containsKey("journal_id")) {
            journalId = savedInstanceState.getLong("journal_id");
        }

        this.journal = null;
        if (journalId != null) {
            this.journal = Journal.get(journalId.longValue());
        }
        // Without a valid journal, the activity finishes at once and nothing else is set up.
        if (this.journal == null) {
            finish();
            return;
        }

        // X mode applies only to an open journal; for example, a closed journal opened with
        // "x_report" true is shown in plain print mode.
        this.xReport = this.journal.isOpen() && this.xReport;
        int title = (this.journal.isOpen() && !this.xReport) ? R.string.title_journal_close : R.string.title_journal;
        this.setTitle(title);

        bindClickListener(R.id.button_close_or_print, new JournalCloseClickListener(this, 0));
        bindClickListener(R.id.button_export_pdf, new JournalCloseClickListener(this, 1));

        // The temp print button is wired only when this check passes; otherwise it is hidden.
        final boolean debugMode = com.bumptech.glide.QueryHelpers.H("is_debug");
        if (debugMode) {
            bindClickListener(R.id.button_temp_print, new JournalCloseClickListener(this, 2));
        } else {
            ViewUtil.setActivityVisibility(this, R.id.button_temp_print, View.GONE);
        }

        Date cloudStart = FiscalConfig.croatiaDeadline;
        // The drawer button is shown unless "printer_drawer_yn" is explicitly false, since the
        // setting defaults to true.
        boolean hasDrawer = ConfigStore.getBooleanOrDefault("printer_drawer_yn", true);
        if (hasDrawer) {
            bindClickListener(R.id.button_drawer, new ActionClickListener(this, 4));
        } else {
            ViewUtil.setActivityVisibility(this, R.id.button_drawer, View.GONE);
        }

        // The tax checkbox appears only for companies with "company_vat" on, and the Montenegro
        // report group only in Montenegro.
        int visibility = ConfigStore.getBoolean("company_vat") ? View.VISIBLE : View.GONE;
        ViewUtil.setActivityVisibility(this, R.id.cb_taxes, visibility);

        visibility = (FiscalConfig.getCountry() == Country2.MONTENEGRO) ? View.VISIBLE : View.GONE;
        ViewUtil.setActivityVisibility(this, R.id.montenegro_reports, visibility);

        // One shared listener serves every report checkbox.
        JournalCloseClickListener reportListener = new JournalCloseClickListener(this, 3);
        int[] reportCheckboxIds = {
                R.id.cb_report_payment_type,
                R.id.cb_report_payment_method,
                R.id.cb_users,
                R.id.cb_partners,
                R.id.cb_products,
                R.id.cb_taxes,
                R.id.cb_bills,
                R.id.cb_cash_Receipts,
                R.id.cb_cash_deposits,
                R.id.cb_invoice_types
        };
        for (int viewId : reportCheckboxIds) {
            bindClickListener(viewId, reportListener);
        }

        // An automatic close runs here, before onResume, so startReportGeneration is called once
        // from closeRegister and again from onResume.
        if (this.autoCloseCashReg) {
            this.closeRegister();
        }
        // Without sites, the keystore task below is skipped.
        if (Site.hasNoSites()) {
            return;
        }

        String keyStoreFile = ConfigStore.getString("fiskal_keystore");
        String keyStorePass = ConfigStore.getString("fiskal_password");
        // The task starts only when a keystore file is set and the password is non-null and
        // non-empty; its request id comes from fiscalRequestCounter.
        boolean hasKeyStoreInfo = keyStoreFile != null && keyStorePass != null && !keyStorePass.isEmpty();
        if (hasKeyStoreInfo) {
            int requestId = ++this.fiscalRequestCounter;
            ProgressState progressState = new ProgressState(this, keyStoreFile, keyStorePass, requestId, 1);
            this.taskQueue.executeIo(progressState);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.activity_journal_close, menu);

        MenuItem tempPrint = menu.findItem(R.id.submenu_temp_print);
        MenuItem drawerOpen = menu.findItem(R.id.submenu_drawer);
        MenuItem closeOrPrint = menu.findItem(R.id.submenu_close_or_print);
        MenuItem printPdf = menu.findItem(R.id.submenu_pdf);

        boolean debugMode = com.bumptech.glide.QueryHelpers.H("is_debug");
        if (!debugMode) {
            tempPrint.setVisible(false);
        }
        Date config_croatiaCloudDate = FiscalConfig.croatiaDeadline;
        if (!ConfigStore.getBooleanOrDefault("printer_drawer_yn", true)) {
            drawerOpen.setVisible(false);
        }
        // With no journal, none of the close/print or PDF items are changed.
        if (journal != null && journal.isOpen() && !xReport) {
            closeOrPrint.setTitle(R.string.label_close_register);
            printPdf.setVisible(false);
        } else if (journal != null) {
            if (xReport) {
                closeOrPrint.setVisible(false);
            }
            closeOrPrint.setTitle(R.string.label_print);
            tempPrint.setVisible(false);
            printPdf.setVisible(true);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        // Cancels whatever the shared runner still holds before the activity is torn down.
        this.taskQueue.cancelAll();
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.submenu_temp_print) {
            printPreview();
            return true;
        }
        if (itemId == R.id.submenu_drawer) {
            PantheonRAApplication.executor.execute(new MaintenanceTask(3));
            return true;
        }
        if (itemId == R.id.submenu_close_or_print) {
            closeOrPrint();
            return true;
        } else if (itemId == R.id.submenu_pdf) {
            this.emailReport();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onPause() {
        super.onPause();
        SyncController listener = this.eventListener;
        listener.stopObserving();
        EventBus.getDefault().unregister(listener);
        this.resumed = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.eventListener.restoreProgress();
        this.updateButtons();
        this.startReportGeneration();
        this.resumed = true;

        PosTerminalCheckDialog fragment = (PosTerminalCheckDialog) this.getSupportFragmentManager().findFragmentByTag("pos_check_fragment");
        if (fragment == null) {
            return;
        }
        // Runs, in queue order, the actions the terminal dialog queued while the activity was
        // paused.
        ArrayDeque<Runnable> actions = fragment.pendingActions;
        while (!actions.isEmpty()) {
            Runnable action = actions.remove();
            this.runOnUiThread(action);
        }

        // Dismiss the dialog unless it still waits for a result.
        if (fragment.waitingForResult) {
            return;
        }
        fragment.dismiss();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Entity jrn = this.journal;
        if (jrn != null && jrn.id != null) {
            outState.putLong("journal_id", jrn.id);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public final void onNegative(DialogFragment dialog) {
        if (dialog.getTag().equals("tag_pdf")) {
            this.exportPdf(false);
        }
    }
}
