/*
 * Holds a user group row from tRA_UserGroup and the group's set of permission links in
 * tRA_SecGroupPermission. Loading from JSON resolves permission uids to local ids and keeps them
 * in jsonPermissionIds. saveJson then saves the group and brings its link rows in line with that
 * set through savePermissionRelations. permissionIds caches the stored links: it is filled lazily
 * from Permission.queryByGroupId and updated after each sync. Deleting a group, marking it sent
 * and exporting it to JSON all throw.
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
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class Group extends Entity implements IJsonifiable
{
	public static final String TABLE = "tRA_UserGroup";
	public static final String PERM_REL_TABLE = "tRA_SecGroupPermission";
	
	public static final String ID = "group_id";
	
	/**
	 * Matched by get(String). loadFromJson fills it from the incoming "group_uid".
	 */
	public String group_uid;
	public String display_name;
	public String group_name;

	public static Group get(long id)
	{
		return _get(TABLE, ID, Group.class, id);
	}
	
	public static EntityList<Group> query()
	{
		return _queryAll(TABLE, ID, Group.class, "SELECT * FROM " + TABLE, null);
	}
	
	public static Group queryByName(String groupName)
	{
		return _queryFirst(TABLE, ID, Group.class,
				"SELECT * FROM " + TABLE + " WHERE group_name = ?", new String[] {groupName});
	}

	public static EntityList<Group> queryByUserId(long userId)
	{
		// Because of the inner JOIN, a link row with no matching group returns no row.
		return _queryAll(TABLE, ID, Group.class,
			"SELECT b.* FROM tRA_SetUserGroup a JOIN " + TABLE + " b ON a.group_id = b.group_id " +
			"WHERE a.user_id = " + userId, null);
	}
	
	/**
	 * upper() makes the ordering ignore case, so "alpha" sorts before "Beta".
	 */
	public static EntityList<Group> queryOrderByDisplayName()
	{
		return _queryAll(TABLE, ID, Group.class,
			"SELECT * FROM " + TABLE + " ORDER BY upper(display_name)", null);
	}
	
	/**
	 * Null means the last JSON had no usable "permissions" key, so saveJson leaves the link rows
	 * unchanged. An empty set means all links are removed.
	 */
	private HashSet<Long> jsonPermissionIds;
	private HashSet<Long> permissionIds;
	
	/**
	 * Builds the set once from the database and returns the same instance afterwards. An object
	 * with no id gets an empty set, and later calls do not query again.
	 */
	public HashSet<Long> getPermissionIds()
	{
		if (permissionIds == null)
		{
			permissionIds = new HashSet<Long>();
			if (id != null)
			{
				ArrayList<Permission> permissionList = Permission.queryByGroupId(id);
				for (Permission permission : permissionList)
					permissionIds.add(permission.id);
			}
		}
		return permissionIds;
	}

	@Override
	public void delete()
	{
		throw new RuntimeException("Not supported");
	}
	
	@Override
	public void deleteRelation(Long permissionId)
	{
		_deleteRelation(PERM_REL_TABLE, "tRA_SecPermission", ID, "permission_id", permissionId);
	}

	/**
	 * Checks super.equals before instanceof, then compares display_name, group_name and group_uid,
	 * with two nulls counting as equal.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if (this == o) return true;
		if (!super.equals(o)) return false;
		if (!(o instanceof Group)) return false;
		
		final Group that = (Group) o;
		if (display_name == null)
		{
			if (that.display_name != null) return false;
		}
		else if (!display_name.equals(that.display_name)) return false;
		
		if (group_name == null)
		{
			if (that.group_name != null) return false;
		}
		else if (!group_name.equals(that.group_name)) return false;

		if (group_uid == null)
		{
			if (that.group_uid != null) return false;
		}
		else if (!group_uid.equals(that.group_uid)) return false;
		
		return true;
	}
	
	@Override
	public Group get(String uid)
	{
		return _queryFirst(TABLE, ID, Group.class,
				"SELECT * FROM " + TABLE + " WHERE group_uid = ?", new String[] {uid});
	}
	
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + (display_name == null ? 0 : display_name.hashCode());
		result = 31 * result + (group_name == null ? 0 : group_name.hashCode());
		result = 31 * result + (group_uid == null ? 0 : group_uid.hashCode());
		return result;
	}
	
	/**
	 * A key that is missing, or a null bundle, sets the field to null instead of leaving its old
	 * value.
	 */
	@Override
	public void loadFromBundle(Bundle extras, boolean getId)
	{
		if (getId)
			id = extras != null && extras.containsKey(ID) ? extras.getLong(ID) : null;
		group_uid = extras != null && extras.containsKey("group_uid") ? extras.getString("group_uid") : null;
		group_name = extras != null && extras.containsKey("group_name") ? extras.getString("group_name") : null;
		display_name = extras != null && extras.containsKey("display_name") ? extras.getString("display_name") : null;
	}
	
	@Override
	public void loadFromCursor(Cursor c)
	{
		id = c.getLong(c.getColumnIndex(ID));
		group_uid = c.getString(c.getColumnIndex("group_uid"));
		group_name = c.getString(c.getColumnIndex("group_name"));
		display_name = c.getString(c.getColumnIndex("display_name"));
	}

	/**
	 * Works in two phases. Scalar fields are read first, then the "permissions" array of uids is
	 * turned into local permission ids.
	 */
	@Override
	public void loadFromJson(JSONObject jsonObj) throws AppException
	{
		try
		{
			group_uid = CursorUtils.readString(group_uid, "group_uid", jsonObj, false);
			group_name = CursorUtils.readString(group_name, "group_name", jsonObj, false);
			display_name = CursorUtils.readString(display_name, "display_name", jsonObj, false);
		}
		catch (AppException ex)
		{
			throw new AppException(R.string.error_cloud_entity_load_arg, ex, ex.getMessage());
		}
		
		try
		{
			// Reset first so that permissions from an earlier load never reach saveJson.
			jsonPermissionIds = null;
			if (jsonObj.has("permissions") && !jsonObj.isNull("permissions"))
			{
				jsonPermissionIds = new HashSet<Long>();
				JSONArray uids = jsonObj.getJSONArray("permissions");
				// An empty Permission is created only to call its uid lookup.
				Permission clPermission = new Permission();
				for (int a = 0; a < uids.length(); a++)
				{
					// A null entry or a uid with no local permission aborts the whole load. For
					// example, ["a", null] throws on the second entry.
					if (uids.isNull(a))
						throw new AppException(R.string.error_cloud_entity_load_arg2, TABLE, "Null pravo u listi prava");
					else
					{
						String uid = uids.getString(a);
						Permission perm = clPermission.get(uid);
						if (perm != null)
							jsonPermissionIds.add(perm.id);
						else
							throw new AppException(R.string.error_cloud_entity_load_bad_uid_arg3,
									TABLE, "permission_uid", uid);
					}
				}
			}
		}
		catch (JSONException ex)
		{
			throw new AppException(R.string.error_cloud_entity_load_arg2, ex, TABLE, ex.getMessage());
		}
	}
	
	@Override
	public void markSent()
	{
		throw new RuntimeException("Not supported");
	}

	/**
	 * doId decides whether the id is written. doDate has no effect here.
	 */
	@Override
	public void putToContainer(final RecordAccessor container, boolean doId, boolean doDate)
	{
		try
		{
			if (doId) container.put(ID, id);
			container.put("group_uid", group_uid);
			container.put("group_name", group_name);
			container.put("display_name", display_name);
        }
		catch (JSONException ex)
		{
        	Log.debugWithException("Entity", ex.getMessage(), ex);
        }
	}
	
	@Override
	public JSONObject putToJson()
	{
		throw new RuntimeException("Not supported");
	}
	
	@Override
	public void save()
	{
		final ContentValues cv = new ContentValues();
		putContentValues(cv, false);
		_save(TABLE, ID, cv);
	}
	
	/**
	 * Saves the group first, so a new group has an id before its permission links are written.
	 */
	@Override
	public void saveJson()
	{
		save();
		if (jsonPermissionIds != null)
			savePermissionRelations(jsonPermissionIds);
	}
	
	/**
	 * Shrani vse prave, ki imajo v argumentu vključen ID. Če baza vsebuje še kakšen ID, ta zapis izbriši.
	 */
	public void savePermissionRelations(HashSet<Long> ids)
	{
		// Fills the permissionIds cache before comparing. Example: stored {1,2} and ids {2,3} lead
		// to saveRelation(3), then deleteRelation(1), and the cache ends as {2,3}.
		getPermissionIds();
		for (Long nId : ids)
			if (!permissionIds.contains(nId))
				saveRelation(nId);
		
		// deleteRelation does not change permissionIds, so iterating over it here is undisturbed.
		for (Long oId : permissionIds)
			if (!ids.contains(oId))
				deleteRelation(oId);
		
		// Update permissionId cache
		permissionIds.clear();
		permissionIds.addAll(ids);
	}

	@Override
	public void saveRelation(Long permissionId)
	{
		_saveRelation(PERM_REL_TABLE, "tRA_SecPermission", ID, "permission_id", permissionId);
	}
	
	@Override
	public String toString()
	{
		// Returns only group_name, which may be null.
		return group_name;
	}
}
