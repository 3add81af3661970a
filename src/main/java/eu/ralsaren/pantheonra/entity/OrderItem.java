/*
 * Stores one line of an order, with its product snapshot, prices, tax factors and delivery
 * progress, in a database table. Loading from a database cursor, a Bundle or JSON all go through
 * loadData on a RecordAccessor. Writing goes through saveData in the same way, so the keys on both
 * sides match. Delivered quantity is either rebuilt from the links to invoice items or raised
 * directly by the deliver methods. The save paths stamp a sync status: a local save() gives READY
 * and saveJson() gives SENT.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.fiscal2.MoneyAmount;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.solver.StringUtil;

import app.database.DbSession;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

import app.core.AppException;

import app.syratra.CursorUtils;

import app.text.StringUtils;

public class OrderItem extends SyncableEntity implements IJsonifiable {
	public static final String LOG = "OrderItem";

	// region Constants
	public static final String TABLE = "tRA_OrderItem";
	/**
	 * Primary key column, passed to every _get, _save, _delete and query helper in this class.
	 */
	public static final String ID = "order_item_id";
	// endregion

	public static final String UID = "order_item_uid";
	/**
	 * A random uid is set by orderItemFromProduct, and get(String) looks rows up by it.
	 */
	public String order_item_uid;
	public Long order_id;
	public Long product_id;
	public String acNote;
	
	public String product_name;
	public String product_upc_code;
	
	public Long tax_group_id;
	/**
	 * Either null when there is no tax group, or the tax factors of the group formatted and joined
	 * by commas, e.g. two taxes give "a,b"; a group with no taxes leaves an empty string.
	 */
	public String tax_factor;

	/**
	 * Amounts start at zero, so the delivery checks and arithmetic below work on a fresh instance.
	 */
	public MoneyAmount quantity = new MoneyAmount(0);
	public MoneyAmount quantity_delivered = new MoneyAmount(0);
	public MoneyAmount original_price = new MoneyAmount(0);
	public MoneyAmount original_price_fee = new MoneyAmount(0);
	public MoneyAmount original_price_with_tax = new MoneyAmount(0);
	public MoneyAmount original_price_commission = new MoneyAmount(0);
	public MoneyAmount price = new MoneyAmount(0);
	public MoneyAmount price_with_tax = new MoneyAmount(0);
	public MoneyAmount total_price_with_tax = new MoneyAmount(0);
	public MoneyAmount discount_factor = new MoneyAmount(0);
	public String measure_ref;
	public Date delivery_uts;

	// appl fields
	public MoneyAmount anPrice = new MoneyAmount(0);
	/**
	 * Pending amount for deliverPartial; it is not written by saveData and not compared in equals.
	 */
	public MoneyAmount quantityToDeliver = new MoneyAmount(0);

	/**
	 * Compares the superclass state plus every persisted field, but not quantityToDeliver, so
	 * items that differ only in pending delivery are equal; deleteFromOrder relies on this through
	 * indexOf.
	 */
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
		OrderItem other = (OrderItem) o;
		return Objects.equals(order_item_uid, other.order_item_uid)
				&& Objects.equals(order_id, other.order_id)
				&& Objects.equals(product_id, other.product_id)
				&& Objects.equals(tax_group_id, other.tax_group_id)
				&& Objects.equals(product_name, other.product_name)
				&& Objects.equals(product_upc_code, other.product_upc_code)
				&& Objects.equals(quantity, other.quantity)
				&& Objects.equals(quantity_delivered, other.quantity_delivered)
				&& Objects.equals(original_price, other.original_price)
				&& Objects.equals(original_price_fee, other.original_price_fee)
				&& Objects.equals(original_price_with_tax, other.original_price_with_tax)
				&& Objects.equals(original_price_commission, other.original_price_commission)
				&& Objects.equals(price, other.price)
				&& Objects.equals(price_with_tax, other.price_with_tax)
				&& Objects.equals(total_price_with_tax, other.total_price_with_tax)
				&& Objects.equals(discount_factor, other.discount_factor)
				&& Objects.equals(delivery_uts, other.delivery_uts)
				&& Objects.equals(tax_factor, other.tax_factor)
				&& Objects.equals(measure_ref, other.measure_ref)
				&& Objects.equals(anPrice, other.anPrice)
				&& Objects.equals(acNote, other.acNote);
	}

	/**
	 * Hashes the same fields as equals, in the same order, so equal items hash alike.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + Objects.hashCode(order_item_uid);
		result = 31 * result + Objects.hashCode(order_id);
		result = 31 * result + Objects.hashCode(product_id);
		result = 31 * result + Objects.hashCode(tax_group_id);
		result = 31 * result + Objects.hashCode(product_name);
		result = 31 * result + Objects.hashCode(product_upc_code);
		result = 31 * result + Objects.hashCode(quantity);
		result = 31 * result + Objects.hashCode(quantity_delivered);
		result = 31 * result + Objects.hashCode(original_price);
		result = 31 * result + Objects.hashCode(original_price_fee);
		result = 31 * result + Objects.hashCode(original_price_with_tax);
		result = 31 * result + Objects.hashCode(original_price_commission);
		result = 31 * result + Objects.hashCode(price);
		result = 31 * result + Objects.hashCode(price_with_tax);
		result = 31 * result + Objects.hashCode(total_price_with_tax);
		result = 31 * result + Objects.hashCode(discount_factor);
		result = 31 * result + Objects.hashCode(delivery_uts);
		result = 31 * result + Objects.hashCode(tax_factor);
		result = 31 * result + Objects.hashCode(measure_ref);
		result = 31 * result + Objects.hashCode(anPrice);
		result = 31 * result + Objects.hashCode(acNote);
		return result;
	}

	public static OrderItem get(long Id) {
		return Entity._get(TABLE, ID, OrderItem.class, Id);
	}
	/**
	 * Uses only the uid argument, not this instance's fields, and returns the first matching row.
	 */
	@Override
	public OrderItem get(String uid) {
		String[] params = {uid};
		return Entity._queryFirst(TABLE, ID, OrderItem.class, "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?", params);
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		RecordAccessor ra = new RecordAccessor(cursor);
		try {
			// Cursor rows carry both the local id and sync_status, so both are read; a failure is
			// only logged, leaving the fields read so far.
			loadData(ra, true, true);
		} catch (AppException err) {
			Log.d(LOG, err.getMessage(), err);
		}
	}

	@Override
	public void loadFromBundle(Bundle bnd, boolean _getId) {
		try {
			// Any load error is logged and swallowed, as in loadFromCursor.
			loadData(new RecordAccessor(bnd), _getId, true);
		} catch (AppException err) {
			Log.d(LOG, err.getMessage(), err);
		}
	}

	@Override
	public void loadFromJson(JSONObject js) throws AppException {
		try {
			// JSON never sets id or sync_status, so a local row keeps its own values for them.
			loadData(new RecordAccessor(js), false, false);
		} catch (AppException err) {
			// Unlike the other loaders, the failure is rethrown, with the cause message as the
			// format argument.
			throw new AppException(R.string.error_cloud_entity_load_arg, err, new Object[]{err.getMessage()});
		}
	}

	/**
	 * Each getter is passed the field's current value together with the column or key name.
	 */
	private void loadData(RecordAccessor ra, boolean _getId, boolean alsoSyncStatus) throws AppException {
		if (_getId) {
		id = ra.getLong(id, ID, false);
		}
		order_item_uid = ra.getString(order_item_uid, UID, false);
		order_id = ra.getLong(order_id, "order_id", false);
		product_id = ra.getLong(product_id, "product_id", false);
		tax_group_id = ra.getLong(tax_group_id, "tax_group_id", false);
		
		product_name = ra.getString(product_name, "product_name", true);
		product_upc_code = ra.getString(product_upc_code, "product_upc_code", true);
		
		quantity = ra.getDecimal(quantity, "quantity", false);
		quantity_delivered = ra.getDecimal(quantity_delivered, "quantity_delivered", false);
		original_price = ra.getDecimal(original_price, "original_price", false);
		original_price_fee = ra.getDecimal(original_price_fee, "original_price_fee", false);
		original_price_with_tax = ra.getDecimal(original_price_with_tax, "original_price_with_tax", false);
		original_price_commission = ra.getDecimal(original_price_commission, "original_price_commission", true);
		price = ra.getDecimal(price, "price", false);
		price_with_tax = ra.getDecimal(price_with_tax, "price_with_tax", false);
		total_price_with_tax = ra.getDecimal(total_price_with_tax, "total_price_with_tax", false);
		discount_factor = ra.getDecimal(discount_factor, "discount_factor", false);
		delivery_uts = ra.getDate(delivery_uts, "delivery_uts", true);
		tax_factor = ra.getString(tax_factor, "tax_factor", true);
		measure_ref = ra.getString(measure_ref, "measure_ref", true);
		//appl fields
		anPrice = ra.getDecimal(anPrice, "anPrice", true);
		acNote = ra.getString(acNote, "acNote", true);

		if (alsoSyncStatus) {
			// The status is read as a string code and mapped through DocumentStatus.fromCode.
			sync_status = DocumentStatus.fromCode(ra.getString(null, "sync_status", false));
		}
	}

	// just static - not saving ID
	public static OrderItem orderItemFromProduct(Product prod) {
		// The new item has no id, no order_id and a zero quantity; the caller sets these before
		// saving.
		OrderItem oit = new OrderItem();
		oit.order_item_uid = FormatUtils.generateUid();
		oit.original_price = prod.price;
		oit.original_price_fee = prod.price_fee;
		oit.original_price_with_tax = prod.price_with_tax;
		oit.original_price_commission = prod.price_commission;
		// Price starts equal to the product's list price, so the discount is zero until something
		// changes it.
		oit.price = oit.original_price;
		oit.price_with_tax = oit.original_price_with_tax;

		oit.product_id = prod.id;
		oit.product_name = prod.name;	// just copy from product

		oit.tax_group_id = prod.tax_group_id;
		oit.anPrice = prod.anPrice;

		// Only items with a tax group get a tax_factor string.
		if (oit.tax_group_id != null) {
			oit.tax_factor = "";
			ArrayList<Tax> taxes = Tax.queryByTaxGroupId(prod.tax_group_id);
			for (Tax tax : taxes) {
				// A comma goes in before every factor except the first.
				if (oit.tax_factor.length() > 0) {
					oit.tax_factor = StringUtils.concat(new StringBuilder(), oit.tax_factor, ",");
				}
				oit.tax_factor += FormatUtils.quantityFormat.format(tax.factor);
			}
		}

		// The result is dereferenced at once, so the product's measure_id must resolve to a
		// Measure.
		Measure measure = Measure.get(prod.measure_id);
		oit.measure_ref = measure.measure_ref;

		oit.discount_factor = MoneyAmount.ZERO;
		oit.acNote = prod.note;

		return oit;
	}
	

	public static ArrayList<OrderItem> queryBySyncStatus(DocumentStatus status) {
		String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		String[] params = {FormatUtils.valueToString(status)};
		return Entity._queryAll(TABLE, ID, OrderItem.class, sql, params);
	}

	/**
	 * A null or empty list returns an empty result without touching the database.
	 */
	public static ArrayList<Long> queryOrderIdsByOrderItemIds(ArrayList<Long> orderItemIds) {
		ArrayList<Long> orderIds = new ArrayList<>();

		if (orderItemIds == null || orderItemIds.isEmpty()) {
			return orderIds;
		}

		StringBuilder sql = new StringBuilder("SELECT DISTINCT order_id FROM " + TABLE);
		StringBuilder where = StringUtil.builderOf(" order_item_id IN (");
		// The ids are Longs appended as digits, e.g. [3, 7] builds "order_item_id IN (3,7)".
		for (int i = 0; i < orderItemIds.size(); i++) {
			if (i > 0) {
				where.append(",");
			}
			where.append(orderItemIds.get(i));
		}
		where.append(")");
		if (where.length() > 0) {
			sql.append(" WHERE ");
			sql.append(where);
		}

		Cursor cursor = DbSession.getInstance().getOpenDatabase().rawQuery(sql.toString(), null);
		try {
			// Each distinct order_id is read once; the finally block closes the cursor even if
			// reading throws.
			for (boolean res = cursor.moveToFirst(); res; res = cursor.moveToNext()) {
				orderIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("order_id")));
			}
		}
		finally {
			cursor.close();
		}

		return orderIds;
	}


	public static ArrayList<OrderItem> queryOrderItemsForOrder(long orderId) {
		// orderId is a long, so only digits are concatenated into the SQL.
		String sql = "SELECT * FROM " + TABLE + " WHERE order_id = " + String.valueOf(orderId);

		return Entity._queryAll(TABLE, ID, OrderItem.class, sql, null);
	}

	@Override
	public void saveJson() {
		// SENT marks a row stored from received JSON, so it is not queued to send again.
		save(DocumentStatus.SENT);
	}

	@Override
	public void save() {
		save(DocumentStatus.READY);
	}

	public void save(DocumentStatus status) {
		ContentValues vals = new ContentValues();
		putContentValues(vals, false);
		if (status != null) {
			// Drops any "syncStatus" key and writes the status code under sync_status; with a null
			// status, whatever putContentValues wrote stays.
			vals.remove("syncStatus");
			DecimalFormat format = FormatUtils.decimalFormat;
			vals.put("sync_status", status.code);
		}
		_save(TABLE, ID, vals);
	}

	@Override
	public void delete() {
		_delete(TABLE, ID);
	}

	/**
	 * Links are deleted before the item itself, so no OrderItemLink row is left pointing at a
	 * removed item.
	 */
	public void deleteCascade() {
		// delete links
		ArrayList<OrderItemLink> links = OrderItemLink.queryByOrderItemId(this.id);
		if (links != null && links.size() > 0) {
			for (OrderItemLink oil : links) {
				oil.delete();
			}
		}
		// delete self
		delete();
	}

	/**
	 * After the row is deleted, the equal item is taken out of the order's list and the order
	 * totals are recalculated; if no equal item is in the list, indexOf gives -1 and remove
	 * throws.
	 */
	public void deleteFromOrder() {
		_delete(TABLE, ID);

		Order order = Order.get(order_id);
		int index = order.getOrderItems().indexOf(this);
		order.getOrderItems().remove(index);

		CursorUtils.getInvoiceCalculator().recalculateOrder(order, true);
	}

	/**
	 * Turns the stored fraction into a percentage, e.g. a factor of 0.15 gives 15.
	 */
	public MoneyAmount getDiscountPercentage() {
		return MoneyAmount.ONE_HUNDRED.multiply( discount_factor);
	}

	/**
	 * Sums the quantities of all invoice items linked to this item, caps the sum at the ordered
	 * quantity and saves it as READY; e.g. quantity 10 with linked invoice items of 6 and 7 gives
	 * 13, stored as 10.
	 */
	public void recalculateDelivered() {
		ArrayList<OrderItemLink> links = OrderItemLink.queryByOrderItemId(this.id);
		MoneyAmount delivered = MoneyAmount.ZERO;

		if (links != null && links.size() > 0) {
			for (OrderItemLink link : links) {
				InvoiceItem invi = InvoiceItem.get(link.invoice_item_id);
				delivered = delivered.add(invi.quantity);
			}
		}

		if (delivered.isGreaterThan(quantity)) {
			delivered = quantity;
		}
		this.quantity_delivered = delivered;
		save(DocumentStatus.READY);
	}

	// appl methods
	public boolean isDelivered() {
		// A zero-quantity item with nothing delivered counts as delivered.
		return quantity_delivered.isEqualTo(quantity);
	}

	public boolean isPartiallyDelivered() {
		// Partial means some amount is delivered but not exactly the ordered amount, e.g. 2 of 5.
		return !quantity_delivered.isZero() && !quantity_delivered.isEqualTo(quantity);
	}

	public void deliverAll() {
		// A new MoneyAmount is built from quantity for the delivered amount, and the pending
		// amount is cleared before the commit.
		quantity_delivered = new MoneyAmount(quantity);
		quantityToDeliver = new MoneyAmount(0);
		saveAndCommit();
	}

	public void deliverPartial() {
		// Adds the pending amount with no cap, e.g. 4 delivered plus 3 pending gives 7, even above
		// the ordered quantity.
		quantity_delivered = quantity_delivered.add(quantityToDeliver);
		quantityToDeliver = new MoneyAmount(0);
		saveAndCommit();
	}

	@Override
	public void putToContainer(RecordAccessor out, boolean alsoId, boolean alsoSyncStatus) {
		try {
			// sync_status is always written here, whatever the alsoSyncStatus argument.
			saveData(out,alsoId,true);
		} catch (JSONException e) {
			Log.d(LOG, e.getMessage(), e);
		}
	}

	@Override
	public JSONObject putToJson() {
		try {
			RecordAccessor out = new RecordAccessor(new JSONObject());
			// The JSON form has neither the local id nor sync_status; on a JSON error the error is
			// reported and null is returned.
			return saveData(out,false, false).json;
		} catch (JSONException e) {
			ErrorReporter.report(e, R.string.error_cloud_entity_save);
			return null;
		}
	}

	/**
	 * Writes the same keys that loadData reads, so a round trip through one RecordAccessor keeps
	 * every persisted field.
	 */
	private RecordAccessor saveData(RecordAccessor out, boolean alsoId, boolean alsoSyncStatus) throws JSONException {
		if(alsoId){
			out.put(ID,this.id);
		}
		out.put(UID,this.order_item_uid);
		out.put("order_id",this.order_id);
		out.put("product_id",this.product_id);
		out.put("tax_group_id",this.tax_group_id);
		out.put("product_name",this.product_name);
		out.put("product_upc_code",this.product_upc_code);
		out.put("quantity",this.quantity);
		out.put("quantity_delivered",this.quantity_delivered);
		out.put("original_price",this.original_price);
		out.put("original_price_fee",this.original_price_fee);
		out.put("original_price_with_tax",this.original_price_with_tax);
		out.put("original_price_commission",this.original_price_commission);
		out.put("price",this.price);
		out.put("price_with_tax",this.price_with_tax);
		out.put("total_price_with_tax",this.total_price_with_tax);
		out.put("discount_factor",this.discount_factor);
		out.put("delivery_uts",this.delivery_uts);
		out.put("tax_factor",this.tax_factor);
		out.put("measure_ref",this.measure_ref);
		//appl fields
		out.put("anPrice",this.anPrice);
		out.put("acNote",this.acNote);
		if(alsoSyncStatus){
		out.put("sync_status",this.sync_status);
		}
		return out;
	}



	@Override
	public void markSent() {
		// Uses this class's table and key column for the shared mark-sent step.
		baseMarkSent(TABLE, ID);
	}
}
