/*
 * Loads per-tax-rate sums of invoice base and tax amounts from the local database and prints them,
 * or other row lists, as fixed-width report blocks. A load method fills the shared rows list and
 * the running totalBase and totalTax, which the print methods then read. So a load, or a direct
 * assignment to rows, must come before printing. The constructor's kind picks the block: 0 for the
 * tax summary, 1 for items with quantity and amount, and any other value for rows printed by name,
 * connection and address. Each print method repeats these blocks for a 32, 42 or 80 column width.
 */
package report;

import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.FiscalizedFilter;
import app.enums.PaidBillFilter;
import app.enums.ReversalStatus;
import app.fiscal2.MoneyAmount;
import app.report.LineItem;
import app.util.FormatUtils;
import app.text.StringUtils;
import util.SoapPropertyHelper;
import printer.device.PrinterDevice;

import si.a1.blagajna.R;

public final class TaxReportPrinter extends BaseReportPrinter {

	/**
	 * Raw list whose element type must match kind: ExtendedTotals for kind 0, as both load methods
	 * produce, LineItem for kind 1 and PrinterDevice otherwise. Every print path casts each
	 * element. The list is null until a load or an assignment.
	 */
	public ArrayList rows;
	/**
	 * Sums of every loaded row's tax and base, reset to zero at the start of each load.
	 */
	public MoneyAmount totalTax;
	public MoneyAmount totalBase;

	/**
	 * Layout selector read by all three print methods, fixed at construction and not
	 * range-checked.
	 */
	public final int kind;

	/**
	 * Replaces rows and totals with one ExtendedTotals per tax_ref for invoices of type 'I' inside
	 * an inclusive date range. amountOne holds the factor, amountTwo the base sum, amountThree the
	 * tax sum and amountFour their gross total.
	 */
	public void loadTaxRows(Date dateFrom, Date dateTo, boolean calculateTaxes, boolean isMontenegro2019Law) {
		this.rows = new ArrayList();
		this.totalBase = this.totalTax = MoneyAmount.ZERO;

		String sql;
		// The Montenegro query applies only when the company is not flagged for VAT and the
		// 2019-law flag is set. It dates each invoice by the first non-null of the corrective
		// original time, delivery time and invoice time, rather than by the invoice time alone.
		if (FiscalConfig.getCountry() == Country2.MONTENEGRO
				&& !ConfigStore.getBoolean("company_vat")
				&& isMontenegro2019Law) {
			// Grouping by tax_ref gives one row per tax, and ORDER BY 2 sorts on the factor
			// column, so the highest rate is listed first.
			sql = "SELECT t.tax_ref, t.factor, sum(it.base_amount) sum_base, sum(it.tax_amount) sum_tax "
					+ " FROM tRA_Move i   JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id "
					+ "  JOIN tRA_SetTax t ON it.tax_id=t.tax_id "
					+ " WHERE i.invoice_type='I' AND "
					+ "COALESCE(i.corrective_original_uts, i.delivery_uts, i.invoice_uts)"
					+ ">=? AND "
					+ "COALESCE(i.corrective_original_uts, i.delivery_uts, i.invoice_uts)"
					+ "<=? "
					+ Invoice.sqlExcludeReplacedByCorrectiveForReport()
					+ Invoice.sqlExcludeCorrectiveInvoicesFromTurnover()
					+ " GROUP BY t.tax_ref "
					+ " ORDER BY 2 DESC";
		} else {
			sql = "SELECT t.tax_ref, t.factor, sum(it.base_amount) sum_base, sum(it.tax_amount) sum_tax "
					+ " FROM tRA_Move i   JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id "
					+ "  JOIN tRA_SetTax t ON it.tax_id=t.tax_id "
					+ " WHERE i.invoice_type='I' AND i.invoice_uts>=? AND i.invoice_uts<=? "
					+ Invoice.sqlExcludeReplacedByCorrectiveForReport()
					+ Invoice.sqlExcludeCorrectiveInvoicesFromTurnover()
					+ " GROUP BY t.tax_ref "
					+ " ORDER BY 2 DESC";
		}

		// These two values fill the from and to placeholders in that order, for both query
		// variants.
		String[] parameters = new String[] {
				FormatUtils.formatSqlDateTime(dateFrom),
				FormatUtils.formatSqlDateTime(dateTo)
		};

		// The finally block closes the cursor on every path, including the early return when
		// nothing matches. That return leaves rows empty and both totals at zero.
		final Cursor c = DbSession.getInstance().getOpenDatabase().rawQuery(sql, parameters);
		try {
			if (!c.moveToFirst()) {
				return;
			}
			do {
				final ExtendedTotals row = new ExtendedTotals();
				row.label = c.getString(c.getColumnIndex("tax_ref"));
				row.amountOne = CursorUtils.getMoney(c, "factor");
				row.amountTwo = CursorUtils.getMoney(c, "sum_base");

				row.amountThree = CursorUtils.getMoney(c, "sum_tax");
				// Gross amount per rate, computed even when calculateTaxes is false.
				row.amountFour = row.amountThree.add(row.amountTwo);

				// When set, the stored base and tax are replaced by a split of the gross: tax =
				// gross / ((1 + factor) * 100) * (factor * 100), rounded to cents, and base =
				// gross minus that tax. For gross 10.00 at factor 0.25: 10.00 / 125 = 0.08, times
				// 25 gives 2.00 tax, leaving 8.00 base.
				if (calculateTaxes) {
					// derive tax and base from the gross amount by the tax factor
					row.amountThree = row.amountFour.divideRounded15(
							(MoneyAmount.ONE.add(row.amountOne)).multiply(MoneyAmount.ONE_HUNDRED))
							.multiply(row.amountOne.multiply(MoneyAmount.ONE_HUNDRED))
							.roundToCents();
					row.amountTwo = row.amountFour.add(row.amountThree.negate()).roundToCents();
				}

				this.rows.add(row);
				// Totals add the row values after any recalculation, so they always agree with
				// what the rows print.
				this.totalTax = this.totalTax.add(row.amountThree);
				this.totalBase = this.totalBase.add(row.amountTwo);
			} while (c.moveToNext());
		} finally {
			c.close();
		}
	}

	/**
	 * Uses the same per-rate grouping as loadTaxRows, but each filter adds its WHERE clause only
	 * when it is non-null and not its blank value. With every filter null, all invoice types and
	 * dates are summed. The date bounds here are exclusive. Rows carry factor, base and tax only;
	 * amountFour is not set and nothing is recalculated.
	 */
	public void loadFilteredTaxRows(DocumentType2 documentType, Date dateFrom, Date dateTo,
			ReversalStatus reversalStatus, PaidBillFilter paidBillFilter,
			FiscalizedFilter fiscalizedFilter, String partnerMask) {
		this.rows = new ArrayList();
		this.totalBase = this.totalTax = MoneyAmount.ZERO;
		final ArrayList sqlParams = new ArrayList();

		FiscalConfig.getCountry();
		Country2 croatia = Country2.CROATIA;

		// The fiscalized filter inserts literal SQL with no placeholder. No keeps invoices whose
		// jir_code is null or empty, and any other non-blank value keeps those with a non-empty
		// jir_code.
		String sql = "SELECT t.tax_ref, t.factor, sum(it.base_amount) sum_base, sum(it.tax_amount) sum_tax"
				+ " FROM tRA_Move i JOIN tRA_MoveTax it ON it.invoice_id=i.invoice_id"
				+ " JOIN tRA_SetTax t ON it.tax_id=t.tax_id"
				+ " LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id"
				+ " WHERE 1=1"
				+ (documentType == null ? "" : " AND i.invoice_type = ? ")
				+ (dateFrom == null ? "" : " AND i.invoice_uts > ? ")
				+ (dateTo == null ? "" : " AND i.invoice_uts < ? ")
				+ (reversalStatus == null || reversalStatus == ReversalStatus.REVERSAL_BLANK
						? ""
						: " AND i.is_canceled = ? ")
				+ (paidBillFilter == null || paidBillFilter == PaidBillFilter.PAID_BILL_BLANK
						? ""
						: " AND i.is_paid = ? ")
				+ (fiscalizedFilter == null || fiscalizedFilter == FiscalizedFilter.Blank
						? "" :
						" AND (i.jir_code "
									+ (fiscalizedFilter == FiscalizedFilter.No
											? " IS NULL OR length(i.jir_code) = 0) "
											: " IS NOT NULL AND length(i.jir_code) > 0) "))
				+ (partnerMask == null ? "" : " AND p.name LIKE ? ")
				+ Invoice.sqlExcludeReplacedByCorrectiveForReport()
				+ Invoice.sqlExcludeCorrectiveInvoicesFromTurnover()
				+ " GROUP BY t.tax_ref "
				+ " ORDER BY 2 DESC";

		// Values must be added under the same conditions and in the same order as their
		// placeholders appear above: type, from, to, canceled, paid, partner. Otherwise each value
		// binds to the wrong clause.
		if (documentType != null) {
			sqlParams.add(documentType.code);
		}
		if (dateFrom != null) {
			sqlParams.add(FormatUtils.formatSqlDateTime(dateFrom));
		}
		if (dateTo != null) {
			sqlParams.add(FormatUtils.formatSqlDateTime(dateTo));
		}
		// A canceled status maps to true and any other non-blank status to false before
		// booleanToYn converts it. The paid filter below works the same way.
		if (reversalStatus != null && reversalStatus != ReversalStatus.REVERSAL_BLANK) {
			sqlParams.add(FormatUtils.booleanToYn(
					reversalStatus == ReversalStatus.REVERSAL_CANCELED));
		}
		if (paidBillFilter != null && paidBillFilter != PaidBillFilter.PAID_BILL_BLANK) {
			sqlParams.add(FormatUtils.booleanToYn(paidBillFilter == PaidBillFilter.PAID_BILL_PAID));
		}
		if (partnerMask != null) {
			// Wraps the mask for a substring match, so mask ab becomes %ab%.
			sqlParams.add('%' + partnerMask + '%');
		}

		// rawQuery takes a String array; with no filters set this is an empty array, matching the
		// SQL's lack of placeholders.
		final String[] parameters = (String[]) sqlParams.toArray(new String[0]);

		final Cursor c = DbSession.getInstance().getOpenDatabase().rawQuery(sql, parameters);
		try {
			// With no matching rows, rows stays empty and both totals stay zero, and finally still
			// closes the cursor.
			if (!c.moveToFirst()) {
				return;
			}
			do {
				final ExtendedTotals row = new ExtendedTotals();
				row.label = c.getString(c.getColumnIndex("tax_ref"));
				row.amountOne = CursorUtils.getMoney(c, "factor");
				row.amountTwo = CursorUtils.getMoney(c, "sum_base");
				row.amountThree = CursorUtils.getMoney(c, "sum_tax");
				this.rows.add(row);

				this.totalTax = this.totalTax.add(row.amountThree);
				this.totalBase = this.totalBase.add(row.amountTwo);
			} while (c.moveToNext());
		} finally {
			c.close();
		}
	}

	public TaxReportPrinter(int kind) {
		this.kind = kind;
	}

	/**
	 * Prints the block chosen by kind for a 32-column printer. In the tabular blocks the column
	 * widths add up to 32.
	 */
	@Override
	public final void printNarrow(ReportBuilder builder) {
		switch (kind) {
			case 0: {
				//tax 32
				if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
					builder.addSingleLine();
					builder.printLine(PantheonRAApplication.instance.getString(R.string.report_tax));

					String leftStr = PantheonRAApplication.instance.getString(R.string.report_tax_percent) + " %";
					leftStr = ReportBuilder.padRight(10, leftStr);
					leftStr = StringUtils.appendColumn(PantheonRAApplication.instance, R.string.report_price_without_tax, 10, leftStr);
					StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_amount, 12, leftStr, builder);

					ListIterator i = rows.listIterator();
					while (i.hasNext()) {
						final ExtendedTotals row = (ExtendedTotals) i.next();
						builder.printTrimmed(
								ReportBuilder.wrap(32, row.label));
						// The factor is printed as a percent, so 0.25 shows as 25.
						builder.printLine(ReportBuilder.formatThreeColumns(
								row.amountOne.multiply(MoneyAmount.ONE_HUNDRED), row.amountTwo, row.amountThree, 32));
					}
					builder.addDoubleLine();
					leftStr = ReportBuilder.formatAmountRow(
							ReportBuilder.appendWrapped(21, "", ""), totalTax, 11);
					builder.printTrimmed(leftStr);
					break;
				} else {
					// In Montenegro each rate gets its own titled section with base, tax and their
					// sum. An upper-cased totals section follows, where revenue is totalTax plus
					// totalBase.
					builder.addSingleLine();
					ListIterator i = rows.listIterator();
					while (i.hasNext()) {
						ExtendedTotals row = (ExtendedTotals) i.next();
						builder.printLine(PantheonRAApplication.instance.getString(R.string.report_tax_title, row.label));
						builder.addSingleLine();
						StringBuilder leftStr = new StringBuilder();
						SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.report_price_without_tax, leftStr, " ");
						leftStr.append(row.label);
						String s = builder.formatAmountLine(leftStr.toString(), row.amountTwo, 22);
						builder.printTrimmed(s);

						leftStr = new StringBuilder();
						SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.report_tax_amount, leftStr, " ");
						leftStr.append(row.label);
						s = builder.formatAmountLine(leftStr.toString(), row.amountThree, 22);
						builder.printTrimmed(s);

						s = builder.formatAmountLine(
								PantheonRAApplication.instance.getString(R.string.report_tax_revenu_by, row.label), row.amountTwo.add(row.amountThree), 22);
						builder.printTrimmed(s);
						// A blank line separates consecutive rate sections.
						builder.printLine("");
					}
					builder.printLine(PantheonRAApplication.instance.getString(R.string.report_tax_title_total).toUpperCase());
					builder.addSingleLine();
					String s = builder.formatAmountLine(
							PantheonRAApplication.instance.getString(R.string.report_tax_total_price_without_tax).toUpperCase(), this.totalBase,
							22);
					builder.printTrimmed(s);
					s = builder.formatAmountLine(
							PantheonRAApplication.instance.getString(R.string.report_tax_total_tax_amount).toUpperCase(),
							this.totalTax, 22);
					builder.printTrimmed(s);
					s = builder.formatAmountLine(
							PantheonRAApplication.instance.getString(R.string.report_tax_total_revenue).toUpperCase(),
							this.totalTax.add(this.totalBase), 22);
					builder.printTrimmed(s);
					builder.addDoubleLine();
					break;
				}
			}
			// Expects LineItem rows: the product name is wrapped into 16 columns, followed by the
			// signed quantity and the amount with tax in 8 columns each (16 + 8 + 8 = 32).
			case 1: {
				//items with quantity and amount 32
				builder.addSingleLine();
				String leftStr = ReportBuilder.padRight(16, PantheonRAApplication.instance.getString(R.string.report_item));
				leftStr = StringUtils.appendColumn(PantheonRAApplication.instance, R.string.report_qty, 8, leftStr);
				StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_amount, 8, leftStr, builder);

				ListIterator i = rows.listIterator();
				while (i.hasNext()) {
					LineItem n = (LineItem) i.next();

					String centerStr = ReportBuilder.formatWrappedColumn("", 16, builder.width, n.productName);
					centerStr = ReportBuilder.formatSignedAmount(centerStr, n.quantity, 8);
					leftStr = ReportBuilder.formatAmountRow(centerStr, n.amountWithTax, 8);

					builder.printTrimmed(leftStr);
				}

				builder.addDoubleLine();
				break;
			}
			// Expects PrinterDevice rows: name in 16 columns, connection passed through
			// formatSignedAmount in 8, and address left-padded to 8.
			default: {
				//items with quantity and measure 32
				builder.addSingleLine();
				String leftStr = ReportBuilder.padRight(16, PantheonRAApplication.instance.getString(R.string.report_item));
				leftStr = StringUtils.appendColumn(PantheonRAApplication.instance, R.string.report_qty, 8, leftStr);
				StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_measure, 8, leftStr, builder);

				ListIterator i = rows.listIterator();
				while (i.hasNext()) {
					final PrinterDevice n = (PrinterDevice) i.next();
					String centerStr = ReportBuilder.formatWrappedColumn("", 16, builder.width, n.name);
					leftStr = ReportBuilder.formatSignedAmount(centerStr, n.connection, 8);
					leftStr = leftStr.concat(ReportBuilder.padLeft(8, n.address));

					builder.printTrimmed(leftStr);
				}
				builder.addDoubleLine();
				break;
			}
		}
	}

	/**
	 * Uses the same blocks as printNarrow, widened to 42 columns: a 12 + 12 + 18 tax header, tax
	 * total in the last 11 after 31, and Montenegro amount lines formatted with 35 instead of 22.
	 */
	@Override
	public final void printMedium(ReportBuilder builder) {
		switch (kind) {
			case 0: {
				//tax 42
				if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
					builder.addSingleLine();
					builder.printLine(PantheonRAApplication.instance.getString(R.string.report_tax));

					String leftStr = PantheonRAApplication.instance.getString(R.string.report_tax_percent) + " %";
					leftStr = ReportBuilder.padRight(12, leftStr);
					leftStr = StringUtils.appendColumn(PantheonRAApplication.instance, R.string.report_price_without_tax, 12, leftStr);
					StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_amount, 18, leftStr, builder);

					ListIterator i = rows.listIterator();
					while (i.hasNext()) {
						final ExtendedTotals row = (ExtendedTotals) i.next();
						builder.printTrimmed(ReportBuilder.wrap(42, row.label));
						builder.printLine(ReportBuilder.formatThreeColumns(
								row.amountOne.multiply(MoneyAmount.ONE_HUNDRED), row.amountTwo, row.amountThree, 42));
					}
					builder.addDoubleLine();
					leftStr = ReportBuilder.formatAmountRow(
							ReportBuilder.appendWrapped(31, "", ""), totalTax, 11);
					builder.printTrimmed(leftStr);
					break;
				} else {
					builder.addSingleLine();
					ListIterator i = rows.listIterator();
					while (i.hasNext()) {
						ExtendedTotals row = (ExtendedTotals) i.next();
						builder.printLine(PantheonRAApplication.instance.getString(R.string.report_tax_title, row.label));
						builder.addSingleLine();
						StringBuilder leftStr = new StringBuilder();
						SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.report_price_without_tax, leftStr, " ");
						leftStr.append(row.label);
						String s = builder.formatAmountLine(leftStr.toString(), row.amountTwo, 35);
						builder.printTrimmed(s);

						leftStr = new StringBuilder();
						SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.report_tax_amount, leftStr, " ");
						leftStr.append(row.label);
						s = builder.formatAmountLine(leftStr.toString(), row.amountThree, 35);
						builder.printTrimmed(s);

						s = builder.formatAmountLine(
								PantheonRAApplication.instance.getString(R.string.report_tax_revenu_by, row.label), row.amountTwo.add(row.amountThree), 35);
						builder.printTrimmed(s);
						builder.printLine("");
					}
					builder.printLine(PantheonRAApplication.instance.getString(R.string.report_tax_title_total).toUpperCase());
					builder.addSingleLine();
					String s = builder.formatAmountLine(
							PantheonRAApplication.instance.getString(R.string.report_tax_total_price_without_tax).toUpperCase(), this.totalBase,
							35);
					builder.printTrimmed(s);
					s = builder.formatAmountLine(
							PantheonRAApplication.instance.getString(R.string.report_tax_total_tax_amount).toUpperCase(),
							this.totalTax, 35);
					builder.printTrimmed(s);
					s = builder.formatAmountLine(
							PantheonRAApplication.instance.getString(R.string.report_tax_total_revenue).toUpperCase(),
							this.totalTax.add(this.totalBase), 35);
					builder.printTrimmed(s);
					builder.addDoubleLine();
					break;
				}
			}
			// LineItem rows again, with item columns 24 + 9 + 9 = 42.
			case 1: {
				//items with quantity and amount 42
				builder.addSingleLine();
				String leftStr = ReportBuilder.padRight(24, PantheonRAApplication.instance.getString(R.string.report_item));
				leftStr = StringUtils.appendColumn(PantheonRAApplication.instance, R.string.report_qty, 9, leftStr);
				StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_amount, 9, leftStr, builder);

				ListIterator i = rows.listIterator();
				while (i.hasNext()) {
					LineItem n = (LineItem) i.next();

					String centerStr = ReportBuilder.formatWrappedColumn("", 24, builder.width, n.productName);
					centerStr = ReportBuilder.formatSignedAmount(centerStr, n.quantity, 9);
					leftStr = ReportBuilder.formatAmountRow(centerStr, n.amountWithTax, 9);

					builder.printTrimmed(leftStr);
				}

				builder.addDoubleLine();
				break;
			}
			// PrinterDevice rows with name 24, connection 9 and address 9, adding up to 42.
			default: {
				//items with quantity and measure 42
				builder.addSingleLine();
				String leftStr = ReportBuilder.padRight(24, PantheonRAApplication.instance.getString(R.string.report_item));
				leftStr = StringUtils.appendColumn(PantheonRAApplication.instance, R.string.report_qty, 9, leftStr);
				StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_measure, 9, leftStr, builder);

				ListIterator i = rows.listIterator();
				while (i.hasNext()) {
					final PrinterDevice n = (PrinterDevice) i.next();
					String centerStr = ReportBuilder.formatWrappedColumn("", 24, builder.width, n.name);
					leftStr = ReportBuilder.formatSignedAmount(centerStr, n.connection, 9);
					leftStr = leftStr.concat(ReportBuilder.padLeft(9, n.address));

					builder.printTrimmed(leftStr);
				}

				builder.addDoubleLine();
				break;
			}
		}
	}

	/**
	 * Uses the same blocks for 80 columns: a 22 + 22 + 36 tax header, tax total in 19 columns
	 * after 61, and Montenegro amount lines formatted with 61.
	 */
	@Override
	public final void printWide(ReportBuilder builder) {
		switch (kind) {
			case 0: {
				//tax 80
				if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
					builder.addSingleLine();
					builder.printLine(PantheonRAApplication.instance.getString(R.string.report_tax));

					String leftStr = PantheonRAApplication.instance.getString(R.string.report_tax_percent) + " %";
					leftStr = ReportBuilder.padRight(22, leftStr);
					leftStr = StringUtils.appendColumn(PantheonRAApplication.instance, R.string.report_price_without_tax, 22, leftStr);
					StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_amount, 36, leftStr, builder);

					ListIterator i = rows.listIterator();
					while (i.hasNext()) {
						final ExtendedTotals row = (ExtendedTotals) i.next();
						builder.printTrimmed(ReportBuilder.wrap(80, row.label));
						builder.printLine(ReportBuilder.formatThreeColumns(
								row.amountOne.multiply(MoneyAmount.ONE_HUNDRED), row.amountTwo, row.amountThree, 80));
					}
					builder.addDoubleLine();
					leftStr = ReportBuilder.formatAmountRow(
							ReportBuilder.appendWrapped(61, "", ""), totalTax, 19);
					builder.printTrimmed(leftStr);
					break;
				} else {
					builder.addSingleLine();
					ListIterator i = rows.listIterator();
					while (i.hasNext()) {
						ExtendedTotals row = (ExtendedTotals) i.next();
						builder.printLine(PantheonRAApplication.instance.getString(R.string.report_tax_title, row.label));
						builder.addSingleLine();
						StringBuilder leftStr = new StringBuilder();
						SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.report_price_without_tax, leftStr, " ");
						leftStr.append(row.label);
						String s = builder.formatAmountLine(leftStr.toString(), row.amountTwo, 61);
						builder.printTrimmed(s);

						leftStr = new StringBuilder();
						SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.report_tax_amount, leftStr, " ");
						leftStr.append(row.label);
						s = builder.formatAmountLine(leftStr.toString(), row.amountThree, 61);
						builder.printTrimmed(s);

						s = builder.formatAmountLine(
								PantheonRAApplication.instance.getString(R.string.report_tax_revenu_by, row.label), row.amountTwo.add(row.amountThree), 61);
						builder.printTrimmed(s);
						builder.printLine("");
					}
					builder.printLine(PantheonRAApplication.instance.getString(R.string.report_tax_title_total).toUpperCase());
					builder.addSingleLine();
					String s = builder.formatAmountLine(
							PantheonRAApplication.instance.getString(R.string.report_tax_total_price_without_tax).toUpperCase(), this.totalBase,
							61);
					builder.printTrimmed(s);
					s = builder.formatAmountLine(
							PantheonRAApplication.instance.getString(R.string.report_tax_total_tax_amount).toUpperCase(),
							this.totalTax, 61);
					builder.printTrimmed(s);
					s = builder.formatAmountLine(
							PantheonRAApplication.instance.getString(R.string.report_tax_total_revenue).toUpperCase(),
							this.totalTax.add(this.totalBase), 61);
					builder.printTrimmed(s);
					builder.addDoubleLine();
					break;
				}
			}
			// Rows must be LineItem here. The 56-column name leaves 12 each for quantity and
			// amount, totalling 80.
			case 1: {
				//items with quantity and amount 80
				builder.addSingleLine();
				String leftStr = ReportBuilder.padRight(56, PantheonRAApplication.instance.getString(R.string.report_item));
				leftStr = StringUtils.appendColumn(PantheonRAApplication.instance, R.string.report_qty, 12, leftStr);
				StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_amount, 12, leftStr, builder);

				ListIterator i = rows.listIterator();
				while (i.hasNext()) {
					LineItem n = (LineItem) i.next();

					String centerStr = ReportBuilder.formatWrappedColumn("", 56, builder.width, n.productName);
					centerStr = ReportBuilder.formatSignedAmount(centerStr, n.quantity, 12);
					leftStr = ReportBuilder.formatAmountRow(centerStr, n.amountWithTax, 12);

					builder.printTrimmed(leftStr);
				}

				builder.addDoubleLine();
				break;
			}
			// Rows are cast to PrinterDevice, so a rows list holding any other type fails on its
			// first element. Columns are 56 + 12 + 12 = 80.
			default: {
				//items with quantity and measure 80
				builder.addSingleLine();
				String leftStr = ReportBuilder.padRight(56, PantheonRAApplication.instance.getString(R.string.report_item));
				leftStr = StringUtils.appendColumn(PantheonRAApplication.instance, R.string.report_qty, 12, leftStr);
				StringUtils.printWithColumn(PantheonRAApplication.instance, R.string.report_measure, 12, leftStr, builder);

				ListIterator i = rows.listIterator();
				while (i.hasNext()) {
					final PrinterDevice n = (PrinterDevice) i.next();
					String centerStr = ReportBuilder.formatWrappedColumn("", 56, builder.width, n.name);
					leftStr = ReportBuilder.formatSignedAmount(centerStr, n.connection, 12);
					leftStr = leftStr.concat(ReportBuilder.padLeft(12, n.address));

					builder.printTrimmed(leftStr);
				}

				builder.addDoubleLine();
				break;
			}
		}
	}
}
