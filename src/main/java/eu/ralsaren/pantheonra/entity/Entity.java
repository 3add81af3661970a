/*
 * Base for SQLite-backed entities: subclasses supply the column mapping through putToContainer and
 * loadFromCursor and supply their own save and delete, while each base version of those throws a
 * RuntimeException. The static query helpers run SQL, read each row's id and consult DbSession's
 * per-table entity cache, so one id maps to one shared instance; saveToDb and _delete keep that
 * cache in step with inserts, updates and deletes. The AndCommit methods wrap a save, delete or
 * relation change in a DbSession transaction that is marked successful only if the operation
 * returns normally.
 */
package eu.ralsaren.pantheonra.entity;

import util.SoapPropertyHelper;

import app.syratra.CursorUtils;
import app.database.DbSession;
import app.holder.ErrorReporter;
import app.solver.StringUtil;
import app.util.AppUtils;
import app.util.RecordAccessor;
import prirazo.CrashReporter;
import app.text.StringUtils;

import com.bumptech.glide.QueryHelpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import org.apache.xml.security.stax.ext.ErrorsAndCallbacks;

public class Entity
{

	/** ID */
	public Long id;

	public void putToContainer (RecordAccessor ra, boolean fullSave, boolean forDetailWindow)
	{
		throw new RuntimeException("Entity must override putToContainer() method");
	}
	
	public void putContentValues (ContentValues cv, boolean fullSave)
	{
		// Database values are written with forDetailWindow false, while bundles get true.
		RecordAccessor ra = new RecordAccessor(cv);
		putToContainer(ra, fullSave, false);
	}
	
	public void putToBundle (Bundle bundle, boolean fullSave)
	{
		RecordAccessor ra = new RecordAccessor(bundle);
		putToContainer(ra, fullSave, true);
	}

	public void loadFromBundle (Bundle bundle, boolean fullLoad)
	{
		throw new RuntimeException("Entity must override loadFromBundle() method");
	}

	public void loadFromCursor (Cursor cursor)
	{
		throw new RuntimeException("Entity must override loadFromCursor() method");
	}

	// Utility methods for save and delete
	public static <E extends Entity> E _get (String table, String idColumn, Class<E> clazz, long id)
	{
		DbSession dbs = DbSession.getInstance();
		// Cache lookup comes first; an instance already held for this id is returned without
		// querying.
		E entity = (E)dbs.getEntity(table, id);
		if (entity != null)
			return entity;
		
		String sql = SoapPropertyHelper.concat("SELECT * FROM ", table, " WHERE ", idColumn, "=?");
		String[] args = new String[] {String.valueOf(id)};
		SQLiteDatabase db = dbs.getOpenDatabase();
		Cursor crs = db.rawQuery(sql, QueryHelpers.logQuery(sql, args));
		try
		{
			if (crs.moveToFirst())
			{
				// On a miss the entity is built, filled from the row and cached under the id it
				// read; no row yields null.
				entity = _newEntity(clazz);
				entity.loadFromCursor(crs);
				dbs.putEntity (table, entity.id, entity);
			}
		}
		finally
		{
			crs.close();
		}
		return entity;
	}
	
	public static <E extends Entity> E _getByUid (String table, String idColumn, String uidColumn, Class<E> clazz, String uid)
	{
		String sql = SoapPropertyHelper.concat("SELECT * FROM ", table, " WHERE ", uidColumn, " = ?");
		String[] args = new String[]{uid};
		return _queryFirst (table, idColumn, clazz, sql, args);
	}

	//**** Utility methods
	public void save ()
	{
		throw new RuntimeException("Entity must override save() method");
	}

	public void _save (String table, String idColumn, ContentValues cv)
	{
		try
		{
			// Only foreign-key violations get an extra log line; every constraint exception is
			// rethrown to the caller.
			saveToDb(table, idColumn, cv);
		}
		catch (SQLiteConstraintException e)
		{
			if (CursorUtils.isForeignKeyViolation(e))
				Log.errorWithException("Entity", "FOREIGN KEY on save " + table + " class=" + getClass().getName(), e);
			throw e;
		}
	}

	// inserts new or updates existing record
	private void saveToDb (String table, String idColumn, ContentValues cv)
	{
		SQLiteDatabase db;
		DbSession dbs = DbSession.getInstance();
		// A null id means the entity has never been stored, so it is inserted and the returned
		// rowid becomes its id.
		if (id == null)
		{
			Log.log(3, "Entity", "insert " + table + ": " + cv);
			db = dbs.getOpenDatabase();
			long rowid = db.insertOrThrow(table, null, cv);
			if (rowid != -1) // created
			{
				id = rowid;
				dbs.putEntity(table, rowid, this);
				return;
			}
			else
			{
				ErrorsAndCallbacks.fail("Cannot create " + getClass().getName());
			}
		}
		else
		{
			Log.log(3, "Entity", "update " + table + ": " + id + ", " + cv);
			db = dbs.getOpenDatabase();
			String where = idColumn + "=?";
			String[] whereArgs = new String[] {String.valueOf(id)};
			// Update by id; the number of affected rows chooses the case below.
			int numRows = db.update(table, cv, where, whereArgs);
			switch (numRows)
			{
			case 0: // not found (id does not exist or has been deleted)
				Cursor crs = null;
				try
				{
					db = dbs.getOpenDatabase();
					// Zero rows: check whether the id exists at all. If it does, the update itself
					// failed and is thrown; if not, the row was removed and the entity is inserted
					// again.
					crs = db.query(table, new String[] {idColumn}, where, whereArgs, null, null, null);
					if (crs.moveToFirst())
					{
						throw new RuntimeException("Cannot update " + getClass().getName() + " (0 rows affected)");
					}
					else
					{
						Log.log(5, "Entity", "Entity " + getClass().getName() + " with id " + id
								+ " does not exist in database, attempting insert");
						// Re-inserting replaces id with the new rowid, which can differ from the
						// old id when the values omit the id column, e.g. id 42 was removed and
						// the insert returns 57.
						long rowid = db.insertOrThrow(table, null, cv);
						if (rowid != -1) // created
						{
							id = rowid;
							dbs.putEntity(table, rowid, this);
							return;
						}
						else
						{
							throw new RuntimeException("Cannot create " + getClass().getName() + " (was trying to update non-existent entity)");
						}
					}
				}
				finally
				{
					if (crs != null) crs.close();
				}
			// Case 0 never reaches this case, because every path above returns or throws.
			case 1: // OK
				dbs.putEntity(table, id, this);
				return;
			default: // too many
				Log.log(5, "Entity", "Update affected " + numRows + " rows instead of 1 for " + getClass().getName() + " id " + id);
				throw new RuntimeException("Cannot update " + getClass().getName() + " (" + numRows + " rows affected)");
			}
		}
	}

	public void delete ()
	{
		throw new RuntimeException("Entity must override delete() method");
	}

	/**
	 * If save throws, the transaction is never marked successful before it ends.
	 */
	public void saveAndCommit ()
	{
		DbSession.beginTransaction2();
		try
		{
			save();
			DbSession.setTransactionSuccessful2();
		}
		finally
		{
			DbSession.endTransaction();
		}
	}

	public void deleteAndCommit ()
	{
		DbSession.beginTransaction2();
		try
		{
			delete();
			DbSession.setTransactionSuccessful2();
		}
		finally
		{
			DbSession.endTransaction();
		}
	}

	public void _delete (String table, String idColumn)
	{
		String details = "Object details: ";
		// A null id cannot match a row, so the entity is reported with its full values, when they
		// can be gathered, and nothing is deleted.
		if (id == null)
		{
			try
			{
				ContentValues cv = new ContentValues();
				putContentValues(cv, true);
				details = "Object details: " + cv;
			}
			catch (Throwable e)
			{
				// details are optional, report without them
			}
			Log.logStackTrace("Entity");
			CrashReporter.reportException(null, "Deleting Entity with null id: " + table, details);
			return;
		}
		DbSession dbs = DbSession.getInstance();
		// The cache entry is dropped before the delete runs, so it is gone even if the delete
		// throws.
		dbs.removeEntity(table, id);
		Log.log(3, "Entity", "delete " + table + ": " + id);
		SQLiteDatabase db = dbs.getOpenDatabase();
		String where = idColumn + "=?";
		String[] whereArgs = new String[] {String.valueOf(id)};
		int numRows = 0;
		try
		{
			numRows = db.delete(table, where, whereArgs);
		}
		catch (SQLiteConstraintException e)
		{
			if (CursorUtils.isForeignKeyViolation(e))
				Log.errorWithException("Entity", "FOREIGN KEY on delete " + table + " class=" + getClass().getName(), e);
			throw e;
		}

		switch (numRows)
		{
		// Zero rows is accepted, so deleting a row that is already gone does nothing; more than
		// one row throws after those rows are already deleted.
		case 0: // not found
			break;
		case 1: // OK
			break;
		default: // too many
			throw new RuntimeException("Cannot delete " + getClass().getName() + " (numRows=" + numRows + ")");
		}
	}

	// deletes all relations of this id, and returns the number of affected rows
	public int _deleteAllRelations (String table, String idColumn)
	{
		// Removes every row whose idColumn equals this id and leaves the entity cache alone; the
		// count is returned, and 0 on a null id.
		if (id == null)
		{
			ErrorsAndCallbacks.fail("Cannot delete null relation " + getClass().getName());
			return 0;
		}
		DbSession dbs = DbSession.getInstance();

		Log.log(3, "Entity", "delete all relations " + table + ": " + id);
		SQLiteDatabase db = dbs.getOpenDatabase();
		String where = StringUtil.concat(idColumn, "=?");
		String[] whereArgs = new String[] {String.valueOf(id)};
		return db.delete(table, where, whereArgs);
	}

	// column1 must be this id, and the second column is reference to some related entity
	public void _deleteRelation (String table, String idColumn, String column1, String column2, Long id2)
	{
		if (id == null || id2 == null)
		{
			ErrorsAndCallbacks.fail("Cannot delete null relation " + getClass().getName());
			return;
		}
		DbSession dbs = DbSession.getInstance();

		Log.log(3, "Entity", "delete relation " + table + ": " + id + "," + id2);
		SQLiteDatabase db = dbs.getOpenDatabase();
		// Builds "column1=? AND column2=?", bound to this id and id2.
		String where = StringUtils.appendToString(new StringBuilder().append(column1).append("=? AND "), column2, "=?");
		String[] whereArgs = new String[] {String.valueOf(id), String.valueOf(id2)};
		int numRows = db.delete(table, where, whereArgs);

		// Exactly one row must match; none or several both go to fail, and several are already
		// deleted by then.
		if (numRows == 1)
			return; // OK
		else
			ErrorsAndCallbacks.fail("Cannot delete relation " + getClass().getName());
	}

	// column1 must be this id, and the second column is reference to some related entity
	public void _saveRelation (String table, String idColumn, String column1, String column2, Long id2)
	{
		if (id == null || id2 == null)
		{
			ErrorsAndCallbacks.fail("Cannot insert null relation " + getClass().getName());
			return;
		}
		DbSession dbs = DbSession.getInstance();

		Log.log(3, "Entity", "insert relation " + table + " relation: " + id + "," + id2);
		ContentValues cv = new ContentValues();
		// column1 takes this entity's id and column2 the related id.
		cv.put(column1, id);
		cv.put(column2, id2);
		
		long rowid;
		try {
		SQLiteDatabase db = dbs.getOpenDatabase();
		rowid = db.insertOrThrow(table, null, cv);
		} catch (SQLiteConstraintException e) {
			if (CursorUtils.isForeignKeyViolation(e))
				Log.errorWithException("Entity", "FOREIGN KEY on relation " + table, e);
			throw e;
		}
		if (rowid != -1) // created
			return; // OK
		else // -1: insert failed
			ErrorsAndCallbacks.fail("Cannot create relation " + getClass().getName());
	}

	public void saveRelation (Long id2)
	{
		throw new RuntimeException("Entity must override saveRelation() method");
	}

	public void saveRelationAndCommit (Long id2)
	{
		DbSession.beginTransaction2();
		try
		{
			saveRelation(id2);
			DbSession.setTransactionSuccessful2();
		}
		finally
		{
			DbSession.endTransaction();
		}
	}

	public void deleteRelation (Long id2)
	{
		throw new RuntimeException("Entity must override deleteRelation() method");
	}

	public void deleteRelationAndCommit (Long id2)
	{
		DbSession.beginTransaction2();
		try
		{
			deleteRelation(id2);
			DbSession.setTransactionSuccessful2();
		}
		finally
		{
			DbSession.endTransaction();
		}
	}

	public static final String LOG = "Entity";

	@SuppressWarnings ("unchecked")
	public static <T> T _queryOne (String sql)
	{
		DbSession dbs = DbSession.getInstance();
		SQLiteDatabase db = dbs.getOpenDatabase();
		String rez = new String();
		
		Cursor crs = db.rawQuery(sql, null);
		
		try
		{
			// Returns the url column of the first row as a string, or the literal "error" when the
			// query returns no rows; both are cast unchecked to T, so callers must expect a
			// String.
			if(crs.getCount() > 0)
			{
				crs.moveToFirst();
				rez = crs.getString(crs.getColumnIndex("url"));
			}
			else
			{
				return (T) "error";
			}
		}
		finally
		{
			crs.close();
		}
		
		return (T) rez;
	}
	
	public static <E extends Entity> EntityList<E> _queryAll (String table, String idColumn, Class<E> clazz, String sql, String... sqlArgs)
	{
		EntityList<E> entList = new EntityList<E>();
		DbSession dbs = DbSession.getInstance();
		SQLiteDatabase db = dbs.getOpenDatabase();
		Cursor crs = db.rawQuery(sql, QueryHelpers.logQuery(sql, sqlArgs));
		try
		{
			for (boolean more = crs.moveToFirst(); more; more = crs.moveToNext())
			{
				// Each row's id is read first; a cached instance for it is used as it is, so its
				// in-memory state wins over the row's values.
				long id = crs.getLong(crs.getColumnIndex(idColumn));
				E e = (E) dbs.getEntity(table, id);
				if (e == null)
				{
					e = _newEntity(clazz);
					e.loadFromCursor(crs);
					dbs.putEntity(table, e.id, e);
				}
				entList.addEntity(e);
			}
		}
		finally
		{
			crs.close();
		}
		// No rows give an empty list.
		return entList;
	}
	
	public static <E extends Entity> E _queryFirst (String table, String idColumn, Class<E> clazz, String sql, String... sqlArgs)
	{
		E e = null;
		DbSession dbs = DbSession.getInstance();
		SQLiteDatabase db = dbs.getOpenDatabase();
		Cursor crs = db.rawQuery(sql, QueryHelpers.logQuery(sql, sqlArgs));
		try
		{
			// Only the first row is used, with the same cache rule as _queryAll; no rows give
			// null.
			if (crs.moveToFirst())
			{
				long id = crs.getLong(crs.getColumnIndex(idColumn));
				e = (E) dbs.getEntity(table, id);
				if (e == null)
				{
					e = _newEntity(clazz);
					e.loadFromCursor(crs);
					dbs.putEntity(table, e.id, e);
				}
			}
		}
		finally
		{
			crs.close();
		}
		return e;
	}

	public static <E extends Entity> E _newEntity (Class<E> clazz)
	{
		E e = null;
		try
		{
			// A failure is logged and reported, and null is returned instead of an exception.
			e = (E) AppUtils.newInstance(clazz);
		}
		catch (Exception ex)
		{
			Log.errorWithException(LOG, "Error creating new entity " + clazz, ex);
			ErrorReporter.reportFailure("Base._get cannot instantiate entity ", clazz, ex);
		}
		return e;
	}

	@Override
	public int hashCode ()
	{
		final int prime = 31;
		int result = 1;
		// The hash uses only id, matching equals.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals (Object obj)
	{
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		// Any two Entity instances with equal ids are equal here, whatever their class, and two
		// never-saved entities (both ids null) are equal too.
		if (!(obj instanceof Entity))
			return false;
		Entity e = (Entity)obj;
		if (id == null)
		{
			if (e.id != null)
				return false;
		}
		else if (!id.equals(e.id))
			return false;

		return true;
	}

	public Long getOrMakeId ()
	{
		// Saving an unsaved entity is how it gets an id; this method opens no transaction of its
		// own.
		if (id == null)
		{
			try
			{
				save();
			}
			catch (RuntimeException e)
			{
				throw new RuntimeException("Cannot generate ID because save has failed. Probably not all data is prepared for save: " + e, e);
			}
		}
		return id;
	}

	public DbSchema<?> getSchema ()
	{
		throw new RuntimeException("Entity must override getSchema() method");
	}

}
