/*
 * Adapts an Android SQLiteStatement to SqlStatement: insert runs executeInsert and returns the new
 * row id, or -1 on failure, while updateOrDelete returns the count of rows changed.
 */
package app.db;

import android.database.sqlite.SQLiteStatement;

import app.sqlite.SqlStatement;

public final class SQLiteStatementWrapper extends StatementBase implements SqlStatement {
    public final SQLiteStatement statement;

    public SQLiteStatementWrapper(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public final long insert() {
        return statement.executeInsert();
    }

    @Override
    public final int updateOrDelete() {
        return statement.executeUpdateDelete();
    }
}
