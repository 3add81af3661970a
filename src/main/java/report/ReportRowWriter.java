/*
 * Loads and prints one section of a report, with the section chosen by the kind fixed at
 * construction. Going by each branch's header text and row type, kind 0 lists payment methods, 1
 * cash receipts, 2 partners, 3 products, 4 a single return-fee sum, and any other value lists
 * operators. loadReportData fills rows and total with SQL grouped by partner (kind 2), by product
 * and price (kind 3), or otherwise by user. Because rows and total are public, they can also be
 * set directly. printNarrow, printMedium and printWide lay the same rows out on 32, 42 or 80
 * columns, casting each row to the type its kind expects.
 */
package report;

import android.database.Cursor;
import android.text.TextUtils;

import app.config.FiscalConfig;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.FiscalizedFilter;
import app.enums.PaidBillFilter;
import app.enums.PaymentMethod3;
import app.enums.ReversalStatus;
import app.fiscal2.MoneyAmount;
import app.text.StringUtils;
import app.util.FormatUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import si.a1.blagajna.R;

public final class ReportRowWriter extends BaseReportPrinter {
    /**
     * Row objects of the type the kind uses: PaymentMethodTotal, ReceiptRow, PartnerRow,
     * DocumentTotals or PrintLine. loadReportData replaces this list on every call rather than
     * appending to it.
     */
    public ArrayList rows;
    /**
     * Sum of the row amounts, restarted from MoneyAmount.ZERO on each load. For kind 4 it is the
     * only value printed.
     */
    public MoneyAmount total;
    /**
     * Selects the section in every print method and in loadReportData. It is final, so one
     * instance always serves a single kind.
     */
    public final int kind;

    public ReportRowWriter(int kind) {
        super();
        this.kind = kind;
    }

    /**
     * Returns the payment method's text form, or "?" when the row has no method, so the label
     * never rests on a null method.
     */
    public static String paymentMethodLabel(PaymentMethodTotal payment) {
        if (!TextUtils.isEmpty(null)) {
            return null;
        }
        PaymentMethod3 method = payment.paymentMethod;
        return method != null ? method.toString() : "?";
    }

    /**
     * Lays the section out on a 32-column line. Amount rows give 21 columns to the label and 11 to
     * the amount (21 + 11 = 32). Every listing except kind 4 ends with a double line and a total
     * row whose label is built from empty text, so only the amount shows.
     */
    @Override
    public final void printNarrow(ReportBuilder printer) {
        switch (kind) {
            case 0: {
                printer.addSingleLine();
                // The heading pair is fitted to the full 32 columns and framed by single lines
                // above and below.
                printer.printLine(ReportBuilder.formatLabelValue(32, PantheonRAApplication.appContext.getString(R.string.report_payment_method), PantheonRAApplication.appContext.getString(R.string.report_income)));
                printer.addSingleLine();
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    PaymentMethodTotal payment = (PaymentMethodTotal) it.next();
                    // The label column is 21 wide, leaving the remaining 11 of the 32 for the
                    // amount.
                    String label = ReportBuilder.appendWrapped(21, "", paymentMethodLabel(payment));
                    printer.printTrimmed(ReportBuilder.formatAmountRow(label, payment.amount, 11));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(21, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 11));
                return;
            }
            case 1: {
                printer.addSingleLine();
                // The header columns are 10, 10 and 12 characters, 32 in all, for receipt number,
                // date and amount.
                String header = ReportBuilder.padRight(10, PantheonRAApplication.appContext.getString(R.string.report_cash_receipt_number));
                String headerWithDate = StringUtils.formatHeaderColumn(PantheonRAApplication.appContext, R.string.report_date, 10, header);
                // printWithColumn receives the printer, so it adds the amount heading and prints
                // the header line itself.
                StringUtils.printWithColumn(PantheonRAApplication.appContext, R.string.report_amount, 12, headerWithDate, printer);
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    ReceiptRow receipt = (ReceiptRow) it.next();
                    // A missing receipt number becomes a single space, so formatDateRow always
                    // gets non-null text.
                    String receiptNumber = receipt.receiptNumber != null ? receipt.receiptNumber : " ";
                    printer.printLine(ReportBuilder.formatDateRow(receiptNumber, receipt.date, receipt.amount, 32));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(21, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 11));
                return;
            }
            case 2: {
                printer.addSingleLine();
                // The partner heading uses the same 32-column label/value split as the payment
                // method heading.
                printer.printLine(ReportBuilder.formatLabelValue(32, PantheonRAApplication.appContext.getString(R.string.report_partner), PantheonRAApplication.appContext.getString(R.string.report_income)));
                printer.addSingleLine();
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    PartnerRow partner = (PartnerRow) it.next();
                    // Rows built by loadReportData never carry a blank partner name, because blank
                    // names are replaced there by the private-person string.
                    String label = ReportBuilder.appendWrapped(21, "", partner.partnerName);
                    printer.printTrimmed(ReportBuilder.formatAmountRow(label, partner.partnerTotal, 11));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(21, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 11));
                return;
            }
            case 3: {
                printer.addSingleLine();
                // The product name heading gets a line of its own. Quantity, price and income
                // headings follow on the next line at 10, 10 and 12 columns, matching the two
                // lines printed per product.
                printer.printLine(PantheonRAApplication.appContext.getString(R.string.report_product_name));
                String header = ReportBuilder.padRight(10, PantheonRAApplication.appContext.getString(R.string.report_quantity));
                String headerWithPrice = StringUtils.formatHeaderColumn(PantheonRAApplication.appContext, R.string.report_price, 10, header);
                StringUtils.printWithColumn(PantheonRAApplication.appContext, R.string.report_income, 12, headerWithPrice, printer);
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    DocumentTotals product = (DocumentTotals) it.next();
                    // A null product name prints as an empty line instead of failing on trim.
                    String productName = product.label != null ? product.label.trim() : "";
                    printer.printTrimmed(ReportBuilder.wrap(32, productName));
                    // Quantity, unit price and line total (amountOne, amountTwo, amountThree)
                    // share one 32-column line under their headings.
                    printer.printLine(ReportBuilder.formatThreeColumns(product.amountOne, product.amountTwo, product.amountThree, 32));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(21, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 11));
                return;
            }
            case 4:
                // The return-fee block is printed only for a positive total. A zero or negative
                // total prints nothing, and rows is never read for this kind.
                if (total.compareTo(MoneyAmount.ZERO) > 0) {
                    printer.addSingleLine();
                    String returnLabel = ReportBuilder.appendWrapped(21, "", PantheonRAApplication.appContext.getString(R.string.report_return_fee_sum));
                    // The amount is rounded to cents before it is formatted.
                    printer.printTrimmed(ReportBuilder.formatAmountRow(returnLabel, total.roundToCents(), 11));
                    printer.addDoubleLine();
                    return;
                }
                return;
            default: {
                printer.addSingleLine();
                printer.printLine(ReportBuilder.formatLabelValue(32, PantheonRAApplication.appContext.getString(R.string.report_operator), PantheonRAApplication.appContext.getString(R.string.report_income)));
                printer.addSingleLine();
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    // Any kind not matched above prints operator rows, so rows must hold PrintLine
                    // objects, as the default branch of loadReportData builds them.
                    PrintLine operatorRow = (PrintLine) it.next();
                    String label = ReportBuilder.appendWrapped(21, "", operatorRow.text);
                    printer.printTrimmed(ReportBuilder.formatAmountRow(label, operatorRow.value, 11));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(21, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 11));
                return;
            }
        }
    }

    /**
     * Same layout as printNarrow on 42 columns. Labels get 31 and amounts 11 (31 + 11 = 42), and
     * the receipt and product header columns are 12, 12 and 18.
     */
    @Override
    public final void printMedium(ReportBuilder printer) {
        switch (kind) {
            case 0: {
                printer.addSingleLine();
                // The heading pair spans the full 42 columns.
                printer.printLine(ReportBuilder.formatLabelValue(42, PantheonRAApplication.appContext.getString(R.string.report_payment_method), PantheonRAApplication.appContext.getString(R.string.report_income)));
                printer.addSingleLine();
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    PaymentMethodTotal payment = (PaymentMethodTotal) it.next();
                    // The label area grows to 31 while the amount stays at 11 columns.
                    String label = ReportBuilder.appendWrapped(31, "", paymentMethodLabel(payment));
                    printer.printTrimmed(ReportBuilder.formatAmountRow(label, payment.amount, 11));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(31, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 11));
                return;
            }
            case 1: {
                printer.addSingleLine();
                String header = ReportBuilder.padRight(12, PantheonRAApplication.appContext.getString(R.string.report_cash_receipt_number));
                String headerWithDate = StringUtils.formatHeaderColumn(PantheonRAApplication.appContext, R.string.report_date, 12, header);
                // 12 + 12 + 18 = 42 columns for the receipt number, date and amount headings.
                StringUtils.printWithColumn(PantheonRAApplication.appContext, R.string.report_amount, 18, headerWithDate, printer);
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    ReceiptRow receipt = (ReceiptRow) it.next();
                    String receiptNumber = receipt.receiptNumber != null ? receipt.receiptNumber : " ";
                    // Each receipt row is formatted across the full 42-column width.
                    printer.printLine(ReportBuilder.formatDateRow(receiptNumber, receipt.date, receipt.amount, 42));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(31, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 11));
                return;
            }
            case 2: {
                printer.addSingleLine();
                printer.printLine(ReportBuilder.formatLabelValue(42, PantheonRAApplication.appContext.getString(R.string.report_partner), PantheonRAApplication.appContext.getString(R.string.report_income)));
                printer.addSingleLine();
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    PartnerRow partner = (PartnerRow) it.next();
                    // A 31-column label plus the 11-column amount fills the 42-column line.
                    String label = ReportBuilder.appendWrapped(31, "", partner.partnerName);
                    printer.printTrimmed(ReportBuilder.formatAmountRow(label, partner.partnerTotal, 11));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(31, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 11));
                return;
            }
            case 3: {
                printer.addSingleLine();
                printer.printLine(PantheonRAApplication.appContext.getString(R.string.report_product_name));
                String header = ReportBuilder.padRight(12, PantheonRAApplication.appContext.getString(R.string.report_quantity));
                String headerWithPrice = StringUtils.formatHeaderColumn(PantheonRAApplication.appContext, R.string.report_price, 12, header);
                StringUtils.printWithColumn(PantheonRAApplication.appContext, R.string.report_income, 18, headerWithPrice, printer);
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    DocumentTotals product = (DocumentTotals) it.next();
                    String productName = product.label != null ? product.label.trim() : "";
                    // The product name may use the full 42 columns, with the three amounts on the
                    // following line.
                    printer.printTrimmed(ReportBuilder.wrap(42, productName));
                    printer.printLine(ReportBuilder.formatThreeColumns(product.amountOne, product.amountTwo, product.amountThree, 42));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(31, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 11));
                return;
            }
            case 4:
                // As in the narrow layout, only a positive total produces any output.
                if (total.compareTo(MoneyAmount.ZERO) > 0) {
                    printer.addSingleLine();
                    String returnLabel = ReportBuilder.appendWrapped(31, "", PantheonRAApplication.appContext.getString(R.string.report_return_fee_sum));
                    printer.printTrimmed(ReportBuilder.formatAmountRow(returnLabel, total.roundToCents(), 11));
                    printer.addDoubleLine();
                    return;
                }
                return;
            default: {
                printer.addSingleLine();
                printer.printLine(ReportBuilder.formatLabelValue(42, PantheonRAApplication.appContext.getString(R.string.report_operator), PantheonRAApplication.appContext.getString(R.string.report_income)));
                printer.addSingleLine();
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    PrintLine operatorRow = (PrintLine) it.next();
                    // Operator names share the same 31-column label area as partner names.
                    String label = ReportBuilder.appendWrapped(31, "", operatorRow.text);
                    printer.printTrimmed(ReportBuilder.formatAmountRow(label, operatorRow.value, 11));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(31, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 11));
                return;
            }
        }
    }

    /**
     * Same layout again on 80 columns. Labels get 61 and amounts 19 (61 + 19 = 80), so the wide
     * form is the only one that widens the amount column. The receipt and product header columns
     * are 22, 22 and 36.
     */
    @Override
    public final void printWide(ReportBuilder printer) {
        switch (kind) {
            case 0: {
                printer.addSingleLine();
                // The heading pair spans the full 80 columns.
                printer.printLine(ReportBuilder.formatLabelValue(80, PantheonRAApplication.appContext.getString(R.string.report_payment_method), PantheonRAApplication.appContext.getString(R.string.report_income)));
                printer.addSingleLine();
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    PaymentMethodTotal payment = (PaymentMethodTotal) it.next();
                    String label = ReportBuilder.appendWrapped(61, "", paymentMethodLabel(payment));
                    // Amounts in the wide layout take 19 columns instead of 11.
                    printer.printTrimmed(ReportBuilder.formatAmountRow(label, payment.amount, 19));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(61, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 19));
                return;
            }
            case 1: {
                printer.addSingleLine();
                // 22 + 22 + 36 = 80 columns of receipt number, date and amount headings.
                String header = ReportBuilder.padRight(22, PantheonRAApplication.appContext.getString(R.string.report_cash_receipt_number));
                String headerWithDate = StringUtils.formatHeaderColumn(PantheonRAApplication.appContext, R.string.report_date, 22, header);
                StringUtils.printWithColumn(PantheonRAApplication.appContext, R.string.report_amount, 36, headerWithDate, printer);
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    ReceiptRow receipt = (ReceiptRow) it.next();
                    String receiptNumber = receipt.receiptNumber != null ? receipt.receiptNumber : " ";
                    printer.printLine(ReportBuilder.formatDateRow(receiptNumber, receipt.date, receipt.amount, 80));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(61, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 19));
                return;
            }
            case 2: {
                printer.addSingleLine();
                printer.printLine(ReportBuilder.formatLabelValue(80, PantheonRAApplication.appContext.getString(R.string.report_partner), PantheonRAApplication.appContext.getString(R.string.report_income)));
                printer.addSingleLine();
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    PartnerRow partner = (PartnerRow) it.next();
                    String label = ReportBuilder.appendWrapped(61, "", partner.partnerName);
                    // Partner amounts use the 19-column amount field of the wide layout.
                    printer.printTrimmed(ReportBuilder.formatAmountRow(label, partner.partnerTotal, 19));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(61, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 19));
                return;
            }
            case 3: {
                printer.addSingleLine();
                printer.printLine(PantheonRAApplication.appContext.getString(R.string.report_product_name));
                String header = ReportBuilder.padRight(22, PantheonRAApplication.appContext.getString(R.string.report_quantity));
                String headerWithPrice = StringUtils.formatHeaderColumn(PantheonRAApplication.appContext, R.string.report_price, 22, header);
                // The income heading gets 36 columns after the 22-column quantity and price
                // headings.
                StringUtils.printWithColumn(PantheonRAApplication.appContext, R.string.report_income, 36, headerWithPrice, printer);
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    DocumentTotals product = (DocumentTotals) it.next();
                    String productName = product.label != null ? product.label.trim() : "";
                    printer.printTrimmed(ReportBuilder.wrap(80, productName));
                    printer.printLine(ReportBuilder.formatThreeColumns(product.amountOne, product.amountTwo, product.amountThree, 80));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(61, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 19));
                return;
            }
            case 4:
                if (total.compareTo(MoneyAmount.ZERO) > 0) {
                    printer.addSingleLine();
                    String returnLabel = ReportBuilder.appendWrapped(61, "", PantheonRAApplication.appContext.getString(R.string.report_return_fee_sum));
                    // The return-fee sum is rounded to cents and printed in the 19-column amount
                    // field.
                    printer.printTrimmed(ReportBuilder.formatAmountRow(returnLabel, total.roundToCents(), 19));
                    printer.addDoubleLine();
                    return;
                }
                return;
            default: {
                printer.addSingleLine();
                printer.printLine(ReportBuilder.formatLabelValue(80, PantheonRAApplication.appContext.getString(R.string.report_operator), PantheonRAApplication.appContext.getString(R.string.report_income)));
                printer.addSingleLine();
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    PrintLine operatorRow = (PrintLine) it.next();
                    // Operator labels get 61 columns, leaving 19 for the amount.
                    String label = ReportBuilder.appendWrapped(61, "", operatorRow.text);
                    printer.printTrimmed(ReportBuilder.formatAmountRow(label, operatorRow.value, 19));
                }
                printer.addDoubleLine();
                String totalLabel = ReportBuilder.appendWrapped(61, "", "");
                printer.printTrimmed(ReportBuilder.formatAmountRow(totalLabel, total, 19));
                return;
            }
        }
    }

    /** Loads the rows of this report kind and their total from the invoices matching the filters. */
    public void loadReportData(DocumentType2 invoiceKind, Date from, Date to, ReversalStatus canceledFilter, PaidBillFilter paidFilter, FiscalizedFilter fiscalFilter, String partnerNameFilter) {
        // Shared by all three branches. It is filled only when a fiscal filter other than Blank is
        // given, and it never adds a bind argument because its condition is literal SQL.
        String fiscalCondition;
        switch (kind) {
            // Partner branch: sums the invoice totals per partner name.
            case 2: {
                // Each call discards earlier rows and restarts the total, so reloading with other
                // filters never mixes results.
                rows = new ArrayList();
                total = MoneyAmount.ZERO;
                ArrayList<String> bindArgs = new ArrayList<>();
                FiscalConfig.getCountry();
                Country2 country = Country2.CROATIA;
                // The LEFT JOIN keeps invoices without a partner, and they group under a null
                // name. When no invoice type is given, WHERE 1=1 lets every later condition start
                // with AND.
                StringBuilder sql = new StringBuilder("SELECT p.name partner_name, sum(i.total_amount_with_tax) total_amount_with_tax FROM tRA_Move i LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id " + (invoiceKind == null ? " WHERE 1=1" : " WHERE i.invoice_type = ?"));
                // Both date bounds are exclusive, so an invoice stamped exactly at from or to is
                // left out.
                sql.append(from == null ? "" : " AND i.invoice_uts > ? ");
                sql.append(to == null ? "" : " AND i.invoice_uts < ? ");
                // A null or blank status filter adds no condition. Otherwise one placeholder is
                // added here and a matching argument below.
                sql.append(canceledFilter == null || canceledFilter == ReversalStatus.REVERSAL_BLANK ? "" : " AND i.is_canceled = ? ");
                sql.append(paidFilter == null || paidFilter == PaidBillFilter.PAID_BILL_BLANK ? "" : " AND i.is_paid = ? ");
                if (fiscalFilter == null || fiscalFilter == FiscalizedFilter.Blank) {
                    fiscalCondition = "";
                } else {
                    // Filter No keeps invoices whose jir_code is null or empty. Any other
                    // non-Blank value keeps those with a non-empty jir_code.
                    fiscalCondition = " AND (i.jir_code " + (fiscalFilter == FiscalizedFilter.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ");
                }
                sql.append(fiscalCondition);
                // This is a substring match: the argument below is wrapped in %, so any % or _
                // inside the filter text also acts as a LIKE wildcard.
                sql.append(partnerNameFilter == null ? "" : " AND p.name LIKE ? ");
                sql.append(Invoice.sqlExcludeReplacedByCorrectiveForReport());
                sql.append(Invoice.sqlExcludeCorrectiveInvoicesFromTurnover());
                // ORDER BY 2 sorts by the summed amount, so the largest partner comes first.
                sql.append(" GROUP BY p.name  ORDER BY 2 DESC");
                // Arguments must be added in the same order as the ? placeholders appended above,
                // because SQLite binds them by position. Example: no invoice type, from set, to
                // null and paid filter PAID give WHERE 1=1 AND i.invoice_uts > ? AND i.is_paid = ?
                // with the arguments [formatted from, booleanToYn(true)].
                if (invoiceKind != null) {
                    bindArgs.add(invoiceKind.code);
                }
                if (from != null) {
                    bindArgs.add(FormatUtils.formatSqlDateTime(from));
                }
                if (to != null) {
                    bindArgs.add(FormatUtils.formatSqlDateTime(to));
                }
                if (canceledFilter != null && canceledFilter != ReversalStatus.REVERSAL_BLANK) {
                    // The flag is true only for REVERSAL_CANCELED, so any other non-blank status
                    // selects invoices that are not canceled.
                    bindArgs.add(FormatUtils.booleanToYn(canceledFilter == ReversalStatus.REVERSAL_CANCELED));
                }
                if (paidFilter != null && paidFilter != PaidBillFilter.PAID_BILL_BLANK) {
                    // The flag is true only for PAID_BILL_PAID, so any other non-blank value
                    // selects unpaid invoices.
                    bindArgs.add(FormatUtils.booleanToYn(paidFilter == PaidBillFilter.PAID_BILL_PAID));
                }
                if (partnerNameFilter != null) {
                    bindArgs.add("%" + partnerNameFilter + "%");
                }
                String[] args = bindArgs.toArray(new String[0]);
                Cursor cursor = DbSession.getInstance().getOpenDatabase().rawQuery(sql.toString(), args);
                // moveToFirst returns false for an empty result, so the loop is skipped and rows
                // stays empty with a zero total.
                boolean hasNext = cursor.moveToFirst();
                while (hasNext) {
                    PartnerRow partner = new PartnerRow();
                    String name = cursor.getString(cursor.getColumnIndex("partner_name"));
                    // Null or whitespace-only names, including those of invoices with no partner,
                    // are shown as the private-person string.
                    if (name != null && !name.trim().isEmpty()) {
                        partner.partnerName = name;
                    } else {
                        partner.partnerName = PantheonRAApplication.appContext.getString(R.string.report_private_person);
                    }
                    partner.partnerTotal = CursorUtils.readMoney(cursor, "total_amount_with_tax");
                    rows.add(partner);
                    // Running total of all partner sums, printed under the double line.
                    total = total.add(partner.partnerTotal);
                    hasNext = cursor.moveToNext();
                }
                cursor.close();
                return;
            }
            // Product branch: builds one row per product name and unit price from the items of the
            // matching invoices.
            case 3: {
                rows = new ArrayList();
                total = MoneyAmount.ZERO;
                CursorUtils.resetCursorState();
                MoneyAmount divisor = MoneyAmount.ONE_MILLION;
                ArrayList<String> bindArgs = new ArrayList<>();
                FiscalConfig.getCountry();
                Country2 country = Country2.CROATIA;
                // Items are inner-joined, so invoices without items contribute nothing. The
                // partner table is referenced only by the name filter.
                StringBuilder sql = new StringBuilder("SELECT ii.product_name, sum(ii.quantity) quantity, ii.price_with_tax price_with_tax,  sum(ii.price_with_tax*ii.quantity) total_amount_with_tax , sum(ii.total_price_with_tax) total_amount_with_tax2 FROM tRA_Move i JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id" + (invoiceKind == null ? " WHERE 1=1" : " WHERE i.invoice_type = ?"));
                sql.append(from == null ? "" : " AND i.invoice_uts > ? ");
                sql.append(to == null ? "" : " AND i.invoice_uts < ? ");
                sql.append(canceledFilter == null || canceledFilter == ReversalStatus.REVERSAL_BLANK ? "" : " AND i.is_canceled = ? ");
                sql.append(paidFilter == null || paidFilter == PaidBillFilter.PAID_BILL_BLANK ? "" : " AND i.is_paid = ? ");
                if (fiscalFilter == null || fiscalFilter == FiscalizedFilter.Blank) {
                    fiscalCondition = "";
                } else {
                    fiscalCondition = " AND (i.jir_code " + (fiscalFilter == FiscalizedFilter.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ");
                }
                sql.append(fiscalCondition);
                sql.append(partnerNameFilter == null ? "" : " AND p.name LIKE ? ");
                sql.append(Invoice.sqlExcludeReplacedByCorrectiveForReport());
                sql.append(Invoice.sqlExcludeCorrectiveInvoicesFromTurnover());
                // Grouping by price_with_tax as well means a product sold at two prices yields two
                // rows. ORDER BY 1 DESC lists product names in descending order.
                sql.append(" GROUP BY ii.product_name, ii.price_with_tax  ORDER BY 1 DESC");
                if (invoiceKind != null) {
                    bindArgs.add(invoiceKind.code);
                }
                if (from != null) {
                    bindArgs.add(FormatUtils.formatSqlDateTime(from));
                }
                if (to != null) {
                    bindArgs.add(FormatUtils.formatSqlDateTime(to));
                }
                if (canceledFilter != null && canceledFilter != ReversalStatus.REVERSAL_BLANK) {
                    bindArgs.add(FormatUtils.booleanToYn(canceledFilter == ReversalStatus.REVERSAL_CANCELED));
                }
                if (paidFilter != null && paidFilter != PaidBillFilter.PAID_BILL_BLANK) {
                    bindArgs.add(FormatUtils.booleanToYn(paidFilter == PaidBillFilter.PAID_BILL_PAID));
                }
                if (partnerNameFilter != null) {
                    bindArgs.add("%" + partnerNameFilter + "%");
                }
                String[] args = bindArgs.toArray(new String[0]);
                Cursor cursor = DbSession.getInstance().getOpenDatabase().rawQuery(sql.toString(), args);
                boolean hasNext = cursor.moveToFirst();
                while (hasNext) {
                    // On any exception the cursor is closed before the exception is rethrown.
                    try {
                        DocumentTotals item = new DocumentTotals();
                        item.label = cursor.getString(cursor.getColumnIndex("product_name"));
                        CursorUtils.readMoney(cursor, "total_amount_with_tax").divideRounded15(divisor);
                        // The line total that is printed and added to total is the summed
                        // total_price_with_tax of the grouped items.
                        MoneyAmount lineTotal = CursorUtils.readMoney(cursor, "total_amount_with_tax2");
                        // Quantity is read with readMoney, so it arrives as a MoneyAmount like the
                        // two price columns.
                        item.amountOne = CursorUtils.readMoney(cursor, "quantity");
                        item.amountTwo = CursorUtils.readMoney(cursor, "price_with_tax");
                        item.amountThree = lineTotal;
                        rows.add(item);
                        total = total.add(item.amountThree);
                        hasNext = cursor.moveToNext();
                    } catch (Throwable th) { cursor.close(); throw th; }
                }
                cursor.close();
                return;
            }
            // Any other kind, including 0, 1 and 4, loads per-user sums as PrintLine rows.
            default: {
                rows = new ArrayList();
                total = MoneyAmount.ZERO;
                ArrayList<String> bindArgs = new ArrayList<>();
                FiscalConfig.getCountry();
                Country2 country = Country2.CROATIA;
                // Users are left-joined, so invoices with no matching user group under a null
                // user_name. Partners are joined only for the name filter.
                StringBuilder sql = new StringBuilder("SELECT u.user_name user_name, sum(i.total_amount_with_tax) total_amount_with_tax FROM tRA_Move i LEFT JOIN tRA_SetUser u ON i.user_id=u.user_id LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id " + (invoiceKind == null ? " WHERE 1=1" : " WHERE i.invoice_type = ?"));
                sql.append(from == null ? "" : " AND i.invoice_uts > ? ");
                sql.append(to == null ? "" : " AND i.invoice_uts < ? ");
                sql.append(canceledFilter == null || canceledFilter == ReversalStatus.REVERSAL_BLANK ? "" : " AND i.is_canceled = ? ");
                sql.append(paidFilter == null || paidFilter == PaidBillFilter.PAID_BILL_BLANK ? "" : " AND i.is_paid = ? ");
                if (fiscalFilter == null || fiscalFilter == FiscalizedFilter.Blank) {
                    fiscalCondition = "";
                } else {
                    fiscalCondition = " AND (i.jir_code " + (fiscalFilter == FiscalizedFilter.No ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) ");
                }
                sql.append(fiscalCondition);
                sql.append(partnerNameFilter == null ? "" : " AND p.name LIKE ? ");
                sql.append(Invoice.sqlExcludeReplacedByCorrectiveForReport());
                sql.append(Invoice.sqlExcludeCorrectiveInvoicesFromTurnover());
                // ORDER BY 2 DESC lists the user with the largest sum first.
                sql.append(" GROUP BY u.user_name  ORDER BY 2 DESC");
                if (invoiceKind != null) {
                    bindArgs.add(invoiceKind.code);
                }
                if (from != null) {
                    bindArgs.add(FormatUtils.formatSqlDateTime(from));
                }
                if (to != null) {
                    bindArgs.add(FormatUtils.formatSqlDateTime(to));
                }
                if (canceledFilter != null && canceledFilter != ReversalStatus.REVERSAL_BLANK) {
                    bindArgs.add(FormatUtils.booleanToYn(canceledFilter == ReversalStatus.REVERSAL_CANCELED));
                }
                if (paidFilter != null && paidFilter != PaidBillFilter.PAID_BILL_BLANK) {
                    bindArgs.add(FormatUtils.booleanToYn(paidFilter == PaidBillFilter.PAID_BILL_PAID));
                }
                if (partnerNameFilter != null) {
                    bindArgs.add("%" + partnerNameFilter + "%");
                }
                String[] args = bindArgs.toArray(new String[0]);
                Cursor cursor = DbSession.getInstance().getOpenDatabase().rawQuery(sql.toString(), args);
                boolean hasNext = cursor.moveToFirst();
                while (hasNext) {
                    PrintLine operatorRow = new PrintLine();
                    // The raw user_name passes through User.simplifyUserName before it becomes the
                    // row label.
                    operatorRow.text = User.simplifyUserName(cursor.getString(cursor.getColumnIndex("user_name")));
                    operatorRow.value = CursorUtils.readMoney(cursor, "total_amount_with_tax");
                    rows.add(operatorRow);
                    // Running total printed under the double line by every print method.
                    total = total.add(operatorRow.value);
                    hasNext = cursor.moveToNext();
                }
                cursor.close();
                return;
            }
        }
    }
}
