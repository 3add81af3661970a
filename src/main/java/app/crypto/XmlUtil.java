package app.crypto;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Text and number forms of the fiscal XML and JSON messages.
 */
public final class XmlUtil {
    /** Date and time as the premises and invoice messages write them, e.g. 17.12.2026T10:15:00. */
    public static final SimpleDateFormat premisesDateFormat = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss", Locale.US);
    public static final SimpleDateFormat dotDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    /** ISO 8601 with the zone offset, e.g. 2026-12-17T10:15:00+01:00. */
    public static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
    /** Two decimals with a dot. */
    public static final DecimalFormat amountFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

    private XmlUtil() {
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** The text with the five XML special characters escaped; null stays null. */
    public static String escapeText(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
