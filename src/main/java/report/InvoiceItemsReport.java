/*
 * Reads the line items of one invoice from the local database, or of the newest invoice when the
 * id is null, and prints them as a receipt section at three printer widths. The constructors only
 * fetch the Invoice entity, which the print methods use to pick a title. loadItems must run before
 * any print method: it fills items and sets inPdv, withoutTaxColumns and includeTax, which choose
 * the layout. Each print method builds either a detailed block (title, header, per-item amount,
 * discount and net-of-tax lines) or a plain four-column table, and ends with a single rule.
 */
package report;

import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Tax;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import si.a1.blagajna.R;

import util.SoapPropertyHelper;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.TaxType;
import app.fiscal2.MoneyAmount;
import app.text.StringUtils;

/**
 * Fills the narrow, medium and wide hooks of BaseReportPrinter from the same items list.
 */
public final class InvoiceItemsReport extends BaseReportPrinter {
    /**
     * Set only by the two-argument constructor. It selects the copy titles and keeps the normal
     * sale and refund titles from being chosen.
     */
    public boolean copy = false;
    public final DecimalFormat percentFormat = new DecimalFormat("#0.0#");
    public final Invoice invoice;
    public boolean withoutTaxColumns;
    /**
     * Raw list of InvoiceTotals, one per result row of loadItems. It is null until loadItems runs.
     */
    public ArrayList items;
    /**
     * Invoice-level total, taken from the last row read. It stays ZERO when the query returns no
     * rows.
     */
    public MoneyAmount totalWithTax;
    /**
     * Sum over all rows of quantity times original price with tax, each term divided by
     * MoneyAmount.ONE_MILLION and rounded to six decimals.
     */
    public MoneyAmount originalTotal;
    /**
     * The is_in_pdv flag of the last row read by loadItems. All rows come from one invoice, so
     * every row carries the same value.
     */
    public boolean inPdv;
    /**
     * Starts from the printer configuration when the object is built. loadItems can switch it on
     * but never off.
     */
    public boolean includeTax = FiscalConfig.isPrinterMoreDetails();

    /**
     * Only loads the Invoice. Items are not read until loadItems is called.
     */
    public InvoiceItemsReport(final Long _invoiceId) {
        invoice = Invoice.get(_invoiceId);
    }

    /**
     * idx is not read. The only difference from the other constructor is that copy is set, so the
     * printout gets copy titles.
     */
    public InvoiceItemsReport(final int idx, final Long _invoiceId) {
        invoice = Invoice.get(_invoiceId);
        copy = true;
    }

    /**
     * Resets items and the totals, so calling it again replaces the earlier result instead of
     * appending to it. The item query runs first, then three single-flag queries decide
     * withoutTaxColumns, which can in turn force includeTax on.
     */
    public final void loadItems(final Long invoiceId) {
        this.items = new ArrayList();
        MoneyAmount totalCalculated = MoneyAmount.ZERO;
        totalWithTax = MoneyAmount.ZERO;
        originalTotal = MoneyAmount.ZERO;

        final String sql;
        final String[] params;
        // The id is bound as a string parameter of the WHERE clause. The other branch selects the
        // newest invoice by MAX(invoice_id) instead.
        if (invoiceId != null) {
            params = new String[] { Long.toString(invoiceId) };
            // Inner joins through the tax group yield one row per item per tax in its group, so an
            // item whose group holds two taxes is listed twice, each time with its own tax_ref. An
            // item with no matching product or tax row is dropped.
            sql =
                "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax," +
                "        ii.total_price_with_tax amount_with_tax," +
                "        ii.quantity * ii.price_with_tax amount_with_tax_calculated," +
                "        ii.quantity * ii.original_price_with_tax original_amount_with_tax," +
                "        ii.discount_factor," +
                "        ii.measure_ref, " +
                "\t\t  i.discount_factor as invoice_discount_factor, " +
                "\t\t  ii.tax_factor," +
                "\t\t  ii.original_price," +
                "\t\t  ii.price," +
                "\t\t  ii.acNote," +
                "\t\t  ii.quantity * ii.price amount, " +
                "\t\t  i.total_amount_with_tax total_amount_with_tax," +
                "       i.is_in_pdv," +
                "\t\t  p.upc_code," +
                "          t.tax_ref " +
                " FROM tRA_Move i " +
                "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
                "  JOIN tRA_SetItem p ON p.product_id=ii.product_id " +
                "  JOIN tRA_BillTaxGroupTax it on it.tax_group_id=ii.tax_group_id " +
                "  JOIN tRA_SetTax t on t.tax_id=it.tax_id" +
                " WHERE i.invoice_id=? ";

        } else {
            // No parameters are bound here. The flag queries below receive the same null array.
            params = null;
            sql =
                "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax," +
                "        ii.total_price_with_tax amount_with_tax," +
                "        ii.quantity * ii.price_with_tax amount_with_tax_calculated," +
                "        ii.quantity * ii.original_price_with_tax original_amount_with_tax," +
                "        ii.discount_factor," +
                "        ii.measure_ref, " +
                "\t\t  i.discount_factor as invoice_discount_factor, " +
                "\t\t  ii.tax_factor," +
                "\t\t  ii.original_price," +
                "\t\t  ii.price," +
                "\t\t  ii.acNote," +
                "\t\t  ii.quantity * ii.price amount, " +
                "\t\t  i.total_amount_with_tax total_amount_with_tax," +
                "       i.is_in_pdv," +
                "\t\t  p.upc_code," +
                "          t.tax_ref " +
                " FROM tRA_Move i " +
                "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
                "  JOIN tRA_SetItem p ON p.product_id=ii.product_id " +
                "  JOIN tRA_BillTaxGroupTax it on it.tax_group_id=ii.tax_group_id " +
                "  JOIN tRA_SetTax t on t.tax_id=it.tax_id" +
                " WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) ";
        }

        CursorUtils.reset();
        // Every product column (quantity times a price) is divided by this constant and rounded to
        // six decimals. Single columns read as is are not divided.
        MoneyAmount count = MoneyAmount.ONE_MILLION;
        DbSession ds = DbSession.getInstance();
        Cursor cursor = ds.getOpenDatabase().rawQuery(sql, params);
        // If the query returns no rows, items stays empty and every total stays ZERO.
        for (boolean hasItem = cursor.moveToFirst(); hasItem; hasItem = cursor.moveToNext()) {
            final InvoiceTotals item = new InvoiceTotals();
            final String tax_rate = cursor.getString(cursor.getColumnIndex("tax_ref"));
            Tax tax = Tax.getByTaxRef(tax_rate);
            // is_in_pdv of this row is read first. The tax ref becomes the
            // footer when that flag is set or when the tax is not of type PDV.
            inPdv =CursorUtils.readBoolean(cursor, "is_in_pdv");
            if (inPdv || tax.tax_type!=TaxType.PDV) {
                item.footer = tax_rate;
            }
            // InvoiceTotals fields are filled by position, not by meaning: number is the product
            // name, subtotal the quantity, totalAmount the original price with tax, taxTotal the
            // price with tax, discountTotal the stored line total, roundingDifference the item
            // discount factor, paidAmount the invoice discount factor, currency the raw tax factor
            // text, deposit the price without tax, change the amount without tax and note acNote.
            item.number = cursor.getString(cursor.getColumnIndex("product_name"));
            final String measureRefTmp = cursor.getString(cursor.getColumnIndex("measure_ref"));
            item.subtotal = CursorUtils.readAmount(cursor, "quantity");
            item.totalAmount = CursorUtils.readAmount(cursor, "original_price_with_tax");
            item.taxTotal = CursorUtils.readAmount(cursor, "price_with_tax");
            item.discountTotal = CursorUtils.readAmount(cursor, "amount_with_tax");
            item.roundingDifference = CursorUtils.readAmount(cursor, "discount_factor");
            item.paidAmount = CursorUtils.readAmount(cursor, "invoice_discount_factor");
            item.currency = cursor.getString(cursor.getColumnIndex("tax_factor"));
            item.deposit = CursorUtils.readAmount(cursor, "original_price");
            final MoneyAmount priceRaw = CursorUtils.readAmount(cursor, "price");
            item.change = CursorUtils.readAmount(cursor, "amount");
            // For example, a stored quantity × price of 25,000,000 becomes 25 after the division
            // by one million.
            item.change = item.change.divideRounded6(count);
            item.note = cursor.getString(cursor.getColumnIndex("acNote"));

            final String upc_code_tmp = cursor.getString(cursor.getColumnIndex("upc_code"));

            items.add(item);
            // Every row carries the same invoice total, so overwriting it on each row leaves the
            // invoice value.
            totalWithTax = CursorUtils.readAmount(cursor, "total_amount_with_tax");
            totalCalculated = totalCalculated.add(
                    CursorUtils.readAmount(cursor,
                    "amount_with_tax_calculated").divideRounded6(count));
            originalTotal = originalTotal.add(
                    CursorUtils.readAmount(cursor,
                    "original_amount_with_tax").divideRounded6(count));
        }
        cursor.close();

        // With a null params array the placeholder stays unbound, which SQLite treats as NULL, so
        // IFNULL falls back to the newest invoice, the same one the item query read.
        final String countInPdvSql = "SELECT is_in_pdv FROM tRA_Move WHERE invoice_id = IFNULL(?, (SELECT MAX(invoice_id) FROM tRA_Move)) ";
        // queryFlag gives false when no row comes back.
        boolean isInPdv = queryFlag(countInPdvSql, params, "is_in_pdv");

        final String partner = "SELECT 'Y' as is_partner FROM tRA_Move i JOIN tRA_SetSubj p ON i.partner_id = p.partner_id WHERE i.invoice_id = IFNULL(?, (SELECT MAX(invoice_id) FROM tRA_Move)) ";
        // Returns a row only when the invoice's partner_id matches a row in tRA_SetSubj. No
        // partner means no row, and so false.
        boolean hasPartner = queryFlag(partner, params, "is_partner");

        final String subjectSql = "SELECT 'Y' as is_subject FROM tRA_MoveSubject WHERE invoice_id = IFNULL(?, (SELECT MAX(invoice_id) FROM tRA_Move)) ";
        // Returns a row only when tRA_MoveSubject holds an entry for the invoice.
        boolean hasSubject = queryFlag(subjectSql, params, "is_subject");

        // Example: an invoice flagged in PDV that has a partner gives true. The same invoice with
        // neither a partner nor a subject row gives false, and so does any invoice not flagged in
        // PDV.
        withoutTaxColumns = isInPdv && (hasPartner || hasSubject);


        MoneyAmount originalDiff = originalTotal.subtract(totalCalculated);
        originalDiff = originalDiff.roundToCurrencyScale();
        MoneyAmount diff = totalWithTax.subtract(totalCalculated);
        diff = diff.roundToSixDecimals();


        // Without tax columns the per-item net amounts need the detailed layout, so that layout is
        // forced on.
        if (this.includeTax || this.withoutTaxColumns) {
            this.includeTax = true;
        }
    }

    /**
     * Runs a query and reads one column of its first row as a boolean. An empty result gives
     * false. The finally block closes the cursor on every path, including when the read throws.
     */
    public static boolean queryFlag(final String sql, final String[] params, final String columnName) {
        final DbSession ds = DbSession.getInstance();
        Cursor cursor = null;
        try {
            cursor = ds.getOpenDatabase().rawQuery(sql, params);
            if (cursor.moveToFirst()) {
                return CursorUtils.readBoolean(cursor, columnName);
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Narrow layout. Before calling it, loadItems must have run, or items is still null.
     * includeTax chooses between the detailed block and the plain table.
     */
    @Override
    public final void printNarrow(ReportBuilder sb) {
        if (this.includeTax) {
            // The first matching branch wins. Example: a copy of a canceled training invoice fails
            // the first four tests and takes the copy refund title, so the training refund title
            // only appears when the print is not a copy. A non-copy, non-canceled training invoice
            // outside Serbia matches no branch and gets no title.
            if (FiscalConfig.getCountry() == Country2.SERBIA && invoice.invoice_type == DocumentType2.TRAINING && !invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_fiscal_training_sale));

            } else if (invoice.invoice_type == DocumentType2.INVOICE && !copy && !invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_normal_sale));

            } else if (copy && !invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_copy_sale));

            } else if (invoice.is_canceled && !copy && invoice.invoice_type != DocumentType2.TRAINING) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_normal_refund));

            } else if (copy && invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_copy_refund));

            } else if (invoice.invoice_type == DocumentType2.TRAINING && invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_training_refund));

            }

            // Section label, a double rule, then the header row: name, price, quantity and total.
            sb.printLine(ReportBuilder.padRight(12, PantheonRAApplication.context.getString(R.string.report_items)));
            sb.addDoubleLine();

            String line = ReportBuilder.padLeft(1, PantheonRAApplication.context.getString(R.string.label_name2));
            line = StringUtils.formatHeaderColumn(PantheonRAApplication.context,
                    R.string.report_price, 8, line);
            line = StringUtils.formatHeaderColumn(PantheonRAApplication.context,
                    R.string.report_qty, 9, line);
            line += ReportBuilder.padLeft(12, PantheonRAApplication.context.getString(R.string.label_total2));
            sb.printLine(line);


            // Each item prints a name line, then an amount line, then optional discount,
            // net-of-tax and note lines, in that order.
            final Iterator iterator = this.items.iterator();
            while (iterator.hasNext()) {
                final InvoiceTotals item = (InvoiceTotals) iterator.next();
                String itemLine = item.number;
                // The product name is wrapped, followed by the tax ref in parentheses taken from
                // footer.
                itemLine = ReportBuilder.formatWrappedColumn("", 12, sb.width, itemLine);
                itemLine = ReportBuilder.appendWrapped(6, itemLine, "(" + item.footer + ")");
                String amountLine = "";
                if (!TextUtils.isEmpty(item.currency)  && inPdv ) {
                    String[] parts = TextUtils.split(item.currency, ",");
                    if (parts.length == 1) {
                        amountLine += this.percentFormat.format(Double.valueOf(parts[0]) * 100.0);
                    } else {
                        for (int ignore = 0; ignore < parts.length; ignore++) {
                            parts[ignore] = this.percentFormat.format(Double.valueOf(parts[ignore]) * 100.0);
                        }
                        amountLine += TextUtils.join(" ", parts);
                    }
                }

                // The name line is printed before the amount line is built, so the amounts always
                // appear on the line below.
                sb.printTrimmed(itemLine);

                amountLine = ReportBuilder.repeat(4, "");
                // The amount row holds price with tax, quantity and line total. The numbers passed
                // to ReportBuilder are 11, 10 and 11 here, and larger in the medium and wide
                // layouts.
                amountLine = ReportBuilder.formatAmountRow(amountLine, item.taxTotal, 11);

                // The quantity is passed as its absolute value, so a quantity of -2 is shown like
                // 2 in this column.
                amountLine = ReportBuilder.formatSignedAmount(amountLine, item.subtotal.abs(), 10);

                amountLine = ReportBuilder.formatAmountRow(amountLine, item.discountTotal, 11);
                sb.printTrimmed(amountLine);
                // A discount line appears when the item discount factor is nonzero at six
                // decimals, or when the invoice discount factor is nonzero and
                // printer_show_invoice_discount_items is on. In the second case the printed figure
                // still comes from the item factor, so an item with no own discount shows a zero
                // percentage.
                if (!item.roundingDifference.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                        || (!item.paidAmount.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                                && ConfigStore.getBoolean("printer_show_invoice_discount_items"))) {
                    // Example: factor 0.15 gives 15, which has no fraction, so it is rounded to an
                    // integer and printed as "15%". Factor 0.125 gives 12.5, which has a fraction,
                    // so it is rounded to cents before the percent sign is added.
                    final MoneyAmount discount = item.roundingDifference.multiply(MoneyAmount.ONE_HUNDRED);
                    sb.printTrimmed("" + ReportBuilder.pad(
                            (discount.remainder(MoneyAmount.ONE).signum() == 0
                                    ? discount.roundToInteger()
                                    : discount.roundToCents())
                                    .toPlainString() + "%",
                            16,
                            ' ', true));
                }

                // Two extra lines, price without tax and amount without tax, are printed only for
                // invoices without tax columns, and never when the country is Montenegro.
                if (withoutTaxColumns && FiscalConfig.getCountry() != Country2.MONTENEGRO) {
                    String desnaStrana = ReportBuilder.appendWrapped(19, "  ", SoapPropertyHelper.appendLabel(
                            PantheonRAApplication.context, R.string.report_price_without_tax2, new StringBuilder(), " :"));
                    desnaStrana = ReportBuilder.formatAmountRow(desnaStrana, item.deposit, 6);
                    sb.printTrimmed(desnaStrana);
                    desnaStrana = ReportBuilder.appendWrapped(19, "  ", SoapPropertyHelper.appendLabel(
                            PantheonRAApplication.context, R.string.report_amount_without_tax2, new StringBuilder(), " :"));
                    desnaStrana = ReportBuilder.formatAmountRow(desnaStrana, item.change, 6);
                    sb.printTrimmed(desnaStrana);
                }
                // Empty and null notes are both skipped in this branch.
                if (!TextUtils.isEmpty(item.note)) {
                    sb.printTrimmed(item.note);
                }
            }

        } else {
            // Plain table: a single rule, a header with item, quantity, price and amount, then one
            // row per item with quantity, price with tax and line total.
            sb.addSingleLine();
            String line = ReportBuilder.padRight(6, PantheonRAApplication.context.getString(R.string.report_item));
            line = StringUtils.formatHeaderColumn(PantheonRAApplication.context,
                    R.string.report_quantity, 6, line);
            line = StringUtils.formatHeaderColumn(PantheonRAApplication.context,
                    R.string.report_price, 6, line);
            StringUtils.printWithColumn(PantheonRAApplication.context,
                    R.string.report_amount, 6, line, sb);

            final Iterator iterator = this.items.iterator();
            while (iterator.hasNext()) {
                final InvoiceTotals invoiceTotals = (InvoiceTotals) iterator.next();
                String line2 = invoiceTotals.number;
                line2 = ReportBuilder.formatWrappedColumn("", 1, sb.width, line2);
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.subtotal, 7);
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.taxTotal, 9);
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.discountTotal, 9);
                sb.printTrimmed(line2);
                // Only null is skipped here, so an empty note is still passed to printTrimmed. The
                // detailed branch skips it.
                if (invoiceTotals.note != null) {
                    sb.printTrimmed(invoiceTotals.note);
                }
            }
        }
        // Both branches end the section with a single rule.
        sb.addSingleLine();
    }

    /**
     * Medium layout. It follows printNarrow step for step with wider columns, and adds a deduction
     * line for Montenegro when a discount line was printed.
     */
    @Override
    public final void printMedium(ReportBuilder sb) {
        if (this.includeTax) {
            // Title selection is the same chain as in printNarrow, so the same cases get no title.
            if (FiscalConfig.getCountry() == Country2.SERBIA && invoice.invoice_type == DocumentType2.TRAINING && !invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_fiscal_training_sale));

            } else if (invoice.invoice_type == DocumentType2.INVOICE && !copy && !invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_normal_sale));

            } else if (copy && !invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_copy_sale));

            } else if (invoice.is_canceled && !copy && invoice.invoice_type != DocumentType2.TRAINING) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_normal_refund));

            } else if (copy && invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_copy_refund));

            } else if (invoice.invoice_type == DocumentType2.TRAINING && invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_training_refund));

            }

            // Header columns use wider spacing, and the total is padded to 17.
            sb.printLine(ReportBuilder.padRight(12, PantheonRAApplication.context.getString(R.string.report_items)));
            sb.addDoubleLine();


            String line = ReportBuilder.padLeft(1, PantheonRAApplication.context.getString(R.string.label_name2));
            line = StringUtils.formatHeaderColumn(PantheonRAApplication.context,
                    R.string.report_price, 11, line);
            line = StringUtils.formatHeaderColumn(PantheonRAApplication.context,
                    R.string.report_qty, 11, line);
            line += ReportBuilder.padLeft(17, PantheonRAApplication.context.getString(R.string.label_total2));
            sb.printLine(line);

            final Iterator iterator = this.items.iterator();
            while (iterator.hasNext()) {
                final InvoiceTotals invoiceTotals = (InvoiceTotals) iterator.next();
                String line2 = invoiceTotals.number;
                line2 = ReportBuilder.formatWrappedColumn("", 12, sb.width, line2);
                line2 = ReportBuilder.appendWrapped(6, line2, "(" + invoiceTotals.footer + ")");

                String amountLine = "";
                if (!TextUtils.isEmpty(invoiceTotals.currency)  && inPdv ) {
                    String[] parts = TextUtils.split(invoiceTotals.currency, ",");
                    if (parts.length == 1) {
                        amountLine += this.percentFormat.format(Double.valueOf(parts[0]) * 100.0);
                    } else {
                        for (int ignore = 0; ignore < parts.length; ignore++) {
                            parts[ignore] = this.percentFormat.format(Double.valueOf(parts[ignore]) * 100.0);
                        }
                        amountLine += TextUtils.join(" ", parts);
                    }
                }
                sb.printTrimmed(line2);
                line2 = ReportBuilder.repeat(4, "");
                // Numbers 14, 12 and 16 are passed for price, quantity and line total.
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.taxTotal, 14);
                line2 = ReportBuilder.formatSignedAmount(line2, invoiceTotals.subtotal.abs(), 12);
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.discountTotal, 16);
                sb.printTrimmed(line2);
                // The test is kept in a variable because the Montenegro deduction below depends on
                // it as well.
                final boolean hasDiscountLine = !invoiceTotals.roundingDifference.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                        || (!invoiceTotals.paidAmount.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                                && ConfigStore.getBoolean("printer_show_invoice_discount_items"));
                if (hasDiscountLine) {
                    final MoneyAmount discount = invoiceTotals.roundingDifference.multiply(MoneyAmount.ONE_HUNDRED);
                    final String discountLine = "" + ReportBuilder.pad(
                            (discount.remainder(MoneyAmount.ONE).signum() == 0
                                    ? discount.roundToInteger()
                                    : discount.roundToCents())
                                    .toPlainString() + "%",
                            16,
                            ' ', true);
                    sb.printTrimmed(discountLine);
                }
                // Deduction is the negated product of original price with tax, quantity and item
                // discount factor, rounded to cents. Example: 10.00 × 3 × 0.1 = 3.00, printed as
                // -3.00. When only the invoice discount triggered the line, the item factor is 0
                // and the deduction is zero.
                if (FiscalConfig.getCountry() == Country2.MONTENEGRO && hasDiscountLine) {
                    final MoneyAmount deductionAmount = invoiceTotals.totalAmount
                            .multiply(invoiceTotals.subtotal)
                            .multiply(invoiceTotals.roundingDifference)
                            .negate()
                            .roundToCents();
                    sb.printLine(ReportBuilder.formatAmountRow("", deductionAmount, 42));
                }
                // Montenegro never gets the net-of-tax lines. Elsewhere they follow the discount
                // line, with 9 passed for the amount field.
                if (withoutTaxColumns && FiscalConfig.getCountry() != Country2.MONTENEGRO) {
                    String desnaStrana = ReportBuilder.appendWrapped(19, "  ", SoapPropertyHelper.appendLabel(
                            PantheonRAApplication.context, R.string.report_price_without_tax2, new StringBuilder(), " :"));
                    desnaStrana = ReportBuilder.formatAmountRow(desnaStrana, invoiceTotals.deposit, 9);
                    sb.printTrimmed(desnaStrana);
                    desnaStrana = ReportBuilder.appendWrapped(19, "  ", SoapPropertyHelper.appendLabel(
                            PantheonRAApplication.context, R.string.report_amount_without_tax2, new StringBuilder(), " :"));
                    desnaStrana = ReportBuilder.formatAmountRow(desnaStrana, invoiceTotals.change, 9);
                    sb.printTrimmed(desnaStrana);
                }
                if (!TextUtils.isEmpty(invoiceTotals.note)) {
                    sb.printTrimmed(invoiceTotals.note);
                }
            }

        } else {
            // Plain table with wider spacing than narrow: name 17, quantity 7, price and amount 9.
            sb.addSingleLine();
            String line = ReportBuilder.padRight(12, PantheonRAApplication.context.getString(R.string.report_item));
            line = StringUtils.formatHeaderColumn(PantheonRAApplication.context,
                    R.string.report_quantity, 12, line);
            line = StringUtils.formatHeaderColumn(PantheonRAApplication.context,
                    R.string.report_price, 9, line);
            StringUtils.printWithColumn(PantheonRAApplication.context,
                    R.string.report_amount, 9, line, sb);

            final Iterator iterator = this.items.iterator();
            while (iterator.hasNext()) {
                final InvoiceTotals invoiceTotals = (InvoiceTotals) iterator.next();
                String line2 = invoiceTotals.number;
                line2 = ReportBuilder.formatWrappedColumn("", 17, sb.width, line2);
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.subtotal, 7);
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.taxTotal, 9);
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.discountTotal, 9);
                sb.printTrimmed(line2);
                // As in printNarrow, only a null note is skipped here.
                if (invoiceTotals.note != null) {
                    sb.printTrimmed(invoiceTotals.note);
                }
            }
        }
        sb.addSingleLine();
    }


    /**
     * Wide layout. It follows printMedium without the Montenegro deduction line, using the widest
     * header and amount spacing.
     */
    @Override
    public final void printWide(ReportBuilder sb) {
        if (this.includeTax) {
            // Same title chain as the other two layouts.
            if (FiscalConfig.getCountry() == Country2.SERBIA && invoice.invoice_type == DocumentType2.TRAINING && !invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_fiscal_training_sale));

            } else if (invoice.invoice_type == DocumentType2.INVOICE && !copy && !invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_normal_sale));

            } else if (copy && !invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_copy_sale));

            } else if (invoice.is_canceled && !copy && invoice.invoice_type != DocumentType2.TRAINING) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_normal_refund));

            } else if (copy && invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_copy_refund));

            } else if (invoice.invoice_type == DocumentType2.TRAINING && invoice.is_canceled) {

                sb.addCenteredSingleTitle(PantheonRAApplication.context.getString(R.string.label_training_refund));

            }

            sb.printLine(ReportBuilder.padRight(12, PantheonRAApplication.context.getString(R.string.report_items)));
            sb.addDoubleLine();


            String line = ReportBuilder.padLeft(1, PantheonRAApplication.context.getString(R.string.label_name2));
            line = StringUtils.formatHeaderColumn(PantheonRAApplication.context,
                    R.string.report_price, 37, line);
            line = StringUtils.formatHeaderColumn(PantheonRAApplication.context,
                    R.string.report_qty, 18, line);
            line += ReportBuilder.padLeft(22, PantheonRAApplication.context.getString(R.string.label_total2));
            sb.printLine(line);

            final Iterator iterator = this.items.iterator();
            while (iterator.hasNext()) {
                final InvoiceTotals invoiceTotals = (InvoiceTotals) iterator.next();
                String line2 = invoiceTotals.number;
                line2 = ReportBuilder.formatWrappedColumn("", 12, sb.width, line2);
                // The tax ref in parentheses is appended with 4 rather than the 6 used at the
                // narrower widths.
                line2 = ReportBuilder.appendWrapped(4, line2, "(" + invoiceTotals.footer + ")");

                String amountLine = "";
                if (!TextUtils.isEmpty(invoiceTotals.currency)  && inPdv ) {
                    String[] parts = TextUtils.split(invoiceTotals.currency, ",");
                    if (parts.length == 1) {
                        amountLine += this.percentFormat.format(Double.valueOf(parts[0]) * 100.0);
                    } else {
                        for (int ignore = 0; ignore < parts.length; ignore++) {
                            parts[ignore] = this.percentFormat.format(Double.valueOf(parts[ignore]) * 100.0);
                        }
                        amountLine += TextUtils.join(" ", parts);
                    }
                }
                sb.printTrimmed(line2);
                line2 = ReportBuilder.repeat(4, "");
                // Numbers 40, 19 and 21 are passed for price, quantity and line total.
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.taxTotal, 40);
                line2 = ReportBuilder.formatSignedAmount(line2, invoiceTotals.subtotal.abs(), 19);
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.discountTotal, 21);
                sb.printTrimmed(line2);
                // The discount line follows the same rule as the other layouts, and an
                // invoice-only discount also prints a zero percentage here.
                final boolean hasDiscountLine = !invoiceTotals.roundingDifference.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                        || (!invoiceTotals.paidAmount.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                                && ConfigStore.getBoolean("printer_show_invoice_discount_items"));
                if (hasDiscountLine) {
                    final MoneyAmount discount = invoiceTotals.roundingDifference.multiply(MoneyAmount.ONE_HUNDRED);
                    final String discountLine = "" + ReportBuilder.pad(
                            (discount.remainder(MoneyAmount.ONE).signum() == 0
                                    ? discount.roundToInteger()
                                    : discount.roundToCents())
                                    .toPlainString() + "%",
                            16,
                            ' ', true);
                    sb.printTrimmed(discountLine);
                }
                // Net-of-tax lines use the same label spacing and field numbers as in printMedium.
                if (withoutTaxColumns && FiscalConfig.getCountry() != Country2.MONTENEGRO) {
                    String desnaStrana = ReportBuilder.appendWrapped(19, "  ", SoapPropertyHelper.appendLabel(
                            PantheonRAApplication.context, R.string.report_price_without_tax2, new StringBuilder(), " :"));
                    desnaStrana = ReportBuilder.formatAmountRow(desnaStrana, invoiceTotals.deposit, 9);
                    sb.printTrimmed(desnaStrana);
                    desnaStrana = ReportBuilder.appendWrapped(19, "  ", SoapPropertyHelper.appendLabel(
                            PantheonRAApplication.context, R.string.report_amount_without_tax2, new StringBuilder(), " :"));
                    desnaStrana = ReportBuilder.formatAmountRow(desnaStrana, invoiceTotals.change, 9);
                    sb.printTrimmed(desnaStrana);
                }
                if (!TextUtils.isEmpty(invoiceTotals.note)) {
                    sb.printTrimmed(invoiceTotals.note);
                }
            }

        } else {
            // The plain table uses the same spacing as printMedium's plain table.
            sb.addSingleLine();
            String line = ReportBuilder.padRight(12, PantheonRAApplication.context.getString(R.string.report_item));
            line = StringUtils.formatHeaderColumn(PantheonRAApplication.context,
                    R.string.report_quantity, 12, line);
            line = StringUtils.formatHeaderColumn(PantheonRAApplication.context,
                    R.string.report_price, 9, line);
            StringUtils.printWithColumn(PantheonRAApplication.context,
                    R.string.report_amount, 9, line, sb);

            final Iterator iterator = this.items.iterator();
            while (iterator.hasNext()) {
                final InvoiceTotals invoiceTotals = (InvoiceTotals) iterator.next();
                String line2 = invoiceTotals.number;
                line2 = ReportBuilder.formatWrappedColumn("", 17, sb.width, line2);
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.subtotal, 7);
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.taxTotal, 9);
                line2 = ReportBuilder.formatAmountRow(line2, invoiceTotals.discountTotal, 9);
                sb.printTrimmed(line2);
                if (invoiceTotals.note != null) {
                    sb.printTrimmed(invoiceTotals.note);
                }
            }
        }
        // The closing single rule is printed whichever branch ran.
        sb.addSingleLine();
    }

}
