/*
 * Builds a printable order document. The constructor loads the order and its items from the
 * database once, turns each item row into an OrderLineItem, and accumulates totals, discount and
 * rounding difference into an InvoiceItemsReport. The print entry points then write a company
 * header, order details, an optional partner block, the item table via report.printByWidth and
 * closing notices onto a ReportBuilder. Narrow and medium widths share printOrderLines, which
 * prints everything line by line, while printWide arranges the partner and order details as two
 * blocks through a MultiPurposeHolder. Company data comes from ConfigStore and FiscalConfig at
 * print time, not from the constructor.
 */
package app.print.invoice;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.room.MultiPurposeHolder;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PosDevice;

import app.util.FormatUtils;
import app.solver.StringUtil;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.enums.ReliefCode;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.fiscal2.MoneyAmount;

import util.SoapPropertyHelper;
import app.text.StringUtils;
import report.BaseReportPrinter;
import report.ReportBuilder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import si.a1.blagajna.R;

public final class OrderReport extends BaseReportPrinter {
    /**
     * Fixed cutoff instant; writeNonFiscalNotice prints its notice only when the current time is
     * after it.
     */
    public static final Date obvimexDate = new Date(1546297200080L);
    public final Order order;
    /**
     * Holds the items and totals computed in the constructor; every print method renders the item
     * table from it through printByWidth.
     */
    public final InvoiceItemsReport report;

    /**
     * Runs both queries on the open database and must complete before any printing, because all
     * print methods read report; Order.get supplies the header fields the print methods use later.
     */
    public OrderReport(final Long orderId) {
        super();

        this.order = Order.get(orderId);
        final InvoiceItemsReport invoiceItemsReport = new InvoiceItemsReport();
        invoiceItemsReport.percentFormat = new DecimalFormat("#0.0#");

        report = invoiceItemsReport;
        report.items = new ArrayList<>();
        // sum starts at zero and collects the discounted line amounts; payable, total and
        // roundingDifference also start at zero, so an order without items yields zeros
        // throughout.
        MoneyAmount sum = MoneyAmount.ZERO;
        report.payable = sum;
        report.total = sum;
        report.roundingDifference = sum;

        final String[] selectionArgs = {Long.toString(orderId)};
        CursorUtils.ensureReady();
        final MoneyAmount roundSix = MoneyAmount.ONE_MILLION;
        final DbSession dbSession = DbSession.getInstance();

        // One row per order item; the join repeats the order's invoice discount factor and
        // total_amount_with_tax on every row, and amount_with_tax_calculated,
        // original_amount_with_tax and amount are products computed in SQL rather than stored
        // columns.
        final Cursor cursor = dbSession.getOpenDatabase().rawQuery("SELECT ii.product_name, ii.quantity, " +
                        "ii.price_with_tax, ii.original_price_with_tax,        " +
                        "ii.total_price_with_tax amount_with_tax,        " +
                        "ii.quantity * ii.price_with_tax amount_with_tax_calculated,        " +
                        "ii.quantity * ii.original_price_with_tax original_amount_with_tax,        " +
                        "ii.discount_factor,        ii.measure_ref, " +
                        "\t\t  i.discount_factor as invoice_discount_factor, " +
                        "\t\t  ii.tax_factor,\t\t  " +
                        "ii.original_price,\t\t  " +
                        "ii.price,\t\t  " +
                        "ii.acNote,\t\t  " +
                        "ii.quantity * ii.price amount, \t\t  " +
                        "i.total_amount_with_tax total_amount_with_tax   " +
                        "FROM tRA_Order i   " +
                        "JOIN tRA_OrderItem ii ON ii.order_id=i.order_id " +
                        "WHERE i.order_id=? "

                , selectionArgs);

        final boolean hasItems = cursor.moveToFirst();


        // Iterates from the first row while moveToNext succeeds; if moveToFirst returned false the
        // body never runs.
        for (boolean currentItemIdx = hasItems; currentItemIdx; currentItemIdx = cursor.moveToNext()) {
            final OrderLineItem item = new OrderLineItem();
            item.productName = cursor.getString(cursor.getColumnIndex("product_name"));
            item.measureRef = cursor.getString(cursor.getColumnIndex("measure_ref"));
            item.quantity = CursorUtils.getMoney(cursor, "quantity");
            item.originalPriceWithTax = CursorUtils.getMoney(cursor, "original_price_with_tax");
            item.priceWithTax = CursorUtils.getMoney(cursor, "price_with_tax");
            item.amountWithTax = CursorUtils.getMoney(cursor, "amount_with_tax");
            item.discountFactor = CursorUtils.getMoney(cursor, "discount_factor");
            item.invoiceDiscountFactor = CursorUtils.getMoney(cursor, "invoice_discount_factor");
            item.taxFactor = cursor.getString(cursor.getColumnIndex("tax_factor"));
            item.originalPrice = CursorUtils.getMoney(cursor, "original_price");
            CursorUtils.getMoney(cursor, "price");
            // The SQL product quantity * price is passed through divideRounded6(roundSix) before
            // being stored, the same treatment the two running sums below receive.
            item.amount = CursorUtils.getMoney(cursor, "amount").divideRounded6(roundSix);
            item.note = cursor.getString(cursor.getColumnIndex("acNote"));
            report.items.add(item);
            // Overwritten on every row, but the value comes from the order table and is the same
            // on each row, so the result is the order's total; with no items it stays zero.
            report.payable = CursorUtils.getMoney(cursor, "total_amount_with_tax");
            // sum accumulates quantity * price_with_tax per line, while total accumulates quantity
            // * original_price_with_tax, the amounts before discount.
            sum = sum.add(CursorUtils.getMoney(cursor, "amount_with_tax_calculated").divideRounded6(roundSix));
            report.total = report.total.add(CursorUtils.getMoney(cursor, "original_amount_with_tax").divideRounded6(roundSix));
        }

        cursor.close();
        // Inner join with the partner table: when the order has no partner or no matching partner
        // row exists, no row comes back and showNetPrices is left untouched by this constructor.
        final Cursor partnerCursor = dbSession.getOpenDatabase().rawQuery("SELECT is_in_pdv  FROM tRA_Order i  JOIN tRA_SetSubj p ON i.partner_id = p.partner_id  WHERE i.order_id = ? ", selectionArgs);

        final boolean hasVat = partnerCursor.moveToFirst();
        if (hasVat) {
            report.showNetPrices = CursorUtils.getBoolean(partnerCursor, "is_in_pdv");
        }

        partnerCursor.close();
        // Example: if after scaling one line has original amount 20 and discounted amount 18,
        // total is 20, sum 18 and discount 2; a stored payable of 18.01 then gives a rounding
        // difference of 0.01.
        report.discount = report.total.subtract(sum).roundToCurrencyScale();
        report.roundingDifference = report.payable.subtract(sum).roundToSixDecimals();
    }

    /**
     * Appends the company OIB line (and optional MB line) to the report builder.
     * Adds a "SI" prefix to the OIB when the country is Slovenia, the VAT flag is set
     * and the OIB does not already contain it.
     *
     * @param sb       text builder to append to
     * @param isInPdv  whether the subject is in the VAT system (selects the report_tax_id2 label)
     */
    public static void writeCompanyHeader(final ReportBuilder sb, final boolean isInPdv) {
        String oib = ConfigStore.getString("company_oib");
        if (FiscalConfig.getCountry() == Country2.SLOVENIA
                && ConfigStore.getBoolean("company_vat")
                && !oib.contains("SI")) {
            // The contains check keeps a second prefix from being added when the stored OIB
            // already includes it.
            oib = "SI " + oib;
        }
        final StringBuilder taxIdLine = new StringBuilder();
        sb.printLine(taxIdLine.append(PantheonRAApplication.appContext.getString(isInPdv ? R.string.report_tax_id2 : R.string.report_tax_id)).append(": ").append(oib).toString());
        // The MB line is skipped only on null; an empty configured value still prints the label
        // followed by a space.
        if (ConfigStore.getString("company_mb") != null) {
            sb.printLine(PantheonRAApplication.appContext.getString(R.string.report_company_id) + " " + ConfigStore.getString("company_mb"));
        }
    }

    /**
     * Writes the non-fiscal notice in Croatia once the obvimex date has passed.
     *
     * @param sb the text builder to append to
     */
    public static void writeNonFiscalNotice(final ReportBuilder sb) {
        if (FiscalConfig.getCountry() == Country2.CROATIA) {
            final Date date = new Date();
            // Compared against the device clock on every call, so the same report prints with or
            // without the notice depending on when it is printed.
            if (obvimexDate.before(date)) {
                sb.printTrimmedWrapped(PantheonRAApplication.appContext.getString(R.string.report_non_fiscal_text));
                sb.addSingleLine();
            }
        }
    }

    /**
     * Narrow and medium layouts produce identical output, both using the line-by-line layout of
     * printOrderLines.
     */
    @Override
    public final void printNarrow(final ReportBuilder sb) {
        printOrderLines(sb);
    }

    @Override
    public final void printMedium(final ReportBuilder sb) {
        printOrderLines(sb);
    }

    /**
     * Wide layout: sets the builder's header instead of printing the title inline, prints company
     * lines, then joins partner and order details as two blocks before the item table, notes,
     * footer and closing notices.
     */
    @Override
    public final void printWide(final ReportBuilder text) {
        final StringBuilder stringBuilder;
        final String s = PantheonRAApplication.appContext.getString(R.string.report_order_header);
        // A blank resource leaves whatever header the builder already had unchanged.
        if (!FormatUtils.isBlank(s)) {
            text.header = s;
        }
        text.printLine(ConfigStore.getString("company_name"));
        text.printLine(companyAddress());

        // The bank account is printed only when configured and non-empty, a line printOrderLines
        // never prints.
        if (!TextUtils.isEmpty(ConfigStore.getString("company_bank_account"))) {
            text.printLine(ConfigStore.getString("company_bank_account"));
        }
        // The tax-ID label follows the order's is_in_pdv flag, not the company's own VAT setting.
        writeCompanyHeader(text, this.order.is_in_pdv);
        final CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
        text.printLine(companyUnit == null ? null : companyUnit.getAddressLine());
        text.printLine("");

        // Collects the partner block and the order-details block; its string form is printed as a
        // single line once both blocks are added.
        final MultiPurposeHolder multiPurposeHolder = new MultiPurposeHolder((byte) 0, 7);
        stringBuilder = new StringBuilder();
        if (this.order.partner_id != null) {
            final Partner partner = Partner.get(this.order.partner_id);
            // The block title depends on the company's R1/R2 setting, not on any partner property;
            // any other value gives the generic partner title.
            if (FiscalConfig.getCompanyR1R2() == ReliefCode.R1) {
                SoapPropertyHelper.appendResource(PantheonRAApplication.appContext, R.string.report_invoice_r1, stringBuilder, "\n");
            } else if (FiscalConfig.getCompanyR1R2() == ReliefCode.R2) {
                SoapPropertyHelper.appendResource(PantheonRAApplication.appContext, R.string.report_invoice_r2, stringBuilder, "\n");
            } else {
                SoapPropertyHelper.appendResource(PantheonRAApplication.appContext, R.string.report_partner2, stringBuilder, "\n");
            }

            final String name = partner.name;
            if (name != null) {
                stringBuilder.append(name);
                stringBuilder.append("\n");
            }
            if (partner.oib != null) {
                // The partner's tax-ID label follows the partner's is_vat flag and is separated
                // from the number by a space.
                SoapPropertyHelper.appendResource(PantheonRAApplication.appContext, partner.is_vat ? R.string.report_tax_id2 : R.string.report_tax_id, stringBuilder, " ");
                stringBuilder.append(partner.oib);
                stringBuilder.append("\n");
            }
            final String street = partner.street;
            if (street != null) {
                if (partner.street_num != null) {
                    stringBuilder.append(new StringBuilder().append(StringUtil.concatBuilder(street, " ").append(partner.street_num).toString()).append("\n").toString());
                } else {
                    stringBuilder.append(street).append("\n");
                }
            }
            final String town = partner.town;
            if (town != null) {
                if (partner.zip_code != null) {
                    final StringBuilder zipBuilder = new StringBuilder();
                    // Town is the last line of the block and gets no trailing newline; with a zip
                    // code the two are joined by a space.
                    stringBuilder.append(SoapPropertyHelper.appendJoined(zipBuilder, partner.zip_code, " ", town));
                } else {
                    stringBuilder.append(town);
                }
            }
        }
        // Added even when the order has no partner, in which case the block text is empty.
        multiPurposeHolder.addBlock(40, 5, stringBuilder.toString());
        final StringBuilder note = new StringBuilder();

        final PosDevice posDevice = FiscalConfig.getPosDevice();
        note.append(PantheonRAApplication.appContext.getString(R.string.report_invoice_number))
                .append(this.order.order_ref).append("\n")
                .append(PantheonRAApplication.appContext.getString(R.string.report_date))
                .append(FormatUtils.formatDisplayDateTime(this.order.order_uts)).append("\n");
        if (this.order.delivery_uts != null) {
            note.append(PantheonRAApplication.appContext.getString(R.string.report_delivery_date))
                    .append(FormatUtils.formatDisplayDate(this.order.delivery_uts)).append("\n");
        }
        if (this.order.payment_uts != null) {
            note.append(PantheonRAApplication.appContext.getString(R.string.report_payment_date))
                    .append(FormatUtils.formatDisplayDate(this.order.payment_uts)).append("\n");
        }

        if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town)) {
            note.append(PantheonRAApplication.appContext.getString(R.string.report_place)).append(companyUnit.town).append("\n");
        }
        SoapPropertyHelper.appendResource(PantheonRAApplication.appContext, R.string.report_device_number, note, ": ");
        // Shows '-' when no POS device is configured; the clerk line closes the block without a
        // newline.
        note.append(posDevice == null ? "-" : posDevice.device_number).append("\n")
                .append(PantheonRAApplication.appContext.getString(R.string.report_clerk)).append(": ").append(this.order.getClerkName());
        multiPurposeHolder.addBlock(35, 0, note.toString());
        text.printLine(multiPurposeHolder.toString());
        text.printLine("");

        // Prints the item table using the totals computed in the constructor.
        report.printByWidth(text);
        text.printLine("");
        if (FiscalConfig.isCommissionSales()) {
            text.printLine(PantheonRAApplication.appContext.getString(R.string.report_special_process));
        }
        // Orders outside the VAT system get the not-taxable notice.
        if (!this.order.is_in_pdv) {
            text.printLine(PantheonRAApplication.appContext.getString(R.string.report_not_taxable));
        }
        final Number number = this.order.total_amount_fee;
        // The return-fee row appears only for a non-null fee that FormatUtils.isZero does not
        // treat as zero.
        if (number != null && !FormatUtils.isZero(number.doubleValue())) {
            final String feeLabel = PantheonRAApplication.appContext.getString(R.string.report_return_fee);
            text.printTrimmed(ReportBuilder.formatAmountRow(feeLabel, this.order.total_amount_fee, 10));
        }
        text.printLine("");
        if (this.order.order_num != null) {
            text.printLine(PantheonRAApplication.appContext.getString(R.string.report_order_number) + this.order.order_num);
        }

        // The order note is framed by separator lines and printed only when not blank.
        if (!FormatUtils.isBlank(this.order.note)) {
            text.addSingleLine();
            text.printLine(this.order.note);
            text.addSingleLine();
        }
        // The configured footer is handed to the builder rather than printed inline, and only when
        // not blank.
        final String footer = ConfigStore.getString("printer_bill_footer");
        if (!FormatUtils.isBlank(footer)) {
            text.footer = footer;
        }
        text.addSingleLine();
        writeNonFiscalNotice(text);
        text.printTrimmedWrapped(PantheonRAApplication.appContext.getString(R.string.report_copiright_notice));
    }

    /**
     * Builds a file name from order_ref, replacing slashes and backslashes with underscores so it
     * stays one path segment, e.g. order_ref 5/A gives ord_5_A; any exception, such as one from a
     * null order_ref, falls back to plain 'ord'.
     */
    public final String getFilename() {
        try {
            return "ord_" + this.order.order_ref.replace("/", "_").replace("\\", "_");
        } catch (Exception ignored) {
        }
        return "ord";
    }

    /**
     * Line-by-line layout for narrow and medium widths: wrapped title, company header, order
     * number from getOrderNumber, dates, place and clerk, then partner lines through printChunks,
     * the item table and closing notices; unlike printWide it prints no bank account, order_num
     * line, order note or footer.
     */
    public final void printOrderLines(final ReportBuilder sb) {
        final String s = PantheonRAApplication.appContext.getString(R.string.report_order_header);
        if (!FormatUtils.isBlank(s)) {
            sb.printTrimmedWrapped(s);
        }
        sb.printLine(ConfigStore.getString("company_name"));
        sb.printLine(companyAddress());
        writeCompanyHeader(sb, this.order.is_in_pdv);
        final CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
        sb.printLine(companyUnit == null ? null : companyUnit.getAddressLine());
        sb.printLine("");
        sb.printLine(PantheonRAApplication.appContext.getString(R.string.report_order_number) + this.order.getOrderNumber().toString());
        sb.printLine(PantheonRAApplication.appContext.getString(R.string.report_date) + FormatUtils.formatDisplayDateTime(this.order.order_uts));
        if (this.order.delivery_uts != null) {
            sb.printLine(PantheonRAApplication.appContext.getString(R.string.report_delivery_date) + FormatUtils.formatDisplayDate(this.order.delivery_uts));
        }
        if (this.order.payment_uts != null) {
            sb.printLine(PantheonRAApplication.appContext.getString(R.string.report_payment_date) + FormatUtils.formatDisplayDate(this.order.payment_uts));
        }
        if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town)) {
            StringUtils.appendAndPrint(new StringBuilder().append(PantheonRAApplication.appContext.getString(R.string.report_place)), companyUnit.town, sb);
        }
        // The clerk label is joined with ':' and no space, unlike the ': ' used in the wide
        // layout.
        sb.printLine(PantheonRAApplication.appContext.getString(R.string.report_clerk) + ":" + this.order.getClerkName());

        // The partner block is preceded by a blank line and printed only when the order has a
        // partner.
        if (this.order.partner_id != null) {
            sb.printLine("");
            final Partner partner = Partner.get(this.order.partner_id);
            if (FiscalConfig.getCompanyR1R2() == ReliefCode.R1) {
                sb.printLine(PantheonRAApplication.appContext.getString(R.string.report_invoice_r1));
            } else if (FiscalConfig.getCompanyR1R2() == ReliefCode.R2) {
                sb.printLine(PantheonRAApplication.appContext.getString(R.string.report_invoice_r2));
            } else {
                sb.printLine(PantheonRAApplication.appContext.getString(R.string.report_partner2));
            }

            final String name = partner.name;
            if (name != null) {
                sb.printChunks(name);
            }
            if (partner.oib != null) {
                final StringBuilder note = new StringBuilder();
                SoapPropertyHelper.appendResource(PantheonRAApplication.appContext, partner.is_vat ? R.string.report_tax_id2 : R.string.report_tax_id, note, " ");
                // Prints the tax-ID label, a space and the partner's OIB as one line.
                StringUtils.appendAndPrint(note, partner.oib, sb);
            }
            final String streetName = partner.street;
            if (streetName != null) {
                if (partner.street_num != null) {
                    final StringBuilder streetBuilder = new StringBuilder();
                    sb.printChunks(streetBuilder.append(StringUtil.concatBuilder(streetName, " ").append(partner.street_num).toString()).toString());
                } else {
                    sb.printChunks(streetName);
                }
            }
            final String town = partner.town;
            if (town != null) {
                if (partner.zip_code != null) {
                    final StringBuilder zipBuilder = new StringBuilder();
                    sb.printChunks(SoapPropertyHelper.appendJoined(zipBuilder, partner.zip_code, " ", town));
                } else {
                    sb.printChunks(town);
                }
            }
        }
        sb.printLine("");
        report.printByWidth(sb);
        sb.printLine("");
        if (FiscalConfig.isCommissionSales()) {
            sb.printLine(PantheonRAApplication.appContext.getString(R.string.report_special_process));
        }

        if (!this.order.is_in_pdv) {
            sb.printLine(PantheonRAApplication.appContext.getString(R.string.report_not_taxable));
        }
        sb.printLine("");
        final Number number = this.order.total_amount_fee;
        if (number != null && !FormatUtils.isZero(number.doubleValue())) {
            final String feeLabel = PantheonRAApplication.appContext.getString(R.string.report_return_fee);
            sb.printTrimmed(ReportBuilder.formatAmountRow(feeLabel, this.order.total_amount_fee, 10));
        }
        sb.addSingleLine();
        writeNonFiscalNotice(sb);
        sb.printTrimmedWrapped(PantheonRAApplication.appContext.getString(R.string.report_copiright_notice));
    }
}
