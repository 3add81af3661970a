/*
 * Builds a cash-register report over one shared list, `items`, whose element type depends on which
 * loader last filled it: loadTaxTotals stores ReportTotals, loadItems stores ItemRow and
 * loadInvoices stores InvoiceHeader. The three print methods (narrow, medium and wide paper) and
 * toRowMaps choose a layout from reportType and cast every element to the type that layout
 * expects, so the loader that matches reportType must run before printing or mapping. Type 1
 * prints count, gross and tax totals, type 0 feeds an invoice list view, and any other value
 * prints or maps stock item rows. Each loader replaces `items` with a new list, so repeated loads
 * never accumulate.
 */
package report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Partner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import app.config.FiscalConfig;
import app.syratra.CursorUtils;
import eu.ralsaren.pantheonra.entity.DbSchema;
import app.database.DbSession;
import app.enums.CancelledFlag;
import app.enums.CodedEnum;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.FiscalizedFilter;
import app.enums.InvoiceKind;
import app.enums.OpenClosedFilter;
import app.enums.PaidFilter;
import app.fiscal2.MoneyAmount;
import app.print.PrinterSession;
import util.SoapPropertyHelper;
import app.text.StringUtils;
import app.util.FormatUtils;
import si.a1.blagajna.R;

final public class InvoiceReport3 extends BaseReportPrinter
{
	/**
	 * Selects the layout in every print method and in toRowMaps: 1 for tax totals, 0 for the
	 * invoice list, any other value for stock items.
	 */
	public final int reportType;

	/**
	 * Raw list shared by loaders and printers; its elements are ReportTotals, ItemRow or
	 * InvoiceHeader depending on the loader called.
	 */
	public ArrayList items;

	public InvoiceReport3()
	{
		// The no-argument form always means the totals layout and starts with an empty list, so
		// printing before any load outputs just the header and lines.
		this.reportType = 1;
		items = new ArrayList();
	}

	public InvoiceReport3( int reportType )
	{
		// Here items stays null until a loader runs; only the type 1 print branches replace null
		// with an empty list before iterating.
		this.reportType = reportType;
	}

	private void addBlankLine(final ReportBuilder report) {

	}

	private void addSeparator(final ReportBuilder report) {

	}

	/**
	 * Narrowest layout; the structure matches printMedium and printWide, with only the column
	 * widths differing.
	 */
	@Override
	public void printNarrow(final ReportBuilder report)
	{

		switch (reportType)
		{
			case 0:
			{
				break;
			}

			case 1:
			{
				report.addSingleLine();
				// The type 1 header is built in three steps with widths 10, 8 and 13, roughly
				// matching the 10, 8 and 14 widths used for each data row below.
				final String noOfInvoices = ReportBuilder.padLeft(10, PantheonRAApplication.context.getString(R.string.report_no_of_invoices));
				final String amount = StringUtils.labelColumn(PantheonRAApplication.context, R.string.report_amount, 8, noOfInvoices);
				StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_tax_amount, 13, amount, report);
				if (items == null)
				{
					items = new ArrayList();
				}
				List o = items;
				Enumeration enumeration = Collections.enumeration(o);

				while (true)
				{

					if (!enumeration.hasMoreElements())
					{
						break;
					}

					// Each totals entry takes two printed lines: its kind name, wrapped, then a
					// row with the count, gross sum and tax sum.
					final ReportTotals totals = (ReportTotals) enumeration.nextElement();
					report.printWrapped(totals.taxType.toString(), ' ');
					// corrective invoices in Montenegro are listed without count and amounts
					final boolean b = (FiscalConfig.getCountry() == Country2.MONTENEGRO && totals.taxType == InvoiceKind.KOREKTIVNI_RACUN);
					// The row is built inside-out: the count goes into a 10-wide field, then
					// unitPrice into 8 and lineTotal into 14. loadTaxTotals stores the invoice
					// count in quantity, the summed gross amount in unitPrice and the summed tax
					// in lineTotal, so the field names don't describe the values.
					report.printLine(ReportBuilder.formatAmountRow(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(10, "", String.valueOf(b ? 0 : totals.quantity)), (b ? MoneyAmount.ZERO : totals.unitPrice), 8), (b ? MoneyAmount.ZERO : totals.lineTotal), 14));

				}

				report.addDoubleLine();

				break;
			}

			default:
			{

				report.printLine("");
				report.addSingleLine();
				// Header widths 7+18+7+15+7+10 give a 64-character line; only the total label is
				// left-padded, so it lines up with the right-aligned total column.
				final StringBuilder sb = new StringBuilder();
				sb.append(ReportBuilder.padRight(7, PantheonRAApplication.context.getString(R.string.report_code)));
				sb.append(ReportBuilder.padRight(18, PantheonRAApplication.context.getString(R.string.report_name)));
				sb.append(ReportBuilder.padRight(7, PantheonRAApplication.context.getString(R.string.report_measure)));
				sb.append(ReportBuilder.padRight(15, PantheonRAApplication.context.getString(R.string.report_quantity)));
				sb.append(ReportBuilder.padRight(7, PantheonRAApplication.context.getString(R.string.label_price)));
				sb.append(ReportBuilder.padLeft(10, PantheonRAApplication.context.getString(R.string.label_total)));
				report.printLine(sb.toString());
				report.addSingleLine();
				// Positions and alignments are handed to LineFormatter as given; alignment 1 is
				// set only for the sixth column (the total) and 0 for the others.
				Integer[] alignments = new Integer[6];
				Integer[] columnPositions = new Integer[6];
				columnPositions[0] = 0;
				columnPositions[1] = 7;
				columnPositions[2] = 25;
				columnPositions[3] = 0;
				columnPositions[4] = 15;
				columnPositions[5] = 23;

				LineFormatter lineFormatter = new LineFormatter(report, columnPositions);
				alignments[0] = 0;
				alignments[1] = 0;
				alignments[2] = 0;
				alignments[3] = 0;
				alignments[4] = 0;
				alignments[5] = 1;
				lineFormatter.setAlignments(alignments);
				List items = this.items;
				Enumeration enumeration = Collections.enumeration(items);

				while (true)
				{

					if (!enumeration.hasMoreElements())
					{
						break;
					}

					ItemRow itemRow = (ItemRow) enumeration.nextElement();
					String code = itemRow.code;
					// Null code, name and measure become empty strings only in local variables;
					// the ItemRow itself is left unchanged here, unlike in printMedium and
					// printWide.
					if (code == null)
					{
						code = "";
					}

					String name = itemRow.name;
					if (name == null)
					{
						name = "";
					}

					String measure = itemRow.measure;
					if (measure == null)
					{
						measure = "";
					}

					// The total is quantity times the unrounded price, rounded afterwards. For
					// example, with a two-decimal currency scale, 3 × 0.333 = 0.999 prints as
					// 1.00, while the price column shows 0.33.
					lineFormatter.addRow(code, name, measure,
							itemRow.quantity, itemRow.price.roundToCurrencyScale(), itemRow.quantity.multiply(itemRow.price).roundToCurrencyScale());

				}

				report.printLine("");

				break;
			}
		}
	}

	/**
	 * Medium-width layout; same branches as printNarrow with wider columns.
	 */
	@Override
	public void printMedium(final ReportBuilder report)
	{

		switch (reportType)
		{
			case 0:
			{
				break;
			}

			case 1:
			{
				report.addSingleLine();
				// Unlike the narrow layout, the count label is right-padded to 14 here.
				final String noOfInvoices = ReportBuilder.padRight(14, PantheonRAApplication.context.getString(R.string.report_no_of_invoices));
				final String amount = StringUtils.labelColumn(PantheonRAApplication.context, R.string.report_amount, 10, noOfInvoices);
				StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_tax_amount, 17, amount, report);
				if (items == null)
				{
					items = new ArrayList();
				}
				List o = items;
				Enumeration enumeration = Collections.enumeration(o);

				while (true)
				{

					if (!enumeration.hasMoreElements())
					{
						break;
					}

					final ReportTotals totals = (ReportTotals) enumeration.nextElement();
					report.printWrapped(totals.taxType.toString(), ' ');
					final boolean b = (FiscalConfig.getCountry() == Country2.MONTENEGRO && totals.taxType == InvoiceKind.KOREKTIVNI_RACUN);
					// formatThreeColumns fits count, gross sum and tax sum into 42 characters; the
					// int count is wrapped in a MoneyAmount so all three fields go through the
					// same formatter.
					report.printLine(ReportBuilder.formatThreeColumns(new MoneyAmount(b ? 0 : totals.quantity), (b ? MoneyAmount.ZERO : totals.unitPrice), (b ? MoneyAmount.ZERO : totals.lineTotal), 42));

				}

				report.addDoubleLine();

				break;
			}

			default:
			{

				report.printLine("");
				report.addSingleLine();
				// Header widths 10+22+10+16+12+14 give an 84-character line.
				final StringBuilder sb = new StringBuilder();
				sb.append(ReportBuilder.padRight(10, PantheonRAApplication.context.getString(R.string.report_code)));
				sb.append(ReportBuilder.padRight(22, PantheonRAApplication.context.getString(R.string.report_name)));
				sb.append(ReportBuilder.padRight(10, PantheonRAApplication.context.getString(R.string.report_measure)));
				sb.append(ReportBuilder.padRight(16, PantheonRAApplication.context.getString(R.string.report_quantity)));
				sb.append(ReportBuilder.padRight(12, PantheonRAApplication.context.getString(R.string.label_price)));
				sb.append(ReportBuilder.padLeft(14, PantheonRAApplication.context.getString(R.string.label_total)));
				report.printLine(sb.toString());
				report.addSingleLine();
				Integer[] alignments = new Integer[6];
				Integer[] columnPositions = new Integer[6];
				columnPositions[0] = 0;
				columnPositions[1] = 10;
				columnPositions[2] = 32;
				columnPositions[3] = 0;
				columnPositions[4] = 16;
				columnPositions[5] = 28;

				LineFormatter lineFormatter = new LineFormatter(report, columnPositions);
				alignments[0] = 0;
				alignments[1] = 0;
				alignments[2] = 0;
				alignments[3] = 0;
				alignments[4] = 0;
				alignments[5] = 1;
				lineFormatter.setAlignments(alignments);
				List items = this.items;
				Enumeration enumeration = Collections.enumeration(items);

				while (true)
				{

					if (!enumeration.hasMoreElements())
					{
						break;
					}

					ItemRow itemRow = (ItemRow) enumeration.nextElement();
					String code = itemRow.code;
					if (code == null)
					{
						code = "";
					}

					// The empty code is written back into the ItemRow, so a later toRowMaps call
					// on the same list sees "" instead of null for this item; name and measure are
					// passed on unchanged, possibly null.
					itemRow.code = code;
					lineFormatter.addRow(itemRow.code, itemRow.name, itemRow.measure,
							itemRow.quantity, itemRow.price.roundToCurrencyScale(), itemRow.quantity.multiply(itemRow.price).roundToCurrencyScale());

				}

				report.printLine("");

				break;
			}
		}
	}

	/**
	 * Widest layout; only this variant acts on type 0, where it just sets the width.
	 */
	@Override
	public void printWide(final ReportBuilder report)
	{

		switch (reportType)
		{
			case 0:
			{

				// For the invoice list type nothing is printed; only the report width is set to
				// 48.
				report.setWidth(48);

				break;
			}

			case 1:
			{
				report.addSingleLine();
				// Header fields of 26, 27 and 27 give an 80-character line; unlike the narrower
				// layouts, a single line is also printed below the header.
				final String noOfInvoices = ReportBuilder.padRight(26, PantheonRAApplication.context.getString(R.string.report_no_of_invoices));
				report.printLine(StringUtils.labelColumn(PantheonRAApplication.context, R.string.report_amount, 27, noOfInvoices)
						.concat(ReportBuilder.padRight(27, PantheonRAApplication.context.getString(R.string.report_tax_amount))));
				report.addSingleLine();
				if (items == null)
				{
					items = new ArrayList();
				}

				Enumeration enumeration = Collections.enumeration(items);

				while (true)
				{

					if (!enumeration.hasMoreElements())
					{
						break;
					}

					final ReportTotals totals = (ReportTotals) enumeration.nextElement();
					report.printWrapped(totals.taxType.toString(), ' ');
					final boolean b = (FiscalConfig.getCountry() == Country2.MONTENEGRO && totals.taxType == InvoiceKind.KOREKTIVNI_RACUN);
					// Data rows use the same 26, 27 and 27 widths as the header, so the values sit
					// under their labels.
					report.printLine(ReportBuilder.formatAmountRow(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(26, "", String.valueOf(b ? 0 : totals.quantity)), (b ? MoneyAmount.ZERO : totals.unitPrice), 27), (b ? MoneyAmount.ZERO : totals.lineTotal), 27));

				}

				report.addDoubleLine();

				break;
			}

			default:
			{

				report.printLine("");
				report.addSingleLine();
				final StringBuilder sb = new StringBuilder();
				// Header widths 10+30+7+13+8+11 give a 79-character line.
				sb.append(ReportBuilder.padRight(10, PantheonRAApplication.context.getString(R.string.report_code)));
				sb.append(ReportBuilder.padRight(30, PantheonRAApplication.context.getString(R.string.report_name)));
				sb.append(ReportBuilder.padRight(7, PantheonRAApplication.context.getString(R.string.report_measure)));
				sb.append(ReportBuilder.padRight(13, PantheonRAApplication.context.getString(R.string.report_quantity)));
				sb.append(ReportBuilder.padRight(8, PantheonRAApplication.context.getString(R.string.label_price)));
				sb.append(ReportBuilder.padLeft(11, PantheonRAApplication.context.getString(R.string.label_total)));
				report.printLine(sb.toString());
				report.addSingleLine();

				// The first five positions equal the running sums of the header widths 10, 30, 7
				// and 13 (0, 10, 40, 47, 60).
				LineFormatter lineFormatter = new LineFormatter(report, new Integer[]{0, 10, 40, 47, 60, 70});
				// Same alignments as the other layouts (only the total column set to 1), passed in
				// varargs form.
				lineFormatter.setAlignments(0, 0, 0, 0, 0, 1);
				List items = this.items;
				Enumeration enumeration = Collections.enumeration(items);

				while (true)
				{

					if (!enumeration.hasMoreElements())
					{
						break;
					}

					ItemRow itemRow = (ItemRow) enumeration.nextElement();
					String code = itemRow.code;
					if (code == null)
					{
						code = "";
					}

					itemRow.code = code;
					lineFormatter.addRow(itemRow.code, itemRow.name, itemRow.measure,
							itemRow.quantity, itemRow.price.roundToCurrencyScale(), itemRow.quantity.multiply(itemRow.price).roundToCurrencyScale());

				}

				report.printLine("");

				break;
			}
		}
	}

	/**
	 * Loads stock items of one warehouse into items: id binds to warehouse_id, and only rows with
	 * is_track_warehouse 'Y' are kept. The inner join on the category table drops products with no
	 * matching category row, while the left join on units keeps products without a unit and leaves
	 * measure null. Rows are sorted by product name.
	 */
	public void loadItems(final long id, final String nameFilter, final Long categoryId)
	{
		items = new ArrayList();
		final String s = StringUtils.appendToString(new StringBuilder("SELECT p.code, p.name, p.is_for_sale, wi.quantity, m.measure_ref, p.price_with_tax FROM tRA_SetItem p JOIN tRA_Stock wi on p.product_id=wi.product_id  JOIN tRA_SetItemCateg pc on p.product_category_id=pc.product_category_id   LEFT JOIN tRA_SetUM m on p.measure_id=m.measure_id WHERE warehouse_id = ? AND p.is_track_warehouse = 'Y'")
				.append(nameFilter != null && !FormatUtils.isBlank(nameFilter) ? " AND p.name LIKE ? " : ""),
				categoryId != null ? " AND pc.product_category_id = ? " : "", " ORDER BY p.name");

		// Arguments must be added in the same order as the placeholders: warehouse, name pattern,
		// category. For example, nameFilter "milk" and categoryId 5 give [id, "%milk%", "5"]; a
		// blank nameFilter adds neither the clause nor the argument.
		final List args = new ArrayList();
		args.add(Long.toString(id));
		if (nameFilter != null && !FormatUtils.isBlank(nameFilter))
		{
			args.add("%" + nameFilter + "%");
		}

		if (categoryId != null)
		{
			args.add(Long.toString(categoryId));
		}

		final Cursor cursor = DbSession.getInstance().getOpenDatabase().rawQuery(s, (String[]) args.toArray(new String[0]));
		// An empty result makes moveToFirst false, so the loop is skipped and items stays empty.
		for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor.moveToNext())
		{
			final ItemRow itemReportRow = new ItemRow();
			itemReportRow.code = cursor.getString(cursor.getColumnIndex("code"));
			itemReportRow.name = cursor.getString(cursor.getColumnIndex("name"));
			itemReportRow.quantity = CursorUtils.getMoneyAmount(cursor, "quantity");
			itemReportRow.measure = cursor.getString(cursor.getColumnIndex("measure_ref"));
			itemReportRow.isForSale = cursor.getString(cursor.getColumnIndex("is_for_sale"));
			itemReportRow.price = CursorUtils.getMoneyAmount(cursor, "price_with_tax");
			items.add(itemReportRow);
		}

		cursor.close();

	}

	/**
	 * Loads one page of document headers for the invoice list, newest first, filtered by any
	 * non-null arguments.
	 */
	public void loadInvoices( DocumentType2 documentType, Date dateFrom, Date dateTo, CancelledFlag cancelledFlag, CodedEnum paidFlg, FiscalizedFilter fiscalizedFilter, String partnerName, final long limit, final long offset, final String invoiceNoFrom, final String invoiceNoTo)
	{
		items = new ArrayList();
		final List args = new ArrayList();

		// The archived filter is added only when the is_archived column exists, so the same query
		// also runs on schemas without it.
		final boolean b = DbSchema.columnExists(DbSession.getDatabase(), "is_archived");
		// In Montenegro the first non-null of corrective-original, delivery and invoice time is
		// used, both for the date range and for sort order; elsewhere only the invoice time is
		// used.
		final String deliveryUtsField = (FiscalConfig.getCountry() == Country2.MONTENEGRO) ? "COALESCE(i.corrective_original_uts, i.delivery_uts, i.invoice_uts)" : "i.invoice_uts";
		final StringBuilder sb = new StringBuilder();
		// Placeholders appear in the order type, dateFrom, dateTo, cancelled, paid, partner,
		// number-from, number-to, and the args below follow the same order. Date bounds are
		// strict, so a document exactly at dateFrom or dateTo is excluded. The fiscalized filter
		// has no parameter: No matches a missing or empty jir_code, while any other non-Blank
		// value requires a non-empty one. Sorting by date and then id gives LIMIT/OFFSET paging a
		// fixed order even when dates tie.
		final String s = sb.append("  SELECT i.invoice_id, i.invoice_uts, i.invoice_num, i.invoice_type")
				.append("       ,p.name partner_name, i.total_amount, i.total_amount_with_tax")
				.append("       ,i.is_paid, i.zki_code, i.jir_code, i.is_canceled, i.invoice_ref, s.exchange_package_id, p.partner_id")
				.append("   FROM tRA_Move i")
				.append("   LEFT JOIN tRA_SetSubj  p ON i.partner_id=p.partner_id")
				.append("   LEFT JOIN (SELECT invoice_id, MAX(exchange_package_id) AS exchange_package_id FROM tRA_LinkPackageInvoice GROUP BY invoice_id) s ON s.invoice_id=i.invoice_id")
				.append((documentType == null) ? " WHERE 1=1" : " WHERE i.invoice_type = ?").append((b ? " AND i.is_archived = 'N' " : "")).append((dateFrom == null) ? "" : SoapPropertyHelper.join(" AND ", deliveryUtsField, " > ? ")).append((dateTo == null) ? "" : SoapPropertyHelper.join(" AND ", deliveryUtsField, " < ? ")).append(((cancelledFlag == null || cancelledFlag == CancelledFlag.Blank) ? "" : " AND i.is_canceled = ? ")).append(((paidFlg == null || paidFlg == PaidFilter.Blank || paidFlg == OpenClosedFilter.Blank) ? "" : " AND i.is_paid = ? ")).append((fiscalizedFilter == null || fiscalizedFilter == FiscalizedFilter.Blank) ? "" : (" AND (i.jir_code " + ((fiscalizedFilter == FiscalizedFilter.No) ? " IS NULL OR length(i.jir_code) = 0) " : " IS NOT NULL AND length(i.jir_code) > 0) "))).append((partnerName == null) ? "" : " AND p.name LIKE ? ").append((invoiceNoFrom == null) ? "" : "AND i.invoice_num >= ?").append((invoiceNoTo == null) ? "" : "AND i.invoice_num <= ?").append(" ORDER BY ").append(deliveryUtsField).append(" DESC, i.invoice_id DESC LIMIT ").append(limit).append(" OFFSET ").append(offset).toString();
		if (documentType != null)
		{
			args.add(documentType.code);
		}
		if (dateFrom != null)
		{
			args.add(FormatUtils.formatSqlDateTime(dateFrom));
		}

		if (dateTo != null)
		{
			args.add(FormatUtils.formatSqlDateTime(dateTo));
		}

		if (cancelledFlag != null && cancelledFlag != CancelledFlag.Blank)
		{
			// Cancellation is stored as a Y/N flag, so Yes becomes the Y form and No the N form.
			args.add(FormatUtils.booleanToYn(cancelledFlag == CancelledFlag.Yes));
		}

		// cash receipts are filtered by open/closed state, other documents by payment state
		if (paidFlg != null && ((documentType == DocumentType2.CASH_RECEIPT) ? (paidFlg != OpenClosedFilter.Blank) : (paidFlg != PaidFilter.Blank)))
		{
			// The Y/N value comes from the Yes constant of the filter enum that matches the
			// document type.
			args.add(FormatUtils.booleanToYn(documentType == DocumentType2.CASH_RECEIPT ? (paidFlg == OpenClosedFilter.Yes) : (paidFlg == PaidFilter.Yes)));
		}

		if (partnerName != null)
		{
			args.add("%" + partnerName + "%");
		}

		if (invoiceNoFrom != null)
			args.add(invoiceNoFrom);

		if (invoiceNoTo != null)
			args.add(invoiceNoTo);

		final Cursor cursor = DbSession.getInstance().getOpenDatabase().rawQuery(s, (String[]) args.toArray(new String[0]));
		boolean moveToFirst = cursor.moveToFirst();

		while (moveToFirst)
		{
			final InvoiceHeader invoiceHeader = new InvoiceHeader();
			invoiceHeader.invoiceId = CursorUtils.getLong(cursor, "invoice_id");
			invoiceHeader.invoiceDate = CursorUtils.getDate(cursor, "invoice_uts");
			invoiceHeader.invoiceNum = cursor.getString(cursor.getColumnIndex("invoice_num"));
			invoiceHeader.totalAmount = CursorUtils.getMoneyAmount(cursor, "total_amount");
			invoiceHeader.totalAmountWithTax = CursorUtils.getMoneyAmount(cursor, "total_amount_with_tax");
			invoiceHeader.canceled = CursorUtils.getBoolean(cursor, "is_canceled");
			invoiceHeader.documentType = DocumentType2.fromCode(cursor.getString(cursor.getColumnIndex("invoice_type")));
			invoiceHeader.partnerName = cursor.getString(cursor.getColumnIndex("partner_name"));
			invoiceHeader.paid = CursorUtils.getBoolean(cursor, "is_paid");
			final String zkiCode = cursor.getString(cursor.getColumnIndex("zki_code"));
			final String jirCode = cursor.getString(cursor.getColumnIndex("jir_code"));
			// A header counts as fiscalized only when both codes are non-blank, while the
			// fiscalized SQL filter checks jir_code alone.
			invoiceHeader.fiscalized = (!FormatUtils.isBlank(zkiCode) && !FormatUtils.isBlank(jirCode));
			invoiceHeader.invoiceRef = cursor.getString(cursor.getColumnIndex("invoice_ref"));
			// Holds the highest linked package id from the grouped subquery, or null when the
			// invoice has no link; toRowMaps shows an icon for it.
			invoiceHeader.exchangePackageId = CursorUtils.getLong(cursor, "exchange_package_id");
			invoiceHeader.partnerId = CursorUtils.getLong(cursor, "partner_id");
			items.add(invoiceHeader);
			moveToFirst = cursor.moveToNext();
		}

		cursor.close();

	}

	/**
	 * Converts items into one map per row with string keys "column0" to "column11", for a list
	 * adapter. Icon cells hold a drawable resource id as a string, and "0" means no icon.
	 */
	public ArrayList toRowMaps()
	{
		ArrayList arrayList = null;

		switch (reportType)
		{
			case 0:
			{
				arrayList = new ArrayList();
				final Date minDate;
				// The cut-off date applies only in Slovenia; elsewhere minDate is null, so every
				// unfiscalized invoice gets the upload icon.
				if (FiscalConfig.getCountry() == Country2.SLOVENIA)
				{
					final Calendar calendar = Calendar.getInstance();
					calendar.set(2015, 11, 1);
					minDate = calendar.getTime();
				}
				else
				{
					minDate = null;
				}
				final List items = this.items;
				Enumeration enumeration = Collections.enumeration(items);

				while (true)
				{
					if (!enumeration.hasMoreElements())
					{
						break;
					}
					final InvoiceHeader invoiceHeader = (InvoiceHeader) enumeration.nextElement();
					final HashMap hashMap = new HashMap();
					hashMap.put("column0", String.valueOf(invoiceHeader.invoiceId));
					hashMap.put("column1", FormatUtils.formatDisplayDateTime(invoiceHeader.invoiceDate));
					hashMap.put("column2", invoiceHeader.invoiceNum);
					if (invoiceHeader.canceled)
					{
						hashMap.put("column4", Integer.toString(R.drawable.ic_menu_stop_red2));
					}
					else hashMap.put("column4", String.valueOf(0));
					if (invoiceHeader.paid)
					{
						hashMap.put("column5", Integer.toString(R.drawable.ic_check));
					}
					else hashMap.put("column5", Integer.toString(R.drawable.ic_not_paid));
					// Non-invoice types, fiscalized invoices, and all invoices while obvimex
					// is off get the check icon. An unfiscalized invoice dated on or before the
					// cut-off gets no column6 entry at all, so consumers must allow the key to be
					// missing.
					if ((invoiceHeader.documentType != DocumentType2.INVOICE && invoiceHeader.documentType != DocumentType2.VKR) || invoiceHeader.fiscalized || !FiscalConfig.isFiscalEnabled())
					{
						hashMap.put("column6", Integer.toString(R.drawable.ic_check));
					}
					else
					{
						// unfiscalized invoices are flagged only after the cut-off date, if one applies
						if (minDate == null || invoiceHeader.invoiceDate.after(minDate))
						{
							hashMap.put("column6", Integer.toString(R.drawable.ic_menu_upload_red));
						}

					}

					if (invoiceHeader.partnerId != null)
					{
						// The partner is looked up for every row that has a partner id. The name
						// is masked as "***" only when the current user lacks the gdpr flag and
						// the partner's checkGDPRPermission returns true; rows without a partner
						// id always show the name.
						if (!PrinterSession.getOrLoadUser().is_gdpr && Partner.get(((long) invoiceHeader.partnerId)).checkGDPRPermission())
						{
							hashMap.put("column7", "***");
						}
						else
						{
							hashMap.put("column7", invoiceHeader.partnerName);
						}

					}
					else hashMap.put("column7", invoiceHeader.partnerName);
					hashMap.put("column8", FormatUtils.formatMoney(invoiceHeader.totalAmount));
					hashMap.put("column9", FormatUtils.formatMoney(invoiceHeader.totalAmountWithTax));
					hashMap.put("column10", invoiceHeader.invoiceRef);
					// Any linked exchange package, whatever its id, shows the grey scan icon.
					if (invoiceHeader.exchangePackageId != null)
					{
						hashMap.put("column11", Integer.toString(R.drawable.ic_scan_grey));
					}

					else hashMap.put("column11", String.valueOf(0));
					arrayList.add(hashMap);

				}

				break;
			}

			default:
			{
				// Every reportType other than 0, including 1, expects ItemRow elements here;
				// column0 is never set in this branch.
				arrayList = new ArrayList();
				final List items = this.items;
				Enumeration enumeration = Collections.enumeration(items);

				while (true)
				{
					if (!enumeration.hasMoreElements())
					{
						break;
					}

					final ItemRow itemRow = (ItemRow) enumeration.nextElement();
					final HashMap hashMap = new HashMap();
					hashMap.put("column1", itemRow.code);
					hashMap.put("column2", itemRow.name);
					hashMap.put("column3", itemRow.measure);
					// Only the exact string "Y" selects the first of the two fixed labels; null or
					// any other value gives the second.
					hashMap.put("column4", "Y".equals(itemRow.isForSale) ? "Da" : "Ne");
					hashMap.put("column5", FormatUtils.formatMoney(itemRow.quantity));
					hashMap.put("column6", FormatUtils.formatMoney(itemRow.price));
					// Unlike the print paths, the product of quantity and price is formatted
					// without rounding to currency scale first.
					hashMap.put("column7", FormatUtils.formatMoney(itemRow.quantity.multiply(itemRow.price)));
					arrayList.add(hashMap);

				}

			}
		}

		return arrayList;
	}

	/**
	 * Replaces items with two ReportTotals for the period. Each query is an aggregate without
	 * GROUP BY and returns one row even when nothing matches (count 0), so the list gets the
	 * KOREKTIVNI_RACUN entry first and the NEPOTVRDENI entry second.
	 */
	public void loadTaxTotals(final Date dateFrom
			, final Date dateTo)
	{
		this.items = new ArrayList();
		final boolean montenegro = (FiscalConfig.getCountry() == Country2.MONTENEGRO);
		// canceled invoices (and, in Montenegro, corrective invoices) within the period
		final String query = montenegro ?
				  "SELECT count(*) no_of_invoices "
				+ ", sum(i.total_amount_with_tax) total_amount_with_tax"
				+ ", sum(i.total_tax) total_tax "
				+ " FROM tRA_Move i "
				+ " WHERE i.invoice_type = 'I' "
				+ " AND ( "
				+ "(i.is_canceled = 'Y' AND i.canceled_by_invoice_id IS NULL "
				+ "AND i.invoice_uts >= ? AND i.invoice_uts <= ?)"
				+ "       OR (((i.is_error_corrective = 'Y' OR i.is_error_corrective = 1) OR i.corrective_of_invoice_id IS NOT NULL) "
				+ "AND i.invoice_uts >= ? AND i.invoice_uts <= ?)"
				+ " ) "
				+ " ORDER BY i.invoice_uts"

				: "SELECT count(*) no_of_invoices "
				+ ", sum(i.total_amount_with_tax) total_amount_with_tax"
				+ ", sum(i.total_tax) total_tax "
				+ " FROM tRA_Move i "
				+ " WHERE i.invoice_uts >= ? AND i.invoice_uts <= ?  "
				+ " AND i.invoice_type = 'I' "
				+ " AND i.is_canceled = 'Y' "
				+ " AND i.canceled_by_invoice_id IS NULL "
				+ " ORDER BY i.invoice_uts";
		// The Montenegro query has two separate date ranges, one for cancelled and one for
		// corrective invoices, so it needs from/to twice (four parameters); the other query needs
		// two. Bounds here are inclusive, unlike in loadInvoices.
		final String[] params = montenegro
				? new String[]{FormatUtils.formatSqlDateTime(dateFrom), FormatUtils.formatSqlDateTime(dateTo)
				, FormatUtils.formatSqlDateTime(dateFrom), FormatUtils.formatSqlDateTime(dateTo)}
				: new String[]{FormatUtils.formatSqlDateTime(dateFrom), FormatUtils.formatSqlDateTime(dateTo)};
		final Cursor rawQuery = DbSession.getInstance().getOpenDatabase().rawQuery(query, params);
		boolean b = rawQuery.moveToFirst();

		try
		{
			while (b)
			{
				final ReportTotals totals = new ReportTotals();
				// Count, gross sum and tax sum are stored in quantity, unitPrice and lineTotal,
				// which is how the print methods read them.
				totals.taxType = InvoiceKind.KOREKTIVNI_RACUN;
				totals.unitPrice = CursorUtils.getMoneyAmount(rawQuery, "total_amount_with_tax");
				totals.lineTotal = CursorUtils.getMoneyAmount(rawQuery, "total_tax");
				totals.quantity = CursorUtils.getInt(rawQuery, "no_of_invoices");
				items.add(totals);
				b = rawQuery.moveToNext();
			}

		}
		finally
		{
			// Closing in finally releases the cursor even if reading a column throws.
			rawQuery.close();
		}

		// invoices without a fiscal confirmation code within the period
		final String unconfirmedQuery = (montenegro ?
				  "SELECT count(*) no_of_invoices "
				+ ", sum(i.total_amount_with_tax) total_amount_with_tax"
				+ ", sum(i.total_tax) total_tax "
				+ " FROM tRA_Move i "
				+ " WHERE i.invoice_uts >= ? AND i.invoice_uts <= ?  "
				+ " AND i.invoice_type = 'I' "
				+ " AND i.jir_code IS NULL "
				+ " AND (i.is_error_corrective IS NULL OR (i.is_error_corrective <> 'Y' AND i.is_error_corrective <> 1)) "
				+ "AND i.corrective_of_invoice_id IS NULL "

				: "SELECT count(*) no_of_invoices "
				+ ", sum(i.total_amount_with_tax) total_amount_with_tax"
				+ ", sum(i.total_tax) total_tax "
				+ " FROM tRA_Move i "
				+ " WHERE i.invoice_uts >= ? AND i.invoice_uts <= ?  "
				+ " AND i.invoice_type = 'I' "
				+ " AND i.jir_code IS NULL "
		).concat(" ORDER BY i.invoice_uts");
		// Both variants of this query have a single date range, so two parameters are enough.
		final String[] periodParams = {FormatUtils.formatSqlDateTime(dateFrom), FormatUtils.formatSqlDateTime(dateTo)};
		final Cursor cursor = DbSession.getInstance().getOpenDatabase().rawQuery(unconfirmedQuery, periodParams);
		boolean moveToFirst = cursor.moveToFirst();

		try
		{
			while (moveToFirst)
			{
				final ReportTotals unconfirmedTotals = new ReportTotals();
				unconfirmedTotals.taxType = InvoiceKind.NEPOTVRDENI;
				unconfirmedTotals.unitPrice = CursorUtils.getMoneyAmount(cursor, "total_amount_with_tax");
				unconfirmedTotals.lineTotal = CursorUtils.getMoneyAmount(cursor, "total_tax");
				unconfirmedTotals.quantity = CursorUtils.getInt(cursor, "no_of_invoices");
				items.add(unconfirmedTotals);
				moveToFirst = cursor.moveToNext();
			}

		}
		finally
		{
			cursor.close();
		}

	}
	
}
