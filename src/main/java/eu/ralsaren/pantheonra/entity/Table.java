/*
 * Persists a named table with a user id and links it to invoices through the tRA_TableInvoice join
 * table. Field mapping lives in loadData and saveData, which the cursor, bundle and container
 * paths reach through a RecordAccessor. The related-invoice queries join tRA_Move to that table on
 * invoice_id, and saveRelation adds rows to it. deleteCascadeAndCommit removes table items,
 * invoice links and the table row inside one transaction.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.core.AppException;
import app.database.DbSession;
import app.util.RecordAccessor;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;

public class Table extends Entity {
    public static final String TABLE = "tRA_Table";
    public static final String TABLE_REFERENCE_INVOICE = "tRA_TableInvoice";
    public static final String UID = "table_uid";
    public static final String ID = "table_id";

    public String table_uid;
    public String table_name;
    public Long user_id;

    public static final String LOG = "TableEntity";

    /**
     * loadId is false when loadFromBundle gets a partial entity, so the existing id is left as it
     * is.
     */
    private void loadData(RecordAccessor r, boolean loadId) throws AppException {
        if (loadId) {
            this.id = r.getLong(this.id, ID, false);
        }
        this.table_uid = r.getString(this.table_uid, UID, false);
        this.table_name = r.getString(this.table_name, "table_name", false);
        this.user_id = r.getLong(this.user_id, "user_id", false);
    }

    private RecordAccessor saveData(RecordAccessor r, boolean saveId) throws JSONException {
        if (saveId) {
            r.put(ID, this.id);
        }
        r.put(UID, this.table_uid);
        r.put("table_name", this.table_name);
        r.put("user_id", this.user_id);
        return r;
    }

    /**
     * Rows come ordered by is_paid ascending, then by invoice_id descending, so within each
     * is_paid value the higher invoice ids come first.
     */
    public ArrayList<Invoice> getRelatedInvoices() {
        final String SQL = "SELECT i.* FROM "
                + "tRA_Move" + " i INNER JOIN "
                + TABLE_REFERENCE_INVOICE + " ti ON i.invoice_id = ti.invoice_id "
                + "WHERE ti.table_id = ? "
                + "ORDER BY i.is_paid ASC, i.invoice_id DESC";
        return _queryAll("tRA_Move", "invoice_id", Invoice.class, SQL, new String[]{String.valueOf(this.id)});
    }

    /**
     * This keeps only rows whose is_paid is the literal "N". Unlike getRelatedInvoices, it sets no
     * order on the result.
     */
    public ArrayList<Invoice> getRelatedInvoicesNotPayed() {
        final String SQL = "SELECT i.* FROM "
                + "tRA_Move" + " i INNER JOIN "
                + TABLE_REFERENCE_INVOICE + " ti ON i.invoice_id = ti.invoice_id "
                + "WHERE ti.table_id = ? AND i.is_paid = ?";
        return _queryAll("tRA_Move", "invoice_id", Invoice.class, SQL, new String[]{String.valueOf(this.id),"N"});
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * All three deletions share one transaction: the table items first, then the links in
     * tRA_TableInvoice, then the table row. If any step throws, setTransactionSuccessful2 is
     * skipped, and endTransaction still runs in finally.
     */
    public void deleteCascadeAndCommit() {
        DbSession.beginTransaction2();
        try {
            ArrayList<TableItem> tableItems = TableItem.queryByTable(this.id);
            for (TableItem tableItem : tableItems) {
                tableItem.delete();
            }

            _deleteAllRelations(TABLE_REFERENCE_INVOICE, ID);
            delete();
            DbSession.setTransactionSuccessful2();
        } finally {
            DbSession.endTransaction();
        }
    }

    public static ArrayList<Table> queryAll() {
        ArrayList<Table> tables = _queryAll(TABLE, ID, Table.class, "SELECT * FROM " + TABLE, null);
        return tables;
    }

    /**
     * This is an instance method, unlike get(long), yet it reads none of this object's fields.
     */
    public Table get(String uid) {
        final String SQL = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        return _queryFirst(TABLE, ID, Table.class, SQL, new String[]{uid});
    }

    public static Table get(long id) {
        return _get(TABLE, ID, Table.class, id);
    }

    @Override
    public void save() {
        ContentValues cv = new ContentValues();
        putContentValues(cv, false);
        _save(TABLE, ID, cv);
    }

    @Override
    public void saveRelation(Long foreignId) {
        _saveRelation(TABLE_REFERENCE_INVOICE, "tRA_Move", ID, "invoice_id", foreignId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Table table = (Table) o;

        if (table_uid != null ? !table_uid.equals(table.table_uid) : table.table_uid != null)
            return false;
        if (table_name != null ? !table_name.equals(table.table_name) : table.table_name != null)
            return false;
        return user_id != null ? user_id.equals(table.user_id) : table.user_id == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (table_uid != null ? table_uid.hashCode() : 0);
        result = 31 * result + (table_name != null ? table_name.hashCode() : 0);
        result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows only table_name, and returns null when no name is set.
        return table_name;
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean fullEntity) {
        try {
            loadData(new RecordAccessor(bundle), fullEntity);
        } catch (AppException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        RecordAccessor r = new RecordAccessor(cursor);
        try {
            loadData(r, true);
        } catch (AppException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void putToContainer(RecordAccessor r, boolean saveId, boolean useRelations) {
        try {
            saveData(r, saveId);
        } catch (JSONException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }


}
