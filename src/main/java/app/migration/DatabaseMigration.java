/*
 * Holds a start and end schema version pair and leaves the upgrade work to a subclass's migrate,
 * which receives the open database.
 */
package app.migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

// upgrade helper class
public abstract class DatabaseMigration {
    public final int startVersion;
    public final int endVersion;

    public DatabaseMigration(int startVersion, int endVersion) {
        this.startVersion = startVersion;
        this.endVersion = endVersion;
    }

    public abstract void migrate(SupportSQLiteDatabase db);
}
