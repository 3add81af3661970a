/*
 * Prints a tax summary block for a receipt in three paper widths, and loads per-rate tax rows from
 * the database. loadTaxRows resets the totals and reads the move's is_in_pdv flag. It then groups
 * the move's tax lines by tax reference and rate into TableSummary rows, summing tax, base and
 * price with tax into the shared fields. printNarrow, printMedium and printWide read taxRows,
 * totalTax and totalBase, so these fields must be filled before any print call. The constructor's
 * mode picks the layout: 0 casts entries to PrintRow, and any other value casts them to
 * TableSummary.
 */
package report;

import android.content.Context;
import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Tax;

import java.util.ArrayList;

import app.syratra.CursorUtils;
import app.database.DbSession;
import app.enums.TaxType;
import app.fiscal2.MoneyAmount;
import app.text.StringUtils;
import app.strings.StringBuilderUtils;

import si.a1.blagajna.R;

/**
 * Ispis tabele poreza (stavka: osnovica, stopa, iznos) za račun.
 * Mode 0 prints the rows by tax type; any other mode prints the per-rate tax table filled by loadTaxRows.
 */
public final class TaxSummarySection extends BaseReportPrinter {

    /**
     * Fixed at construction; each print method switches on it, with 0 selecting the by-type layout
     * and every other value falling through to the per-rate layout.
     */
    public final int mode;

    public TaxSummarySection(int mode) {
        this.mode = mode;
    }

    /**
     * Raw list whose elements each print method casts to PrintRow in mode 0 and to TableSummary
     * otherwise; loadTaxRows replaces it with a new list on every call.
     */
    public ArrayList taxRows;
    public MoneyAmount totalTax;
    public MoneyAmount totalBase;
    public MoneyAmount totalWithTax;
    /**
     * Set from is_in_pdv only when the move query returns a row; otherwise it keeps its earlier
     * value, which is false on a new instance.
     */
    public boolean inPdv;

    /**
     * In mode 0 the narrow columns add up to 12 + 10 + 10 = 32 characters (label, base, tax); the
     * totals row reads totalBase and totalTax, so both must be non-null before printing.
     */
    @Override
    public final void printNarrow(ReportBuilder sb) {
        Context ctx;
        switch (mode) {
            case 0:
                ctx = PantheonRAApplication.context;
                {
                    // Header row, then one row per tax type and the totals row.
                    StringUtils.printWithColumn(ctx, R.string.report_tax_amount_short, 10, StringUtils.appendColumn(ctx, R.string.report_price_without_tax_short, 10, ReportBuilder.padRight(12, ctx.getString(R.string.report_tax_type_short))), sb);
                    for (Object o : taxRows) {
                        PrintRow row = (PrintRow) o;
                        // Each row wraps its text into a 12-wide column, then appends value and
                        // extra as two 10-wide amount columns.
                        sb.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(12, "", row.text), row.value, 10), row.extra, 10));
                    }
                    sb.addDoubleLine();
                    StringBuilder builder = new StringBuilder();
                    // The total label is the total-tax text, a space and the currency string,
                    // placed in the same 12-wide column as the row labels.
                    StringBuilderUtils.appendResource(ctx, R.string.report_total_tax, builder, " ");
                    sb.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(12, "", builder.append(ctx.getString(R.string.report_currency)).toString()), totalBase, 10), totalTax, 10));
                    return;
                }
            default:
                ctx = PantheonRAApplication.context;
                {
                    sb.printLine(StringUtils.appendColumn(ctx, R.string.label_rate, 10, StringUtils.appendColumn(ctx, R.string.label_name2, 8, ReportBuilder.padLeft(1, ctx.getString(R.string.label_for_tax)))).concat(ReportBuilder.padLeft(8, ctx.getString(R.string.label_new_tax))));
                    for (Object o : taxRows) {
                        TableSummary row = (TableSummary) o;
                        // The rate is factor times 100 from the query, so a factor of 0.22 prints
                        // as 22 followed by a percent sign; the tax amount goes through abs(), so
                        // -3.15 prints as 3.15.
                        sb.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.formatAmountRow(StringUtils.appendColumn(ctx, R.string.report_tax_percent, 5, ReportBuilder.appendWrapped(9, ReportBuilder.repeat(1, ""), row.taxRef)), row.rate, 9).concat("%"), row.taxAmount.abs(), 8));
                        sb.addSingleLine();
                    }
                    // The total also goes through abs(), so its sign is dropped the same way as
                    // the row amounts.
                    sb.printLine(ReportBuilder.formatAmountRow(ReportBuilder.padRight(14, ctx.getString(R.string.report_tax_total)), totalTax.abs(), 12));
                    sb.addDoubleLine();
                    return;
                }
        }
    }

    /**
     * Follows printNarrow with wider columns: 18 + 12 + 12 = 42 characters in mode 0.
     */
    @Override
    public final void printMedium(ReportBuilder sb) {
        Context ctx;
        switch (mode) {
            case 0:
                ctx = PantheonRAApplication.context;
                {
                    StringUtils.printWithColumn(ctx, R.string.report_tax_amount, 12, StringUtils.appendColumn(ctx, R.string.report_price_without_tax, 12, ReportBuilder.padRight(18, ctx.getString(R.string.report_tax_type))), sb);
                    for (Object o : taxRows) {
                        PrintRow row = (PrintRow) o;
                        sb.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(18, "", row.text), row.value, 12), row.extra, 12));
                    }
                    sb.addDoubleLine();
                    StringBuilder builder = new StringBuilder();
                    StringBuilderUtils.appendResource(ctx, R.string.report_total_tax, builder, " ");
                    sb.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(18, "", builder.append(ctx.getString(R.string.report_currency)).toString()), totalBase, 12), totalTax, 12));
                    return;
                }
            default:
                ctx = PantheonRAApplication.context;
                {
                    sb.printLine(StringUtils.appendColumn(ctx, R.string.label_rate, 12, StringUtils.appendColumn(ctx, R.string.label_name2, 8, ReportBuilder.padLeft(1, ctx.getString(R.string.label_for_tax)))).concat(ReportBuilder.padLeft(16, ctx.getString(R.string.label_new_tax))));
                    for (Object o : taxRows) {
                        TableSummary row = (TableSummary) o;
                        sb.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.formatAmountRow(StringUtils.appendColumn(ctx, R.string.report_tax_percent, 5, ReportBuilder.appendWrapped(9, ReportBuilder.repeat(1, ""), row.taxRef)), row.rate, 11).concat("%"), row.taxAmount.abs(), 16));
                        sb.addSingleLine();
                    }
                    sb.printLine(ReportBuilder.formatAmountRow(ReportBuilder.padRight(16, ctx.getString(R.string.report_tax_total)), totalTax.abs(), 22));
                    sb.addDoubleLine();
                    return;
                }
        }
    }

    /**
     * In mode 0 the wide layout fills 48 characters (20 + 14 + 14), matching the 48-character dash
     * and equals rules it prints in place of the single and double lines used by the narrower
     * widths.
     */
    @Override
    public final void printWide(ReportBuilder sb) {
        Context ctx;
        switch (mode) {
            case 0:
                ctx = PantheonRAApplication.context;
                {
                    sb.printLine(StringUtils.appendColumn(ctx, R.string.report_price_without_tax_short, 14, ReportBuilder.padRight(20, ctx.getString(R.string.report_tax_type_short))).concat(ReportBuilder.padLeft(14, ctx.getString(R.string.report_tax_amount_short))));
                    sb.printLine(ReportBuilder.repeat(48, "-"));
                    for (Object o : taxRows) {
                        PrintRow row = (PrintRow) o;
                        sb.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(20, "", row.text), row.value, 14), row.extra, 14));
                    }
                    sb.printLine(ReportBuilder.repeat(48, "="));
                    StringBuilder builder = new StringBuilder();
                    StringBuilderUtils.appendResource(ctx, R.string.report_total_tax, builder, " ");
                    sb.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(20, "", builder.append(ctx.getString(R.string.report_currency)).toString()), totalBase, 14), totalTax, 14));
                    return;
                }
            default:
                ctx = PantheonRAApplication.context;
                {
                    sb.printLine(StringUtils.appendColumn(ctx, R.string.label_rate, 16, StringUtils.appendColumn(ctx, R.string.label_name2, 12, ReportBuilder.padLeft(1, ctx.getString(R.string.label_for_tax)))).concat(ReportBuilder.padLeft(14, ctx.getString(R.string.label_new_tax))));
                    for (Object o : taxRows) {
                        TableSummary row = (TableSummary) o;
                        sb.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.formatAmountRow(StringUtils.appendColumn(ctx, R.string.report_tax_percent, 15, ReportBuilder.appendWrapped(3, ReportBuilder.repeat(1, ""), row.taxRef)), row.rate, 15).concat("%"), row.taxAmount.abs(), 14));
                        // A 48-character dashed rule follows each per-rate row here, where the
                        // narrower layouts call addSingleLine.
                        sb.printLine(ReportBuilder.repeat(48, "-"));
                    }
                    sb.printLine(ReportBuilder.formatAmountRow(ReportBuilder.padLeft(20, ctx.getString(R.string.report_tax_total)), totalTax.abs(), 28));
                    sb.printLine(ReportBuilder.repeat(48, "="));
                    return;
                }
        }
    }

    /**
     * Rebuilds taxRows and the three totals for the given move, or for the move with the highest
     * invoice_id when moveId is null. Each call starts from ZERO totals and a new list, so a
     * second call does not double the sums.
     */
    public void loadTaxRows(Long moveId) {
        taxRows = new ArrayList();
        this.totalTax = MoneyAmount.ZERO;
        this.totalBase = MoneyAmount.ZERO;
        this.totalWithTax = MoneyAmount.ZERO;
        String[] args = new String[1];
        // The placeholder value is the id as a decimal string and is passed only when moveId is
        // set.
        args[0] = moveId != null ? Long.toString(moveId.longValue()) : null;
        DbSession dbSession = DbSession.getInstance();
        String query = moveId != null ? "SELECT is_in_pdv FROM tRA_Move i WHERE i.invoice_id=?" : "SELECT is_in_pdv FROM tRA_Move i WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) ";
        // The query for the latest move has no placeholder, so it gets no arguments
        Cursor c = dbSession.getOpenDatabase().rawQuery(query, moveId != null ? args : null);
        // When no move matches, inPdv is left unchanged and the later grouping query returns no
        // rows for that id.
        if (c.moveToFirst()) {
            this.inPdv = CursorUtils.getBoolean(c, "is_in_pdv");
        }
        c.close();
        if (moveId != null) {
            args[0] = Long.toString(moveId.longValue());
            query = "SELECT t.tax_ref, t.factor*100 stopa, sum(base_amount) osnovica, sum(tax_amount) iznos_poreza, sum(base_amount)+sum(tax_amount) price_with_tax FROM tRA_Move i   JOIN tRA_MoveTax it on i.invoice_id=it.invoice_id     JOIN tRA_SetTax t on t.tax_id=it.tax_id WHERE i.invoice_id=? ";
        } else {
            query = "SELECT t.tax_ref, t.factor*100 stopa, sum(base_amount) osnovica, sum(tax_amount) iznos_poreza, sum(base_amount)+sum(tax_amount) price_with_tax FROM tRA_Move i   JOIN tRA_MoveTax it on i.invoice_id=it.invoice_id     JOIN tRA_SetTax t on t.tax_id=it.tax_id WHERE i.invoice_id=(SELECT MAX(invoice_id) FROM tRA_Move) ";
            args = null;
        }
        // Rows are grouped by tax reference and percentage rate and ordered by tax_ref, so one
        // reference with two different factors gives two rows.
        c = dbSession.getOpenDatabase().rawQuery(query.concat("GROUP BY t.tax_ref, t.factor*100 ORDER BY t.tax_ref"), args);
        for (boolean moveToFirst = c.moveToFirst(); moveToFirst; moveToFirst = c.moveToNext()) {
            String taxRef = c.getString(c.getColumnIndex("tax_ref"));
            Tax tax = Tax.getByTaxRef(taxRef);
            // PDV rows are skipped unless the move is in the PDV system
            if (!(this.inPdv || tax.tax_type != TaxType.PDV)) {
                // Clearing the flag skips only this row's body; the for update then reassigns it
                // from moveToNext, so the loop goes on to the next row.
                moveToFirst = false;
            }
            if (moveToFirst) {
                TableSummary row = new TableSummary();
                row.taxRef = taxRef;
                row.rate = CursorUtils.getAmount(c, "stopa");
                row.base = CursorUtils.getAmount(c, "osnovica");
                row.taxAmount = CursorUtils.getAmount(c, "iznos_poreza");
                CursorUtils.getAmount(c, "price_with_tax");
                this.taxRows.add(row);
                MoneyAmount taxAmount = CursorUtils.getAmount(c, "iznos_poreza");
                MoneyAmount priceWithTax = CursorUtils.getAmount(c, "price_with_tax");
                // Only kept rows are summed: kept tax amounts of 2.20 and 0.95 give totalTax 3.15,
                // and totalWithTax adds each row's base plus tax.
                this.totalTax = this.totalTax.add(taxAmount);
                this.totalBase = this.totalBase.add(row.base);
                this.totalWithTax = this.totalWithTax.add(priceWithTax);
            }
        }
        c.close();
    }
}
