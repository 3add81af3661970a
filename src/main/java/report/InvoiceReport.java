/*
 * Exports the invoices in a date range to two semicolon-separated text files, one row per invoice
 * and one row per invoice item, and writes a third file of MD5 and SHA-1 checksums of those two.
 * writeInvoices queries the matching invoice ids, then loads each invoice with its partner or move
 * subject, taxes, payments, user and items. It builds each row field by field through appendField,
 * which always appends a separator, so every column keeps its position. Many columns are filled
 * only for invoices dated on or after a cutover moment set in the constructor, and earlier
 * invoices get empty fields there. writeChecksums hashes the files from disk, so it must run after
 * both files are complete.
 */
package report;

import app.holder.ErrorReporter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceTax;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.database.DbSession;
import app.enums.DocumentType2;
import app.enums.PaymentMethod3;
import app.enums.TaxType;
import app.fiscal2.InvoiceNumbering;
import app.fiscal2.MoneyAmount;
import app.fiscal2.NumberCounter;
import okio.Buffer;
import okio.ByteString;
import okio.Okio;
import okio.Source;
import util.SoapPropertyHelper;
import app.util.FormatUtils;
import app.util.StreamCloseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okio.BufferedSink;

import si.a1.blagajna.R;

public final class InvoiceReport
{
    /**
     * The three rates are matched against tax factors with equals in the sum and item helpers, so
     * a tax lands in a rate column only when its factor equals one of these values.
     */
    public static final MoneyAmount reducedRate;
    public static final MoneyAmount standardRate;
    public static final MoneyAmount flatRate;
    /**
     * Zero is also the exemption rate: passed to sumBaseByRate or itemTaxByRate, it selects PDV
     * taxes that have a zero factor.
     */
    public static final MoneyAmount zero;
    /**
     * Amounts get exactly two decimals, a comma separator and no grouping, so 1234.5 is written as
     * 1234,50 and zero as 0,00; extra decimals are rounded by DecimalFormat's default half-even
     * mode.
     */
    public static final DecimalFormat amountFormat;
    public final Date from;
    public final Date to;
    /**
     * Invoices dated before this moment get an empty field wherever appendFieldAfterCutover is
     * used.
     */
    public final Date cutoverDate;
    /**
     * Every string written to the report and checksum files is encoded with this charset, so the
     * files' bytes, and therefore their hashes, depend on it.
     */
    public final Charset charset;
    public final SimpleDateFormat dateFormat;
    public final SimpleDateFormat timeFormat;
    /**
     * Read once per report and written as the first column of every invoice row and every item
     * row.
     */
    public final String companyOib;

    static
    {
        reducedRate = new MoneyAmount("0.095");
        standardRate = new MoneyAmount("0.22");
        flatRate = new MoneyAmount("0.08");
        zero = MoneyAmount.ZERO;
        DecimalFormatSymbols amountSymbols = new DecimalFormatSymbols();
        amountSymbols.setDecimalSeparator(',');
        amountFormat = new DecimalFormat("##############0.00", amountSymbols);
    }

    public InvoiceReport(Date from, Date to)
    {
        Date deadline = FiscalConfig.croatiaDeadline;
        companyOib = ConfigStore.getString("company_oib");
        // Locale.US keeps the digits ASCII whatever the device locale is; the date comes out as
        // eight digits, year first.
        dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

        // The report still builds with the range as given, and the later query then matches no
        // rows, because it requires from <= invoice_uts <= to.
        if (from.after(to))
        {
            ErrorReporter.showError(R.string.error_report_wrong_date_order);
        }

        this.from = from;
        this.to = to;

        // Cp1250 is preferred, and UTF-8 is used only when the runtime lacks it; that choice
        // changes the bytes of non-ASCII text and so changes the checksums.
        if (Charset.isSupported("Cp1250"))
        {
            charset = Charset.forName("Cp1250");
        }
        else
        {
            charset = Charset.forName("UTF-8");
        }

        DecimalFormat moneyFormat = FormatUtils.moneyFormat;

        // The cutover moment is built at midnight in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2016, Calendar.JULY, 1, 0, 0, 0);
        cutoverDate = calendar.getTime();
    }

    /**
     * Writes the header rows, then one row per invoice to glavaStream and one row per item to
     * postavkeStream. Each row starts with CRLF rather than ending with it, so neither file ends
     * with a line break. Both sinks are flushed but not closed, so the caller keeps ownership of
     * them.
     */
    public static void writeInvoices(InvoiceReport report, BufferedSink glavaStream, BufferedSink postavkeStream) throws IOException
    {
        //  Column header row for invoices
        DateFormat timeFormat = report.timeFormat;
        DateFormat dateFormat = report.dateFormat;
        String companyOib = report.companyOib;
        Charset charset = report.charset;
        // There are 46 column names, each followed by a semicolon. Each invoice row below appends
        // exactly 46 fields in this order, so a new column needs a matching append in both the PDV
        // and the non-PDV branch.
        glavaStream.writeString("Dav st;Rac dat;Rac cas;Rac nac;Racst pp;Racst en;Racst zap;Kupec;Kupec id;Rac vred;Rac povr;Rac plac;Plac got;Plac kart;Plac ostalo;Dav st zav;" +
                                   "Rac 9,5 % DDV osn;Rac 9,5 % DDV;Rac 22 % DDV osn;Rac 22 % DDV;Rac 8 % pav osn;Rac 8 % pav;Rac davki ostalo;Rac oprosc;Rac dob76a;Rac neobd;Rac poseb;" +
                                   "Oper oznaka;Oper dav st;Zoi;Eor;Eor nakn;Sprem racst pp;Sprem racst en;Sprem racst zap;Sprem rac dat;Sprem rac cas;Sprem vkr st;Sprem vkr set;Sprem vkr ser;" +
                                   "Sprem vkr dat;Sprem nep dat;Sprem nep cas;Sprem nep st;Rac opombe;VKR;", charset);
        glavaStream.flush();

        //  Column header row for invoice items
        postavkeStream.writeString("Dav st;Rac dat;Rac cas;Racst pp;Racst en;Racst zap;Dav st zav;Post id;Post opis;Post kol;Post em;Post em cena;Post em vrednost;Post 9,5 % DDV;Post 22 % DDV;Post 8 % pav;" +
                                     "Post davki ostalo;Post oprosc;Post dob76a;Post neobd;Post poseb;Sprem nep st;Post opombe;", charset);
        // The item header above has 23 columns; item rows carry the same invoice-number fields as
        // invoice rows but have no Rac nac column.
        postavkeStream.flush();

        //  Query invoices from database
        ArrayList<Long> invoiceIds = new ArrayList<>();
        SQLiteDatabase database = DbSession.getInstance().getOpenDatabase();
        DocumentType2 documentType = DocumentType2.INVOICE;
        String rawQuery = "select invoice_id from tRA_Move where invoice_type = ? and invoice_uts >= ? and invoice_uts <= ? order by invoice_uts";
        String[] selectionArgs = {"I", FormatUtils.formatSqlDateTime(report.from), FormatUtils.formatSqlDateTime(report.to)};
        Cursor cursor = database.rawQuery(rawQuery, selectionArgs);
        // All ids are read and the cursor is closed before any invoice is loaded, so the
        // per-invoice lookups below run without this cursor open.
        for (boolean next = cursor.moveToFirst(); next; next = cursor.moveToNext())
        {
            long invoiceId = cursor.getLong(0);
            invoiceIds.add(invoiceId);
        }
        cursor.close();

        //  Iterate through invoices and write them to the files
        for (Long invoiceId: invoiceIds)
        {
            Invoice invoice = Invoice.get(invoiceId);

            //  first write the invoice line

            //  newline
            glavaStream.writeString("\r\n", charset);

            InvoiceNumbering invoiceNumber = invoice.getInvoiceNumber();

            Partner partner = null;
            MoveSubject moveSubject = null;
            // When the invoice has a partner id, the stored move subject wins, and the partner
            // record is loaded only if no subject exists. With no partner id both stay null and
            // the two customer columns are left empty.
            if (invoice.partner_id != null)
            {
                moveSubject = MoveSubject.queryInvoiceSubjectForInvoice(invoice.id);
                if (moveSubject == null)
                {
                    partner = Partner.get(invoice.partner_id);
                }
            }

            SparseArray<InvoiceTax> invoiceTaxes = invoice.getInvoiceTaxes();
            ArrayList<InvoicePaymentType> payments = invoice.getPaymentTypes();

            User user = User.get(invoice.user_id);

            StringBuilder lineBuilder = new StringBuilder();
            appendField(lineBuilder, companyOib);
            appendField(lineBuilder, dateFormat.format(invoice.invoice_uts));
            appendField(lineBuilder, timeFormat.format(invoice.invoice_uts));
            // Rac nac is the constant B, written only for invoices at or after the cutover.
            report.appendFieldAfterCutover(lineBuilder, "B", invoice.invoice_uts);
            // Always adds three fields; see appendInvoiceNumber.
            appendInvoiceNumber(invoice, invoiceNumber, lineBuilder);
            if (partner != null)
            {
                // Name, street, number, zip and town are joined with single spaces, null parts are
                // skipped, and the result is cut to 50 characters; for example, name Shop, street
                // null and number 5 give Shop 5.
                String customerNameCombined = (truncate(50, (withTrailingSpace(partner.name) + withTrailingSpace(partner.street) +
                                                             withTrailingSpace(partner.street_num) + withTrailingSpace(partner.zip_code) + withTrailingSpace(partner.town)).trim()));
                appendField(lineBuilder, customerNameCombined);
                appendField(lineBuilder, truncate(20, partner.oib));
            }
            else if (moveSubject != null)
            {
                // Only the address part has its line breaks replaced by spaces. The joined name
                // and address are limited to 50 characters and the VAT number to 20.
                String customerNameCombined = (truncate(50, (withTrailingSpace(moveSubject.name) + withTrailingSpace(moveSubject.address).replace("\n", " ")).trim()));
                appendField(lineBuilder, customerNameCombined);
                appendField(lineBuilder, truncate(20, moveSubject.vat_number));
            }
            else
            {
                // Two empty fields keep the customer and customer id columns in place.
                lineBuilder.append(";");
                lineBuilder.append(";");
            }
            // The total with tax fills Rac vred and, from the cutover on, Rac plac too, with Rac
            // povr always empty between them.
            appendField(lineBuilder, formatAmount(invoice.total_amount_with_tax));
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, formatAmount(invoice.total_amount_with_tax), invoice.invoice_uts);
            // Payments are split into cash, card and everything else, so these three columns add
            // up to the sum of all payment amounts; an invoice without payments gets 0,00 in each.
            appendField(lineBuilder, formatAmount(sumPaymentsByMethod(payments, PaymentMethod3.CASH)));
            appendField(lineBuilder, formatAmount(sumPaymentsByMethod(payments, PaymentMethod3.CARD)));
            MoneyAmount otherSubtotal = MoneyAmount.ZERO;
            for (InvoicePaymentType payment : payments)
            {
                if (payment.getPaymentMethod() != PaymentMethod3.CASH && payment.getPaymentMethod() != PaymentMethod3.CARD)
                {
                    otherSubtotal = otherSubtotal.add(payment.amount);
                }
            }
            appendField(lineBuilder, formatAmount(otherSubtotal));
            // The Dav st zav column is empty on both sides of the cutover.
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            // For invoices in the PDV system, ten tax columns come from the invoice's tax records.
            // Otherwise the first nine stay empty and the whole total goes into Rac neobd, so both
            // branches add ten fields.
            if (invoice.is_in_pdv)
            {
                //  Base 9,5 %
                MoneyAmount reducedAmount = reducedRate;
                // Base and tax sums each pick only PDV taxes whose factor equals the rate, and
                // give 0,00 when no tax matches.
                MoneyAmount reducedInvoiceBase = sumBaseByRate(invoiceTaxes, reducedAmount);
                report.appendFieldAfterCutover(lineBuilder, formatAmount(reducedInvoiceBase), invoice.invoice_uts);
                //  Dav 9,5 %
                MoneyAmount reducedInvoiceSum = sumTaxByRate(invoiceTaxes, reducedAmount);
                appendField(lineBuilder, formatAmount(reducedInvoiceSum));
                //  Base 22 %
                MoneyAmount standardRate = InvoiceReport.standardRate;
                MoneyAmount standardInvoiceBase = sumBaseByRate(invoiceTaxes, standardRate);
                report.appendFieldAfterCutover(lineBuilder, formatAmount(standardInvoiceBase), invoice.invoice_uts);
                //  Dav 22 %
                MoneyAmount standardInvoiceSum = sumTaxByRate(invoiceTaxes, standardRate);
                appendField(lineBuilder, formatAmount(standardInvoiceSum));
                MoneyAmount flatRate = InvoiceReport.flatRate;
                MoneyAmount flatInvoiceBase = sumBaseByRate(invoiceTaxes, flatRate);
                report.appendFieldAfterCutover(lineBuilder, formatAmount(flatInvoiceBase), invoice.invoice_uts);
                MoneyAmount flatInvoiceSum = sumTaxByRate(invoiceTaxes, flatRate);
                report.appendFieldAfterCutover(lineBuilder, formatAmount(flatInvoiceSum), invoice.invoice_uts);
                // Other taxes add the tax amount of every tax that is not PDV, whatever its
                // factor.
                MoneyAmount otherTaxes = MoneyAmount.ZERO;
                if (invoiceTaxes != null)
                {
                    for (int i = 0; i < invoiceTaxes.size(); i++)
                    {
                        InvoiceTax invoiceTax = invoiceTaxes.valueAt(i);
                        if (invoiceTax.getTax().tax_type != TaxType.PDV)
                        {
                            otherTaxes = otherTaxes.add(invoiceTax.tax_amount);
                        }
                    }
                }
                report.appendFieldAfterCutover(lineBuilder, formatAmount(otherTaxes), invoice.invoice_uts);
                //  Rac oprosc
                MoneyAmount exemption = sumBaseByRate(invoiceTaxes, zero);
                report.appendFieldAfterCutover(lineBuilder, formatAmount(exemption), invoice.invoice_uts);
                //  Rac dob76a
                report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
                //  Rac neobd
                report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            }
            else
            {
                // These nine empty fields cover the columns from the 9,5 % base through Rac
                // dob76a, matching the first nine fields of the PDV branch.
                lineBuilder.append(";");
                lineBuilder.append(";");
                lineBuilder.append(";");
                lineBuilder.append(";");
                lineBuilder.append(";");
                lineBuilder.append(";");
                lineBuilder.append(";");
                lineBuilder.append(";");
                lineBuilder.append(";");
                report.appendFieldAfterCutover(lineBuilder, formatAmount(invoice.total_amount_with_tax), invoice.invoice_uts);
            }
            //  Rac poseb
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            // The operator name and tax number, the Zoi and Eor codes, and fourteen empty fields
            // up to Rac opombe follow here, all empty before the cutover.
            report.appendFieldAfterCutover(lineBuilder, user.getSimpleUserName(), invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, user.oib, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, invoice.zki_code, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, invoice.jir_code, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            report.appendFieldAfterCutover(lineBuilder, null, invoice.invoice_uts);
            // The VKR column, the 46th field, is D when the invoice has a VKR number and empty
            // otherwise.
            if (TextUtils.isEmpty(invoice.acVKRInvoiceNumber))
            {
                //  VKR
                lineBuilder.append(";");
            }
            else
            {
                appendField(lineBuilder, "D");
            }
            // The row is written without a line break; the next row's leading CRLF ends it.
            glavaStream.writeString(lineBuilder.toString(), charset);

            //  Write invoice items
            for (int i = 0; i < invoice.getInvoiceItems().size(); i++)
            {
                //  newline
                postavkeStream.writeString("\r\n", charset);

                // Item rows repeat the invoice's tax number, date, time and number, so each item
                // row can be matched to its invoice row.
                InvoiceItem item = invoice.getInvoiceItems().get(i);
                // The product is looked up only for its code.
                Product product = Product.get(item.product_id);

                InvoiceNumbering invoiceNumbering = invoice.getInvoiceNumber();

                StringBuilder itemBuilder = new StringBuilder();
                appendField(itemBuilder, companyOib);
                appendField(itemBuilder, dateFormat.format(invoice.invoice_uts));
                appendField(itemBuilder, timeFormat.format(invoice.invoice_uts));
                appendInvoiceNumber(invoice, invoiceNumbering, itemBuilder);
                itemBuilder.append(";"); //  Dav st zav
                appendField(itemBuilder, product.code);
                // The item name is cut to 50 characters, and quantity and prices use the same
                // two-decimal comma format as amounts.
                appendField(itemBuilder, truncate(50, item.product_name));
                appendField(itemBuilder, formatAmount(item.quantity));
                appendField(itemBuilder, item.measure_ref);
                appendField(itemBuilder, formatAmount(item.price_with_tax));
                appendField(itemBuilder, formatAmount(item.total_price_with_tax));
                // Item taxes are recomputed from the item's tax group instead of read from stored
                // values: the net price is derived from the gross total and multiplied by the
                // rate.
                if (invoice.is_in_pdv)
                {
                    // Despite their variable names, these values are tax amounts. For example, a
                    // total of 12.20 in a group holding one 22 % PDV tax gives a net of 10.00, so
                    // 2,20 goes in the 22 % column and 0,00 in the others.
                    MoneyAmount reducedInvoiceItemBase = itemTaxByRate(item, reducedRate);
                    appendField(itemBuilder, formatAmount(reducedInvoiceItemBase));
                    MoneyAmount standardInvoiceItemBase = itemTaxByRate(item, standardRate);
                    appendField(itemBuilder, formatAmount(standardInvoiceItemBase));
                    MoneyAmount flatInvoiceItemTax = itemTaxByRate(item, flatRate);
                    report.appendFieldAfterCutover(itemBuilder, formatAmount(flatInvoiceItemTax), invoice.invoice_uts);
                    // Other taxes are the net price times the sum of all non-PDV factors in the
                    // group; for example, a net of 10.00 with one non-PDV factor of 0.05 gives
                    // 0,50.
                    ArrayList<Tax> taxes = Tax.queryByTaxGroupId(item.tax_group_id);
                    MoneyAmount invoiceItemPriceWithoutTax = itemPriceWithoutTax(item);
                    MoneyAmount nonPDVTax = MoneyAmount.ZERO;
                    for (Tax tax : taxes)
                    {
                        if (tax.tax_type != TaxType.PDV)
                        {
                            nonPDVTax = nonPDVTax.add(tax.factor);
                        }
                    }
                    MoneyAmount otherTaxes = invoiceItemPriceWithoutTax.multiply(nonPDVTax);
                    report.appendFieldAfterCutover(itemBuilder, formatAmount(otherTaxes), invoice.invoice_uts);
                    // The exemption is the full net price when the group has a zero-factor PDV
                    // tax, and 0,00 otherwise.
                    MoneyAmount exemption = itemTaxByRate(item, zero);
                    report.appendFieldAfterCutover(itemBuilder, formatAmount(exemption), invoice.invoice_uts);
                    //  Post dob76a
                    itemBuilder.append(";");
                    //  Post neobd
                    itemBuilder.append(";");
                }
                else
                {
                    //  Post 9,5 PDV
                    itemBuilder.append(";");
                    //  Post 22 PDV
                    itemBuilder.append(";");
                    //  Post 8 pav
                    itemBuilder.append(";");
                    //  Post davki ostalo
                    itemBuilder.append(";");
                    //  Post oprosc
                    itemBuilder.append(";");
                    //  Post dob76a
                    itemBuilder.append(";");
                    //  Post neobd
                    report.appendFieldAfterCutover(itemBuilder, formatAmount(item.total_price_with_tax), invoice.invoice_uts);
                }
                //  Post poseb
                postavkeStream.writeString(SoapPropertyHelper.join(itemBuilder, ";", ";", ";"), charset);
            }
        }

        // The final flush pushes out every row; the sinks stay open for the caller.
        glavaStream.flush();
        postavkeStream.flush();
    }

    /**
     * Hashes both finished files from disk and writes four CRLF-terminated lines, MD5 then SHA-1
     * for each file, as lowercase hex. Any change to the content or charset of those files changes
     * these lines.
     */
    public static void writeChecksums(InvoiceReport report, BufferedSink destStream, File invoicesFile, File invoiceItemsFile) throws IOException
    {
        String glavaMd5Hash = md5Of(invoicesFile);
        String glavaSha1Hash = sha1Of(invoicesFile);
        String postavkeMd5Hash = md5Of(invoiceItemsFile);
        String postavkeSha1Hash = sha1Of(invoiceItemsFile);

        String line1 = SoapPropertyHelper.concat3("IZPIS RACUNI GLAVE.TXT md5: ", glavaMd5Hash, "\r\n");
        destStream.writeString(line1, report.charset);

        String line2 = "IZPIS RACUNI GLAVE.TXT sha-1: " + glavaSha1Hash + "\r\n";
        destStream.writeString(line2, report.charset);

        String line3 = "IZPIS RACUNI POSTAVKE.TXT md5: " + postavkeMd5Hash + "\r\n";
        destStream.writeString(line3, report.charset);

        String line4 = "IZPIS RACUNI POSTAVKE.TXT sha-1: " + postavkeSha1Hash + "\r\n";
        destStream.writeString(line4, report.charset);

        destStream.flush();
    }

    /**
     * Always appends exactly three fields: the unit ref, then either an empty field and the VKR
     * number, or the device number and the counter number. Keeping the count at three holds the
     * column layout of both files.
     */
    public static void appendInvoiceNumber(Invoice invoice, InvoiceNumbering invoiceNumbering, StringBuilder lineBuilder)
    {
        NumberCounter counter = invoiceNumbering.counter;
        appendField(lineBuilder, counter.companyUnitRef);
        if (!TextUtils.isEmpty(invoice.acVKRInvoiceNumber))
        {
            lineBuilder.append(";");

            appendField(lineBuilder, invoice.acVKRInvoiceNumber);
        }
        else
        {
            appendField(lineBuilder, String.valueOf(counter.deviceNumber));
            appendField(lineBuilder, String.valueOf(counter.number));
        }
    }

    /**
     * A null field becomes an empty column. Each call adds exactly one separator, which keeps rows
     * aligned with the header.
     */
    public static void appendField(StringBuilder stringBuilder, String field)
    {
        if (field != null)
        {
            stringBuilder.append(field);
        }
        stringBuilder.append(";");
    }

    /**
     * Returns ZERO for an empty list; matching is by the method value returned for each payment.
     */
    public static MoneyAmount sumPaymentsByMethod(ArrayList<InvoicePaymentType> payments, PaymentMethod3 paymentMethod)
    {
        MoneyAmount sum = MoneyAmount.ZERO;
        for (InvoicePaymentType payment : payments)
        {
            if (payment.getPaymentMethod() == paymentMethod)
            {
                sum = sum.add(payment.amount);
            }
        }
        return sum;
    }

    /**
     * Treats every factor in the item's tax group, PDV or not, as additive: the gross total is
     * divided by one plus their sum. For example, factors 0.22 and 0.05 with a total of 25.40 give
     * 25.40 / 1.27 = 20.00. An empty group leaves the total unchanged.
     */
    public static MoneyAmount itemPriceWithoutTax(InvoiceItem item)
    {
        ArrayList<Tax> taxes = Tax.queryByTaxGroupId(item.tax_group_id);
        MoneyAmount taxFactorProduct = MoneyAmount.ZERO;
        for (Tax tax : taxes)
        {
            taxFactorProduct = taxFactorProduct.add(tax.factor);
        }
        return item.total_price_with_tax.divideRounded15(taxFactorProduct.add(BigDecimal.ONE));
    }

    /**
     * Reads the whole file into memory and returns its MD5 as lowercase hex. A missing file is
     * logged and rethrown; other read errors propagate unchecked through sneakyThrow.
     */
    public static String md5Of(File file) throws FileNotFoundException
    {
        try
        {
            Source source = Okio.source(file);
            try
            {
                Buffer buffer = new Buffer();
                buffer.writeAll(source);
                return buffer.readByteString(buffer.size()).md5().hex();
            }
            finally
            {
                // The source is closed even when reading fails, and a failure while closing also
                // reaches the IOException handler below.
                source.close();
            }
        }
        catch (FileNotFoundException e)
        {
            Log.d("ReportDurs", "Exception while getting FileInputStream", e);
            throw e;
        }
        catch (IOException e)
        {
            // okio declares its read errors; they pass on unchanged, as from the program's own copy
            throw sneakyThrow(e);
        }
    }

    /**
     * Uses the same reading and error handling as md5Of, but takes the digest from MessageDigest.
     * If no SHA-1 provider exists, the NoSuchAlgorithmException is logged and rethrown unchecked.
     */
    public static String sha1Of(File file) throws FileNotFoundException
    {
        MessageDigest messageDigest;
        try
        {
            messageDigest = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.d("ReportDurs", "Exception while getting digest", e);
            throw sneakyThrow(e);
        }

        try
        {
            Source source = Okio.source(file);
            try
            {
                Buffer buffer = new Buffer();
                buffer.writeAll(source);
                messageDigest.update(buffer.readByteString(buffer.size()).toByteArray());
                return ByteString.of(messageDigest.digest()).hex();
            }
            finally
            {
                source.close();
            }
        }
        catch (FileNotFoundException e)
        {
            Log.d("ReportDurs", "Exception while getting FileInputStream", e);
            throw e;
        }
        catch (IOException e)
        {
            // okio declares its read errors; they pass on unchanged, as from the program's own copy
            throw sneakyThrow(e);
        }
    }

    /**
     * Cuts the input to at most length UTF-16 chars; shorter input and null are returned as they
     * are.
     */
    public static String truncate(int length, String input)
    {
        if (input != null)
        {
            if (input.length() > length)
            {
                return input.substring(0, length);
            }
        }
        return input;
    }

    /**
     * Null maps to null, which appendField writes as an empty column.
     */
    public static String formatAmount(MoneyAmount amount)
    {
        if (amount == null)
        {
            return null;
        }
        return amountFormat.format(amount);
    }

    /**
     * A null part contributes nothing, so joining the parts and trimming leaves single spaces
     * between the parts that are present.
     */
    public static String withTrailingSpace(String field)
    {
        if (field == null)
        {
            return "";
        }
        return field.concat(" ");
    }

    /**
     * Sums the base amounts of PDV invoice taxes whose factor equals rate; a null array gives
     * ZERO. With a zero rate the result is the exempt base.
     */
    public static MoneyAmount sumBaseByRate(SparseArray<InvoiceTax> invoiceTaxes, MoneyAmount rate)
    {
        MoneyAmount sum = MoneyAmount.ZERO;
        if (invoiceTaxes != null)
        {
            for (int i = 0; i < invoiceTaxes.size(); i++)
            {
                InvoiceTax invoiceTax = invoiceTaxes.valueAt(i);
                if (invoiceTax.getTax().factor.equals(rate))
                {
                    if (invoiceTax.getTax().tax_type == TaxType.PDV)
                    {
                        sum = sum.add(invoiceTax.base_amount);
                    }
                }
            }
        }
        return sum;
    }

    /**
     * Uses the same selection as sumBaseByRate but sums the tax amounts instead of the bases.
     */
    public static MoneyAmount sumTaxByRate(SparseArray<InvoiceTax> invoiceTaxes, MoneyAmount rate)
    {
        MoneyAmount sum = MoneyAmount.ZERO;
        if (invoiceTaxes != null)
        {
            for (int i = 0; i < invoiceTaxes.size(); i++)
            {
                InvoiceTax invoiceTax = invoiceTaxes.valueAt(i);
                if (invoiceTax.getTax().factor.equals(rate))
                {
                    if (invoiceTax.getTax().tax_type == TaxType.PDV)
                    {
                        sum = sum.add(invoiceTax.tax_amount);
                    }
                }
            }
        }
        return sum;
    }

    /**
     * Recomputes one item's tax for a rate from its tax group. For zero, the result is the whole
     * net price when a zero-factor PDV tax exists, and ZERO otherwise. For any other rate, each
     * matching PDV tax adds the rate once to a multiplier, so one match gives net × rate and no
     * match gives ZERO.
     */
    public static MoneyAmount itemTaxByRate(InvoiceItem item, MoneyAmount rate)
    {
        ArrayList<Tax> taxes = Tax.queryByTaxGroupId(item.tax_group_id);
        MoneyAmount invoiceItemPriceWithoutTax = itemPriceWithoutTax(item);
        MoneyAmount sum = MoneyAmount.ZERO;
        // sum is still ZERO at this point, so this tests for the zero rate.
        if (rate.equals(sum))
        {
            for (Tax tax : taxes)
            {
                if (tax.factor.equals(rate))
                {
                    if (tax.tax_type == TaxType.PDV)
                    {
                        return invoiceItemPriceWithoutTax;
                    }
                }
            }
            return MoneyAmount.ZERO;
        }

        for (Tax tax : taxes)
        {
            if (tax.factor.equals(rate))
            {
                if (tax.tax_type == TaxType.PDV)
                {
                    sum = sum.add(rate);
                }
            }
        }

        return invoiceItemPriceWithoutTax.multiply(sum);
    }

    /**
     * Before the cutover the column is written empty whatever field holds; at or after it the
     * field goes through appendField. Either way exactly one field is added.
     */
    public void appendFieldAfterCutover(StringBuilder lineBuilder, String field, Date invoiceDate)
    {
        if (invoiceDate.before(cutoverDate))
        {
            lineBuilder.append(";");
        }
        else
        {
            appendField(lineBuilder, field);
        }
    }

    /**
     * Chooses the public documents folder when external storage is mounted, and the app's internal
     * files folder otherwise, makes sure the folder exists, then builds a LineFormatter over this
     * report and that folder. The returned URI points at the folder, not at a file.
     */
    public Uri getReportUri()
    {
        File file;
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        }
        else
        {
            file = PantheonRAApplication.instance.getFilesDir();
        }
        //  Make folder if it doesn't exist
        if (!file.isDirectory())
        {
            file.mkdirs();
        }

        try
        {
            // A StreamCloseException from building the LineFormatter is only logged, so the folder
            // URI is returned even then.
            new LineFormatter(this, file);
        }
        catch (StreamCloseException e)
        {
            Log.d("ReportDurs", "error closing streams", e);
        }

        return Uri.fromFile(file);
    }

    //  Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call sites and the cast is erased, so the
        // original checked exception is thrown unchanged without a ClassCastException. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
