/*
 * Maps rows of the tRA_LinkMoveItemOrderItem table, each pairing an invoice item id with an order
 * item id, to objects and back, and offers static lookups that follow the link in either
 * direction. Every load path (Bundle, Cursor, JSON) wraps its source in a RecordAccessor and goes
 * through loadData. putToContainer and putToJson both write through saveData. JSON paths leave out
 * the primary key and sync_status. Database saves stamp sync_status: READY for a local save and
 * SENT for saveJson.
 */
package eu.ralsaren.pantheonra.entity;

import app.core.AppException;
import app.enums.DocumentStatus;
import app.holder.ErrorReporter;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class OrderItemLink extends SyncableEntity implements IJsonifiable {
    public Long invoice_item_id;
    public Long order_item_id;
    public String link_move_item_order_item_uid;

    public static final String LOG = "OrderItemLink";

    public final static String TABLE = "tRA_LinkMoveItemOrderItem";
    public final static String ID = "link_move_item_order_item_id";
    public final static String UID = "link_move_item_order_item_uid";

    public OrderItemLink(Long invoice_item_id, Long order_item_id, String link_move_item_order_item_uid) {
        this.invoice_item_id = invoice_item_id;
        this.order_item_id = order_item_id;
        this.link_move_item_order_item_uid = link_move_item_order_item_uid;
    }

    /**
     * Returns the tRA_Move rows whose items are linked to any item of the given order. The
     * DISTINCT subquery inside IN lists each invoice once, even when several of its items link to
     * the same order. order_id must be non-null because toString is called on it.
     */
    public static ArrayList<Invoice> getInvoicesByOrderId(Long order_id) {
        String sql = "SELECT * FROM tRA_Move WHERE invoice_id in (SELECT distinct ii.invoice_id FROM tRA_MoveItem ii INNER JOIN " + OrderItemLink.TABLE + " oil ON ii.invoice_item_id = oil.invoice_item_id INNER JOIN tRA_OrderItem oi ON oil.order_item_id = oi.order_item_id WHERE oi.order_id = ?) ";
        ArrayList<Invoice> ret = Entity._queryAll("tRA_Move", "invoice_id", Invoice.class, sql, new String[]{order_id.toString()});

        return ret;
    }

    /**
     * Same as getInvoicesByOrderId, but filters directly on the link's order_item_id, so no join
     * to tRA_OrderItem is needed.
     */
    public static ArrayList<Invoice> getInvoicesByOrderItemId(Long order_item_id) {
        String sql = "SELECT * FROM tRA_Move WHERE invoice_id in (SELECT distinct ii.invoice_id FROM tRA_MoveItem ii INNER JOIN " + OrderItemLink.TABLE + " oil ON ii.invoice_item_id = oil.invoice_item_id WHERE oil.order_item_id = ?) ";
        ArrayList<Invoice> ret = Entity._queryAll("tRA_Move", "invoice_id", Invoice.class, sql, new String[]{order_item_id.toString()});

        return ret;
    }

    /**
     * isWithPk decides whether the primary key is read, and isWithTech decides whether sync_status
     * is read. The uid and both foreign ids are always read.
     */
    private void loadData(RecordAccessor raw, boolean isWithPk, boolean isWithTech) throws AppException {
        if (isWithPk) this.id = raw.getLong(this.id, ID, false);
        this.link_move_item_order_item_uid = raw.getString(this.link_move_item_order_item_uid, UID, false);
        this.invoice_item_id = raw.getLong(this.invoice_item_id, "invoice_item_id", false);
        this.order_item_id = raw.getLong(this.order_item_id, "order_item_id", false);
        // The column holds a status code string, which is turned back into the enum here.
        if (isWithTech) this.sync_status = DocumentStatus.fromCode(raw.getString(null, "sync_status", false));
    }

    public static ArrayList<OrderItemLink> queryAll() {
        return Entity._queryAll(TABLE, ID, OrderItemLink.class, "SELECT * FROM " + TABLE, new String[]{});
    }

    /**
     * A null id returns an empty list without querying, and a null query result is also replaced
     * by an empty list, so callers can iterate without null checks.
     */
    public static ArrayList<OrderItemLink> queryAllByInvoiceItemId(Long invoiceItemId) {
        if (invoiceItemId == null)
            return new ArrayList<OrderItemLink>();

        ArrayList<OrderItemLink> ret = Entity._queryAll(TABLE, ID, OrderItemLink.class, "SELECT * FROM " + TABLE + " WHERE invoice_item_id = ?", new String[]{invoiceItemId.toString()});
        if (ret == null) {
            return new ArrayList<OrderItemLink>();
        }
        return ret;
    }


    /**
     * Returns only the first matching link, even when several exist; use queryAllByInvoiceItemId
     * for all of them. invoiceItemId must be non-null.
     */
    public static OrderItemLink queryByInvoiceItemId(Long invoiceItemId) {
        OrderItemLink ret = Entity._queryFirst(TABLE, ID, OrderItemLink.class, "SELECT * FROM " + TABLE + " WHERE invoice_item_id = ?", new String[]{invoiceItemId.toString()});
        return ret;
    }

    public static ArrayList<OrderItemLink> queryByOrderItemId(Long orderItemId) {
        ArrayList<OrderItemLink> ret = Entity._queryAll(TABLE, ID, OrderItemLink.class, "SELECT * FROM " + TABLE + " WHERE order_item_id = ?", new String[]{orderItemId.toString()});
        return ret;
    }

    public static ArrayList<OrderItemLink> queryBySyncStatus(DocumentStatus status) {
        // The enum is converted with FormatUtils.valueToString so it compares against the stored
        // string form.
        ArrayList<OrderItemLink> ret = Entity._queryAll(OrderItemLink.TABLE, OrderItemLink.ID, OrderItemLink.class, "SELECT * FROM " + OrderItemLink.TABLE + " WHERE sync_status = ?", new String[]{FormatUtils.valueToString(status)});
        return ret;
    }

    /**
     * Joins through the link table to return the order item itself rather than the link, taking
     * the first match for the given invoice item.
     */
    public static OrderItem queryOrderItemByInvoiceItemId(Long invoice_item_id) {
        OrderItem ret = Entity._queryFirst("tRA_OrderItem", "order_item_id", OrderItem.class, "SELECT oi.* FROM tRA_OrderItem oi INNER JOIN " + OrderItemLink.TABLE + " oil ON oi.order_item_id = oil.order_item_id WHERE oil.invoice_item_id = ? ", new String[]{invoice_item_id.toString()});
        return ret;
    }

    /**
     * Mirrors loadData, with the same column names and flag meanings. It returns the accessor so
     * putToJson can read its json directly.
     */
    private RecordAccessor saveData(RecordAccessor out, boolean isWithPk, boolean isWithTech) throws JSONException {

        if (isWithPk) out.put(ID, this.id);
        out.put(UID, this.link_move_item_order_item_uid);
        out.put("invoice_item_id", this.invoice_item_id);
        out.put("order_item_id", this.order_item_id);
        if (isWithTech) out.put("sync_status", this.sync_status);

        return out;
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean isWithPk) {
        try {
            // Bundles always carry sync_status. An AppException is only logged, so fields read
            // before the failure keep their new values.
            loadData(new RecordAccessor(bundle), isWithPk, true);
        } catch (AppException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        RecordAccessor raw = new RecordAccessor(cursor);
        try {
            // Cursor rows come from the table itself, so they are read with both the primary key
            // and sync_status.
            loadData(raw, true, true);
        } catch (AppException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        try {
            // JSON carries neither the local id nor sync_status. Failures are rethrown with the
            // cloud load message, with the original message as its argument.
            loadData(new RecordAccessor(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
        }
    }

    @Override
    public void putToContainer(RecordAccessor out, boolean isWithPk, boolean isWithTech) {
        // technical fields are always written to the container
        try {
            // isWithPk is still honoured; only the caller's isWithTech is overridden.
            saveData(out, isWithPk, true);
        } catch (JSONException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            // On a JSONException the error is reported and null is returned, so callers must
            // handle a null result.
            return saveData(new RecordAccessor(new JSONObject()), false, false).json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
            return null;
        }
    }

    @Override
    public void save() {
        save(DocumentStatus.READY);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    /**
     * A null status leaves the values as putContentValues produced them. Otherwise any
     * "syncStatus" key is dropped and the status code is written under the sync_status column
     * before _save runs.
     */
    public void save(DocumentStatus status) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (status != null) {
            values.remove("syncStatus");
            DecimalFormat format = FormatUtils.decimalFormat;
            values.put("sync_status", status.code);
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * Two links are equal when the superclass check passes and the uid and both foreign ids match,
     * with null equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        OrderItemLink that = (OrderItemLink) o;

        if (link_move_item_order_item_uid != null ? !link_move_item_order_item_uid.equals(that.link_move_item_order_item_uid) : that.link_move_item_order_item_uid != null)
            return false;
        if (invoice_item_id != null ? !invoice_item_id.equals(that.invoice_item_id) : that.invoice_item_id != null)
            return false;
        return order_item_id != null ? order_item_id.equals(that.order_item_id) : that.order_item_id == null;

    }

    /**
     * Combines the same fields as equals, using the 31 multiplier, so equal objects hash equally.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (link_move_item_order_item_uid != null ? link_move_item_order_item_uid.hashCode() : 0);
        result = 31 * result + (invoice_item_id != null ? invoice_item_id.hashCode() : 0);
        result = 31 * result + (order_item_id != null ? order_item_id.hashCode() : 0);
        return result;
    }

    @Override
    public OrderItemLink get(String uid) {
        // Looks up by the uid column rather than the primary key and returns the first match.
        final OrderItemLink result = Entity._queryFirst(OrderItemLink.TABLE, OrderItemLink.ID, OrderItemLink.class, "SELECT * FROM " + OrderItemLink.TABLE + " WHERE " + OrderItemLink.UID + " = ?", new String[]{uid});
        return result;
    }

    public OrderItemLink() {

    }

    /**
     * Looks up by primary key through Entity._get.
     */
    public static OrderItemLink get(long id) {
        final OrderItemLink result = Entity._get(TABLE, ID, OrderItemLink.class, id);
        return result;
    }
}
