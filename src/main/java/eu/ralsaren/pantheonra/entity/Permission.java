/*
 * Maps rows of tRA_SecPermission to objects that can be filled from a cursor, a Bundle or JSON,
 * and written back through save. queryByGroupId lists the permissions of one group by joining the
 * group-permission link table. Delete, markSent and putToJson all throw, so the type can only be
 * loaded and stored, and saveJson stores cloud data exactly like a local save. equals and hashCode
 * first defer to the superclass and then compare or mix the three text fields.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.core.AppException;
import app.syratra.CursorUtils;
import app.util.RecordAccessor;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class Permission extends Entity implements IJsonifiable {
	public static final String TABLE = "tRA_SecPermission";
	public static final String ID = "permission_id";

	/**
	 * groupid is turned into text with String.valueOf and pasted into the SQL. A null groupid
	 * becomes "a.group_id = null", which in SQL matches no row.
	 */
	public static ArrayList<Permission> queryByGroupId(Long groupid) {
		String gubQuery = String.valueOf(groupid);
        // Because this is an inner JOIN, a link row whose permission_id has no match in
        // tRA_SecPermission yields no row.
        String qStr = "SELECT b.* FROM tRA_SecGroupPermission a JOIN tRA_SecPermission b ON a.permission_id = b.permission_id WHERE a.group_id = " + gubQuery;
        // No bind arguments are passed because the group id is already part of the query string.
        return _queryAll(TABLE, ID, Permission.class, qStr, null);
    }
	
	public String permission_uid;
	public String permission_name;
	public String description;

	/**
	 * Call this method when you need to store the object in the DB.
	 */
	@Override
	public void save() {
		ContentValues cv = new ContentValues();
		// false keeps the id out of the values, and _save receives the table and key column
		// separately.
		putContentValues(cv, false);
		_save(TABLE, ID, cv);
	}

	/**
	 * Call this method when you retrieve the object from cloud database.
	 */
	@Override
	public void saveJson() {
		// Cloud rows are stored the same way as local ones; this entity carries no sync status to
		// set.
		save();
	}
	
	public static Permission get(long id) {
		return _get(TABLE, ID, Permission.class, id);
	}

	@Override
	public Permission get(String uid) {
		String qStr = "SELECT * FROM " + TABLE
				+ " WHERE permission_uid = ?";
		String[] args = { uid };
		return _queryFirst(TABLE, ID, Permission.class, qStr, args);
	}

	@Override
	public void delete() {
		// Deleting, marking as sent and producing JSON all throw RuntimeException, so generic sync
		// or edit code must not reach them for this type.
		throw new RuntimeException("Not supported");
	}

	@Override
	public void markSent() {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		int columnIndex;
		// Columns are found by name, so their order in the query does not matter; queryByGroupId
		// selects b.*, which keeps these names.
		columnIndex = cursor.getColumnIndex(ID);
		this.id = cursor.getLong(columnIndex);
		columnIndex = cursor.getColumnIndex("permission_uid");
		permission_uid = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex("permission_name");
		permission_name = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex("description");
		description = cursor.getString(columnIndex);

	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean readId) {
		// With readId false the current id is kept, so bundle data can be loaded onto an existing
		// record without changing its key.
		if (readId) {
			this.id = bundle != null && bundle.containsKey(ID) ? bundle
					.getLong(ID) : null;
		}
		// Each field is set to null when the bundle is null or lacks the key, so no stale value
		// survives the reload.
		this.permission_uid = bundle != null
				&& bundle.containsKey("permission_uid") ? bundle
				.getString("permission_uid") : null;
		this.permission_name = bundle != null
				&& bundle.containsKey("permission_name") ? bundle
				.getString("permission_name") : null;
		this.description = bundle != null && bundle.containsKey("description") ? bundle
				.getString("description") : null;
	}

	@Override
	public void loadFromJson(JSONObject jsonObject) throws AppException {
		try {
			// Each reader is given the current field value together with the key. The id is never
			// read from JSON and keeps whatever value it had.
			permission_uid = CursorUtils.readString(permission_uid,
					"permission_uid", jsonObject, false);
			permission_name = CursorUtils.readString(permission_name,
					"permission_name", jsonObject, false);
			description = CursorUtils.readString(description,
					"description", jsonObject, false);

		} catch (AppException e) {
			// A failure from any reader is wrapped again with the load-argument message, keeping
			// the original as cause and its message as argument.
			throw new AppException(R.string.error_cloud_entity_load_arg, e,
					e.getMessage());
		}
	}

	@Override
	public JSONObject putToJson() {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void putToContainer(RecordAccessor rec, boolean withIdField,
			boolean forJson) {
		// A JSONException from any put is logged at debug level, and the fields after it are not
		// written.
		try {
			if (withIdField) {
				rec.put(ID, id);
			}
			rec.put("permission_uid", permission_uid);
			rec.put("permission_name", permission_name);
			rec.put("description", description);
		} catch (JSONException e) {
			Log.d("Entity", e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		// Returns the permission name, which is null when unset.
		return permission_name;
	}
	@Override
    public int hashCode() {
        final int prime = 31;
        // Seeds with super.hashCode() so the base class state is mixed with the three text fields,
        // matching equals, which also calls super.equals first.
        int result = super.hashCode();
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((permission_name == null) ? 0 : permission_name.hashCode());
        result = prime * result + ((permission_uid == null) ? 0 : permission_uid.hashCode());
        return result;
    }
	
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof Permission))
            return false;
        Permission other = (Permission) obj;
        // Null-safe comparison: two null fields count as equal, while null against non-null counts
        // as different; the same pattern repeats for each field.
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (permission_name == null) {
            if (other.permission_name != null)
                return false;
        } else if (!permission_name.equals(other.permission_name))
            return false;
        if (permission_uid == null) {
            if (other.permission_uid != null)
                return false;
        } else if (!permission_uid.equals(other.permission_uid))
            return false;
        return true;
    }
}
