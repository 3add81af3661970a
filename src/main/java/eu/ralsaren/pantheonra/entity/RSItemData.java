/*
 * Maps rows of tRA_SetRSItemData, which tie a product id to a PLU number and a printer sync
 * status, and moves them between the database, bundles, cursors and JSON. Finders select by id,
 * uid, product or PLU through the inherited query helpers. loadData and saveData are the single
 * read and write paths. Reading printer_sync_status bypasses the accessor's getters and inspects
 * whichever storage the accessor holds. The class keeps its own private sync_status, which is set
 * to READY by save(), to SENT by saveJson, and written directly by markSent.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import app.syratra.CursorUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.ItemState;
import app.enums.DocumentStatus;

public class RSItemData extends Entity implements IJsonifiable {

	public static final String LOG = "RSItemData",
								UID = "rs_item_data_uid";

    public static final String  TABLE = "tRA_SetRSItemData",
                                ID = "rs_item_data_id";

	public String rsItemDataUid;
	public Long productId;
	public Integer plu;
    public ItemState printerSyncStatus;
    /**
     * Set by loadData and written by saveData; equals and hashCode ignore it.
     */
    private DocumentStatus sync_status;


	public RSItemData() {  }


	public static RSItemData get(long id) {

		return _get(TABLE, ID, RSItemData.class, id);
	}


	public static RSItemData queryByProduct(long originalProductId) {

		// Returns the first row for the product, with the id bound as a string.
		return _queryFirst(TABLE,
				ID,
				RSItemData.class,
				"SELECT * FROM " + TABLE + " WHERE product_id = ?",
				new String[] { String.valueOf(originalProductId) });
	}


    public static RSItemData queryByPlu(int plu) {

        // Returns the first row with this PLU, bound as a string.
        return _queryFirst(TABLE,
                ID,
                RSItemData.class,
                "SELECT * FROM " + TABLE + " WHERE plu = ?",
                new String[] { String.valueOf(plu) });
    }


    public static ArrayList<RSItemData> queryAll() {
        return _queryAll(TABLE,
                ID,
                RSItemData.class,
                "SELECT * FROM " + TABLE,
                null);
    }


    public static ArrayList<RSItemData> queryBySyncStatus(DocumentStatus syncStatus) {
        return _queryAll(TABLE,
                ID,
                RSItemData.class,
                "SELECT * FROM " + TABLE + " WHERE sync_status = ?",
                new String[] { FormatUtils.valueToString(syncStatus) });
    }


	private void loadData(RecordAccessor accessor, boolean withId, boolean withSyncStatus) throws AppException {
		if (withId) id = accessor.getLong(id, ID, false);
		rsItemDataUid = accessor.getString(rsItemDataUid, UID, false);
		productId = accessor.getLong(productId, "product_id", false);
        plu = accessor.getInteger(plu, "plu", false);
        // The printer sync status code is read from whichever source backs the accessor
        ItemState printerSyncStatus = this.printerSyncStatus;
        BaseBundle bundle = accessor.bundle;
        int sourceType = accessor.storageType;
        // The bundle source is used only when it holds the key. A bundle without the key fails
        // this test and matches no other branch, because sourceType is 1, so it reaches the final
        // else and clears the status.
        if (sourceType == 1 && bundle != null && bundle.containsKey("printer_sync_status")) {
            printerSyncStatus = ItemState.BY_CODE.get(bundle.getString("printer_sync_status"));
        } else if (sourceType == 3 && accessor.values != null) {
            printerSyncStatus = ItemState.BY_CODE.get(accessor.values.getAsString("printer_sync_status"));
        } else if (sourceType == 2 && accessor.cursor != null) {
            Cursor cursor = accessor.cursor;
            printerSyncStatus = ItemState.BY_CODE.get(cursor.getString(cursor.getColumnIndex("printer_sync_status")));
        } else if (sourceType == 4 && accessor.json != null) {
            JSONObject json = accessor.json;
            try {
                if (json.has("printer_sync_status")) {
                    if (!json.isNull("printer_sync_status")) {
                        printerSyncStatus = ItemState.BY_CODE.get(json.getString("printer_sync_status"));
                        if (printerSyncStatus == null)
                            throw new AppException(R.string.error_cloud_entity_load_enum_arg2, "printer_sync_status",
                                    json.getString("printer_sync_status"));
                    } else {
                        printerSyncStatus = null;
                    }
                }
            } catch (JSONException exc) {
                // JSON access failures are wrapped with the field name as the message argument.
                throw new AppException(R.string.error_cloud_entity_load_get_arg, exc, "printer_sync_status");
            }
            CursorUtils.checkValue("printer_sync_status", printerSyncStatus, true);
        } else {
            // Any other storage type, or a source object that is null, clears the status.
            printerSyncStatus = null;
        }
        // The field is updated only here, so an exception in the JSON branch leaves the previous
        // value in place.
        this.printerSyncStatus = printerSyncStatus;
        // Sync status is read for bundle and cursor loads but not for JSON loads.
        if (withSyncStatus) sync_status = DocumentStatus.fromCode(accessor.getString(null, "sync_status", false));
	}


	private RecordAccessor saveData(RecordAccessor accessor, boolean withId, boolean withSyncStatus) throws JSONException {
		if (withId) accessor.put(ID, id);
		accessor.put(UID, rsItemDataUid);
		accessor.put("product_id", productId);
		accessor.put("plu", plu);
		accessor.put("printer_sync_status", printerSyncStatus);
        if (withSyncStatus) accessor.put("sync_status", sync_status);
        return accessor;
	}

	@Override
	public void save() {
		save(DocumentStatus.READY);
	}


    public void save(DocumentStatus syncStatus) {
        // Serializes the fields without the id. A non-null status replaces any syncStatus key with
        // its code under sync_status; a null status leaves the values as they are.
        ContentValues values = new ContentValues();
        putContentValues(values, false);
		if (syncStatus != null) {
			values.remove("syncStatus");
			values.put("sync_status", syncStatus.code);
		}
        _save(TABLE, ID, values);
    }


    @Override
	public void delete() {
		_delete(TABLE, ID);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		// Equality covers uid, product id, PLU and printer sync status but not sync_status; the
		// enum is compared by identity.
		if (!super.equals(o)) return false;

		RSItemData that = (RSItemData) o;

		if (rsItemDataUid != null ? !rsItemDataUid.equals(that.rsItemDataUid) : that.rsItemDataUid != null)
			return false;
		if (productId != null ? !productId.equals(that.productId) : that.productId != null)
			return false;
		if (plu != null ? !plu.equals(that.plu) : that.plu != null)
			return false;
        return printerSyncStatus == that.printerSyncStatus;

    }

	@Override
	public int hashCode() {
		// Mixes the same four fields that equals compares, so equal objects hash alike.
		int result = super.hashCode();
		result = 31 * result + (rsItemDataUid != null ? rsItemDataUid.hashCode() : 0);
		result = 31 * result + (productId != null ? productId.hashCode() : 0);
		result = 31 * result + (plu != null ? plu.hashCode() : 0);
        result = 31 * result + (printerSyncStatus != null ? printerSyncStatus.hashCode() : 0);
        return result;
	}

	@Override
	public RSItemData get(String uid) {
		// Ignores this object's fields and returns the first row with the given uid.
		return _queryFirst(TABLE,
						ID,
						RSItemData.class,
						"SELECT * FROM " + TABLE + " WHERE rs_item_data_uid = ?",
						new String[] { uid });
	}

	@Override
	public void saveJson() {
		save(DocumentStatus.SENT);
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean withId) {
		try {
			// A load failure from a bundle or cursor is only logged under the LOG tag, which can
			// leave the object partly filled.
			loadData(new RecordAccessor(bundle), withId, true);
		}
		catch(AppException exc) {
			Log.d(LOG, exc.getMessage(), exc);
		}
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		RecordAccessor accessor = new RecordAccessor(cursor);
		try {
			loadData(accessor, true, true);
		}
		catch(AppException exc) {
			Log.d(LOG, exc.getMessage(), exc);
		}
	}

	@Override
	public void loadFromJson(JSONObject json) throws AppException {
		try {
			// JSON loads skip the id and sync status and rethrow failures wrapped with the
			// error_cloud_entity_load_arg message.
			loadData(new RecordAccessor(json), false, false);
		}
		catch(AppException exc) {
			throw new AppException(R.string.error_cloud_entity_load_arg, exc, exc.getMessage());
		}
	}

	@Override
	public void markSent() {
		// Builds values that hold only sync_status set to the literal S and saves them through
		// _save, without the other fields.
		ContentValues values = new ContentValues();
		values.put("sync_status", "S");
		_save(TABLE, ID, values);
	}

	@Override
	public void putToContainer(RecordAccessor accessor, boolean withId, boolean withSyncStatus) {
		try {
			// Passes true for sync status whatever the caller asks; a JSONException is only
			// logged.
			saveData(accessor, withId, true);
		}
		catch(JSONException exc) {
			Log.d(LOG, exc.getMessage(), exc);
		}
	}

	@Override
	public JSONObject putToJson() {
		try {
			// Returns null after a reported JSONException.
			return saveData(new RecordAccessor(new JSONObject()), false, false).json;
		} catch (JSONException exc) {
			ErrorReporter.report(exc, R.string.error_cloud_entity_save);
		}
		return null;
	}

}
