/*
 * Lays out an invoice's item table at three line widths, whose columns sum to 32, 42 and 80
 * characters, reading public fields a caller sets first. compactLayout picks a detailed layout
 * over a plain one-row table of stock quantity, surplus and deficit; the detailed one has tax
 * rates, a second row of quantity, unit and discount percent, optional without-tax rows and
 * Montenegro discount amounts. Each row is a string grown by chained ReportBuilder helpers, so
 * segment widths must match the header. Only printWide adds total, discount, rounding and
 * amount-to-pay lines; queryBooleanColumn separately reads one boolean from the database.
 */
package report;

import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import app.syratra.CursorUtils;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.database.DbSession;
import app.enums.Country2;
import app.fiscal2.MoneyAmount;
import app.solver.StringUtil;
import util.SoapPropertyHelper;
import app.text.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import si.a1.blagajna.R;

public final class InvoiceReport2 extends BaseReportPrinter {
    /**
     * Rows to print, walked in list order by every layout; each InventoryLine supplies the name,
     * quantities and amounts, optional comma-separated tax rates in code, and an optional note
     * printed on a line of its own.
     */
    public ArrayList<InventoryLine> items;

    /**
     * When set, the compact layouts add a tax-percent header and fill that field from item.code;
     * when clear, a blank field of the same width is appended instead so the later columns keep
     * their place. The plain layouts ignore it.
     */
    public boolean showTax;
    /**
     * Adds two indented rows per item in the compact layouts, carrying item.discount under the
     * price-without-tax label and item.tax under the amount-without-tax label. Montenegro never
     * gets them, and in printWide only the default-country branch prints them.
     */
    public boolean showPriceWithoutTax;
    /**
     * True selects the detailed multi-row item layout and false the single-row stock, surplus and
     * deficit table, at all three widths.
     */
    public boolean compactLayout;
    /**
     * Read only by printWide, as the first line of the breakdown block, which appears only when a
     * discount or rounding line is also shown.
     */
    public MoneyAmount total;
    /**
     * Shown by printWide only when non-null and strictly positive, so a zero or negative value
     * hides its row and, with no rounding difference, the whole breakdown block.
     */
    public MoneyAmount discountTotal;
    /**
     * The last line printWide writes; it is printed every time, whether or not the breakdown block
     * appeared above it.
     */
    public MoneyAmount amountToPay;
    /**
     * Shown whenever non-null and not zero, so unlike discountTotal a negative difference such as
     * -0.02 is printed too.
     */
    public MoneyAmount roundingDifference;
    /**
     * Formats each tax rate after it has been multiplied by 100 as a double, so a code entry of
     * 0.22 arrives as a value near 22 and the pattern's rounding decides the printed digits. It is
     * read only when showTax is set and an item has a non-empty code.
     */
    public DecimalFormat percentFormat;

    /**
     * Runs sql on the shared open database and reads columnName from the first row only, through
     * CursorUtils.getBoolean; an empty result leaves the default false. The finally block closes
     * the cursor even when the read throws, and the null check covers rawQuery failing before any
     * cursor exists.
     */
    public static boolean queryBooleanColumn(String sql, String[] selectionArgs, String columnName) {
        Cursor cursor = null;
        boolean value = false;

        try {
            cursor = DbSession.getInstance().getOpenDatabase().rawQuery(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                value = CursorUtils.getBoolean(cursor, columnName);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return value;
    }

    @Override
    public final void printNarrow(ReportBuilder builder) {
        // Taken once so every item row in this call formats tax rates with the same formatter.
        NumberFormat percentFormatter = percentFormat;

        // Compact narrow layout: per item, a first row of name, tax and deficit (17 + 7 + 8 = 32
        // columns) and a second row of stock quantity, unit, quantity and discount percent (7 + 4
        // + 9 + 12 = 32).
        if (compactLayout) {
            builder.addSingleLine();

            String header = PantheonRAApplication.context.getString(R.string.report_item);
            // The 17-wide name header must match the 17 passed to formatWrappedColumn for each
            // item, or the tax and amount values drift from their headings.
            header = ReportBuilder.padRight(17, header);
            header += showTax
                    ? ReportBuilder.padLeft(7, PantheonRAApplication.context.getString(R.string.report_tax_percent) + "%")
                    : ReportBuilder.padLeft(7, "");
            header += ReportBuilder.padLeft(8, PantheonRAApplication.context.getString(R.string.report_amount));

            builder.printLine(header);

            // The 11-wide quantity label spans both the 7-wide stock quantity and the 4-wide unit
            // field of the item's second row.
            header = ReportBuilder.padLeft(11, PantheonRAApplication.context.getString(R.string.report_quantity));
            header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_price, 9, header);
            // The 12-wide "(Discount%)" heading sits over the discount percent that closes the
            // second row.
            header += ReportBuilder.padLeft(12, "(" + PantheonRAApplication.context.getString(R.string.report_discount) + "%)");

            builder.printLine(header);
            builder.addSingleLine();

            for (InventoryLine item : items) {
                String line = item.productName;
                line = ReportBuilder.formatWrappedColumn("", 17, builder.width, line);

                // The tax field is filled only when showTax is set and the item has codes.
                // item.code holds rates as fractions separated by commas; each is multiplied by
                // 100 and formatted, then joined by one space, so "0.095,0.22" yields two values.
                // A non-numeric entry throws NumberFormatException from Double.valueOf.
                if (!TextUtils.isEmpty(item.code) && showTax) {
                    String[] taxRates = TextUtils.split(item.code, ",");
                    String taxText;

                    // With a single rate the result equals what the loop and join would give; the
                    // loop overwrites the split array in place.
                    if (taxRates.length == 1) {
                        taxText = percentFormatter.format(100 * Double.valueOf(taxRates[0]).doubleValue());
                    } else {
                        for (int i = 0; i < taxRates.length; i++) {
                            taxRates[i] = percentFormatter.format(100 * Double.valueOf(taxRates[i]).doubleValue());
                        }

                        taxText = TextUtils.join(" ", taxRates);
                    }

                    // The tax text goes into the 7-wide field that follows the name.
                    line = ReportBuilder.formatRightAligned(7, line, taxText);
                } else {
                    // A blank 7-wide field keeps the deficit under the Amount header when no tax
                    // text is printed.
                    line = StringUtil.newBuilder(line).append(ReportBuilder.padLeft(7, "")).toString();
                }

                // The deficit fills the 8-wide Amount column, ending the first row at 32
                // characters.
                line = ReportBuilder.formatAmountRow(line, item.deficit, 8);
                builder.printTrimmed(line);

                // The second row starts afresh from an empty string, with the signed stockQuantity
                // in 7 columns under the Quantity header.
                line = ReportBuilder.formatSignedAmount("", item.stockQuantity, 7);
                // The unit is forced to exactly 4 characters: "kg" becomes "kg  ", "piece" becomes
                // "piec", and a null unit gives four spaces, so the later columns never shift.
                line += item.measureName != null
                        ? (item.measureName + "    ").substring(0, 4)
                        : "    ";
                // quantity is printed under the Price heading, and it is also the price
                // factor in the discount amount below.
                line = ReportBuilder.formatAmountRow(line, item.quantity, 9);

                // Because && binds tighter than ||, the config flag gates only the totalPrice
                // test. A unitPrice of 0.10 shows a discount regardless of the flag; a unitPrice
                // of 0 with totalPrice 5 shows one only when printer_show_invoice_discount_items
                // is true, and then prints "0%".
                boolean discounted = !item.unitPrice.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                        || !item.totalPrice.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                        && ConfigStore.getBoolean("printer_show_invoice_discount_items");

                if (discounted) {
                    // unitPrice is a fraction, so it is multiplied by 100: 0.10 gives 10, whose
                    // zero remainder modulo 1 picks roundToInteger and prints "10%". A value of
                    // 0.125 gives 12.5, which takes the roundToCents path instead.
                    MoneyAmount percent = item.unitPrice.multiply(MoneyAmount.ONE_HUNDRED);
                    BigDecimal rounded = percent.remainder(MoneyAmount.ONE).signum() == 0
                            ? percent.roundToInteger()
                            : percent.roundToCents();

                    // Nothing is appended for an undiscounted item because the discount percent is
                    // the row's last column.
                    line += ReportBuilder.padLeft(12, rounded.toPlainString() + "%");
                }

                builder.printTrimmed(line);

                // Montenegro adds a third row holding the money discount, quantity × stockQuantity
                // × unitPrice, negated before roundToCents. For example, 10.00 × 2 × 0.10 gives 2,
                // printed as a negative amount.
                if (FiscalConfig.getCountry() == Country2.MONTENEGRO && discounted) {
                    MoneyAmount discountAmount = item.quantity.multiply(item.stockQuantity)
                            .multiply(item.unitPrice)
                            .negate()
                            .roundToCents();
                    // Width 32 equals the full first row, so the discount amount lines up with the
                    // Amount column above.
                    line = ReportBuilder.formatAmountRow("", discountAmount, 32);

                    builder.printLine(line);
                }

                // Each extra row is a label indented by two spaces, followed by an 8-wide amount
                // that lines up with the Amount column width.
                if (showPriceWithoutTax && FiscalConfig.getCountry() != Country2.MONTENEGRO) {
                    line = ReportBuilder.appendWrapped(
                            17,
                            "  ",
                            SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_price_without_tax2, new StringBuilder(), " :")
                    );
                    line = ReportBuilder.formatAmountRow(line, item.discount, 8);

                    builder.printTrimmed(line);

                    line = ReportBuilder.appendWrapped(
                            17,
                            "  ",
                            SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_amount_without_tax2, new StringBuilder(), " :")
                    );
                    line = ReportBuilder.formatAmountRow(line, item.tax, 8);

                    builder.printTrimmed(line);
                }

                // A non-empty note is printed on its own line after all of the item's other rows.
                if (!TextUtils.isEmpty(item.note)) {
                    builder.printTrimmed(item.note);
                }
            }
        } else {
            // Plain narrow layout: header and rows both use 10, 6, 8 and 8 columns (32 in all),
            // with surplus under Price and deficit under Amount.
            builder.addSingleLine();

            String header = PantheonRAApplication.context.getString(R.string.report_item);
            header = ReportBuilder.padRight(10, header);
            header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_qty, 6, header);
            header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_price, 8, header);
            StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_amount, 8, header, builder);

            for (InventoryLine item : items) {
                String line = item.productName;
                line = ReportBuilder.formatWrappedColumn("", 10, builder.width, line);
                line = ReportBuilder.formatSignedAmount(line, item.stockQuantity, 6);
                line = ReportBuilder.formatAmountRow(line, item.surplus, 8);
                line = ReportBuilder.formatAmountRow(line, item.deficit, 8);

                builder.printTrimmed(line);

                if (!TextUtils.isEmpty(item.note)) {
                    builder.printTrimmed(item.note);
                }
            }
        }

        // Every narrow layout ends with a double rule, and printNarrow prints no totals.
        builder.addDoubleLine();
    }

    @Override
    public final void printMedium(ReportBuilder builder) {
        NumberFormat percentFormatter = percentFormat;

        // Compact medium layout follows the narrow one at 42 columns: the first row is 16 + 8 + 9
        // + 9, holding name, tax, surplus and deficit, so surplus sits under the Price header and
        // deficit under Amount.
        if (compactLayout) {
            builder.addSingleLine();

            String header = PantheonRAApplication.context.getString(R.string.report_item);
            header = ReportBuilder.padRight(16, header);
            header += showTax
                    ? ReportBuilder.padLeft(8, PantheonRAApplication.context.getString(R.string.report_tax_percent) + "%")
                    : ReportBuilder.padLeft(8, "");
            header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_price, 9, header);
            header += ReportBuilder.padLeft(9, PantheonRAApplication.context.getString(R.string.report_amount));

            builder.printLine(header);

            // The second header row starts with the same repeat(4, "") prefix as the item's second
            // row, so the two stay aligned.
            header = ReportBuilder.repeat(4, "");
            header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_quantity, 12, header);
            header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_price, 14, header);
            header += ReportBuilder.padLeft(16, "(" + PantheonRAApplication.context.getString(R.string.report_discount) + "%)");

            builder.printLine(header);
            builder.addSingleLine();

            for (InventoryLine item : items) {
                String line = item.productName;
                line = ReportBuilder.formatWrappedColumn("", 16, builder.width, line);

                if (!TextUtils.isEmpty(item.code) && showTax) {
                    String[] taxRates = TextUtils.split(item.code, ",");
                    String taxText;

                    if (taxRates.length == 1) {
                        taxText = percentFormatter.format(100 * Double.valueOf(taxRates[0]).doubleValue());
                    } else {
                        for (int i = 0; i < taxRates.length; i++) {
                            taxRates[i] = percentFormatter.format(100 * Double.valueOf(taxRates[i]).doubleValue());
                        }

                        taxText = TextUtils.join(" ", taxRates);
                    }

                    line = ReportBuilder.formatRightAligned(8, line, taxText);
                } else {
                    line = StringUtil.newBuilder(line).append(ReportBuilder.padLeft(8, "")).toString();
                }

                // Unlike the narrow layout, the medium first row also carries surplus, in the
                // 9-wide Price column.
                line = ReportBuilder.formatAmountRow(line, item.surplus, 9);
                line = ReportBuilder.formatAmountRow(line, item.deficit, 9);

                builder.printTrimmed(line);

                // Second row: the repeat(4, "") indent, the signed stockQuantity in 8, then the
                // unit cut or padded to 4 and quantity in 14.
                line = ReportBuilder.formatSignedAmount(ReportBuilder.repeat(4, ""), item.stockQuantity, 8);
                line += item.measureName != null
                        ? (item.measureName + "    ").substring(0, 4)
                        : "    ";
                line = ReportBuilder.formatAmountRow(line, item.quantity, 14);

                // Same rule as in printNarrow: a unitPrice that is non-zero at six decimals always
                // counts, while a non-zero totalPrice counts only with the config flag set.
                boolean discounted = !item.unitPrice.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                        || !item.totalPrice.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                        && ConfigStore.getBoolean("printer_show_invoice_discount_items");

                if (discounted) {
                    MoneyAmount percent = item.unitPrice.multiply(MoneyAmount.ONE_HUNDRED);
                    BigDecimal rounded = percent.remainder(MoneyAmount.ONE).signum() == 0
                            ? percent.roundToInteger()
                            : percent.roundToCents();
                    String amountText = rounded.toPlainString() + "%";

                    // The percent text is padded into a 16-wide field, the same width as the
                    // "(Discount%)" heading.
                    line = StringUtil.newBuilder(line).append(ReportBuilder.pad(amountText, 16, ' ', true)).toString();
                }

                builder.printTrimmed(line);

                // For Montenegro the negated money discount gets its own row: 10.00 × 1 × 0.05
                // gives 0.5, printed negative, right-edged at 42 to match the first row's full
                // width.
                if (FiscalConfig.getCountry() == Country2.MONTENEGRO && discounted) {
                    MoneyAmount discountAmount = item.quantity.multiply(item.stockQuantity)
                            .multiply(item.unitPrice)
                            .negate()
                            .roundToCents();
                    line = ReportBuilder.formatAmountRow("", discountAmount, 42);

                    builder.printLine(line);
                }

                // The label width is 19 here rather than 17, and the amounts are 9 wide to match
                // the medium Price and Amount columns.
                if (showPriceWithoutTax && FiscalConfig.getCountry() != Country2.MONTENEGRO) {
                    line = ReportBuilder.appendWrapped(
                            19,
                            "  ",
                            SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_price_without_tax2, new StringBuilder(), " :")
                    );
                    line = ReportBuilder.formatAmountRow(line, item.discount, 9);

                    builder.printTrimmed(line);

                    line = ReportBuilder.appendWrapped(
                            19,
                            "  ",
                            SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_amount_without_tax2, new StringBuilder(), " :")
                    );
                    line = ReportBuilder.formatAmountRow(line, item.tax, 9);

                    builder.printTrimmed(line);
                }

                if (!TextUtils.isEmpty(item.note)) {
                    builder.printTrimmed(item.note);
                }
            }
        } else {
            // Plain medium layout: header columns are 12, 12, 9 and 9 while item rows use 17, 7, 9
            // and 9; both total 42, and surplus and deficit sit under Price and Amount.
            builder.addSingleLine();

            String header = PantheonRAApplication.context.getString(R.string.report_item);
            header = ReportBuilder.padRight(12, header);
            header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_quantity, 12, header);
            header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_price, 9, header);
            StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_amount, 9, header, builder);

            for (InventoryLine item : items) {
                String line = item.productName;
                line = ReportBuilder.formatWrappedColumn("", 17, builder.width, line);
                line = ReportBuilder.formatAmountRow(line, item.stockQuantity, 7);
                line = ReportBuilder.formatAmountRow(line, item.surplus, 9);
                line = ReportBuilder.formatAmountRow(line, item.deficit, 9);

                builder.printTrimmed(line);

                if (item.note != null) {
                    builder.printTrimmed(item.note);
                }
            }
        }

        // Like printNarrow, the medium output stops after the double rule with no totals.
        builder.addDoubleLine();
    }

    @Override
    public final void printWide(ReportBuilder builder) {
        NumberFormat percentFormatter = percentFormat;

        // Compact wide layout: the header and each item row branch on the fiscal country, which is
        // read again for every item. The Kosovo, Montenegro and default variants each sum to 80
        // columns.
        if (compactLayout) {
            builder.addSingleLine();

            // Kosovo header widths: number 4, bar code 10, item 13, quantity 10, price without tax
            // 17, discount 8, tax 8 and amount 10.
            if (FiscalConfig.getCountry() == Country2.KOSOVO) {
                String header = PantheonRAApplication.context.getString(R.string.report_numbering);
                header = ReportBuilder.padRight(4, header);
                header += ReportBuilder.padRight(10, PantheonRAApplication.context.getString(R.string.report_bar_code));
                header += ReportBuilder.padRight(13, PantheonRAApplication.context.getString(R.string.report_item));
                header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_quantity, 10, header);
                header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_price_without_tax, 17, header);
                header += ReportBuilder.padLeft(8, PantheonRAApplication.context.getString(R.string.report_discount) + "%");
                header = showTax
                        ? header + ReportBuilder.padLeft(8, PantheonRAApplication.context.getString(R.string.report_tax_percent) + "%")
                        : header + ReportBuilder.padLeft(8, "");

                StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_amount, 10, header, builder);
            } else if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                // Montenegro header widths: item 20, quantity 10, price 10, a 17-wide discount
                // field that also carries the money discount, tax 13 and amount 10.
                String header = PantheonRAApplication.context.getString(R.string.report_item);
                header = ReportBuilder.padRight(20, header);
                header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_quantity, 10, header);
                header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_price, 10, header);
                header += ReportBuilder.padLeft(17, PantheonRAApplication.context.getString(R.string.report_discount) + "%");
                header = showTax
                        ? header + ReportBuilder.padLeft(13, PantheonRAApplication.context.getString(R.string.report_tax_percent) + "%")
                        : header + ReportBuilder.padLeft(13, "");

                StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_amount, 10, header, builder);
            } else {
                // Default header widths: item 25, quantity 10, price 10, discount 10, tax 10 and
                // amount 15.
                String header = PantheonRAApplication.context.getString(R.string.report_item);
                header = ReportBuilder.padRight(25, header);
                header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_quantity, 10, header);
                header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_price, 10, header);
                header += ReportBuilder.padLeft(10, PantheonRAApplication.context.getString(R.string.report_discount) + "%");
                header = showTax
                        ? header + ReportBuilder.padLeft(10, PantheonRAApplication.context.getString(R.string.report_tax_percent) + "%")
                        : header + ReportBuilder.padLeft(10, "");

                StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_amount, 15, header, builder);
            }

            // Running row number for the Kosovo rows only; it is incremented before use, so the
            // first item prints 1, and the other branches leave it untouched.
            int numbering = 0;

            for (InventoryLine item : items) {
                if (FiscalConfig.getCountry() == Country2.KOSOVO) {
                    numbering++;

                    // The number fills the 4-wide numbering column, so the tenth item prints 10.
                    String line = ReportBuilder.appendWrapped(4, "", String.valueOf(numbering));

                    // remark fills the 10-wide bar-code column; a null remark leaves ten blanks so
                    // the later columns keep their place.
                    if (item.remark != null) {
                        line = ReportBuilder.appendWrapped(10, line, item.remark);
                    } else {
                        line += ReportBuilder.padLeft(10, "");
                    }

                    line = ReportBuilder.appendWrapped(13, line, item.productName);
                    line = ReportBuilder.formatSignedAmount(line, item.stockQuantity, 7);
                    // The signed stockQuantity in 7 plus a 3-character unit fills the 10-wide
                    // quantity header: "pcs" fits exactly, "kg" becomes "kg ", and a null unit
                    // gives three spaces.
                    line += item.measureName != null
                            ? (item.measureName + "   ").substring(0, 3)
                            : "   ";
                    // item.discount fills the 17-wide column headed price without tax.
                    line = ReportBuilder.formatAmountRow(line, item.discount, 17);

                    boolean discounted = !item.unitPrice.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                            || !item.totalPrice.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                            && ConfigStore.getBoolean("printer_show_invoice_discount_items");

                    // The discount percent gets an 8-wide field, and an undiscounted item gets 8
                    // blanks, so tax and amount stay aligned either way.
                    if (discounted) {
                        MoneyAmount percent = item.unitPrice.multiply(MoneyAmount.ONE_HUNDRED);
                        BigDecimal rounded = percent.remainder(MoneyAmount.ONE).signum() == 0
                                ? percent.roundToInteger()
                                : percent.roundToCents();
                        String amountText = rounded.toPlainString() + "%";

                        line = StringUtil.newBuilder(line).append(ReportBuilder.pad(amountText, 8, ' ', true)).toString();

                    } else {
                        line += ReportBuilder.padLeft(8, "");
                    }

                    if (!TextUtils.isEmpty(item.code) && showTax) {
                        String[] taxRates = TextUtils.split(item.code, ",");
                        String taxText;

                        if (taxRates.length == 1) {
                            taxText = percentFormatter.format(100 * Double.valueOf(taxRates[0]).doubleValue());
                        } else {
                            for (int i = 0; i < taxRates.length; i++) {
                                taxRates[i] = percentFormatter.format(100 * Double.valueOf(taxRates[i]).doubleValue());
                            }

                            taxText = TextUtils.join(" ", taxRates);
                        }

                        // Tax text takes 8 columns; the 10-wide deficit that follows closes the
                        // 80-column row.
                        line = ReportBuilder.formatRightAligned(8, line, taxText);
                    } else {
                        line += ReportBuilder.padLeft(8, "");
                    }

                    line = ReportBuilder.formatAmountRow(line, item.deficit, 10);

                    builder.printTrimmed(line);

                    if (showPriceWithoutTax && FiscalConfig.getCountry() != Country2.KOSOVO) {
                        line = ReportBuilder.appendWrapped(
                                15,
                                "  ",
                                SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_price_without_tax2, new StringBuilder(), " :")
                        );
                        line = ReportBuilder.formatAmountRow(line, item.discount, 10);

                        builder.printTrimmed(line);

                        line = ReportBuilder.appendWrapped(
                                15,
                                "  ",
                                SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_amount_without_tax2, new StringBuilder(), " :")
                        );
                        line = ReportBuilder.formatAmountRow(line, item.tax, 10);

                        builder.printTrimmed(line);
                    }

                    if (!TextUtils.isEmpty(item.note)) {
                        builder.printTrimmed(item.note);
                    }
                } else if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                    // The row width is 20+7+3+10+17+13+10 = 80, matching the Montenegro header.
                    String line = ReportBuilder.appendWrapped(20, "", item.productName);
                    // Montenegro row: the same shape as the default row, but with a 20-wide name,
                    // a 17-wide discount field and a 13-wide tax field.
                    line = ReportBuilder.formatSignedAmount(line, item.stockQuantity, 7);
                    line += item.measureName != null
                            ? (item.measureName + "   ").substring(0, 3)
                            : "   ";
                    // quantity goes under the Price header in 10 columns.
                    line = ReportBuilder.formatAmountRow(line, item.quantity, 10);

                    boolean discounted = !item.unitPrice.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                            || !item.totalPrice.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                            && ConfigStore.getBoolean("printer_show_invoice_discount_items");

                    if (discounted) {
                        MoneyAmount percent = item.unitPrice.multiply(MoneyAmount.ONE_HUNDRED);
                        BigDecimal rounded = percent.remainder(MoneyAmount.ONE).signum() == 0
                                ? percent.roundToInteger()
                                : percent.roundToCents();
                        String amountText = rounded.toPlainString() + "%";

                        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                            // The money discount is the negated product of quantity, stockQuantity
                            // and unitPrice: 20.00 × 1 × 0.10 gives 2, shown negative after the
                            // percent.
                            BigDecimal discount = item.quantity.multiply(item.stockQuantity)
                                    .multiply(item.unitPrice)
                                    .negate()
                                    .roundToCents();
                            // The money discount follows the percent after two spaces. For
                            // example, "10%  -2.00" shares the 17-wide field.
                            amountText = StringUtil.withPrefix(amountText, "  ").append(discount.toPlainString()).toString();
                        }

                        line = StringUtil.newBuilder(line).append(ReportBuilder.pad(amountText, 17, ' ', true)).toString();

                    } else {
                        // A blank 17-wide field keeps tax and amount aligned for undiscounted
                        // items.
                        line += ReportBuilder.padLeft(17, "");
                    }

                    if (!TextUtils.isEmpty(item.code) && showTax) {
                        String[] taxRates = TextUtils.split(item.code, ",");
                        String taxText;

                        if (taxRates.length == 1) {
                            taxText = percentFormatter.format(100 * Double.valueOf(taxRates[0]).doubleValue());
                        } else {
                            for (int i = 0; i < taxRates.length; i++) {
                                taxRates[i] = percentFormatter.format(100 * Double.valueOf(taxRates[i]).doubleValue());
                            }

                            taxText = TextUtils.join(" ", taxRates);
                        }

                        // Montenegro gives the tax text 13 columns, wider than the default's 10,
                        // before the 10-wide amount.
                        line = ReportBuilder.formatRightAligned(13, line, taxText);
                    } else {
                        line += ReportBuilder.padLeft(13, "");
                    }

                    line = ReportBuilder.formatAmountRow(line, item.deficit, 10);

                    builder.printTrimmed(line);

                    if (!TextUtils.isEmpty(item.note)) {
                        builder.printTrimmed(item.note);
                    }
                } else {
                    // Default row: a 25-wide name, 7 + 3 for stock quantity and unit, then 10 for
                    // quantity under Price, 10 discount, 10 tax and 15 amount, 80 in total.
                    String line = ReportBuilder.appendWrapped(25, "", item.productName);
                    line = ReportBuilder.formatSignedAmount(line, item.stockQuantity, 7);
                    line += item.measureName != null
                            ? (item.measureName + "   ").substring(0, 3)
                            : "   ";
                    line = ReportBuilder.formatAmountRow(line, item.quantity, 10);

                    boolean discounted = !item.unitPrice.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                            || !item.totalPrice.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO)
                            && ConfigStore.getBoolean("printer_show_invoice_discount_items");

                    if (discounted) {
                        MoneyAmount percent = item.unitPrice.multiply(MoneyAmount.ONE_HUNDRED);
                        BigDecimal rounded = percent.remainder(MoneyAmount.ONE).signum() == 0
                                ? percent.roundToInteger()
                                : percent.roundToCents();
                        String amountText = rounded.toPlainString() + "%";

                        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
                            // The percent text is padded into the 10-wide discount field.
                            line = StringUtil.newBuilder(line).append(ReportBuilder.pad(amountText, 10, ' ', true)).toString();
                        } else {
                            BigDecimal discount = item.quantity.multiply(item.stockQuantity)
                                    .multiply(item.unitPrice)
                                    .negate()
                                    .roundToCents();
                            amountText = "(" + amountText + ") " + discount.toString();
                            line += ReportBuilder.padRight(10, amountText);
                        }
                    } else {
                        // Ten blanks keep tax and amount aligned when the item has no discount.
                        line += ReportBuilder.padLeft(10, "");
                    }

                    if (!TextUtils.isEmpty(item.code) && showTax) {
                        String[] taxRates = TextUtils.split(item.code, ",");
                        String taxText;

                        if (taxRates.length == 1) {
                            taxText = percentFormatter.format(100 * Double.valueOf(taxRates[0]).doubleValue());
                        } else {
                            for (int i = 0; i < taxRates.length; i++) {
                                taxRates[i] = percentFormatter.format(100 * Double.valueOf(taxRates[i]).doubleValue());
                            }

                            taxText = TextUtils.join(" ", taxRates);
                        }

                        // Tax text gets the 10-wide field under the tax heading.
                        line = ReportBuilder.formatRightAligned(10, line, taxText);
                    } else {
                        line += ReportBuilder.padLeft(10, "");
                    }

                    // The deficit takes the 15-wide Amount column that ends the row.
                    line = ReportBuilder.formatAmountRow(line, item.deficit, 15);

                    builder.printTrimmed(line);

                    // Only this default-country branch of printWide prints the without-tax rows;
                    // their amounts are 15 wide, the same as the Amount column.
                    if (showPriceWithoutTax) {
                        line = ReportBuilder.appendWrapped(
                                20,
                                "  ",
                                SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_price_without_tax2, new StringBuilder(), " :")
                        );
                        line = ReportBuilder.formatAmountRow(line, item.discount, 15);

                        builder.printTrimmed(line);

                        line = ReportBuilder.appendWrapped(
                                20,
                                "  ",
                                SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_amount_without_tax2, new StringBuilder(), " :")
                        );
                        line = ReportBuilder.formatAmountRow(line, item.tax, 15);

                        builder.printTrimmed(line);
                    }

                    if (!TextUtils.isEmpty(item.note)) {
                        builder.printTrimmed(item.note);
                    }
                }
            }
        } else {
            // Plain wide layout: code 10, item 30, quantity 10, price 15 and amount 15, 80 columns
            // in all, with surplus and deficit under Price and Amount.
            builder.addSingleLine();

            String header = PantheonRAApplication.context.getString(R.string.report_code);
            header = ReportBuilder.padRight(10, header);
            header += ReportBuilder.padRight(30, PantheonRAApplication.context.getString(R.string.report_item));
            header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_qty, 10, header);
            header = StringUtils.formatHeaderColumn(PantheonRAApplication.context, R.string.report_price, 15, header);
            StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_amount, 15, header, builder);

            for (InventoryLine item : items) {
                // the code column is printed without a value
                String line = ReportBuilder.appendWrapped(10, "", null);
                line = ReportBuilder.appendWrapped(30, line, item.productName);
                line = ReportBuilder.formatSignedAmount(line, item.stockQuantity, 10);
                line = ReportBuilder.formatAmountRow(line, item.surplus, 15);
                line = ReportBuilder.formatAmountRow(line, item.deficit, 15);

                builder.printTrimmed(line);

                if (!TextUtils.isEmpty(item.note)) {
                    builder.printTrimmed(item.note);
                }
            }
        }

        // The item table closes with a double rule. Every totals line below is a 65-wide label
        // plus a 15-wide amount, again 80 columns.
        builder.addDoubleLine();

        String line;

        // The breakdown block appears only when a positive discountTotal or a non-zero
        // roundingDifference exists, and each null check runs before its comparison. For example,
        // a discount of 0 and rounding of 0.01 print the total and rounding lines but no discount
        // line.
        if (discountTotal != null && discountTotal.isGreaterThan(MoneyAmount.ZERO)
                || roundingDifference != null && !roundingDifference.isEqualTo(MoneyAmount.ZERO)) {
            StringBuilder labelBuilder = new StringBuilder();
            SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_total, labelBuilder, " ");
            // The label is the total text from appendLabel followed directly by the currency
            // string.
            line = ReportBuilder.appendWrapped(65, "", labelBuilder.append(PantheonRAApplication.context.getString(R.string.report_currency)).toString());
            line = ReportBuilder.formatAmountRow(line, total, 15);

            builder.printTrimmed(line);

            if (discountTotal != null && discountTotal.isGreaterThan(MoneyAmount.ZERO)) {
                // Discount and rounding labels are upper-cased with the device's default locale
                // before the currency is appended.
                line = ReportBuilder.appendWrapped(65, "", PantheonRAApplication.context.getString(R.string.report_discount).toUpperCase(Locale.getDefault()) + " "
                        + PantheonRAApplication.context.getString(R.string.report_currency));
                line = ReportBuilder.formatAmountRow(line, discountTotal, 15);

                builder.printTrimmed(line);
            }

            if (roundingDifference != null && !roundingDifference.isEqualTo(MoneyAmount.ZERO)) {
                line = ReportBuilder.appendWrapped(65, "", PantheonRAApplication.context.getString(R.string.label_rounding_difference).toUpperCase(Locale.getDefault()) + " "
                        + PantheonRAApplication.context.getString(R.string.report_currency));
                line = ReportBuilder.formatAmountRow(line, roundingDifference, 15);

                builder.printTrimmed(line);
            }

            // A second double rule separates the breakdown from the amount-to-pay line.
            builder.addDoubleLine();
        }

        // The amount-to-pay line is printed every time, whether or not the breakdown block
        // appeared above it.
        StringBuilder labelBuilder = new StringBuilder();
        SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_to_pay, labelBuilder, " ");
        line = ReportBuilder.appendWrapped(65, "", labelBuilder.append(PantheonRAApplication.context.getString(R.string.report_currency)).toString());
        line = ReportBuilder.formatAmountRow(line, amountToPay, 15);

        builder.printTrimmed(line);
    }
}
