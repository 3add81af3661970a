/*
 * Records user sessions (user id, name, start and end time) as syncable rows and moves them
 * between the database, bundles and JSON. All conversions go through one pair of helpers, loadData
 * and saveData, working on a RecordAccessor, with flags that choose whether the id and sync status
 * are included. A session counts as open while its end time is null: save marks such rows WORK and
 * ended ones READY, and getOpenLog finds the newest open one.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import app.enums.DocumentStatus;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class UserLog extends SyncableEntity implements IJsonifiable {
    public static final String TABLE = "tRA_LogUser";

    // database table column names
    public static final String ID = "log_user_id";
    /**
     * The column is log_user_uid while the field is user_log_uid; loadData and saveData map one to
     * the other.
     */
    public static final String UID = "log_user_uid";

    public static final String LOG = "UserLog";

    public String user_log_uid;
    public Long user_id;
    public Date session_start_uts;
    public Date session_end_uts;
    public String user_name;

    /**
     * Copies the session fields only; id and sync status are not copied, so the copy acts as a new
     * record.
     */
    public UserLog(UserLog log) {
        user_log_uid = log.user_log_uid;
        user_id = log.user_id;
        session_start_uts = log.session_start_uts;
        session_end_uts = log.session_end_uts;
        user_name = log.user_name;
    }

    /**
     * Shared reader for bundle, cursor and JSON sources; each getter gets the current value and
     * the key, and an AppException stops the load with the fields read so far already set.
     */
    private void loadData(RecordAccessor ra, boolean withId, boolean withStatus) throws AppException {
        if (withId) id = ra.getLong(id, ID, false);
        user_log_uid = ra.getString(user_log_uid, UID, false);
        user_id = ra.getLong(user_id, "user_id", false);
        user_name = ra.getString(user_name, "user_name", false);
        session_start_uts = ra.getDate(session_start_uts, "session_start_uts", false);
        session_end_uts = ra.getDate(session_end_uts, "session_end_uts", false);
        if (withStatus) {
            // Sync status is read only for local sources; JSON input keeps whatever status the
            // object already had.
            sync_status = DocumentStatus.fromCode(ra.getString(null, "sync_status", false));
        }
    }

    private RecordAccessor saveData(RecordAccessor ra, boolean withId, boolean withStatus) throws JSONException {
        if (withId) ra.put(ID, id);
        ra.put(UID, user_log_uid);
        ra.put("user_id", user_id);
        ra.put("user_name", user_name);
        ra.put("session_start_uts", session_start_uts);
        ra.put("session_end_uts", session_end_uts);
        if (withStatus) {
            // JSON output leaves status out, as loadFromJson never reads it back.
            ra.put("sync_status", sync_status);
        }

        return ra;
    }

    public static UserLog get(long id) {
        return _get(TABLE, ID, UserLog.class, id);
    }

    public UserLog get(String uid) {
        return _queryFirst(TABLE, ID, UserLog.class, "SELECT * FROM " + TABLE + " WHERE log_user_uid = ?",
                new String[] { uid });
    }

    public UserLog() {
    }

    /**
     * Newest open session first by descending id, so with two rows lacking an end time the one
     * with the higher id is returned.
     */
    public static UserLog getOpenLog() {
        return _queryFirst(TABLE, ID, UserLog.class, "SELECT * FROM " + TABLE + " WHERE session_end_uts is NULL ORDER BY "+ID+" desc", null);
    }

    public static ArrayList<UserLog> queryBySyncStatus(DocumentStatus status) {
        return _queryAll(TABLE, ID, UserLog.class, "SELECT * FROM " + TABLE + " WHERE sync_status = ?", new String[]{FormatUtils.valueToString(status)});
    }

    public static ArrayList<UserLog> queryAll() {
        return _queryAll(TABLE, ID, UserLog.class, "SELECT * FROM " + TABLE + " ORDER BY "+ID+" desc ", null);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a UserLog.
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }

        UserLog other = (UserLog) obj;
        if (user_log_uid != null ? !user_log_uid.equals(other.user_log_uid) : other.user_log_uid != null) {
            return false;
        }
        if (user_id != null ? !user_id.equals(other.user_id) : other.user_id != null) {
            return false;
        }
        if (user_name != null ? !user_name.equals(other.user_name) : other.user_name != null) {
            return false;
        }
        if (session_start_uts != null ? !session_start_uts.equals(other.session_start_uts) : other.session_start_uts != null) {
            return false;
        }
        if (session_end_uts != null ? !session_end_uts.equals(other.session_end_uts) : other.session_end_uts != null) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (user_log_uid != null ? user_log_uid.hashCode() : 0);
        result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
        result = 31 * result + (user_name != null ? user_name.hashCode() : 0);
        result = 31 * result + (session_start_uts != null ? session_start_uts.hashCode() : 0);
        result = 31 * result + (session_end_uts != null ? session_end_uts.hashCode() : 0);
        return result;
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean saveId) {
        try {
            // Load errors are only logged here, so the object may be partly filled.
            loadData(new RecordAccessor(bundle), saveId, true);
        } catch (AppException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        RecordAccessor ra = new RecordAccessor(cursor);
        try {
            loadData(ra, true, true);
        } catch (AppException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromJson(JSONObject jsonObject) throws AppException {
        try {
            // JSON carries neither id nor status; failures are rewrapped with the message and
            // rethrown.
            loadData(new RecordAccessor(jsonObject), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[] { e.getMessage() });
        }
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void putToContainer(RecordAccessor ra, boolean putId, boolean putRelations) {
        try {
            saveData(ra, putId, true);
        } catch (JSONException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            // Returns the JSON object held by the accessor after writing, or null after reporting
            // an error.
            return saveData(new RecordAccessor(new JSONObject()), false, false).json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
            return null;
        }
    }

    @Override
    public void save() {
        // For example a session with no end time is saved as WORK; once session_end_uts is set the
        // next save makes it READY.
        if (session_end_uts==null)
            save(DocumentStatus.WORK);
        else
            save(DocumentStatus.READY);
    }

    public void save(DocumentStatus status) {
        // Unlike TaxGroup, the in-memory status is updated before the content values are built.
        sync_status = status;

        ContentValues cv = new ContentValues();
        putContentValues(cv, false);

        if (status != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", status.code);
        }

        _save(TABLE, ID, cv);
    }

    @Override
    public void saveJson() {
        // Rows stored from JSON are marked SENT.
        save(DocumentStatus.SENT);
    }

    public DocumentStatus status() {
        return sync_status;
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }
}
