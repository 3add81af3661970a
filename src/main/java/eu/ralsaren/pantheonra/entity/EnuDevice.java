/*
 * Maps one record of the tRA_RefPosDeviceEnu table between database cursors, bundles, JSON and
 * ContentValues, with every path going through one pair of routines: loadData reads each column
 * from a RecordAccessor and saveData writes them back. Boolean flags decide whether the local ID
 * and sync_status travel with the other columns. JSON exchange carries neither, while cursor loads
 * always carry both. Saving stamps a DocumentStatus into sync_status, which queryBySyncStatus
 * later filters on. Lookups by uid, id or status, deletion and markSent all go through inherited
 * helpers, given the table and key names defined here.
 */
package eu.ralsaren.pantheonra.entity;

import util.SoapPropertyHelper;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

public class EnuDevice extends SyncableEntity implements IJsonifiable {

    public static final String TABLE = "tRA_RefPosDeviceEnu";
    /**
     * Local primary key column, read only when loading from the database and written only when
     * saving for the database.
     */
    public static final String ID = "enu_device_id";

    /**
     * Column used by get(String); loadData and saveData refer to the same column through a
     * literal.
     */
    public static final String UID = "enu_device_uid";
    public String enu_device_uid;

    public String pib;
    public String business_premise_code;
    public String enu_number;
    public String software_code;
    public String software_maintainer;
    public Date valid_from;
    public Date valid_to;
    public String type;
    public String enu_code;

    public boolean is_active;
    public boolean has_pending_requests;
    public Long device_id;

    public EnuDevice() {
    }

    public static final String SOFTWARE_CODE = "fx572oi508";
    public static final String SOFTWARE_MAKER = "wd703oe147";

    /**
     * Each getter receives the field's current value together with the column name. id and
     * enu_device_uid pass false as the last argument, while every other column passes true.
     */
    private void loadData(RecordAccessor accessor, boolean fromDb, boolean fromCloud) throws AppException {
        if (fromDb) {
            id = accessor.getLong(id, ID, false);
        }
        enu_device_uid = accessor.getString(enu_device_uid, "enu_device_uid", false);
        pib = accessor.getString(pib, "pib", true);
        business_premise_code = accessor.getString(business_premise_code, "business_premise_code", true);
        enu_number = accessor.getString(enu_number, "enu_number", true);
        software_code = accessor.getString(software_code, "software_code", true);
        software_maintainer = accessor.getString(software_maintainer, "software_maintainer", true);
        valid_from = accessor.getDate(valid_from, "valid_from", true);
        valid_to = accessor.getDate(valid_to, "valid_to", true);
        type = accessor.getString(type, "type", true);
        enu_code = accessor.getString(enu_code, "enu_code", true);
        // The two flags are read through SoapPropertyHelper.readBoolean rather than through a
        // getter on the accessor.
        is_active = SoapPropertyHelper.readBoolean(is_active, accessor, "is_active");
        has_pending_requests = SoapPropertyHelper.readBoolean(has_pending_requests, accessor, "has_pending_requests");
        device_id = accessor.getLong(device_id, "device_id", true);
        if (fromCloud) {
            // Only cursor and bundle loads reach this line, because loadFromJson passes false. The
            // stored string code is turned back into a DocumentStatus.
            sync_status = DocumentStatus.fromCode(accessor.getString(null, "sync_status", true));
        }
    }

    /**
     * Writes columns in the same names that loadData reads, so the two must be changed together or
     * a round trip drops fields. Returns the same accessor so that putToJson can reach its json.
     */
    private RecordAccessor saveData(RecordAccessor accessor, boolean toDb, boolean toCloud) throws JSONException {
        if (toDb) {
            accessor.put(ID, id);
        }
        accessor.put("enu_device_uid", enu_device_uid);
        accessor.put("pib", pib);
        accessor.put("business_premise_code", business_premise_code);
        accessor.put("enu_number", enu_number);
        accessor.put("software_code", software_code);
        accessor.put("software_maintainer", software_maintainer);
        accessor.put("valid_from", valid_from);
        accessor.put("valid_to", valid_to);
        accessor.put("type", type);
        accessor.put("enu_code", enu_code);
        accessor.put("is_active", is_active);
        accessor.put("has_pending_requests", has_pending_requests);
        accessor.put("device_id", device_id);
        if (toCloud) {
            accessor.put("sync_status", sync_status);
        }
        return accessor;
    }

    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        try {
            // Passes false for both flags, so any id or sync_status present in the JSON is
            // ignored. A failure is rethrown wrapped with error_cloud_entity_load_arg and the
            // original message.
            loadData(new RecordAccessor(json), false, false);
        } catch (AppException ex) {
            throw new AppException(R.string.error_cloud_entity_load_arg, ex, ex.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            JSONObject json = new JSONObject();
            RecordAccessor ja = saveData(new RecordAccessor(json), false, false);
            // This is the object created above, filled in place, because saveData returns the
            // accessor it was given.
            return ja.json;
        } catch (JSONException ex) {
            ErrorReporter.report(ex, R.string.error_cloud_entity_save);
            // On a JSONException the error is reported and null is returned, so callers must
            // handle a null result.
            return null;
        }
    }

    @Override
    public EnuDevice get(String uid) {
        // The uid is bound as a query parameter rather than concatenated into the SQL.
        return _queryFirst(TABLE, ID, EnuDevice.class, "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?", new String[]{uid});
    }

    public static EnuDevice get(long id) {
        return _get(TABLE, ID, EnuDevice.class, id);
    }

    public static EntityList<EnuDevice> queryBySyncStatus(DocumentStatus status) {
        // The enum is converted to a string before binding, because the selection arguments are
        // strings.
        String astatus = FormatUtils.valueToString(status);
        return _queryAll(TABLE, ID, EnuDevice.class, "SELECT * FROM " + TABLE + " WHERE sync_status = ?", new String[]{astatus});
    }

    @Override
    public void loadFromCursor(Cursor cr) {
        RecordAccessor accessor = new RecordAccessor(cr);
        try {
            // Cursor loads always take id and sync_status. A failure is only logged at debug
            // level, so fields assigned before the failing column keep their new values and the
            // rest keep their old ones.
            loadData(accessor, true, true);
        } catch(AppException ex) {
            Log.d("SyncableEntity", ex.getMessage(), ex);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean fromDB) {
        try {
            // fromDB decides whether id is read; sync_status is always read from the bundle.
            loadData(new RecordAccessor(bundle), fromDB, true);
        } catch(AppException ex) {
            Log.d("SyncableEntity", ex.getMessage(), ex);
        }
    }

    @Override
    public void putToContainer(RecordAccessor accessor, boolean fromDB, boolean fromCloud) {
        try {
            // toCloud is passed as true no matter what fromCloud is, so sync_status is always
            // written into the container.
            saveData(accessor, fromDB, true);
        } catch(JSONException ex) {
            Log.d("SyncableEntity", ex.getMessage(), ex);
        }
    }

    /**
     * Builds the values through the inherited putContentValues. When a status is given, any
     * "syncStatus" entry is removed and the sync_status column is set to status.code. With null,
     * the values are saved as putContentValues produced them.
     */
    public void save(DocumentStatus sync_status) {
        ContentValues cv = new ContentValues();
        putContentValues(cv, false);
        if (sync_status != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", sync_status.code);
        }
        _save(TABLE, ID, cv);
    }

    @Override
    public void save() {
        // A local save is stored with READY, while saveJson stores SENT, so
        // queryBySyncStatus(READY) finds only locally saved rows.
        save(DocumentStatus.READY);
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        // Fields held by the base class are compared first, then each column of this class, with
        // null equal only to null.
        if (!super.equals(o)) return false;

        EnuDevice that = (EnuDevice) o;

        if (enu_device_uid != null ? !enu_device_uid.equals(that.enu_device_uid) : that.enu_device_uid != null)
            return false;
        if (pib != null ? !pib.equals(that.pib) : that.pib != null) return false;
        if (business_premise_code != null ? !business_premise_code.equals(that.business_premise_code) : that.business_premise_code != null)
            return false;
        if (enu_number != null ? !enu_number.equals(that.enu_number) : that.enu_number != null)
            return false;
        if (software_code != null ? !software_code.equals(that.software_code) : that.software_code != null)
            return false;
        if (software_maintainer != null ? !software_maintainer.equals(that.software_maintainer) : that.software_maintainer != null)
            return false;
        if (valid_from != null ? !valid_from.equals(that.valid_from) : that.valid_from != null)
            return false;
        if (valid_to != null ? !valid_to.equals(that.valid_to) : that.valid_to != null)
            return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (is_active != that.is_active) return false;
        if (has_pending_requests != that.has_pending_requests) return false;
        if (device_id != null ? !device_id.equals(that.device_id) : that.device_id != null)
            return false;
        return enu_code != null ? enu_code.equals(that.enu_code) : that.enu_code == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, starting from the base hash, so objects that are
        // equal get equal hashes. Each step multiplies by 31; null adds 0 and a boolean adds 1 or
        // 0. Example: with every field null or false, the result is super.hashCode() times 31 to
        // the 13th power, overflowing as int.
        int result = super.hashCode();
        result = 31 * result + (enu_device_uid != null ? enu_device_uid.hashCode() : 0);
        result = 31 * result + (pib != null ? pib.hashCode() : 0);
        result = 31 * result + (business_premise_code != null ? business_premise_code.hashCode() : 0);
        result = 31 * result + (enu_number != null ? enu_number.hashCode() : 0);
        result = 31 * result + (software_code != null ? software_code.hashCode() : 0);
        result = 31 * result + (software_maintainer != null ? software_maintainer.hashCode() : 0);
        result = 31 * result + (valid_from != null ? valid_from.hashCode() : 0);
        result = 31 * result + (valid_to != null ? valid_to.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (is_active ? 1 : 0);
        result = 31 * result + (has_pending_requests ? 1 : 0);
        result = 31 * result + (device_id != null ? device_id.hashCode() : 0);
        result = 31 * result + (enu_code != null ? enu_code.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        // Delegates to the base delete with this table and key column.
        _delete(TABLE, ID);
    }
}
