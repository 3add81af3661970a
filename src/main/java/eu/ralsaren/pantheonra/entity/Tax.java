/*
 * Holds a tax record (uid, code, reference, factor, type) stored in tRA_SetTax and exchanged as
 * JSON for cloud sync, with an extra per-tax code kept in tRA_SetRSTaxType. Static queries build
 * SQL and pass it to Entity helpers; group membership comes from the tRA_BillTaxGroupTax join
 * table. loadData and saveData map the fields for every container kind, and tax_type is resolved
 * separately for each source. On JSON import, loadFromJson stores rs_tax_type in a field, and
 * saveJson then saves the row as sent, writes or deletes that stored code, and clears the field.
 * putToJson adds the stored code back to the outgoing JSON.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import app.database.DbSession;
import app.syratra.CursorUtils;
import app.enums.CategoryCode;
import app.enums.CodedEnum;
import app.enums.DocumentStatus;
import app.enums.TaxType;
import app.enums.VatCategory;
import app.core.AppException;
import app.fiscal2.MoneyAmount;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class Tax extends SyncableEntity implements IJsonifiable{

	public static final String TABLE = "tRA_SetTax";
	public static final String JOINING_TABLE = "tRA_BillTaxGroupTax";
	public static final String ID = "tax_id";
	
	public static final String JOINING_TABLE_SR_TYPE = "tRA_SetRSTaxType";

	public String tax_uid;
	public String code;
	public String tax_ref;
	public MoneyAmount factor;
	public TaxType tax_type;
	private String rsTaxTypeFromJson = null;

	public Tax() {
		super();
	}

	public static Tax get(long id) {
		return Entity._get(TABLE, ID, Tax.class, id);
	}

	@Override
	public Tax get(String uid) {
		String selectStatement = "SELECT * FROM "+TABLE+" WHERE tax_uid = ?";
		return Entity._queryFirst(TABLE, ID, Tax.class, selectStatement, new String[]{uid});
	}

	public static Tax getByTaxRef(String taxRef) {
		String selectStatement = "SELECT * FROM "+TABLE+" where tax_ref = ?";
		return Entity._queryFirst(TABLE, ID, Tax.class, selectStatement, new String[]{taxRef});
	}

	public static ArrayList<Tax> query() {
		String orderBy="code";
		String selectStatement = "SELECT * FROM "+TABLE+" ORDER BY "+orderBy;
		return Entity._queryAll(TABLE, ID, Tax.class, selectStatement, null);
	}


	/**
	 * Returns the first row SQLite yields whose tax_ref equals the literal reference or whose
	 * factor equals the string form of the MoneyAmount built from 150000. The query has no ORDER
	 * BY, so when several rows match, which one comes first is not fixed.
	 */
	public static Tax getTaxByNameOrRate()
	{
		MoneyAmount rate = new MoneyAmount(150000);
		String[] selectionArgs = new String[]{"PDV 15%", rate.toString()};
		String selectStatement = "SELECT * FROM " + TABLE + " WHERE tax_ref = ? OR factor = ?";
		return Entity._queryFirst(TABLE, ID, Tax.class, selectStatement, selectionArgs);
	}

	public static String getNextCode(Character type)
	{
		return QueryHelpers.nextCode(TABLE, type, 'T');
	}

	/**
	 * Runs one queryByTaxGroupId query per group returned by TaxGroup.query and keys each list by
	 * the group id cast to int; for example, group 7 maps to the taxes linked to group 7.
	 */
	public static SparseArray<ArrayList<Tax>> queryAllTaxesByGroupId() {
		SparseArray<ArrayList<Tax>> allTaxesInGroup = new SparseArray<>();
		ArrayList<TaxGroup> taxGroups = TaxGroup.query();
		for (TaxGroup taxGroup : taxGroups) {
			int groupId = taxGroup.id.intValue();
			allTaxesInGroup.put(groupId, Tax.queryByTaxGroupId(groupId));
		}
		return allTaxesInGroup;
	}

	
	public static ArrayList<Tax> queryByTaxGroupId(long taxGroupId) {
		// Joins the group's rows in the link table to their tax rows and returns the tax columns.
		// The group id is appended straight into the SQL text rather than bound as a parameter.
		String sql = "SELECT b.* FROM "+JOINING_TABLE+" a "+
			"LEFT JOIN "+TABLE+" b ON a.tax_id = b.tax_id "+
			"WHERE a.tax_group_id = "+taxGroupId;
		return Entity._queryAll(TABLE, ID, Tax.class, sql, null);
	}

	public static ArrayList<Tax> querySearch(String search) {
		String orderBy="code";
		String[] sArgs = QueryHelpers.searchArgument(search);
		String sql = QueryHelpers.searchClause(search, "tax_ref", "code");
		// When searchClause returns an empty clause, all taxes are listed; in either case the
		// result is ordered by code.
		if (!TextUtils.isEmpty(sql)) {
			sql = "SELECT * FROM "+TABLE+" WHERE "+sql;
		} else {
			sql = "SELECT * FROM "+TABLE;
		}
		sql = sql+" ORDER BY "+orderBy;
		// The argument array is concatenated with itself, so [a] becomes [a, a]. searchClause was
		// given two columns, tax_ref and code.
		sArgs = FormatUtils.concatArrays(sArgs, sArgs);
		return Entity._queryAll(TABLE, ID, Tax.class, sql, sArgs);
	}

	/**
	 * hasId controls whether the id is read and isFromCloud controls whether sync_status is read.
	 * The other four fields are read with their current value passed first.
	 */
	private void loadData(RecordAccessor ra, boolean hasId, boolean isFromCloud) throws AppException {
		if (hasId) {
			id = ra.getLong(id, ID, false);
		}
		tax_uid = ra.getString(tax_uid,"tax_uid", false);
		code = ra.getString(code,"code", false);
		tax_ref = ra.getString(tax_ref,"tax_ref", false);
		factor = ra.getDecimal(factor,"factor", false);
		// tax_type is read by source kind: 1 bundle, 2 cursor, 3 content values, 4 JSON
		TaxType type = this.tax_type;
		BaseBundle bundle = ra.bundle;
		int sourceType = ra.storageType;
		// For bundle, content values and cursor sources, a code missing from byCode becomes
		// null with no error. Only the JSON branch rejects it.
		if (sourceType == 1 && bundle != null && bundle.containsKey("tax_type")) {
			type = TaxType.byCode.get(bundle.getString("tax_type"));
		} else if (sourceType == 3 && ra.values != null) {
			ContentValues values = ra.values;
			type = TaxType.byCode.get(values.getAsString("tax_type"));
		} else if (sourceType == 2 && ra.cursor != null) {
			Cursor cursor = ra.cursor;
			type = TaxType.byCode.get(cursor.getString(cursor.getColumnIndex("tax_type")));
		} else if (sourceType == 4 && ra.json != null) {
			JSONObject json = ra.json;
			try {
				// For JSON, an absent key keeps the current type, an explicit null sets it to
				// null, an unknown code throws, and a JSONException is rethrown as an AppException
				// that names the field.
				if (json.has("tax_type")) {
					if (!json.isNull("tax_type")) {
						type = TaxType.byCode.get(json.getString("tax_type"));
						if (type == null) {
							throw new AppException(R.string.error_cloud_entity_load_enum_arg2, "tax_type",
									json.getString("tax_type"));
						}
					} else {
						type = null;
					}
				}
			} catch (JSONException e) {
				throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{"tax_type"});
			}
			CursorUtils.checkRequired("tax_type", type, false);
		} else {
			type = null;
		}
		tax_type = type;
		if (isFromCloud)
			sync_status = ra.getSyncStatus();
	}

	/**
	 * toCloud alone decides whether sync_status is written, and hasId alone decides whether the id
	 * is written.
	 */
	private RecordAccessor saveData(RecordAccessor ra, boolean hasId, boolean toCloud)
			throws JSONException {
		if (hasId)
			ra.put(ID, id);
		ra.put("tax_uid", tax_uid);
		ra.put("code", code);
		ra.put("tax_ref", tax_ref);
		ra.put("factor", factor);
		ra.put("tax_type", tax_type);
		if (toCloud) {
			ra.put("sync_status", this.sync_status);
		}
		return ra;
	}

	@Override
	public int hashCode() {
		// Combines the parent hash with the same five fields that equals compares, counting null
		// as 0.
		int r = 0;
		r = r * 31 + super.hashCode();
		r = r * 31 + (factor == null ? 0 : factor.hashCode());
		r = r * 31 + (code == null ? 0 : code.hashCode());
		r = r * 31 + (tax_ref == null ? 0 : tax_ref.hashCode());
		r = r * 31 + (tax_type == null ? 0 : tax_type.hashCode());
		r = r * 31 + (tax_uid == null ? 0 : tax_uid.hashCode());
		return r;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj))
			return false;
		// The instanceof check lets a subclass instance equal a Tax. tax_type is compared by
		// reference rather than with equals.
		if (!(obj instanceof Tax))
			return false;
		Tax other = (Tax) obj;
		if (factor == null) {
			if (other.factor != null)
				return false;
		} else if (!factor.equals(other.factor))
			return false;
		if (code == null) {
			if (other.code != null)
				return false;
		} else if (!code.equals(other.code))
			return false;
		if (tax_ref == null) {
			if (other.tax_ref != null)
				return false;
		} else if (!tax_ref.equals(other.tax_ref))
			return false;
		if (tax_type != other.tax_type)
			return false;
		if (tax_uid == null) {
			if (other.tax_uid != null)
				return false;
		} else if (!tax_uid.equals(other.tax_uid))
			return false;
		return true;
	}

	@Override
	public void putToContainer(RecordAccessor ra, boolean forCloud,
								  boolean removeNulls) {
		try {
			// forCloud becomes hasId while toCloud is fixed at true, so sync_status is always
			// written to the container.
			saveData(ra, forCloud, true);
		} catch (JSONException e) {
			Log.errorWithException("SyncableEntity", e.getMessage(),e);
		}
	}

	@Override
	public void delete() {
		_delete(TABLE, ID);
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		RecordAccessor ra = new RecordAccessor(cursor);
		try {
			// Both flags are true, so a cursor load reads both the id and the sync status.
			loadData(ra, true, true);
		} catch (AppException e) {
			Log.errorWithException("SyncableEntity", e.getMessage(),e);
		}
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean isFromCloud) {
		try {
			// The cloud flag controls only the id; the sync status is always read from the bundle.
			loadData(new RecordAccessor(bundle), isFromCloud, true);
		} catch (AppException e) {
			Log.errorWithException("SyncableEntity", e.getMessage(),e);
		}
	}

	/**
	 * Reads the rs_tax_type code linked to this tax id and returns null when no row exists.
	 */
	private String getCustomTaxType()
	{
		// A new (unsaved) tax has no type yet. The cursor is closed in finally, even on the early
		// return.
		if (this.id == null) {
			return null;
		}
		SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
		String query = "SELECT rs_tax_type FROM " + JOINING_TABLE_SR_TYPE + " where " + ID + " = ?";
		String[] args = new String[]{this.id.toString()};
		Cursor cursor = db.rawQuery(query, args);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	private void setCustomTaxType(String customTaxType)
	{
		// A non-null code goes through SQLite replace, which overwrites any conflicting row; null
		// deletes the tax's row. Both paths use id, so this tax must already have one.
		SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();

		if (customTaxType != null)
		{
			ContentValues values = new ContentValues();
			values.put(ID, id);
			values.put("rs_tax_type", customTaxType);

			db.replace(JOINING_TABLE_SR_TYPE, null, values);
		}
		else
		{
			db.delete(JOINING_TABLE_SR_TYPE, ID + "=?", new String[]{id.toString()});
		}
	}

	/**
	 * Looks the stored code up in VatCategory.BY_CODE, so an unknown code yields null. Any
	 * exception from the lookup is logged at debug level and null is returned.
	 */
	public VatCategory getRSTaxType() {
		String rsTaxType = getCustomTaxType();
		if (rsTaxType != null) {
			try {
				return VatCategory.BY_CODE.get(rsTaxType);
			} catch (Exception e) {
				Log.debugWithException("SyncableEntity", "Error parsing RS tax type: " + rsTaxType, e);
			}
		}
		return null;
	}

	/**
	 * Reads the same stored code as getRSTaxType but resolves it through CategoryCode.byCode
	 * instead.
	 */
	public CategoryCode getKOTaxType() {
		String koTaxType = getCustomTaxType();
		if (koTaxType != null) {
			try {
				return CategoryCode.byCode.get(koTaxType);
			} catch (Exception e) {
				Log.debugWithException("SyncableEntity", "Error parsing KO tax type: " + koTaxType, e);
			}
		}
		return null;
	}

	/**
	 * Stores the enum's code; a null item deletes the stored row instead.
	 */
	public void setCustomEnumTaxType(CodedEnum item) {
		if (item != null) {
			setCustomTaxType(item.getCode());
		} else {
			setCustomTaxType(null);
		}
	}

	@Override
	public String toString() {
		// A tax_ref that is only whitespace counts as blank, so the localized new-tax label is
		// shown instead.
		if (tax_ref != null && !tax_ref.trim().isEmpty()) {
			return tax_ref;
		} else {
			return PantheonRAApplication.context.getString(R.string.label_new_tax);
		}
	}

	@Override
	public void save()
	{
		// A plain save marks the row READY.
		save(DocumentStatus.READY);
	}

	public void save(DocumentStatus status)
	{
		ContentValues content = new ContentValues();
		putContentValues(content, false);
		// A null status keeps whatever sync_status putContentValues produced; any other status
		// puts its code under sync_status.
		if (status != null) {
			content.remove("syncStatus");
			DecimalFormat formatter = FormatUtils.moneyFormat;
			content.put("sync_status", status.code);
		}
		_save(TABLE, ID, content);
	}

	@Override
	public void markSent()
	{
		baseMarkSent(TABLE, ID);
	}

	@Override
	public void loadFromJson(JSONObject json) throws AppException {
		try {
			// Both flags are false, so the JSON supplies neither the id nor the sync status. A
			// load failure is rethrown wrapped, carrying its message.
			loadData(new RecordAccessor(json), false, false);
		} catch (AppException e) {
			throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
		}
		// Only a present, non-null rs_tax_type is kept; otherwise the field is cleared, so the
		// next saveJson deletes the stored code.
		if (json.has("rs_tax_type") && !json.isNull("rs_tax_type"))
		{
			rsTaxTypeFromJson = CursorUtils.getJsonString(null, "rs_tax_type", json, true);
		}
		else
		{
			rsTaxTypeFromJson = null;
		}
	}

	@Override
	public void saveJson() {
		// The row is saved as SENT before the stored code is written. The field is then cleared,
		// so a later saveJson without a fresh loadFromJson deletes the stored code.
		save(DocumentStatus.SENT);

		setCustomTaxType(rsTaxTypeFromJson);
		rsTaxTypeFromJson = null;
	}

	@Override
	public JSONObject putToJson() {
		try {
			// Outgoing JSON carries neither the id nor the sync status. rs_tax_type is added only
			// when a stored code exists, and a JSONException is reported and makes the method
			// return null.
			RecordAccessor ra = saveData(new RecordAccessor(new JSONObject()), false, false);
			JSONObject result = ra.json;
			String rsTaxType = getCustomTaxType();
			if (rsTaxType != null)
				result.put("rs_tax_type", rsTaxType);
			return result;
		}
		catch(JSONException e) {
			ErrorReporter.report(e, R.string.error_cloud_entity_save);
			return null;
		}
	}
}
