/*
 * Holds the per-product lines of an inventory document in a local table, each linked to its header
 * through inventory_id. inventoryItemsFromProducts scans the product catalogue in pages of 1000
 * and saves a WORK-status line for each product that qualifies, all in one transaction.
 * Persistence mirrors Inventory: loadData and saveData share one column list, and JSON omits the
 * id and status. Saving without an explicit status copies the parent inventory's current status,
 * so the parent row must exist before save() is called.
 */
package eu.ralsaren.pantheonra.entity;

import app.core.AppException;
import app.database.DbSession;
import app.enums.DocumentStatus;
import app.fiscal2.MoneyAmount;
import app.holder.ErrorReporter;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

/**
 * Each instance is one row of tRA_InventoryItem. The four MoneyAmount fields hold counted, stock
 * and difference quantities.
 */
public class InventoryItem extends SyncableEntity implements IJsonifiable {

    public final static String LOG = "InventoryItem";
    public final static String TABLE = "tRA_InventoryItem";
    public final static String ID = "inventory_item_id";
    public final static String UID = "inventory_item_uid";

    public String inventory_item_uid;
    public Long inventory_id;
    public Long product_id;
    public Long warehouse_item_id;
    public String product_name;
    public String measure_name;
    public MoneyAmount quantity;
    public MoneyAmount quantity_stock;
    public MoneyAmount surplus;
    public MoneyAmount deficit;

    /**
     * Only the identity and naming fields are filled; the quantity fields and warehouse_item_id
     * stay null. The product must have a non-null measure_id, and Measure.get must return a
     * measure for it, or the lookup throws.
     */
    private static InventoryItem convertToInventoryItem(Product product, long inventory_id) {
        InventoryItem item = new InventoryItem();
        item.inventory_item_uid = FormatUtils.randomUuid();
        item.inventory_id = inventory_id;
        item.product_id = product.id;
        item.product_name = product.name;
        item.measure_name = Measure.get(product.measure_id.longValue()).measure_ref;
        return item;
    }

    /**
     * Returns the saved items in catalogue order, and own_id becomes each item's inventory_id. If
     * an exception is thrown, the transaction ends without being marked successful, and the
     * exception propagates.
     */
    public static ArrayList<InventoryItem> inventoryItemsFromProducts(long own_id, Long warehouse_id) {
        ArrayList<InventoryItem> items = new ArrayList<InventoryItem>();

        // Paging example: with 2500 products, the queries run at offsets 0, 1000 and 2000 and
        // return 1000, 1000 and 500 rows. The query at 3000 returns none and ends the loop.
        long offset = 0; // Query base in batches of 1000
        final long limit = 1000;
        // The first page is read before the transaction opens. Later pages are read inside it.
        ArrayList<Product> product_batch = Product.queryLimit(limit, offset);

        DbSession.beginTransactionIf(true);
        try {
            while (product_batch.size() > 0) {
                // The offset advances before the page is processed, so the query at the end of the
                // loop fetches the next page.
                offset += limit;
                for (Product product : product_batch) {
                    // Products that are both tracked and active always get a line. Products that
                    // are not warehouse-tracked never do.
                    if (product.is_track_warehouse && product.is_active) {

                        InventoryItem item = convertToInventoryItem(product, own_id);
                        item.save(DocumentStatus.WORK);
                        items.add(item);
                    } else if (product.is_track_warehouse) {
                        final WarehouseItem warehouseItem = WarehouseItem.getWarehouseItem(warehouse_id, product.id);
                        if (warehouseItem != null && warehouseItem.quantity != null) {
                            InventoryItem item = convertToInventoryItem(product, own_id);
                            item.save(DocumentStatus.WORK);
                            items.add(item);
                        }
                    }
                }
                product_batch = Product.queryLimit(limit, offset);
            }
            DbSession.setTransactionSuccessfulIf(true);
        } finally {
            DbSession.endTransactionIf(true);
        }

        return items;
    }

    /**
     * Unlike the header, inventory_id is read with the same flag as the uid, because every item
     * must point at its inventory.
     */
    private void loadData(RecordAccessor ra, boolean includeId, boolean includeStatus) throws AppException {
        if (includeId)
            this.id = ra.getLong(this.id, "inventory_item_id", false);
        this.inventory_item_uid = ra.getString(this.inventory_item_uid, "inventory_item_uid", false);
        this.inventory_id = ra.getLong(this.inventory_id, "inventory_id", false);
        this.product_id = ra.getLong(this.product_id, "product_id", true);
        this.warehouse_item_id = ra.getLong(this.warehouse_item_id, "warehouse_item_id", true);
        this.product_name = ra.getString(this.product_name, "product_name", true);
        this.measure_name = ra.getString(this.measure_name, "measure_name", true);
        this.quantity_stock = ra.getDecimal(this.quantity_stock, "quantity_stock", true);
        this.quantity = ra.getDecimal(this.quantity, "quantity", true);
        this.surplus = ra.getDecimal(this.surplus, "surplus", true);
        this.deficit = ra.getDecimal(this.deficit, "deficit", true);
        if (includeStatus)
            this.sync_status = DocumentStatus.fromCode(ra.getString(null, "sync_status", false));
    }

    /**
     * Matches rows whose stored sync_status equals the converted status, across all inventories.
     */
    public static ArrayList<InventoryItem> queryBySyncStatus(DocumentStatus status) {
        final String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        String[] args = new String[]{
                FormatUtils.valueToString(status)
        };
        return _queryAll(TABLE, ID, InventoryItem.class, sql, args);
    }

    public static InventoryItem get(long _id) {
        return _get(TABLE, ID, InventoryItem.class, _id);
    }

    /**
     * Looks up by uid, not by row id, and yields the first matching row.
     */
    @Override
    public InventoryItem get(String _uid) {
        final String sql = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        String[] args = new String[]{_uid};
        return _queryFirst(TABLE, ID, InventoryItem.class, sql, args);
    }

    /**
     * The id is a long, so the concatenated text is only digits with an optional sign. Rows come
     * back in no specified order.
     */
    public static ArrayList<InventoryItem> queryInventoryItemsForInventory(long inventory_id) {

        String id = String.valueOf(inventory_id);
        final String sql = "SELECT * FROM " + TABLE + " WHERE inventory_id = " + id;
        return _queryAll(TABLE, ID, InventoryItem.class, sql, null);
    }

    /**
     * Writes the same keys that loadData reads, with the id and status optional, so the two stay
     * symmetric.
     */
    private RecordAccessor saveData(RecordAccessor ra, boolean includeId, boolean includeStatus) throws JSONException {
        if (includeId)
            ra.put("inventory_item_id", this.id);
        ra.put("inventory_item_uid", this.inventory_item_uid);
        ra.put("inventory_id", this.inventory_id);
        ra.put("product_id", this.product_id);
        ra.put("warehouse_item_id", this.warehouse_item_id);
        ra.put("product_name", this.product_name);
        ra.put("measure_name", this.measure_name);
        ra.put("quantity_stock", this.quantity_stock);
        ra.put("quantity", this.quantity);
        ra.put("surplus", this.surplus);
        ra.put("deficit", this.deficit);
        if (includeStatus)
            ra.put("sync_status", this.sync_status);
        return ra;
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * A JSONException is only logged, so the container may end up partly filled.
     */
    @Override
    public void putToContainer(RecordAccessor ra, boolean includeStatus, boolean markPrinted) {
        try {
            saveData(ra, includeStatus, true);
        } catch (JSONException ex) {
            Log.d(LOG, ex.getMessage(), ex);
        }
    }

    /**
     * Reads the id and status from the row. Load errors are logged, and the fields assigned before
     * the error keep their values.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        RecordAccessor ra = new RecordAccessor(cursor);
        try {
            this.loadData(ra, true, true);
        } catch (AppException ex) {
            Log.d(LOG, ex.getMessage(), ex);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean saveStatus) {
        try {
            RecordAccessor ra = new RecordAccessor(bundle);
            this.loadData(ra, saveStatus, true);
        } catch (AppException ex) {
            Log.d(LOG, ex.getMessage(), ex);
        }
    }

    /**
     * Failures are rethrown with the cloud-load message, keeping the original exception as the
     * cause.
     */
    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        try {
            RecordAccessor ra = new RecordAccessor(json);
            this.loadData(ra, false, false);
        } catch (AppException ex) {
            throw new AppException(R.string.error_cloud_entity_load_arg, ex, ex.getMessage());
        }
    }

    /**
     * On failure the error is reported and null is returned instead of a JSON object.
     */
    @Override
    public JSONObject putToJson() {
        try {
            RecordAccessor ra = new RecordAccessor(new JSONObject());
            return saveData(ra, false, false).json;
        } catch (JSONException ex) {
            ErrorReporter.reportError(ex, R.string.error_cloud_entity_save);
            return null;
        }
    }

    /**
     * Copies the parent's status, so an item of a READY inventory is saved as READY. It throws if
     * inventory_id is null or no inventory has that id.
     */
    @Override
    public void save() {
        Inventory inventory = Inventory.get(this.inventory_id.longValue());
        save(inventory.sync_status);
    }

    /**
     * Items received as JSON are stored as already synced.
     */
    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    /**
     * When forceStatus is non-null, its code overwrites any sync_status that putContentValues
     * wrote. When it is null, the values are saved as produced.
     */
    public void save(DocumentStatus forceStatus) {
        ContentValues values = new ContentValues();
        this.putContentValues(values, false);

        if (forceStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", forceStatus.code);
        }
        _save(TABLE, ID, values);
    }

    /*
     * Equals and Hash Code
     */

    @Override
    public boolean equals(Object o) {
        // Compares the superclass state and every column field null-safely.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InventoryItem that = (InventoryItem) o;

        if (inventory_item_uid != null ? !inventory_item_uid.equals(that.inventory_item_uid) : that.inventory_item_uid != null)
            return false;
        if (inventory_id != null ? !inventory_id.equals(that.inventory_id) : that.inventory_id != null)
            return false;
        if (product_id != null ? !product_id.equals(that.product_id) : that.product_id != null)
            return false;
        if (warehouse_item_id != null ? !warehouse_item_id.equals(that.warehouse_item_id) : that.warehouse_item_id != null)
            return false;
        if (product_name != null ? !product_name.equals(that.product_name) : that.product_name != null)
            return false;
        if (measure_name != null ? !measure_name.equals(that.measure_name) : that.measure_name != null)
            return false;
        if (quantity_stock != null ? !quantity_stock.equals(that.quantity_stock) : that.quantity_stock != null)
            return false;
        if (quantity != null ? !quantity.equals(that.quantity) : that.quantity != null)
            return false;
        if (surplus != null ? !surplus.equals(that.surplus) : that.surplus != null)
            return false;
        return deficit != null ? deficit.equals(that.deficit) : that.deficit == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, so equal items hash alike.
        int result = super.hashCode();
        result = 31 * result + (inventory_item_uid != null ? inventory_item_uid.hashCode() : 0);
        result = 31 * result + (inventory_id != null ? inventory_id.hashCode() : 0);
        result = 31 * result + (product_id != null ? product_id.hashCode() : 0);
        result = 31 * result + (warehouse_item_id != null ? warehouse_item_id.hashCode() : 0);
        result = 31 * result + (product_name != null ? product_name.hashCode() : 0);
        result = 31 * result + (measure_name != null ? measure_name.hashCode() : 0);
        result = 31 * result + (quantity_stock != null ? quantity_stock.hashCode() : 0);
        result = 31 * result + (quantity != null ? quantity.hashCode() : 0);
        result = 31 * result + (surplus != null ? surplus.hashCode() : 0);
        result = 31 * result + (deficit != null ? deficit.hashCode() : 0);
        return result;
    }
}
