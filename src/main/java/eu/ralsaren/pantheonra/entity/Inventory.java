/*
 * Keeps inventory-count documents in the local table and converts them to and from database rows,
 * bundles and JSON for syncing. createNewInventory builds a new document, fills it with one
 * InventoryItem per qualifying product and saves it. Loading and saving go through the private
 * loadData and saveData pair, which read and write the same set of columns. save() picks the sync
 * status from the confirm date and the current status. The item list is cached in the items field,
 * and deleteCascade uses that cache when it removes the items before the header.
 */
package eu.ralsaren.pantheonra.entity;

import app.core.AppException;
import app.config.FiscalConfig;
import app.database.DbSession;
import app.enums.DocumentStatus;
import app.holder.ErrorReporter;
import app.print.PrinterSession;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

/**
 * Each instance is one header row of tRA_Inventory, keyed by inventory_id. Its id and sync_status
 * come from SyncableEntity.
 */
public class Inventory extends SyncableEntity implements IJsonifiable {

    public final static String LOG = "Inventory";
    public final static String ID = "inventory_id";
    public final static String UID = "inventory_uid";
    public final static String TABLE = "tRA_Inventory";

    public String inventory_uid;
    public String inventory_ref;
    public Long inventory_number;
    public Date inventory_date_start;
    public Date inventory_date_confirm;
    public Long device_id;
    public Long user_id;
    public String user_name;
    public Long warehouse_id;

    /**
     * Cached item list: set by createNewInventory or lazily by getInventoryItems, and never
     * written by save or the load methods.
     */
    private ArrayList<InventoryItem> items;

    /**
     * Steps run in a fixed order: the header fields are filled first, then the id is obtained,
     * then the items are built and saved, and the header is committed last.
     */
    public static Inventory createNewInventory() {
        Inventory inventory = new Inventory();
        inventory.inventory_uid = FormatUtils.randomUuid();
        inventory.inventory_date_start = new Date();
        inventory.device_id = FiscalConfig.getPosDevice().id;
        inventory.user_name = PrinterSession.getOrLoadUser().display_name;
        inventory.user_id = PrinterSession.getOrLoadUser().id;
        inventory.warehouse_id = Partner.getMainWarehouseId();
        // The id must exist before the items are built, because each item stores it as its
        // inventory_id.
        inventory.id = inventory.getOrMakeId();
        inventory.items = InventoryItem.inventoryItemsFromProducts(inventory.id, inventory.warehouse_id);
        inventory.saveAndCommit();

        return inventory;
    }

    /**
     * Both flags let callers skip the id and sync_status columns. JSON loading skips both, while
     * cursor loading reads both. An AppException from any getter stops the load, and fields
     * already assigned keep their new values.
     */
    private void loadData(RecordAccessor ra, boolean includeId, boolean includeStatus) throws AppException {
        if (includeId)
            this.id = ra.getLong(this.id, "inventory_id", false);
        this.inventory_uid = ra.getString(this.inventory_uid, "inventory_uid", false);
        this.inventory_ref = ra.getString(this.inventory_ref, "inventory_ref", true);
        this.inventory_number = ra.getLong(this.inventory_number, "inventory_number", true);
        this.inventory_date_start = ra.getDate(this.inventory_date_start, "inventory_date_start", true);
        this.inventory_date_confirm = ra.getDate(this.inventory_date_confirm, "inventory_date_confirm", true);
        this.device_id = ra.getLong(this.device_id, "device_id", true);
        this.user_id = ra.getLong(this.user_id, "user_id", true);
        this.user_name = ra.getString(this.user_name, "user_name", true);
        this.warehouse_id = ra.getLong(this.warehouse_id, "warehouse_id", true);
        // The stored status code is mapped back to a DocumentStatus through fromCode.
        if (includeStatus)
            this.sync_status = DocumentStatus.fromCode(ra.getString(null, "sync_status", false));
    }

    /**
     * Returns every inventory with the newest id first.
     */
    public static ArrayList<Inventory> query() {
        final String sql = "SELECT * FROM " + TABLE + " ORDER BY " + ID + " desc ";
        return _queryAll(TABLE, ID, Inventory.class, sql, null);
    }

    /**
     * Each non-null argument adds one condition, and all null arguments give an unfiltered list.
     * For example, dateFrom set, dateTo null and confirmed true give "WHERE inventory_date_start >
     * ? AND inventory_date_confirm IS NOT NULL", with one bound argument. Both date bounds are
     * exclusive.
     */
    public static ArrayList<Inventory> queryByDateAndConfirmed(Date dateFrom, Date dateTo, Boolean confirmed) {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();

        sb.append("SELECT * FROM ").append(TABLE);

        if (dateFrom != null || dateTo != null || confirmed != null)
            sb.append(" WHERE ");
        if (dateFrom != null) {
            sb.append(" inventory_date_start > ? ");
            args.add(FormatUtils.formatSqlDateTime(dateFrom));
        }
        if (dateTo != null) {
            if (args.size() > 0)
                sb.append(" AND ");
            sb.append(" inventory_date_start < ? ");
            args.add(FormatUtils.formatSqlDateTime(dateTo));
        }
        if (confirmed != null) {
            // Testing args works here because each date condition adds exactly one argument, so a
            // non-empty list means a condition is already written.
            if (args.size() > 0)
                sb.append(" AND ");

            if (confirmed)
                sb.append(" inventory_date_confirm IS NOT NULL ");
            else
                sb.append(" inventory_date_confirm IS NULL ");
        }
        sb.append(" ORDER BY ").append(ID).append(" desc ");

        // With no date filters the argument array stays null, because the confirmed condition
        // binds no value.
        String[] qargs = null;
        if (args.size() > 0) {
            qargs = new String[args.size()];
            args.toArray(qargs);
        }
        return _queryAll(TABLE, ID, Inventory.class, sb.toString(), qargs);
    }

    /**
     * Matches rows whose stored sync_status equals the status converted by
     * FormatUtils.valueToString.
     */
    public static ArrayList<Inventory> queryBySyncStatus(DocumentStatus status) {
        final String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        String[] args = new String[]{
                FormatUtils.valueToString(status)
        };
        return _queryAll(TABLE, ID, Inventory.class, sql, args);
    }

    public static Inventory get(long _id) {
        return _get(TABLE, ID, Inventory.class, _id);
    }

    /**
     * Looks up by uid rather than by row id, and yields the first matching row.
     */
    @Override
    public Inventory get(String _uid) {
        final String sql = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        String[] args = new String[]{_uid};
        return _queryFirst(TABLE, ID, Inventory.class, sql, args);
    }

    /**
     * Mirror of loadData: it writes the same columns under the same keys, so a record saved here
     * can be read back by loadData with matching flags.
     */
    private RecordAccessor saveData(RecordAccessor ra, boolean includeId, boolean includeStatus) throws JSONException {
        if (includeId)
            ra.put("inventory_id", this.id);
        ra.put("inventory_uid", this.inventory_uid);
        ra.put("inventory_ref", this.inventory_ref);
        ra.put("inventory_number", this.inventory_number);
        ra.put("inventory_date_start", this.inventory_date_start);
        ra.put("inventory_date_confirm", this.inventory_date_confirm);
        ra.put("device_id", this.device_id);
        ra.put("user_id", this.user_id);
        ra.put("user_name", this.user_name);
        ra.put("warehouse_id", this.warehouse_id);
        if (includeStatus)
            ra.put("sync_status", this.sync_status);
        return ra;
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * Without an id, no items can be linked, so only the header is removed, committed when commit
     * is true. With an id, getInventoryItems supplies the items, either the cached list or a fresh
     * query.
     */
    public void deleteCascade(final boolean commit) {
        if (this.id == null && commit) {
            this.deleteAndCommit();
            return;
        }
        if (this.id == null) {
            this.delete();
            return;
        }
        // The transaction is opened only when commit is true. Otherwise the caller's transaction,
        // if any, covers the deletes.
        DbSession.beginTransactionIf(commit);
        try {
            ArrayList<InventoryItem> items = this.getInventoryItems();
            for (InventoryItem item : items)
                item.delete();
            this.delete();
            // Success is marked only after every item and the header have been deleted. If an
            // exception is thrown, the finally block ends the transaction without it.
            DbSession.setTransactionSuccessfulIf(commit);
        } finally {
            DbSession.endTransactionIf(commit);
        }
    }

    @Override
    public void putToContainer(RecordAccessor ra, boolean includeStatus, boolean markPrinted) {
        try {
            saveData(ra, includeStatus, true);
        } catch (JSONException ex) {
            Log.d(LOG, ex.getMessage(), ex);
        }
    }

    /**
     * Cursor rows carry both the id and the status, so both are read. Load errors are logged and
     * swallowed.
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
     * The JSON form carries neither the id nor the status. Failures are rethrown with the
     * cloud-load message and the original cause attached.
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
     * Writes without the id and the status, matching loadFromJson. On a JSONException the error is
     * reported and null is returned, so callers must handle null.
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
     * An unconfirmed document is saved as WORK, and a confirmed one (confirm date set) as READY. A
     * document already SENT keeps SENT, so a local save never moves it back to WORK or READY.
     */
    @Override
    public void save() {
        if (this.sync_status != DocumentStatus.SENT && inventory_date_confirm == null)
            save(DocumentStatus.WORK);
        else if (this.sync_status != DocumentStatus.SENT) {
            save(DocumentStatus.READY);
        } else
            save(this.sync_status);
    }

    /**
     * Records that arrive through JSON are treated as already synced and stored as SENT.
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
     * ContentValues.put replaces any sync_status entry that putContentValues added, so a non-null
     * forceStatus always wins. With null, the values go to _save unchanged.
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

    /**
     * Returns the cached field as is, which is null for an inventory loaded from the database
     * until getInventoryItems has run.
     */
    public ArrayList<InventoryItem> getItems() {
        return this.items;
    }

    /**
     * Loads the items once and caches them. Items added to the table later are not seen through
     * this instance.
     */
    public ArrayList<InventoryItem> getInventoryItems() {
        if (this.items == null)
            this.items = InventoryItem.queryInventoryItemsForInventory(this.id);
        return this.items;
    }

    public void showStockQuantity() {

    }

    /**
     * Compares the superclass state and all nine column fields null-safely. The items list takes
     * no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Inventory inventory = (Inventory) o;

        if (inventory_uid != null ? !inventory_uid.equals(inventory.inventory_uid) : inventory.inventory_uid != null)
            return false;
        if (inventory_ref != null ? !inventory_ref.equals(inventory.inventory_ref) : inventory.inventory_ref != null)
            return false;
        if (inventory_number != null ? !inventory_number.equals(inventory.inventory_number) : inventory.inventory_number != null)
            return false;
        if (inventory_date_start != null ? !inventory_date_start.equals(inventory.inventory_date_start) : inventory.inventory_date_start != null)
            return false;
        if (inventory_date_confirm != null ? !inventory_date_confirm.equals(inventory.inventory_date_confirm) : inventory.inventory_date_confirm != null)
            return false;
        if (device_id != null ? !device_id.equals(inventory.device_id) : inventory.device_id != null)
            return false;
        if (user_id != null ? !user_id.equals(inventory.user_id) : inventory.user_id != null)
            return false;
        if (warehouse_id != null ? !warehouse_id.equals(inventory.warehouse_id) : inventory.warehouse_id != null)
            return false;
        return user_name != null ? user_name.equals(inventory.user_name) : inventory.user_name == null;
    }

    /**
     * Uses the same fields as equals in a 31-multiplier chain, so equal objects always get equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (inventory_uid != null ? inventory_uid.hashCode() : 0);
        result = 31 * result + (inventory_ref != null ? inventory_ref.hashCode() : 0);
        result = 31 * result + (inventory_number != null ? inventory_number.hashCode() : 0);
        result = 31 * result + (inventory_date_start != null ? inventory_date_start.hashCode() : 0);
        result = 31 * result + (inventory_date_confirm != null ? inventory_date_confirm.hashCode() : 0);
        result = 31 * result + (device_id != null ? device_id.hashCode() : 0);
        result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
        result = 31 * result + (warehouse_id != null ? warehouse_id.hashCode() : 0);
        result = 31 * result + (user_name != null ? user_name.hashCode() : 0);
        return result;
    }
}
