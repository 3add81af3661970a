/*
 * Formats an invoice's line items and totals as fixed-width text rows for three paper widths,
 * writing every row to a ReportBuilder. printNarrow, printMedium and printWide each check
 * FiscalConfig.isPrinterMoreDetails() to choose a detailed or a compact layout. Each prints header
 * rows, then one or more rows per entry in items, then a double line, and finally calls
 * printTotals with the line length and amount width for that paper. The caller must fill the
 * public fields before printing: items and percentFormat feed the item rows, showNetPrices adds
 * net-price rows, and total, discount, roundingDifference and payable feed printTotals.
 */
package app.print.invoice;

import android.text.TextUtils;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.fiscal2.MoneyAmount;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import util.SoapPropertyHelper;
import app.text.StringUtils;

import report.BaseReportPrinter;
import report.ReportBuilder;

import si.a1.blagajna.R;

/**
 * In each layout the column widths add up to the line length later passed to printTotals (32, 42
 * or 80), so header, item and totals rows line up.
 */
public final class InvoiceItemsReport extends BaseReportPrinter {
    /**
     * When true, the detailed layouts add two indented rows per item with the price and amount
     * without tax; the compact layouts ignore it.
     */
    public boolean showNetPrices;
    /**
     * Iterated directly by every print method, so it must be non-null before printing; an empty
     * list prints only headers and totals.
     */
    public ArrayList<OrderLineItem> items;
    public MoneyAmount total;
    /**
     * Shown in the subtotal block only when greater than zero; a null, zero or negative value
     * skips its row.
     */
    public MoneyAmount discount;
    /**
     * Any non-zero value, positive or negative, triggers the subtotal block and gets its own row.
     */
    public MoneyAmount roundingDifference;
    /**
     * Printed as the final to-pay row in every case.
     */
    public MoneyAmount payable;
    /**
     * Read only for items with a tax factor and must be set before such items are printed; it
     * receives the factor already multiplied by 100, so it formats the percentage, not the
     * fraction.
     */
    public DecimalFormat percentFormat;

    @Override
    public final void printNarrow(ReportBuilder rb) {
        // The detailed narrow layout prints two header rows and two rows per item: name, tax and
        // amount (17+7+8 = 32), then quantity with unit, original price and an optional discount.
        if (FiscalConfig.isPrinterMoreDetails()) {
            rb.addSingleLine();
            String line_header = ReportBuilder.padRight(17, PantheonRAApplication.context.getString(R.string.report_item));
            line_header += ReportBuilder.padLeft(7, PantheonRAApplication.context.getString(R.string.report_tax_percent) + "%");
            line_header += ReportBuilder.padLeft(8, PantheonRAApplication.context.getString(R.string.report_amount));
            rb.printLine(line_header);
            // The quantity header spans 11 columns to cover the 7-column quantity plus the
            // 4-character unit below it, and the price header takes the next 11 like the original
            // price column.
            line_header = StringUtils.appendPaddedText(PantheonRAApplication.context, R.string.report_price, 11,
                    ReportBuilder.padLeft(11, PantheonRAApplication.context.getString(R.string.report_quantity)));
            line_header += ReportBuilder.padLeft(10, "(" + PantheonRAApplication.context.getString(R.string.report_discount) + "%)");
            rb.printLine(line_header);
            rb.addSingleLine();
            for (OrderLineItem item : items) {
                String result = ReportBuilder.appendWrapped(17, "", item.productName);
                String tax = "";
                // tax factors are comma-separated fractions, printed as percentages
                if (!TextUtils.isEmpty(item.taxFactor)) {
                    // For example "0.22,0.095" splits into two entries, and each is multiplied by
                    // 100 and formatted; several rates are joined with a space. Double.valueOf
                    // throws NumberFormatException on a non-numeric entry.
                    String[] rates = TextUtils.split(item.taxFactor, ",");
                    if (rates.length == 1) {
                        tax = percentFormat.format(Double.valueOf(rates[0]) * 100);
                    } else {
                        for (int i = 0; i < rates.length; i++) {
                            rates[i] = percentFormat.format(Double.valueOf(rates[i]) * 100);
                        }
                        tax = TextUtils.join(" ", rates);
                    }
                    // The tax text is right-aligned in 7 columns; without a tax factor the same 7
                    // columns are blank-filled so the amount keeps its place.
                    result = ReportBuilder.formatRightAligned(7, result, tax);
                } else {
                    result += ReportBuilder.padLeft(7, "");
                }
                // The amount including tax takes the last 8 columns, completing the 32-column row.
                result = ReportBuilder.formatAmountRow(result, item.amountWithTax, 8);
                rb.printTrimmed(result);
                // The second row starts from an empty string, not from the first row's text.
                result = ReportBuilder.formatSignedAmount("", item.quantity, 7);
                if (item.measureRef != null) {
                    // Appending four spaces and then cutting to four characters pads a short unit
                    // and truncates a long one, e.g. "kg" becomes "kg  " and "liter" becomes
                    // "lite", which keeps the price column fixed.
                    String unit = (item.measureRef + "    ").substring(0, 4);
                    result += unit;
                } else {
                    result += "    ";
                }
                result = ReportBuilder.formatAmountRow(result, item.originalPriceWithTax, 11);
                // && binds tighter than ||, so the column appears when the item's own discount is
                // non-zero after rounding to six decimals, or when the invoice discount is
                // non-zero and printer_show_invoice_discount_items is on. Otherwise nothing is
                // appended instead of blanks.
                if (!item.discountFactor.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO) ||
                        (!item.invoiceDiscountFactor.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)) && ConfigStore.getBoolean("printer_show_invoice_discount_items")) {
                    // The percentage is always taken from discountFactor; e.g. 0.15 becomes 15.
                    MoneyAmount discount = item.discountFactor.multiply(MoneyAmount.ONE_HUNDRED);
                    // A whole value such as 15 has no remainder and uses roundToInteger, giving
                    // "15%", while a value such as 12.5 uses roundToCents.
                    String dform = (discount.remainder(MoneyAmount.ONE).signum() == 0 ?
                            discount.roundToInteger() : discount.roundToCents()).toPlainString();
                    dform += "%";
                    dform = ReportBuilder.padLeft(9, dform);
                    result += dform;
                }
                rb.printTrimmed(result);
                // The label is indented by two spaces inside 17 columns and the amount is 8 wide,
                // matching the amount column of the first row.
                if (showNetPrices) {
                    result = ReportBuilder.formatAmountRow(
                            ReportBuilder.appendWrapped(17, "  ", SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_price_without_tax2, new StringBuilder(), " :")),
                            item.originalPrice, 8);
                    rb.printTrimmed(result);
                    result = ReportBuilder.formatAmountRow(
                            ReportBuilder.appendWrapped(17, "  ", SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_amount_without_tax2, new StringBuilder(), " :")),
                            item.amount, 8);
                    rb.printTrimmed(result);
                }
                // The note prints as its own row and ignores the column widths.
                if (!TextUtils.isEmpty(item.note)) {
                    rb.printTrimmed(item.note);
                }
            }
        } else {
            // The compact narrow layout uses one row per item: name, quantity, price with tax and
            // amount with tax, at 10+6+8+8 = 32.
            rb.addSingleLine();
            String line_header = ReportBuilder.padRight(10, PantheonRAApplication.context.getString(R.string.report_item));
            line_header = StringUtils.appendPaddedText(PantheonRAApplication.context, R.string.report_qty, 6, line_header);
            line_header = StringUtils.appendPaddedText(PantheonRAApplication.context, R.string.report_price, 8, line_header);
            // printWithColumn receives rb and outputs the header row itself, so no printLine
            // follows here.
            StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_amount, 8, line_header, rb);
            for (OrderLineItem item : items) {
                String result = ReportBuilder.appendWrapped(10, "", item.productName);
                result = ReportBuilder.formatSignedAmount(result, item.quantity, 6);
                // The compact rows show priceWithTax, while the detailed rows use
                // originalPriceWithTax.
                result = ReportBuilder.formatAmountRow(result, item.priceWithTax, 8);
                result = ReportBuilder.formatAmountRow(result, item.amountWithTax, 8);
                rb.printTrimmed(result);
                if (!TextUtils.isEmpty(item.note)) {
                    rb.printTrimmed(item.note);
                }
            }
        }
        // The 32 line length and 10 amount width leave 22 columns for each total label.
        rb.addDoubleLine();
        printTotals(rb, 32, 10);
    }

    @Override
    public final void printMedium(ReportBuilder rb) {
        // The detailed medium layout's first row holds name, tax, price and amount (16+8+9+9 =
        // 42), so the price with tax also sits on this row, unlike in printNarrow.
        if (FiscalConfig.isPrinterMoreDetails()) {
            rb.addSingleLine();
            String line_header = ReportBuilder.padRight(16, PantheonRAApplication.context.getString(R.string.report_item));
            line_header += ReportBuilder.padLeft(8, PantheonRAApplication.context.getString(R.string.report_tax_percent) + "%");
            line_header = StringUtils.appendPaddedText(PantheonRAApplication.context, R.string.report_price, 9, line_header);
            line_header += ReportBuilder.padLeft(9, PantheonRAApplication.context.getString(R.string.report_amount));
            rb.printLine(line_header);
            // The second header row and each item's second row start with the same repeat(4, "")
            // prefix, so quantity, price and discount stay under each other.
            line_header = ReportBuilder.repeat(4, "");
            line_header = StringUtils.appendPaddedText(PantheonRAApplication.context, R.string.report_quantity, 11, line_header);
            line_header = StringUtils.appendPaddedText(PantheonRAApplication.context, R.string.report_price, 10, line_header);
            line_header += ReportBuilder.padLeft(10, "(" + PantheonRAApplication.context.getString(R.string.report_discount) + "%)");
            rb.printLine(line_header);
            rb.addSingleLine();
            for (OrderLineItem item : items) {
                String result = ReportBuilder.appendWrapped(16, "", item.productName);
                String tax = "";
                if (!TextUtils.isEmpty(item.taxFactor)) {
                    String[] rates = TextUtils.split(item.taxFactor,",");
                    if (rates.length ==1) {
                        tax = percentFormat.format(Double.valueOf(rates[0]) * 100);
                    } else {
                        for (int i = 0; i< rates.length; i++) {
                            rates[i] = percentFormat.format(Double.valueOf(rates[i]) * 100);
                        }
                        tax = TextUtils.join(" ",rates);
                    }
                    result = ReportBuilder.formatRightAligned(8, result, tax);
                } else {
                    result += ReportBuilder.padLeft(8, "");
                }
                // The price with tax takes 9 columns here, between tax and amount.
                result = ReportBuilder.formatAmountRow(result, item.priceWithTax, 9);
                result = ReportBuilder.formatAmountRow(result, item.amountWithTax, 9);
                rb.printTrimmed(result);
                result = ReportBuilder.repeat(4, "");
                result = ReportBuilder.formatSignedAmount(result, item.quantity, 7);
                if (item.measureRef != null) {
                    String unit = (item.measureRef + "    ").substring(0, 4);
                    result += unit;
                } else {
                    result += "    ";
                }
                // The original price before discount takes 10 columns on the second row.
                result = ReportBuilder.formatAmountRow(result, item.originalPriceWithTax, 10);
                if (!item.discountFactor.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO) ||
                        (!item.invoiceDiscountFactor.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)) && ConfigStore.getBoolean("printer_show_invoice_discount_items")) {
                    MoneyAmount discount = item.discountFactor.multiply(MoneyAmount.ONE_HUNDRED);
                    String dform = (discount.remainder(MoneyAmount.ONE).signum() == 0 ? discount.roundToInteger() : discount.roundToCents()).toPlainString();
                    dform = dform + "%";
                    dform = ReportBuilder.pad(dform,9,' ', true);
                    result = result + dform;
                }
                rb.printTrimmed(result);
                // At this width the net rows use a 19-column label and a 10-column amount.
                if (showNetPrices) {
                    result = ReportBuilder.formatAmountRow(
                            ReportBuilder.appendWrapped(19, "  ", SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_price_without_tax2, new StringBuilder(), " :")),
                            item.originalPrice, 10);
                    rb.printTrimmed(result);
                    result = ReportBuilder.formatAmountRow(
                            ReportBuilder.appendWrapped(19, "  ", SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_amount_without_tax2, new StringBuilder(), " :")),
                            item.amount, 10);
                    rb.printTrimmed(result);
                }
                if (!TextUtils.isEmpty(item.note)) {
                    rb.printTrimmed(item.note);
                }
            }
        } else {
            // The header uses 12+12+9+9 = 42, while item rows use 17+7+9+9, also 42, so names
            // extend into the space under the quantity header.
            rb.addSingleLine();
            String line_header = ReportBuilder.padRight(12, PantheonRAApplication.context.getString(R.string.report_item));
            line_header = StringUtils.appendPaddedText(PantheonRAApplication.context, R.string.report_quantity, 12, line_header);
            line_header = StringUtils.appendPaddedText(PantheonRAApplication.context, R.string.report_price, 9, line_header);
            StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_amount, 9, line_header, rb);
            for (OrderLineItem item : items) {
                String result = ReportBuilder.appendWrapped(17, "", item.productName);
                // Quantity goes through formatAmountRow here, while the other layouts use
                // formatSignedAmount.
                result = ReportBuilder.formatAmountRow(result, item.quantity, 7);
                result = ReportBuilder.formatAmountRow(result, item.priceWithTax, 9);
                result = ReportBuilder.formatAmountRow(result, item.amountWithTax, 9);
                rb.printTrimmed(result);
                // Only a null note is skipped here; the other branches also skip an empty note.
                if (item.note != null) {
                    rb.printTrimmed(item.note);
                }
            }
        }
        rb.addDoubleLine();
        // The 42 line length and 10 amount width leave 32 label columns in the totals.
        printTotals(rb, 42, 10);
    }

    @Override
    public final void printWide(ReportBuilder rb) {
        // The detailed wide layout puts everything on one row: name 25, quantity with unit 10,
        // original price 10, discount 10, tax 10 and amount 15, totalling 80.
        if (FiscalConfig.isPrinterMoreDetails()) {
            rb.addSingleLine();
            String line_header = ReportBuilder.padRight(25, PantheonRAApplication.context.getString(R.string.report_item));
            line_header = StringUtils.appendPaddedText(PantheonRAApplication.context,R.string.report_quantity, 10, line_header);
            line_header = StringUtils.appendPaddedText(PantheonRAApplication.context, R.string.report_price, 10, line_header);
            line_header += ReportBuilder.padLeft(10, PantheonRAApplication.context.getString(R.string.report_discount) + "%");
            line_header += ReportBuilder.padLeft(10, PantheonRAApplication.context.getString(R.string.report_tax_percent) + "%");
            StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_amount, 15, line_header,rb);
            for (OrderLineItem item : items) {
                String result = ReportBuilder.appendWrapped(25, "", item.productName);
                result = ReportBuilder.formatSignedAmount(result, item.quantity, 7);
                if (item.measureRef != null) {
                    // The unit is cut or padded to three characters here, so 7 plus 3 fills the
                    // 10-column quantity header.
                    String unit = (item.measureRef + "   ").substring(0, 3);
                    result += unit;
                } else {
                    result += "   ";
                }
                result = ReportBuilder.formatAmountRow(result, item.originalPriceWithTax, 10);
                if (!item.discountFactor.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO) ||
                        (!item.invoiceDiscountFactor.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO) && ConfigStore.getBoolean("printer_show_invoice_discount_items"))) {
                    MoneyAmount discount = item.discountFactor.multiply(MoneyAmount.ONE_HUNDRED);
                    String dform = (discount.remainder(MoneyAmount.ONE).signum() == 0 ?
                            discount.roundToInteger() : discount.roundToCents()).toPlainString();
                    dform += "%";
                    result += ReportBuilder.pad(dform, 10, ' ', true);
                } else {
                    // Unlike the narrower layouts, a missing discount is blank-filled because the
                    // tax and amount columns follow on the same row.
                    result += ReportBuilder.padLeft(10,"");
                }
                String tax = "";
                if (!TextUtils.isEmpty(item.taxFactor)) {
                    String[] rates = TextUtils.split(item.taxFactor, ",");
                    if (rates.length == 1) {
                        tax = percentFormat.format(Double.valueOf(rates[0]) * 100);
                    } else {
                        for (int i = 0; i < rates.length; i++) {
                            rates[i] = percentFormat.format(Double.valueOf(rates[i]) * 100);
                        }
                        tax = TextUtils.join(" ", rates);
                    }
                    // The tax column comes after the discount at this width.
                    result = ReportBuilder.formatRightAligned(10, result, tax);
                } else {
                    result += ReportBuilder.padLeft(10, "");
                }
                result = ReportBuilder.formatAmountRow(result, item.amountWithTax, 15);
                rb.printTrimmed(result);
                if (showNetPrices) {
                    // The net rows use a 20-column indented label and a 15-column amount.
                    result = ReportBuilder.formatAmountRow(
                            ReportBuilder.appendWrapped(20, "  ", SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_price_without_tax2, new StringBuilder(), " :")),
                            item.originalPrice, 15);
                    rb.printTrimmed(result);
                    result = ReportBuilder.formatAmountRow(
                            ReportBuilder.appendWrapped(20, "  ", SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_amount_without_tax2, new StringBuilder(), " :")),
                            item.amount, 15);
                    rb.printTrimmed(result);
                }
                if (!TextUtils.isEmpty(item.note)) {
                    rb.printTrimmed(item.note);
                }
            }
        } else {
            // The compact wide layout uses code 10, name 30, quantity 10, price 15 and amount 15,
            // totalling 80.
            rb.addSingleLine();
            String line_header = ReportBuilder.padRight(10, PantheonRAApplication.context.getString(R.string.report_code));
            line_header += ReportBuilder.padRight(30, PantheonRAApplication.context.getString(R.string.report_item));
            line_header = StringUtils.appendPaddedText(PantheonRAApplication.context, R.string.report_qty, 10, line_header);
            line_header = StringUtils.appendPaddedText(PantheonRAApplication.context, R.string.report_price, 15, line_header);
            StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_amount, 15, line_header, rb);
            for (OrderLineItem item : items) {
                // the code column is always left empty
                String result = ReportBuilder.appendWrapped(10, "", null);
                result = ReportBuilder.appendWrapped(30, result, item.productName);
                result = ReportBuilder.formatSignedAmount(result, item.quantity, 10);
                result = ReportBuilder.formatAmountRow(result, item.priceWithTax, 15);
                result = ReportBuilder.formatAmountRow(result, item.amountWithTax, 15);
                rb.printTrimmed(result);
                if (!TextUtils.isEmpty(item.note)) {
                    rb.printTrimmed(item.note);
                }
            }
        }
        rb.addDoubleLine();
        // The 80 line length and 15 amount width give 65 label columns in the totals.
        printTotals(rb, 80, 15);
    }

    /**
     * Prints an optional subtotal block (total, discount and rounding rows, closed by a double
     * line), then the to-pay row. Each row puts label and currency into lineLen - amtWidth columns
     * and the amount into amtWidth, e.g. 32 and 10 give 22 and 10. total appears only inside the
     * subtotal block.
     */
    public final void printTotals(ReportBuilder rb, int lineLen, int amtWidth) {
        // the subtotal block is printed only when a discount or rounding difference applies
        if ((discount != null && discount.isGreaterThan(MoneyAmount.ZERO)) || (roundingDifference != null
                && !roundingDifference.isEqualTo(MoneyAmount.ZERO))) {
            StringBuilder builder = new StringBuilder();
            SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_total, builder, " ");
            String result = builder.append(PantheonRAApplication.context.getString(R.string.report_currency)).toString();
            result = ReportBuilder.appendWrapped(lineLen - amtWidth, "", result);
            result = ReportBuilder.formatAmountRow(result, total, amtWidth);
            rb.printTrimmed(result);
            if (discount != null && discount.isGreaterThan(MoneyAmount.ZERO)) {
                // The discount and rounding labels are upper-cased with the default locale before
                // the currency is appended.
                result = PantheonRAApplication.context.getString(R.string.report_discount).toUpperCase(Locale.getDefault())
                        + " " + PantheonRAApplication.context.getString(R.string.report_currency);
                result = ReportBuilder.appendWrapped(lineLen - amtWidth, "", result);
                result = ReportBuilder.formatAmountRow(result, discount, amtWidth);
                rb.printTrimmed(result);
            }
            if (roundingDifference != null && !roundingDifference.isEqualTo(MoneyAmount.ZERO)) {
                result = PantheonRAApplication.context.getString(R.string.label_rounding_difference).toUpperCase(Locale.getDefault())
                        + " " + PantheonRAApplication.context.getString(R.string.report_currency);
                result = ReportBuilder.appendWrapped(lineLen - amtWidth, "", result);
                result = ReportBuilder.formatAmountRow(result, roundingDifference, amtWidth);
                rb.printTrimmed(result);
            }
            // This second double line separates the subtotal block from the to-pay row.
            rb.addDoubleLine();
        }
        // The to-pay row is printed whether or not the subtotal block was.
        StringBuilder builder = new StringBuilder();
        SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_to_pay, builder, " ");
        String result = builder.append(PantheonRAApplication.context.getString(R.string.report_currency)).toString();
        result = ReportBuilder.appendWrapped(lineLen - amtWidth, "", result);
        result = ReportBuilder.formatAmountRow(result, payable, amtWidth);
        rb.printTrimmed(result);
    }
}
