/*
 * A single-method callback that receives the SupportSQLiteDatabase in onPostMigrate.
 */
package app.migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

public interface PostMigrateListener {
    void onPostMigrate(SupportSQLiteDatabase db);
}
