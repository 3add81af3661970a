/*
 * Prints a cash-register document on three paper widths, choosing the content by openType: the
 * full details of a cash deposit or withdrawal, a single framed cash-in-register amount, or a
 * signature block for an invoice's issuer and recipient. The object held in data must match the
 * openType, because each branch casts it to a different type. Each width method writes into a
 * ReportBuilder, and preparePreview copies the finished text into the inherited buffer. print
 * relies on that copy and then hands the same builder to the printer driver.
 */
package report;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.User;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.fiscal2.MoneyAmount;
import app.print2.PdfException;
import app.util.FormatUtils;

import si.a1.blagajna.R;

public final class CashDepositReport extends BaseReportPrinter implements Printer2 {
	/**
	 * Its type depends on openType: a CashDeposit for 0, a MoneyAmount for 1, and an Invoice for
	 * any other value. A mismatch fails with a ClassCastException when the report is printed.
	 */
	public final Object data;
	/**
	 * Selects the switch branch in printNarrow, printMedium and printWide: 0 prints deposit
	 * details, 1 prints the framed amount, and any other value prints the signature block.
	 */
	public final int openType;

	/**
	 * Loads the deposit by id and fixes openType at 0, so that getFilename and printDepositDetails
	 * get the CashDeposit they cast to.
	 */
	public CashDepositReport(final Long id) {
		this.openType = 0;
		this.data = CashDeposit.get(id);
	}

	/**
	 * The caller must supply data of the type that openType expects. getFilename also works only
	 * when data is a CashDeposit.
	 */
	public CashDepositReport(final Object data, final int openType) {
		this.data = data;
		this.openType = openType;
	}

	@Override
	public void preparePreview(final ReportBuilder r) {
		// copy the report into the shared buffer
		r.logBuffer();
		// Clearing first means a repeated call replaces the earlier text instead of adding a
		// second copy after it.
		buffer.setLength(0);
		buffer.append(r.buffer.toString());
	}

	@Override
	public void print(final ReportBuilder r) throws PdfException {
		// The preview step must run first so that the inherited buffer holds the same text the
		// driver is given.
		preparePreview(r);
		new androidx.emoji2.text.PrinterDriver(12).print(r, 2);
	}

	@Override
	public void printNarrow(final ReportBuilder r) {
		switch (openType) {
			case 0:
				printDepositDetails(r);
				break;
			case 1:
				r.addDoubleLine();
				r.printLine(PantheonRAApplication.context.getString(R.string.report_cash_in_register_with_cash_receipt));
				MoneyAmount anAmount = (MoneyAmount)data;
				// appendWrapped(21, "", "") yields 21 spaces, and the amount is right-aligned in
				// 11 more columns, which gives 32 characters in total, the narrow paper width.
				String formatLabel = ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(21, "", ""), anAmount, 11);
				r.printTrimmed(formatLabel);
				r.addDoubleLine();
				break;
			default:
				StringBuilder issuedBy = new StringBuilder();
				String issuedByStr = issuedBy.append(PantheonRAApplication.context.getString(R.string.report_internal_document_issued_by)).append(" ").toString();
				StringBuilder signature = new StringBuilder();
				String signatureStr = signature.append(PantheonRAApplication.context.getString(R.string.report_internal_document_signature)).append(" ").toString();
				StringBuilder tookOverBy = new StringBuilder();
				String tookOverByStr = tookOverBy.append(PantheonRAApplication.context.getString(R.string.report_internal_document_took_over)).append(" ").toString();

				// Taking the longer of the two labels as the label column lines up the name and
				// the underscores. For example, labels of 11 and 8 characters give a column of 11,
				// which leaves 21 columns for the value on 32-wide paper.
				int longest = Math.max(issuedByStr.length(), signatureStr.length());
				// If the user's name does not fit in the remaining columns, formatWrappedColumn
				// breaks the label and name into width-sized lines separated by "\n". printLine
				// then splits them into separate report lines.
				String formatStr11 = ReportBuilder.formatWrappedColumn(ReportBuilder.padRight(longest, issuedByStr),
						r.width - longest, r.width, User.get(((Invoice)this.data).user_id).display_name);
				r.printTrimmed(formatStr11);
				String formatStr12 = ReportBuilder.padRight(longest, signatureStr);
				// pad on an empty string produces exactly width - longest underscores, so the
				// signature line fills the paper.
				r.printTrimmed(new StringBuilder().append(formatStr12).append(ReportBuilder.pad("", r.width - longest, '_', false)).toString());

				// The took-over block gets its own column width because its label length can
				// differ from the issued-by label.
				int longest1 = Math.max(tookOverByStr.length(), signatureStr.length());
				String tookOverByStrFormat = ReportBuilder.padRight(longest1, tookOverByStr);
				// printTrimmed drops the padding, so the took-over line shows only the label.
				r.printTrimmed(tookOverByStrFormat);
				String formatStr121 = ReportBuilder.padRight(longest1, signatureStr);
				r.printTrimmed(new StringBuilder().append(formatStr121).append(ReportBuilder.pad("", r.width - longest1, '_', false)).toString());
				break;
		}
	}

	@Override
	public void printMedium(final ReportBuilder r) {
		switch (this.openType) {
			case 0:
				printDepositDetails(r);
				break;
			case 1:
				r.addDoubleLine();
				r.printLine(PantheonRAApplication.context.getString(R.string.report_cash_in_register_with_cash_receipt));
				MoneyAmount anAmount = (MoneyAmount)data;
				// This uses the same layout as the narrow form: 31 spaces plus an 11-column amount
				// fill the 42 columns of medium paper.
				r.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(31, "", ""), anAmount, 11));
				r.addDoubleLine();
				break;
			default:
				StringBuilder issuedByText = new StringBuilder();
				String issuedByStr = issuedByText.append(PantheonRAApplication.context.getString(R.string.report_internal_document_issued_by)).append(" ").toString();
				StringBuilder signatureText = new StringBuilder();
				String signatureStr = signatureText.append(PantheonRAApplication.context.getString(R.string.report_internal_document_signature)).append(" ").toString();
				StringBuilder tookOverText = new StringBuilder();
				String tookOverStr = tookOverText.append(PantheonRAApplication.context.getString(R.string.report_internal_document_took_over)).append(" ").toString();

				User user = User.get(((Invoice)this.data).user_id);
				// padRight never truncates. A label plus name longer than 20 characters pushes the
				// signature part right, and printLine then wraps the line.
				String formatStr11 = ReportBuilder.padRight(20, issuedByStr + user.display_name);
				// The signature label followed by underscores fills the remaining width - 20
				// columns, which is 22 on 42-wide paper.
				r.printTrimmed(new StringBuilder().append(formatStr11).append(ReportBuilder.pad(signatureStr, r.width - 20, '_', false)).toString());
				r.printTrimmed(new StringBuilder().append(ReportBuilder.padRight(20, tookOverStr)).append(ReportBuilder.pad(signatureStr, r.width - 20, '_', false)).toString());
				break;
		}
	}

	@Override
	public void printWide(final ReportBuilder r) {
		switch (this.openType) {
			case 0:
				printDepositDetails(r);
				break;
			case 1:
				r.addDoubleLine();
				r.printLine(PantheonRAApplication.context.getString(R.string.report_cash_in_register_with_cash_receipt));
				MoneyAmount anAmount = (MoneyAmount)data;
				// 61 spaces plus a 19-column amount give the 80-column wide layout.
				r.printTrimmed(ReportBuilder.formatAmountRow(ReportBuilder.appendWrapped(61, "", ""), anAmount, 19));
				r.addDoubleLine();
				break;
			default:
				StringBuilder issuedByText = new StringBuilder();
				String issuedByStr = issuedByText.append(PantheonRAApplication.context.getString(R.string.report_internal_document_issued_by)).append(" ").toString();
				StringBuilder signatureText = new StringBuilder();
				String signatureStr = signatureText.append(PantheonRAApplication.context.getString(R.string.report_internal_document_signature)).append(" ").toString();
				StringBuilder tookOverText = new StringBuilder();
				String tookOverStr = tookOverText.append(PantheonRAApplication.context.getString(R.string.report_internal_document_took_over)).append(" ").toString();

				User user = User.get(((Invoice)this.data).user_id);
				String formatStr11 = ReportBuilder.padRight(40, issuedByStr + user.display_name);
				// The issuer and the took-over label sit side by side in two 40-column halves.
				r.printTrimmed(formatStr11.concat(ReportBuilder.padRight(40, tookOverStr)));
				String formatStr21 = "" + ReportBuilder.pad(signatureStr, 30, '_', false);
				// Each signature line is laid out under its column: 30 characters of label and
				// underscores, 10 spaces, then 40 more, which adds up to 80.
				r.printTrimmed(new StringBuilder().append(formatStr21.concat(ReportBuilder.padRight(10, ""))).append(ReportBuilder.pad(signatureStr, 40, '_', false)).toString());
				break;
		}
	}

	@Override
	public String getFilename() {
		// The cast assumes data is a CashDeposit, so this is valid only for openType 0 reports.
		// The name joins the operation code and the date-time with a hyphen.
		CashDeposit d = (CashDeposit) data;
		return d.acOperation + "-" + d.adDateTime;
	}

	/**
	 * Writes the company block, the unit and device, the operation heading, the amount and the
	 * optional FCDC line, each centered with spaces, and ends with a dashed line.
	 */
	public void printDepositDetails(final ReportBuilder r) {
		CashDeposit d = (CashDeposit) data;
		final CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
		// printWrapped returns at once on null, so missing company settings simply produce no
		// line.
		r.printWrapped(ConfigStore.getString("company_name"), ' ');
		r.printWrapped(ConfigStore.getString("company_address"), ' ');
		r.printWrapped(ConfigStore.getString("company_town"), ' ');
		boolean vat = ConfigStore.getBoolean("company_vat");
		String pib = ConfigStore.getString("company_oib");
		// For a VAT payer in Slovenia, the tax number gets an "SI " prefix unless it already
		// contains "SI".
		if ((FiscalConfig.getCountry() == Country2.SLOVENIA) && ConfigStore.getBoolean("company_vat") && !pib.contains("SI")) {
			pib = "SI ".concat(pib);
		}
		// Outside Montenegro the tax line goes through printLine, so it is left-aligned rather
		// than centered.
		if(FiscalConfig.getCountry() != Country2.MONTENEGRO) {
			r.printLine(PantheonRAApplication.context.getString(vat ? R.string.report_tax_id2 : R.string.report_tax_id) + ": " + pib);
		}else{
			EnuDevice device = FiscalConfig.getEnuDevice();
			// In Montenegro the ENU device's own tax number is preferred, and the configured one
			// is used only when there is no device or its number is blank.
			pib = device != null && !FormatUtils.isBlank(device.pib) ? FiscalConfig.getEnuDevice().pib : pib;
			r.printWrapped(PantheonRAApplication.context.getString(vat ? R.string.report_tax_id2 : R.string.report_tax_id) + ": " +pib, ' ');
		}
		// The company registration number is printed only for VAT payers that have one configured.
		if(ConfigStore.getString("company_mb") != null && ConfigStore.getBoolean("company_vat"))
			r.printWrapped(PantheonRAApplication.context.getString(R.string.report_company_id) + " " + ConfigStore.getString("company_mb"), ' ');
		r.printLine("");
		// Without a company unit, " - " stands in for the reference. The description and address
		// below become null, and printWrapped then skips them.
		r.printWrapped(PantheonRAApplication.context.getString(R.string.report_company_unit_ref) + (companyUnit == null ? " - " : companyUnit.company_unit_ref), ' ');
		r.printWrapped(companyUnit == null ? null : companyUnit.description, ' ');
		r.printWrapped(companyUnit != null ? companyUnit.getAddressLine() : null, ' ');
		EnuDevice enuDevice = FiscalConfig.getEnuDevice();
		r.printWrapped(PantheonRAApplication.context.getString(R.string.label_enu_device) + enuDevice.enu_code, ' ');
		r.printLine("");
		// Operation "I" gets the initial-deposit heading and "W" the withdrawal heading, both
		// centered between dashes. Any other code prints no heading.
		if(d.acOperation.equals("I"))
			r.addDashedText(PantheonRAApplication.context.getString(R.string.report_initial_deposit));
		else if(d.acOperation.equals("W"))
			r.addDashedText(PantheonRAApplication.context.getString(R.string.report_withdraw_deposit));
		r.printWrapped(FormatUtils.formatDisplayDateTime(d.adDateTime), ' ');
		r.printWrapped(FormatUtils.formatMoneyForPrint(d.anAmount), ' ');
		// The FCDC line appears only when the deposit carries a non-blank code.
		if (!FormatUtils.isBlank(d.acFCDC)) {
			StringBuilder sb = new StringBuilder();
			sb.append(PantheonRAApplication.context.getString(R.string.label_fcdc));
			sb.append(": ");
			sb.append(d.acFCDC);
			r.printWrapped(sb.toString(), ' ');
		}
		r.addSingleLine();
	}
}
