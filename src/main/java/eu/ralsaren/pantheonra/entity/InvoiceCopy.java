/*
 * Stores copy records of an invoice, each holding a copy number and a timestamp, as rows of
 * tRA_MoveCopy linked through invoice_id and identified by acMoveCopyUid. Every load path (Bundle,
 * Cursor, JSON) goes through loadData and every write path through saveData, both working on a
 * RecordAccessor that wraps the source or target. Boolean flags decide whether the id and the sync
 * status are included. save() copies the sync status of the owning Invoice, while saveJson stores
 * SENT.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.core.AppException;
import app.enums.DocumentStatus;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class InvoiceCopy extends SyncableEntity implements IJsonifiable {
	public static final String LOG = "InvoiceCopyEntity";
	public static final String ID = "anMoveCopyId";
	public static final String TABLE = "tRA_MoveCopy";
	public static final String UID = "acMoveCopyUid";

	public Long invoice_id;
	public Integer anCopyNumber;
	public Date adCopyDatetime;

	String acMoveCopyUid;

	public InvoiceCopy() {
	}

	public static ArrayList<InvoiceCopy> get(Long invoice_id) {
		String where = "SELECT * FROM tRA_MoveCopy WHERE invoice_id = ?";
		String[] arg = new String[]{String.valueOf(invoice_id)};

		return Entity._queryAll(TABLE, ID, InvoiceCopy.class, where, arg);
	}

	/**
	 * Descending adCopyDatetime with LIMIT 1 returns only the most recent copy for the invoice.
	 */
	public static InvoiceCopy getLast(Long invoice_id) {
		String where = "SELECT * FROM tRA_MoveCopy WHERE invoice_id = ? ORDER BY adCopyDatetime DESC LIMIT 1";
		String[] arg = new String[]{String.valueOf(invoice_id)};

		return Entity._queryFirst(TABLE, ID, InvoiceCopy.class, where, arg);

	}

	/**
	 * Each getter receives the field's current value as its first argument; anCopyNumber and
	 * adCopyDatetime pass true as the last flag, unlike the uid and invoice id.
	 */
	private void loadData(RecordAccessor dao, boolean loadId, boolean loadSync) throws AppException {
		if (loadId)
			this.id = dao.getLong(this.id, ID, false);
		this.acMoveCopyUid = dao.getString(this.acMoveCopyUid, UID, false);
		this.invoice_id = dao.getLong(this.invoice_id, "invoice_id", false);
		this.anCopyNumber = dao.getInteger(this.anCopyNumber, "anCopyNumber", true);
		this.adCopyDatetime = dao.getDate(this.adCopyDatetime, "adCopyDatetime", true);
		// When loadSync is false, as for JSON input, sync_status keeps its current value.
		if (loadSync) {
			this.sync_status = DocumentStatus.fromCode(dao.getString(null, "sync_status", false));
		}
	}

	public static ArrayList<InvoiceCopy> queryBySyncStatus(DocumentStatus status) {
		String where = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		String[] arg = new String[]{FormatUtils.valueToString(status)};

		return Entity._queryAll(TABLE, ID, InvoiceCopy.class, where, arg);
	}

	/**
	 * Returns the same accessor it filled, so putToJson can take its json field directly.
	 */
	private RecordAccessor saveData(RecordAccessor dao, boolean putId, boolean putSync) throws JSONException {
		if (putId)
			dao.put(ID, this.id);
		dao.put(UID, this.acMoveCopyUid);
		dao.put("invoice_id", this.invoice_id);
		dao.put("anCopyNumber", this.anCopyNumber);
		dao.put("adCopyDatetime", this.adCopyDatetime);
		if (putSync)
			dao.put("sync_status", this.sync_status);
		return dao;
	}

	@Override
	public void delete() {
		_delete(TABLE, ID);
	}

	/**
	 * The class is checked before super.equals; the uid, invoice, copy number and copy time must
	 * then match, with two nulls counted as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		if (!super.equals(obj))
			return false;
		InvoiceCopy other = (InvoiceCopy) obj;
		if (this.acMoveCopyUid == null) {
			if (other.acMoveCopyUid != null)
				return false;
		} else if (!this.acMoveCopyUid.equals(other.acMoveCopyUid))
			return false;
		if (this.invoice_id == null) {
			if (other.invoice_id != null)
				return false;
		} else if (!this.invoice_id.equals(other.invoice_id))
			return false;
		if (this.anCopyNumber == null) {
			if (other.anCopyNumber != null)
				return false;
		} else if (!this.anCopyNumber.equals(other.anCopyNumber))
			return false;
		if (this.adCopyDatetime == null) {
			if (other.adCopyDatetime != null)
				return false;
		} else if (!this.adCopyDatetime.equals(other.adCopyDatetime))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((this.acMoveCopyUid == null) ? 0 : this.acMoveCopyUid.hashCode());
		result = prime * result + ((this.invoice_id == null) ? 0 : this.invoice_id.hashCode());
		result = prime * result + ((this.anCopyNumber == null) ? 0 : this.anCopyNumber.hashCode());
		result = prime * result + ((this.adCopyDatetime == null) ? 0 : this.adCopyDatetime.hashCode());
		return result;
	}

	/**
	 * Load errors are only logged, so the object may end up partly filled.
	 */
	@Override
	public void loadFromBundle(Bundle extra, boolean getId) {
		try {
			this.loadData(new RecordAccessor(extra), getId, true);
		} catch (AppException e) {
			Log.d(LOG, e.getMessage(), e);
		}

	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		RecordAccessor dao = new RecordAccessor(cursor);

		try {
			// Cursor rows always supply both the id and the sync status.
			this.loadData(dao, true, true);
		} catch (AppException e) {
			Log.d(LOG, e.getMessage(), e);
		}
	}

	@Override
	public void loadFromJson(JSONObject object) throws AppException {
		try {
			// JSON never carries the id or the sync status; failures are rethrown as the
			// cloud-load error.
			this.loadData(new RecordAccessor(object), false, false);
		} catch (AppException e) {
			throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
		}
	}

	@Override
	public void markSent() {
		this.baseMarkSent(TABLE, ID);
	}

	@Override
	public void putToContainer(RecordAccessor container, boolean putId, boolean putSync) {
		try {
			this.saveData(container, putId, true);
		} catch (JSONException e) {
			Log.d(LOG, e.getMessage(), e);
		}
	}

	@Override
	public JSONObject putToJson() {
		try {
			// Wraps a new JSONObject, fills it without the id or the sync status, and returns that
			// JSONObject.
			return this.saveData(new RecordAccessor(new JSONObject()), false, false).json;
		} catch (JSONException e) {
			ErrorReporter.reportError(e, R.string.error_cloud_entity_save);
			return null;
		}
	}

	/**
	 * Unlike InvoiceChange, no version timestamp is set before the row values are collected; a
	 * non-null status overwrites sync_status.
	 */
	public void save(DocumentStatus preserveStatus) {
		ContentValues values = new ContentValues();
		
		putContentValues(values, false);
		if (preserveStatus != null) {
			values.remove("syncStatus");
			values.put("sync_status", preserveStatus.code);
		}
		_save(TABLE, ID, values);
	}

	@Override
	public void saveJson() {
		this.save(DocumentStatus.SENT);
	}

	@Override
	public InvoiceCopy get(String uid) {
		String where = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
		String[] arg = new String[]{uid};

		return Entity._queryFirst(TABLE, ID, InvoiceCopy.class, where, arg);
	}

	@Override
	public void save() {
		// Requires a non-null invoice_id; the copy takes the current sync status of its invoice,
		// as loaded through Invoice.get.
		this.save(Invoice.get(invoice_id.longValue()).sync_status);
	}

}
