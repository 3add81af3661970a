/*
 * Keeps an audit record in the local table each time a user's access to a partner's data is
 * logged: who looked, at which partner, and when, with both names copied in. createPartnerDataLog
 * builds and stores a new record unless the partner has right_to_forget set. The private loadData
 * and saveData pair carries every field to and from a RecordAccessor, so cursor rows, bundles and
 * JSON all share one field mapping. The save variants stamp a DocumentStatus into sync_status,
 * which queryBySyncStatus and markSent later use to pick and flag records for the cloud.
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
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

public class PartnerDataLog extends SyncableEntity implements IJsonifiable {

    /**
     * Tag passed to Log.d when loading from a cursor or bundle, or filling a container, fails.
     */
    public static final String LOG = "PartnerDataLog";

    /**
     * Name of the local table; ID is its key column and UID holds the log's own identifier, and
     * both names are also used as keys in loadData and saveData.
     */
    public static final String TABLE = "tRA_LogPartnerData";
    public static final String ID = "log_partner_data_id";
    public static final String UID = "log_partner_data_uid";

    public String partner_data_log_uid;
    public Long user_id;
    public Long partner_id;
    public Date log_uts;
    public String user_name;
    public String partner_name;

    public PartnerDataLog() {

    }

    // copy constructor
    public PartnerDataLog(PartnerDataLog fromPartnerDataLog) {
        // Only the six log fields are copied here; id and sync_status are not assigned by this
        // constructor.
        this.partner_data_log_uid = fromPartnerDataLog.partner_data_log_uid;
        this.user_id = fromPartnerDataLog.user_id;
        this.partner_id = fromPartnerDataLog.partner_id;
        this.log_uts = fromPartnerDataLog.log_uts;
        this.user_name = fromPartnerDataLog.user_name;
        this.partner_name = fromPartnerDataLog.partner_name;
    }

    /**
     * Every getter receives the field's current value with the column name, so one mapping serves
     * cursor, bundle and JSON loads; loadId controls whether the row key is read, and isRemote
     * whether sync_status is read.
     */
    private void loadData(RecordAccessor ra, boolean loadId, boolean isRemote)
            throws AppException {
        if (loadId) {
            this.id = ra.getLong(this.id, ID, false);
        }
        this.partner_data_log_uid = ra.getString(this.partner_data_log_uid, UID, false);
        this.user_id = ra.getLong(this.user_id, "user_id", false);
        this.partner_id = ra.getLong(this.partner_id, "partner_id", false);
        this.log_uts = ra.getDate(this.log_uts, "log_uts", false);
        this.user_name = ra.getString(user_name, "user_name", false);
        this.partner_name = ra.getString(partner_name, "partner_name", false);

        if (isRemote) {
            // The status comes in as a text code and is turned back into a DocumentStatus, the
            // reverse of FormatUtils.valueToString in save.
            String dbValue = ra.getString(null, "sync_status", false);
            this.sync_status = DocumentStatus.fromCode(dbValue);
        }
    }

    /**
     * Mirror of loadData: toJson adds the row key, and withSyncStatus adds sync_status; the
     * accessor is returned so putToJson can take its json object.
     */
    private RecordAccessor saveData(RecordAccessor ra, boolean toJson, boolean withSyncStatus)
            throws JSONException {
        if (toJson) {
            ra.put(ID, this.id);
        }
        ra.put(UID, this.partner_data_log_uid);
        ra.put("user_id", this.user_id);
        ra.put("partner_id", this.partner_id);
        ra.put("log_uts", this.log_uts);
        ra.put("user_name", this.user_name);
        ra.put("partner_name", this.partner_name);
        if (withSyncStatus) {
            ra.put("sync_status", this.sync_status);
        }
        return ra;
    }

    // local database methods

    public static PartnerDataLog get(long id) {
        return _get(TABLE, ID, PartnerDataLog.class, id);
    }

    @Override
    public PartnerDataLog get(String uid) {
        // Looks a record up by its UID value rather than its row key, bound as a query argument.
        String where = "SELECT * FROM " + TABLE + " WHERE " + "log_partner_data_uid" + " = ?";
        return _queryFirst(TABLE, ID, PartnerDataLog.class, where, new String[]{uid});
    }

    @Override
    public void save() {
        // A local save marks the record READY, while saveJson marks it SENT.
        save(DocumentStatus.READY);
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    public void save(DocumentStatus syncStatus) {
        // The status is set on the object first so that putContentValues, which runs next, carries
        // it along with the other fields.
        this.sync_status = syncStatus;

        ContentValues values = new ContentValues();
        putContentValues(values, false);
        // When a status is given, sync_status is written as text with FormatUtils.valueToString,
        // the same form queryBySyncStatus uses to match it; the syncStatus key is dropped.
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtils.valueToString(syncStatus));
        }

        _save(TABLE, ID, values);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    public static ArrayList<PartnerDataLog> queryAll() {
        // Sorting by the row key in descending order lists the newest inserts first.
        String sql = "SELECT * FROM " + TABLE + " ORDER BY " + ID + " desc ";
        return _queryAll(TABLE, ID, PartnerDataLog.class, sql, null);
    }

    public static ArrayList<PartnerDataLog> queryBySyncStatus(DocumentStatus syncStatus) {
        String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        // The status is converted with the same FormatUtils.valueToString call used when saving,
        // so stored and searched values match.
        return _queryAll(TABLE, ID, PartnerDataLog.class, sql, new String[]{FormatUtils.valueToString(syncStatus)});
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        RecordAccessor ra = new RecordAccessor(cursor);
        try {
            // A database row carries both the key and sync_status, so both flags are true; a load
            // error is only logged, which can leave the object partly filled.
            loadData(ra, true, true);
        } catch (AppException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void putToContainer(RecordAccessor container, boolean toJson, boolean withSyncStatus) {
        try {
            saveData(container, toJson, true);
        } catch (JSONException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    // JSON methods

    @Override
    public void loadFromJson(JSONObject jsonObject) throws AppException {
        try {
            RecordAccessor ra = new RecordAccessor(jsonObject);
            // Neither the key nor sync_status is read from JSON; any load error is wrapped in a
            // new AppException carrying the original message.
            loadData(ra, false, false);
        } catch (AppException ee) {
            throw new AppException(R.string.error_cloud_entity_load_arg, ee, new Object[]{ee.getMessage()});
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            // The JSON form leaves out the local key and sync_status; on a JSONException the error
            // is reported and null is returned.
            RecordAccessor ra = saveData(new RecordAccessor(new JSONObject()), false, false);
            return ra.json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
        }
        return null;
    }

    @Override
    public void markSent() {
        // Hands the table and key column to the base class, which flags this record as sent.
        baseMarkSent(TABLE, ID);
    }

    public DocumentStatus status() {
        return sync_status;
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean forceId) {
        try {
            RecordAccessor ra = new RecordAccessor(bundle);
            // forceId decides whether the key is taken from the bundle; sync_status is always read
            // from it.
            loadData(ra, forceId, true);
        } catch (AppException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared rather than instanceof, so a subclass instance never equals a
        // PartnerDataLog.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        PartnerDataLog that = (PartnerDataLog) o;
        if (partner_data_log_uid != null ? !partner_data_log_uid
                .equals(that.partner_data_log_uid) : that.partner_data_log_uid != null)
            return false;
        if (user_id != null ? !user_id.equals(that.user_id) : that.user_id != null) return false;
        if (user_name != null ? !user_name.equals(that.user_name) : that.user_name != null)
            return false;
        if (partner_id != null ? !partner_id.equals(that.partner_id) : that.partner_id != null)
            return false;
        if (partner_name != null ? !partner_name.equals(that.partner_name) : that.partner_name != null)
            return false;
        return !(log_uts != null ? !log_uts.equals(that.log_uts) : that.log_uts != null);
    }

    @Override
    public int hashCode() {
        // Folds in each field with the factor 31; when all six are null, the result is
        // super.hashCode() times 31 to the sixth power.
        int result = super.hashCode();
        result = 31 * result + (partner_data_log_uid != null ? partner_data_log_uid.hashCode() : 0);
        result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
        result = 31 * result + (user_name != null ? user_name.hashCode() : 0);
        result = 31 * result + (partner_id != null ? partner_id.hashCode() : 0);
        result = 31 * result + (partner_name != null ? partner_name.hashCode() : 0);
        result = 31 * result + (log_uts != null ? log_uts.hashCode() : 0);
        return result;
    }

    public static void createPartnerDataLog(User user, Partner partner) {
        // Nothing is stored for a partner with right_to_forget set.
        if (partner.right_to_forget) {
            return;
        }

        PartnerDataLog partnerDataLog = new PartnerDataLog();
        // Each log gets a fresh random UUID and the current time, and the partner and user names
        // are copied as they stand at this moment.
        partnerDataLog.partner_data_log_uid = FormatUtils.randomUuid();
        partnerDataLog.partner_id = partner.id;
        partnerDataLog.partner_name = partner.name;
        partnerDataLog.log_uts = Calendar.getInstance().getTime();
        partnerDataLog.user_id = user.id;
        partnerDataLog.user_name = user.getUserName();

        // saveAndCommit goes through the inherited storage path, which calls save() and so stores
        // the record as READY.
        partnerDataLog.saveAndCommit();
    }
}
