/*
 * Keeps the name and text_value rows of the tRA_ComConfiguration table in a static map and serves
 * typed reads and writes over it. The getters and setString call load() first, which fills the map
 * once; clear() empties it and forces a fresh read. Writes change the map at once, then either
 * reach the table through saveValue, which updates or inserts, or, inside runBatched on the same
 * thread, collect in a per-thread map that flushPendingBatch hands to the application executor.
 * All values are text: booleans as "Y" or "N", numbers in Java's string form, dates through the
 * shared date-time format.
 */
package app.config;

import app.holder.DeferredTask;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.util.FormatUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.database.DbSession;

abstract
public
class ConfigStore {
    /**
     * Shared cache from config name to stored text, filled by load, written by setString and
     * saveValue, emptied by clear(). A name can map to null when its row or its last write holds
     * null text.
     */
    public static final HashMap values = new HashMap();
    public static boolean loaded = false;
    /**
     * Per-thread batch of pending writes: installed by runBatched, non-null only while its
     * Runnable runs on that thread, and consumed by flushPendingBatch.
     */
    public static final ThreadLocal pendingBatch = new ThreadLocal();

    public static void clear() {
        Log.log(3, "ConfigController", "Clear");

        loaded = false;
        values.clear();
    }

    public static void deleteConfig(String name) {
        load();

        // Only names present in the cache reach the delete, and load() above makes the cache hold
        // every table row, so an unknown name costs no database call.
        if (values.containsKey(name)) {
            values.remove(name);

            DbSession.beginTransaction2();
            try {
                if (DbSession.getDatabase().delete("tRA_ComConfiguration", "name = ?", new String[]{name}) > 0)
                    Log.log(3, "ConfigController", "delete config '" + name + "'");
                DbSession.setTransactionSuccessful2();
            } finally {
                DbSession.endTransaction();
            }
        }
    }

    public static void flushPendingBatch() {
        LinkedHashMap batch = (LinkedHashMap) pendingBatch.get();
        // The batch is detached from the thread before the task is queued, so a later setString on
        // this thread saves directly instead of adding to a map already handed off.
        pendingBatch.remove();
        if (batch == null || batch.isEmpty()) return;

        PantheonRAApplication.executor.execute(new DeferredTask(batch, 28));
    }

    public static boolean getBoolean(String name) {
        load();

        // Only the exact text "Y" is true; "N", any other text and an unset name all give false.
        return "Y".equals(values.get(name));
    }

    public static boolean getBooleanOrDefault(String name, boolean def) {
        load();

        String value = (String) values.get(name);

        // Unlike getBoolean, only an unset or null value falls back to def; a stored "N" or any
        // other text still gives false.
        if (value == null) return def;

        return "Y".equals(value);
    }

    public static Date getDate(String name) {
        load();
        String value = (String) values.get(name);
        if (value != null) {
            try {
                return ((SimpleDateFormat) FormatUtils.formats.dateTimeFormat.get()).parse(value);
            } catch (ParseException e) {
                Log.error("Format", "configDateTime " + value + ": " + e);
                return null;
            }
        }
        return null;
    }

    /**
     * The default comes first, then the name; getInteger offers the name-first form. Example: "42"
     * gives 42, while "42a" logs a format error and gives def.
     */
    public static int getIntOrDefault(int def, String name) {
        load();
        String value = (String) values.get(name);
        if (value == null) return def;

        Integer parsed;
        try {
            parsed = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            Log.error("Format", "configInteger " + value + ": " + e);
            parsed = null;
        }
        return parsed != null ? parsed.intValue() : def;
    }

    public static Long getLong(String name) {
        load();
        return FormatUtils.parseConfigLong((String) values.get(name));
    }

    public static String getString(String name) {
        load();
        return (String) values.get(name);
    }

    /**
     * load from config table
     */
    public static void load() {
        // The table is read once; later calls return at once until clear() resets the flag, so
        // table changes made elsewhere are not seen before then.
        if (loaded) return;

        String query = "SELECT name, text_value FROM tRA_ComConfiguration ORDER BY name";

        Cursor cursor = DbSession.getDatabase().rawQuery(query, null);

        try {
            boolean isEnd = cursor.moveToFirst();
            String value;
            while (isEnd) {
                value = cursor.getString(1);
                // Names containing "password" are masked only in the log line; the cache still
                // receives the real text_value.
                if (cursor.getString(0) != null && cursor.getString(0).contains("password")) {
                    value = "*****";
                }
                Log.log(3, "ConfigController", cursor.getString(0) + "=" + value);
                values.put(cursor.getString(0), cursor.getString(1));
                isEnd = cursor.moveToNext();
            }
            // Set only after every row is read; if the query or a read throws, the flag stays
            // false and the next call retries.
            loaded = true;
        } finally {
            cursor.close();
        }
    }

    public static void runBatched(Runnable batch) {
        // A fresh map is installed per call, so setString calls inside the Runnable on this thread
        // only queue their latest value per name; the finally block flushes the batch even when
        // the Runnable throws.
        pendingBatch.set(new LinkedHashMap());
        try {
            batch.run();
        } finally {
            flushPendingBatch();
        }
    }

    /**
     * Writes one value to the table: an update by name first, and an insert of a new row when no
     * row matched. With setDirty the statements run in their own transaction, committed only when
     * no exception escapes; without it no transaction is begun here.
     */
    public static void saveValue(String name, String value, boolean setDirty) {
        values.put(name, value); // the cache that getString reads keeps what is written
        if (setDirty) DbSession.beginTransaction2();
        try {
            // passwords are never written to the log
            String loggedValue = name != null && name.contains("password") ? "*****" : value;

            // This local ContentValues shadows the static cache field for the rest of the method.
            ContentValues values = new ContentValues();
            values.put("text_value", value);
            values.put("sync_status", "R");

            if (DbSession.getDatabase().update("tRA_ComConfiguration", values, "name = ?", new String[]{name}) == 0) {
                try {
                    Log.log(4, "ConfigController", "inserting new configuration entry " + name);
                    values.put("name", name);
                    values.put("sync_status", "R");
                    DbSession.getDatabase().insert("tRA_ComConfiguration", (String) null, values);
                    Log.log(3, "ConfigController", "insert config '" + name + "' = '" + loggedValue + "'");
                } catch (Exception e2) {
                    Log.error("ConfigController", "cannot insert new configuration entry");
                }
            } else {
                Log.log(3, "ConfigController", "update config '" + name + "' = '" + loggedValue + "'");
            }
            if (setDirty) DbSession.setTransactionSuccessful2();
        } finally {
            if (setDirty) DbSession.endTransaction();
        }
    }

    public static void setBoolean(String name, boolean value, boolean setDirty) {
        setString(name, value ? "Y" : "N", setDirty);
    }

    public static void setDate(String name, Date date) {
        String value = date != null ? ((SimpleDateFormat) FormatUtils.formats.dateTimeFormat.get()).format(date) : null;
        setString(name, value, true);
    }

    public static void setInt(int value, String name, boolean setDirty) {
        setString(name, value + "", setDirty);
    }

    public static void setLong(Long value, String name, boolean setDirty) {
        setString(name, value == null ? null : value + "", setDirty);
    }

    public static void setString(String name, String value, boolean setDirty) {
        load();
        // The write is skipped only when the cached value equals the new one; storing null over an
        // unset or null entry still reaches the batch or saveValue, because the comparison needs a
        // non-null cached value.
        if (getString(name) != null && getString(name).equals(value)) return;
        values.put(name, value);

        LinkedHashMap batch = (LinkedHashMap) pendingBatch.get();
        // Inside runBatched the name and value go into the thread's batch instead of the table; a
        // later write to the same name replaces the queued value but keeps its first position.
        if (batch != null) {
            batch.put(name, value);
        } else {
            saveValue(name, value, setDirty);
        }
    }

    public static boolean getBoolean(String name, boolean def) {
        return getBooleanOrDefault(name, def);
    }

    public static int getInteger(String name, int def) {
        return getIntOrDefault(def, name);
    }

    /** An unset or unparsable value gives the default. */
    public static double getDouble(String name, double def) {
        String value = getString(name);
        try {
            return value != null ? Double.parseDouble(value) : def;
        } catch (NumberFormatException e) {
            Log.error("Format", "configDouble " + value + ": " + e);
            return def;
        }
    }

    public static Date getDateTime(String name) {
        return getDate(name);
    }

    public static void setInteger(String name, int value, boolean setDirty) {
        setInt(value, name, setDirty);
    }

    public static void setLong(String name, Long value, boolean setDirty) {
        setLong(value, name, setDirty);
    }

    public static void setDouble(String name, double value, boolean setDirty) {
        // Uses Double's string form, so 1.5 is stored as "1.5" and ten million as "1.0E7";
        // getDouble parses both back.
        setString(name, value + "", setDirty);
    }

    public static void setDateTime(String name, Date date, boolean setDirty) {
        String value = date != null ? ((SimpleDateFormat) FormatUtils.formats.dateTimeFormat.get()).format(date) : null;
        setString(name, value, setDirty);
    }
}
