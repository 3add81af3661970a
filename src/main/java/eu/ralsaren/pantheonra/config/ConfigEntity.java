/*
 * Maps rows of the configuration table to objects and back, with RecordAccessor wrapping a cursor,
 * ContentValues or JSON so that one pair of routines, loadData and saveData, holds the field
 * mapping. Their flags decide whether the local key and sync_status travel: cursor loads take
 * both, while JSON exchange takes neither. Every database write goes through the private
 * save(ContentValues), which looks the row up by name, updates or inserts it, and then copies
 * text_value into ConfigStore.values. Names listed in protected_items are filtered out of
 * queryBySyncStatus and skipped by saveJson.
 */
package eu.ralsaren.pantheonra.config;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.entity.IJsonifiable;
import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.ConfigStore;

import app.database.DbSession;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

public class ConfigEntity implements IJsonifiable {
    public static final String LOG = "ConfigEntity";
    static public final String TABLE = "tRA_ComConfiguration";
    // Column and property names in the corresponding database columns
    static public final String ID = "configuration_id";
    static public final String UID = "name";

    public Long     id;                 // local key
    public String   name;
    public String   configuration_group;
    public String   description;
    public String   text_value;
    /**
     * Set only by cursor loads and by markSent; JSON loads leave it as it was.
     */
    private DocumentStatus sync_status;

    // items that are never overwritten from the server nor sent to it
    private static final HashSet<String> protected_items = new HashSet<String>();
    static {
        // These names are quoted into a NOT IN list by queryBySyncStatus, and saveJson refuses to
        // store entities that carry them.
        protected_items.add("next_generation");
        protected_items.add("last_sync_text");
        protected_items.add("server_time");
    }

    public ConfigEntity () {
    }


     //---------------------------------------------------------
     // ---   Control methods     -----------------------------
     // load data from different data containers

    private void loadData(RecordAccessor rec, boolean with_id, boolean with_access_groups)
            throws AppException
    {
        // with_id is true only from loadFromCursor, so a JSON load keeps the current local key.
        if (with_id)
            id = rec.getLong(id, ID, false);
        name = rec.getString(name, "name", false);
        configuration_group = rec.getString(configuration_group, "configuration_group", true);
        description = rec.getString(description, "description", true);
        text_value = rec.getString(text_value, "text_value", true);
        // The second flag governs only sync_status; cursor loads pass true and JSON loads pass
        // false, so server data never sets the sync state.
        if (with_access_groups)
            sync_status = DocumentStatus.fromCode(rec.getString(null, "sync_status", false));
    }

    // save data to different data containers

    private RecordAccessor saveData(RecordAccessor rec,
                                    boolean with_id, boolean with_access_groups)
                                    throws JSONException
    {
        // Every caller in this class passes with_id false, so the row key is never written and
        // rows are matched by name instead.
        if (with_id)
            rec.put(ID, id);
        rec.put("name", name);
        rec.put("configuration_group", configuration_group);
        rec.put("description", description);
        rec.put("text_value", text_value);
        if (with_access_groups)
            rec.put("sync_status", sync_status);
        return rec;
    }

    // ----    CONTENT_VALUES section   ---------------------------------------------

    /**
     * Stores the data into the values object
     * @param values    Data
     * @param with_id   Should the configuration_id be stored
     */
    private void putContentValues(ContentValues values, boolean with_id)
    {
        try {
            RecordAccessor ca = new RecordAccessor(values);
            // The sync flag is always true here, so the entity's current sync_status goes into the
            // values unless save(DocumentStatus) replaces it afterwards.
            saveData(ca, with_id, true);
        } catch (JSONException e)
        {
            // The error is only logged, so values may be left partly filled and the save still
            // goes ahead.
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    public void loadFromCursor( Cursor cursor )
    {
        try {
            RecordAccessor ca = new RecordAccessor(cursor);
            loadData(ca, true, true);
        } catch (AppException e) {
            // A failed load is logged and swallowed, which can leave the object partly populated;
            // queryAll still adds it to its list.
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    // ----    JSON section   ---------------------------------------------

    @Override
    public JSONObject putToJson() {
        try {
            RecordAccessor rec = new RecordAccessor(new JSONObject());
            saveData(rec, false, false);
            return rec.json;
        } catch (JSONException e) {
            // After the failure is reported, the method falls through and returns null.
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
        }return null;
    }

    @Override
    public void loadFromJson( JSONObject obj ) throws AppException
    {
        try {
            RecordAccessor rec = new RecordAccessor(obj);
            loadData(rec, false, false);
        } catch (AppException e) {
            // Wraps the failure in an error that carries the original message as a resource
            // argument.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    // ----    DATABASE section   ---------------------------------------------

    private static ArrayList<ConfigEntity> queryAll( String selection, String args[])
    {
        ArrayList<ConfigEntity> values = new ArrayList<ConfigEntity>();

        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
        Cursor cursor = db.rawQuery( selection, args );
        try {
            // Builds one entity per cursor row; an empty result gives an empty list, not null.
            for( boolean has_line = cursor.moveToFirst(); has_line; has_line = cursor.moveToNext() )
            {
                ConfigEntity value = new ConfigEntity();
                value.loadFromCursor(cursor);
                values.add( value );
            }
        }finally{
            // The cursor is closed even when loading a row throws.
            cursor.close();
        }
        return values;
    }

    public static ArrayList<ConfigEntity> queryBySyncStatus(DocumentStatus status)
    {
        // Each name is wrapped in single quotes, giving
        // ('next_generation','last_sync_text','server_time') in HashSet iteration order; only
        // these fixed names are pasted into the SQL, while the status is bound.
        String[] protected_list = protected_items.toArray(new String[protected_items.size()]);
        for (int i = 0; i < protected_list.length; i++)
            protected_list[i] = "'" + protected_list[i] + "'";

        // The IS NULL branch is required because in SQL a comparison such as NULL <> 'Sync' is not
        // true, and without it rows with no group would be dropped.
        String query = "SELECT * FROM tRA_ComConfiguration WHERE sync_status = ? " +
                "AND (configuration_group <> 'Sync' OR configuration_group is null) " +
                " AND name not in (" + TextUtils.join(",", protected_list) + ")";
        String[] args = new String[] {
                FormatUtils.valueToString(status)};

        return queryAll(query, args);
    }

    private ConfigEntity queryFirst( String selection, String args[])
    {
        ConfigEntity value;
        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
        Cursor cursor = db.rawQuery( selection, args );
        try {
            // Only the first matching row is read; no match yields null.
            if( cursor.moveToFirst() ) {
                value = new ConfigEntity();
                value.loadFromCursor(cursor);
            } else {
                value = null;
            }
        }finally{
            cursor.close();
        }
        return value;
    }

    @Override
    public ConfigEntity get( String uid )
    {
        // Uses no instance state: it looks up a fresh entity by name.
        return queryFirst("SELECT * FROM tRA_ComConfiguration WHERE name = ?",
                new String[] {uid});
    }

    public void save(DocumentStatus status)
    {
        ContentValues values = new ContentValues();

        putContentValues(values , false);
        // A non-null status replaces the sync_status value that saveData wrote; null keeps the
        // entity's own status.
        if (status != null)
        {
            values.remove("syncStatus");
            values.put("sync_status", status.code);
        }
        save(values);
    }

    private void save(ContentValues values )
    {
        int    rc;
        String err_msg;

        // The name is always added because markSent builds values that hold only sync_status, and
        // both update and insert need the key column.
        values.put(UID, name);

        DbSession db_session = DbSession.getInstance();
        Cursor cursor = null;
        try {
            cursor = db_session.getOpenDatabase().query(TABLE,  			// The table to query
                    new String[]{UID}, 		// The array of columns to return (pass null to get all)
                    UID + "=?",       		// The columns for the WHERE clause
                    new String[]{name},   	// The values for the WHERE clause
                    null,                   // group the rows
                    null,                   // filter by row groups
                    null );                 // The sort order

            // An existing row with this name means an update; otherwise a new row is inserted.
            if( cursor.moveToFirst() )
            {
                Log.log(3, LOG, "update ConfigEntity: " + values);
                rc = db_session.getOpenDatabase().update(TABLE, values, UID + "=?", new String[]{name});
                // The row was seen but nothing changed, so an insert is tried instead, and a -1
                // result throws.
                if (rc == 0) {
                    Log.log(5, LOG, "ConfigEntity update affected 0 rows for name=" + name + ", attempting insert");
                    rc = (db_session.getOpenDatabase().insertOrThrow(TABLE, null, values) == -1) ? 0 : 1;
                    if (rc == 0) {
                        err_msg = String.format("Cannot create %s (retry after update affected 0 rows)", getClass().getName());
                        throw new RuntimeException(err_msg);
                    }
                } else if (rc != 1) {
                    err_msg = "Cannot update " + getClass().getName() + " (affected " + rc + " rows for name=" + name + ")";
                    throw new RuntimeException(err_msg);
                }
            } else {
                Log.log(3, LOG, "insert ConfigEntity: " + values);
                // insertOrThrow throws SQLException on failure; the -1 test is an extra guard that
                // turns that result into a RuntimeException.
                rc = ( db_session.getOpenDatabase().insertOrThrow(TABLE, null, values ) == -1 ) ? 0 : 1;

                if ( rc != 1  ) {
                    err_msg = String.format("Cannot create %s", getClass().getName());
                    throw new RuntimeException(err_msg);
                }
            }
            // The cache is updated only after a successful write, and it always takes the object's
            // text_value, even when the values held only sync_status.
            ConfigStore.values.put(name, text_value);
        } finally {
            // Closes the lookup cursor on success and on every thrown error.
            if( cursor != null )
                cursor.close();
        }
    }

    @Override
    public void saveJson() {
        // Protected names are dropped without a write; any other entity received is stored with
        // status SENT.
        if (!protected_items.contains(name))
            save(DocumentStatus.SENT);
    }

    @Override
    public void markSent() {
        ContentValues contentValues = new ContentValues();
        DocumentStatus status = DocumentStatus.SENT;
        // Only the status code and, inside save, the name go into the values, so the other columns
        // keep their stored contents.
        contentValues.put("sync_status", "S");
        save(contentValues);
        // The in-memory status changes only after the write succeeds; if save throws, it keeps its
        // old value.
        sync_status = status;
    }

}
