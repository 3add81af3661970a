/*
 * Builds a plain-text report in a StringBuffer at a fixed character width taken from the printer
 * paper type. Instance print methods append finished lines, each ending in "\n". They split
 * embedded newlines, and they wrap, center or pad any text that does not fit the width. The static
 * helpers return padded or aligned column strings without touching the buffer, and callers pass
 * those strings to printLine or printTrimmed. Because the separator lines are prebuilt from width,
 * width must change only through setWidth.
 */
package report;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.monitor.Log;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.enums.PrinterPaper;
import app.fiscal2.MoneyAmount;
import app.util.FormatUtils;

import java.util.Arrays;
import java.util.Date;

import si.a1.blagajna.R;

/**
 * Fiksna širina kao referenca
 */
public final class ReportBuilder {

	/**
	 * All printed output accumulates here, and nothing in this class clears it.
	 */
	public final StringBuffer buffer = new StringBuffer();

	public final String title;
	public String header = null;
	public String footer = null;
	public String noteA = null;
	public String noteB;
	public String noteC;
	public String equalsLine;
	public String dashLine;
	/**
	 * This is the line length in characters, and every wrap, chunk and centering decision uses it.
	 */
	public int width;


	/**
	 * Looks the paper type up from the configured printer model code.
	 */
	public ReportBuilder(String title) {
		this(title, PrinterPaper.BY_CODE.get(ConfigStore.getString("printer_model")));
	}

	/**
	 * POS_58 gives 32 columns, POS_80 gives 42, and any other value gives 80.
	 */
	public ReportBuilder(String title, PrinterPaper printerType) {
		this.title = title;
		if (printerType == PrinterPaper.POS_58)
			width = 32;
		else if(printerType == PrinterPaper.POS_80)
			width = 42;
		else
			width = 80;
		// A new char array is filled with NUL characters, and replacing each one gives exactly
		// width dashes.
		String dashField = new String(new char[width]).replace("\0", "-");
		dashLine = dashField + "\n";
		String equalsField = new String(new char[width]).replace("\0", "=");
		equalsLine = equalsField + "\n";
	}

	public void logBuffer() {
		Log.log(3, "ReportBuilder", buffer.toString());
	}

	/**
	 * The separator lines are rebuilt here, because otherwise addSingleLine and addDoubleLine
	 * would keep the old length.
	 */
	public void setWidth(Integer width) {
		this.width = width;

		String dashField = new String(new char[this.width]).replace("\0", "-");
		dashLine = dashField + "\n";
		String equalsField = new String(new char[this.width]).replace("\0", "=");
		equalsLine = equalsField + "\n";
	}

	public void addDoubleLine() {
		buffer.append(equalsLine);
	}

	public void addSingleLine() {
		buffer.append(dashLine);
	}

	/**
	 * The text is centered with dashes filling both sides, for example "----TEXT----".
	 */
	public void addDashedText(final String text) {
		printWrapped(text, '-');
	}

	/*
	 * Metode za ispis oblikovanih stringova
	 */

	/**
	 * Vrati liniju ponovljenu x puta zaredom
	 */
	public static String repeat(final int number, final String line) {
		// A zero or negative count returns an empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number; i++) {
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * Ispiši liniju bez završnih praznina
	 */
	public void printTrimmed(final String text) {
		if (text == null) {
			return;
		}
		// Removes only the trailing run of whitespace, and null is ignored.
		printLine(text.replaceFirst("[\\s]*$", ""));
	}

	/**
	 * Ispiši liniju
	 */
	public void printLine(final String text) {
		if (text == null) {
			return;
		}
		String endline = "\n";
		// Each newline-separated part is printed as its own line. Empty parts, such as the one
		// after a trailing newline, become blank lines.
		if (text.contains(endline)) {
			Log.log(5, "ReportBuilder", "Linija (" + text.length() + ") sadrži s \\n: " + text);
			String[] parts = TextUtils.split(text, endline);
			for (String part : parts) {
				printLine(part);
			}
		} else if (text.length() > width) {
			Log.log(5, "ReportBuilder", "Duga\u010dka linija (" + text.length() + "): " + text);
			Log.log(5, "ReportBuilder", "Razdvajam liniju...");
			// wrap cuts the text into width-sized, trimmed pieces joined by "\n", so no buffered
			// line exceeds width.
			buffer.append(wrap(width, text));
			buffer.append(endline);
		} else {
			buffer.append(text);
			buffer.append(endline);
		}
	}

	/**
	 * Ispiši liniju bez završnih praznina koja se prema <code>width</code>
	 * dijeli na više linija
	 */
	public void printTrimmedWrapped(final String text) {
		if (text == null) {
			return;
		}
		// Unlike printWrapped, every piece is trimmed before it is centered, so leading spaces do
		// not shift the text.
		if (text.contains("\n")) {
			String[] parts = TextUtils.split(text, "\n");
			for (String part : parts) {
				printTrimmedWrapped(part.trim());
			}
		}else if (text.trim().length() > width) {
			String[] parts = TextUtils.split(wrap(width, text), "\n");
			for (String part : parts) {
				printTrimmedWrapped(part.trim());
			}
		} else {
			printLine(center(text.trim(), this.width, ' '));
		}
	}

	/**
	 * Ispiši liniju koja se prema <code>width</code> dijeli na više linija
	 */
	public void printWrapped(final String text, final char paddingChar) {
		if (text == null) {
			return;
		}
		if (text.contains("\n")) {
			String[] parts = TextUtils.split(text, "\n");
			for (String part : parts) {
				printWrapped(part, paddingChar);
			}
		} else if (text.length() > width) {
			String[] parts = TextUtils.split(wrap(width, text), "\n");
			for (String part : parts) {
				printWrapped(part, paddingChar);
			}
		} else {
			printLine(center(text, this.width, paddingChar));
		}
	}

	/**
	 * Ispiši duplu liniju s centriranim naslovom.
	 */
	public void addCenteredDoubleTitle(final String text) {
		StringBuffer buf1 = new StringBuffer(equalsLine);
		// The text is inserted into the separator, and the line is then cut back to width. For
		// example, width 32 and "TOTAL" give a midpoint of 16 - 2 = 14, which produces 14 '='
		// characters, TOTAL, and 13 '=' characters.
		int midpoint = width / 2 - text.length() / 2;
		buf1.insert(midpoint, text);
		String line = buf1.toString().substring(0, width).concat("\n");
		buffer.append(line);
	}

	/**
	 * Ispiši običnu liniju s centriranim naslovom.
	 */
	public void addCenteredSingleTitle(final String text) {
		StringBuffer buf1 = new StringBuffer(dashLine);
		int midpoint = width / 2 - text.length() / 2;
		buf1.insert(midpoint, text);
		String line = buf1.toString().substring(0, width).concat("\n");
		buffer.append(line);
	}


	public void printCompanyHeader() {
		Date croatiaDeadline = FiscalConfig.croatiaDeadline;
		this.printLine(ConfigStore.getString("company_name"));
		StringBuilder companyString = new StringBuilder();
		String companyAddress = ConfigStore.getString("company_address");
		String companyTown = ConfigStore.getString("company_town");
		String companyCountry = FiscalConfig.getCountry().toString();
		// Address, town and country are joined with ", ", and blank parts and their separators are
		// skipped.
		if (!FormatUtils.isBlank(companyAddress)) {
			companyString.append(companyAddress);
		}
		if (!FormatUtils.isBlank(companyTown)) {
			companyString.append(companyString.length() > 0 ? ", " : "");
			companyString.append(companyTown);
		}
		if (!FormatUtils.isBlank(companyCountry)) {
			companyString.append(companyString.length() > 0 ? ", " : "");
			companyString.append(companyCountry);
		}
		this.printLine(companyString.toString());
		// Outside Montenegro the tax number comes from configuration. In Montenegro it comes from
		// the ENU device, or is empty when there is none, and a non-blank registration number
		// follows it.
		if(FiscalConfig.getCountry() != Country2.MONTENEGRO) {
			this.printLine(PantheonRAApplication.context.getString(R.string.report_tax_id) + ":" + ConfigStore.getString("company_oib"));
		}else{
			String companyPIB = FiscalConfig.getEnuDevice() != null ? FiscalConfig.getEnuDevice().pib : "";
			this.printLine(PantheonRAApplication.context.getString(R.string.report_tax_id) +":" + companyPIB);
			if(!FormatUtils.isBlank(ConfigStore.getString("company_mb")))
				this.printLine(PantheonRAApplication.context.getString(R.string.report_company_id) + ConfigStore.getString("company_mb"));
		}
	}

	public void printCompanyUnit() {
		final CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
		if (companyUnit == null) {
			return;
		}
		this.printLine(PantheonRAApplication.context.getString(R.string.report_company_unit) + companyUnit.company_unit_ref);
		// The trim removes the trailing space left when there is no street number.
		this.printLine((FormatUtils.join(", ", new String[]{companyUnit.town, companyUnit.street}) + " " +(companyUnit.street_num == null ? "" : companyUnit.street_num)).trim());
	}

	public void printDate() {
		// Prints the current time, not the time of the document.
		this.printLine(PantheonRAApplication.context.getString(R.string.report_date) + FormatUtils.formatDisplayDateTime(new Date()));
	}

	public void printDevice() {
		final PosDevice posDevice = FiscalConfig.getPosDevice();
		// With no POS device configured, nothing is printed.
		if (posDevice == null) {
			return;
		}
		StringBuilder deviceLine = new StringBuilder();
		deviceLine.append(PantheonRAApplication.context.getString(R.string.report_device_number));
		deviceLine.append(": ");
		deviceLine.append(posDevice.device_number);
		this.printLine(deviceLine.toString());
	}

	public void printJoined(String... lines) {
		if (lines.length > 0) {
			StringBuilder line = new StringBuilder(lines[0]);
			for (int i = 1; i < lines.length; i++) {
				int currentLen = line.length();
				int lineLen = lines[i].length();
				// The test is strictly less than width, so on 32-wide paper pieces of 20 and 11
				// characters share a line, while 20 and 12 do not. A single piece longer than
				// width is left for printLine to wrap.
				if (currentLen + lineLen < width) {
					line.append(lines[i]);
				} else {
					this.printLine(line.toString());
					line = new StringBuilder(lines[i]);
				}
			}
			// An empty last piece is not printed.
			if(line.length() > 0)
				this.printLine(line.toString());
		}
	}

	public void printChunks(String text) {
		if (text == null) return;
		int index = 0;

		// The text is cut every width characters with no trimming, so 70 characters on 32-wide
		// paper give lines of 32, 32 and 6. An empty string still adds a blank line.
		while (text.length() - index > width) {
			buffer.append(text.substring(index, index + width))
			.append("\n");
			index += width;
		}
		buffer.append(text.substring(index, text.length())).append("\n");
	}

	/**
	 * Pads str2 to width after str1. A longer str2 is kept whole and followed by a newline and
	 * enough spaces to start the next column at the same position.
	 */
	public static String appendWrapped(int width, String str1, String str2) {
		StringBuilder outBuilder = new StringBuilder(str1);

		if (str2 == null) str2 = "";

		if (str2.length() > width) {
			int lastNlPos = str1.lastIndexOf("\n");
			// When str1 has a newline after its first character, only the characters after its
			// last newline count. For example, str1 "Qty " with width 10 gives 14 spaces.
			int len = str1.length() + width;
			if (lastNlPos > 0) {
				len = len - lastNlPos - 1;
			}
			outBuilder.append(str2).append("\n")
					.append(padRight(len, ""));
		} else {
			String str2Out = padRight(width, str2);
			outBuilder.append(str2Out);
		}

		return outBuilder.toString();
	}

	/**
	 * Works like appendWrapped, except that str2 is right-aligned when it fits.
	 */
	public static String formatRightAligned(int width, String str1, String str2) {
		StringBuilder outBuilder = new StringBuilder(str1);

		if (str2 == null) str2 = "";

		if (str2.length() > width) {
			int lastNlPos = str1.lastIndexOf("\n");
			int len = str1.length() + width;
			if (lastNlPos > 0) {
				len = len - lastNlPos - 1;
			}
			outBuilder.append(str2).append("\n")
					.append(padRight(len, ""));
		} else {
			String str2Out = padLeft(width, str2);
			outBuilder.append(str2Out);
		}

		return outBuilder.toString();
	}

	public static String formatWrappedColumn(String str1, int strPos, int width, String str2) {
		// strPos is capped at width, so the value column never extends past the line.
		if (strPos > width) strPos = width;

		if (str2 == null) str2 = "";

		// A value shorter than its column is padded to strPos and placed after str1.
		if (str2.length() < strPos) {
			return str1.concat(padRight(strPos, str2));
		} else {
			int str1Len = str1.length();
			// slučaj da str1 i str2 zajedno prelaze širinu, onda ih podijeli na redove
			if (str2.length() + str1Len > width) {
				str2 = str1.concat(str2);
				int count = (int) Math.ceil((double) str2.length() / width);
				String[] lines = new String[count];
				int i = 0;
				while (i < count) {
					int fromIdx = i * width;
					int strLen = str2.length();
					int toIdx = Math.min(strLen, (i + 1) * width);
					lines[i] = str2.substring(fromIdx, toIdx);
					i++;
				}
				i = 0;
				while (i < count - 1) {
					lines[i] = new StringBuilder().append(lines[i]).append("\n").toString();
					i++;
				}
				if (lines[i].length() > strPos) {
					lines[i] = lines[i] + "\n" + padRight(str1Len + strPos, "");
				} else
					lines[i] = padRight(str1Len + strPos, lines[i]);

				return TextUtils.join("", lines);
			}// slučaj da je sadržaj preko zadane granice, onda dodaj padding
			else if (str2.length() > strPos) {
				return str1 + str2 + "\n" + padRight(str1Len + strPos, "");
			}// u svim ostalim slucajevima
			else
				return str1.concat(padRight(strPos, str2));
		}
	}

	public static String formatLabelValue(int strPos, String strL, String strR) {
		// strL is padded so that strR ends at column strPos. For example, strPos 20 and a
		// 5-character value pad the label to 15.
		int pos = strPos - strR.length();
		String prepend = padRight(pos, strL);
		return prepend.concat(strR);
	}

	public static String formatSignedAmount(String strL, MoneyAmount m, int strPos) {
		if (m == null) m = MoneyAmount.ZERO;

		// Counts the characters left after removing minus signs, zeros and dots from the
		// fractional remainder. Zero means a whole amount, which is printed in integer form.
		// Otherwise the amount is rounded to cents.
		int flag = m.remainder(MoneyAmount.ONE).toPlainString().replaceAll("[-0.]", "").length();
		String strR = flag == 0 ? m.roundToInteger().toPlainString() : m.roundToCents().toPlainString();
	
		// strPos - 1 columns for the amount plus the trailing space make strPos columns in total.
		String strRFormat = padLeft(strPos - 1, strR);
	
		return new StringBuilder().append(strL).append(strRFormat).append(" ").toString();
	}

	/**
	 * Formatira dva stupa
	 */
	public static String formatAmountRow(String strL, MoneyAmount m, int strPos) {
		if (m == null) m = MoneyAmount.ZERO;
		String strR = FormatUtils.formatMoney(m);

		// The leading space keeps the amount separated from strL even when the amount fills the
		// whole column.
		return new StringBuilder().append(strL).append(padLeft(strPos, " "+ strR)).toString();
	}

	public static String formatDateRow(String strDate, Date date, MoneyAmount am, int strLen) {
		// After the 12-column label, the rest is split evenly. For example, strLen 42 leaves 30,
		// so the date gets 15 and the amount 15. An odd remainder gives the extra column to the
		// amount.
		int dateAmountLenRemainder = strLen - 12;
		int dateAmountLen = dateAmountLenRemainder / 2;

		String strDateFormat = padRight(12, strDate);
		String strDateStr = FormatUtils.formatDisplayDate(date);
		String strDateStrFormat = padLeft(dateAmountLen, strDateStr);

		String strAmountStr = FormatUtils.formatMoney(am);
		String strAmountStrFormat = padLeft(dateAmountLenRemainder - dateAmountLen, strAmountStr);

		return strDateFormat.concat(strDateStrFormat).concat(strAmountStrFormat);
	}

	public String formatAmountLine(String str, MoneyAmount m, int offset) {
		if (m == null) m = MoneyAmount.ZERO;
		// This local width shadows the field. The label takes offset columns and the amount fills
		// the rest, so a fitting line is exactly the report width.
		int width = this.width - offset;

		String str1 = padRight(offset, str);
		return formatAmountRow(str1, m, width);
	}

	public static String formatThreeColumns(MoneyAmount m1, MoneyAmount m2, MoneyAmount m3, int w) {
		// The first amount gets 8 columns, and the rest is halved with any odd column going to the
		// third. For example, w 42 gives 8, 17 and 17, and w 33 gives 8, 12 and 13.
		int m1Len = 8;
		w = w - m1Len;
		int m2Len = w / 2;
		int m3Len = w - m2Len;

		String m1Str = FormatUtils.formatMoney(m1);
		String m1StrFormat = padLeft(m1Len, m1Str);

		String m2Str = FormatUtils.formatMoney(m2);
		String m2StrFormat = padLeft(m2Len, m2Str);

		String m3Str = FormatUtils.formatMoney(m3);
		String m3StrFormat = padLeft(m3Len, m3Str);

		return m1StrFormat.concat(m2StrFormat).concat(m3StrFormat);
	}

  /**
   * Pads on the right to at least width characters without truncating, and null prints as "null".
   * The width must be positive, because zero makes an invalid format and String.format throws.
   */
  public static String padRight(int width, String str) {
    String formatter = "%1$-" + width + "s";
    return String.format(formatter, str);
  }

  /**
   * Right-aligns str in width characters without truncating longer strings.
   */
  public static String padLeft(int width, String str) {
    String formatter = "%1$" + width + "s";
    return String.format(formatter, str);
  }

  /**
   * Null returns null, and a string already width or longer is returned unchanged. When
   * leftJustified is true, the fill goes before the text. For example, pad("ab", 5, '_', false)
   * gives "ab___".
   */
  public static String pad(String str, int width, char padChar, boolean leftJustified) {
    if (str == null) {
      return null;
    }
    int diff = width - str.length();
    if (diff <= 0) {
      return str;
    }

    StringBuilder strb = new StringBuilder(str);
    char chars[] = new char[diff];
    Arrays.fill(chars, padChar);

    if (leftJustified) {
      strb.insert(0, chars);
    } else {
      strb.append(chars);
    }
    return strb.toString();
  }

	/**
	 * The breaks fall every width characters regardless of word boundaries, and each piece is
	 * trimmed. For example, width 5 turns "hello world" into "hello", "worl" and "d".
	 */
	public static String wrap(int width, String str) {
		StringBuilder sb = new StringBuilder();

		while (str.length() > width) {
			sb.append(str.substring(0, width).trim()).append("\n");
			str = str.substring(width, str.length());
		}
		return sb.append(str.trim()).toString();
	}

	/**
	 * The left side gets the smaller half of the fill and the right side the rest. For example,
	 * "abc" in size 10 gets 3 characters before and 4 after. Text already size or longer is
	 * returned unchanged.
	 */
	public static String center(String s, int size, char padChar) {
		if (s == null) {
			return null;
		}
		int add = size - s.length();
		int add1 = add / 2;
		int add2 = size - s.length() - add1;
		if (add1 > 0) {
			s = pad(s, s.length() + add1, padChar, true);
		}
		if (add2 > 0) {
			s = pad(s, size, padChar, false);
		}
		return s;
	}
}
