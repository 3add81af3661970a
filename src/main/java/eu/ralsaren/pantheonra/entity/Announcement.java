/*
 * Maps announcements between the tRA_Announcement table, cursors, Bundles, JSON and generic
 * containers, with one loadData/saveData pair holding the field mapping for all of them. The
 * database work is passed to helpers inherited from SyncableEntity and Entity, which receive the
 * table, the key column and the class, so this class supplies only the SQL and the arguments. The
 * visibility queries compare the stored start and end dates with the current time in SQL format.
 * save() stores rows as READY, whereas rows that arrive through saveJson are stored as SENT.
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

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

public class Announcement extends SyncableEntity implements IJsonifiable {
    public static final String LOG = "Announcement";
    static public final String TABLE = "tRA_Announcement";
    static public final String ID = "anAnnouncementId";
    static public final String UID = "acAnnouncementUid";

    public String acAnnouncementUid;
    public String acType;
    public String acText;
    public Date adStartDate;
    public Date adEndDate;
    public Boolean isRead = false;


    /**
     * with_id and with_sync_status are true for cursor loads, set by the caller for Bundle loads,
     * and both false for JSON loads, which therefore keep the local id and sync state.
     */
    private void loadData(RecordAccessor rec, boolean with_id, boolean with_sync_status) throws AppException {
        if (with_id)
            id = rec.getLong(id, ID, false);
        acAnnouncementUid = rec.getString(acAnnouncementUid, UID, false);
        acType = rec.getString(acType, "acType", false);
        acText = rec.getString(acText, "acText", true);
        adStartDate = rec.getDate(adStartDate, "adStartDate", true);
        adEndDate = rec.getDate(adEndDate, "adEndDate", true);
        // Unlike the other fields, isRead is read with the key first and the current value second.
        isRead = rec.getBoolean("isRead", isRead);
        if (with_sync_status)
            sync_status = DocumentStatus.fromCode(rec.getString(null, "sync_status", false));
    }

    private RecordAccessor saveData(RecordAccessor rec, boolean with_id, boolean with_sync_status)
            throws JSONException {
        if (with_id)
            rec.put(ID, id);
        rec.put(UID, acAnnouncementUid);
        rec.put("acType", acType);
        rec.put("acText", acText);
        rec.put("adStartDate", adStartDate);
        rec.put("adEndDate", adEndDate);
        rec.put("isRead", isRead);
        if (with_sync_status)
            rec.put("sync_status", sync_status);
        return rec;
    }


    // ---- DATABASE section   ---------------------------------------------

    static public Announcement get(long entity_id) {
        // Looks the row up by the local numeric key rather than by acAnnouncementUid.
        return _get(TABLE, ID, Announcement.class, entity_id);
    }

    static public ArrayList<Announcement> queryBySyncStatus(DocumentStatus status) {
        String[] args = new String[] { FormatUtils.valueToString(status) };
        String query = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        return Entity._queryAll(TABLE, ID, Announcement.class, query, args);
    }

    static public ArrayList<Announcement> queryVisible() {
        // The bounds are strict, so an announcement is hidden at the exact start or end instant;
        // newest start comes first.
        final String query = "SELECT * FROM " + TABLE +
                " WHERE adStartDate < ? AND adEndDate > ? ORDER BY adStartDate DESC";
        final String date = FormatUtils.formatSqlDateTime(new Date());
        // The same current timestamp fills both placeholders, so both bounds are checked against
        // one moment.
        final String[] args = new String[]{ date, date };
        return Entity._queryAll(TABLE, ID, Announcement.class, query, args);
    }

    public static ArrayList<Announcement> queryVisibleAlert() {
        final String query = "SELECT * FROM " + TABLE +
                " WHERE adStartDate < ? AND adEndDate > ? " +
                " AND acType like ?" +
                " AND isRead = ?" +
                " ORDER BY adStartDate DESC";
        final String date = FormatUtils.formatSqlDateTime(new Date());
        // "%ALERT%" matches any type containing ALERT, and only rows whose isRead column equals
        // "N" are returned.
        final String[] args = new String[]{ date, date, "%ALERT%", "N" };
        return Entity._queryAll(TABLE, ID, Announcement.class, query, args);
    }


    @Override
    public Announcement get(String uid) {
        String query = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        String[] args = new String[]{uid};
        return _queryFirst(TABLE, ID, Announcement.class, query, args);
    }

    @Override
    public void save() {
        // Stores the row as READY, which sets it apart from server copies written as SENT by
        // saveJson.
        save(DocumentStatus.READY);
    }

    public void save(DocumentStatus status) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (status != null) {
            // A non-null status overrides the sync_status that saveData wrote; null keeps the
            // entity's own.
            values.remove("syncStatus");
            values.put("sync_status", status.code);
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        try {
            RecordAccessor ca = new RecordAccessor(cursor);
            loadData(ca, true, true);
        } catch (AppException e) {
            // Failures are logged and swallowed, so the caller may receive a partly loaded object.
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    // ---- JSON section   ---------------------------------------------

    @Override
    public String toString() {
        // Shows just the text, which is null when acText is unset.
        return acText;
    }

    @Override
    public JSONObject putToJson() {
        try {
            RecordAccessor rec = new RecordAccessor(new JSONObject());
            // The JSON holds neither the local id nor sync_status.
            saveData(rec, false, false);
            return rec.json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
        } return null;
    }

    @Override
    public void loadFromJson(JSONObject obj) throws AppException {
        try {
            RecordAccessor rec = new RecordAccessor(obj);
            loadData(rec, false, false);
        } catch (AppException e) {
            // Rethrows with the error's message as an argument of the load-failure resource.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void loadFromBundle(Bundle args, boolean with_id) {
        try {
            RecordAccessor ra = new RecordAccessor(args);
            // Sync status is always read from the Bundle; only the id depends on with_id.
            loadData(ra, with_id, true);
        } catch (AppException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void putToContainer(RecordAccessor rec, boolean with_id, boolean with_sync_status) {
        try {
            // Passes true for the sync flag whatever the caller gives, so sync_status is always
            // written into the container.
            saveData(rec, with_id, true);
        } catch (JSONException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Fields checked by the superclass must also match before the fields declared here are
        // compared.
        if (!super.equals(o)) return false;

        Announcement that = (Announcement) o;

        if (acAnnouncementUid != null ? !acAnnouncementUid.equals(that.acAnnouncementUid) : that.acAnnouncementUid != null) return false;
        if (acType != null ? !acType.equals(that.acType) : that.acType != null) return false;
        if (acText != null ? !acText.equals(that.acText) : that.acText != null) return false;
        if (adStartDate != null ? !adStartDate.equals(that.adStartDate) : that.adStartDate != null) return false;
        if (adEndDate != null ? !adEndDate.equals(that.adEndDate) : that.adEndDate != null) return false;
        if (isRead != null ? !isRead.equals(that.isRead) : that.isRead != null) return false;
        // Enum constants are compared by identity.
        return sync_status == that.sync_status;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, with the usual 31 multiplier, so equal
        // announcements get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (acAnnouncementUid != null ? acAnnouncementUid.hashCode() : 0);
        result = 31 * result + (acType != null ? acType.hashCode() : 0);
        result = 31 * result + (acText != null ? acText.hashCode() : 0);
        result = 31 * result + (adStartDate != null ? adStartDate.hashCode() : 0);
        result = 31 * result + (adEndDate != null ? adEndDate.hashCode() : 0);
        result = 31 * result + (isRead != null ? isRead.hashCode() : 0);
        result = 31 * result + (sync_status != null ? sync_status.hashCode() : 0);
        return result;
    }
}
