/*
 * Holds a row of tRA_ComPrintText as a syncable entity with an active flag, the text itself, and a
 * parameters_json string that carries several options. The option getters and setters each parse
 * parameters_json and work on one key. Each setter writes the whole object back, so other keys
 * survive the call. Bundle, cursor and JSON loads and container and JSON writes each list the
 * columns directly. Persistence goes through SyncableEntity helpers keyed by TABLE and ID, with
 * save() marking READY and saveJson() marking SENT.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.TypedHolder;
import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import app.syratra.CursorUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;
import app.enums.DocumentType2;

public class PrintText extends SyncableEntity implements IJsonifiable {
	/**
	 * Keys inside the parameters_json object, not table columns.
	 */
	private final static String CANCELED = "canceled";
	private final static String INVOICE_TYPES = "invoice_types";
	private final static String PAYMENT_TYPES = "payment_types";
	private final static String SHOW_AS_NOTE = "show_as_note";
	public final static String TABLE = "tRA_ComPrintText";
	public final static String ID = "print_text_id";

	/**
	 * Stored as Y/N text in bundles and containers through isYes and booleanToYn, but as a real
	 * boolean in cloud JSON.
	 */
	public boolean	is_active;
	public String	parameters_json;
	public String	print_text_uid;
	public String	text;

	/**
	 * Returns all rows ordered by the local numeric id.
	 */
	public static ArrayList<PrintText> query() {
		String query = "SELECT * FROM tRA_ComPrintText order by print_text_id";

		return PrintText._queryAll(TABLE, ID, PrintText.class, query, null);
	}

	/**
	 * Matches the stored string form of the status, as written by save.
	 */
	public static ArrayList<PrintText> queryBySyncStatus(DocumentStatus syncStatus) {
		String query = "SELECT * FROM tRA_ComPrintText WHERE sync_status = ?";
		String[] args = new String[] { FormatUtils.valueToString(syncStatus) };

		return PrintText._queryAll(TABLE, ID, PrintText.class, query, args);
	}

	@Override
	public PrintText get(String uid) {
		String query = "SELECT * FROM tRA_ComPrintText WHERE print_text_uid = ?";
		String[] args = new String[] { uid };

		return PrintText._queryFirst(TABLE, ID, PrintText.class, query, args);
	}

	/**
	 * Returns 0 when there are no parameters, when the key is absent, or when parsing fails (after
	 * reporting the error). The stored int is narrowed to a byte, so 300 would come back as 44.
	 */
	public byte getCanceled() {
		if (!TextUtils.isEmpty(this.parameters_json)) {
			try {
				JSONObject j = new JSONObject(this.parameters_json);
				if (j.has(CANCELED)) return (byte) j.getInt(CANCELED);
			} catch (JSONException ex) {
				ErrorReporter.report(ex, R.string.error_cloud_json_decode);
				return 0;
			}
		}

		return 0;
	}

	/**
	 * Returns an empty list when there are no parameters or no invoice_types key, but null on a
	 * decode error, so callers can tell the two apart. A list filled only part-way before an error
	 * is discarded. Each stored code is mapped with DocumentType2.fromCode.
	 */
	public ArrayList<DocumentType2> getInvoiceTypes() {
		ArrayList<DocumentType2> result = new ArrayList<DocumentType2>();

		if (!TextUtils.isEmpty(this.parameters_json)) {
			try {
				JSONObject j = new JSONObject(this.parameters_json);

				if (j.has(INVOICE_TYPES)) {
					JSONArray ja = j.getJSONArray(INVOICE_TYPES);
					for (int i = 0; i < ja.length(); i++) {
						result.add(DocumentType2.fromCode(ja.getString(i)));
					}
				}
			} catch (JSONException e) {
				ErrorReporter.report(e, R.string.error_cloud_json_decode);
				return null;
			}
		}

		return result;
	}

	/**
	 * Follows the same rules as getInvoiceTypes: an empty list when absent, null on a decode
	 * error. Each code is mapped with PaymentType.getByCode.
	 */
	public ArrayList<PaymentType> getPaymentTypes() {
		ArrayList<PaymentType> result = new ArrayList<PaymentType>();

		if (!TextUtils.isEmpty(this.parameters_json)) {
			try {
				JSONObject j = new JSONObject(this.parameters_json);

				if (j.has(PAYMENT_TYPES)) {
					JSONArray ja = j.getJSONArray(PAYMENT_TYPES);
					for (int i = 0; i < ja.length(); i++) {
						result.add(PaymentType.getByCode(ja.getString(i)));
					}
				}
			} catch (JSONException e) {
				ErrorReporter.report(e, R.string.error_cloud_json_decode);
				return null;
			}
		}

		return result;

	}

	/**
	 * Returns false when the parameters or the key are absent, and also when parsing fails.
	 */
	public boolean getShowAsNote() {
		if (!TextUtils.isEmpty(this.parameters_json)) {
			try {
				JSONObject j = new JSONObject(this.parameters_json);
				if (j.has(SHOW_AS_NOTE)) return j.getBoolean(SHOW_AS_NOTE);
			} catch (JSONException ex) {
				ErrorReporter.report(ex, R.string.error_cloud_json_decode);
				return false;
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The 1231 and 1237 constants are the values Boolean.hashCode uses for true and false.
		result = prime * result + (is_active ? 1231 : 1237);
		result = prime * result + ((parameters_json == null) ? 0 : parameters_json.hashCode());
		result = prime * result + ((print_text_uid == null) ? 0 : print_text_uid.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Base-class equality is checked before the class comparison and the field comparisons.
		if (!super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		PrintText other = (PrintText) obj;
		if (is_active != other.is_active) return false;
		if (parameters_json == null) {
			if (other.parameters_json != null) return false;
		} else if (!parameters_json.equals(other.parameters_json)) return false;
		if (print_text_uid == null) {
			if (other.print_text_uid != null) return false;
		} else if (!print_text_uid.equals(other.print_text_uid)) return false;
		if (text == null) {
			if (other.text != null) return false;
		} else if (!text.equals(other.text)) return false;
		return true;
	}

	@Override
	public void loadFromBundle(Bundle b, boolean withId) {
		TypedHolder h = new TypedHolder(b, 16);

		// Reads the same keys that putToContainer writes. is_active arrives as Y/N text and
		// sync_status as a status code string.
		if (withId) this.id = h.getLong(ID);
		this.print_text_uid = h.getString("print_text_uid");
		this.text = h.getString("text");
		this.parameters_json = h.getString("parameters_json");
		this.is_active = FormatUtils.isYes(h.getString("is_active"));
		this.sync_status = DocumentStatus.fromCode(h.getString("sync_status"));
	}

	@Override
	public void loadFromCursor(Cursor c) {
		// Columns are found by name, so the column order in the SELECT does not matter.
		this.id = c.getLong(c.getColumnIndex(ID));
		this.print_text_uid = c.getString(c.getColumnIndex("print_text_uid"));
		this.text = c.getString(c.getColumnIndex("text"));
		this.parameters_json = c.getString(c.getColumnIndex("parameters_json"));
		this.is_active = CursorUtils.readCursorBoolean(c, "is_active");
		this.sync_status = DocumentStatus.fromCode(c.getString(c.getColumnIndex("sync_status")));
	}

	@Override
	public void loadFromJson(JSONObject j) throws AppException {
		try {
			// The UID is read with the last flag false, while text and parameters are read with it
			// true. id and sync_status are left untouched.
			this.print_text_uid = CursorUtils.readJsonString(this.print_text_uid, "print_text_uid", j, false);
			this.text = CursorUtils.readJsonString(this.text, "text", j, true);
			this.parameters_json = CursorUtils.readJsonString(this.parameters_json, "parameters_json", j, true);
			this.is_active = CursorUtils.readJsonBoolean(this.is_active, "is_active", j);
		} catch (AppException ae) {
			// Wrapped so the caller sees a localized load error that includes the original
			// message.
			throw new AppException(R.string.error_cloud_entity_load_arg, ae, new Object[] { ae.getMessage() });
		}
	}

	@Override
	public void markSent() {
		this.baseMarkSent(TABLE, ID);
	}

	@Override
	public void putToContainer(RecordAccessor r, boolean exportId, boolean withSyncStatus) {
		try {
			// is_active is written as Y/N text and the sync status as a string, matching what
			// loadFromBundle expects.
			if (exportId) r.put(ID, this.id);
			r.put("print_text_uid", this.print_text_uid);
			r.put("text", this.text);
			r.put("parameters_json", this.parameters_json);
			r.put("is_active", FormatUtils.booleanToYn(this.is_active));
			r.put("sync_status", FormatUtils.valueToString(this.sync_status));
		} catch (JSONException e) {
			// The failure is logged and swallowed, so the container may hold only the keys put
			// before it.
			Log.d("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public JSONObject putToJson() {
		JSONObject j = new JSONObject();
		try {
			// JSONObject.NULL keeps null fields as explicit null keys, because putting a plain
			// null into a JSONObject removes the key.
			j.put("print_text_uid", this.print_text_uid != null ? this.print_text_uid : JSONObject.NULL);
			j.put("text", this.text != null ? this.text : JSONObject.NULL);
			j.put("parameters_json", this.parameters_json != null ? this.parameters_json : JSONObject.NULL);
			j.put("is_active", this.is_active);

			return j;
		} catch (JSONException e) {
			ErrorReporter.report(e, R.string.error_cloud_entity_save);
			return null;
		}
	}

	/**
	 * Takes the same steps as the other entities' save: base ContentValues, with "syncStatus"
	 * swapped for a "sync_status" code when a status is given, then _save.
	 */
	public void save(DocumentStatus sync_status) {
		ContentValues values = new ContentValues();
		this.putContentValues(values, false);

		if (sync_status != null) {
			values.remove("syncStatus");
			values.put("sync_status", sync_status.code);
		}

		this._save(PrintText.TABLE, PrintText.ID, values);
	}

	/**
	 * Static lookup by the local numeric key.
	 */
	public static PrintText get(long id) {
		return PrintText._get(PrintText.TABLE, PrintText.ID, PrintText.class, id);
	}

	@Override
	public void save() {
		// Local saves are marked READY.
		this.save(DocumentStatus.READY);
	}

	@Override
	public void saveJson() {
		// Rows stored through saveJson are marked SENT.
		this.save(DocumentStatus.SENT);
	}

	@Override
	public void delete() {
		this._delete(PrintText.TABLE, PrintText.ID);
	}

	public void setCanceled(byte canceled) {
		try {
			// Starts from the existing parameters, or from an empty object when there are none, so
			// other option keys are kept. If parsing fails, the error is reported and
			// parameters_json is left unchanged.
			JSONObject j = TextUtils.isEmpty(this.parameters_json) ? new JSONObject() : new JSONObject(
					this.parameters_json);
			j.put(CANCELED, canceled);
			this.parameters_json = j.toString();
		} catch (JSONException ex) {
			ErrorReporter.report(ex, R.string.error_cloud_json_decode);
		}
	}

	public void setInvoiceTypes(ArrayList<DocumentType2> types) {
		try {
			JSONObject j = TextUtils.isEmpty(this.parameters_json) ? new JSONObject() : new JSONObject(
					this.parameters_json);
			JSONArray ja = new JSONArray();

			// Replaces the whole invoice_types array with each type's code. An empty list stores
			// an empty array, which getInvoiceTypes reads back as an empty list.
			for (DocumentType2 t : types)
				ja.put(t.code);
			j.put(INVOICE_TYPES, ja);
			this.parameters_json = j.toString();
		} catch (JSONException ex) {
			ErrorReporter.report(ex, R.string.error_cloud_json_decode);
		}
	}

	public void setPaymentTypes(ArrayList<PaymentType> types) {
		try {
			JSONObject j = TextUtils.isEmpty(this.parameters_json) ? new JSONObject() : new JSONObject(
					this.parameters_json);
			JSONArray ja = new JSONArray();

			// Replaces the whole payment_types array with each type's code. Unrelated keys are
			// kept.
			for (PaymentType t : types)
				ja.put(t.code);
			j.put(PAYMENT_TYPES, ja);
			this.parameters_json = j.toString();
		} catch (JSONException ex) {
			ErrorReporter.report(ex, R.string.error_cloud_json_decode);
		}
	}

	public void setShowAsNote(boolean show_as_note) {
		try {
			JSONObject j = TextUtils.isEmpty(this.parameters_json) ? new JSONObject() : new JSONObject(
					this.parameters_json);
			// Overwrites only the show_as_note key. A parse failure leaves parameters_json as it
			// was.
			j.put(SHOW_AS_NOTE, show_as_note);
			this.parameters_json = j.toString();
		} catch (JSONException ex) {
			ErrorReporter.report(ex, R.string.error_cloud_json_decode);
		}
	}

	@Override
	public String toString() {
		// Returns the raw text, which may be null.
		return this.text;
	}
}
