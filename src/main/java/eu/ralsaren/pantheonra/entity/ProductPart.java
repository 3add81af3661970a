/*
 * Maps rows of tRA_SetProdSt, each linking a product to a child product with a measure and a
 * quantity, and converts them between the database, bundles, cursors and JSON. It follows the same
 * pattern as the syncable entities: finders delegate to the inherited _get and _queryAll, loadData
 * reads every field through a RecordAccessor, and saveData writes them. It has no uid and no sync
 * status, and save writes the values without stamping any status.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.fiscal2.MoneyAmount;

import app.util.RecordAccessor;

import app.core.AppException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class ProductPart extends Entity {

    public static final String  TABLE = "tRA_SetProdSt",
                                ID = "product_part_id";


    public Long product_id, measure_id, child_product_id;

    public MoneyAmount quantity;

    public ProductPart() {}

    /**
     * Copies field by field; quantity is assigned by reference, so both parts hold the same
     * MoneyAmount instance.
     */
    public ProductPart(ProductPart part){
        id = part.id;
        product_id = part.product_id;
        child_product_id = part.child_product_id;
        measure_id = part.measure_id;
        quantity = part.quantity;
    }

    public static ProductPart get(long id) {
        return _get(TABLE, ID, ProductPart.class, id);
    }

    /**
     * Each getter receives the current field value. The id is read only when withId is set, which
     * loadFromJson never requests.
     */
    private void loadData(RecordAccessor accessor, boolean withId, boolean withSyncStatus) throws AppException {
        if (withId) id = accessor.getLong(id, ID, false);
        product_id = accessor.getLong(product_id, "product_id", false);
        child_product_id = accessor.getLong(child_product_id, "child_product_id", false);
        measure_id = accessor.getLong(measure_id, "measure_id", false);
        quantity = accessor.getDecimal(quantity, "quantity", false);
    }


    public static ArrayList<ProductPart> query(SQLiteDatabase db){
        // Returns every row with no filter and no ordering.
        return _queryAll(TABLE, ID, ProductPart.class, "SELECT * FROM " + TABLE,null);
    }


    private RecordAccessor saveData(RecordAccessor accessor, boolean withId, boolean withSyncStatus) throws JSONException {
        if (withId)
            accessor.put(ID, id);

        accessor.put("product_id", product_id);
        accessor.put("child_product_id", child_product_id);
        accessor.put("measure_id",measure_id);
        accessor.put("quantity", quantity);
        return accessor;
    }

    @Override
    public void save() {
        ContentValues values = new ContentValues();
        // Builds the values without the id and hands them to _save; no status column is added.
        putContentValues(values, false);
        _save(TABLE, ID, values);
    }


    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Superclass equality is checked before the type test. After that, product, child product,
        // measure and quantity must all match, with two nulls counting as equal.
        if (!super.equals(o)) return false;
        if (!(o instanceof ProductPart)) return false;

        ProductPart that = (ProductPart) o;

        if (product_id == null) {
            if (that.product_id != null) return false;
        } else if (!product_id.equals(that.product_id)) return false;

        if (child_product_id == null) {
            if (that.child_product_id != null) return false;
        } else if (!child_product_id.equals(that.child_product_id)) return false;

        if (measure_id == null) {
            if (that.measure_id != null) return false;
        } else if (!measure_id.equals(that.measure_id)) return false;

        if (quantity == null) {
            if (that.quantity != null) return false;
        } else if (!quantity.equals(that.quantity)) return false;

        return true;
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean withId) {
        try {
            // An AppException is only logged, leaving an object that may be partly loaded.
            loadData(new RecordAccessor(bundle), withId, true);
        } catch(AppException exc) {
            Log.d("Entity", exc.getMessage(), exc);
        }
    }


    @Override
    public void loadFromCursor(Cursor cursor) {
        RecordAccessor accessor = new RecordAccessor(cursor);
        try {
            loadData(accessor, true, true);
        } catch(AppException exc) {
            Log.d("Entity", exc.getMessage(), exc);
        }
    }

    public void loadFromJson(JSONObject json) throws AppException {
        try {
            // JSON loads exclude the id; failures are rethrown wrapped with the
            // error_cloud_entity_load_arg message.
            loadData(new RecordAccessor(json), false, false);
        } catch (AppException exc) {
            throw new AppException(R.string.error_cloud_entity_load_arg, exc, exc.getMessage());
        }
    }

    @Override
    public void putToContainer(RecordAccessor accessor, boolean withId, boolean withSyncStatus) {
        try {
            // Failures are only logged, so the container may be left partly filled.
            saveData(accessor, withId, true);
        } catch (JSONException exc) {
            Log.d("Entity", exc.getMessage(), exc);
        }
    }

    public JSONObject putToJson() {
        try {
            // Returns null after reporting a JSONException, so callers must check the result.
            return saveData(new RecordAccessor(new JSONObject()), false, false).json;
        } catch (JSONException exc) {
            ErrorReporter.report(exc, R.string.error_cloud_entity_save);
        }
        return null;
    }
}
