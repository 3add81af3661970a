/*
 * Maps one stock record (warehouse, product, quantity, uid and sync status) to and from database
 * rows, Bundles and JSON. Every load path goes through the private loadData and every write path
 * through the private saveData, so the column names used in one must match the other. Static
 * helpers find records by warehouse and product, by uid, by primary key or by sync status. save
 * stores a row with an explicit sync status: READY for a plain save, and SENT when the record came
 * in through saveJson.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.core.AppException;

import eu.ralsaren.pantheonra.monitor.Log;

import app.fiscal2.MoneyAmount;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

/**
 * Warehouse stock amount, stored in table tRA_Stock.
 * <p/>
 * Columns: warehouse_item_id, warehouse_item_uid, warehouse_id, product_id, quantity
 */
public class WarehouseItem extends SyncableEntity implements IJsonifiable {

    public static final String TABLE = "tRA_Stock";
    public static final String ID = "warehouse_item_id";
    public static final String UID = "warehouse_item_uid";

    public String warehouse_item_uid;
    public Long warehouse_id;
    public Long product_id;
    public MoneyAmount quantity;

    /**
     * A null warehouseId returns null without running a query. productId is a primitive, so both
     * arguments are always bound; if several rows share the pair, only the first row _queryFirst
     * yields is returned.
     */
    public static WarehouseItem getWarehouseItem(Long warehouseId, final long productId) {
        if (warehouseId == null) {
            return null;
        }
        String query = "SELECT * FROM " + TABLE +
                " WHERE warehouse_id = ? AND product_id = ?";
        String[] args = {Long.toString(warehouseId), Long.toString(productId)};

        return Entity._queryFirst(TABLE, ID, WarehouseItem.class, query, args);
    }

    public WarehouseItem() {
    }

    /**
     * Each getter receives the field's current value along with the column name. With loadId false
     * the existing id is kept, which loadFromJson relies on because putToJson never writes the id.
     */
    private void loadData(RecordAccessor container, boolean loadId, boolean loadSyncStatus) throws AppException {
        if (loadId) {
            this.id = container.getLong(this.id, ID, false);
        }
        this.warehouse_item_uid = container.getString(this.warehouse_item_uid, UID, false);
        this.warehouse_id = container.getLong(this.warehouse_id, "warehouse_id", false);
        this.product_id = container.getLong(this.product_id, "product_id", false);
        this.quantity = container.getDecimal(this.quantity, "quantity", false);
        if (loadSyncStatus) {
            sync_status = container.getSyncStatus();
        }
    }

    public static ArrayList<WarehouseItem> query() {
        String query = "SELECT * FROM " + WarehouseItem.TABLE;
        return Entity._queryAll(TABLE, ID, WarehouseItem.class, query, null);
    }

    /**
     * The status goes through FormatUtils.valueToString so the bound argument has the same textual
     * form the sync_status column is compared against.
     */
    public static ArrayList<WarehouseItem> queryBySyncStatus(DocumentStatus status) {
        String query = "SELECT * FROM " + WarehouseItem.TABLE + " WHERE sync_status = ?";
        String[] args = {FormatUtils.valueToString(status)};

        return Entity._queryAll(TABLE, ID, WarehouseItem.class, query, args);
    }

    /**
     * Writes the same column names loadData reads, so a container filled here loads back into an
     * equal object. It returns the container it was given so putToJson can read its json
     * afterwards.
     */
    private RecordAccessor saveData(RecordAccessor container, boolean saveId, boolean saveSyncStatus) throws JSONException {

        if (saveId) {
            container.put(ID, this.id);
        }
        container.put(UID, this.warehouse_item_uid);
        container.put("warehouse_id", this.warehouse_id);
        container.put("product_id", this.product_id);
        container.put("quantity", this.quantity);

        if (saveSyncStatus) {
            container.put("sync_status", this.sync_status);
        }

        return container;
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * Compares product, quantity, warehouse and uid after super.equals; hashCode mixes the same
     * four fields over super.hashCode, so equal objects hash equally.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof WarehouseItem))
            return false;
        WarehouseItem other = (WarehouseItem) obj;
        if (this.product_id == null) {
            if (other.product_id != null)
                return false;
        } else if (!this.product_id.equals(other.product_id))
            return false;
        if (this.quantity == null) {
            if (other.quantity != null)
                return false;
        } else if (!this.quantity.equals(other.quantity))
            return false;
        if (this.warehouse_id == null) {
            if (other.warehouse_id != null)
                return false;
        } else if (!this.warehouse_id.equals(other.warehouse_id))
            return false;
        if (this.warehouse_item_uid == null) {
            if (other.warehouse_item_uid != null)
                return false;
        } else if (!this.warehouse_item_uid.equals(other.warehouse_item_uid))
            return false;
        return true;
    }

    @Override
    public WarehouseItem get(String uid) {
        String query = "SELECT * FROM " + WarehouseItem.TABLE
                + " WHERE warehouse_item_uid = ?";
        String[] args = {uid};
        return Entity._queryFirst(TABLE, ID, WarehouseItem.class, query, args);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (this.product_id == null ? 0 : this.product_id.hashCode());
        result = prime * result + (this.quantity == null ? 0 : this.quantity.hashCode());
        result = prime * result + (this.warehouse_id == null ? 0 : this.warehouse_id.hashCode());
        result = prime * result + (this.warehouse_item_uid == null ? 0 : this.warehouse_item_uid.hashCode());
        return result;
    }

    /**
     * Sync status is always read here. A failure is logged and swallowed, and fields assigned
     * before the failing column keep their new values.
     */
    @Override
    public void loadFromBundle(Bundle container, boolean loadId) {
        try {
            loadData(new RecordAccessor(container), loadId, true);
        } catch (AppException e) {
            Log.errorWithException("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        final RecordAccessor container = new RecordAccessor(cursor);
        try {
            loadData(container, true, true);
        } catch (AppException e) {
            Log.errorWithException("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * Unlike the Bundle and cursor loads, a failure here is rethrown as an AppException with the
     * cloud-load message, so the caller sees it.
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
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void putToContainer(RecordAccessor container, boolean saveId, boolean saveSyncStatus) {
        try {
            // A JSONException is only logged, so the container can be left partly filled.
            saveData(container, saveId, true);
        } catch (JSONException e) {
            Log.errorWithException("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            final JSONObject json = new JSONObject();
            RecordAccessor container = new RecordAccessor(json);
            container = saveData(container, false, false);
            return container.json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
        }
        return null;
    }

    @Override
    public void save() {
        // READY versus the SENT written by saveJson lets queryBySyncStatus separate locally saved
        // rows from those stored through saveJson.
        save(DocumentStatus.READY);
    }

    /**
     * The row values come from putContentValues; a non-null status then overwrites sync_status
     * with status.code, e.g. save(SENT) stores SENT's code. A null status keeps whatever
     * putContentValues put there.
     */
    public void save(DocumentStatus status) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (status != null) {
            values.remove("syncStatus");
            DecimalFormat defaultFormat = FormatUtils.moneyFormat;
            values.put("sync_status", status.code);
        }

        _save(TABLE, ID, values);
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    @Override
    public String toString() {
        // Product id and quantity joined by a colon; a null field prints as "null".
        return product_id + ":" + quantity;
    }

    /**
     * Static lookup by primary key, separate from the instance lookup by uid.
     */
    public static WarehouseItem get(long id) {
        return Entity._get(TABLE, ID, WarehouseItem.class, id);
    }

}
