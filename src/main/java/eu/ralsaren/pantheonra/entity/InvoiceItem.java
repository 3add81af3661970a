/*
 * Holds one line of a document stored in table tRA_MoveItem: the product, quantity, price, tax and
 * discount fields, plus the quantity already returned against it. Rows come in from a database
 * cursor or a JSON record, and both paths go through loadData on a RecordAccessor; output to JSON
 * or a container goes through saveData. A row is written by save, which picks its sync status from
 * the parent invoice's type and its paid or delivered flag. Deleting a line also removes its order
 * links and recalculates delivered quantities on the affected orders. deleteFromInvoice
 * additionally recalculates the parent invoice's totals.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;

import app.core.AppException;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.enums.DocumentStatus;
import app.enums.DocumentType2;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import eu.ralsaren.pantheonra.monitor.Log;

import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class InvoiceItem extends SyncableEntity implements IJsonifiable {

    /**
     * TABLE and ID are the table and key column used by get, query, delete, markSent and _save;
     * queryUidsByInvoiceUids and get(String) write the table name literally instead.
     */
    public static final String TABLE = "tRA_MoveItem", ID = "invoice_item_id";

    /**
     * Set to a fresh value by invoiceItemFromProduct; get(String) looks rows up by it, and
     * queryUidsByInvoiceUids returns it.
     */
    public String invoice_item_uid;
    public Long invoice_id;
    public Long product_id;
    public Long tax_group_id;
    public String product_name;

    public MoneyAmount quantity;
    public MoneyAmount original_price;
    public MoneyAmount original_price_fee;
    public MoneyAmount original_price_with_tax;
    public MoneyAmount original_price_commission;
    public MoneyAmount price;
    public MoneyAmount price_with_tax;
    public MoneyAmount total_price_with_tax;
    /**
     * quantity_delivered and quantityToBeDelivered are not part of loadData, saveData, the copy
     * constructor, equals or hashCode here, so each instance starts them at zero.
     */
    public MoneyAmount quantity_delivered = new MoneyAmount(0);
    public MoneyAmount quantityToBeDelivered = new MoneyAmount(0);
    public MoneyAmount discount_factor;
    public String tax_factor;
    public String measure_ref;
    public MoneyAmount anPrice;
    public String acNote;
    public boolean scale_locked;
    /**
     * Read tolerantly in loadData and written only when sync status is saved, with null stored as
     * zero. It is left out of equals and hashCode.
     */
    public MoneyAmount returned_quantity; // Količina že vrnjena na tem prejetem artiklu

    public InvoiceItem() {
        // empty constructor required
    }

    /**
     * Copies field references, so the copy shares the same MoneyAmount objects as the source. id,
     * scale_locked and the two delivery quantities are not copied, so the copy keeps its defaults:
     * no id and zero delivery quantities.
     */
    public InvoiceItem(InvoiceItem dataItem) {
        invoice_item_uid = dataItem.invoice_item_uid;
        invoice_id = dataItem.invoice_id;
        product_id = dataItem.product_id;
        tax_group_id = dataItem.tax_group_id;
        product_name = dataItem.product_name;
        quantity = dataItem.quantity;
        original_price = dataItem.original_price;
        original_price_fee = dataItem.original_price_fee;
        original_price_with_tax = dataItem.original_price_with_tax;
        original_price_commission = dataItem.original_price_commission;
        price = dataItem.price;
        price_with_tax = dataItem.price_with_tax;
        total_price_with_tax = dataItem.total_price_with_tax;
        discount_factor = dataItem.discount_factor;
        tax_factor = dataItem.tax_factor;
        measure_ref = dataItem.measure_ref;
        anPrice = dataItem.anPrice;
        acNote = dataItem.acNote;
        sync_status = dataItem.sync_status;
        returned_quantity = dataItem.returned_quantity;
    }

    /**
     * Every getter gets the field's current value and the column name. Cursor loads pass both
     * flags as true; JSON loads pass false, so id and sync_status keep whatever the instance
     * already held.
     */
    private void loadData(RecordAccessor ra, boolean loadId, boolean loadSyncStatus) throws AppException {
        if (loadId) {
            id = ra.getLong(id, ID, false);
        }
        invoice_item_uid = ra.getString(invoice_item_uid, "invoice_item_uid", false);
        invoice_id = ra.getLong(invoice_id, "invoice_id", false);
        product_id = ra.getLong(product_id, "product_id", false);
        tax_group_id = ra.getLong(tax_group_id, "tax_group_id", false);
        product_name = ra.getString(product_name, "product_name", true);
        quantity = ra.getDecimal(quantity, "quantity", false);
        original_price = ra.getDecimal(original_price, "original_price", false);
        original_price_fee = ra.getDecimal(original_price_fee, "original_price_fee", false);
        original_price_with_tax = ra.getDecimal(original_price_with_tax, "original_price_with_tax", false);
        original_price_commission = ra.getDecimal(original_price_commission, "original_price_commission", true);
        price = ra.getDecimal(price, "price", false);
        price_with_tax = ra.getDecimal(price_with_tax, "price_with_tax", false);
        total_price_with_tax = ra.getDecimal(total_price_with_tax, "total_price_with_tax", false);
        discount_factor = ra.getDecimal(discount_factor, "discount_factor", false);
        tax_factor = ra.getString(tax_factor, "tax_factor", true);
        measure_ref = ra.getString(measure_ref, "measure_ref", true);
        anPrice = ra.getDecimal(anPrice, "anPrice", true);
        acNote = ra.getString(acNote, "acNote", true);

        // returned_quantity je opcijsko polje - tolerantno branje
        try { returned_quantity = ra.getDecimal(returned_quantity, "returned_quantity", true); } catch (Exception ex) { /* ignore if missing */ }

        if (loadSyncStatus) {
            // The stored status is a string code that DocumentStatus.fromCode turns back into the
            // enum; save(DocumentStatus) writes status.code.
            sync_status = DocumentStatus.fromCode(ra.getString(null, "sync_status", false));
        }
    }

    /**
     * Builds an unsaved line priced from the product, starting both original and current prices at
     * the product's prices. invoice_id and quantity are left null, so the caller must set them
     * before save, which skips saving when invoice_id is null.
     */
    public static InvoiceItem invoiceItemFromProduct(Product product) {
        InvoiceItem r = new InvoiceItem();
        r.invoice_item_uid = FormatUtils.generateUid();
        r.original_price = product.price;
        r.original_price_fee = product.price_fee;
        r.original_price_with_tax = product.price_with_tax;
        r.original_price_commission = product.price_commission;
        r.price = product.price;
        r.price_with_tax = product.price_with_tax;
        r.product_id = product.id;
        r.product_name = product.name;
        r.tax_group_id = product.tax_group_id;
        r.anPrice = product.anPrice;

        Long taxGroupId = product.tax_group_id;
        // With no tax group, tax_factor stays null; a group with no taxes gives an empty string.
        // Two taxes give "a,b", where each part is a factor formatted with
        // FormatUtils.quantityFormat.
        if (taxGroupId != null) {
            r.tax_factor = "";
            ArrayList<Tax> taxes = Tax.queryByTaxGroupId(taxGroupId);
            for (Tax tax : taxes) {
                if (r.tax_factor.length() > 0) r.tax_factor += ",";
                r.tax_factor += FormatUtils.quantityFormat.format(tax.factor);
            }
        }
        // Expects the product's measure to exist, because measure_ref is read from the result
        // straight away.
        Measure measure = Measure.get(product.measure_id);
        r.measure_ref = measure.measure_ref;
        r.discount_factor = MoneyAmount.ZERO; // novo z default discount 0%
        r.acNote = product.note;
        return r;
    }

    public static InvoiceItem get(long id) {
        return _get(TABLE, ID, InvoiceItem.class, id);
    }

    public static ArrayList<InvoiceItem> query() {
        String sql = "SELECT * FROM " + TABLE;
        return Entity._queryAll(TABLE, ID, InvoiceItem.class, sql, null);
    }

    public static ArrayList<InvoiceItem> queryBySyncStatus(DocumentStatus status) {
        String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        // The enum is turned into its stored string by FormatUtils.valueToString so it can be
        // bound as a query argument.
        String[] args = {FormatUtils.valueToString(status)};
        return Entity._queryAll(TABLE, ID, InvoiceItem.class, sql, args);
    }

    public static ArrayList<InvoiceItem> queryInvoiceItemsForInvoice(long invoiceId) {
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_id = ?";
        String[] args = {String.valueOf(invoiceId)};
        return Entity._queryAll(TABLE, ID, InvoiceItem.class, sql, args);
    }

    /**
     * Vrne uid-je postavk za podane uid-je računov z eno IN (...) poizvedbo.
     */
    public static ArrayList<String> queryUidsByInvoiceUids(ArrayList<String> uids) {
        // A null or empty list returns an empty result without touching the database.
        ArrayList<String> result = new ArrayList<>();
        if (uids == null || uids.isEmpty()) {
            return result;
        }
        // Builds one placeholder per uid; three uids give "?,?,?", and the uids are then bound in
        // the same order.
        Iterable<String> iterable = Collections.nCopies(uids.size(), "?");
        StringBuilder builder = new StringBuilder();
        for (Iterator<String> it = iterable.iterator(); it.hasNext(); ) {
            builder.append(it.next());
            if (it.hasNext()) {
                builder.append(",");
            }
        }
        // The subquery maps invoice uids in tRA_Move to invoice ids, so only lines whose
        // invoice_id matches one of those invoices are returned.
        String sql = "SELECT invoice_item_uid FROM tRA_MoveItem WHERE invoice_id IN "
                + "(SELECT invoice_id FROM tRA_Move WHERE invoice_uid IN (" + builder + "))";
        Cursor cursor = DbSession.getInstance().getOpenDatabase().rawQuery(sql, uids.toArray(new String[0]));
        try {
            for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndexOrThrow("invoice_item_uid")));
            }
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws.
            cursor.close();
        }
        return result;
    }

    /**
     * Writes into the accessor it was given and returns that same accessor. When saveSyncStatus is
     * false, returned_quantity and sync_status are left out; putToJson relies on this, so its JSON
     * has neither.
     */
    private RecordAccessor saveData(RecordAccessor ra, boolean saveId, boolean saveSyncStatus) throws JSONException {
        if (saveId) {
            ra.put(ID, id);
        }
        ra.put("invoice_item_uid", invoice_item_uid);
        ra.put("invoice_id", invoice_id);
        ra.put("product_id", product_id);
        ra.put("tax_group_id", tax_group_id);
        ra.put("product_name", product_name);
        ra.put("quantity", quantity);
        ra.put("original_price", original_price);
        ra.put("original_price_fee", original_price_fee);
        ra.put("original_price_with_tax", original_price_with_tax);
        ra.put("original_price_commission", original_price_commission);
        ra.put("price", price);
        ra.put("price_with_tax", price_with_tax);
        ra.put("total_price_with_tax", total_price_with_tax);
        ra.put("discount_factor", discount_factor);
        ra.put("tax_factor", tax_factor);
        ra.put("measure_ref", measure_ref);
        ra.put("anPrice", anPrice);
        ra.put("acNote", acNote);

        if (saveSyncStatus) {
            // returned_quantity shranimo skupaj s sync statusom
            ra.put("returned_quantity", returned_quantity != null ? returned_quantity : MoneyAmount.ZERO);
            ra.put("sync_status", sync_status);
        }
        return ra;
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * Order ids are collected, without repeats, while the links are deleted, and orders are
     * recalculated only after every link is gone. That way the delivered totals no longer count
     * this line. Two links to items of the same order recalculate that order once. An item without
     * an id skips the link step and only runs delete().
     */
    public void deleteCascade() {
        if (id != null) {
            ArrayList<OrderItemLink> links = OrderItemLink.queryAllByInvoiceItemId(id);
            ArrayList<Long> affectedOrderIds = new ArrayList<>();
            for (OrderItemLink link : links) {
                if (link == null) continue;
                if (link.order_item_id != null) {
                    OrderItem orderItem = OrderItem.get(link.order_item_id);
                    if (orderItem != null && orderItem.order_id != null && !affectedOrderIds.contains(orderItem.order_id)) {
                        affectedOrderIds.add(orderItem.order_id);
                    }
                }
                link.delete();
            }
            for (Long orderId : affectedOrderIds) {
                Order order = Order.get(orderId);
                if (order != null) {
                    order.recalculateDeliveredForAllItems();
                }
            }
        }
        delete();
    }

    /**
     * If the invoice cannot be found, the line is still deleted with its links, but no invoice
     * recalculation runs.
     */
    public void deleteFromInvoice() {
        Invoice invoice = (invoice_id != null) ? Invoice.get(invoice_id) : null;
        if (invoice == null) {
            Log.log(5, "SyncableEntity", "deleteFromInvoice: invoice not found id=" + invoice_id);
            deleteCascade();
            return;
        }
        // remove relies on equals, which compares field values, so the first equal item in the
        // cached list is the one removed. The recalculation runs after the delete so the totals
        // exclude this line.
        invoice.getInvoiceItems().remove(this);
        deleteCascade();
        CursorUtils.getInvoiceCalculator().recalculateInvoice(invoice, true);
    }

    /**
     * Compares super.equals and every field except returned_quantity, scale_locked,
     * quantity_delivered and quantityToBeDelivered. hashCode uses the same set, which keeps the
     * two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        InvoiceItem that = (InvoiceItem) o;

        if (invoice_item_uid != null ? !invoice_item_uid.equals(that.invoice_item_uid) : that.invoice_item_uid != null)
            return false;
        if (invoice_id != null ? !invoice_id.equals(that.invoice_id) : that.invoice_id != null)
            return false;
        if (product_id != null ? !product_id.equals(that.product_id) : that.product_id != null)
            return false;
        if (tax_group_id != null ? !tax_group_id.equals(that.tax_group_id) : that.tax_group_id != null)
            return false;
        if (product_name != null ? !product_name.equals(that.product_name) : that.product_name != null)
            return false;
        if (quantity != null ? !quantity.equals(that.quantity) : that.quantity != null)
            return false;
        if (original_price != null ? !original_price.equals(that.original_price) : that.original_price != null)
            return false;
        if (original_price_fee != null ? !original_price_fee.equals(that.original_price_fee) : that.original_price_fee != null)
            return false;
        if (original_price_with_tax != null ? !original_price_with_tax.equals(that.original_price_with_tax) : that.original_price_with_tax != null)
            return false;
        if (original_price_commission != null ? !original_price_commission.equals(that.original_price_commission) : that.original_price_commission != null)
            return false;
        if (price != null ? !price.equals(that.price) : that.price != null) return false;
        if (price_with_tax != null ? !price_with_tax.equals(that.price_with_tax) : that.price_with_tax != null)
            return false;
        if (discount_factor != null ? !discount_factor.equals(that.discount_factor) : that.discount_factor != null)
            return false;
        if (total_price_with_tax != null ? !total_price_with_tax.equals(that.total_price_with_tax) : that.total_price_with_tax != null)
            return false;
        if (tax_factor != null ? !tax_factor.equals(that.tax_factor) : that.tax_factor != null)
            return false;
        if (measure_ref != null ? !measure_ref.equals(that.measure_ref) : that.measure_ref != null)
            return false;
        if (anPrice != null ? !anPrice.equals(that.anPrice) : that.anPrice != null) return false;
        return acNote != null ? acNote.equals(that.acNote) : that.acNote == null;
    }

    @Override
    public InvoiceItem get(String uid) {
        String query = "SELECT * FROM tRA_MoveItem WHERE invoice_item_uid = ?";
        String[] args = new String[1];
        args[0] = uid;
        return Entity._queryFirst("tRA_MoveItem", ID, InvoiceItem.class, query, args);
    }

    public MoneyAmount getDiscountPercentage() {
        // A null factor counts as zero; a factor of 0.15 gives 15.
        return MoneyAmount.ONE_HUNDRED.multiply(discount_factor != null ? discount_factor : MoneyAmount.ZERO);
    }

    public MoneyAmount getDiscountValue() {
        // Expects discount_factor to be non-null, because isZero is called on it directly.
        if (discount_factor.isZero()) {
            return MoneyAmount.ZERO;
        }
        return getDiscountedPrice();
    }

    public MoneyAmount getDiscountedPrice() {
        // Returns the amount taken off, not the remaining price: an original price with tax of
        // 20.00 and a factor of 0.10 give 2.00.
        return original_price_with_tax.multiply(discount_factor);
    }

    public MoneyAmount getOriginalExemptAmount() {
        return (original_price_fee != null) ? original_price_fee : MoneyAmount.ZERO;
    }

    public Invoice getParentInvoice() {
        return Invoice.get(invoice_id);
    }

    /**
     * Vrne razpoložljivo količino za vračanje na tem prejetem artiklu.
     * Vključuje returned količino iz linkov (OrderItemLinks) IN direktno iz returned_quantity polja.
     */
    public MoneyAmount getReturnableQuantity() {
        // A negative quantity, as on a return line, yields zero returnable.
        MoneyAmount qty = (quantity != null) ? quantity : MoneyAmount.ZERO;

        if (qty.isLessThan(MoneyAmount.ZERO)) {
            return MoneyAmount.ZERO;
        }

        MoneyAmount directReturned = (returned_quantity != null) ? returned_quantity : MoneyAmount.ZERO;
        MoneyAmount linkedReturned = MoneyAmount.ZERO;
        // The linked share is fetched only for a saved line with both invoice and product set;
        // otherwise it stays zero.
        if (invoice_id != null && product_id != null && id != null) {
            linkedReturned = Invoice.getLinkedReturnedShare(invoice_id, product_id, id);
        }
        // Vzamemo večjo od obeh vrednosti
        MoneyAmount effectiveReturned = directReturned.isGreaterThan(linkedReturned) ? directReturned : linkedReturned;

        // Odštejemo izračunano maksimalno vračano količino
        MoneyAmount result = qty.subtract(effectiveReturned);
        
        // Vrnemo rezultat, ampak le, če je pozitiven. Če ni, vrnemo nič.
        return result.isLessThan(MoneyAmount.ZERO) ? MoneyAmount.ZERO : result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (invoice_item_uid != null ? invoice_item_uid.hashCode() : 0);
        result = 31 * result + (invoice_id != null ? invoice_id.hashCode() : 0);
        result = 31 * result + (product_id != null ? product_id.hashCode() : 0);
        result = 31 * result + (tax_group_id != null ? tax_group_id.hashCode() : 0);
        result = 31 * result + (product_name != null ? product_name.hashCode() : 0);
        result = 31 * result + (quantity != null ? quantity.hashCode() : 0);
        result = 31 * result + (original_price != null ? original_price.hashCode() : 0);
        result = 31 * result + (original_price_fee != null ? original_price_fee.hashCode() : 0);
        result = 31 * result + (original_price_with_tax != null ? original_price_with_tax.hashCode() : 0);
        result = 31 * result + (original_price_commission != null ? original_price_commission.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (price_with_tax != null ? price_with_tax.hashCode() : 0);
        result = 31 * result + (discount_factor != null ? discount_factor.hashCode() : 0);
        result = 31 * result + (total_price_with_tax != null ? total_price_with_tax.hashCode() : 0);
        result = 31 * result + (tax_factor != null ? tax_factor.hashCode() : 0);
        result = 31 * result + (measure_ref != null ? measure_ref.hashCode() : 0);
        result = 31 * result + (anPrice != null ? anPrice.hashCode() : 0);
        result = 31 * result + (acNote != null ? acNote.hashCode() : 0);
        return result;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Load errors are logged, not thrown, so the instance may be left only partly filled.
        RecordAccessor ra = new RecordAccessor(cursor);
        try {
            loadData(ra, true, true);
        } catch (AppException e) {
            Log.errorWithException("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromJson(JSONObject rec) throws AppException {
        RecordAccessor ra = new RecordAccessor(rec);
        try {
            loadData(ra, false, false);
        } catch (AppException ex) {
            throw new AppException(R.string.error_cloud_entity_load_arg, ex, ex.getMessage());
        }
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void putToContainer(RecordAccessor r, boolean saveId, boolean saveSyncStatus) {
        try {
            saveData(r, saveId, true);
        } catch (JSONException e) {
            Log.errorWithException("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            RecordAccessor ra = new RecordAccessor(new JSONObject());
            saveData(ra, false, false);
            return ra.json;
        } catch (JSONException e) {
            ErrorReporter.reportException(e, R.string.error_cloud_entity_save);
            return null;
        }
    }

    @Override
    public void save() {
        if (invoice_id == null) {
            Log.log(5, "SyncableEntity", "save: invoice_id is null, skipping save");
            return;
        }
        Invoice invoice = Invoice.get(invoice_id);
        if (invoice == null) {
            Log.log(5, "SyncableEntity", "save: invoice not found id=" + invoice_id + ", skipping save");
            return;
        }
        // && binds tighter than ||, so each line is one type-and-flag pair. Incoming invoices and
        // returns count as READY once delivered; INVOICE and VKR count as READY once paid. An
        // INVOICE with is_paid false is saved as WORK.
        if (invoice.invoice_type == DocumentType2.INCOMING_INVOICE && invoice.is_delivered
                || invoice.invoice_type == DocumentType2.INCOMING_RETURN && invoice.is_delivered
                || invoice.invoice_type == DocumentType2.INVOICE && invoice.is_paid
                || invoice.invoice_type == DocumentType2.VKR && invoice.is_paid) {
            save(DocumentStatus.READY);
        } else {
            save(DocumentStatus.WORK);
        }
    }

    /**
     * Takes its values from putContentValues. When a status is given, any "syncStatus" key is
     * replaced by "sync_status" holding the status code. A null status saves the values as
     * produced, with no status override.
     */
    public void save(DocumentStatus status) {
        ContentValues cv = new ContentValues();
        putContentValues(cv, false);
        if (status != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", status.code);
        }
        _save(TABLE, ID, cv);
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    /**
     * Spremeni popust na navadno vrednost izraženo v odstotkih od 0 do 100%
     * V primeru da je popust negativen bo nastavljen na 0. Popust je max 100%.
     *
     * @param discountPercentage vrednost od 0 do 100
     */
    public void setDiscountPercentage(MoneyAmount discountPercentage) throws CloudJsonException {
        if (discountPercentage.isNegative()) {
            discountPercentage = MoneyAmount.ZERO;
        }
        MoneyAmount discount = discountPercentage.isGreaterThan(100) ? MoneyAmount.ONE_HUNDRED : discountPercentage;
        CursorUtils.getInvoiceCalculator().applyDiscount(this, discount.divide(MoneyAmount.ONE_HUNDRED));
    }

    @Override
    public String toString() {
        return product_name + ":" + quantity;
    }

}
