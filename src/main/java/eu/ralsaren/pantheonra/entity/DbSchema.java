/*
 * Holds an entity type, its table name and an ordered list of column descriptors built up by the
 * add calls, and can create empty entities of that type. addId and addUi each fill a single slot
 * once and also append it to columns. columnExists is a static check that walks every table of an
 * SQLite database.
 */
package eu.ralsaren.pantheonra.entity;

import app.util.AppUtils;

import java.util.ArrayList;

import org.apache.xml.security.stax.ext.ErrorsAndCallbacks;

public class DbSchema<E extends Entity> {
	public DbSchema(Class<E> type, String table) {
		this.entityType = type;
		this.tableName = table;
	}

	public void add(String name, Class<?> type) {
		columns.add(new DbColumn(type, name));
	}

	public void add(String name, Class<?> type, boolean mandatory) {
		columns.add(new DbColumn(type, name, mandatory));
	}

	/**
	 * Only the first call adds a column, which is a mandatory Long primary key. Later calls leave
	 * idColumn unchanged and only pass a message to ErrorsAndCallbacks.fail.
	 */
	public void addId(String name) {
		if (idColumn == null) {
			idColumn = new DbColumn(Long.class,
					name, true, true);
			columns.add(idColumn);
		} else {
			ErrorsAndCallbacks.fail("Only one ID column is allowed");
		}
	}

	/**
	 * Same once-only rule as addId, for a String column with a caller-chosen mandatory flag. It is
	 * not marked as primary key.
	 */
	public void addUi(String name, boolean mandatory) {
		if (uidColumn == null) {
			uidColumn = new DbColumn(String.class,
					name, mandatory);
			columns.add(uidColumn);
		} else {
			ErrorsAndCallbacks.fail("Only one ID column is allowed");
		}
	}

	/**
	 * Foreign keys are always stored as Long columns and never as primary keys.
	 */
	public void addFk(String name, boolean mandatory, DbSchema<?> fkSchema, String fkUidColumn) {
		columns.add(new DbColumn(Long.class, name, mandatory, false, fkSchema, fkUidColumn));
	}

	public DbColumn idColumn;
	public DbColumn uidColumn;
	public String tableName;

	public ArrayList<DbColumn> columns = new ArrayList<>();

	public Class<E> entityType;

	public E newEntity() {
		try {
			// Any failure of AppUtils.newInstance or the cast is rethrown unchecked, with the
			// entity type in the message.
			return entityType.cast(AppUtils.newInstance(entityType));
		} catch (Exception e) {
			throw new RuntimeException("Base._get cannot instantiate entity " + entityType, e);
		}
	}

	/** Whether a table of db's schema has a column of that name. */
	public static boolean columnExists(android.database.sqlite.SQLiteDatabase db, String column) {
		android.database.Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
		try {
			while (cursor.moveToNext()) {
				android.database.Cursor info = db.rawQuery("PRAGMA table_info(\"" + cursor.getString(0).replace("\"", "\"\"") + "\")", null);
				try {
					while (info.moveToNext()) {
						if (column.equalsIgnoreCase(info.getString(info.getColumnIndex("name")))) {
							return true;
						}
					}
				} finally {
					info.close();
				}
			}
			return false;
		} finally {
			cursor.close();
		}
	}
}
