/*
 * Records one edit made to an invoice (which parameter changed, its old and new value, when, and
 * by which user) as a row of TABLE. It converts that record between database cursor, Android
 * Bundle, RecordAccessor container and JSON forms. Static queries build SELECT statements with
 * bound arguments and pass them, with TABLE, ID and this class, to the Entity query helpers. Every
 * save path stamps version_uts with the current time and writes through putContentValues and
 * _save. The sync status is READY for local saves and SENT for records saved from JSON;
 * queryBySyncStatus selects by it and markSent delegates to baseMarkSent.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;
import app.holder.TypedHolder;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.core.AppException;
import app.syratra.CursorUtils;
import app.enums.DocumentStatus;
import app.print.PrinterSession;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class InvoiceChange extends SyncableEntity implements IJsonifiable {
	/**
	 * Primary-key column name, also used as the key for the id in Bundles and containers.
	 */
	public static final String ID = "invoice_change_id";
	public static final String TABLE = "tRA_Move_Undo";
	public static final String PARAM_PARTNER = "partner";
	public static final String PARAM_PAYMENT = "payment";
	public static final String PARAM_PAYMENT_TYPE_CODE = "PaymentTypeCode";
	public static final String PARAM_PAYMENT_TYPE_NAME = "PaymentTypeName";
	public static final String PARAM_PAYMENT_AMOUNT = "Amount";

	public String invoice_change_uid;
	public Long invoice_id;
	public Date change_uts;
	public String change_parameter;
	public String old_value;
	public String new_value;
	public Long user_id;
	public String user_name;
	/**
	 * Set to the current time on every save; it is not part of equals, hashCode or the JSON form.
	 */
	private Date version_uts;


	/**
	 * Builds a new record with a fresh uid and the current time, and reads both user fields from
	 * PrinterSession.getOrLoadUser(), which is called once for each field.
	 */
	public InvoiceChange(Long invoice_id, String change_param, String old_val, String new_val) {
		this.invoice_change_uid = FormatUtils.generateUid();
		this.invoice_id = invoice_id;
		this.change_uts = new Date();
		this.change_parameter = change_param;
		this.old_value = old_val;
		this.new_value = new_val;
		this.user_id = PrinterSession.getOrLoadUser().id;
		this.user_name = PrinterSession.getOrLoadUser().display_name;
	}


	/**
	 * Leaves every field null so the loadFrom* methods can fill it.
	 */
	public InvoiceChange() {
	}

	public static String getNextCode(Character docType) {
		return QueryHelpers.nextCode(TABLE, docType, 'S');
	}

	/**
	 * Matches changes made by any user whose tRA_SetUser row has this oib, so several users with
	 * the same oib all qualify; with no ORDER BY, which row comes back first is up to the query.
	 */
	public static InvoiceChange getinvoice_changeByOib(String oib) {
		String where = "SELECT * FROM " + TABLE + " WHERE user_id IN (SELECT user_id FROM tRA_SetUser WHERE oib = ?)";
		String[] arg = new String[]{oib};

		return Entity._queryFirst(TABLE, ID, InvoiceChange.class, where, arg);
	}

	/**
	 * Loads every row, unfiltered and unordered.
	 */
	public static ArrayList<InvoiceChange> query() {
		String sql = "SELECT * FROM " + TABLE;

		return Entity._queryAll(TABLE, ID, InvoiceChange.class, sql, null);
	}

	public static ArrayList<InvoiceChange> queryByInvoice(Long invoiceId) {
		// A null id yields null rather than an empty list, so callers must check for it.
		if (invoiceId == null) {
			return null;
		}
		// Ascending change_uts gives the edit history oldest first.
		String where = "SELECT * FROM " + TABLE + " WHERE invoice_id = ? ORDER BY change_uts";
		String[] arg = new String[]{String.valueOf(invoiceId)};

		return Entity._queryAll(TABLE, ID, InvoiceChange.class, where, arg);
	}

	public static ArrayList<InvoiceChange> queryBySyncStatus(DocumentStatus status) {
		String where = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		// The status goes through FormatUtils.valueToString, the same conversion putToContainer
		// applies to sync_status, so the stored text and the query argument line up.
		String[] arg = new String[]{FormatUtils.valueToString(status)};

		return Entity._queryAll(TABLE, ID, InvoiceChange.class, where, arg);
	}

	@Override
	public void delete() {
		_delete(TABLE, ID);
	}

	/**
	 * Two records are equal only when super.equals holds and the uid, invoice, time, parameter,
	 * both values and the user id and name all match, with two nulls counted as equal; version_uts
	 * and sync_status are not compared here.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		InvoiceChange other = (InvoiceChange) obj;
		if (change_parameter == null) {
			if (other.change_parameter != null) return false;
		} else if (!change_parameter.equals(other.change_parameter)) return false;
		if (change_uts == null) {
			if (other.change_uts != null) return false;
		} else if (!change_uts.equals(other.change_uts)) return false;
		if (invoice_change_uid == null) {
			if (other.invoice_change_uid != null) return false;
		} else if (!invoice_change_uid.equals(other.invoice_change_uid)) return false;
		if (invoice_id == null) {
			if (other.invoice_id != null) return false;
		} else if (!invoice_id.equals(other.invoice_id)) return false;
		if (new_value == null) {
			if (other.new_value != null) return false;
		} else if (!new_value.equals(other.new_value)) return false;
		if (old_value == null) {
			if (other.old_value != null) return false;
		} else if (!old_value.equals(other.old_value)) return false;
		if (user_name == null) {
			if (other.user_name != null) return false;
		} else if (!user_name.equals(other.user_name)) return false;
		if (user_id == null) {
			if (other.user_id != null) return false;
		} else if (!user_id.equals(other.user_id)) return false;
		return true;
	}

	@Override
	public InvoiceChange get(String uid) {
		String where = "SELECT * FROM " + TABLE + " WHERE invoice_change_uid = ?";
		String[] arg = new String[]{uid};

		return Entity._queryFirst(TABLE, ID, InvoiceChange.class, where, arg);
	}

	/**
	 * Mixes the same eight fields as equals with the usual multiplier 31, starting from
	 * super.hashCode(), so equal records hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((change_parameter == null) ? 0 : change_parameter.hashCode());
		result = prime * result + ((change_uts == null) ? 0 : change_uts.hashCode());
		result = prime * result + ((invoice_change_uid == null) ? 0 : invoice_change_uid.hashCode());
		result = prime * result + ((invoice_id == null) ? 0 : invoice_id.hashCode());
		result = prime * result + ((new_value == null) ? 0 : new_value.hashCode());
		result = prime * result + ((old_value == null) ? 0 : old_value.hashCode());
		result = prime * result + ((user_name == null) ? 0 : user_name.hashCode());
		result = prime * result + ((user_id == null) ? 0 : user_id.hashCode());
		return result;
	}

	@Override
	public void loadFromBundle(Bundle extra, boolean saveKey) {
		TypedHolder th = new TypedHolder(extra, 16);

		// When saveKey is false, id keeps whatever value it already had.
		if (saveKey)
			id = th.getLong(ID);
		invoice_change_uid = th.getString("invoice_change_uid");
		invoice_id = th.getLong("invoice_id");
		// Dates travel through the Bundle as SQL datetime strings, the form putToContainer writes
		// with formatSqlDateTime.
		change_uts = FormatUtils.parseSqlDateTime(th.getString("change_uts"));
		change_parameter = th.getString("change_parameter");
		old_value = th.getString("old_value");
		new_value = th.getString("new_value");
		user_id = th.getLong("user_id");
		user_name = th.getString("user_name");
		version_uts = FormatUtils.parseSqlDateTime(th.getString("version_uts"));
		sync_status = DocumentStatus.fromCode(th.getString("sync_status"));
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		// The id is read straight from the cursor, while the nullable numeric and date columns go
		// through CursorUtils helpers.
		id = cursor.getLong(cursor.getColumnIndex(ID));
		invoice_change_uid = cursor.getString(cursor.getColumnIndex("invoice_change_uid"));
		invoice_id = CursorUtils.getLongColumn(cursor, "invoice_id");
		change_uts = CursorUtils.getDateColumn(cursor, "change_uts");
		change_parameter = cursor.getString(cursor.getColumnIndex("change_parameter"));
		old_value = cursor.getString(cursor.getColumnIndex("old_value"));
		new_value = cursor.getString(cursor.getColumnIndex("new_value"));
		user_id = CursorUtils.getLongColumn(cursor, "user_id");
		user_name = cursor.getString(cursor.getColumnIndex("user_name"));
		version_uts = CursorUtils.getDateColumn(cursor, "version_uts");
		sync_status = DocumentStatus.fromCode(cursor.getString(cursor.getColumnIndex("sync_status")));
	}

	@Override
	public void loadFromJson(JSONObject object) throws AppException {
		try {
			// Each read gets the current field value as its first argument; old_value and
			// new_value pass true as the last flag, unlike the others. The id, sync_status and
			// version_uts are not read from JSON and keep their values.
			invoice_change_uid = CursorUtils.readJsonString(this.invoice_change_uid, "invoice_change_uid", object, false);
			invoice_id = CursorUtils.readJsonLong(this.invoice_id, "invoice_id", object, false);
			change_uts = CursorUtils.readJsonDate(this.change_uts, "change_uts", object, false);
			change_parameter = CursorUtils.readJsonString(this.change_parameter, "change_parameter", object, false);
			old_value = CursorUtils.readJsonString(this.old_value, "old_value", object, true);
			new_value = CursorUtils.readJsonString(this.new_value, "new_value", object, true);
			user_id = CursorUtils.readJsonLong(this.user_id, "user_id", object, false);
			user_name = CursorUtils.readJsonString(this.user_name, "user_name", object, false);
		} catch (AppException e) {
			// Any read failure is rethrown as the cloud-load error, with the original message as
			// its argument.
			throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
		}
	}

	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}

	@Override
	public void putToContainer(RecordAccessor container, boolean putKey, boolean putSyncStatus) {
		// A JSONException is only logged, so the container may be left partly filled.
		try {
			if (putKey)
				container.put(ID, id);
			container.put("invoice_change_uid", invoice_change_uid);
			container.put("invoice_id", invoice_id);
			container.put("change_uts", FormatUtils.formatSqlDateTime(change_uts));
			container.put("change_parameter", change_parameter);
			container.put("old_value", old_value);
			container.put("new_value", new_value);
			container.put("user_id", user_id);
			container.put("user_name", user_name);
			container.put("sync_status", FormatUtils.valueToString(sync_status));
			container.put("version_uts", FormatUtils.formatSqlDateTime(version_uts));
		} catch (JSONException e) {
			Log.d("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public JSONObject putToJson() {
		JSONObject json = new JSONObject();

		try {
			// Null fields are written as JSONObject.NULL, because org.json's put with a null value
			// removes the key instead of storing it.
			json.put("invoice_change_uid", invoice_change_uid != null ? invoice_change_uid : JSONObject.NULL);
			json.put("invoice_id", invoice_id != null ? invoice_id : JSONObject.NULL);
			json.put("change_uts", FormatUtils.formatJsonDateTime(change_uts));
			json.put("change_parameter", change_parameter != null ? change_parameter : JSONObject.NULL);
			json.put("old_value", old_value != null ? old_value : JSONObject.NULL);
			json.put("new_value", new_value != null ? new_value : JSONObject.NULL);
			json.put("user_id", user_id != null ? user_id : JSONObject.NULL);
			json.put("user_name", user_name != null ? user_name : JSONObject.NULL);
		} catch (JSONException e) {
			ErrorReporter.reportError(e, R.string.error_cloud_entity_save);
			// After reporting the error, the caller receives null instead of a partial object.
			return null;
		}

		return json;
	}

	public void save(DocumentStatus preserveStatus) {
		// The timestamp is set before the row values are collected, so the new time is the one
		// written.
		this.version_uts = new Date();
		
		ContentValues values = new ContentValues();
		
		putContentValues(values, false);
		// With a null preserveStatus, the sync status collected by putContentValues stays as it
		// is; otherwise sync_status is overwritten with the given status code.
		if (preserveStatus != null) {
			values.remove("syncStatus");
			values.put("sync_status", preserveStatus.code);
		}
		_save(TABLE, ID, values);
	}

	@Override
	public void saveJson() {
		// Records loaded from JSON are stored as SENT.
		save(DocumentStatus.SENT);
	}

	/**
	 * Looks up by numeric primary key, unlike the instance get(String), which matches
	 * invoice_change_uid.
	 */
	public static InvoiceChange get(long invoice_id) {
		return Entity._get(TABLE, ID, InvoiceChange.class, invoice_id);
	}

	@Override
	public void save() {
		this.version_uts = new Date();

		// Local saves always go out as READY.
		save(DocumentStatus.READY);
	}
}
