/*
 * Renders one stored invoice or VKR document as printable text, in a wide two-column layout and a
 * compact single-column layout, with country-specific content for Slovenia, Croatia, Montenegro
 * and Kosovo. The constructor does the database reading up front: it checks the document type and
 * language, loads the item lines and their totals into an InvoiceReport2, and loads per-tax totals
 * into a TaxSummarySection. printWide and printCompact then build the header (company, buyer,
 * numbers, dates), hand the item and tax tables to those two sections, and print payments, fiscal
 * codes, configured texts and footer. For Slovenia and Montenegro they also set QR payloads on the
 * builder. The printing flag, set through printInternal, controls whether printing marks the
 * invoice as printed and shows copy details.
 */
package report;

import app.holder.ErrorReporter;
import app.logic.BusinessHelper;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.crypto.XmlUtil;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.FiscalDevice;
import app.enums.PaymentMethod3;
import app.enums.ReliefCode;
import app.enums.TaxType;
import app.fiscal2.CloudJsonException;
import app.fiscal2.FiscalManager;
import app.print2.PdfException;
import util.SoapPropertyHelper;
import app.solver.StringUtil;
import app.text.StringUtils;
import app.util.FormatUtils;
import app.fiscal2.MoneyAmount;

import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceCopy;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;

import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import si.a1.blagajna.R;

/**
 * A printer for one invoice. Each layout entry point reads the state that the constructor
 * prepared, so an instance prints one fixed snapshot of the invoice and its item and tax rows as
 * they were when it was created.
 */
public final class ReportCompleteInvoice extends BaseReportPrinter implements Printer2 {
    /**
     * The invoice loaded by id in the constructor; every layout method reads header, payment and
     * fiscal data from it.
     */
    public final Invoice invoice;
    /**
     * When true, a layout run calls setSuccessfullyPrinted and reads the printed copy for the copy
     * title and copy number. When false, both are skipped. printInternal sets it for one run and
     * then puts it back to true.
     */
    public boolean printing;
    /**
     * Item lines and money totals read in the constructor; printWide and printCompact print it
     * through its own printByWidth.
     */
    public final InvoiceReport2 summary;
    /**
     * Per-tax rows and their sums read in the constructor; printed only when the total tax is
     * non-zero or at least one row was kept.
     */
    public final TaxSummarySection taxSummary;

    /**
     * Throws if the document is neither INVOICE nor VKR, or if its stored language is set and
     * differs from the device locale language. Every Throwable from the body, checked or not,
     * leaves unchanged through sneakyThrow.
     */
    public ReportCompleteInvoice(Long invoiceId) {
        try {
            this.printing = true;
            Invoice loadedInvoice = Invoice.get(invoiceId.longValue());
            this.invoice = loadedInvoice;
            // Only INVOICE and VKR documents are accepted; any other type reports
            // error_invoice_invalid_type and construction stops there.
            if (loadedInvoice.invoice_type != DocumentType2.INVOICE && loadedInvoice.invoice_type != DocumentType2.VKR) {
                ErrorReporter.raiseError(R.string.error_invoice_invalid_type);
                throw null;
            }
            String invoiceLanguage = loadedInvoice.invoice_language;
            // A null invoice_language is accepted. A set one must equal
            // Locale.getDefault().getLanguage(), so an invoice stored as "sl" cannot be printed on
            // a device running in "en", and the error carries the stored code.
            if (invoiceLanguage != null && !invoiceLanguage.equals(Locale.getDefault().getLanguage())) {
                throw new CloudJsonException(R.string.error_invoice_wrong_language, new Object[]{loadedInvoice.invoice_language});
            }
            InvoiceReport2 summary = new InvoiceReport2();
            summary.compactLayout = FiscalConfig.isPrinterMoreDetails();
            summary.percentFormat = new DecimalFormat("#0.0#");
            this.summary = summary;
            this.taxSummary = new TaxSummarySection(0);
            summary.items = new ArrayList<>();
            // Totals start at zero so the loop can add to them. For an invoice with no item rows
            // they stay zero, and the later subtractions still work.
            summary.amountToPay = MoneyAmount.ZERO;
            summary.total = MoneyAmount.ZERO;
            summary.roundingDifference = MoneyAmount.ZERO;
            // The same one-element argument array is passed to the item query and the three flag
            // queries below.
            String[] queryArgs = {Long.toString(invoiceId.longValue())};
            CursorUtils.prepare();
            MoneyAmount itemScale = MoneyAmount.ONE_MILLION;
            DbSession dbSession = DbSession.getInstance();
            Cursor cursor = null;
            MoneyAmount calculatedTotal = MoneyAmount.ZERO;
            try {
                // One row per invoice item, joined to its invoice for the invoice-wide discount,
                // total and VAT flag, and to the product for its UPC code. The SQL derives three
                // products: quantity times price_with_tax, quantity times original_price_with_tax,
                // and quantity times price.
                cursor = dbSession.getOpenDatabase().rawQuery("SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax,        ii.total_price_with_tax amount_with_tax,        ii.quantity * ii.price_with_tax amount_with_tax_calculated,        ii.quantity * ii.original_price_with_tax original_amount_with_tax,        ii.discount_factor,        ii.measure_ref, \t\t  i.discount_factor as invoice_discount_factor, \t\t  ii.tax_factor,\t\t  ii.original_price,\t\t  ii.price,\t\t  ii.acNote,\t\t  ii.quantity * ii.price amount, \t\t  i.total_amount_with_tax total_amount_with_tax,       i.is_in_pdv,\t\t  p.upc_code     FROM tRA_Move i   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id   JOIN tRA_SetItem p ON p.product_id=ii.product_id WHERE i.invoice_id=? ", queryArgs);
                for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor.moveToNext()) {
                    // Each cursor column is copied into the InventoryLine field assigned below,
                    // exactly as mapped here. InvoiceReport2 reads these fields when it prints the
                    // item table, so a mapping change here also changes what that table shows.
                    InventoryLine inventoryLine = new InventoryLine();
                    inventoryLine.productName = cursor.getString(cursor.getColumnIndex("product_name"));
                    inventoryLine.measureName = cursor.getString(cursor.getColumnIndex("measure_ref"));
                    inventoryLine.stockQuantity = CursorUtils.getAmount(cursor, "quantity");
                    inventoryLine.quantity = CursorUtils.getAmount(cursor, "original_price_with_tax");
                    inventoryLine.surplus = CursorUtils.getAmount(cursor, "price_with_tax");
                    inventoryLine.deficit = CursorUtils.getAmount(cursor, "amount_with_tax");
                    inventoryLine.unitPrice = CursorUtils.getAmount(cursor, "discount_factor");
                    inventoryLine.totalPrice = CursorUtils.getAmount(cursor, "invoice_discount_factor");
                    inventoryLine.code = cursor.getString(cursor.getColumnIndex("tax_factor"));
                    inventoryLine.discount = CursorUtils.getAmount(cursor, "original_price");
                    // The price column is read here, but its value is not stored.
                    CursorUtils.getAmount(cursor, "price");
                    // The quantity times net price product is divided by itemScale with
                    // divideRounded6 before being stored on the line.
                    inventoryLine.tax = CursorUtils.getAmount(cursor, "amount").divideRounded6(itemScale);
                    inventoryLine.note = cursor.getString(cursor.getColumnIndex("acNote"));
                    InvoiceReport2 report = this.summary;
                    // is_in_pdv and total_amount_with_tax come from the invoice row, so every item
                    // row carries the same value. Rewriting them per row leaves the values from
                    // the last row, or the initial zero and false when there are no items.
                    report.showTax = CursorUtils.getBoolean(cursor, "is_in_pdv");
                    inventoryLine.remark = cursor.getString(cursor.getColumnIndex("upc_code"));
                    report.items.add(inventoryLine);
                    report.amountToPay = CursorUtils.getAmount(cursor, "total_amount_with_tax");
                    // Both running sums go through divideRounded6 with the same itemScale before
                    // adding, so total and calculatedTotal stay on one scale and can be subtracted
                    // below.
                    calculatedTotal = calculatedTotal.add(CursorUtils.getAmount(cursor, "amount_with_tax_calculated").divideRounded6(itemScale));
                    report.total = report.total.add(CursorUtils.getAmount(cursor, "original_amount_with_tax").divideRounded6(itemScale));
                }
            } catch (Exception e) {
                // Out-of-memory cursor windows get a dedicated error message.
                boolean cursorMemoryError = false;
                // Walks the whole cause chain, because the cursor window failure may be wrapped
                // one or more levels deep. It matches by class name string rather than by catch
                // type.
                for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                    if ("android.database.CursorWindowAllocationException".equals(cause.getClass().getName())) {
                        cursorMemoryError = true;
                        break;
                    }
                }
                if (!cursorMemoryError) {
                    // Other failures are rethrown unchanged if unchecked, or wrapped once in
                    // RuntimeException if checked.
                    throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
                }
                throw new RuntimeException(new CloudJsonException(e, R.string.error_report_cursor_memory));
            } finally {
                // The cursor is closed on every path, including the rethrows above. It may still
                // be null if rawQuery itself threw.
                if (cursor != null) {
                    cursor.close();
                }
            }
            boolean isInPdv = InvoiceReport2.queryBooleanColumn("SELECT is_in_pdv FROM tRA_Move WHERE invoice_id = ? ", queryArgs, "is_in_pdv");
            // Each flag query yields true when it finds its row. This one checks that the invoice
            // has a partner record, and the next checks for a stored buyer subject.
            boolean isPartner = InvoiceReport2.queryBooleanColumn("SELECT 'Y' as is_partner FROM tRA_Move i JOIN tRA_SetSubj p ON i.partner_id = p.partner_id WHERE i.invoice_id = ? ", queryArgs, "is_partner");
            boolean isSubject = InvoiceReport2.queryBooleanColumn("SELECT 'Y' as is_subject FROM tRA_MoveSubject WHERE invoice_id = ? ", queryArgs, "is_subject");
            // Prices without tax are shown only for an invoice inside VAT that names a buyer,
            // either a partner or a stored subject. A VAT invoice without a buyer keeps prices
            // with tax.
            this.summary.showPriceWithoutTax = isInPdv && (isPartner || isSubject);
            this.summary.discountTotal = this.summary.total.subtract(calculatedTotal).roundToCurrencyScale();
            // Difference between the stored invoice total and the summed line amounts at charged
            // price, rounded to six decimals. A non-zero value reflects rounding between the item
            // lines and the stored total.
            this.summary.roundingDifference = this.summary.amountToPay.subtract(calculatedTotal).roundToSixDecimals();
            // Showing prices without tax forces the compact item layout on, whatever the
            // configured detail setting was.
            this.summary.compactLayout |= this.summary.showPriceWithoutTax;
            TaxSummarySection taxSummarySection = this.taxSummary;
            taxSummarySection.getClass();
            taxSummarySection.taxRows = new ArrayList<>();
            MoneyAmount zero = MoneyAmount.ZERO;
            // The three tax totals start at the same zero, then each one grows on its own as rows
            // are added.
            taxSummarySection.totalTax = zero;
            taxSummarySection.totalBase = zero;
            taxSummarySection.totalWithTax = zero;
            String[] taxArgs = {Long.toString(invoiceId.longValue())};
            DbSession taxSession = DbSession.getInstance();
            // Read again here, separately from the item loop, so the VAT flag is set even when the
            // invoice has no item rows.
            Cursor pdvCursor = taxSession.getOpenDatabase().rawQuery("SELECT is_in_pdv FROM tRA_Move i WHERE i.invoice_id=?", taxArgs);
            if (pdvCursor.moveToFirst()) {
                taxSummarySection.inPdv = CursorUtils.getBoolean(pdvCursor, "is_in_pdv");
            }
            pdvCursor.close();
            taxArgs[0] = Long.toString(invoiceId.longValue());
            // One row per tax reference and rate: sum of bases, sum of tax, and their sum as the
            // amount with tax. Rows are ordered by tax reference, and this is the order in which
            // they print.
            String taxQuery = "SELECT t.tax_ref, t.factor*100 stopa, sum(base_amount) osnovica, sum(tax_amount) iznos_poreza, sum(base_amount)+sum(tax_amount) price_with_tax FROM tRA_Move i   JOIN tRA_MoveTax it on i.invoice_id=it.invoice_id     JOIN tRA_SetTax t on t.tax_id=it.tax_id WHERE i.invoice_id=? ".concat("GROUP BY t.tax_ref, t.factor*100 ORDER BY t.tax_ref");
            Cursor taxCursor = taxSession.getOpenDatabase().rawQuery(taxQuery, taxArgs);
            for (boolean moveToFirst = taxCursor.moveToFirst(); moveToFirst; moveToFirst = taxCursor.moveToNext()) {
                String taxRef = taxCursor.getString(taxCursor.getColumnIndex("tax_ref"));
                Tax byTaxRef = Tax.getByTaxRef(taxRef);
                // Taxes of type PDV are kept only when the invoice is inside VAT; other tax types
                // are always kept. A VAT row on an invoice outside VAT therefore adds nothing to
                // any total.
                if (taxSummarySection.inPdv || byTaxRef.tax_type != TaxType.PDV) {
                    PrintRow printRow = new PrintRow();
                    printRow.text = taxRef;
                    // The rate column is read but not put on the row; the printed row carries the
                    // tax reference, the base in value and the tax in extra.
                    CursorUtils.getAmount(taxCursor, "stopa");
                    printRow.value = CursorUtils.getAmount(taxCursor, "osnovica");
                    printRow.extra = CursorUtils.getAmount(taxCursor, "iznos_poreza");
                    CursorUtils.getAmount(taxCursor, "price_with_tax");
                    taxSummarySection.taxRows.add(printRow);
                    MoneyAmount taxAmount = CursorUtils.getAmount(taxCursor, "iznos_poreza");
                    MoneyAmount amountWithTax = CursorUtils.getAmount(taxCursor, "price_with_tax");
                    // The totals sum only the kept rows, so they match the printed rows rather
                    // than every row the query returned.
                    taxSummarySection.totalTax = taxSummarySection.totalTax.add(taxAmount);
                    taxSummarySection.totalBase = taxSummarySection.totalBase.add(printRow.value);
                    taxSummarySection.totalWithTax = taxSummarySection.totalWithTax.add(amountWithTax);
                }
            }
            taxCursor.close();
        } catch (Throwable throwable) {
            // Written as a throw of sneakyThrow's result so the compiler treats this catch as
            // ending abruptly. That lets the final fields count as definitely assigned, while the
            // original throwable still propagates.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Prints the company tax number line. When useSecondLabel is true the second tax-id label is used,
     * otherwise the first. printWide builds the same line inline, so changes here must be mirrored
     * there.
     */
    public static void writeTaxId(ReportBuilder reportBuilder, boolean useSecondLabel) {
        Date date = FiscalConfig.croatiaDeadline;
        String string = ConfigStore.getString("company_oib");
        // Adds the "SI " prefix only for a VAT-registered Slovenian company whose number lacks
        // "SI" anywhere: "12345678" becomes "SI 12345678", while "SI12345678" stays unchanged.
        if (FiscalConfig.getCountry() == Country2.SLOVENIA && ConfigStore.getBoolean("company_vat") && !string.contains("SI")) {
            string = "SI ".concat(string);
        }
        // Outside Montenegro the line is printed as is, and the method returns before the
        // Montenegro-only device lookup.
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            StringBuilder taxIdLine = new StringBuilder();
            taxIdLine.append(PantheonRAApplication.context.getString(!useSecondLabel ? R.string.report_tax_id : R.string.report_tax_id2));
            taxIdLine.append(": ");
            taxIdLine.append(string);
            reportBuilder.printLine(taxIdLine.toString());
            return;
        }
        EnuDevice enuDevice = FiscalConfig.getEnuDevice();
        // In Montenegro a non-blank pib on the ENU device replaces the configured company number.
        // Without a device or pib, the configured number is kept.
        if (enuDevice != null && !FormatUtils.isBlank(enuDevice.pib)) {
            string = FiscalConfig.getEnuDevice().pib;
        }
        StringBuilder taxIdLine = new StringBuilder();
        taxIdLine.append(PantheonRAApplication.context.getString(!useSecondLabel ? R.string.report_tax_id : R.string.report_tax_id2));
        taxIdLine.append(": ");
        taxIdLine.append(string);
        // The Montenegro variant wraps on spaces instead of printing one possibly over-long line.
        reportBuilder.printWrapped(taxIdLine.toString(), ' ');
    }

    /**
     * Returns the scan-and-pay caption as the builder would lay it out at the target width, joined
     * back into one string. The text is never printed here.
     */
    public static String buildScanPayQr(ReportBuilder reportBuilder) {
        String string = PantheonRAApplication.context.getString(R.string.label_scan_and_pay_qr);
        // A scratch builder is given the real builder's width, so the wrapped and trimmed result
        // matches what would fit on the real receipt.
        ReportBuilder scratchBuilder = new ReportBuilder(null);
        scratchBuilder.setWidth(reportBuilder.width);
        scratchBuilder.printTrimmedWrapped(string);
        String stringBuffer = scratchBuilder.buffer.toString();
        // If the scratch builder produced nothing, the untouched resource string is returned
        // instead of an empty caption.
        if (TextUtils.isEmpty(stringBuffer)) {
            return string;
        }
        return stringBuffer.replace("\n", "");
    }

    /**
     * Builds the text payload for the Slovenian scan-and-pay QR code, or returns null when any
     * requirement fails. The invoice needs a total, at least one ACCOUNT payment with a positive
     * sum, a valid configured bank account, an electronic reference, and company name, address and
     * town.
     */
    public static String buildUpnQrCode(Invoice invoice) {
        if (invoice == null || invoice.total_amount_with_tax == null) {
            return null;
        }
        ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
        if (paymentTypes == null || paymentTypes.isEmpty()) {
            return null;
        }
        boolean hasAccount = false;
        // First pass only decides whether any payment uses the ACCOUNT method. Payment types that
        // cannot be found are skipped, not treated as errors.
        for (InvoicePaymentType invoicePaymentType : paymentTypes) {
            PaymentType paymentType = PaymentType.get(invoicePaymentType.payment_type_id.longValue());
            if (paymentType != null && paymentType.payment_method == PaymentMethod3.ACCOUNT) {
                hasAccount = true;
                break;
            }
        }
        if (!hasAccount) {
            return null;
        }
        Date date = FiscalConfig.croatiaDeadline;
        String iban = BusinessHelper.buildSiReference(ConfigStore.getString("company_bank_account"));
        // The converted account must be exactly 19 characters and start with "SI". Anything else
        // is logged with the raw configured value and produces no QR code.
        if (TextUtils.isEmpty(iban) || iban.length() != 19 || !iban.startsWith("SI")) {
            Log.log(5, "ReportCompleteInvoice", "SLO Scan&Pay QR skipped: invalid TRR/IBAN: " + ConfigStore.getString("company_bank_account"));
            return null;
        }
        MoneyAmount accountTotal = MoneyAmount.ZERO;
        ArrayList<InvoicePaymentType> invoicePayments = invoice.getPaymentTypes();
        int size = invoicePayments.size();
        // Only ACCOUNT payments count toward the QR amount, so cash or card parts of a split
        // payment are left out. Null amounts are skipped.
        for (int i = 0; i < size; i++) {
            InvoicePaymentType invoicePaymentType = invoicePayments.get(i);
            PaymentType paymentType = PaymentType.get(invoicePaymentType.payment_type_id.longValue());
            if (paymentType != null && paymentType.payment_method == PaymentMethod3.ACCOUNT) {
                MoneyAmount amount = invoicePaymentType.amount;
                if (amount != null) {
                    accountTotal = accountTotal.add(amount);
                }
            }
        }
        // Zero or negative account totals give no QR code, since there is nothing to pay by
        // transfer.
        if (accountTotal == null || !accountTotal.isGreaterThan(MoneyAmount.ZERO)) {
            return null;
        }
        // Converts the amount to whole cents: 12.345 rounds to 12.35, times 100 is 1235, and the
        // string is "1235".
        String plainString = accountTotal.roundToCents().multiply(MoneyAmount.ONE_HUNDRED).roundToInteger().toPlainString();
        if (plainString == null) {
            plainString = "";
        }
        // Strips everything but digits, such as a sign or separator, then forces exactly 11
        // digits. "1235" is left-padded to "00000001235". A longer string keeps only its last 11
        // digits.
        String amountDigits = plainString.replaceAll("[^0-9]", "");
        if (amountDigits.length() >= 11) {
            amountDigits = amountDigits.substring(Math.max(0, amountDigits.length() - 11));
        } else {
            StringBuilder sb = new StringBuilder();
            for (int length = amountDigits.length(); length < 11; length++) {
                sb.append('0');
            }
            sb.append(amountDigits);
            amountDigits = sb.toString();
        }
        // Without a recipient reference the code is not produced, because the payload has no field
        // to fall back on.
        String reference = MoveSubject.electronicReferenceForInvoice(invoice);
        if (TextUtils.isEmpty(reference)) {
            Log.log(5, "ReportCompleteInvoice", "SLO Scan&Pay QR skipped: recipient reference required");
            return null;
        }
        String invoiceRef = sanitizeText(invoice.invoice_ref);
        // The purpose is "RACUN " plus the sanitized invoice reference, cut to 42 characters. When
        // the reference sanitizes to nothing, the fixed "PLACILO RACUNA" text is used instead.
        String purpose = TextUtils.isEmpty(invoiceRef) ? "PLACILO RACUNA" : truncateText(42, "RACUN " + invoiceRef);
        if (TextUtils.isEmpty(purpose)) {
            purpose = "PLACILO RACUNA";
        }
        // Name, address and town are each sanitized and cut to 33 characters. All three must be
        // non-empty, or the method logs and returns null at the end.
        String companyName = truncateText(33, sanitizeText(ConfigStore.getString("company_name")));
        String companyAddress = truncateText(33, sanitizeText(ConfigStore.getString("company_address")));
        String companyTown = truncateText(33, sanitizeText(ConfigStore.getString("company_town")));
        if (!TextUtils.isEmpty(companyName) && !TextUtils.isEmpty(companyAddress) && !TextUtils.isEmpty(companyTown)) {
            Date paymentDate = invoice.payment_uts;
            // The payment due date is formatted as dd.MM.yyyy with a fixed US locale so the digits
            // do not depend on the device locale. A missing date leaves the field empty.
            String format = paymentDate == null ? "" : new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(paymentDate);
            // Exactly 19 fields in fixed order. The empty strings keep their positions, so no
            // field may be removed or reordered without shifting the rest.
            String[] fields = {"UPNQR", "", "", "", "", "", "", "", amountDigits, "", "", "OTHR", purpose, format, iban, reference, companyName, companyAddress, companyTown};
            StringBuilder payload = new StringBuilder();
            int totalLength = 0;
            // Each field is written followed by a newline, and null fields become empty.
            // totalLength counts only field characters, and the newlines are added back below.
            for (int i = 0; i < 19; i++) {
                String field = fields[i];
                if (field == null) {
                    field = "";
                }
                totalLength += field.length();
                payload.append(field);
                payload.append("\n");
            }
            // The trailer is the payload length so far, all field characters plus the 19 newlines,
            // as three zero-padded digits. For example, 250 characters of fields are written as
            // "269".
            payload.append(String.format(Locale.US, "%03d", Integer.valueOf(totalLength + 19)));
            payload.append('\n');
            String qrData = payload.toString();
            // Payloads over 411 characters are dropped rather than printed truncated.
            if (qrData.length() > 411) {
                return null;
            }
            Log.log(3, "ReportCompleteInvoice", "SLO Scan&Pay QR prepared: amount=" + amountDigits + ", ref=" + reference + ", iban=" + iban);
            return qrData;
        }
        Log.log(5, "ReportCompleteInvoice", "SLO Scan&Pay QR skipped: recipient name/address/town required");
        return null;
    }

    /**
     * Returns "" for null. Otherwise newlines become spaces, the text is trimmed, letters are
     * decomposed and their accent marks removed, it is upper-cased with the US locale, and any
     * character outside A–Z, 0–9, space, period, comma, slash and hyphen is removed. "Čevljar
     * d.o.o.\nLjubljana" becomes "CEVLJAR D.O.O. LJUBLJANA".
     */
    public static String sanitizeText(String text) {
        return text == null ? "" : Normalizer.normalize(text.replace("\n", " ").trim(), Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toUpperCase(Locale.US).replaceAll("[^A-Z0-9 .,/\\-]", "");
    }

    /**
     * Keeps at most the first maxLength characters; null gives "".
     */
    public static String truncateText(int maxLength, String text) {
        return text == null ? "" : text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    @Override
    public final void preparePreview(ReportBuilder reportBuilder) {
        reportBuilder.logBuffer();
        StringBuffer stringBuffer = BaseReportPrinter.buffer;
        stringBuffer.setLength(0);
        stringBuffer.append(reportBuilder.buffer.toString());
    }

    @Override
    public final void printByWidth(ReportBuilder reportBuilder) {
        // Always runs with printing set to true, so a run through this entry point marks the
        // invoice as printed.
        printInternal(reportBuilder, true);
    }

    @Override
    public final void print(ReportBuilder reportBuilder) throws PdfException {
        // Fills the shared preview buffer from the builder before handing the builder to the
        // driver.
        preparePreview(reportBuilder);
        new androidx.emoji2.text.PrinterDriver(12).print(reportBuilder, 2);
    }

    @Override
    public final void printNarrow(ReportBuilder reportBuilder) {
        // Narrow and medium widths share one layout; printCompact takes its column positions from
        // the builder's width.
        printCompact(reportBuilder);
    }

    @Override
    public final void printMedium(ReportBuilder reportBuilder) {
        printCompact(reportBuilder);
    }

    /**
     * Builds the header as two text blocks placed side by side on one printed line: company, tax
     * and buyer data on the left, and document numbers, dates, device and operator on the right.
     * It then prints the item and tax sections, payments, fiscal codes and texts, and sets the
     * header, footer and QR fields on the builder.
     */
    @Override
    public final void printWide(ReportBuilder reportBuilder) {
        Date date = FiscalConfig.croatiaDeadline;
        String string = ConfigStore.getString("printer_bill_header");
        Invoice invoice = this.invoice;
        InvoiceVetInsurance invoiceVetInsurance = invoice.getInvoiceVetInsurance();
        if (!FormatUtils.isBlank(string)) {
            // In this layout the configured header and footer are stored on the builder fields
            // instead of being printed inline as printCompact does.
            reportBuilder.header = string;
        }
        androidx.room.MultiPurposeHolder columns = new androidx.room.MultiPurposeHolder((byte) 0, 7);
        StringBuilder sb = new StringBuilder();
        sb.append(ConfigStore.getString("company_name"));
        sb.append("\n");
        sb.append(ConfigStore.getString("company_address"));
        sb.append("\n");
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            sb.append(ConfigStore.getString("company_town"));
            sb.append("\n");
        }
        if (FiscalConfig.getCountry() == Country2.KOSOVO) {
            if (!TextUtils.isEmpty(ConfigStore.getString("company_mb"))) {
                sb.append(PantheonRAApplication.context.getString(R.string.report_company_fiscalNo) + ConfigStore.getString("company_mb"));
                sb.append("\n");
            }
            if (!TextUtils.isEmpty(ConfigStore.getString("company_bank_account"))) {
                sb.append(PantheonRAApplication.context.getString(R.string.report_company_bankAcc) + ConfigStore.getString("company_bank_account"));
                sb.append("\n");
            }
        } else {
            if (FiscalConfig.getCountry() == Country2.MONTENEGRO && ConfigStore.getString("company_mb") != null && invoice.is_in_pdv) {
                sb.append(PantheonRAApplication.context.getString(R.string.report_company_id) + " " + ConfigStore.getString("company_mb"));
                sb.append("\n");
            }
            // Outside Kosovo the bank account is shown only when some payment uses the ACCOUNT
            // method and an account is configured.
            if (hasAccountPayment() && !TextUtils.isEmpty(ConfigStore.getString("company_bank_account"))) {
                sb.append(ConfigStore.getString("company_bank_account"));
                sb.append("\n");
            }
        }
        boolean inPdv = invoice.is_in_pdv;
        String taxNumber = ConfigStore.getString("company_oib");
        // Same tax-number line as writeTaxId, built inline because the text goes into the left
        // block rather than straight to the builder. The label follows the invoice's VAT flag: the
        // second label when inside VAT, otherwise the first. Keep both copies in step.
        if (FiscalConfig.getCountry() == Country2.SLOVENIA && ConfigStore.getBoolean("company_vat") && !taxNumber.contains("SI")) {
            taxNumber = "SI ".concat(taxNumber);
        }
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            StringBuilder taxLine = new StringBuilder();
            taxLine.append(PantheonRAApplication.context.getString(!inPdv ? R.string.report_tax_id : R.string.report_tax_id2));
            taxLine.append(": ");
            taxLine.append(taxNumber);
            sb.append(taxLine.toString());
            sb.append("\n");
        } else {
            EnuDevice enuDevice = FiscalConfig.getEnuDevice();
            if (enuDevice != null && !FormatUtils.isBlank(enuDevice.pib)) {
                taxNumber = FiscalConfig.getEnuDevice().pib;
            }
            StringBuilder taxLine = new StringBuilder();
            taxLine.append(PantheonRAApplication.context.getString(!inPdv ? R.string.report_tax_id : R.string.report_tax_id2));
            taxLine.append(": ");
            taxLine.append(taxNumber);
            sb.append(taxLine.toString());
            sb.append("\n");
        }
        CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
        StringBuilder unitLine = new StringBuilder();
        unitLine.append(PantheonRAApplication.context.getString(R.string.report_company_unit_ref));
        // A missing company unit is shown as " - " after the label, so the line is always present.
        unitLine.append(companyUnit == null ? " - " : companyUnit.company_unit_ref);
        sb.append(unitLine.toString());
        sb.append("\n");
        if (companyUnit != null) {
            String description = companyUnit.description;
            if (description != null) {
                sb.append(description);
                sb.append("\n");
            }
        }
        if (companyUnit != null && companyUnit.getAddressLine() != null) {
            sb.append(companyUnit.getAddressLine());
            sb.append("\n");
        }
        // Blank line separating the company part from the buyer part of the left block.
        sb.append("\n");
        // The buyer block appears when the invoice has a partner or a stored subject. A stored
        // subject wins, and otherwise a subject is built from the partner record.
        if (invoice.partner_id != null || invoice.getInvoiceSubject() != null) {
            MoveSubject invoiceSubject = invoice.getInvoiceSubject();
            if (invoiceSubject == null) {
                invoiceSubject = MoveSubject.from(invoice, Partner.get(invoice.partner_id.longValue()));
            }
            // The buyer heading depends on the company's R1 or R2 setting. Any other setting uses
            // the generic partner label.
            if (FiscalConfig.getCompanyR1R2() == ReliefCode.R1) {
                SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_invoice_r1, sb, "\n");
            } else if (FiscalConfig.getCompanyR1R2() == ReliefCode.R2) {
                SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_invoice_r2, sb, "\n");
            } else {
                SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_partner2, sb, "\n");
            }
            String name = invoiceSubject.name;
            if (name != null) {
                sb.append(name);
                sb.append("\n");
            }
            if (invoiceSubject.vat_number != null) {
                Long partnerId = invoice.partner_id;
                // With no partner record, the VAT number always gets the second tax-id label. With
                // a partner, that partner's is_vat flag picks between the two labels.
                if (partnerId == null) {
                    StringBuilder vatLine = new StringBuilder();
                    SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_tax_id2, vatLine, " ");
                    vatLine.append(invoiceSubject.vat_number);
                    sb.append(vatLine.toString());
                    sb.append("\n");
                } else {
                    Partner partner = Partner.get(partnerId.longValue());
                    StringBuilder vatLine = new StringBuilder();
                    SoapPropertyHelper.appendLabel(PantheonRAApplication.context, !partner.is_vat ? R.string.report_tax_id : R.string.report_tax_id2, vatLine, " ");
                    vatLine.append(invoiceSubject.vat_number);
                    sb.append(vatLine.toString());
                    sb.append("\n");
                }
            }
            if (FiscalConfig.getCountry() == Country2.KOSOVO && invoiceSubject.partner_id != null && Partner.get(invoiceSubject.partner_id.longValue()).fiscal_number != null) {
                sb.append(PantheonRAApplication.context.getString(R.string.label_fiscal_number) + " " + Partner.get(invoiceSubject.partner_id.longValue()).fiscal_number);
                sb.append("\n");
            }
            String address = invoiceSubject.address;
            if (address != null) {
                // A multi-line address is split on newlines so each part becomes its own line in
                // the block.
                for (String addressLine : address.split("\n")) {
                    sb.append(addressLine);
                    sb.append("\n");
                }
            }
        }
        columns.addBlock(40, 5, sb.toString());
        // Marking the invoice as printed happens before the copy record is read, so the copy
        // number read next already reflects this print.
        if (this.printing) {
            invoice.setSuccessfullyPrinted();
        }
        InvoiceCopy printedCopy = this.printing ? invoice.getPrintedCopy() : null;
        // The copy title, framed with '*', is printed ahead of the column block, and only in
        // Slovenia or Montenegro for copies numbered above zero.
        if (printedCopy != null && FiscalConfig.isSloveniaOrMontenegro() && printedCopy.anCopyNumber.intValue() > 0) {
            StringBuilder copyTitle = new StringBuilder(" ");
            reportBuilder.printWrapped(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_copy_title, copyTitle, " "), '*');
            reportBuilder.printLine("");
        }
        StringBuilder details = new StringBuilder();
        PosDevice posDevice = FiscalConfig.getPosDevice();
        // The invoice number shows in one of three forms. A Slovenian invoice with both VKR date
        // and number shows the VKR number plus the internal reference. Montenegro shows the
        // composed fiscal number plus the internal reference. Every other case shows the reference
        // alone.
        if (FiscalConfig.getCountry() == Country2.SLOVENIA && invoice.adVKRInvoiceDate != null && invoice.acVKRInvoiceNumber != null) {
            StringBuilder vkrLine = new StringBuilder();
            vkrLine.append(PantheonRAApplication.context.getString(R.string.report_vkr_invoice_number));
            String vkrNumber = invoice.acVKRInvoiceNumber;
            vkrLine.append(vkrNumber == null ? "" : vkrNumber.toString());
            details.append(vkrLine.toString());
            details.append("\n");
            details.append(PantheonRAApplication.context.getString(R.string.report_internal_invoice_number) + invoice.invoice_ref);
            details.append("\n");
        } else if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            String buildInvoiceNumber = buildInvoiceNumber();
            details.append(PantheonRAApplication.context.getString(R.string.report_invoice_number) + buildInvoiceNumber);
            details.append("\n");
            details.append(PantheonRAApplication.context.getString(R.string.report_internal_invoice_number) + invoice.invoice_ref);
            details.append("\n");
            if (invoice.is_canceled) {
                Invoice canceled = invoice.getCanceled();
                // On a canceled invoice, the reversed document's ZKI is shown only when this
                // invoice's number is higher than that of the invoice returned by getCanceled.
                if (invoice.invoice_num > canceled.invoice_num) {
                    StringBuilder reversedLine = new StringBuilder();
                    SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_reversed_invoice_zki, reversedLine, ": ");
                    reversedLine.append(canceled.zki_code);
                    details.append(reversedLine.toString());
                    details.append("\n");
                }
            }
        } else {
            details.append(PantheonRAApplication.context.getString(R.string.report_invoice_number) + invoice.invoice_ref);
            details.append("\n");
        }
        // In Slovenia and Montenegro a printed copy shows its number and date when numbered above
        // zero, and the date becomes an original date: the VKR date if present, else the invoice
        // time. Elsewhere, or when not printing, the plain invoice date is shown.
        if (printedCopy != null && FiscalConfig.isSloveniaOrMontenegro()) {
            if (printedCopy.anCopyNumber.intValue() > 0) {
                String copyNumber = printedCopy.anCopyNumber.toString();
                details.append(PantheonRAApplication.context.getString(R.string.report_copy_number));
                details.append(copyNumber);
                details.append("\n");
                SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_copy_date, details, " ");
                details.append(FormatUtils.formatDisplayDateTime(printedCopy.adCopyDatetime));
                details.append("\n");
            }
            if (invoice.adVKRInvoiceDate != null) {
                details.append(PantheonRAApplication.context.getString(R.string.report_date_original));
                details.append(FormatUtils.formatDisplayDate(invoice.adVKRInvoiceDate));
                details.append("\n");
            } else {
                String trim = PantheonRAApplication.context.getString(R.string.report_date_original).trim();
                String formatDisplayDateTime = FormatUtils.formatDisplayDateTime(invoice.invoice_uts);
                // In Slovenia, when the trimmed label plus the date-time is longer than the
                // builder width, the two go on separate lines. Otherwise the untrimmed label and
                // the value share one line.
                if (FiscalConfig.getCountry() == Country2.SLOVENIA && (trim + formatDisplayDateTime).length() > reportBuilder.width) {
                    details.append(trim);
                    details.append("\n");
                    details.append(formatDisplayDateTime);
                    details.append("\n");
                } else {
                    details.append(PantheonRAApplication.context.getString(R.string.report_date_original));
                    details.append(formatDisplayDateTime);
                    details.append("\n");
                }
            }
        } else {
            details.append(PantheonRAApplication.context.getString(R.string.report_date));
            details.append(FormatUtils.formatDisplayDateTime(invoice.invoice_uts));
            details.append("\n");
        }
        // Delivery and payment dates appear only for invoices with a buyer, and each one only when
        // set.
        if (invoice.partner_id != null || invoice.getInvoiceSubject() != null) {
            if (invoice.delivery_uts != null) {
                details.append(PantheonRAApplication.context.getString(R.string.report_delivery_date));
                details.append(FormatUtils.formatDisplayDate(invoice.delivery_uts));
                details.append("\n");
            }
            if (invoice.payment_uts != null) {
                details.append(PantheonRAApplication.context.getString(R.string.report_payment_date));
                details.append(FormatUtils.formatDisplayDate(invoice.payment_uts));
                details.append("\n");
            }
        }
        if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town)) {
            details.append(PantheonRAApplication.context.getString(R.string.report_place));
            details.append(companyUnit.town);
            details.append("\n");
        }
        SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_device_number, details, ": ");
        // Without a configured POS device the number is shown as "-".
        details.append(posDevice == null ? "-" : (Object) posDevice.device_number);
        details.append("\n");
        SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_operator, details, ": ");
        details.append(User.get(invoice.user_id.longValue()).getUserName());
        columns.addBlock(35, 0, details.toString());
        reportBuilder.printLine(columns.toString());
        // The Kosovo title is padded 36 spaces from the left so it lines up under the right-hand
        // block.
        if (FiscalConfig.getCountry() == Country2.KOSOVO) {
            reportBuilder.printLine(ReportBuilder.padRight(36, "") + PantheonRAApplication.context.getString(R.string.report_invoice_title));
        }
        InvoiceReport2 summary = this.summary;
        summary.printByWidth(reportBuilder);
        reportBuilder.printLine("");
        // Commission sales print a fixed notice instead of the tax table.
        if (FiscalConfig.isCommissionSales()) {
            reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_special_process));
        } else {
            TaxSummarySection taxSummarySection = this.taxSummary;
            if (!taxSummarySection.totalTax.isEqualTo(MoneyAmount.ZERO) || taxSummarySection.taxRows.size() > 0) {
                taxSummarySection.printByWidth(reportBuilder);
            }
        }
        if (!invoice.is_in_pdv) {
            reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_not_taxable));
        }
        Number returnFee = invoice.total_amount_fee;
        if (returnFee != null && !FormatUtils.isZero(returnFee.doubleValue())) {
            reportBuilder.printTrimmed(reportBuilder.formatAmountLine(PantheonRAApplication.context.getString(R.string.report_return_fee), invoice.total_amount_fee, 10));
        }
        reportBuilder.printLine("");
        reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_payment_method));
        reportBuilder.printLine(ReportBuilder.repeat(32, "-"));
        // Both amounts are formatted once here and reused below, so every payment line shows the
        // same paid text.
        String totalText = FormatUtils.formatMoneyForPrint(invoice.total_amount_with_tax);
        String paidText = FormatUtils.formatMoneyForPrint(invoice.paid_amount);
        // Three column starts. The second is placed so the paid amount ends at column 32: a paid
        // text "18,40" of length 5 puts that column at 27, and the third column starts at 33.
        LineFormatter lineFormatter = new LineFormatter(reportBuilder, new Integer[]{0, Integer.valueOf(32 - paidText.length()), 33});
        lineFormatter.setAlignment(0, 1, 1);
        // Without any payment type the method reports the error and returns, so payments, fiscal
        // codes, texts, footer and QR fields are not produced. Everything before this point has
        // already been written to the builder.
        if (invoice.getPaymentTypes().size() == 0) {
            ErrorReporter.raiseError(R.string.error_invoice_missing_payment_type);
            return;
        }
        // Croatia prints the payment method enum rather than the type name: the method of the
        // single type, or OTHER when there are several. Either way the line shows the total paid
        // amount.
        if (FiscalConfig.getCountry() == Country2.CROATIA) {
            if (invoice.getPaymentTypes().size() == 1) {
                lineFormatter.printColumns(PaymentType.get(invoice.getPaymentTypes().get(0).payment_type_id.longValue()).payment_method, paidText, "");
            } else {
                lineFormatter.printColumns(PaymentMethod3.OTHER.toString(), paidText, "");
            }
        } else if (invoice.getPaymentTypes().size() == 1) {
            lineFormatter.printColumns(invoice.getPaymentTypes().get(0).payment_type_name.trim(), paidText, "");
        } else {
            // With several payment types outside Croatia, each type prints on its own line with
            // its own amount rather than the total paid.
            for (InvoicePaymentType paymentType : invoice.getPaymentTypes()) {
                lineFormatter.printColumns(paymentType.payment_type_name.trim(), FormatUtils.formatMoneyForPrint(paymentType.amount), "");
            }
        }
        // Change is shown only on non-canceled invoices when paid minus amountToPay exceeds 0.01.
        // Paid 20.00 against 18.40 prints 1.60 returned, while a difference of 0.01 or less prints
        // nothing.
        if (!invoice.is_canceled && invoice.paid_amount.subtract(summary.amountToPay).isGreaterThan(0.01d)) {
            lineFormatter.printColumns(PantheonRAApplication.context.getString(R.string.report_total_returned), FormatUtils.formatMoneyForPrint(invoice.paid_amount.subtract(summary.amountToPay)), "");
        }
        reportBuilder.printLine(ReportBuilder.repeat(32, "-"));
        MoneyAmount insuranceAmount;
        // With insurance cover, the net, tax and total lines are followed by the insured share and
        // the remainder to pay. Otherwise "to pay" is simply the invoice total.
        if (invoiceVetInsurance != null && (insuranceAmount = invoiceVetInsurance.insurance_amount) != null && insuranceAmount.isGreaterThan(MoneyAmount.ZERO) && invoiceVetInsurance.insurance_factor != null) {
            lineFormatter.printColumns(PantheonRAApplication.context.getString(R.string.report_net_amount), FormatUtils.formatMoneyForPrint(invoice.total_amount), "");
            if (invoice.is_in_pdv) {
                lineFormatter.printColumns(PantheonRAApplication.context.getString(R.string.report_total_tax), FormatUtils.formatMoneyForPrint(invoice.total_tax), "");
            }
            lineFormatter.printColumns(PantheonRAApplication.context.getString(R.string.report_total), totalText, "");
            reportBuilder.printLine(ReportBuilder.repeat(32, "="));
            // The insurance factor is shown as a percentage: 0.8 times 100, rounded to cents and
            // with trailing zeros stripped, gives "80" before the label.
            lineFormatter.printColumns(StringUtil.builderOf(invoiceVetInsurance.insurance_factor.multiply(MoneyAmount.ONE_HUNDRED).roundToCents().stripTrailingZeros().toPlainString()).append(PantheonRAApplication.context.getString(R.string.report_insurance_net)).toString(), FormatUtils.formatMoneyForPrint(invoiceVetInsurance.insurance_amount), "");
            // The customer's share is the total minus the insured amount: 100.00 with 80.00
            // insured leaves 20.00.
            String toPay = FormatUtils.formatMoneyForPrint(invoice.total_amount_with_tax.subtract(invoiceVetInsurance.insurance_amount));
            reportBuilder.printLine(ReportBuilder.repeat(32, "="));
            lineFormatter.printColumns(PantheonRAApplication.context.getString(R.string.report_to_pay), toPay, "");
        } else {
            lineFormatter.printColumns(PantheonRAApplication.context.getString(R.string.report_to_pay), totalText, "");
        }
        reportBuilder.printLine("");
        if (invoice.order_number != null) {
            StringUtils.appendAndPrint(new StringBuilder().append(PantheonRAApplication.context.getString(R.string.report_order_number)), invoice.order_number, reportBuilder);
        }
        // For account payments, the transaction reference comes from the stored or partner-built
        // subject. Without either, a call number is generated from the invoice.
        if (hasAccountPayment()) {
            MoveSubject invoiceSubject = invoice.getInvoiceSubject();
            if (invoiceSubject == null && invoice.partner_id != null) {
                invoiceSubject = MoveSubject.from(invoice, Partner.get(invoice.partner_id.longValue()));
            }
            if (invoiceSubject != null) {
                StringUtils.appendAndPrint(new StringBuilder().append(PantheonRAApplication.context.getString(R.string.report_transaction_id)), invoiceSubject.transaction_reference_number, reportBuilder);
            } else {
                reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_transaction_id) + MoveSubject.generateTransactionCallNumber(invoice));
            }
        }
        if (FiscalConfig.isFiscalEnabled()) {
            StringBuilder zkiLine = new StringBuilder();
            zkiLine.append(PantheonRAApplication.context.getString(R.string.report_zki));
            String zkiCode = invoice.zki_code;
            zkiLine.append(zkiCode == null ? "" : zkiCode.toString());
            reportBuilder.printLine(zkiLine.toString());
            StringBuilder jirLine = new StringBuilder();
            jirLine.append(PantheonRAApplication.context.getString(R.string.report_jir));
            String jirCode = invoice.jir_code;
            jirLine.append(jirCode == null ? "" : jirCode.toString());
            reportBuilder.printLine(jirLine.toString());
            // Extra VKR lines print only in Slovenia, only when fiscalization is on, and only when
            // both the VKR date and number are set.
            if (FiscalConfig.getCountry() == Country2.SLOVENIA && invoice.adVKRInvoiceDate != null && invoice.acVKRInvoiceNumber != null) {
                reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_vkr_date) + FormatUtils.formatDisplayDate(invoice.adVKRInvoiceDate));
                StringBuilder vkrNumberLine = new StringBuilder();
                vkrNumberLine.append(PantheonRAApplication.context.getString(R.string.report_vkr_invoice_number));
                String vkrNumber = invoice.acVKRInvoiceNumber;
                vkrNumberLine.append(vkrNumber == null ? "" : vkrNumber.toString());
                reportBuilder.printLine(vkrNumberLine.toString());
                StringBuilder vkrSetLine = new StringBuilder();
                vkrSetLine.append(PantheonRAApplication.context.getString(R.string.report_vkr_set_number));
                String vkrSet = invoice.acVKRSetNumber;
                vkrSetLine.append(vkrSet == null ? "" : vkrSet.toString());
                reportBuilder.printLine(vkrSetLine.toString());
                StringBuilder vkrSerialLine = new StringBuilder();
                vkrSerialLine.append(PantheonRAApplication.context.getString(R.string.report_vkr_serial_number));
                String vkrSerial = invoice.acVKRSerialNumber;
                StringUtils.appendAndPrint(vkrSerialLine, vkrSerial == null ? "" : vkrSerial.toString(), reportBuilder);
            }
        }
        // The policy and insurer lines use the same conditions as the insurance payment lines
        // above, so they appear only when those did.
        if (invoiceVetInsurance != null) {
            MoneyAmount insuredAmount = invoiceVetInsurance.insurance_amount;
            if (insuredAmount != null && insuredAmount.isGreaterThan(MoneyAmount.ZERO) && invoiceVetInsurance.insurance_factor != null) {
                reportBuilder.addDoubleLine();
                StringBuilder policyLine = new StringBuilder();
                SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_insurance_policy_number, policyLine, ": ");
                policyLine.append(invoiceVetInsurance.insurance_policy_number);
                reportBuilder.printLine(policyLine.toString());
                StringBuilder companyLine = new StringBuilder();
                SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_insurance_company_name, companyLine, ": ");
                companyLine.append(invoiceVetInsurance.insurance_name);
                reportBuilder.printLine(companyLine.toString());
                reportBuilder.addSingleLine();
            }
        }
        PosPaymentReporter.reportPaymentNumbers(reportBuilder, invoice);
        // In this layout the configured texts print before the invoice note; printCompact uses the
        // opposite order.
        printTexts(reportBuilder);
        if (!FormatUtils.isBlank(invoice.note)) {
            reportBuilder.addSingleLine();
            reportBuilder.printLine(invoice.note);
            reportBuilder.addSingleLine();
        }
        String footer = ConfigStore.getString("printer_bill_footer");
        if (!FormatUtils.isBlank(footer)) {
            reportBuilder.footer = footer;
        }
        // Sets QR payload fields on the builder instead of printing them. noteA carries the fiscal
        // invoice code in Slovenia or the verification URL in Montenegro. noteB and noteC carry
        // the payment QR payload and its caption.
        if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            // The payment payload is built, and its skip reasons logged, whenever the country is
            // Slovenia, even if the scan-and-pay setting turns out to be off.
            String buildUpnQrCode = buildUpnQrCode(invoice);
            if (FiscalConfig.isFiscalEnabled() && !TextUtils.isEmpty(invoice.zki_code)) {
                reportBuilder.noteA = new FiscalManager().buildInvoiceCode(invoice.zki_code, invoice.invoice_uts);
            }
            if (FiscalConfig.getCountry() == Country2.SLOVENIA && ConfigStore.getBooleanOrDefault("si_scan_pay_qr_enabled", false)) {
                FiscalDevice printerType = FiscalConfig.getPrinterType();
                // The payment QR code and caption are attached only for the two listed printer
                // types, and only when a payload was built.
                if ((printerType == FiscalDevice.SUNMI || printerType == FiscalDevice.OCPP_M05) && !TextUtils.isEmpty(buildUpnQrCode)) {
                    reportBuilder.noteB = buildUpnQrCode;
                    reportBuilder.noteC = buildScanPayQr(reportBuilder);
                }
            }
        } else if (FiscalConfig.isFiscalEnabled() && FiscalConfig.getCountry() == Country2.MONTENEGRO && !TextUtils.isEmpty(invoice.zki_code)) {
            reportBuilder.noteA = new FiscalManager().buildVerificationUrl(invoice.zki_code, invoice.invoice_uts, invoice.invoice_num, invoice.total_amount_with_tax);
        }
        if (FiscalConfig.getCountry() == Country2.KOSOVO) {
            reportBuilder.printLine("");
            // Kosovo adds issued-by and received-by captions with matching underscore lines for
            // signatures.
            reportBuilder.printLine(ReportBuilder.padRight(60, PantheonRAApplication.context.getString(R.string.report_issued_by)).concat(ReportBuilder.padRight(20, PantheonRAApplication.context.getString(R.string.report_received_by))));
            reportBuilder.printLine("");
            reportBuilder.printLine(ReportBuilder.repeat(20, "_").concat(ReportBuilder.padRight(40, "")).concat(ReportBuilder.repeat(20, "_")));
            reportBuilder.printLine("");
            reportBuilder.addSingleLine();
            reportBuilder.printTrimmedWrapped(PantheonRAApplication.context.getString(R.string.report_copiright_notice));
        }
    }

    @Override
    public final String getFilename() {
        try {
            // Slashes and backslashes in the reference become underscores, so "P1/15" gives
            // "inv_P1_15". Any exception, such as a null reference, falls back to plain "inv".
            return "inv_" + this.invoice.invoice_ref.replace("/", "_").replace("\\", "_");
        } catch (Exception unused) {
            return "inv";
        }
    }

    /**
     * Joins the ENU premise code, the invoice number, the invoice year and the ENU code with "/".
     * It needs a configured ENU device, and callers use it only in Montenegro.
     */
    public final String buildInvoiceNumber() {
        EnuDevice enuDevice = FiscalConfig.getEnuDevice();
        String premiseCode = enuDevice.business_premise_code;
        Invoice invoice = this.invoice;
        return premiseCode + "/" + invoice.invoice_num + "/" + XmlUtil.yearFormat.format(invoice.invoice_uts) + "/" + enuDevice.enu_code;
    }

    /**
     * True as soon as one payment type uses the ACCOUNT method. It returns false for an invoice
     * with no payment types.
     */
    public final boolean hasAccountPayment() {
        for (InvoicePaymentType paymentType : this.invoice.getPaymentTypes()) {
            if (PaymentType.get(paymentType.payment_type_id.longValue()).payment_method == PaymentMethod3.ACCOUNT) {
                return true;
            }
        }
        return false;
    }

    public final void printInternal(ReportBuilder reportBuilder, boolean printing) {
        // The flag applies only during this one layout run. The finally block resets it to true
        // even if printing throws, so a later run starts with marking enabled.
        this.printing = printing;
        try {
            super.printByWidth(reportBuilder);
        } finally {
            this.printing = true;
        }
    }

    /**
     * Prints each configured text whose document types include this invoice's type. Among the
     * invoice's payments, the first whose type is listed on the text decides the outcome, and the
     * cancel rule must also match. Texts flagged to show as a note are never printed here.
     */
    public final void printTexts(ReportBuilder reportBuilder) {
        Invoice invoice = this.invoice;
        ArrayList<PrintText> query = PrintText.query();
        int size = query.size();
        for (int i = 0; i < size; i++) {
            PrintText printText = query.get(i);
            try {
                if (false) {
                    throw (AppException) null;
                }
                if (printText.getInvoiceTypes().contains(invoice.invoice_type)) {
                    ArrayList<InvoicePaymentType> paymentTypes = invoice.getPaymentTypes();
                    ArrayList<PaymentType> textPaymentTypes = printText.getPaymentTypes();
                    for (InvoicePaymentType invoicePaymentType : paymentTypes) {
                        if (textPaymentTypes.contains(PaymentType.get(invoicePaymentType.payment_type_id.longValue()))) {
                            boolean isCanceled = invoice.is_canceled;
                            byte canceled = printText.getCanceled();
                            // 1: canceled invoices only, 2: active invoices only, 3: always
                            if (((canceled == 1 && isCanceled) || (canceled == 2 && !isCanceled) || canceled == 3) && !printText.getShowAsNote()) {
                                reportBuilder.printLine(printText.text);
                            }
                            // The loop stops after the first matching payment, whether or not the
                            // text printed, so a text prints at most once per invoice.
                            break;
                        }
                    }
                }
            } catch (AppException unused) {
                Log.error("ReportCompleteInvoice", "error parsing data from printtext");
            }
        }
    }

    public final void printCompact(ReportBuilder reportBuilder) {
        Date date = FiscalConfig.croatiaDeadline;
        String string = ConfigStore.getString("printer_bill_header");
        Invoice invoice = this.invoice;
        InvoiceVetInsurance invoiceVetInsurance = invoice.getInvoiceVetInsurance();
        if (!FormatUtils.isBlank(string)) {
            reportBuilder.printTrimmedWrapped(string);
            reportBuilder.printLine("");
        }
        CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
        // Outside Montenegro, header lines print unwrapped and the company id prints whenever one
        // is configured. In Montenegro every line is wrapped and the id prints only for invoices
        // inside VAT.
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            reportBuilder.printLine(ConfigStore.getString("company_name"));
            reportBuilder.printLine(ConfigStore.getString("company_address"));
            if (hasAccountPayment() && !TextUtils.isEmpty(ConfigStore.getString("company_bank_account"))) {
                reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_bank_account_abbreviation) + ": " + ConfigStore.getString("company_bank_account"));
            }
            // The invoice's VAT flag selects the second tax-id label for invoices inside VAT.
            writeTaxId(reportBuilder, invoice.is_in_pdv);
            if (ConfigStore.getString("company_mb") != null) {
                reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_company_id) + " " + ConfigStore.getString("company_mb"));
            }
            StringUtils.appendAndPrint(new StringBuilder().append(PantheonRAApplication.context.getString(R.string.report_company_unit_ref)), companyUnit != null ? companyUnit.company_unit_ref : " - ", reportBuilder);
            reportBuilder.printLine(companyUnit == null ? null : companyUnit.description);
            reportBuilder.printLine(companyUnit == null ? null : companyUnit.getAddressLine());
        } else {
            reportBuilder.printWrapped(ConfigStore.getString("company_name"), ' ');
            reportBuilder.printWrapped(ConfigStore.getString("company_address"), ' ');
            reportBuilder.printWrapped(ConfigStore.getString("company_town"), ' ');
            if (hasAccountPayment() && !TextUtils.isEmpty(ConfigStore.getString("company_bank_account"))) {
                reportBuilder.printWrapped(PantheonRAApplication.context.getString(R.string.report_bank_account_abbreviation) + ": " + ConfigStore.getString("company_bank_account"), ' ');
            }
            writeTaxId(reportBuilder, invoice.is_in_pdv);
            if (ConfigStore.getString("company_mb") != null && invoice.is_in_pdv) {
                reportBuilder.printWrapped(PantheonRAApplication.context.getString(R.string.report_company_id) + " " + ConfigStore.getString("company_mb"), ' ');
            }
            reportBuilder.printLine("");
            reportBuilder.printWrapped(PantheonRAApplication.context.getString(R.string.report_company_unit_ref) + (companyUnit != null ? companyUnit.company_unit_ref : " - "), ' ');
            reportBuilder.printWrapped(companyUnit == null ? null : companyUnit.description, ' ');
            reportBuilder.printWrapped(companyUnit == null ? null : companyUnit.getAddressLine(), ' ');
        }
        reportBuilder.printLine("");
        // As in printWide, marking happens before the copy record is read, so the copy shown is
        // the one just made.
        if (this.printing) {
            invoice.setSuccessfullyPrinted();
        }
        InvoiceCopy printedCopy = this.printing ? invoice.getPrintedCopy() : null;
        if (printedCopy != null && FiscalConfig.isSloveniaOrMontenegro() && printedCopy.anCopyNumber.intValue() > 0) {
            StringBuilder sb = new StringBuilder(" ");
            reportBuilder.printWrapped(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_copy_title, sb, " "), '*');
            reportBuilder.printLine("");
        }
        // In Montenegro, operator and device come right after the header, followed by the copy
        // data and dates. Other countries print these after the invoice number.
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            String userName = User.get(invoice.user_id.longValue()).getUserName();
            PosDevice posDevice = FiscalConfig.getPosDevice();
            reportBuilder.printWrapped(PantheonRAApplication.context.getString(R.string.report_operator) + ":" + userName, ' ');
            StringBuilder deviceLine = new StringBuilder();
            SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_device_number, deviceLine, ":");
            deviceLine.append(posDevice == null ? "-" : (Object) posDevice.device_number);
            reportBuilder.printWrapped(deviceLine.toString(), ' ');
        }
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            if (printedCopy != null && FiscalConfig.isSloveniaOrMontenegro()) {
                if (printedCopy.anCopyNumber.intValue() > 0) {
                    StringBuilder copyNumberLine = new StringBuilder();
                    SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_copy_number, copyNumberLine, " ");
                    reportBuilder.printWrapped(copyNumberLine.append(printedCopy.anCopyNumber).toString(), ' ');
                    StringBuilder copyDateLine = new StringBuilder();
                    SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_copy_date, copyDateLine, " ");
                    reportBuilder.printWrapped(copyDateLine.append(FormatUtils.formatDisplayDateTime(printedCopy.adCopyDatetime)).toString(), ' ');
                }
                if (invoice.adVKRInvoiceDate != null) {
                    reportBuilder.printWrapped(PantheonRAApplication.context.getString(R.string.report_date_original) + FormatUtils.formatDisplayDate(invoice.adVKRInvoiceDate), ' ');
                } else {
                    reportBuilder.printWrapped(PantheonRAApplication.context.getString(R.string.report_date_original) + FormatUtils.formatDisplayDateTime(invoice.invoice_uts), ' ');
                }
            } else {
                reportBuilder.printWrapped(PantheonRAApplication.context.getString(R.string.report_date) + FormatUtils.formatDisplayDateTime(invoice.invoice_uts), ' ');
            }
        }
        if (FiscalConfig.getCountry() == Country2.SLOVENIA && invoice.adVKRInvoiceDate != null && invoice.acVKRInvoiceNumber != null) {
            StringBuilder vkrLine = new StringBuilder();
            vkrLine.append(PantheonRAApplication.context.getString(R.string.report_vkr_invoice_number));
            String vkrNumber = invoice.acVKRInvoiceNumber;
            vkrLine.append(vkrNumber == null ? "" : vkrNumber.toString());
            reportBuilder.printLine(vkrLine.toString());
            StringUtils.appendAndPrint(new StringBuilder().append(PantheonRAApplication.context.getString(R.string.report_internal_invoice_number)), invoice.invoice_ref, reportBuilder);
        } else if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            // In Montenegro the internal reference comes first, then the label and the composed
            // fiscal number on separate wrapped lines, because the composed number can be long.
            String buildInvoiceNumber = buildInvoiceNumber();
            reportBuilder.printWrapped(PantheonRAApplication.context.getString(R.string.report_internal_invoice_number) + invoice.invoice_ref, ' ');
            reportBuilder.printWrapped(PantheonRAApplication.context.getString(R.string.report_invoice_number), ' ');
            reportBuilder.printWrapped(buildInvoiceNumber, ' ');
            if (invoice.is_canceled) {
                Invoice canceled = invoice.getCanceled();
                if (invoice.invoice_num > canceled.invoice_num) {
                    StringBuilder reversedLine = new StringBuilder();
                    SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_reversed_invoice_zki, reversedLine, ": ");
                    StringUtils.appendAndPrint(reversedLine, canceled.zki_code, reportBuilder);
                }
            }
        } else {
            StringUtils.appendAndPrint(new StringBuilder().append(PantheonRAApplication.context.getString(R.string.report_invoice_number)), invoice.invoice_ref, reportBuilder);
        }
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            if (printedCopy != null && FiscalConfig.isSloveniaOrMontenegro()) {
                if (printedCopy.anCopyNumber.intValue() > 0) {
                    StringBuilder copyNumberLine = new StringBuilder();
                    SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_copy_number, copyNumberLine, " ");
                    reportBuilder.printLine(copyNumberLine.append(String.valueOf(printedCopy.anCopyNumber)).toString());
                    StringBuilder copyDateLine = new StringBuilder();
                    SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_copy_date, copyDateLine, " ");
                    reportBuilder.printLine(copyDateLine.append(FormatUtils.formatDisplayDateTime(printedCopy.adCopyDatetime)).toString());
                }
                if (invoice.adVKRInvoiceDate != null) {
                    reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_date_original) + FormatUtils.formatDisplayDate(invoice.adVKRInvoiceDate));
                } else {
                    String trim = PantheonRAApplication.context.getString(R.string.report_date_original).trim();
                    String formatDisplayDateTime = FormatUtils.formatDisplayDateTime(invoice.invoice_uts);
                    // Same split rule as printWide: in Slovenia, when the trimmed label plus the
                    // date-time is longer than the width, they take two lines.
                    if (FiscalConfig.getCountry() == Country2.SLOVENIA && (trim + formatDisplayDateTime).length() > reportBuilder.width) {
                        reportBuilder.printLine(trim);
                        reportBuilder.printLine(formatDisplayDateTime);
                    } else {
                        reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_date_original) + formatDisplayDateTime);
                    }
                }
            } else {
                reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_date) + FormatUtils.formatDisplayDateTime(invoice.invoice_uts));
            }
        }
        // Unlike printWide, delivery and payment dates need an account payment as well as a buyer,
        // and they are never shown in Montenegro.
        if ((invoice.partner_id != null || invoice.getInvoiceSubject() != null) && hasAccountPayment() && FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            if (invoice.delivery_uts != null) {
                reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_delivery_date) + FormatUtils.formatDisplayDate(invoice.delivery_uts));
            }
            if (invoice.payment_uts != null) {
                reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_payment_date) + FormatUtils.formatDisplayDate(invoice.payment_uts));
            }
        }
        if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town) && FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            StringUtils.appendAndPrint(new StringBuilder().append(PantheonRAApplication.context.getString(R.string.report_place)), companyUnit.town, reportBuilder);
        }
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            String userName = User.get(invoice.user_id.longValue()).getUserName();
            PosDevice posDevice = FiscalConfig.getPosDevice();
            // The second column starts where the operator text must begin to end at the right
            // edge. With width 32 and an operator text of 12 characters, it starts at 20, and the
            // device text fills the left side.
            LineFormatter lineFormatter = new LineFormatter(reportBuilder, new Integer[]{0, Integer.valueOf(reportBuilder.width - (PantheonRAApplication.context.getString(R.string.report_operator) + ":" + userName).length())});
            lineFormatter.setAlignment(0, 1);
            StringBuilder deviceLine = new StringBuilder();
            SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_device_number, deviceLine, " ");
            deviceLine.append(posDevice == null ? "-" : (Object) posDevice.device_number);
            lineFormatter.printColumns(deviceLine.toString(), PantheonRAApplication.context.getString(R.string.report_operator) + ":" + userName);
        }
        if (invoice.partner_id != null || invoice.getInvoiceSubject() != null) {
            reportBuilder.printLine("");
            MoveSubject invoiceSubject = invoice.getInvoiceSubject();
            if (invoiceSubject == null) {
                invoiceSubject = MoveSubject.from(invoice, Partner.get(invoice.partner_id.longValue()));
            }
            // R1 and R2 headings are used outside Montenegro. Montenegro always uses the generic
            // partner heading.
            if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
                if (FiscalConfig.getCompanyR1R2() == ReliefCode.R1) {
                    reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_invoice_r1));
                } else if (FiscalConfig.getCompanyR1R2() == ReliefCode.R2) {
                    reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_invoice_r2));
                } else {
                    reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_partner2));
                }
            } else {
                reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_partner2));
            }
            String name = invoiceSubject.name;
            if (name != null) {
                reportBuilder.printChunks(name);
            }
            if (invoiceSubject.vat_number != null) {
                Long partnerId = invoice.partner_id;
                if (partnerId == null) {
                    StringBuilder vatLine = new StringBuilder();
                    SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_tax_id2, vatLine, " ");
                    StringUtils.appendAndPrint(vatLine, invoiceSubject.vat_number, reportBuilder);
                } else {
                    Partner partner = Partner.get(partnerId.longValue());
                    StringBuilder vatLine = new StringBuilder();
                    SoapPropertyHelper.appendLabel(PantheonRAApplication.context, !partner.is_vat ? R.string.report_tax_id : R.string.report_tax_id2, vatLine, " ");
                    StringUtils.appendAndPrint(vatLine, invoiceSubject.vat_number, reportBuilder);
                }
            }
            String address = invoiceSubject.address;
            if (address != null) {
                for (String addressLine : address.split("\n")) {
                    reportBuilder.printChunks(addressLine);
                }
            }
            // In this layout the transaction reference is printed inside the buyer block, and only
            // when a buyer exists.
            if (hasAccountPayment()) {
                StringUtils.appendAndPrint(new StringBuilder().append(PantheonRAApplication.context.getString(R.string.report_transaction_id)), invoiceSubject.transaction_reference_number, reportBuilder);
            }
        }
        InvoiceReport2 summary = this.summary;
        summary.printByWidth(reportBuilder);
        if (FiscalConfig.isCommissionSales()) {
            reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_special_process));
        } else {
            TaxSummarySection taxSummarySection = this.taxSummary;
            if (!taxSummarySection.totalTax.isEqualTo(MoneyAmount.ZERO) || taxSummarySection.taxRows.size() > 0) {
                taxSummarySection.printByWidth(reportBuilder);
            }
        }
        if (!invoice.is_in_pdv) {
            reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_not_taxable));
        }
        // As in printWide, an invoice without payment types reports the error and stops here,
        // after the item and tax tables have already been printed.
        if (invoice.getPaymentTypes().size() == 0) {
            ErrorReporter.raiseError(R.string.error_invoice_missing_payment_type);
            return;
        }
        reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_payment_method));
        reportBuilder.addSingleLine();
        String totalText = FormatUtils.formatMoneyForPrint(invoice.total_amount_with_tax);
        String paidText = FormatUtils.formatMoneyForPrint(invoice.paid_amount);
        // The amount column starts one character before the paid text would reach the right edge:
        // width 32 with "18,40" puts it at 26.
        LineFormatter paymentColumns = new LineFormatter(reportBuilder, new Integer[]{0, Integer.valueOf((reportBuilder.width - paidText.length()) - 1)});
        paymentColumns.setAlignment(0, 1);
        if (FiscalConfig.getCountry() == Country2.CROATIA) {
            if (invoice.getPaymentTypes().size() == 1) {
                paymentColumns.printColumns(PaymentType.get(invoice.getPaymentTypes().get(0).payment_type_id.longValue()).payment_method, paidText);
            } else {
                paymentColumns.printColumns(PaymentMethod3.OTHER.toString(), paidText);
            }
        } else if (invoice.getPaymentTypes().size() == 1 && !invoice.is_canceled) {
            paymentColumns.printColumns(invoice.getPaymentTypes().get(0).payment_type_name.trim(), paidText);
        } else {
            for (InvoicePaymentType paymentType : invoice.getPaymentTypes()) {
                paymentColumns.printColumns(paymentType.payment_type_name.trim(), FormatUtils.formatMoneyForPrint(paymentType.amount));
            }
        }
        // Same change rule as printWide: over 0.01 overpaid on a non-canceled invoice.
        if (!invoice.is_canceled && invoice.paid_amount.subtract(summary.amountToPay).isGreaterThan(0.01d)) {
            paymentColumns.printColumns(PantheonRAApplication.context.getString(R.string.report_total_returned), FormatUtils.formatMoneyForPrint(invoice.paid_amount.subtract(summary.amountToPay)));
        }
        MoneyAmount insuranceAmount;
        if (invoiceVetInsurance != null && (insuranceAmount = invoiceVetInsurance.insurance_amount) != null && insuranceAmount.isGreaterThan(MoneyAmount.ZERO) && invoiceVetInsurance.insurance_factor != null) {
            reportBuilder.addSingleLine();
            paymentColumns.printColumns(PantheonRAApplication.context.getString(R.string.report_net_amount), FormatUtils.formatMoneyForPrint(invoice.total_amount));
            if (invoice.is_in_pdv) {
                paymentColumns.printColumns(PantheonRAApplication.context.getString(R.string.report_total_tax), FormatUtils.formatMoneyForPrint(invoice.total_tax));
            }
            paymentColumns.printColumns(PantheonRAApplication.context.getString(R.string.report_total), totalText);
            reportBuilder.addDoubleLine();
            paymentColumns.printColumns(StringUtil.builderOf(invoiceVetInsurance.insurance_factor.multiply(MoneyAmount.ONE_HUNDRED).roundToCents().stripTrailingZeros().toPlainString()).append(PantheonRAApplication.context.getString(R.string.report_insurance_net)).toString(), FormatUtils.formatMoneyForPrint(invoiceVetInsurance.insurance_amount));
            String toPay = FormatUtils.formatMoneyForPrint(invoice.total_amount_with_tax.subtract(invoiceVetInsurance.insurance_amount));
            reportBuilder.addDoubleLine();
            paymentColumns.printColumns(PantheonRAApplication.context.getString(R.string.report_to_pay), toPay);
        } else {
            reportBuilder.addSingleLine();
            paymentColumns.printColumns(PantheonRAApplication.context.getString(R.string.report_to_pay), totalText);
        }
        reportBuilder.printLine("");
        Number returnFee = invoice.total_amount_fee;
        if (returnFee != null && !FormatUtils.isZero(returnFee.doubleValue())) {
            reportBuilder.printTrimmed(reportBuilder.formatAmountLine(PantheonRAApplication.context.getString(R.string.report_return_fee), invoice.total_amount_fee, 10));
        }
        if (invoice.order_number != null) {
            StringUtils.appendAndPrint(new StringBuilder().append(PantheonRAApplication.context.getString(R.string.report_order_number)), invoice.order_number, reportBuilder);
        }
        if (FiscalConfig.isFiscalEnabled()) {
            StringBuilder zkiLine = new StringBuilder();
            zkiLine.append(PantheonRAApplication.context.getString(R.string.report_zki));
            String zkiCode = invoice.zki_code;
            zkiLine.append(zkiCode == null ? "" : zkiCode.toString());
            reportBuilder.printLine(zkiLine.toString());
            StringBuilder jirLine = new StringBuilder();
            jirLine.append(PantheonRAApplication.context.getString(R.string.report_jir));
            String jirCode = invoice.jir_code;
            jirLine.append(jirCode == null ? "" : jirCode.toString());
            reportBuilder.printLine(jirLine.toString());
            if (FiscalConfig.getCountry() == Country2.SLOVENIA && invoice.adVKRInvoiceDate != null && invoice.acVKRInvoiceNumber != null) {
                reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_vkr_date) + FormatUtils.formatDisplayDate(invoice.adVKRInvoiceDate));
                StringBuilder vkrNumberLine = new StringBuilder();
                vkrNumberLine.append(PantheonRAApplication.context.getString(R.string.report_vkr_invoice_number));
                String vkrNumber = invoice.acVKRInvoiceNumber;
                vkrNumberLine.append(vkrNumber == null ? "" : vkrNumber.toString());
                reportBuilder.printLine(vkrNumberLine.toString());
                StringBuilder vkrSetLine = new StringBuilder();
                vkrSetLine.append(PantheonRAApplication.context.getString(R.string.report_vkr_set_number));
                String vkrSet = invoice.acVKRSetNumber;
                vkrSetLine.append(vkrSet == null ? "" : vkrSet.toString());
                reportBuilder.printLine(vkrSetLine.toString());
                StringBuilder vkrSerialLine = new StringBuilder();
                vkrSerialLine.append(PantheonRAApplication.context.getString(R.string.report_vkr_serial_number));
                String vkrSerial = invoice.acVKRSerialNumber;
                StringUtils.appendAndPrint(vkrSerialLine, vkrSerial == null ? "" : vkrSerial.toString(), reportBuilder);
            }
        }
        if (invoiceVetInsurance != null) {
            MoneyAmount insuranceAmount2 = invoiceVetInsurance.insurance_amount;
            if (insuranceAmount2 != null && insuranceAmount2.isGreaterThan(MoneyAmount.ZERO) && invoiceVetInsurance.insurance_factor != null) {
                reportBuilder.addDoubleLine();
                reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_insurance_policy_number));
                String policyNumber = invoiceVetInsurance.insurance_policy_number;
                // The policy number and insurer name each get their own label line and are wrapped
                // to the builder width below it.
                reportBuilder.printLine(ReportBuilder.wrap(reportBuilder.width, policyNumber));
                reportBuilder.printLine(PantheonRAApplication.context.getString(R.string.report_insurance_company_name));
                String insuranceName = invoiceVetInsurance.insurance_name;
                reportBuilder.printLine(ReportBuilder.wrap(reportBuilder.width, insuranceName));
                reportBuilder.addSingleLine();
            }
        }
        PosPaymentReporter.reportPaymentNumbers(reportBuilder, invoice);
        // Here the invoice note prints before the configured texts, the reverse of printWide.
        if (!FormatUtils.isBlank(invoice.note)) {
            reportBuilder.addSingleLine();
            reportBuilder.printLine(invoice.note);
            reportBuilder.addSingleLine();
        }
        printTexts(reportBuilder);
        String footer = ConfigStore.getString("printer_bill_footer");
        if (!FormatUtils.isBlank(footer)) {
            reportBuilder.printTrimmedWrapped(footer);
        }
        // Same QR field rules as printWide. These fields are set on the builder, not printed here.
        if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            String buildUpnQrCode = buildUpnQrCode(invoice);
            if (FiscalConfig.isFiscalEnabled() && !TextUtils.isEmpty(invoice.zki_code)) {
                reportBuilder.noteA = new FiscalManager().buildInvoiceCode(invoice.zki_code, invoice.invoice_uts);
            }
            if (FiscalConfig.getCountry() == Country2.SLOVENIA && ConfigStore.getBooleanOrDefault("si_scan_pay_qr_enabled", false)) {
                FiscalDevice printerType = FiscalConfig.getPrinterType();
                if ((printerType == FiscalDevice.SUNMI || printerType == FiscalDevice.OCPP_M05) && !TextUtils.isEmpty(buildUpnQrCode)) {
                    reportBuilder.noteB = buildUpnQrCode;
                    reportBuilder.noteC = buildScanPayQr(reportBuilder);
                }
            }
        } else if (FiscalConfig.isFiscalEnabled() && FiscalConfig.getCountry() == Country2.MONTENEGRO && !TextUtils.isEmpty(invoice.zki_code)) {
            reportBuilder.noteA = new FiscalManager().buildVerificationUrl(invoice.zki_code, invoice.invoice_uts, invoice.invoice_num, invoice.total_amount_with_tax);
        }
        // Signature lines are added only for Kosovo when the B2B override is on. Four blank lines
        // leave room above them.
        if (FiscalConfig.getCountry() == Country2.KOSOVO && FiscalConfig.isFiskalB2bOverride()) {
            reportBuilder.printLine("");
            reportBuilder.printLine("");
            reportBuilder.printLine("");
            reportBuilder.printLine("");
            int width = reportBuilder.width;
            // Below 80 columns each signature gets its own line, with the label at column 0 and
            // underscores from column 10 to the edge: width 48 gives 38 underscores. At 80 or
            // more, the three labels sit side by side in 26-wide columns padded with underscores.
            if (width < 80) {
                LineFormatter signatureColumns = new LineFormatter(reportBuilder, new Integer[]{0, 10});
                signatureColumns.setAlignment(0, 1);
                int lineLength = width - 10;
                signatureColumns.printColumns(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_signature1, new StringBuilder(), ":"), ReportBuilder.repeat(lineLength, "_"));
                reportBuilder.printLine("");
                signatureColumns.printColumns(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_signature2, new StringBuilder(), ":"), ReportBuilder.repeat(lineLength, "_"));
                reportBuilder.printLine("");
                signatureColumns.printColumns(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_signature3, new StringBuilder(), ":"), ReportBuilder.repeat(lineLength, "_"));
                reportBuilder.printLine("");
            } else {
                LineFormatter signatureColumns = new LineFormatter(reportBuilder, new Integer[]{0, 26, 52});
                signatureColumns.setAlignment(0, 0, 0);
                signatureColumns.printColumns(ReportBuilder.pad(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_signature1, new StringBuilder(), ": "), 26, '_', false), ReportBuilder.pad(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_signature2, new StringBuilder(), ":"), 26, '_', false), ReportBuilder.pad(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_signature3, new StringBuilder(), ":"), 26, '_', false));
                reportBuilder.printLine("");
            }
        }
        reportBuilder.addSingleLine();
        reportBuilder.printTrimmedWrapped(PantheonRAApplication.context.getString(R.string.report_copiright_notice));
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and has no effect at run time, so the original throwable,
        // even a checked one, is thrown as it is. The declared RuntimeException return type only
        // lets callers write a throw statement; the method never returns.
        throw (T) thrown;
    }
}
