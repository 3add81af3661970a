package com.dorvovan.oaf.apiv3.device.pinpad.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens the key index database (tables mkey and wkey) in the databases directory beside the process's
 * temporary directory (moving any copy left in the temporary directory there), creating
 * the tables on first use. Every call gives a new handle, which the caller closes.
 */
public class DBHelper {
    private static final String CREATE_MKEY = "CREATE TABLE IF NOT EXISTS mkey (mkeyIndex INTEGER PRIMARY KEY,"
            + " mkeyRealIndex INTEGER, takRealIndex INTEGER, tpkRealIndex INTEGER, tdkRealIndex INTEGER,"
            + " tekRealIndex INTEGER, isTmsKey INTEGER)";
    private static final String CREATE_WKEY = "CREATE TABLE IF NOT EXISTS wkey (wkeyIndex INTEGER PRIMARY KEY,"
            + " wkeyRealIndex INTEGER)";

    private SQLiteDatabase open() {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        File dir = new File(tmp.getParentFile(), "databases");
        dir.mkdirs();
        File file = new File(dir, "pinpad_keys.db");
        File old = new File(tmp, "pinpad_keys.db");
        if (!file.exists() && old.exists()) {
            old.renameTo(file);
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(CREATE_MKEY);
        db.execSQL(CREATE_WKEY);
        return db;
    }

    public SQLiteDatabase getWritableDatabase() {
        return open();
    }

    public SQLiteDatabase getReadableDatabase() {
        return open();
    }

    public void close() {
    }
}
