package util;

import android.content.Context;

import java.util.Locale;

import app.util.RecordAccessor;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Small text helpers: joining parts, trimming, resource names, and reading flags from records.
 */
public final class SoapPropertyHelper {

    private SoapPropertyHelper() {
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String concat(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    /** Appends the three parts to builder and gives its whole text. */
    public static String concat(StringBuilder builder, String a, String b, String c) {
        return builder.append(a).append(b).append(c).toString();
    }

    /** The prefix (last argument) followed by the number. */
    public static String concat(int value, String prefix) {
        return prefix + value;
    }

    public static String formatWithPrefix(int value, String prefix) {
        return concat(value, prefix);
    }

    public static String concat3(String a, String b, String c) {
        return concat(a, b, c);
    }

    public static String join(String a, String b, String c) {
        return concat(a, b, c);
    }

    public static String joinParts(String a, String b, String c) {
        return concat(a, b, c);
    }

    public static String join(StringBuilder builder, String a, String b, String c) {
        return concat(builder, a, b, c);
    }

    public static String appendJoined(StringBuilder builder, String a, String b, String c) {
        return concat(builder, a, b, c);
    }

    public static String appendZipAndTown(StringBuilder builder, String zip, String separator, String town) {
        return concat(builder, zip, separator, town);
    }

    /** Appends the string resource and then the separator to builder. */
    public static void appendResource(Context context, int resId, StringBuilder builder, String separator) {
        builder.append(context.getString(resId)).append(separator);
    }

    /** builder's text (a prefix such as "enum_") followed by name in lower case. */
    public static String toResourceName(String name, Locale locale, StringBuilder builder) {
        return builder.append(name.toLowerCase(locale)).toString();
    }

    public static String buildResourceName(String name, Locale locale, StringBuilder builder) {
        return toResourceName(name, locale, builder);
    }

    public static String toResourceKey(String name, Locale locale, StringBuilder builder) {
        return toResourceName(name, locale, builder);
    }

    /** text without its last count characters. */
    public static String dropLast(String text, int count, int unused) {
        return text.substring(0, Math.max(0, text.length() - count));
    }

    public static String trimChars(String text, int count, int unused) {
        return dropLast(text, count, unused);
    }

    /** Writes the parsed payload of a failed call to the log. */
    public static void record(Object payload) {
        android.util.Log.w("SoapPropertyHelper", String.valueOf(payload));
    }

    /** The record's flag, or current when the record has none. */
    public static boolean readBoolean(boolean current, RecordAccessor record, String field) {
        Boolean value = record.getBoolean(field, current);
        return value != null ? value : current;
    }

    public static boolean getBoolean(boolean current, RecordAccessor record, String field) {
        return readBoolean(current, record, field);
    }

    /** text from start, without its last count characters. */
    public static String substring(String text, int count, int start) {
        return text.substring(start, text.length() - count);
    }

    /** Gives info the value, adds it to request, and returns a new PropertyInfo for the next field. */
    public static PropertyInfo addAndCreateNext(PropertyInfo info, Object value, SoapObject request, PropertyInfo unused) {
        info.setValue(value);
        request.addProperty(info);
        return new PropertyInfo();
    }

    public static PropertyInfo bindProperty(PropertyInfo info, Object value, SoapObject request, PropertyInfo unused) {
        return addAndCreateNext(info, value, request, unused);
    }

    /** The number a SOAP text value holds. */
    public static int toInteger(SoapPrimitive value) {
        return Integer.parseInt(value.toString().trim());
    }

    public static int parseInteger(SoapPrimitive value) {
        return toInteger(value);
    }

    /** Appends the string resource and then the separator to builder, and gives its whole text. */
    public static String appendLabel(Context context, int resId, StringBuilder builder, String separator) {
        return builder.append(context.getString(resId)).append(separator).toString();
    }

    /** The character of an entry of the printer's character table (StringUtil.getCharTable). */
    public static char toChar(int entry) {
        return (char) entry;
    }

    /** The code the printer uses for an entry of its character table. */
    public static int toIndex(int entry) {
        return entry;
    }
}
