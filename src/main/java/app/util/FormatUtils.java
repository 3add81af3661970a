/*
 * Collects static helpers that convert dates, numbers and money amounts to and from strings for
 * storage, JSON, config and display, plus UID and string utilities. Date helpers fetch a
 * per-thread SimpleDateFormat from the shared DateFormats in formats, while the single static
 * moneyFormat is guarded by synchronizing on it. The static initializer fixes '.' as the decimal
 * and ',' as the grouping separator and picks the money currency from the configured country.
 * Parse helpers log failures and return null rather than throwing.
 */
package app.util;

import eu.ralsaren.pantheonra.monitor.Log;

import app.config.FiscalConfig;
import app.enums.CodedEnum;
import app.fiscal2.MoneyAmount;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public abstract class FormatUtils {

    public static final Date referenceDate;

    public static final DecimalFormat decimalFormat;
    public static final DecimalFormat moneyFormat;
    public static final DecimalFormat quantityFormat;

    /**
     * Volatile so a DateFormats assigned by one thread is seen by others; each date helper reads
     * it afresh on every call.
     */
    public static volatile DateFormats formats;

    static {
        NumberFormat.getInstance();
        new BigDecimal(0);
        new Date(1420070400000L); // 2015-01-01T00:00:00Z
        new Date(1388534400000L); // 2014-01-01T00:00:00Z
        referenceDate = new Date(1356998400000L); // 2013-01-01T00:00:00Z
        new Date(1325376000000L); // 2012-01-01T00:00:00Z
        formats = new DateFormats();
        // Fixed symbols keep output independent of the device locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        // decimalFormat keeps at least one integer and one fraction digit, up to six fraction
        // digits: 2 gives "2.0", 0.1234567 gives "0.123457".
        decimalFormat = new DecimalFormat("##############0.0#####", symbols); //$NON-NLS-1$
        moneyFormat = new DecimalFormat("###,###,###,###,##0.00", symbols); //$NON-NLS-1$
        quantityFormat = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US)); //$NON-NLS-1$
        new DecimalFormat("#.##", symbols); //$NON-NLS-1$
        try {
            // These setters govern the output: fraction digits run from two to five, so 1234.5
            // gives "1,234.50" and 1.234567 gives "1.23457".
            moneyFormat.setGroupingUsed(true);
            moneyFormat.setMaximumFractionDigits(5);
            moneyFormat.setMinimumFractionDigits(2);
            moneyFormat.setMinimumIntegerDigits(1);
            if (FiscalConfig.getCountry() == null) {
                moneyFormat.setCurrency(Currency.getInstance("EUR"));
            } else {
                // currency by country position
                switch (FiscalConfig.getCountry().ordinal()) {
                    // The choice depends on the country enum's declaration order: ordinal 2
                    // selects RSD and every other position EUR, so reordering that enum changes
                    // the currency.
                    case 0:
                    case 1:
                        moneyFormat.setCurrency(Currency.getInstance("EUR"));
                        break;
                    case 2:
                        moneyFormat.setCurrency(Currency.getInstance("RSD"));
                        break;
                    case 3:
                    default:
                        moneyFormat.setCurrency(Currency.getInstance("EUR"));
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Joins arrays into a new array
     *
     * @param array1 the first array to join together
     * @param more   more arrays
     * @return a new array holding all elements in order
     */
    @SafeVarargs
    public static <T> T[] concatArrays(T[] array1, T[]... more) {
        // The first pass sums lengths so one allocation suffices; Arrays.copyOf keeps array1's
        // runtime component type. Example: [a, b] with [c] and [] gives length 3 and [a, b, c].
        int totalLength = array1.length;
        for (T[] other : more) {
            totalLength += other.length;
        }

        T[] result = Arrays.copyOf(array1, totalLength);
        int offset = array1.length;
        // Each extra array lands right after the previous one; an element not storable in array1's
        // component type makes System.arraycopy throw ArrayStoreException.
        for (T[] array : more) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Parses the dd.MM.yyyy config format; null input returns null without logging, while
     * unparseable text is logged and also yields null.
     */
    public static Date parseConfigDate(String config) {
        try {
            if (config != null) {
                return ((SimpleDateFormat) formats.configDateFormat.get()).parse(config);
            }
        } catch (ParseException e) {
            Log.error("Format", "configDate " + config + ": " + e);
        }
        return null;
    }

    /**
     * Null or non-numeric text makes Long.valueOf throw NumberFormatException, which is logged and
     * turned into a null result.
     */
    public static Long parseConfigLong(String config) {
        try {
            return Long.valueOf(config);
        } catch (NumberFormatException e) {
            Log.error("Format", "configLong " + config + ": " + e);
        }
        return null;
    }

    /**
     * Uses the yyyy-MM-dd_HH-mm-ss pattern, which contains no spaces or colons; null stays null.
     */
    public static String formatTimestamp(Date timestamp) {
        if (timestamp != null) {
            return ((SimpleDateFormat) formats.timestampFormat.get()).format(timestamp);
        } else {
            return null;
        }
    }

    /**
     * Returns a random version 4 UUID in its standard hyphenated text form.
     */
    public static String randomUuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Builds a compact ID: the 128 UUID bits become one non-negative integer, written in base 62
     * and prefixed with the decimal site id.
     */
    public static String generateUid() {
        UUID uuid = UUID.randomUUID();

        // The low half is added as a signed value, so the sum can be negative, which abs() below
        // removes.
        BigInteger separateBits = new BigInteger(String.valueOf(uuid.getLeastSignificantBits()));
        BigInteger mostSigBits = new BigInteger(String.valueOf(uuid.getMostSignificantBits()));
        BigInteger leastSigBits = separateBits.add(mostSigBits.shiftLeft(64));

        leastSigBits = leastSigBits.abs();

        String base10 = String.valueOf(62);
        StringBuilder sb = new StringBuilder();
        // Repeated division emits base-62 digits least significant first, hence the reverse: 125 =
        // 2*62 + 1 emits '1' then '2', reversed to "21".
        while (!leastSigBits.equals(BigInteger.ZERO)) {
            BigInteger[] divide = leastSigBits.divideAndRemainder(new BigInteger(base10));
            leastSigBits = divide[0]; //The quotient
            BigInteger remainder = divide[1]; //The remainder

            String charset = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
            sb.append(charset.charAt(remainder.intValue())); // base-62 digit
        }

        sb = sb.reverse();

        // A null result for "site_id" becomes 0, so the prefix is always a decimal number, with no
        // separator before the base-62 part.
        Integer siteId = com.bumptech.glide.QueryHelpers.L("site_id");
        sb = new StringBuilder()
                .append(String.valueOf(siteId != null ? siteId.longValue() : 0L))
                .append(sb.toString());

        Log.log(3, "Format", "New UID: " + sb.toString());
        return sb.toString();
    }

    /**
     * Maps an enum to its stored code, passing null through.
     */
    public static String valueToString(CodedEnum value) {
        return (value == null) ? null : value.getCode();
    }

    /**
     * Checks if a String is whitespace, empty ("") or null.
     * <p/>
     * <pre>
     * FormatUtils.isBlank(null)      = true
     * FormatUtils.isBlank(&quot;&quot;)        = true
     * FormatUtils.isBlank(&quot;  &quot;)      = true
     * FormatUtils.isBlank(&quot;abc&quot;)     = false
     * FormatUtils.isBlank(&quot; abc &quot;)   = false
     * </pre>
     *
     * @param str the String to check
     * @return <code>true</code> if the String is null, empty or whitespace
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Null, empty or whitespace-only input becomes null; anything else is trimmed.
     */
    public static String trimToNull(String value) {
        return (isBlank(value)) ? null : value.trim();
    }

    public static String trimToEmpty(String value) {
        return (isBlank(value)) ? "" : value.trim();
    }

    /**
     * Accepts only what Long.parseLong accepts, an optional sign then digits within long range;
     * null, blanks, decimals and overflow give false.
     */
    public static boolean isLong(String value) {
        try {
            Long.parseLong(value);
            return true;
        }
        catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Treats magnitudes below 1e-7 as zero to absorb floating-point error: 1e-8 counts as zero,
     * 1e-6 does not.
     */
    public static boolean isZero(double d) {
        return Math.abs(d) < 0.0000001;
    }

    /**
     * Joins the non-blank values with the separator; null for an empty array
     */
    public static String join(String separator, String[] values) {
        int length = values.length;
        if (length == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Blank entries are skipped and the separator goes only between kept values: "," with
        // ["a", " ", "b"] gives "a,b"; all-blank input gives a zero-length string, not null.
        for (int index = 0; index < length; index++) {
            if (!isBlank(values[index])) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(values[index]);
            }
        }
        return builder.toString();
    }

    /**
     * Returns JSONObject.NULL instead of null so a JSON put still writes the key as an explicit
     * null.
     */
    public static Object formatJsonDateTime(Date value) {
        if (value != null) {
            return ((SimpleDateFormat) formats.jsonDateTimeFormat.get()).format(value);
        } else {
            return JSONObject.NULL;
        }
    }

    /**
     * Reads the yyyy-MM-dd HH:mm:ss pattern of jsonDateTimeFormat; failures are logged and return
     * null.
     */
    public static Date parseJsonDateTime(String value) {
        if (value == null) return null;
        try {
            return ((SimpleDateFormat) formats.jsonDateTimeFormat.get()).parse(value);
        } catch (ParseException e) {
            Log.error("Format", "jsonDateTime " + value + ": " + e);
            return null;
        }
    }

    /**
     * Accepts yyyy-MM-dd; null input or a parse failure returns null.
     */
    public static Date parseLicenseDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            return ((SimpleDateFormat) formats.licenseDateFormat.get()).parse(value);
        } catch (ParseException e) {
            Log.error("Format", "licenseDate " + value + ": " + e);
            return null;
        }
    }

    /**
     * moneyFormat is one shared DecimalFormat, which is not thread-safe, so each money helper here
     * locks on it.
     */
    public static String formatMoney(MoneyAmount value) {
        if (value == null) return null;
        synchronized (moneyFormat) {
            return moneyFormat.format(value);
        }
    }

    /**
     * Appends a space and the default currency sign after the grouped amount; only the formatting
     * runs under the lock.
     */
    public static String formatMoneyWithCurrency(MoneyAmount value) {
        if (value == null) return null;
        String formatted;
        synchronized (moneyFormat) {
            formatted = moneyFormat.format(value);
        }
        return formatted + " " + eu.ralsaren.pantheonra.entity.Currency.getDefaultCurrencySign();
    }

    /**
     * Same as formatMoneyWithCurrency but takes the sign from getDefaultCurrencySignForPrint.
     */
    public static String formatMoneyForPrint(MoneyAmount value) {
        if (value == null) return null;
        String formatted;
        synchronized (moneyFormat) {
            formatted = moneyFormat.format(value);
        }
        return formatted + " " + eu.ralsaren.pantheonra.entity.Currency.getDefaultCurrencySignForPrint();
    }

    /**
     * dd.MM.yyyy display format; null stays null.
     */
    public static String formatDisplayDate(Date value) {
        if (value != null) {
            return ((SimpleDateFormat) formats.displayDateFormat.get()).format(value);
        } else {
            return null;
        }
    }

    public static String formatDisplayDateTime(Date value) {
        if (value != null) {
            return ((SimpleDateFormat) formats.displayDateTimeFormat.get()).format(value);
        } else {
            return null;
        }
    }

    public static String booleanToYn(boolean value) {
        return (value) ? "Y" : "N";
    }

    /**
     * Only the exact uppercase "Y" counts as yes; "y", "yes" and null are false.
     */
    public static boolean isYes(String value) {
        return value != null && "Y".equals(value);
    }

    public static String formatSqlDateTime(Date value) {
        if (value != null) {
            return ((SimpleDateFormat) formats.sqlDateTimeFormat.get()).format(value);
        } else {
            return null;
        }
    }

    /**
     * Parses the yyyy-MM-dd HH:mm:ss text written by formatSqlDateTime; unparseable text is logged
     * and yields null.
     */
    public static Date parseSqlDateTime(String value) {
        if (value == null) return null;
        Date result = null;
        try {
            result = ((SimpleDateFormat) formats.sqlDateTimeFormat.get()).parse(value);
        } catch (ParseException e) {
            Log.error("Format", "sqlDate " + value + ": " + e);
        }
        return result;
    }

    /**
     * Picks units by elapsed size: 90 s gives "1min 30sec", 5,400,000 ms gives "1h 30min", 30 h
     * gives "1 dan 6h", 50 h gives "2 dana", and null gives "Nikada.".
     */
    public static String timeSince(Date last) {

        String datum;
        if (last == null) {
            datum = "Nikada.";
        } else {
            Date now = new Date();
            long different = now.getTime() - last.getTime();

            if (different < (24 * 60 * 60 * 1000)) {
                if (different < (60 * 60 * 1000))
                    datum = (different / 60000) + "min " + (different % 60000) / 1000 + "sec";
                else
                    datum = (different / (60 * 60 * 1000)) + "h " + (different % (60 * 60 * 1000)) / (60 * 1000) + "min";
            } else if ( different < ( 2 * (24 * 60 * 60 * 1000)))
                datum = "1 dan " + (different % (24 * 60 * 60 * 1000))/ (60 * 60 * 1000) + "h";
            else
                datum = (different / (24 * 60 * 60 * 1000)) + " dana";
        }
        return datum;
    }

    /**
     * Every element is "Y"; a negative size throws NegativeArraySizeException.
     */
    public static String[] yesArray(int size) {
        String[] strings = new String[size];
        Arrays.fill(strings, booleanToYn(true));
        return strings;
    }

}
