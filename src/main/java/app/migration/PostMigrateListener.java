package app.migration;

import app.sqlite.Database;

/**
 * Receives the database once migrations have been applied.
 */
public interface PostMigrateListener {
    void onPostMigrate(Database db);
}
