/*
 * Maps item-type rows between an SQLite table, JSON, cursors and bundles, using the SyncableEntity
 * base helpers, with loadData and saveData as the single readers and writers of its columns. The
 * single-letter acType code determines how items of that type behave: as a service, as
 * warehouse-tracked, or as composite or dynamic. Plain saves mark the row READY, and rows taken
 * from JSON are saved as SENT.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.util.RecordAccessor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

public class ItemType extends SyncableEntity implements IJsonifiable {
    public static final String LOG = "ItemType";

    public static final String TABLE = "tRA_SetItemType";
    public static final String ID = "setItemType_id";
    public static final String UID = "setItemType_uid";

    public String setItemType_uid;

    public String acSetOfItem;
    public String acType;
    public String acName;

    public static Long getIdFromCode(String code) {
        // Looks up the id of the row whose code matches, with '/' passed as the separator argument
        // to the helper.
        return QueryHelpers.findIdByCode(TABLE, ID, code, '/');
    }

    /**
     * withId is false for JSON input, so the local primary key is only read from cursors and
     * bundles.
     */
    private void loadData(RecordAccessor ra, boolean withId, boolean withSyncStatus) throws AppException {
        if (withId) {
            id = ra.getLong(id, ID, false);
        }

        setItemType_uid = ra.getString(setItemType_uid, UID, false);
        acSetOfItem = ra.getString(acSetOfItem, "acSetOfItem", false);
        acType = ra.getString(acType, "acType", false);
        acName = ra.getString(acName, "acName", false);

        if (withSyncStatus) {
            sync_status = DocumentStatus.fromCode(ra.getString(null, "sync_status", false));
        }
    }

    private RecordAccessor saveData(RecordAccessor ra, boolean withId, boolean witSyncStatus) throws JSONException {
        if (withId) {
            ra.put(ID, id);
        }

        ra.put(UID, setItemType_uid);
        ra.put("acSetOfItem", acSetOfItem);
        ra.put("acType", acType);
        ra.put("acName", acName);

        if (witSyncStatus) {
            ra.put("sync_status", sync_status);
        }

        return ra;
    }

    @Override
    public void save() {
        save(DocumentStatus.READY);
    }

    /**
     * The status is written only to the stored row; this object's sync_status field keeps its
     * previous value.
     */
    public void save(DocumentStatus sync_status) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);

        // Replaces any syncStatus key that putContentValues may have written with the status code
        // under the sync_status column.
        if (sync_status != null) {
            values.remove("syncStatus");
            values.put("sync_status", sync_status.code);
        }

        _save(TABLE, ID, values);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void saveJson() {
        // Types received as JSON are stored as SENT, so they are not queued for sending again.
        save(DocumentStatus.SENT);
    }

    @Override
    public void putToContainer(RecordAccessor ra, boolean withId, boolean witSyncStatus) {
        try {
            saveData(ra, withId, true);
        } catch (JSONException e) {
            Log.d("ItemType", e.getMessage(), e);
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            // The JSON omits the local id and sync status; on failure the error is reported and
            // null is returned.
            return saveData(new RecordAccessor(new JSONObject()), false, false).json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
            return null;
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        try {
            loadData(new RecordAccessor(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void loadFromBundle(Bundle b, boolean withId) {
        try {
            loadData(new RecordAccessor(b), withId, true);
        } catch (AppException e) {
            Log.d("ItemType", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        final RecordAccessor ra = new RecordAccessor(c);

        try {
            // Failures are logged and swallowed, which can leave some fields unset.
            loadData(ra, true, true);
        } catch (AppException e) {
            Log.d("ItemType", e.getMessage(), e);
        }
    }

    public static ArrayList<ItemType> query() {
        // Results are sorted by acSetOfItem.
        return _queryAll(TABLE, ID, ItemType.class, "SELECT * FROM " + TABLE + " ORDER BY acSetOfItem", null);
    }

    public static ItemType get(long id) {
        return _get(TABLE, ID, ItemType.class, id);
    }

    @Override
    public ItemType get(String uid) {
        return _getByUid(TABLE, ID, UID, ItemType.class, uid);
    }

    /**
     * All four type checks require acType to be non-null; the comparison ignores case, so "s" also
     * counts as a service.
     */
    public boolean isService() {
        return acType.equalsIgnoreCase("S");
    }

    public boolean isTrackWarehouse() {
        // Type B is always tracked; type P is tracked unless acName is exactly "Polizdelek" (a
        // case-sensitive match, and acName must be non-null for P). For example, "P" with
        // "Polizdelek" is not tracked but is still composite through isDynamic.
        return (acType.equalsIgnoreCase("B") || (acType.equalsIgnoreCase("P") && !acName.equals("Polizdelek")));
    }

    public boolean isComposite() {
        // G, H and the dynamic type P count as composite.
        return (acType.equalsIgnoreCase("G") || acType.equalsIgnoreCase("H") || isDynamic());
    }

    public boolean isDynamic() {
        return acType.equalsIgnoreCase("P");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        ItemType itemType = (ItemType) o;

        if (setItemType_uid != null ? !setItemType_uid.equals(itemType.setItemType_uid) : itemType.setItemType_uid != null) {
            return false;
        }

        if (acSetOfItem != null ? !acSetOfItem.equals(itemType.acSetOfItem) : itemType.acSetOfItem != null) {
            return false;
        }

        if (acType != null ? !acType.equals(itemType.acType) : itemType.acType != null) {
            return false;
        }

        return acName != null ? acName.equals(itemType.acName) : itemType.acName == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, folded in with the usual multiplier of 31.
        int result = super.hashCode();

        result = 31 * result + (setItemType_uid != null ? setItemType_uid.hashCode() : 0);
        result = 31 * result + (acSetOfItem != null ? acSetOfItem.hashCode() : 0);
        result = 31 * result + (acType != null ? acType.hashCode() : 0);
        result = 31 * result + (acName != null ? acName.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // Shows the type's name and may return null when acName is unset.
        return acName;
    }
}
