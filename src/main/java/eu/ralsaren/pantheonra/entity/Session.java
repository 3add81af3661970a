/*
 * Stores the user session row (user id plus start and end times) and keeps one process-wide cached
 * copy of it. get() answers from the volatile cache without locking. On a miss it loads under
 * SESSION_CACHE_LOCK and accepts the table only when it holds exactly one row. save(), delete()
 * and deleteAll() replace or clear the cache under the same lock, so get() follows those changes.
 * Saving always inserts a row rather than updating one, and it needs the id set first.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.config.ConfigStore;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.apache.xml.security.stax.ext.ErrorsAndCallbacks;
import org.json.JSONException;

public class Session extends Entity {
    public static final String TABLE = "tRA_SecSession";
    public static final String ID = "user_id";

    public Date session_end_uts;
    public Date session_start_uts;

    /**
     * The field is volatile so that the unlocked read in get() sees a session published by another
     * thread. Every write to it happens while holding SESSION_CACHE_LOCK.
     */
    private static volatile Session cachedSession = null;
    private static final Object SESSION_CACHE_LOCK = new Object();

    @Override
    public void save() {
        ContentValues cv = new ContentValues();
        putContentValues(cv, true);

        this._save(TABLE, ID, cv);

        // After the insert, get() hands back this very instance rather than a fresh copy from the
        // database.
        synchronized (SESSION_CACHE_LOCK) {
            cachedSession = this;
        }
    }

    @Override
    public void _save(String tableName, String idField, ContentValues cv) {
        DbSession session = DbSession.getInstance();
        if (this.id == null) {
            ErrorsAndCallbacks.fail("Cannot update " + this.getClass().getName());
            return;
        }
        Log.log(3, "Entity", "insert " + tableName + ": " + String.valueOf(cv));
        long newId = session.getOpenDatabase().insert(tableName, null, cv);
        if (newId != -1) {
            session.putEntity(tableName, newId, this);
        } else {
            ErrorsAndCallbacks.fail("Cannot create " + this.getClass().getName());
        }
    }

    @Override
    public void putToContainer(RecordAccessor r, boolean saveId, boolean useRelations) {
        try {
            if (saveId) {
                r.put(ID, this.id);
            }
            // Dates are written as SQL datetime strings, the same form loadFromBundle reads back
            // with parseSqlDateTime.
            r.put("session_start_uts", FormatUtils.formatSqlDateTime(this.session_start_uts));
            r.put("session_end_uts", FormatUtils.formatSqlDateTime(this.session_end_uts));
        } catch (JSONException e) {
            Log.errorWithException("Entity", e.getMessage(), e);
        }
    }

    public static Session get(long id) {
        return _get(TABLE, ID, Session.class, id);
    }

    /**
     * This is a double-checked lookup. The fast path reads the volatile field once into a local,
     * so the null check and the return use the same value. LIMIT 2 is enough to tell one row from
     * several. Zero rows, or two or more, return null and leave the cache empty.
     */
    public static Session get() {
        Session asVal = cachedSession;
        if (asVal != null) {
            return asVal;
        }

        synchronized (SESSION_CACHE_LOCK) {
            if (cachedSession == null) {
                ArrayList<Session> list = _queryAll(TABLE, ID, Session.class, "SELECT * FROM " + TABLE + " LIMIT 2", null);
                if (list != null && list.size() == 1) {
                    cachedSession = list.get(0);
                } else {
                    return null;
                }
            }
            return cachedSession;
        }
    }

    public static ArrayList<Session> query() {
        return Entity._queryAll(TABLE, ID, Session.class, "SELECT * FROM " + TABLE, null);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);

        synchronized (SESSION_CACHE_LOCK) {
            // The cache is cleared only when it holds the same user id, so deleting another
            // session row keeps the cached one.
            if (cachedSession != null && cachedSession.id != null && cachedSession.id.equals(this.id))
                cachedSession = null;
        }
    }

    /**
     * If _deleteAll throws, setTransactionSuccessful2 is skipped, and endTransaction still runs in
     * finally.
     */
    public static void deleteAll() {
        DbSession.beginTransaction2();
        try {
            _deleteAll();
            DbSession.setTransactionSuccessful2();
        } finally {
            DbSession.endTransaction();
        }
    }

    /**
     * Every row is removed from the DbSession entity map before the bulk delete. The cache is
     * cleared only when the delete count equals the number of rows read. For example, 3 rows read
     * but 2 deleted keeps the cache and calls fail.
     */
    private static void _deleteAll() {
        DbSession session = DbSession.getInstance();
        ArrayList<Session> all = Session.query();
        for (Session entity : all) {
            session.removeEntity(TABLE, entity.id);
            Log.log(3, "Entity", "delete " + TABLE + ": " + entity.id);
        }
        int affectedCnt = session.getOpenDatabase().delete(TABLE, null, null);
        if (affectedCnt == all.size()) {
            synchronized (SESSION_CACHE_LOCK) {
                cachedSession = null;
            }
        } else {
            ErrorsAndCallbacks.fail("Cannot empty table " + TABLE);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // The cursor must contain the user_id column. The two dates are read by name through
        // CursorUtils.readDate.
        this.id = cursor.getLong(cursor.getColumnIndex(ID));
        this.session_start_uts = CursorUtils.readDate(cursor, "session_start_uts");
        this.session_end_uts = CursorUtils.readDate(cursor, "session_end_uts");
    }

    /**
     * The end is the start plus max_session_duration minutes, which defaults to 100. Example: a
     * 10:00 start with no config gives 11:40. Without a start time the result is null. The
     * multiplication is done in int, so it holds only up to 35,791 minutes.
     */
    public Date getEndTsRelative() {
        int maxDurationMinutes = ConfigStore.getIntOrDefault(100, "max_session_duration");
        return this.session_start_uts != null
                ? new Date(this.session_start_uts.getTime() + 60000 * maxDurationMinutes)
                : null;
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean fullEntity) {
        // The id is read only for a full entity. A missing key gives null rather than the 0 that
        // getLong would return.
        if (fullEntity) {
            this.id = (bundle != null && bundle.containsKey(Session.ID))
                    ? bundle.getLong(Session.ID)
                    : null;
        }

        String bundleStartTuts = (bundle != null && bundle.containsKey("session_start_uts"))
                ? bundle.getString("session_start_uts")
                : null;
        this.session_start_uts = FormatUtils.parseSqlDateTime(bundleStartTuts);

        String bundleEndTuts = (bundle != null && bundle.containsKey("session_end_uts"))
                ? bundle.getString("session_end_uts")
                : null;
        this.session_end_uts = FormatUtils.parseSqlDateTime(bundleEndTuts);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Both dates are compared with null equal only to null. The base comparison runs first.
        if (!super.equals(o)) return false;

        if (!(o instanceof Session)) return false;

        Session session = (Session) o;

        if (this.session_end_uts == null) {
            if (session.session_end_uts != null)
                return false;
        } else if (!this.session_end_uts.equals(session.session_end_uts))
            return false;
        if (this.session_start_uts == null) {
            if (session.session_start_uts != null)
                return false;
        } else if (!this.session_start_uts.equals(session.session_start_uts))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.session_end_uts == null ? 0 : this.session_end_uts.hashCode());
        result = 31 * result + (this.session_start_uts == null ? 0 : this.session_start_uts.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return ID + "=" + this.id + ", session_end_uts=" + this.session_end_uts;
    }
}
