/*
 * Persists a link row that pairs an exchange package ID with an exchange stream ID in the
 * tRA_LinkPackageStreams table, and maps it to and from cursors, bundles and JSON. Every mapping
 * goes through loadData and saveData, which include the ID column only on a full load or save, so
 * JSON output and database writes carry just the two relation columns. Database access uses the
 * Entity helpers, which share a per-table instance cache, so lookups by ID, UID or relation return
 * the cached instance when one exists.
 */
package eu.ralsaren.pantheonra.entity;

import app.core.AppException;
import app.holder.ErrorReporter;
import app.enums.DocumentStatus;
import app.util.RecordAccessor;
import app.text.StringUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class DocumentItemLink extends SyncableEntity implements IJsonifiable
{
	/** DocumentItemLink table name in database */
	public static final String TABLE = "tRA_LinkPackageStreams";
	/** DocumentItemLink ID column name in database */
	public static final String ID = "link_package_streams_id";
	/** DocumentItemLink UID column name in database */
	public static final String UID = "link_package_streams_uid";
	
	/** Log tag */
	public static final String LOG = "LinkPackageStreams";
	
	// Relations
	
	/** Exchange stream ID */
	public Long exchange_streams_id;
	
	/** Exchange package ID */
	public Long exchange_package_id;

	/**
	 * Create and save link between Exchange package and stream
	 * @param packageId
	 * @param streamsId
	 * @return DocumentItemLink
	 */
	public static DocumentItemLink createDocumentLink (long packageId, long streamsId)
	{
		// A new link has a null id, so saveAndCommit inserts a row inside a transaction and sets
		// id from the new rowid; if the save throws, the exception reaches the caller.
		DocumentItemLink link = new DocumentItemLink();
		link.exchange_package_id = packageId;
		link.exchange_streams_id = streamsId;
		
		link.saveAndCommit();
		return link;
	}
	
	/**
	 * Get document item link
	 * @param packageId
	 * @param streamsId
	 * @return DocumentItemLink
	 */
	public static DocumentItemLink getDocumentItemLink (long packageId, long streamsId)
	{
		// Matches on both relation columns; only the first matching row is returned, or null when
		// there is none.
		String sql = "SELECT * FROM " + TABLE + " WHERE exchange_package_id = " + packageId + " AND exchange_streams_id = " + streamsId;
		return _queryFirst(TABLE, ID, DocumentItemLink.class, sql, null);
	}
	
	/**
	 * Load object data from a record accessor
	 * @param ra
	 * @param fullLoad
	 * @param forDetailWindow
	 * @throws AppException
	 */
	private void loadData (RecordAccessor ra, boolean fullLoad, boolean forDetailWindow) throws AppException
	{
		// Only a full load (the cursor path, or a bundle load that asks for it) reads the ID
		// column; JSON loads leave id as it was.
		if (fullLoad)
		{
			id = ra.getLong(id, ID, false);
		}
		
		// Relations
		exchange_streams_id = ra.getLong(exchange_streams_id, "exchange_streams_id", true);
		exchange_package_id = ra.getLong(exchange_package_id, "exchange_package_id", true);
	}
	
	@Override
	public JSONObject putToJson () {
		try {
			// fullSave is false, so the JSON holds only the two relation IDs and not the local row
			// id; on a JSON error the failure is reported and null is returned.
			return saveData (new RecordAccessor(new JSONObject()), false, false).json;
		} catch (JSONException e) {
			ErrorReporter.reportError(e, R.string.error_cloud_entity_save);
			return null;
		}
	}
	
	@Override
	public void loadFromJson (JSONObject json) throws AppException
	{
		try {
			loadData (new RecordAccessor(json), false, false);
		} catch (AppException e) {
			// Rewraps the failure with a cloud-load message, keeping the original as the cause and
			// its message as the argument.
			throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}
	
	@Override
	public void saveJson () {
		// Stores the row and then marks it sent.
		save(DocumentStatus.SENT);
	}
	
	// delete
	@Override
	public void delete () {
		// Drops the cached instance and the row; a null id is reported instead of deleted.
		_delete(TABLE, ID);
	}
	
	public static DocumentItemLink get (long id) {
		// Returns the cached instance for this id if one exists, otherwise loads and caches it;
		// null when no row exists.
		return _get(TABLE, ID, DocumentItemLink.class, id);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass check runs first; only after it passes are the two relation IDs compared,
		// each null-safe.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		DocumentItemLink other = (DocumentItemLink) obj;
		if (exchange_streams_id == null) {
			if (other.exchange_streams_id != null)
				return false;
		} else if (!exchange_streams_id.equals(other.exchange_streams_id))
			return false;
		if (exchange_package_id == null) {
			if (other.exchange_package_id != null)
				return false;
		} else if (!exchange_package_id.equals(other.exchange_package_id))
			return false;
		return true;
	}
	
	/**
	 * Get DocumentItemLink by uid from database
	 * @param uid
	 * @return DocumentItemLink
	 */
	@Override
	public DocumentItemLink get (String uid) {
		String[] args = new String[]{uid};
		// The UID is bound as a query argument; the first matching row is returned, or null.
		return _queryFirst(TABLE, ID, DocumentItemLink.class, "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?", args);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Combines the same fields that equals compares, so equal links hash alike.
		int result = super.hashCode();
		result = prime * result + ((exchange_streams_id == null) ? 0 : exchange_streams_id.hashCode());
		result = prime * result + ((exchange_package_id == null) ? 0 : exchange_package_id.hashCode());
		return result;
	}

	/**
	 * Get DocumentItemLink from database by document id
	 * @param packageId
	 * @return ArrayList<DocumentItemLink>
	 */
	public static ArrayList<DocumentItemLink> queryByDocumentId(long packageId) {
		// Every link for the package, as an EntityList; instances already cached are returned as
		// they are in memory rather than reloaded from their rows.
		return _queryAll(TABLE, ID, DocumentItemLink.class, StringUtils.concat("SELECT * FROM " + TABLE + " WHERE exchange_package_id = ", packageId), null);
	}
	
	/**
	 * Get DocumentItemLink from database by document item id
	 * @param streamsId
	 * @return ArrayList<DocumentItemLink>
	 */
	public static ArrayList<DocumentItemLink> queryByDocumentItemId(long streamsId) {
		// Same lookup filtered by the stream column; an empty list when nothing matches.
		return _queryAll(TABLE, ID, DocumentItemLink.class, StringUtils.concat("SELECT * FROM " + TABLE + " WHERE exchange_streams_id = ", streamsId), null);
	}
	
	@Override
	public void loadFromBundle (Bundle bundle, boolean fullLoad)
	{
		try {
			loadData (new RecordAccessor(bundle), fullLoad, true);
		} catch (AppException e) {
			// Load errors are only logged, so fields read before the failure keep their new
			// values.
			Log.errorWithException(LOG, e.getMessage(), e);
		}
	}
	
	@Override
	public void loadFromCursor (Cursor cursor)
	{
		RecordAccessor ra = new RecordAccessor(cursor);
		try {
			// fullLoad must be true here, because the Entity query helpers cache the new instance
			// under the id it reads from the cursor.
			loadData (ra, true, true);
		} catch (AppException e) {
			Log.errorWithException(LOG, e.getMessage(), e);
		}
	}
	
	private RecordAccessor saveData (RecordAccessor ra, boolean fullSave, boolean forDetailWindow) throws JSONException
	{
		if (fullSave)
		{
			ra.put(ID, id);
		}
		ra.put("exchange_streams_id", exchange_streams_id);
		ra.put("exchange_package_id", exchange_package_id);
		
		return ra;
	}
	
	@Override
	public void putToContainer (RecordAccessor ra, boolean fullSave, boolean forDetailWindow)
	{
		try {
			saveData(ra, fullSave, true);
		} catch (JSONException e) {
			Log.errorWithException(LOG, e.getMessage(), e);
		}
	}
	
	@Override
	public void save ()
	{
		ContentValues cv = new ContentValues();
		// fullSave false keeps the id out of the values; _save uses the id field to choose between
		// insert and update.
		putContentValues(cv, false);
		_save(TABLE, ID, cv);
	}
	
	@Override
	public void markSent ()
	{
		baseMarkSent(TABLE, ID);
	}
	
	public void save (DocumentStatus status)
	{
		ContentValues cv = new ContentValues();
		putContentValues(cv, false);
		_save(TABLE, ID, cv);
		// Any status other than SENT only saves the row.
		if (status == DocumentStatus.SENT)
		{
			markSent();
		}
	}
}
