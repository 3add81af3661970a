/*
 * Builds a cash-operations section of a report and prints it at three paper widths.
 * loadCashDeposits sums the cash register operations in a date range into depositRows, stores the
 * initial deposit and withdrawal sums, and sets cashTotal either from the caller or from the
 * invoice payments of that range. printNarrow, printMedium and printWide each print a header, one
 * line per operation and a closing cash revenue line, reading the fields that loading filled.
 * reportType should be set before loading and before printing, because it is read both when each
 * row is built and when each row is printed.
 */
package report;

import android.content.res.Resources;
import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import si.a1.blagajna.R;

import app.config.FiscalConfig;
import app.database.DbSession;
import app.enums.Country2;
import app.enums.PaymentMethod3;
import app.enums.ReportType;
import app.fiscal2.MoneyAmount;
import app.util.FormatUtils;
import app.syratra.CursorUtils;
import app.device2.PaymentKind;
import app.text.StringUtils;

public final class CashDepositReport2 extends BaseReportPrinter {

    /**
     * Sum of the operations coded "I", set while loading; each row built afterwards receives the
     * value current at that moment.
     */
    public MoneyAmount initialDeposit;
    /**
     * Amount printed on the closing cash revenue line; loading sets it from autoCashValue when one
     * is given, else from the cash invoice payments of the range.
     */
    public MoneyAmount cashTotal;
    /**
     * Sum of the operations coded "W", set while loading; the print methods do not read it.
     */
    public MoneyAmount withdrawal;
    /**
     * One entry per distinct operation code returned by the query; the print methods replace null
     * with an empty list, so printing before loading gives only the header and the total line.
     */
    public ArrayList<CashOperationRow> depositRows;
    /**
     * Read when rows are built, where it fixes each row's periodicAmount, and again when printing,
     * where it picks which amount of the row is shown.
     */
    public ReportType reportType;

    /**
     * Narrow layout: a 20-character label column and a 12-character amount column, for 32
     * characters per line.
     */
    @Override
    public final void printNarrow(ReportBuilder w) {
        w.addSingleLine();
        String s = ReportBuilder.padRight(20, PantheonRAApplication.instance.getString(R.string.report_no_of_invoices));
        StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_tax_amount, 12, s, w);
        if(depositRows == null)
            depositRows = new ArrayList<>();
        for(Iterator iterator = depositRows.iterator(); iterator.hasNext();)
        {
            CashOperationRow row2 = (CashOperationRow)iterator.next();
            s = ReportBuilder.appendWrapped(20, "", row2.name);
            // For a periodical report the row's periodicAmount is printed, which the row
            // constructor sets to zero for that report type; any other type prints the summed
            // amount.
            if(reportType == ReportType.PERIODICAL_REPORT)
                w.printLine(ReportBuilder.formatAmountRow(s, row2.periodicAmount, 12));
            else
                w.printLine(ReportBuilder.formatAmountRow(s, row2.amount, 12));
        }

        // PaymentMethod3.CASH is passed as the format argument of the string resource, so the
        // label names the cash method.
        s = ReportBuilder.appendWrapped(20, "", PantheonRAApplication.instance.getString(R.string.report_revenue_by_cash, new Object[] {
            PaymentMethod3.CASH
        }));
        w.printLine(ReportBuilder.formatAmountRow(s, cashTotal, 12));
        w.addDoubleLine();
    }

    /**
     * Medium layout: 21-character label and amount columns for the operation rows, 42 characters
     * per line.
     */
    @Override
    public final void printMedium(ReportBuilder w) {
        w.addSingleLine();
        String s = ReportBuilder.padRight(21, PantheonRAApplication.instance.getString(R.string.report_no_of_invoices));
        StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_tax_amount, 21, s, w);
        if(depositRows == null)
            depositRows = new ArrayList<>();
        for(Iterator iterator = depositRows.iterator(); iterator.hasNext();)
        {
            CashOperationRow row2 = (CashOperationRow)iterator.next();
            s = ReportBuilder.appendWrapped(21, "", row2.name);
            if(reportType == ReportType.PERIODICAL_REPORT)
                w.printLine(ReportBuilder.formatAmountRow(s, row2.periodicAmount, 21));
            else
                w.printLine(ReportBuilder.formatAmountRow(s, row2.amount, 21));
        }

        // The closing line uses a 20-character label and a 22-character amount column; 20 + 22
        // still gives the same 42 characters as the rows above.
        s = ReportBuilder.appendWrapped(20, "", PantheonRAApplication.instance.getString(R.string.report_revenue_by_cash, new Object[] {
            PaymentMethod3.CASH
        }));
        w.printLine(ReportBuilder.formatAmountRow(s, cashTotal, 22));
        w.addDoubleLine();
    }

    /**
     * Wide layout: 40-character label and amount columns on every line, 80 characters in all.
     */
    @Override
    public final void printWide(ReportBuilder w) {
        w.addSingleLine();
        String s = ReportBuilder.padRight(40, PantheonRAApplication.instance.getString(R.string.report_no_of_invoices));
        StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_tax_amount, 40, s, w);
        if(depositRows == null)
            depositRows = new ArrayList<>();
        for(Iterator iterator = depositRows.iterator(); iterator.hasNext();)
        {
            CashOperationRow row2 = (CashOperationRow)iterator.next();
            s = ReportBuilder.appendWrapped(40, "", row2.name);
            if(reportType == ReportType.PERIODICAL_REPORT)
                w.printLine(ReportBuilder.formatAmountRow(s, row2.periodicAmount, 40));
            else
                w.printLine(ReportBuilder.formatAmountRow(s, row2.amount, 40));
        }

        s = ReportBuilder.appendWrapped(40, "", PantheonRAApplication.instance.getString(R.string.report_revenue_by_cash, new Object[] {
            PaymentMethod3.CASH
        }));
        w.printLine(ReportBuilder.formatAmountRow(s, cashTotal, 40));
        w.addDoubleLine();
    }

    /**
     * Fills depositRows, initialDeposit, withdrawal and cashTotal for the inclusive range
     * fromDate..toDate; a non-null autoCashValue becomes cashTotal and the invoice payment query
     * is skipped.
     */
    public final void loadCashDeposits(Date fromDate, Date toDate, MoneyAmount autoCashValue)
    {
        // The list is replaced, not cleared, so a second call drops the rows of the first.
        depositRows = new ArrayList<>();

        // Grouping by acOperation gives one row per operation code, with both date bounds
        // inclusive.
        String sql = "SELECT acOperation, SUM(anAmount) total_amount FROM tRA_FiscalWorkPlaceCash WHERE adDateTime >= ? AND adDateTime <= ? GROUP BY acOperation";
        String args[] = new String[2];
        args[0] = FormatUtils.formatSqlDateTime(fromDate);
        args[1] = FormatUtils.formatSqlDateTime(toDate);
        Cursor cursor = DbSession.getInstance().getOpenDatabase().rawQuery(sql, args);
        boolean cond = cursor.moveToFirst();

        try {
            while ( cond ) {
                // The row takes initialDeposit as it stands before this row is read, so a row read
                // after the "I" row receives the new deposit sum.
                CashOperationRow row = new CashOperationRow(reportType, initialDeposit);
                row.amount = CursorUtils.getAmount(cursor, "total_amount");
                String fieldValue = cursor.getString(cursor.getColumnIndex("acOperation"));
                Resources res = PantheonRAApplication.instance.getResources();
                // "I" and "W" rows get a localized name and also update their field; a row with
                // any other code keeps a null name but is still added.
                if (fieldValue.equals("I")) {
                    row.name = res.getString(R.string.report_initial_deposit);
                    initialDeposit = row.amount;
                }
                else if (fieldValue.equals("W")) {
                    row.name = res.getString(R.string.report_withdraw_deposit);
                    withdrawal = row.amount;
                }
                depositRows.add(row);
                cond = cursor.moveToNext();
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }

        // When the caller supplies the cash amount, it wins and the invoice query below never
        // runs.
        if (autoCashValue != null) {
            this.cashTotal = autoCashValue;
            return;
        }

        // cash total taken from the invoice payments of the period
        ArrayList<PaymentMethodRow> payMethodTotals = new ArrayList();
        // Filled only for Montenegro, with the payment rows whose PaymentKind category is 1.
        ArrayList<PaymentMethodRow> payMethodCasTotals = new ArrayList();
        // Filled only for Montenegro, with the payment rows of every other category.
        ArrayList<PaymentMethodRow> payMethodOtherTotals = new ArrayList();
        MoneyAmount grandTotal = MoneyAmount.ZERO;
        MoneyAmount grandTotalCas = MoneyAmount.ZERO;
        MoneyAmount grandTotalOther =  MoneyAmount.ZERO;

        FiscalConfig.getCountry();
        // Per payment method, sums each payment amount minus its returned amount, with a null
        // return counted as 0; total_counted_amount is a constant 0 column.
        String sqlTurnover = "SELECT pt.payment_method "
                        + "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax "
                        + "\t,0 total_counted_amount ";
        // Only rows with invoice_type 'I' inside the inclusive range are counted, the two Invoice
        // helpers add their exclusion clauses, and the result is ordered by the summed amount,
        // largest first.
        sql = sqlTurnover
                + "FROM tRA_Move i "
                + "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id "
                + "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id "
                + "WHERE i.invoice_type = 'I' "
                + "\tAND i.invoice_uts>=? AND i.invoice_uts<=? "
                + Invoice.sqlExcludeReplacedByCorrectiveForReport()
                + Invoice.sqlExcludeCorrectiveInvoicesFromTurnover()
                + "GROUP BY pt.payment_method ORDER BY 2 DESC";
        args = new String[2];
        args[0] = FormatUtils.formatSqlDateTime(fromDate);
        args[1] = FormatUtils.formatSqlDateTime(toDate);
        cursor = DbSession.getInstance().getOpenDatabase().rawQuery(sql, args);
        cond = cursor.moveToFirst();

        while ( cond ) {
            PaymentMethodRow row = new PaymentMethodRow();
            // The stored payment method code is mapped back to the enum so the cash row can be
            // found by identity below.
            row.method = PaymentMethod3.fromCode(cursor.getString(cursor.getColumnIndex("payment_method")));
            MoneyAmount fieldValue = CursorUtils.getAmount(cursor, "total_amount_with_tax");
            row.amount = fieldValue;
            CursorUtils.getAmount(cursor, "total_counted_amount");
            payMethodTotals.add(row);
            grandTotal = grandTotal.add(fieldValue);
            // Montenegro splits each method into category 1 or the rest, keeping a running sum for
            // each group.
            if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                PaymentKind kind = PaymentKind.fromPaymentType(row.method);
                if (kind.category == 1) {
                    payMethodCasTotals.add(row);
                    grandTotalCas = grandTotalCas.add(fieldValue);
                }
                else {
                    payMethodOtherTotals.add(row);
                    grandTotalOther = grandTotalOther.add(fieldValue);
                }
            }
            cond = cursor.moveToNext();
        }
        cursor.close();

        // Takes the amount of the first row mapped to CASH, or ZERO when the range has no cash
        // payments; for example rows CARD 150.00 and CASH 80.00 give cashTotal 80.00.
        MoneyAmount cashTotalInCollectedMoney = MoneyAmount.ZERO;
        for(PaymentMethodRow row : payMethodTotals)
        {
            if(row.method == PaymentMethod3.CASH)
            {
                cashTotalInCollectedMoney = row.amount;
                break;
            }
        }
        this.cashTotal = cashTotalInCollectedMoney;
    }
}
