/*
 * Represents an order row in table tRA_Order and moves its columns to and from a Bundle, a Cursor,
 * ContentValues or JSON. Loading goes through loadData and writing goes through saveData, and both
 * use a RecordAccessor. The order's items are loaded into a cached list the first time they are
 * needed. The product, delivery and update methods all work on that shared list. Adding or
 * changing products saves the affected item and then has the invoice calculator recalculate the
 * order totals. The order number is built lazily from the unit, device, counter and year, or drawn
 * fresh by makeOrderNumber for customer orders.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Bundle;

import util.SoapPropertyHelper;
import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;
import app.fiscal2.NumberCounter;
import app.fiscal2.NumberLabel;
import app.core.AppException;
import app.billing.InvoiceCalculator;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.database.DbSession;
import app.syratra.CursorUtils;
import app.print.PrinterSession;
import app.enums.DocumentType;
import app.enums.DocumentStatus;
import app.enums.OrderType;

import eu.ralsaren.pantheonra.monitor.Log;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class Order extends SyncableEntity implements IJsonifiable {
	public static final String LOG = "Order";
	public static final String TABLE = "tRA_Order";
	public static final String ID = "order_id";
	public static final String UID = "order_uid";
	/**
	 * Read from config on every call and defaults to true. When true, adding a product that
	 * already has an item changes that item instead of adding a new line.
	 */
	private boolean isConsolidatePositions() {
		return ConfigStore.getBooleanOrDefault("consolidate_position", true);
	}

	public String order_uid;

	public String order_ref;

	public Long partner_id;

	public Long prsn3_id;

	public Long warehouse_id;

	public Long user_id;

	public Long clerk_id;

	public Long company_unit_id;

	public Long device_id;

	public Long order_num;

	public OrderType order_type;

	public Date order_uts;

	public Date delivery_uts;

	public Date payment_uts;

	public boolean is_in_pdv;

	public MoneyAmount total_amount = new MoneyAmount(0);

	public MoneyAmount total_amount_fee = new MoneyAmount(0);

	public MoneyAmount total_tax = new MoneyAmount(0);

	public MoneyAmount total_amount_with_tax = new MoneyAmount(0);

	public MoneyAmount discount_factor = new MoneyAmount(0);
	public String note;

	public Long anDocTypeId;

	public String acDept;

	public Long anCurrencyId;

	public MoneyAmount anFxRate = new MoneyAmount(0);

	public String acKey;

	/**
	 * Null until getOrderItems fills it, then kept for the life of the object. The add, set,
	 * delete, delivery and update methods all read and change this same list.
	 */
	private ArrayList<OrderItem> items;

	/**
	 * Cached label set by getOrderNumber or makeOrderNumber. Once it is set, getOrderNumber
	 * returns it even if the unit, device or counter fields change later.
	 */
	private NumberLabel orderNumber;

	/**
	 * Each accessor getter receives the field's current value along with the column name. JSON
	 * loads pass loadId and loadSyncStatus as false, so the local id and sync status survive a
	 * cloud load.
	 */
	private void loadData(RecordAccessor a, boolean loadId, boolean loadSyncStatus) throws AppException {
		if (loadId) {
			super.id = a.getLong(super.id, ID, false);
		}
		this.order_uid = a.getString(this.order_uid, UID, false);
		this.order_ref = a.getString(this.order_ref, "order_ref", true);
		this.partner_id = a.getLong(this.partner_id, "partner_id", true);
		this.prsn3_id = a.getLong(this.prsn3_id, "prsn3_id", true);
		this.warehouse_id = a.getLong(this.warehouse_id, "warehouse_id", false);
		this.user_id = a.getLong(this.user_id, "user_id", false);
		this.clerk_id = a.getLong(this.clerk_id, "clerk_id", false);
		this.company_unit_id = a.getLong(this.company_unit_id, "company_unit_id", false);
		this.device_id = a.getLong(this.device_id, "device_id", false);
		this.order_num = a.getLong(this.order_num, "order_num", true);
		// order_type is read from whichever container the accessor wraps
		OrderType orderType = order_type;
		BaseBundle bundle = a.bundle;
		int source = a.storageType;
		// storageType selects the container: 1 is a bundle, 2 is a cursor, 3 is ContentValues and
		// 4 is JSON. A bundle without the key falls through to the final else, so order_type
		// becomes null. Unknown codes in a bundle, values or cursor map silently to null through
		// byCode.
		if (source == 1 && bundle != null && bundle.containsKey("order_type")) {
			orderType = OrderType.byCode.get(bundle.getString("order_type"));
		} else if (source == 3 && a.values != null) {
			orderType = OrderType.byCode.get(a.values.getAsString("order_type"));
		} else if (source == 2 && a.cursor != null) {
			Cursor cursor = a.cursor;
			orderType = OrderType.byCode.get(cursor.getString(cursor.getColumnIndex("order_type")));
		} else if (source == 4 && a.json != null) {
			JSONObject json = a.json;
			try {
				// Only JSON keeps the current order_type when the key is absent. An explicit JSON
				// null clears it, and a code that byCode does not know raises an AppException
				// naming the bad value.
				if (json.has("order_type")) {
					if (!json.isNull("order_type")) {
						orderType = OrderType.byCode.get(json.getString("order_type"));
						if (orderType == null) {
							throw new AppException(R.string.error_cloud_entity_load_enum_arg2, "order_type",
							        json.getString("order_type"));
						}
					} else {
						orderType = null;
					}
				}
			} catch (JSONException exception) {
				throw new AppException(R.string.error_cloud_entity_load_get_arg, exception, "order_type");
			}
			CursorUtils.checkLoadedValue("order_type", orderType, false);
		} else {
			orderType = null;
		}
		order_type = orderType;
		this.order_uts = a.getDate(this.order_uts, "order_uts", false);
		this.delivery_uts = a.getDate(this.delivery_uts, "delivery_uts", true);
		this.payment_uts = a.getDate(this.payment_uts, "payment_uts", true);
		this.is_in_pdv = SoapPropertyHelper.readBoolean(this.is_in_pdv, a, "is_in_pdv");
		this.total_amount = a.getDecimal(this.total_amount, "total_amount", true);
		this.total_amount_fee = a.getDecimal(this.total_amount_fee, "total_amount_fee", true);
		this.total_tax = a.getDecimal(this.total_tax, "total_tax", true);
		this.total_amount_with_tax = a.getDecimal(this.total_amount_with_tax, "total_amount_with_tax", true);
		this.discount_factor = a.getDecimal(this.discount_factor, "discount_factor", true);
		this.note = a.getString(this.note, "note", true);
		this.anDocTypeId = a.getLong(this.anDocTypeId, "anDocTypeId", true);
		this.acDept = a.getString(this.acDept, "acDept", true);
		this.anCurrencyId = a.getLong(this.anCurrencyId, "anCurrencyId", true);
		this.anFxRate = a.getDecimal(this.anFxRate, "anFxRate", true);
		this.acKey = a.getString(this.acKey, "acKey", true);
		if (loadSyncStatus) {
			// Only loadFromBundle and loadFromCursor pass true here, and the stored code is turned
			// back into a DocumentStatus.
			this.sync_status = DocumentStatus.fromCode(a.getString(null, "sync_status", false));
		}
	}

	/**
	 * Returns every order, newest id first.
	 */
	public static ArrayList<Order> query() {
		return _queryAll(TABLE, ID, Order.class, "SELECT * FROM " + TABLE + " ORDER BY " + ID + " desc ",
		        (String[]) null);
	}

	public static ArrayList<Order> queryBySyncStatus(DocumentStatus syncStatus) {
		String selectQuery = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		// The status is bound as a string parameter rather than concatenated into the SQL.
		String[] selectArgs = { FormatUtils.valueToString(syncStatus) };
		return _queryAll(TABLE, ID, Order.class, selectQuery, selectArgs);
	}

	/**
	 * Writes the same columns that loadData reads. The id and sync_status are included only on
	 * request, and order_uid is always written. A JSON-backed accessor can raise JSONException,
	 * which propagates to the caller.
	 */
	private RecordAccessor saveData(RecordAccessor a, boolean saveId, boolean saveSyncStatus) throws JSONException {
		if (saveId) {
			a.put(ID, this.id);
		}
		a.put("order_ref", this.order_ref);
		a.put("partner_id", this.partner_id);
		a.put("prsn3_id", this.prsn3_id);
		a.put("warehouse_id", this.warehouse_id);
		a.put("user_id", this.user_id);
		a.put("clerk_id", this.clerk_id);
		a.put("company_unit_id", this.company_unit_id);
		a.put("device_id", this.device_id);
		a.put("order_num", this.order_num);
		a.put("order_type", this.order_type);
		a.put("order_uts", this.order_uts);
		a.put("delivery_uts", this.delivery_uts);
		a.put("payment_uts", this.payment_uts);
		a.put("is_in_pdv", this.is_in_pdv);
		a.put("total_amount", this.total_amount);
		a.put("total_amount_fee", this.total_amount_fee);
		a.put("total_tax", this.total_tax);
		a.put("total_amount_with_tax", this.total_amount_with_tax);
		a.put("discount_factor", this.discount_factor);
		a.put("note", this.note);
		a.put("anDocTypeId", this.anDocTypeId);
		a.put("acDept", this.acDept);
		a.put("anCurrencyId", this.anCurrencyId);
		a.put("anFxRate", this.anFxRate);
		a.put("acKey", this.acKey);
		a.put("order_uid", this.order_uid);
		if (saveSyncStatus) {
			a.put("sync_status", this.sync_status);
		}
		return a;
	}

	/**
	 * Adds the quantity on top of any existing line for the same product. For example, an item
	 * holding 2 that receives 3 becomes 5. When consolidation is off or no line matches, a new
	 * item is created. The transaction is marked successful before recalculateOrder runs, and it
	 * ends in the finally block even if something throws.
	 */
	public OrderItem addOrMergeProduct(Product product, MoneyAmount quantity, boolean withTransaction)
	        throws CloudJsonException {
		Log.log(3, LOG, "addOrMergeProduct");
		OrderItem orderItem = null;
		InvoiceCalculator calculator = CursorUtils.getInvoiceCalculator();
		DbSession.beginTransactionIf(withTransaction);
		try {
			// Fills the items list so the loop below sees items already stored in the database.
			getOrderItems();
			if (isConsolidatePositions()) {
				for (OrderItem existingOrderItem : items) {
					// Items match on product id, and only the first match is changed.
					if (existingOrderItem.product_id.equals(product.id)) {
						orderItem = existingOrderItem;
						calculator.setOrderItemQuantity(orderItem, orderItem.quantity.add(quantity));
						break;
					}
				}
			}
			// product not found, create new OrderItem
			if (orderItem == null) {
				orderItem = OrderItem.orderItemFromProduct(product);
				// getOrMakeId is called so the new item can reference this order even before the
				// order has its own id.
				orderItem.order_id = getOrMakeId();
				orderItem.quantity_delivered = new MoneyAmount("0");
				calculator.setOrderItemQuantity(orderItem, quantity);
				orderItem.quantity = quantity;
				// The new item inherits the order's discount only when that discount is non-null
				// and non-zero. For example, an order discount of 0.1 gives the item 0.1, while a
				// null or zero discount gives the item ZERO.
				if (this.discount_factor != null && !this.discount_factor.isEqualTo(MoneyAmount.ZERO)) {
					orderItem.discount_factor = this.discount_factor;
				} else {
					orderItem.discount_factor = MoneyAmount.ZERO;
				}
				items.add(orderItem);
			}
			// Persists whichever item was chosen, the merged one or the new one.
			orderItem.save();
			DbSession.setTransactionSuccessfulIf(withTransaction);
			CursorUtils.getInvoiceCalculator().recalculateOrder(this, false);
		} finally {
			DbSession.endTransactionIf(withTransaction);
		}
		return orderItem;
	}

	/**
	 * Replaces the quantity instead of adding to it. For example, an existing line of 5 set to 2
	 * becomes 2. A null, zero or negative quantity removes the matching line and returns null.
	 * Such a quantity never creates a new line.
	 */
	public OrderItem addOrSetProduct(Product product, MoneyAmount quantity, boolean withTransaction)
	        throws CloudJsonException {
		Log.log(3, LOG, "addOrSetProduct");
		OrderItem orderItem = null;
		InvoiceCalculator calculator = CursorUtils.getInvoiceCalculator();
		DbSession.beginTransactionIf(withTransaction);
		try {
			getOrderItems();
			if (isConsolidatePositions()) {
				// An explicit iterator lets the matched item be removed from the list while
				// looping without a ConcurrentModificationException.
				for (Iterator<OrderItem> iter = items.iterator(); iter.hasNext();) {
					OrderItem existingOrderItem = iter.next();
					if (existingOrderItem.product_id.equals(product.id)) {
						orderItem = existingOrderItem;
						if (quantity != null && quantity.isGreaterThan(0)) {
							calculator.setOrderItemQuantity(orderItem, quantity);
							orderItem.save();
						} else {
							// if zero quantity requested, then remove orderItem
							iter.remove();
							// Removal happens both from the cached list and from the database, so
							// the list and the stored rows stay in step.
							orderItem.deleteCascade();
							orderItem = null;
						}
						break;
					}
				}
			}
			// product not found, create new OrderItem
			if (orderItem == null && quantity != null && quantity.isGreaterThan(0)) {
				orderItem = OrderItem.orderItemFromProduct(product);
				orderItem.order_id = getOrMakeId();
				calculator.setOrderItemQuantity(orderItem, quantity);
				orderItem.quantity = quantity;
				orderItem.quantity_delivered = new MoneyAmount(0);
				if (this.discount_factor != null && !this.discount_factor.isEqualTo(MoneyAmount.ZERO)) {
					orderItem.discount_factor = this.discount_factor;
				} else {
					orderItem.discount_factor = MoneyAmount.ZERO;
				}
				items.add(orderItem);
				orderItem.save();
			}
			// This recalculation runs before the transaction is marked successful. An exception
			// here therefore leaves the transaction unmarked when the finally block ends it.
			CursorUtils.getInvoiceCalculator().recalculateOrder(this, false);
			DbSession.setTransactionSuccessfulIf(withTransaction);
		} finally {
			DbSession.endTransactionIf(withTransaction);
		}
		return orderItem;
	}

	@Override
	public void delete() {
		_delete(TABLE, ID);
	}

	/**
	 * Loads the items if they are not cached, deletes each item with its own cascade, and then
	 * deletes the order row.
	 */
	public void deleteCascade() {
		for (OrderItem orderItem : getOrderItems()) {
			orderItem.deleteCascade();
		}
		delete();
	}

	@Override
	@SuppressWarnings("RedundantIfStatement")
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
		Order order = (Order) o;
		if (is_in_pdv != order.is_in_pdv) {
			return false;
		}
		if (order_uid != null ? !order_uid.equals(order.order_uid) : order.order_uid != null) {
			return false;
		}
		if (order_ref != null ? !order_ref.equals(order.order_ref) : order.order_ref != null) {
			return false;
		}
		if (partner_id != null ? !partner_id.equals(order.partner_id) : order.partner_id != null) {
			return false;
		}
		if (prsn3_id != null ? !prsn3_id.equals(order.prsn3_id) : order.prsn3_id != null) {
			return false;
		}
		if (warehouse_id != null ? !warehouse_id.equals(order.warehouse_id) : order.warehouse_id != null) {
			return false;
		}
		if (user_id != null ? !user_id.equals(order.user_id) : order.user_id != null) {
			return false;
		}
		if (clerk_id != null ? !clerk_id.equals(order.clerk_id) : order.clerk_id != null) {
			return false;
		}
		if (company_unit_id != null ? !company_unit_id.equals(order.company_unit_id) : order.company_unit_id != null) {
			return false;
		}
		if (device_id != null ? !device_id.equals(order.device_id) : order.device_id != null) {
			return false;
		}
		if (order_num != null ? !order_num.equals(order.order_num) : order.order_num != null) {
			return false;
		}
		if (order_type != order.order_type) {
			return false;
		}
		if (order_uts != null ? !order_uts.equals(order.order_uts) : order.order_uts != null) {
			return false;
		}
		if (delivery_uts != null ? !delivery_uts.equals(order.delivery_uts) : order.delivery_uts != null) {
			return false;
		}
		if (payment_uts != null ? !payment_uts.equals(order.payment_uts) : order.payment_uts != null) {
			return false;
		}
		if (total_amount != null ? !total_amount.equals(order.total_amount) : order.total_amount != null) {
			return false;
		}
		if (total_amount_fee != null
		        ? !total_amount_fee.equals(order.total_amount_fee)
		        : order.total_amount_fee != null) {
			return false;
		}
		if (total_tax != null ? !total_tax.equals(order.total_tax) : order.total_tax != null) {
			return false;
		}
		if (total_amount_with_tax != null
		        ? !total_amount_with_tax.equals(order.total_amount_with_tax)
		        : order.total_amount_with_tax != null) {
			return false;
		}
		if (discount_factor != null ? !discount_factor.equals(order.discount_factor) : order.discount_factor != null) {
			return false;
		}
		if (note != null ? !note.equals(order.note) : order.note != null) {
			return false;
		}
		if (anDocTypeId != null ? !anDocTypeId.equals(order.anDocTypeId) : order.anDocTypeId != null) {
			return false;
		}
		if (acDept != null ? !acDept.equals(order.acDept) : order.acDept != null) {
			return false;
		}
		if (anCurrencyId != null ? !anCurrencyId.equals(order.anCurrencyId) : order.anCurrencyId != null) {
			return false;
		}
		if (anFxRate != null ? !anFxRate.equals(order.anFxRate) : order.anFxRate != null) {
			return false;
		}
		if (acKey != null ? !acKey.equals(order.acKey) : order.acKey != null) {
			return false;
		}
		return true;
	}

	@Override
	public Order get(String orderUID) {
		String[] selectArgs = { orderUID };
		return _queryFirst(TABLE, ID, Order.class, "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?",
		        selectArgs);
	}

	public String getClerkName() {
		return User.get(clerk_id).toString();
	}

	public User getClerkUser() {
		return User.get(clerk_id);
	}

	public Clerk getDefaultClerk() {
		return Clerk.queryFirstByPartner(partner_id);
	}

	public User getDefaultClerkUser() {
		// getDefaultClerk is called twice, which means two queries. When the partner has no clerk,
		// the user from the printer session is used instead.
		return getDefaultClerk() == null ? PrinterSession.getOrLoadUser() : getDefaultClerk().getUser();
	}

	/**
	 * An unsaved order (null id) gets an empty list that is not loaded later. Any later call
	 * returns the same list, even after an id is assigned.
	 */
	public ArrayList<OrderItem> getOrderItems() {
		if (items == null) {
			if (id == null) {
				items = new ArrayList<OrderItem>();
			} else {
				items = OrderItem.queryOrderItemsForOrder(id);
			}
		}
		return items;
	}

	/**
	 * Returns a new list holding the same item objects that have a positive quantityToDeliver.
	 */
	public ArrayList<OrderItem> getOrderItemsForDelivery() {
		ArrayList<OrderItem> itemsToReturn = new ArrayList<>();
		ArrayList<OrderItem> localItems = getOrderItems();
		for (OrderItem orderItem : localItems) {
			if (orderItem.quantityToDeliver.isGreaterThan(0)) {
				itemsToReturn.add(orderItem);
			}
		}
		return itemsToReturn;
	}

	/**
	 * Needs the company unit, device and order_num, and returns null without them. The year comes
	 * from order_uts, and the document type comes from anDocTypeId.
	 */
	public NumberLabel getOrderNumber() {
		if (orderNumber != null) {
			return orderNumber;
		} else if (company_unit_id != null && device_id != null && order_num != null) {
			Calendar ca = Calendar.getInstance();
			ca.setTime(order_uts);
			DocType docType = DocType.get(anDocTypeId);
			CompanyUnit cur = CompanyUnit.get(company_unit_id);
			PosDevice dev = PosDevice.get(device_id);
			NumberCounter number = new NumberCounter(company_unit_id, device_id, order_num, cur.company_unit_ref,
			        dev.device_number, ca.get(Calendar.YEAR), docType.acDocType);
			this.orderNumber = new NumberLabel(number);
			return this.orderNumber;
		} else {
			return null;
		}
	}

	/**
	 * Queries the partner on every call, and getPartnerName calls it twice.
	 */
	public Partner getPartner() {
		if (partner_id == null) {
			return null;
		} else {
			return Partner.get(partner_id);
		}
	}

	/**
	 * Returns an empty string when the order has no partner.
	 */
	public String getPartnerName() {
		return getPartner() != null ? getPartner().name : "";
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (order_uid != null ? order_uid.hashCode() : 0);
		result = 31 * result + (order_ref != null ? order_ref.hashCode() : 0);
		result = 31 * result + (partner_id != null ? partner_id.hashCode() : 0);
		result = 31 * result + (prsn3_id != null ? prsn3_id.hashCode() : 0);
		result = 31 * result + (warehouse_id != null ? warehouse_id.hashCode() : 0);
		result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
		result = 31 * result + (clerk_id != null ? clerk_id.hashCode() : 0);
		result = 31 * result + (company_unit_id != null ? company_unit_id.hashCode() : 0);
		result = 31 * result + (device_id != null ? device_id.hashCode() : 0);
		result = 31 * result + (order_num != null ? order_num.hashCode() : 0);
		result = 31 * result + (order_type != null ? order_type.hashCode() : 0);
		result = 31 * result + (order_uts != null ? order_uts.hashCode() : 0);
		result = 31 * result + (delivery_uts != null ? delivery_uts.hashCode() : 0);
		result = 31 * result + (payment_uts != null ? payment_uts.hashCode() : 0);
		result = 31 * result + (is_in_pdv ? 1 : 0);
		result = 31 * result + (total_amount != null ? total_amount.hashCode() : 0);
		result = 31 * result + (total_amount_fee != null ? total_amount_fee.hashCode() : 0);
		result = 31 * result + (total_tax != null ? total_tax.hashCode() : 0);
		result = 31 * result + (total_amount_with_tax != null ? total_amount_with_tax.hashCode() : 0);
		result = 31 * result + (discount_factor != null ? discount_factor.hashCode() : 0);
		result = 31 * result + (note != null ? note.hashCode() : 0);
		result = 31 * result + (anDocTypeId != null ? anDocTypeId.hashCode() : 0);
		result = 31 * result + (acDept != null ? acDept.hashCode() : 0);
		result = 31 * result + (anCurrencyId != null ? anCurrencyId.hashCode() : 0);
		result = 31 * result + (anFxRate != null ? anFxRate.hashCode() : 0);
		result = 31 * result + (acKey != null ? acKey.hashCode() : 0);
		return result;
	}

	/**
	 * An order with no items counts as not delivered. Otherwise it is delivered only if every item
	 * is.
	 */
	public boolean isDelivered() {
		if (getOrderItems().size() == 0) {
			return false;
		}
		for (OrderItem orderItem : getOrderItems()) {
			if (!orderItem.isDelivered()) {
				return false;
			}
		}
		return true;
	}

	public boolean isPaid() {
		return payment_uts != null;
	}

	/**
	 * True if any item is partially delivered, or if some items but not all are fully delivered.
	 * Since && binds tighter than ||, three items with one fully delivered gives 1 > 0 && 3 != 1,
	 * which is true. Three fully delivered gives false.
	 */
	public boolean isPartiallyDelivered() {
		int countFullDelivery = 0;
		int countPartialDelivery = 0;
		for (OrderItem orderItem : getOrderItems()) {
			if (orderItem.isPartiallyDelivered()) {
				countPartialDelivery++;
			}
			if (orderItem.isDelivered()) {
				countFullDelivery++;
			}
		}
		return countPartialDelivery > 0 || countFullDelivery > 0 && getOrderItems().size() != countFullDelivery;
	}

	/**
	 * True as soon as any item has a positive quantityToDeliver.
	 */
	public boolean isPreparedForPartialDelivery() {
		for (OrderItem orderItem : getOrderItems()) {
			if (orderItem.quantityToDeliver.isGreaterThan(0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Load errors are logged and not rethrown, so the fields read before the failure keep their
	 * new values.
	 */
	@Override
	public void loadFromBundle(Bundle b, boolean loadId) {
		try {
			loadData(new RecordAccessor(b), loadId, true);
		} catch (AppException exception) {
			Log.errorWithException(LOG, exception.getMessage(), exception);
		}
	}

	/**
	 * Cursor loads always take the id and the sync status.
	 */
	@Override
	public void loadFromCursor(Cursor c) {
		RecordAccessor a = new RecordAccessor(c);
		try {
			loadData(a, true, true);
		} catch (AppException exception) {
			Log.errorWithException(LOG, exception.getMessage(), exception);
		}
	}

	/**
	 * Wraps any load error in a cloud-load AppException that carries the inner message.
	 */
	@Override
	public void loadFromJson(JSONObject json) throws AppException {
		try {
			loadData(new RecordAccessor(json), false, false);
		} catch (AppException e) {
			throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}

	/**
	 * For customer orders, draws the next counter for the business year under the key
	 * order_output_number with the ORDER document type. The unit, device, number and ref are
	 * copied from the result. Supplier orders throw, and any other type, including null, shows an
	 * error and returns null.
	 */
	public NumberLabel makeOrderNumber() throws CloudJsonException {
		if (order_type == OrderType.ORDER_CUSTOMER) {
			NumberCounter number = NumberCounter.nextNumber(FiscalConfig.getBusinessYear(),
			        "order_output_number", DocType.getByType(DocumentType.ORDER).acDocType);
			this.orderNumber = new NumberLabel(number);
			this.company_unit_id = number.companyUnitId;
			this.device_id = this.orderNumber.number.deviceId;
			this.order_num = this.orderNumber.number.number;
			this.order_ref = this.orderNumber.toString();
			return this.orderNumber;
		} else if (order_type == OrderType.ORDER_SUPPLIER) {
			throw new CloudJsonException("Not yet supported");
		} else {
			ErrorReporter.showError(R.string.error_order_invalid_type);
			return null;
		}
	}

	/**
	 * Stamps all items and payment_uts with one shared timestamp, so isPaid becomes true. The
	 * order itself is not saved here.
	 */
	public void markDelivered() {
		Date today = new Date();
		for (OrderItem orderItem : getOrderItems()) {
			orderItem.delivery_uts = today;
			orderItem.deliverAll();
		}
		payment_uts = today;
	}

	public void markPartialDelivered() {
		for (OrderItem orderItem : getOrderItems()) {
			orderItem.deliverPartial();
		}
	}

	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}

	@Override
	public void putToContainer(RecordAccessor a, boolean idOnly, boolean forSync) {
		try {
			saveData(a, idOnly, true);
		} catch (JSONException exception) {
			Log.errorWithException(LOG, exception.getMessage(), exception);
		}
	}

	/**
	 * Omits the id and the sync status. On a JSONException it reports the error and returns null.
	 */
	@Override
	public JSONObject putToJson() {
		try {
			RecordAccessor a = new RecordAccessor(new JSONObject());
			saveData(a, false, false);
			return a.json;
		} catch (JSONException exception) {
			ErrorReporter.reportException(exception, R.string.error_cloud_entity_save);
			return null;
		}
	}

	/**
	 * Asks each item to recompute its delivered quantity.
	 */
	public void recalculateDeliveredForAllItems() {
		MoneyAmount total = MoneyAmount.ZERO;
		for (OrderItem orderItem : getOrderItems()) {
			orderItem.recalculateDelivered();
			total = total.add(orderItem.quantity_delivered);
		}
	}

	/**
	 * The id is not written. When a status is given, any syncStatus key is dropped and the status
	 * code is stored under sync_status. A null status leaves the values as putContentValues
	 * produced them.
	 */
	public void save(DocumentStatus withStatus) {
		ContentValues values = new ContentValues();
		this.putContentValues(values, false);
		if (withStatus != null) {
			values.remove("syncStatus");
			values.put("sync_status", withStatus.code);
		}
		_save(TABLE, ID, values);
	}

	@Override
	public void save() {
		save(DocumentStatus.READY);
	}

	@Override
	public void saveJson() {
		save(DocumentStatus.SENT);
	}

	/**
	 * Sets each item to deliver what remains. For example, 10 ordered and 4 delivered gives a
	 * quantityToDeliver of 6.
	 */
	public void setForCompleteDelivery() {
		for (OrderItem orderItem : getOrderItems()) {
			orderItem.quantityToDeliver = orderItem.quantity.subtract(orderItem.quantity_delivered);
		}
	}

	/**
	 * Also resets clerk_id to the partner's default clerk user, or to the session user if the
	 * partner has none.
	 */
	public void setPartnerID(Long partnerID) {
		this.partner_id = partnerID;
		this.clerk_id = getDefaultClerkUser().id;
	}

	/**
	 * Copies the editable fields into the cached item with the same id and saves it. If no id
	 * matches, no item changes, but the order is still saved and recalculated.
	 */
	public void updateOrderItem(OrderItem orderItem) {
		// update order
		for (OrderItem existingOI : getOrderItems()) {
			if (existingOI.id.equals(orderItem.id)) {
				existingOI.quantity = orderItem.quantity;
				existingOI.quantity_delivered = orderItem.quantity_delivered;
				existingOI.price = orderItem.price;
				existingOI.original_price = orderItem.original_price;
				existingOI.original_price_with_tax = orderItem.original_price_with_tax;
				existingOI.original_price_commission = orderItem.original_price_commission;
				existingOI.original_price_fee = orderItem.original_price_fee;
				existingOI.total_price_with_tax = orderItem.total_price_with_tax;
				existingOI.price_with_tax = orderItem.price_with_tax;
				existingOI.discount_factor = orderItem.discount_factor;
				existingOI.acNote = orderItem.acNote;
				existingOI.quantityToDeliver = orderItem.quantityToDeliver;
				existingOI.save();
				break;
			}
		}
		this.saveAndCommit();
		CursorUtils.getInvoiceCalculator().recalculateOrder(this, false);
	}

	/**
	 * Loads an order by its local numeric id.
	 */
	public static Order get(long orderId) {
		return _get(TABLE, ID, Order.class, orderId);
	}
}
