/*
 * Maps product categories to rows of tRA_SetItemCateg and moves them between the local database,
 * Android bundles, cursors and JSON. Static finders build SQL and pass it, with bind arguments, to
 * the inherited _get, _queryFirst and _queryAll helpers, which return populated instances. Reads
 * go through loadData and writes through saveData, each driven by a RecordAccessor that wraps the
 * source or target container, and flags decide whether the id and sync status are included. Saving
 * stamps a sync status: READY through save() and SENT through saveJson. Most listing queries add a
 * coalesce test on is_visible, so a NULL in that column is compared as the first bound value.
 */
package eu.ralsaren.pantheonra.entity;

import util.SoapPropertyHelper;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;


import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

public class ProductCategory extends SyncableEntity implements IJsonifiable {

	public static final String 	TABLE = "tRA_SetItemCateg",
                                ID = "product_category_id";

	public String product_category_uid, code, name;

    /**
     * Defaults to true, so a new category counts as visible until loaded data says otherwise;
     * loadData hands the current value to SoapPropertyHelper.readBoolean.
     */
    public boolean is_visible = true;

	public ProductCategory() { }

    public static ProductCategory getByName(String name) {
        // Three placeholders: the two values from FormatUtils.yesArray(2) fill the coalesce test,
        // and the name fills the last; only the first matching row is returned.
        return _queryFirst(TABLE,
                ID,
                ProductCategory.class,
                "SELECT * FROM " + TABLE + " WHERE coalesce(is_visible, ?) = ? AND name = ?",
                FormatUtils.concatArrays(FormatUtils.yesArray(2), new String[][] {{name}}));
    }

    public static Long getIdFromCode(String code) {

        return com.bumptech.glide.QueryHelpers.findIdByCode(TABLE, ID, code, 'C');
    }


    public static String getNextCode(Character character) { return com.bumptech.glide.QueryHelpers.nextCode(TABLE, character, 'C'); }


    public static ProductCategory get(long id) {
		return _get(TABLE, ID, ProductCategory.class, id);
	}

    private void loadData(RecordAccessor accessor, boolean withId, boolean withSyncStatus) throws AppException {
        // Each getter receives the field's current value as its first argument. The id is read
        // only when withId is set, so JSON loads keep whatever id the object already has.
        if (withId) id = accessor.getLong(id, ID, false);
        product_category_uid = accessor.getString(product_category_uid, "product_category_uid", false);
        code = accessor.getString(code, "code", true);
        name = accessor.getString(name, "name", false);
        is_visible = SoapPropertyHelper.readBoolean(is_visible, accessor, "is_visible");
        // Sync status is read only when requested: bundle and cursor loads ask for it, JSON loads
        // do not.
        if (withSyncStatus) sync_status = DocumentStatus.fromCode(accessor.getString(null, "sync_status", false));
    }

	public static ArrayList<ProductCategory> query() {
		// Lists visible categories ordered by code, using the same two-value coalesce test as
		// getByName.
		return _queryAll(TABLE,
                ID,
                ProductCategory.class,
                "SELECT * FROM " + TABLE + " WHERE coalesce(is_visible, ?) = ? ORDER BY code",
                FormatUtils.yesArray(2));
	}

    /**
     * Has no visibility test, so hidden categories in the given status are returned too.
     */
    public static ArrayList<ProductCategory> queryBySyncStatus(DocumentStatus syncStatus) {
        return _queryAll(TABLE,
                ID,
                ProductCategory.class,
                "SELECT * FROM " + TABLE + " WHERE sync_status = ?",
                new String[] { FormatUtils.valueToString(syncStatus) });
    }

	public static ArrayList<ProductCategory> queryCategoryForPurchase() {

		// Keeps categories with at least one tRA_SetItem row whose is_composite differs from the
		// first bound value, then applies the visibility test with the other two; yesArray(3)
		// fills all three placeholders in order.
		return _queryAll(TABLE,
                ID,
                ProductCategory.class,
                "SELECT * FROM " + TABLE + " " +
                        "WHERE " + ID + " IN " +
                        " (SELECT DISTINCT product_category_id FROM tRA_SetItem WHERE is_composite <> ?) " +
                        " AND coalesce(is_visible, ?) = ? " +
                        " ORDER BY code",
                FormatUtils.yesArray(3));
	}

	/**
	 * Same shape as the purchase query, but it keeps categories with an item whose is_for_sale
	 * equals the first bound value.
	 */
	public static ArrayList<ProductCategory> queryCategoryForSale() {
		return _queryAll(TABLE,
                ID,
                ProductCategory.class,
				"SELECT * FROM " + TABLE + " " +
                        "WHERE " + ID + " IN " +
                        " (SELECT DISTINCT product_category_id FROM tRA_SetItem WHERE is_for_sale = ?) " +
						" AND coalesce(is_visible, ?) = ? " +
                        " ORDER BY code",
                FormatUtils.yesArray(3));
	}

	public static ArrayList<ProductCategory> querySearch(String searchString) {

		// searchClause builds a condition over name and code, and searchArgument builds the
		// matching arguments, which are bound twice after the two visibility values.
		String clause = com.bumptech.glide.QueryHelpers.searchClause(searchString, "name", "code");
		String[] params = com.bumptech.glide.QueryHelpers.searchArgument(searchString);
		if (!TextUtils.isEmpty(clause)) {
			return _queryAll(TABLE, ID, ProductCategory.class, "SELECT * FROM " + TABLE +
							" WHERE coalesce(is_visible, ?) = ? AND " + clause +
							" ORDER BY code",
					FormatUtils.concatArrays(FormatUtils.yesArray(2), new String[][] { params, params }));
		}
		else {
			// When no clause comes back, this branch runs instead and returns every visible
			// category in code order.
			return _queryAll(TABLE, ID, ProductCategory.class, "SELECT * FROM " + TABLE +
							" WHERE coalesce(is_visible, ?) = ?" +
							" ORDER BY code",
					FormatUtils.concatArrays(FormatUtils.yesArray(2), new String[][] { params, params }));
		}
	}

	@Override
	public void save() {
		save(DocumentStatus.READY);
	}

	/**
	 * Serializes the fields without the id, then, when a status is given, drops any syncStatus key
	 * and writes the status code under sync_status. A null status leaves the values exactly as
	 * putContentValues produced them.
	 */
	public void save(DocumentStatus syncStatus) {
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
		// Two categories are equal only if the superclass agrees and is_visible, uid, code and
		// name all match, with two nulls counting as equal.
		if (!super.equals(o)) return false;

		ProductCategory that = (ProductCategory) o;

		if (is_visible != that.is_visible) return false;
		if (product_category_uid != null ? !product_category_uid.equals(that.product_category_uid) : that.product_category_uid != null)
			return false;
		if (code != null ? !code.equals(that.code) : that.code != null) return false;
		return !(name != null ? !name.equals(that.name) : that.name != null);

	}

	@Override
	public ProductCategory get(String uid) {
		return _queryFirst(TABLE,
						ID,
						ProductCategory.class,
						"SELECT * FROM " + TABLE + " WHERE product_category_uid = ?",
						new String[] { uid });
	}

	@Override
	public int hashCode() {
		// Mixes the same fields that equals compares, so equal objects hash alike. For example,
		// with super.hashCode() 0, all strings null and is_visible true, the chain gives 0, 0, 0,
		// then 31*0+1 = 1.
		int result = super.hashCode();
		result = 31 * result + (product_category_uid != null ? product_category_uid.hashCode() : 0);
		result = 31 * result + (code != null ? code.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (is_visible ? 1 : 0);
		return result;
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean withId) {
		try {
			// An AppException is only logged, so fields assigned before the failing one keep their
			// new values and the rest stay unchanged.
			loadData(new RecordAccessor(bundle), withId, true);
		}
		catch(AppException exc) {
			Log.d("SyncableEntity", exc.getMessage(), exc);
		}
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		RecordAccessor accessor = new RecordAccessor(cursor);
		try {
			loadData(accessor, true, true);
		}
		catch(AppException exc) {
			Log.d("SyncableEntity", exc.getMessage(), exc);
		}
	}

	@Override
	public void loadFromJson(JSONObject json) throws AppException {
		try {
			// A failure is rethrown wrapped in an AppException that carries the
			// error_cloud_entity_load_arg message, with the original message as its argument.
			loadData(new RecordAccessor(json), false, false);
		}
		catch(AppException exc) {
			throw new AppException(R.string.error_cloud_entity_load_arg, exc, exc.getMessage());
		}
	}

	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}

	private RecordAccessor saveData(RecordAccessor accessor, boolean withId, boolean withSyncStatus) throws JSONException {
		if (withId) accessor.put(ID, id);
		accessor.put("product_category_uid", product_category_uid);
        accessor.put("code", code);
		accessor.put("name", name);
        accessor.put("is_visible", is_visible);
        if (withSyncStatus) accessor.put("sync_status", sync_status);
        return accessor;
	}

	@Override
	public void putToContainer(RecordAccessor accessor, boolean withId, boolean withSyncStatus) {
		try {
			// Passes true for sync status whatever the caller asks, so containers filled here
			// always get sync_status; a JSONException is only logged.
			saveData(accessor, withId, true);
		}
		catch(JSONException exc) {
			Log.d("SyncableEntity", exc.getMessage(), exc);
		}
	}

	@Override
	public JSONObject putToJson() {
		try {
			// Returns the accessor's JSON object. After a JSONException the error is reported and
			// the method returns null, so callers must handle null.
			return saveData(new RecordAccessor(new JSONObject()), false, false).json;
		} catch (JSONException exc) {
			ErrorReporter.report(exc, R.string.error_cloud_entity_save);
		}
		return null;
	}

	@Override
	public void saveJson() {
		save(DocumentStatus.SENT);
	}

	@Override
	public String toString() {
		// A missing or blank name shows a localized placeholder label taken from the application
		// instance.
		if (name == null || name.trim().isEmpty())
			return PantheonRAApplication.instance.getString(R.string.label_new_product_category);
		return name;
	}
}
