/*
 * Describes one table column for DbSchema: its Java type and name, and whether it is mandatory, a
 * primary key, or a foreign key into another schema.
 */
package eu.ralsaren.pantheonra.entity;

public class DbColumn {

	/**
	 * Gives an optional column that is neither a primary key nor a foreign key.
	 */
	public DbColumn(Class<?> type, String colName) {
		this.type = type;
		this.name = colName;
		this.isMandatory = false;
	}

	public DbColumn(Class<?> type, String colName, boolean mandatory) {
		this.type = type;
		this.name = colName;
		this.isMandatory = mandatory;
	}

	public DbColumn(Class<?> type, String colName, boolean mandatory, boolean isPk) {
		this.type = type;
		this.name = colName;
		this.isMandatory = mandatory;
		this.isPk = isPk;
	}

	/**
	 * Always sets isFk. fkUidColumn names a column within fkSchema.
	 */
	public DbColumn(Class<?> type, String colName, boolean mandatory, boolean isPk,
	         DbSchema<?> fkSchema, String fkUidColumn) {
		this.type = type;
		this.name = colName;
		this.isMandatory = mandatory;
		this.isPk = isPk;
		this.isFk = true;
		this.fkSchema = fkSchema;
		this.fkUidColumn = fkUidColumn;
	}

	public Class<?> type;
	public String name;
	public boolean isPk;
	public boolean isMandatory;

	public boolean isFk;
	public DbSchema<?> fkSchema;
	public String fkUidColumn;
}
