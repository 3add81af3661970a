/*
 * Builds a company address line from stored settings and sends a report to one of three layouts
 * chosen by the builder's character width, with subclasses supplying each layout.
 */
package report;

import app.holder.ErrorReporter;

import java.util.Date;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.util.FormatUtils;

import si.a1.blagajna.R;

public abstract class BaseReportPrinter {

	public static final StringBuffer buffer = new StringBuffer();

	/**
	 * Starts with the stored company address. Only when the fiscal country is Montenegro does it
	 * append a non-blank town, adding ", " only if an address came first. Address X with town Y
	 * gives "X, Y", a blank address gives just "Y", and both blank gives an empty string.
	 */
	public static String companyAddress() {
		Date d = FiscalConfig.croatiaDeadline;
		StringBuilder sb = new StringBuilder();
		final String s = ConfigStore.getString("company_address");
		if (!FormatUtils.isBlank(s)) {
			sb.append(s);
		}
		if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
			final String town = ConfigStore.getString("company_town");
			if (!FormatUtils.isBlank(town)) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(town);
			}
		}
		return sb.toString();
	}

	/**
	 * Widths 32, 42 and 80 pick the narrow, medium and wide layouts. Any other width prints
	 * nothing and shows the unsupported-printer error instead.
	 */
	public void printByWidth(ReportBuilder builder) {
		switch (builder.width) {
			case 32:
				printNarrow(builder);
				return;
			case 42:
				printMedium(builder);
				return;
			case 80:
				printWide(builder);
				return;
		}
		ErrorReporter.showError(R.string.error_unsupported_printer_model);
	}

	public abstract void printNarrow(ReportBuilder reportBuilder);

	public abstract void printMedium(ReportBuilder reportBuilder);

	public abstract void printWide(ReportBuilder reportBuilder);
}
