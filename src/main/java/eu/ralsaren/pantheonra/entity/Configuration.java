/*
 * Maps rows of the tRA_ComConfiguration table to Configuration objects and converts them to and
 * from JSON, Android Bundles and RecordAccessor containers for syncing. Static finders build SQL
 * and hand it, with TABLE and ID, to the inherited _queryAll/_queryFirst helpers, which fill each
 * instance through loadFromCursor. Writes go through save(DocumentStatus), which takes the
 * inherited putContentValues output and replaces its status before _save. Local edits are saved as
 * READY, records loaded from JSON are stored as SENT through saveJson, and markAllSent stamps
 * every row in one UPDATE.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.text.StringUtils;

import app.database.DbSession;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

import app.holder.TypedHolder;
import app.syratra.CursorUtils;
import app.core.AppException;

public class Configuration extends SyncableEntity implements IJsonifiable 
{
	/**
	 * TABLE and ID are passed to every inherited helper; ID names SQLite's implicit ROWID column,
	 * so the key is the table's built-in row id.
	 */
	public static final String TABLE = "tRA_ComConfiguration";
	public static final String ID = "ROWID";
//--------------------------------------------------------------------------------------------------------------------------
	
	public String name;
	public String device_uid;
	public String configuration_group;
	public String description;
	public String text_value; 
	
//--------------------------------------------------------------------------------------------------------------------------
	public static EntityList<Configuration> getByConfigGroup(String configGroup, DocumentStatus syncStatus)
	{
		// A null status drops the sync_status filter entirely, so the caller gets every row of the
		// group whatever its sync state.
		if (syncStatus == null)
		{
			String sql = "SELECT * FROM tRA_ComConfiguration where configuration_group = ?";
			String[] args = {configGroup};
			return _queryAll(TABLE, ID, Configuration.class, sql, args);
		}
		else
		{
			String sql = "SELECT * FROM tRA_ComConfiguration where configuration_group = ? and sync_status = ?";
			String[] args = {configGroup, syncStatus.code};
			return _queryAll(TABLE, ID, Configuration.class, sql, args);
		}		
	}
//--------------------------------------------------------------------------------------------------------------------------
	public static Configuration getByConfigName(String configName)
	{
		String sql = "SELECT * FROM tRA_ComConfiguration where name = ?";
		String[] args = {configName};
		return _queryFirst(TABLE, ID, Configuration.class, sql, args);
	}
//--------------------------------------------------------------------------------------------------------------------------
	public static void markAllSent()
	{
		// Runs one UPDATE with no WHERE clause, so every row in the table gets sync_status "S",
		// not only rows that were READY.
		SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
		String sql = "UPDATE tRA_ComConfiguration SET sync_status = ?";
		String[] bindArgs = {"S"};
		db.execSQL(sql, bindArgs);
	}
//--------------------------------------------------------------------------------------------------------------------------		
	public static ArrayList<Configuration> query()
	{
		String sql = "SELECT * FROM tRA_ComConfiguration";
		return _queryAll(TABLE, ID, Configuration.class, sql, null);
	}
//--------------------------------------------------------------------------------------------------------------------------		
	public static ArrayList<Configuration> queryBySyncStatus(DocumentStatus status)
	{
		String sql = "SELECT * FROM tRA_ComConfiguration WHERE sync_status = ?";
		// The status is turned into the stored code by FormatUtils.valueToString before binding.
		String[] args = {FormatUtils.valueToString(status)};
    	return _queryAll(TABLE, ID, Configuration.class, sql, args);
	}
//--------------------------------------------------------------------------------------------------------------------------		
	public static ArrayList<Configuration> querySearch(String messageToSearch)
	{
		String sql = "SELECT * FROM tRA_ComConfiguration";
		String[] args = null;
		// A null or empty search skips the WHERE clause, and the method returns every row ordered
		// by name.
		if (messageToSearch != null && !messageToSearch.isEmpty())
		{
			// Splitting on a single space means two spaces in a row give an empty word; its
			// pattern "% %" matches every non-null name because the prepended space always
			// supplies the required space.
			String[] searchs = messageToSearch.split(" ");
			StringBuilder where = new StringBuilder();
			
			String condition = "";
			for (int i = 0; i < searchs.length; i++) 
			{
				where.append(condition).append("(' ' || name like ?)");	
				condition = " and ";
				// The array is rewritten in place with each word placed between "% " and "%", and
				// then reused directly as the bind arguments, one per placeholder.
				searchs[i] = StringUtils.concat(new StringBuilder("% "), searchs[i], "%");
			}
			sql += " WHERE (" + where.toString() + ") ";
			args = searchs;
		}
		sql += " order by name";		
		return _queryAll(TABLE, ID, Configuration.class, sql, args);
	}
//--------------------------------------------------------------------------------------------------------------------------	
	@Override
	public void markSent() 
	{
		baseMarkSent(TABLE, ID);		
	}
//--------------------------------------------------------------------------------------------------------------------------	
	public void save(DocumentStatus statusAfterSave) 
	{
		ContentValues cv = new ContentValues();
		// The values come from the inherited putContentValues; with a null status they are saved
		// unchanged, including whatever status it wrote.
		putContentValues(cv, false);
		if (statusAfterSave != null)
		{
			cv.remove("syncStatus");		// the status is stored under the sync_status column
			cv.put("sync_status", statusAfterSave.code);
		}			
		_save(TABLE, ID, cv);
	}
//--------------------------------------------------------------------------------------------------------------------------	
	@Override
	public void save() 
	{
		save(DocumentStatus.READY);
	}
//--------------------------------------------------------------------------------------------------------------------------		
	@Override
	public void delete() 
	{
		_delete(TABLE, ID);
	}
	
	/**
	 * Loads a single row by its ROWID through the generic Entity lookup.
	 */
	public static Configuration get(long id) {
		return Entity._get(TABLE, ID, Configuration.class, id);
	}

	@Override
	public Configuration get(String deviceUid)
	{
		// Looks up by the device_uid column and ignores this instance's own fields; when several
		// rows share the uid, the first one the query yields is returned.
		String sql = "SELECT * FROM tRA_ComConfiguration WHERE device_uid = ?";
		String[] args = {deviceUid};
		return _queryFirst(TABLE, ID, Configuration.class, sql, args);
	}
//--------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public JSONObject putToJson() 
	{
		try
		{
			JSONObject jobj = new JSONObject();
			// Null fields are written as JSONObject.NULL, because org.json drops a key that is put
			// with a plain null; the key stays present with a JSON null. Neither the id nor the
			// sync status is included.
			jobj.put("name", name != null ? name : JSONObject.NULL);
			jobj.put("device_uid", device_uid != null ? device_uid : JSONObject.NULL);
			jobj.put("configuration_group", configuration_group != null ? configuration_group : JSONObject.NULL);
			jobj.put("description", description != null ? description : JSONObject.NULL);
			jobj.put("text_value", text_value != null ? text_value : JSONObject.NULL);
			return jobj;
		}
		catch (JSONException e) 
		{
			// On failure the error is reported and null is returned, so callers must handle a null
			// result.
			ErrorReporter.report(e, R.string.error_cloud_entity_save);
		}
		return null;
	}

	@Override
	public void putToContainer(RecordAccessor recordAccessor, boolean includeId, boolean includeSyncStatus)
	{
		try
		{
			// The id is written only when asked for, while sync_status is always written through
			// FormatUtils.valueToString.
			if (includeId)
				recordAccessor.put(ID, id);
			recordAccessor.put("name", name);
			recordAccessor.put("device_uid", device_uid);
			recordAccessor.put("configuration_group", configuration_group);
			recordAccessor.put("description", description);
			recordAccessor.put("text_value", text_value);
			recordAccessor.put("sync_status", FormatUtils.valueToString(sync_status));
		}
		catch (JSONException e)
		{
			// A JSONException is only logged, so the accessor may be left holding just the fields
			// put before the failure.
			Log.d("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromCursor(Cursor r) 
	{
		// Each column is found by name, so the read does not depend on the column order of SELECT
		// *.
		id = r.getLong(r.getColumnIndex(ID));
		device_uid = r.getString(r.getColumnIndex("device_uid"));
		configuration_group = r.getString(r.getColumnIndex("configuration_group"));
		name = r.getString(r.getColumnIndex("name"));
		description = r.getString(r.getColumnIndex("description"));
		text_value = r.getString(r.getColumnIndex("text_value"));
		this.sync_status = DocumentStatus.fromCode(r.getString(r.getColumnIndex("sync_status")));
	}

	@Override
	public void saveJson() 
	{
		// A record taken from JSON is stored as SENT, so it is not picked up again as READY for
		// upload.
		save(DocumentStatus.SENT);
	}
//--------------------------------------------------------------------------------------------------------------------------
	

	@Override
	public void loadFromJson(JSONObject jobj) throws AppException 
	{
		try 
		{
			// The id and sync status are not read from JSON; each readString call is given the
			// field's current value along with the key.
			name = CursorUtils.readString(name, "name", jobj, false);
			device_uid = CursorUtils.readString(device_uid, "device_uid", jobj, false);
			configuration_group = CursorUtils.readString(configuration_group, "configuration_group", jobj, false);
			description = CursorUtils.readString(description, "description", jobj, false);
			text_value = CursorUtils.readString(text_value, "text_value", jobj, false);
		} 
		catch (AppException e) 
		{
			// Any read failure is rethrown as one AppException that carries the cause and its
			// message as the argument for the error_cloud_entity_load_arg string.
			throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
		}
	}
	
//--------------------------------------------------------------------------------------------------------------------------	
	
	public Configuration()
	{
		
	}

	@Override
	public void loadFromBundle(Bundle args, boolean includeId) 
	{
		// The Bundle is read through a TypedHolder; as with the cursor, the id is set only when
		// includeId is true, and sync_status is decoded with DocumentStatus.fromCode.
		TypedHolder h = new TypedHolder(args, 16);
		
		if (includeId)
			id = h.getLong(ID);
		
		name = h.getString("name");
		device_uid =  h.getString("device_uid");	
		configuration_group =  h.getString("configuration_group");
		description = h.getString("description");
		text_value =  h.getString("text_value");
		sync_status = DocumentStatus.fromCode(h.getString("sync_status"));
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		// The inherited comparison runs first, and then the five string fields are compared
		// null-safely, so two nulls count as equal.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof Configuration))
			return false;
		Configuration other = (Configuration) obj;
		if (configuration_group == null) 
		{
			if (other.configuration_group != null)
				return false;
		}
		else if (!configuration_group.equals(other.configuration_group))
			return false;
		if (description == null) 
		{
			if (other.description != null)
				return false;
		}
		else if (!description.equals(other.description))
			return false;
		if (device_uid == null) 
		{
			if (other.device_uid != null)
				return false;
		}
		else if (!device_uid.equals(other.device_uid))
			return false;
		if (name == null) 
		{
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		if (text_value == null) 
		{
			if (other.text_value != null)
				return false;
		}
		else if (!text_value.equals(other.text_value))
			return false;
		return true;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		// Hashes the same five fields on top of super.hashCode, in step with equals, so equal
		// objects give equal hashes.
		int result = super.hashCode();
		result = prime * result + ((configuration_group == null) ? 0 : configuration_group.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((device_uid == null) ? 0 : device_uid.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((text_value == null) ? 0 : text_value.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Returns the group rather than the name, and it may be null when the group is unset.
		return configuration_group; 
	}
	
}
