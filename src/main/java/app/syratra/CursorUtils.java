package app.syratra;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.billing.InvoiceCalculator;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.enums.EditionType;
import app.fiscal2.MoneyAmount;
import app.printer.CommandBuilder;
import app.util.FormatUtils;
import eu.ralsaren.pantheonra.entity.IJsonifiable;

/**
 * Reads typed values from cursor rows and JSON objects in the forms the entities store them, checks
 * loaded values, and classifies SQLite errors.
 */
public class CursorUtils {

    // ---- MoneyAmount's class is loaded before its constants are read; nothing else to do.

    public static void initialize() {
    }

    public static void initQueryContext() {
    }

    public static void ensureInitialized() {
    }

    public static void ensureReady() {
    }

    public static void prepare() {
    }

    public static void reset() {
    }

    public static void resetCursorState() {
    }

    // ---- the invoice calculator of the configured edition, kept until the settings change

    private static InvoiceCalculator calculator;

    /**
     * The formula set follows the edition (FiscalConfig.getMathematicsType): Pantheon 0, Pantheon
     * B2B 1, Montenegro 2, Serbia 3, the old partner edition 4, any other the standard one; PDV
     * taxes count when the company is a VAT payer.
     */
    public static synchronized InvoiceCalculator getInvoiceCalculator() {
        if (calculator == null) {
            EditionType edition = FiscalConfig.getMathematicsType();
            int mathType = edition == EditionType.PANTHEON ? 0
                    : edition == EditionType.PANTHEON_B2B ? 1
                    : edition == EditionType.PANTHEON_ME ? 2
                    : edition == EditionType.PANTHEON_RS ? 3
                    : edition == EditionType.SLSOLUCIJE ? 4 : 5;
            calculator = new InvoiceCalculator(mathType, ConfigStore.getBoolean("company_vat"));
        }
        return calculator;
    }

    public static InvoiceCalculator getCalculator() {
        return getInvoiceCalculator();
    }

    /** Drops the kept calculator, so the next one follows the current settings. */
    public static synchronized void resetCalculator() {
        calculator = null;
    }

    /** A fresh calculator, for work that follows a change of the settings it reads (company_vat). */
    public static synchronized InvoiceCalculator getDefault() {
        resetCalculator();
        return getInvoiceCalculator();
    }

    /** The places that MoneyAmount rounds to (getSpanCount). */
    private static final CommandBuilder scaleSettings = new CommandBuilder(0);

    public static CommandBuilder getScaleSettings() {
        return scaleSettings;
    }

    // ---- cursor columns: null when the column is absent or SQL NULL

    private static int column(Cursor c, String name) {
        int index = c.getColumnIndex(name);
        return index >= 0 && !c.isNull(index) ? index : -1;
    }

    /** Amounts are stored as integer text of the amount times one million. */
    public static MoneyAmount getAmount(Cursor c, String name) {
        int i = column(c, name);
        return i < 0 ? null : new MoneyAmount(c.getString(i)).divideRounded6(MoneyAmount.ONE_MILLION);
    }

    public static MoneyAmount readMoney(Cursor c, String name) {
        return getAmount(c, name);
    }

    public static MoneyAmount readAmount(Cursor c, String name) {
        return getAmount(c, name);
    }

    public static MoneyAmount getMoney(Cursor c, String name) {
        return getAmount(c, name);
    }

    public static MoneyAmount getMoneyAmount(Cursor c, String name) {
        return getAmount(c, name);
    }

    /** Booleans are stored as "Y" / "N". */
    public static Boolean getBoolean(Cursor c, String name) {
        int i = column(c, name);
        return i < 0 ? null : FormatUtils.isYes(c.getString(i));
    }

    public static Boolean getBooleanFromCursor(Cursor c, String name) {
        return getBoolean(c, name);
    }

    public static Boolean getCursorBoolean(Cursor c, String name) {
        return getBoolean(c, name);
    }

    public static Boolean readBoolean(Cursor c, String name) {
        return getBoolean(c, name);
    }

    public static Boolean readBooleanColumn(Cursor c, String name) {
        return getBoolean(c, name);
    }

    public static Boolean readCursorBoolean(Cursor c, String name) {
        return getBoolean(c, name);
    }

    public static Date getDate(Cursor c, String name) {
        int i = column(c, name);
        return i < 0 ? null : FormatUtils.parseSqlDateTime(c.getString(i));
    }

    public static Date getCursorDate(Cursor c, String name) {
        return getDate(c, name);
    }

    public static Date getDateColumn(Cursor c, String name) {
        return getDate(c, name);
    }

    public static Date readDate(Cursor c, String name) {
        return getDate(c, name);
    }

    public static Integer getInteger(Cursor c, String name) {
        int i = column(c, name);
        return i < 0 ? null : c.getInt(i);
    }

    public static Integer getInt(Cursor c, String name) {
        return getInteger(c, name);
    }

    public static Integer getCursorInteger(Cursor c, String name) {
        return getInteger(c, name);
    }

    public static Long getLong(Cursor c, String name) {
        int i = column(c, name);
        return i < 0 ? null : c.getLong(i);
    }

    public static Long getCursorLong(Cursor c, String name) {
        return getLong(c, name);
    }

    public static Long getLongColumn(Cursor c, String name) {
        return getLong(c, name);
    }

    public static Long getNullableLong(Cursor c, String name) {
        return getLong(c, name);
    }

    public static Long readLong(Cursor c, String name) {
        return getLong(c, name);
    }

    public static Double readNullableDouble(Cursor c, String name) {
        int i = column(c, name);
        return i < 0 ? null : c.getDouble(i);
    }

    public static Double readDouble(Cursor c, String name) {
        return readNullableDouble(c, name);
    }

    // ---- JSON fields: the default when null (no value), or when absent if optional (the callers pass true for a field that may be missing)

    private static boolean present(String name, JSONObject json, boolean optional) throws AppException {
        if (json.has(name) && !json.isNull(name))
            return true;
        if (!optional && !json.has(name)) // a key that holds null is there with no value
            throw new AppException(R.string.error_cloud_entity_load_get_arg, name);
        return false;
    }

    private static AppException unreadable(String name, JSONException e) {
        return new AppException(R.string.error_cloud_entity_load_get_arg, e, name);
    }

    public static String getJsonString(String def, String name, JSONObject json, boolean required) throws AppException {
        try {
            return present(name, json, required) ? json.getString(name) : def;
        } catch (JSONException e) {
            throw unreadable(name, e);
        }
    }

    public static String getString(String def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonString(def, name, json, required);
    }

    public static String getStringFromJson(String def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonString(def, name, json, required);
    }

    public static String getStringValue(String def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonString(def, name, json, required);
    }

    public static String readJsonString(String def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonString(def, name, json, required);
    }

    public static String readString(String def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonString(def, name, json, required);
    }

    /** Dates travel as JSON date-time text. */
    public static Date getJsonDate(Date def, String name, JSONObject json, boolean required) throws AppException {
        try {
            return present(name, json, required) ? FormatUtils.parseJsonDateTime(json.getString(name)) : def;
        } catch (JSONException e) {
            throw unreadable(name, e);
        }
    }

    public static Date getDate(Date def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonDate(def, name, json, required);
    }

    public static Date readDate(Date def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonDate(def, name, json, required);
    }

    public static Date readJsonDate(Date def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonDate(def, name, json, required);
    }

    /** Amounts travel as decimal text. */
    public static MoneyAmount getJsonDecimal(MoneyAmount def, String name, JSONObject json, boolean required) throws AppException {
        try {
            return present(name, json, required) ? new MoneyAmount(json.getString(name)) : def;
        } catch (JSONException | NumberFormatException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, name);
        }
    }

    public static MoneyAmount getDecimal(MoneyAmount def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonDecimal(def, name, json, required);
    }

    public static MoneyAmount getJsonAmount(MoneyAmount def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonDecimal(def, name, json, required);
    }

    public static Integer getJsonInteger(Integer def, String name, JSONObject json, boolean required) throws AppException {
        try {
            return present(name, json, required) ? Integer.valueOf(json.getInt(name)) : def;
        } catch (JSONException e) {
            throw unreadable(name, e);
        }
    }

    public static int getInt(int def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonInteger(def, name, json, required);
    }

    public static Integer readInteger(Integer def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonInteger(def, name, json, required);
    }

    public static Long getJsonLong(Long def, String name, JSONObject json, boolean required) throws AppException {
        try {
            return present(name, json, required) ? Long.valueOf(json.getLong(name)) : def;
        } catch (JSONException e) {
            throw unreadable(name, e);
        }
    }

    public static Long readJsonLong(Long def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonLong(def, name, json, required);
    }

    public static Long readLong(Long def, String name, JSONObject json, boolean required) throws AppException {
        return getJsonLong(def, name, json, required);
    }

    public static Boolean getJsonBoolean(Boolean def, String name, JSONObject json) throws AppException {
        try {
            if (!present(name, json, true))
                return def;
            String value = json.getString(name); // the program writes "Y" and "N"
            return value.equals("Y") || value.equals("N") ? Boolean.valueOf(value.equals("Y")) : Boolean.valueOf(json.getBoolean(name));
        } catch (JSONException e) {
            throw unreadable(name, e);
        }
    }

    public static boolean getBoolean(boolean def, String name, JSONObject json) throws AppException {
        return getJsonBoolean(def, name, json);
    }

    public static boolean getBooleanFromJson(boolean def, String name, JSONObject json) throws AppException {
        return getJsonBoolean(def, name, json);
    }

    public static boolean readJsonBoolean(boolean def, String name, JSONObject json) throws AppException {
        return getJsonBoolean(def, name, json);
    }

    /**
     * The row of the entity's table whose uid the JSON field names, looked up through prototype;
     * null when the field is absent, an error when no row has that uid.
     */
    @SuppressWarnings("unchecked")
    public static <E extends IJsonifiable> E loadJsonEntity(E prototype, String table, String name, JSONObject json) throws AppException {
        String uid = getJsonString(null, name, json, true);
        if (uid == null)
            return null;
        E related = prototype.get(uid);
        if (related == null)
            throw new AppException(R.string.error_cloud_entity_load_bad_uid_arg3, table, name, uid);
        return related;
    }

    public static <E extends IJsonifiable> E resolveByUid(E prototype, String table, String name, JSONObject json) throws AppException {
        return loadJsonEntity(prototype, table, name, json);
    }

    // ---- checks of loaded values: a value must be set unless optional

    public static <T> T checkValue(String name, T value, boolean optional) throws AppException {
        if (!optional && value == null)
            throw new AppException(R.string.error_cloud_entity_load_get_arg, name);
        return value;
    }

    public static <T> T checkLoadedValue(String name, T value, boolean required) throws AppException {
        return checkValue(name, value, required);
    }

    public static <T> T checkRequired(String name, T value, boolean required) throws AppException {
        return checkValue(name, value, required);
    }

    public static <T> T checkSyncStatus(String name, T value, boolean required) throws AppException {
        return checkValue(name, value, required);
    }

    public static <T> T validateField(String name, T value, boolean required) throws AppException {
        return checkValue(name, value, required);
    }

    /** The stream's bytes as Base64 text, for a JSON field. */
    public static String encodeField(String name, InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = stream.read(buf)) > 0; )
                out.write(buf, 0, n);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    // ---- SQLite errors

    public static boolean isForeignKeyViolation(Throwable e) {
        String m = e == null ? null : e.getMessage();
        return e instanceof SQLiteConstraintException && m != null && m.toUpperCase().contains("FOREIGN KEY");
    }

    public static boolean isForeignKeyError(Throwable e) {
        return isForeignKeyViolation(e);
    }

    public static boolean isSqliteForeignKey(Throwable e) {
        return isForeignKeyViolation(e);
    }

    /** True when e or one of its causes is a full database or disk. */
    public static boolean isSqliteFull(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            String m = t.getMessage();
            if (t instanceof SQLiteFullException || (m != null && (m.contains("SQLITE_FULL") || m.contains("database or disk is full"))))
                return true;
            if (t.getCause() == t)
                break;
        }
        return false;
    }

    public static boolean isSQLiteFull(Throwable e) {
        return isSqliteFull(e);
    }

    /** True when e or one of its causes is an SQLite error. */
    public static boolean isDatabaseError(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLiteException || t instanceof SQLiteDiskIOException)
                return true;
            if (t.getCause() == t)
                break;
        }
        return false;
    }

    /** Binds the arguments of a query to the program's statement, by their Java type (1-based). */
    public static void bindArgs(androidx.sqlite.db.SupportSQLiteProgram program, Object[] args) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                program.bindNull(i + 1);
            } else if (arg instanceof byte[]) {
                program.bindBlob(i + 1, (byte[]) arg);
            } else if (arg instanceof Float || arg instanceof Double) {
                program.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                program.bindLong(i + 1, ((Number) arg).longValue());
            } else if (arg instanceof Boolean) {
                program.bindLong(i + 1, ((Boolean) arg) ? 1 : 0);
            } else {
                program.bindString(i + 1, arg.toString());
            }
        }
    }

    /** The offline bit of a StarLine status answer: 0 when the printer is ready. */
    public static int parseStatusCode(byte[] status) {
        return status[2] & 0x08;
    }

    /**
     * Reads a StarLine status answer: byte 2 holds offline (0x08) and cover open (0x20), byte 5
     * paper empty (0x08); answers of 9 bytes or more carry the block counter in byte 7.
     */
    public static void parseStarLineStatus(app.printer.bluetooth.PrinterStatus status) {
        byte[] raw = status.rawData;
        status.offline = (raw[2] & 0x08) != 0;
        status.coverOpen = (raw[2] & 0x20) != 0;
        status.paperEmpty = status.rawLength > 5 && (raw[5] & 0x08) != 0;
        status.checkedBlockSupported = status.rawLength >= 9;
        status.blockCounter = status.checkedBlockSupported ? (raw[7] >> 1) & 0x1f : 0;
    }

    /** Reads the one-byte ESC/POS answer to the real-time status query named by what. */
    public static void parseEscPosStatus(app.printer.bluetooth.PrinterStatus status, String what) {
        int b = status.rawData[0];
        if ("CoverOpen".equals(what)) {
            status.coverOpen = (b & 0x04) != 0;
        } else if ("PaperEmpty".equals(what)) {
            status.paperEmpty = (b & 0x60) != 0;
        } else {
            status.offline = (b & 0x08) != 0;
        }
    }
}
