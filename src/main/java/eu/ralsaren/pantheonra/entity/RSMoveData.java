/*
 * Stores the link between an invoice (id and number) and a uid, with a sync status code. loadData
 * and saveData hold the only mapping between fields and columns. The cursor, bundle, container and
 * JSON paths all reach them through a RecordAccessor, with flags that choose whether id and
 * sync_status take part. JSON reads and writes leave out both id and sync_status, so those stay
 * local. Saving writes the row from putContentValues and then overrides sync_status with the given
 * status code: save() uses READY, saveJson() uses SENT, and markSent() sends only that column.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.core.AppException;
import app.holder.ErrorReporter;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

public class RSMoveData extends Entity implements IJsonifiable {
    public static final String LOG = "RSMoveData";
    public static final String TABLE = "tRA_RSMoveData";
    public static final String UID = "rs_move_data_uid";
    public static final String ID = "rs_move_data_id";

    public String rsMoveDataUid;
    public Long invoiceId;
    public Long invoiceNumber;
    private DocumentStatus sync_status;

    public RSMoveData() {
    }

    /**
     * Every load path goes through this reader. loadId is false for JSON, so a cloud payload never
     * replaces the local id. loadSync is false for JSON too, so sync_status there comes only from
     * local storage, decoded with DocumentStatus.fromCode.
     */
    private void loadData(RecordAccessor r, boolean loadId, boolean loadSync) throws AppException {
        if (loadId) {
            id = r.getLong(id, ID, false);
        }
        rsMoveDataUid = r.getString(rsMoveDataUid, UID, false);
        invoiceId = r.getLong(invoiceId, "invoice_id", false);
        invoiceNumber = r.getLong(invoiceNumber, "invoice_number", false);
        if (loadSync) {
            sync_status = DocumentStatus.fromCode(r.getString(null, "sync_status", false));
        }
    }

    /**
     * Mirrors loadData, so the same column names must be kept in both or a saved record will not
     * read back. Here sync_status is put as the enum itself, while save() stores syncStatus.code.
     */
    private RecordAccessor saveData(RecordAccessor r, boolean saveId, boolean saveSync) throws JSONException {
        if (saveId) {
            r.put(ID, id);
        }
        r.put(UID, rsMoveDataUid);
        r.put("invoice_id", invoiceId);
        r.put("invoice_number", invoiceNumber);
        if (saveSync) {
            r.put("sync_status", sync_status);
        }
        return r;
    }

    public static RSMoveData get(long id) {
        return _get(TABLE, ID, RSMoveData.class, id);
    }

    @Override
    public RSMoveData get(String uid) {
        final String SQL = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        return _queryFirst(TABLE, ID, RSMoveData.class, SQL, new String[]{uid});
    }

    /**
     * The invoice id is bound as a string parameter, and _queryFirst yields a single record from
     * the matching rows.
     */
    public static RSMoveData queryByInvoiceId(long invoiceId) {
        final String SQL = "SELECT * FROM "
                + TABLE + " WHERE invoice_id = ?";
        return _queryFirst(TABLE, ID, RSMoveData.class, SQL, new String[]{String.valueOf(invoiceId)});
    }

    /**
     * save() stores syncStatus.code, so FormatUtils.valueToString must produce that same form for
     * any rows to match.
     */
    public static ArrayList<RSMoveData> queryBySyncStatus(DocumentStatus syncStatus) {
        final String SQL = "SELECT * FROM "
                + TABLE + " WHERE sync_status = ?";
        return Entity._queryAll(TABLE, ID, RSMoveData.class, SQL, new String[]{FormatUtils.valueToString(syncStatus)});
    }

    @Override
    public void save() {
        save(DocumentStatus.READY);
    }

    /**
     * A null status keeps whatever putContentValues produced for sync_status instead of overriding
     * it. Example: save(DocumentStatus.SENT) writes the row with sync_status set to SENT's code.
     */
    public void save(DocumentStatus syncStatus) {
        ContentValues cv = new ContentValues();
        putContentValues(cv, false);
        if (syncStatus != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", syncStatus.code);
        }
        _save(TABLE, ID, cv);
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
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        RSMoveData that = (RSMoveData) o;

        if (rsMoveDataUid != null ? !rsMoveDataUid.equals(that.rsMoveDataUid) : that.rsMoveDataUid != null)
            return false;
        if (invoiceId != null ? !invoiceId.equals(that.invoiceId) : that.invoiceId != null)
            return false;
        return invoiceNumber != null ? invoiceNumber.equals(that.invoiceNumber) : that.invoiceNumber == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (rsMoveDataUid != null ? rsMoveDataUid.hashCode() : 0);
        result = 31 * result + (invoiceId != null ? invoiceId.hashCode() : 0);
        result = 31 * result + (invoiceNumber != null ? invoiceNumber.hashCode() : 0);
        return result;
    }

    /**
     * Only sync_status, as the literal code "S", goes into the values handed to _save.
     */
    @Override
    public void markSent() {
        ContentValues cv = new ContentValues();
        cv.put("sync_status", "S");
        _save(TABLE, ID, cv);
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean fullEntity) {
        try {
            loadData(new RecordAccessor(bundle), fullEntity, true);
        } catch (AppException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        RecordAccessor r = new RecordAccessor(cursor);
        try {
            loadData(r, true, true);
        } catch (AppException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    /**
     * A load failure is rethrown wrapped in an AppException with the cloud load message. The
     * bundle and cursor paths only log such failures.
     */
    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        try {
            loadData(new RecordAccessor(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void putToContainer(RecordAccessor r, boolean saveId, boolean useRelations) {
        try {
            saveData(r, saveId, true);
        } catch (JSONException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            return saveData(new RecordAccessor(new JSONObject()), false, false).json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
            return null;
        }
    }

}
