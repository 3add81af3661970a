/*
 * Lists invoices in a report and prints them at three paper widths. loadInvoices builds a query
 * from its optional filters, turns each matching invoice into an InvoiceRow, and adds up the
 * amounts in total. The print methods then print a header, one line per invoice, an extra tax
 * period line for Montenegro corrective invoices, an optional ZKI line, and the total. rows must
 * be loaded before any print method runs, because they iterate it with no null check.
 */
package report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import si.a1.blagajna.R;

import util.SoapPropertyHelper;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.crypto.XmlUtil;
import app.database.DbSession;
import app.syratra.CursorUtils;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.FiscalizedFilter;
import app.enums.PaidBillFilter;
import app.enums.ReversalStatus;
import app.fiscal2.MoneyAmount;
import app.text.StringUtils;
import app.util.FormatUtils;

public final class InvoiceReport4 extends BaseReportPrinter {

    /**
     * Null until loadInvoices runs; filled in invoice_uts order.
     */
    public ArrayList<InvoiceRow> rows;
    /**
     * Sum of the amounts of all loaded rows, starting from ZERO on every load.
     */
    public MoneyAmount total;
    /**
     * When true, every invoice line is followed by a line holding the localized ZKI label and the
     * row's zkiCode.
     */
    public boolean showZki = false;

    /**
     * Date.getMonth is zero-based, so 1 is added and the result padded to two digits, then the
     * year from XmlUtil.yearFormat follows; a date in March gives "03/" and the formatted year.
     */
    public static String formatPeriod(Date date) {
        return String.format("%02d/%s", new Object[] {
            date.getMonth() + 1, XmlUtil.yearFormat.format(date)
        });
    }

    /**
     * Returns column 0 of the first row as a string, or null when there are no rows or that value
     * is SQL NULL; the cursor is closed in every case.
     */
    public static String queryFirstString(String sql, String args[]) {
        Cursor cursor = DbSession.getInstance().getOpenDatabase().rawQuery(sql, args);
        String s;
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                s = cursor.getString(0);
            } else {
                s =  null;
            }
        } finally {
            cursor.close();
        }

        return s;
    }

    /**
     * Narrow layout: 10-character number and date columns, a 12-character amount column, and 32
     * characters for each invoice line.
     */
    @Override
    public final void printNarrow(ReportBuilder w) {
        boolean mne = FiscalConfig.getCountry() == Country2.MONTENEGRO;

        int datewidth = 10;
        int amountwidth = 12;
        int contentwidth = 32;

        w.addSingleLine();

        String s = ReportBuilder.padRight(datewidth, PantheonRAApplication.instance.getString(R.string.report_invoice_number));
        s = StringUtils.appendColumn(PantheonRAApplication.instance, R.string.report_date, datewidth, s);
        StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_amount, amountwidth, s, w);

        for(Iterator iterator = rows.iterator(); iterator.hasNext();) {
            InvoiceRow row2 = (InvoiceRow)iterator.next();
            // A missing invoice reference is replaced by a single space, so the row still gets a
            // label.
            String label = row2.label != null ? row2.label : " ";
            w.printLine(ReportBuilder.formatDateRow(label, row2.date, row2.amount, contentwidth));
            // Only for Montenegro corrective invoices whose tax period could be worked out; the
            // line is indented by two spaces.
            if (mne && row2.corrective && row2.taxPeriod != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("  ");
                SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.label_tax_period_original, sb, " ");
                StringUtils.appendAndPrint(sb, row2.taxPeriod, w);
            }
            if (showZki) {
                StringBuilder sb = new StringBuilder();
                sb.append(PantheonRAApplication.instance.getString(R.string.report_zki));
                StringUtils.appendAndPrint(sb, row2.zkiCode, w);
            }
        }

        w.addDoubleLine();
        // The total sits after the double line, behind a blank 21-character label in an
        // 11-character amount column.
        w.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(21, "", ""), total, 11));
    }

    /**
     * Medium layout: 12-character number and date columns, an 18-character amount column, and 42
     * characters for each invoice line.
     */
    @Override
    public final void printMedium(ReportBuilder w) {
        boolean mne = FiscalConfig.getCountry() == Country2.MONTENEGRO;

        int datewidth = 12;
        int amountwidth = 18;
        int contentwidth = 42;

        w.addSingleLine();

        String s = ReportBuilder.padRight(datewidth, PantheonRAApplication.instance.getString(R.string.report_invoice_number));
        s = StringUtils.appendColumn(PantheonRAApplication.instance, R.string.report_date, datewidth, s);
        StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_amount, amountwidth, s, w);

        for(Iterator iterator = rows.iterator(); iterator.hasNext();) {
            InvoiceRow row2 = (InvoiceRow)iterator.next();
            String label = row2.label != null ? row2.label : " ";
            w.printLine(ReportBuilder.formatDateRow(label, row2.date, row2.amount, contentwidth));
            if (mne && row2.corrective && row2.taxPeriod != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("  ");
                SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.label_tax_period_original, sb, " ");
                StringUtils.appendAndPrint(sb, row2.taxPeriod, w);
            }
            if (showZki) {
                StringBuilder sb = new StringBuilder();
                sb.append(PantheonRAApplication.instance.getString(R.string.report_zki));
                StringUtils.appendAndPrint(sb, row2.zkiCode, w);
            }
        }

        w.addDoubleLine();

        // Blank 31-character label plus an 11-character amount column, 42 characters like the
        // invoice lines.
        w.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(31, "", ""), total, 11));
    }

    /**
     * Wide layout: 22-character number and date columns, a 36-character amount column, and 80
     * characters for each invoice line.
     */
    @Override
    public final void printWide(ReportBuilder w) {
        boolean mne = FiscalConfig.getCountry() == Country2.MONTENEGRO;

        int datewidth = 22;
        int amountwidth = 36;
        int contentwidth = 80;
        
        w.addSingleLine();

        String s = ReportBuilder.padRight(datewidth, PantheonRAApplication.instance.getString(R.string.report_invoice_number));
        s = StringUtils.appendColumn(PantheonRAApplication.instance, R.string.report_date, datewidth, s);
        StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_amount, amountwidth, s, w);

        for(Iterator iterator = rows.iterator(); iterator.hasNext();) {
            InvoiceRow row2 = (InvoiceRow)iterator.next();
            String label = row2.label != null ? row2.label : " ";
            w.printLine(ReportBuilder.formatDateRow(label, row2.date, row2.amount, contentwidth));
            if (mne && row2.corrective && row2.taxPeriod != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("  ");
                SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.label_tax_period_original, sb, " ");
                StringUtils.appendAndPrint(sb, row2.taxPeriod, w);
            }
            if (showZki) {
                StringBuilder sb = new StringBuilder();
                sb.append(PantheonRAApplication.instance.getString(R.string.report_zki));
                StringUtils.appendAndPrint(sb, row2.zkiCode, w);
            }
        }

        w.addDoubleLine();

        // Blank 61-character label plus a 19-character amount column, 80 characters like the
        // invoice lines.
        w.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(61, "", ""), total, 19));
    }

    // load the invoices matching the filters from the database
    public final void loadInvoices(DocumentType2 invoiceType, Date dateMin, Date dateMax, ReversalStatus reversalStatus, PaidBillFilter paidBillFilter, FiscalizedFilter fiscalizedFilter, String adviceNoteFilter)
    {
        // Both fields are reset, so repeated loads do not add up.
        this.rows = new ArrayList<>();
        this.total = MoneyAmount.ZERO;

        // The arguments must be added in the same order as the placeholders below: type, start
        // date, end date, canceled flag, paid flag, partner name.
        ArrayList<String> qargs = new ArrayList<>();
        boolean mne = FiscalConfig.getCountry() == Country2.MONTENEGRO;
        // "WHERE 1=1" lets each optional clause begin with AND; unlike the cash report, both date
        // bounds here are exclusive.
        String sql = new StringBuilder()
            .append("  SELECT i.invoice_ref, i.invoice_uts, i.total_amount_with_tax, i.zki_code, i.corrective_original_uts, i.delivery_uts, i.corrective_of_invoice_id ")
            .append("  FROM tRA_Move i ")
            .append("  LEFT JOIN tRA_SetSubj  p ON i.partner_id=p.partner_id ")
            .append(" WHERE 1=1 ")
            .append(invoiceType == null ? "" : " AND i.invoice_type = ? ")
            .append(dateMin == null ? "" : " AND i.invoice_uts > ? ")
            .append(dateMax == null ? "" : " AND i.invoice_uts < ? ")
            .append(reversalStatus == null || reversalStatus == ReversalStatus.REVERSAL_BLANK ? "" : " AND i.is_canceled = ? ")
            .append(paidBillFilter == null || paidBillFilter == PaidBillFilter.PAID_BILL_BLANK ? "" : " AND i.is_paid = ? ")

            .append(fiscalizedFilter == null || fiscalizedFilter == FiscalizedFilter.Blank ? "" : " AND (i.jir_code " +
                    (fiscalizedFilter == FiscalizedFilter.No?" IS NULL OR length(i.jir_code) = 0) ":" IS NOT NULL AND length(i.jir_code) > 0) "))
            .append(adviceNoteFilter == null ? "" : " AND p.name LIKE ? ")
            .append(Invoice.sqlExcludeReplacedByCorrectiveForReport())
            .append(Invoice.sqlExcludeCorrectiveInvoicesFromTurnover())
            .append(" ORDER BY i.invoice_uts").toString();
        // The fiscalized filter adds no argument because its clause has no placeholder: No means
        // jir_code is null or empty, and any other non-Blank value means it is present and
        // non-empty.
        if (invoiceType != null)
            qargs.add(invoiceType.code);
        if (dateMin != null)
            qargs.add(FormatUtils.formatSqlDateTime(dateMin));
        if (dateMax != null)
            qargs.add(FormatUtils.formatSqlDateTime(dateMax));
        // The enum is turned into a yes/no flag: canceled when REVERSAL_CANCELED, not canceled for
        // any other non-blank value.
        if (reversalStatus != null && reversalStatus != ReversalStatus.REVERSAL_BLANK)
            qargs.add(FormatUtils.booleanToYn(reversalStatus == ReversalStatus.REVERSAL_CANCELED));
        if (paidBillFilter != null && paidBillFilter != PaidBillFilter.PAID_BILL_BLANK)
            qargs.add(FormatUtils.booleanToYn(paidBillFilter == PaidBillFilter.PAID_BILL_PAID));
        // Wrapping in % makes the partner name match as a substring anywhere in p.name.
        if (adviceNoteFilter != null)
            qargs.add("%"+adviceNoteFilter+"%");

        Cursor cursor = DbSession.getInstance().getOpenDatabase().rawQuery(sql, qargs.toArray(new String[0]));
        boolean cond = cursor.moveToFirst();

        try {
            // For Montenegro with company_vat off, a corrective invoice takes its tax period from
            // the date of the invoice it corrects.
            boolean useCorrectiveOriginalDate = mne && !ConfigStore.getBoolean("company_vat");
            while (cond) {
                InvoiceRow row = new InvoiceRow();
                row.label = cursor.getString(cursor.getColumnIndex("invoice_ref"));
                row.date = CursorUtils.getDate(cursor, "invoice_uts");
                row.amount = CursorUtils.getAmount(cursor, "total_amount_with_tax");
                row.zkiCode = cursor.getString(cursor.getColumnIndex("zki_code"));
                // A row is corrective when corrective_of_invoice_id is not null.
                row.corrective = CursorUtils.getLong(cursor, "corrective_of_invoice_id") != null;
                if (row.corrective) {
                    // Fallback order: original date (only when allowed above), then delivery date,
                    // then the invoice date; if all are null the period stays null and no tax
                    // period line is printed.
                    Date taxDate = null;
                    if (useCorrectiveOriginalDate) taxDate = CursorUtils.getDate(cursor, "corrective_original_uts");
                    if (taxDate == null) taxDate = CursorUtils.getDate(cursor, "delivery_uts");
                    if (taxDate == null) taxDate = row.date;
                    String period = null;
                    if (taxDate != null) period = formatPeriod(taxDate);
                    row.taxPeriod = period;
                }
                else
                    row.taxPeriod= null;
                this.rows.add(row);
                cond = cursor.moveToNext();
                // The amount is added after the cursor moves on, which does not change the sum.
                this.total = this.total.add(row.amount);
            }
        } finally {
            cursor.close();
        }
    }
}
