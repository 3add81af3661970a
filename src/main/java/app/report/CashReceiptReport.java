/*
 * Builds a cash receipt for one invoice and lays it out for printing. The constructor loads the
 * invoice, turns its item rows into LineItem rows and totals on a TaxReportPrinter, and creates
 * the payment section, so both are ready before any print method runs. printWide puts the partner
 * block and the receipt details side by side. printNarrow and printMedium both fall back to
 * printCompact, which prints the same data one field per line. print first copies the rendered
 * text into the shared preview buffer and then hands the builder to PrinterDriver. Either layout
 * shows an error in place of the payment, note and footer part when the invoice has no payment
 * types.
 */
package app.report;

import app.holder.ErrorReporter;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.emoji2.text.PrinterDriver;
import androidx.room.MultiPurposeHolder;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.PaymentMethod3;
import app.fiscal2.MoneyAmount;
import app.print2.PdfException;
import app.solver.StringUtil;
import app.util.FormatUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;

import util.SoapPropertyHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import app.text.StringUtils;

import report.BaseReportPrinter;
import report.CashDepositReport;
import report.LineFormatter;
import report.Printer2;
import report.ReportBuilder;
import report.TaxReportPrinter;

import si.a1.blagajna.R;

public final class CashReceiptReport extends BaseReportPrinter implements Printer2 {
    /**
     * Fixed instant checked against the current time in writeNonFiscalNotice; once now is past it,
     * Croatian receipts carry the non-fiscal notice.
     */
    public static final Date fiscalDate;

    static {
        fiscalDate = new Date(1546297200080L);
    }

    public final Invoice invoice;
    public final TaxReportPrinter report;
    public final CashDepositReport paymentSection;

    /**
     * Invoice.get must return a row, because its type is read straight away. A wrong document type
     * only shows an error, and the report is still built.
     */
    public CashReceiptReport(Long invoiceId) {
        this.invoice = Invoice.get(invoiceId);
        if (this.invoice.invoice_type != DocumentType2.CASH_RECEIPT) {
            ErrorReporter.showError(R.string.error_invoice_invalid_type);
        }

        this.report = new TaxReportPrinter(1);
        DecimalFormat taxAmountFormat = new DecimalFormat("#0.0#");
        this.report.rows = new ArrayList();

        this.report.totalTax = MoneyAmount.ZERO;
        MoneyAmount totalAmount = MoneyAmount.ZERO;
        this.report.totalBase = MoneyAmount.ZERO;

        // The same single bound parameter, the invoice id, serves both queries below.
        String[] subParam = {Long.toString(invoiceId)};

        MoneyAmount m16m;
        DbSession s;
        {
            CursorUtils.initQueryContext();
            // Products computed in SQL (quantity times a price) are divided by this value with
            // divideRounded6 before they are summed.
            m16m = MoneyAmount.ONE_MILLION;
            s = DbSession.getInstance();
            // One row per invoice item. Invoice-level columns such as total_amount_with_tax repeat
            // on every row.
            Cursor c = s.getOpenDatabase().rawQuery("SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax,        ii.total_price_with_tax amount_with_tax,        ii.quantity * ii.price_with_tax amount_with_tax_calculated,        ii.quantity * ii.original_price_with_tax original_amount_with_tax,        ii.discount_factor,        ii.measure_ref, \t\t  i.discount_factor as invoice_discount_factor, \t\t  ii.tax_factor,\t\t  ii.original_price,\t\t  ii.price,\t\t  ii.acNote,\t\t  ii.quantity * ii.price amount, \t\t  i.total_amount_with_tax total_amount_with_tax   FROM tRA_Move i   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id WHERE i.invoice_id=? ", subParam);

            // With no item rows the rows list stays empty and all three totals stay zero.
            for (boolean moveToFirst = c.moveToFirst(); moveToFirst; moveToFirst = c.moveToNext()) {
                // Only the name, quantity and tax-inclusive line amount are kept on the row
                // object.
                LineItem lineItem = new LineItem();
                String prName = c.getString(c.getColumnIndex("product_name"));
                lineItem.productName = prName;

                String mRefName = c.getString(c.getColumnIndex("measure_ref"));

                MoneyAmount quantity = CursorUtils.readMoney(c, "quantity");
                lineItem.quantity = quantity;

                MoneyAmount originalPriceWithTax = CursorUtils.readMoney(c, "original_price_with_tax");
                MoneyAmount priceWithTax = CursorUtils.readMoney(c, "price_with_tax");
                MoneyAmount lineAmountWithTax = CursorUtils.readMoney(c, "amount_with_tax");
                lineItem.amountWithTax = lineAmountWithTax;

                MoneyAmount originalLineDiscount = CursorUtils.readMoney(c, "discount_factor");
                MoneyAmount invoiceDiscountFactor = CursorUtils.readMoney(c, "invoice_discount_factor");

                String taxFactorStr = c.getString(c.getColumnIndex("tax_factor"));

                MoneyAmount originalPrice = CursorUtils.readMoney(c, "original_price");
                MoneyAmount price = CursorUtils.readMoney(c, "price");
                MoneyAmount amount = CursorUtils.readMoney(c, "amount").divideRounded6(m16m);
                String receiptTaxNote = c.getString(c.getColumnIndex("acNote"));
                this.report.rows.add(lineItem);
                // Overwritten on every row, but the value comes from the invoice, so after the
                // loop it holds the invoice's stored total.
                this.report.totalTax = CursorUtils.readMoney(c, "total_amount_with_tax");
                // Running sum of quantity times discounted price with tax, over all items.
                totalAmount = totalAmount.add(CursorUtils.readMoney(c, "amount_with_tax_calculated").divideRounded6(m16m));
                // Running sum of quantity times original price with tax, before discounts.
                this.report.totalBase = this.report.totalBase.add(CursorUtils.readMoney(c, "original_amount_with_tax").divideRounded6(m16m));
            }
            c.close();

        }
        // Stays false when the query finds no partner row, for example an invoice with no partner.
        boolean inPdvCompany0 = false;

        Cursor cShi = s.getOpenDatabase().rawQuery("SELECT is_in_pdv" +
                "  FROM tRA_Move i" +
                "  JOIN tRA_SetSubj p ON i.partner_id = p.partner_id" +
                "  WHERE i.invoice_id = ? ", subParam);

        {
            if (cShi.moveToFirst()) {
                inPdvCompany0 = CursorUtils.readBooleanColumn(cShi, "is_in_pdv");
            }

            cShi.close();
        }

        // totalBase ends up as original total minus discounted total. Original 10.00 and
        // discounted 9.00 give 1.00, rounded to currency scale.
        this.report.totalBase = this.report.totalBase.subtract(totalAmount).roundToCurrencyScale();
        // totalTax ends up as the stored invoice total minus the recomputed line sum. A stored
        // 9.00 against a sum of 9.00 gives 0, rounded to six decimals.
        this.report.totalTax = this.report.totalTax.subtract(totalAmount).roundToSixDecimals();

        // Built here from the loaded invoice so both layouts can print it after the payment lines.
        this.paymentSection = new CashDepositReport(this.invoice, 2);


    }


    /**
     * Prints the company tax id from config, labelled by the VAT flag passed in. In Slovenia with
     * company VAT on, an id such as 12345678 becomes "SI 12345678" unless it already contains
     * "SI". Because of short-circuiting, company_oib is dereferenced only when that country and
     * VAT test pass.
     */
    public static void writeTaxId(ReportBuilder sb, boolean inPdvCompany) {
        String taxId;
        Date date = FiscalConfig.croatiaDeadline;
        taxId = ConfigStore.getString("company_oib");
        if (FiscalConfig.getCountry() == Country2.SLOVENIA && ConfigStore.getBoolean("company_vat") && !taxId.contains("SI")) {
            taxId = "SI " + taxId;
        }

        sb.printLine(PantheonRAApplication.appContext.getString(inPdvCompany ? R.string.report_tax_id2 : R.string.report_tax_id) + ": " + taxId);
    }

    /**
     * Prints nothing outside Croatia or before fiscalDate. Otherwise it prints the wrapped notice
     * followed by a single separator line.
     */
    public static void writeNonFiscalNotice(ReportBuilder rpt) {
        if (FiscalConfig.getCountry() == Country2.CROATIA) {
            Date fiscalizedAt = new Date();
            if (fiscalDate.before(fiscalizedAt)) {
                rpt.printTrimmedWrapped(PantheonRAApplication.appContext.getString(R.string.report_non_fiscal_text));
                rpt.addSingleLine();
            }
        }
    }

    /**
     * Narrow and medium widths share the compact one-field-per-line layout; only printWide uses
     * side-by-side blocks.
     */
    @Override
    public final void printNarrow(ReportBuilder rpt) {
        printCompact(rpt);
    }

    @Override
    public final void printMedium(ReportBuilder reportBuilder) {
        printCompact(reportBuilder);
    }

    /**
     * The preview buffer is filled before the driver prints, so it holds the same text as the
     * printout.
     */
    @Override
    public final void print(ReportBuilder rpt) throws PdfException {
        preparePreview(rpt);
        new PrinterDriver(12)
                .print(rpt, 2);

    }


    /**
     * Wide layout: company header, two side-by-side blocks (partner, receipt details), item table,
     * payments, then closing texts.
     */
    @Override
    public final void printWide(ReportBuilder reportBuilder) {
        Date date = FiscalConfig.croatiaDeadline;

        String billHeader1 = ConfigStore.getString("printer_bill_header");
        if (!FormatUtils.isBlank(billHeader1)) {
            // Stored as the builder's header rather than printed inline, unlike printCompact.
            reportBuilder.header = billHeader1;
        }
        reportBuilder.printLine(ConfigStore.getString("company_name"));
        reportBuilder.printLine(companyAddress());
        // The bank account is printed only when some payment type uses the ACCOUNT method and an
        // account is configured.
        if (this.hasAccountPayment() && !TextUtils.isEmpty(ConfigStore.getString("company_bank_account"))) {
            reportBuilder.printLine(ConfigStore.getString("company_bank_account"));
        }

        CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
        reportBuilder.printLine(companyUnit == null ? null : companyUnit.description);
        reportBuilder.printLine(companyUnit != null ? companyUnit.getAddressLine() : null);
        writeTaxId(reportBuilder, this.invoice.is_in_pdv);
        reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.report_company_unit_ref) + (companyUnit == null ? " - " : companyUnit.company_unit_ref));

        reportBuilder.printLine("");

        // The partner and receipt-detail texts are added as two blocks and rendered together into
        // one printed string.
        MultiPurposeHolder lineFormater = new MultiPurposeHolder((byte) 0, 7);
        StringBuilder partnerInfo = new StringBuilder();
        // Without a partner the partner block is added with empty text.
        Long twoColumn3 = this.invoice.partner_id;
        if (twoColumn3 != null) {
            Partner partner = Partner.get(twoColumn3);
            SoapPropertyHelper.appendLabel(PantheonRAApplication.appContext, R.string.report_partner2, partnerInfo, "\n");

            if (partner.name != null) {
                partnerInfo.append(partner.name);
                partnerInfo.append("\n");
            }
            // The label follows the partner's own VAT flag, not the company's.
            if (partner.oib != null) {
                int taxNumberLabel = partner.is_vat ? R.string.report_tax_id2 : R.string.report_tax_id;
                SoapPropertyHelper.appendLabel(PantheonRAApplication.appContext, taxNumberLabel, partnerInfo, " ");
                partnerInfo.append(partner.oib);
                partnerInfo.append("\n");
            }

            if (partner.street != null) {
                if (partner.street_num != null) {
                    // Street and number are joined by a space, as in "Main 5"; without a number
                    // only the street is used.
                    partnerInfo.append(StringUtil.concatWithSeparator(partner.street, " ")
                            .append(partner.street_num)
                            .toString());
                } else {
                    partnerInfo.append(partner.street);
                }
                partnerInfo.append("\n");
            }
            if (partner.town != null) {
                // Town is the last partner line, so no newline follows; the zip goes in front when
                // present.
                partnerInfo.append(partner.zip_code != null ? SoapPropertyHelper.appendZipAndTown(new StringBuilder(), partner.zip_code, " ", partner.town) : partner.town);


            }
        }

        lineFormater.addBlock(40, 5, partnerInfo.toString());
        StringBuilder companyInfo = new StringBuilder();
        PosDevice device = FiscalConfig.getPosDevice();
        companyInfo.append(PantheonRAApplication.appContext.getString(R.string.report_cash_receipt_number))
                .append(this.invoice.invoice_ref)
                .append("\n");

        if(this.invoice.order_number != null) {
            companyInfo.append(PantheonRAApplication.appContext.getString(R.string.report_order_number))
                    .append(this.invoice.order_number)
                    .append("\n");
        }

        companyInfo.append(PantheonRAApplication.appContext.getString(R.string.report_date))
                .append(FormatUtils.formatDisplayDateTime(this.invoice.invoice_uts))
                .append("\n");
        // Delivery and payment dates appear only for invoices with a partner. printCompact also
        // requires an account payment.
        if (this.invoice.partner_id != null) {
            Date deliveryDate = this.invoice.delivery_uts;
            if(deliveryDate != null) {
                companyInfo.append(PantheonRAApplication.appContext.getString(R.string.report_delivery_date))
                        .append(FormatUtils.formatDisplayDate(deliveryDate))
                        .append("\n");
            }
            Date paymentDate = this.invoice.payment_uts;
            if(paymentDate != null) {
                companyInfo.append(PantheonRAApplication.appContext.getString(R.string.report_payment_date))
                        .append(FormatUtils.formatDisplayDate(paymentDate))
                        .append("\n");
            }
        }
        if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town)) {
            companyInfo.append(PantheonRAApplication.appContext.getString(R.string.report_place))
                    .append(companyUnit.town)
                    .append("\n");
        }
        SoapPropertyHelper.appendLabel(PantheonRAApplication.appContext, R.string.report_device_number, companyInfo, ": ");
        // A missing POS device prints as "-".
        companyInfo.append(device == null ? "-" : (Object) device.device_number)
                .append("\n");
        SoapPropertyHelper.appendLabel(PantheonRAApplication.appContext, R.string.report_operator, companyInfo, ": ");
        // User.get must return a user for the invoice's user_id, since its name is read directly.
        companyInfo.append(User.get(this.invoice.user_id).getUserName());

        lineFormater.addBlock(35, 0, companyInfo.toString());
        reportBuilder.printLine(lineFormater.toString());
        reportBuilder.printLine("");
        // Prints the item table built in the constructor.
        this.report.printByWidth(reportBuilder);

        reportBuilder.printLine("");
        // With no payment types everything up to the return is skipped and only the error below is
        // shown.
        if (this.invoice.getPaymentTypes().size() != 0) {
            reportBuilder.printLine(
                    PantheonRAApplication.appContext.getString(R.string.report_payment_method));
            reportBuilder.addSingleLine();
            FormatUtils.formatMoney(this.invoice.total_amount_with_tax);
            String formattedRems = FormatUtils.formatMoney(this.invoice.paid_amount);

            // The second column starts at width minus amount length minus one. Width 48 and
            // "12,50" (5 chars) give column 42, so the amount ends one character before the edge.
            LineFormatter formatter = new LineFormatter(reportBuilder,
                    new Integer[]
            {Integer.valueOf(0), Integer.valueOf((reportBuilder.width - formattedRems.length()) - 1)});
            formatter.configure(0, 1);
            // Croatia shows one line with a method: the single type's payment_method, or OTHER
            // when there are several. Elsewhere, a single type on an uncanceled invoice shows its
            // name with the paid total; otherwise each type is listed with its own amount.
            if (FiscalConfig.getCountry() == Country2.CROATIA) {
                if (this.invoice.getPaymentTypes().size() == 1) {
                    formatter.addValues(PaymentType.get(this.invoice.getPaymentTypes().get(0).payment_type_id).payment_method,
                            formattedRems);
                } else {
                    formatter.addValues(PaymentMethod3.OTHER.toString(), formattedRems);
                }
            } else if (this.invoice.getPaymentTypes().size() == 1 && !this.invoice.is_canceled) {
                formatter.addValues(this.invoice.getPaymentTypes().get(0).payment_type_name.trim(),
                        formattedRems);
            } else {
                for (InvoicePaymentType it : this.invoice.getPaymentTypes()) {
                    String paymentTypeLabel = it.payment_type_name.trim();
                    MoneyAmount paidAmount = it.amount;
                    formatter.addValues(paymentTypeLabel, FormatUtils.formatMoney(paidAmount));
                }
            }
            reportBuilder.printLine("");
            this.paymentSection.printByWidth(reportBuilder);
            reportBuilder.printLine("");
            if (!FormatUtils.isBlank(this.invoice.note)) {
                reportBuilder.addSingleLine();
                reportBuilder.printLine(this.invoice.note);
                reportBuilder.addSingleLine();
            }
            this.printPrintTexts(reportBuilder);
            String billFooter = ConfigStore.getString("printer_bill_footer");
            if (!FormatUtils.isBlank(billFooter)) {
                // Stored as the builder's footer, whereas printCompact prints the footer inline.
                reportBuilder.footer = billFooter;
            }
            reportBuilder.addSingleLine();
            writeNonFiscalNotice(reportBuilder);
            reportBuilder.printTrimmedWrapped(PantheonRAApplication.appContext.getString(R.string.report_copiright_notice));
            return;
        }
        ErrorReporter.showError(R.string.error_invoice_missing_payment_type);
    }

    @Override
    public final String getFilename() {
        // Slashes and backslashes become underscores, so "A/7" gives "internal_A_7". Any
        // exception, such as a null invoice_ref, falls back to "internal".
        try {
            return "internal_" + this.invoice.invoice_ref.replace("/", "_").replace("\\", "_");
        } catch (Exception e) {
            return "internal";
        }
    }

    /**
     * Prints configured texts whose invoice types include this invoice's type and whose payment
     * types cover one of the invoice's payment types. Texts marked show-as-note are never printed
     * here.
     */
    public final void printPrintTexts(ReportBuilder report) {
        Invoice invoice = this.invoice;
        ArrayList<PrintText> printTexts = PrintText.query();
        Iterator<PrintText> it = printTexts.iterator();
        while (it.hasNext()) {
            PrintText printText = it.next();
            try {
                if (false) {
                    throw new AppException();
                }
                if (printText.getInvoiceTypes().contains(invoice.invoice_type)) {
                    ArrayList<InvoicePaymentType> invoicePaymentTypes = invoice.getPaymentTypes();
                    ArrayList<PaymentType> paymentTypes = printText.getPaymentTypes();
                    Iterator<InvoicePaymentType> iterator = invoicePaymentTypes.iterator();

                    // Only the first invoice payment type covered by the print text decides
                    while (iterator.hasNext()) {

                        InvoicePaymentType invoicePaymentType = iterator.next();
                        Long paymentTypeId = invoicePaymentType.payment_type_id;

                        if (paymentTypes.contains(PaymentType.get(paymentTypeId))) {
                            boolean isCancelled = invoice.is_canceled;
                            byte printTextType = printText.getCanceled();
                            // Canceled mode 1 prints only for canceled invoices, 2 only for
                            // uncanceled ones, and 3 always.
                            if ((printTextType == 1 && isCancelled || printTextType == 2 && !isCancelled || printTextType == 3)
                                    && !printText.getShowAsNote()) {
                                report.printLine(printText.text);
                            }
                            // Stops at the first matching payment type even when the text was not
                            // printed, so each text is printed at most once.
                            break;

                        }
                    }
                }
            } catch (AppException e) {
                // A failing text is logged and the loop moves on to the next one.
                Log.error("ReportCompleteCashReceipt", "error parsing data from printtext");
            }
        }

    }

    /**
     * True as soon as any invoice payment type maps to the ACCOUNT method; an empty list gives
     * false. Each call looks up the payment types again.
     */
    public final boolean hasAccountPayment()  {
        ArrayList<InvoicePaymentType> paymentTypes = this.invoice.getPaymentTypes();
        Iterator ittP = paymentTypes.iterator();
        while (ittP.hasNext()) {
            InvoicePaymentType paymentTypeRow = (InvoicePaymentType)ittP.next();
            PaymentType paymentType = PaymentType.get(paymentTypeRow.payment_type_id);
            if (paymentType.payment_method == PaymentMethod3.ACCOUNT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compact layout prints every field on its own wrapped line, in an order close to printWide's.
     */
    public final void printCompact(final ReportBuilder reportBuilder) {
        Date date = FiscalConfig.croatiaDeadline;
        final String header = ConfigStore.getString("printer_bill_header");
        if (!FormatUtils.isBlank(header)) {
            reportBuilder.printTrimmedWrapped(header);
            reportBuilder.printLine("");
        }
        reportBuilder.printTrimmedWrapped(PantheonRAApplication.appContext.getString(R.string.title_cash_receipt).toUpperCase());
        reportBuilder.printLine("");
        reportBuilder.printLine(ConfigStore.getString("company_name"));
        reportBuilder.printLine(companyAddress());

        if (this.hasAccountPayment() && !TextUtils.isEmpty(ConfigStore.getString("company_bank_account"))) {
            reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.report_bank_account_abbreviation) + ": " + ConfigStore.getString("company_bank_account"));
        }

        // Only a null value skips this line; an empty company_mb still prints the label.
        if (ConfigStore.getString("company_mb") != null) {
            reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.report_company_id) + " " + ConfigStore.getString("company_mb"));
        }
        final CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
        reportBuilder.printLine((companyUnit == null) ? null : companyUnit.description);
        reportBuilder.printLine((companyUnit == null) ? null : companyUnit.getAddressLine());
        writeTaxId(reportBuilder, this.invoice.is_in_pdv);
        reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.report_company_unit_ref) + ((companyUnit == null) ? " - " : companyUnit.company_unit_ref));
        reportBuilder.printLine("");
        reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.report_cash_receipt_number) + this.invoice.invoice_ref);
        reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.report_date) + FormatUtils.formatDisplayDateTime(this.invoice.invoice_uts));

        if (this.invoice.order_number != null) {
            StringUtils.appendAndPrint(new StringBuilder().append(PantheonRAApplication.appContext.getString(R.string.report_order_number)),
                    this.invoice.order_number, reportBuilder);
        }

        // Dates need both a partner and an account payment here, which is stricter than in
        // printWide.
        if (this.invoice.partner_id != null && this.hasAccountPayment()) {
            if (this.invoice.delivery_uts != null) {
                reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.report_delivery_date) 
                        + FormatUtils.formatDisplayDate(this.invoice.delivery_uts));
            }
            if (this.invoice.payment_uts != null) {
                reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.report_payment_date)
                        + FormatUtils.formatDisplayDate(this.invoice.payment_uts));
            }
        }
        if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town)) {
            StringUtils.appendAndPrint(new StringBuilder().append(PantheonRAApplication.appContext.getString(R.string.report_place)),
                    companyUnit.town, reportBuilder);
        }

        final String posUser = User.get(this.invoice.user_id).getUserName();
        final PosDevice posDevice = FiscalConfig.getPosDevice();

        // posDevice and posUser
        final LineFormatter verFormatter = new LineFormatter(reportBuilder, new Integer[]{0, reportBuilder.width - (PantheonRAApplication.appContext.getString(R.string.report_operator) + ":" + posUser).length()});
        verFormatter.configure(0, 1);
        final StringBuilder deviceSb = new StringBuilder();
        SoapPropertyHelper.appendLabel(PantheonRAApplication.appContext, R.string.report_device_number, deviceSb, " ");
        deviceSb.append((posDevice == null) ? "-" : (Object) posDevice.device_number);
        verFormatter.addValues(deviceSb.toString(),
                PantheonRAApplication.appContext.getString(R.string.report_operator) + ":" + posUser);



        // The partner block is printed only when the invoice has a partner, each field through
        // printChunks.
        if (this.invoice.partner_id != null) {
            reportBuilder.printLine("");
            final Partner p = Partner.get(this.invoice.partner_id);
            reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.report_partner2));
            if (p.name != null) {
                reportBuilder.printChunks(p.name);
            }

            if (p.oib != null) {
                StringBuilder line = new StringBuilder();
                int taxNumberLabel = p.is_vat ? R.string.report_tax_id2 : R.string.report_tax_id;
                SoapPropertyHelper.appendLabel(PantheonRAApplication.appContext, taxNumberLabel, line, " ");
                StringUtils.appendAndPrint(line, p.oib, reportBuilder);
            }

            if (p.street != null) {
                String street = p.street;
                if (p.street_num != null) {
                    reportBuilder.printChunks(
                            StringUtil.concatWithSeparator(street, " ").append(p.street_num).toString()
                    );
                } else {
                    reportBuilder.printChunks(
                            p.street
                    );
                }
            }
            if (p.town != null) {
                reportBuilder.printChunks(
                        p.zip_code != null
                                ? SoapPropertyHelper.appendZipAndTown(new StringBuilder(), p.zip_code, " ", p.town)
                                : p.town
                );

            }
            // A transaction reference is printed only for account payments to a partner.
            if (this.hasAccountPayment()) {
                final StringBuilder transactionId = new StringBuilder("00 ");
                if (this.invoice.partner_id != null) {
                    // Drops the first character of the partner code, so the code must be non-null
                    // and non-empty.
                    transactionId.append(p.code.substring(1));
                    transactionId.append("-");
                }
                // Zero-padded to at least five digits with US locale, so 42 becomes "00042";
                // longer numbers are kept whole.
                transactionId.append(String.format(Locale.US, "%05d", this.invoice.invoice_num));
                final Calendar cal = Calendar.getInstance();
                cal.setTime(this.invoice.invoice_uts);
                // The year is appended with no separator. Code "P123" and number 42
                // give "00 123-00042" followed by the year.
                transactionId.append(cal.get(Calendar.YEAR));
                reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.report_transaction_id)
                        + transactionId.toString());
            }
        }


        reportBuilder.printLine("");
        this.report.printByWidth(reportBuilder);

        reportBuilder.printLine("");
        if (this.invoice.getPaymentTypes().size() != 0) {
            reportBuilder.printLine(PantheonRAApplication.appContext.getString(R.string.report_payment_method));

            reportBuilder.addSingleLine();
            FormatUtils.formatMoney(this.invoice.total_amount_with_tax);
            final String formattedRems = FormatUtils.formatMoney(this.invoice.paid_amount);
            // Same right-aligned amount column as in printWide.
            final LineFormatter paymentFormatter = new LineFormatter(reportBuilder, new Integer[]{0, reportBuilder.width - formattedRems.length() - 1});
            paymentFormatter.configure(0, 1);

            if (FiscalConfig.getCountry() == Country2.CROATIA) {
                if (this.invoice.getPaymentTypes().size() == 1) {
                    final PaymentType pt = PaymentType.get(this.invoice.getPaymentTypes().get(0).payment_type_id);
                    paymentFormatter.addValues(pt.payment_method, formattedRems);
                } else {
                    paymentFormatter.addValues(PaymentMethod3.OTHER.toString(), formattedRems);
                }
            } else if (this.invoice.getPaymentTypes().size() != 1 || this.invoice.is_canceled) {
                for (final InvoicePaymentType pt2 : this.invoice.getPaymentTypes()) {
                    paymentFormatter.addValues(pt2.payment_type_name.trim(), FormatUtils.formatMoney(pt2.amount));
                }
            } else {
                paymentFormatter.addValues(this.invoice.getPaymentTypes().get(0).payment_type_name.trim(), formattedRems);
            }

            reportBuilder.printLine("");
            this.paymentSection.printByWidth(reportBuilder);
            reportBuilder.printLine("");

            if (!FormatUtils.isBlank(this.invoice.note)) {
                reportBuilder.addSingleLine();
                reportBuilder.printLine(this.invoice.note);
                reportBuilder.addSingleLine();
            }
            this.printPrintTexts(reportBuilder);
            final String footer = ConfigStore.getString("printer_bill_footer");
            if (!FormatUtils.isBlank(footer)) {
                // A blank line separates the footer from the texts above it before it is wrapped.
                reportBuilder.printLine("");
                reportBuilder.printTrimmedWrapped(footer);
            }
            reportBuilder.addSingleLine();
            writeNonFiscalNotice(reportBuilder);
            reportBuilder.printTrimmedWrapped(PantheonRAApplication.appContext.getString(R.string.report_copiright_notice));
            return;
        }
        ErrorReporter.showError(R.string.error_invoice_missing_payment_type);
    }

    // Keeps a copy of the rendered report text in the shared buffer
    @Override
    public final void preparePreview(ReportBuilder rpt) {
        // The builder logs its buffer first. The static buffer is then cleared so it holds only
        // this report's text, and it is shared by every printer instance.
        rpt.logBuffer();
        BaseReportPrinter.buffer.setLength(0);
        String text = rpt.buffer.toString();
        BaseReportPrinter.buffer.append(text);

    }
}
