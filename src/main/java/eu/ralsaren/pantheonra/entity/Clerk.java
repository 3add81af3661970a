/*
 * Stores rows of tRA_SetSubjUser that pair a partner_id with a user_id, each row carrying a
 * clerk_uid. Static queries return all rows or the rows matching a partner, user or sync status,
 * and getUser loads the linked User. Writes go through save(DocumentStatus). saveData and loadData
 * move uid, partner_id, user_id and, when asked, sync_status between cursors, bundles and JSON.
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

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

public class Clerk extends SyncableEntity implements IJsonifiable {
    public static final String ID = "clerk_id";
    public static final String TABLE = "tRA_SetSubjUser";
    public static final String UID = "clerk_uid";

    public String clerk_uid;
    public Long partner_id;
    public Long user_id;

    /**
     * Returns every row with no ordering applied.
     */
    public static ArrayList<Clerk> queryAll() {
        return _queryAll(TABLE, ID, Clerk.class, "SELECT * FROM " + TABLE, new String[0]);
    }

    /**
     * A null partner returns null without a query. With several matches, the row the database
     * yields first is taken, since no ORDER BY is given.
     */
    public static Clerk queryFirstByPartner(Long partner_id) {
        if (partner_id == null) { return null; }
        return _queryFirst(TABLE, ID, Clerk.class, "SELECT * FROM " + TABLE + " WHERE partner_id = ?", new String[] { String.valueOf(partner_id) });
    }

    /**
     * Takes a primitive long, so unlike queryFirstByPartner there is no null case.
     */
    public static ArrayList<Clerk> queryByPartner(long partner_id) {
        return _queryAll(TABLE, ID, Clerk.class, "SELECT * FROM " + TABLE + " WHERE partner_id = ?", new String[] { String.valueOf(partner_id) });
    }

    public static ArrayList<Clerk> queryByUser(long user_id) {
        return _queryAll(TABLE, ID, Clerk.class, "SELECT * FROM " + TABLE + " WHERE user_id = ?", new String[] { String.valueOf(user_id) });
    }

    /**
     * FormatUtils.valueToString turns status into the query argument.
     */
    public static ArrayList<Clerk> queryBySyncStatus(DocumentStatus status) {
        return _queryAll(TABLE, ID, Clerk.class, "SELECT * FROM " + TABLE + " WHERE sync_status = ?", new String[]{ FormatUtils.valueToString(status) });
    }

    public static Clerk get(long id) {
        return _get(TABLE, ID, Clerk.class, id);
    }

    /**
     * Looks the row up by clerk_uid rather than by numeric id.
     */
    @Override
    public Clerk get(String uid) {
        return _queryFirst(TABLE, ID, Clerk.class, "SELECT * FROM " + TABLE + " WHERE " + UID + "=?", new String[] { uid });
    }

    /**
     * user_id must be non-null, because calling longValue on a null Long throws
     * NullPointerException.
     */
    public User getUser() {
        return User.get(user_id.longValue());
    }

    /**
     * Local saves store status READY, while saveJson stores SENT for records taken from JSON.
     */
    @Override
    public void save() {
        save(DocumentStatus.READY);
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    /**
     * full adds clerk_id and status adds sync_status; putToJson passes false for both.
     */
    private void saveData(RecordAccessor data, boolean full, boolean status) throws JSONException {
        if (full) {
            data.put(ID, id);
        }

        data.put(UID, clerk_uid);
        data.put("partner_id", partner_id);
        data.put("user_id", user_id);

        if (status) {
            data.put("sync_status", sync_status);
        }
    }

    /**
     * Reads the keys that saveData writes, using the ID and UID constants for the id and uid
     * columns; sync_status is converted through DocumentStatus.fromCode.
     */
    private void loadData(RecordAccessor data, boolean full, boolean status) throws AppException {
        if (full) {
            id = data.getLong(id, ID, false);
        }

        clerk_uid = data.getString(clerk_uid, UID, false);
        partner_id = data.getLong(partner_id, "partner_id", false);
        user_id = data.getLong(user_id, "user_id", false);

        if (status) {
            sync_status = DocumentStatus.fromCode(data.getString(null, "sync_status", true));
        }
    }

    /**
     * Bundle and cursor loads log an AppException and keep the fields set before the failure;
     * loadFromJson wraps it with error_cloud_entity_load_arg.
     */
    @Override public void loadFromBundle(Bundle data, boolean full) { try { loadData(new RecordAccessor(data),    full, true);  } catch (AppException e) { Log.d("SyncableEntity", e.getMessage(), e); } }
    @Override public void loadFromCursor(Cursor data) { RecordAccessor record = new RecordAccessor(data); try { loadData(record, true, true); } catch (AppException e) { Log.d("SyncableEntity", e.getMessage(), e); } }
    @Override public void loadFromJson(JSONObject data) throws AppException { try { loadData(new RecordAccessor(data),    false, false); } catch (AppException e) { throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{ e.getMessage() }); } }
    /**
     * Passes true for status to saveData whatever the status argument, so sync_status is always
     * written.
     */
    @Override public void putToContainer(RecordAccessor data, boolean full, boolean status) { try { saveData(data, full, true); } catch (JSONException e) { Log.d("SyncableEntity", e.getMessage(), e); } }

    /**
     * After a JSONException the error is reported through ErrorReporter and null is returned.
     */
    @Override
    public JSONObject putToJson() {
        RecordAccessor data;
        try {
            data = new RecordAccessor(new JSONObject());
            saveData(data, false, false);
            return data.json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
            return null;
        }
    }

    /**
     * Fills values with putContentValues(values, false), then writes status.code under
     * sync_status; a null status keeps what putContentValues wrote.
     */
    public void save(DocumentStatus status) {
        ContentValues values = new ContentValues();

        putContentValues(values, false);

        if (status != null) {
            values.remove("syncStatus");
            DecimalFormat decimalFormat = FormatUtils.decimalFormat;
            values.put("sync_status", status.code);
        }

        _save(TABLE, ID, values);
    }

    /**
     * Compares the superclass state plus clerk_uid, partner_id and user_id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Clerk that = (Clerk) o;

        if (clerk_uid != null ? !clerk_uid.equals(that.clerk_uid) : that.clerk_uid != null)
            return false;
        if (partner_id != null ? !partner_id.equals(that.partner_id) : that.partner_id != null)
            return false;
        return user_id != null ? user_id.equals(that.user_id) : that.user_id == null;

    }

    /**
     * Hashes the same fields that equals compares, so equal clerks get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (clerk_uid != null ? clerk_uid.hashCode() : 0);
        result = 31 * result + (partner_id != null ? partner_id.hashCode() : 0);
        result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
        return result;
    }
}
