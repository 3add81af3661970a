package com.dorvovan.oaf.apiv3.device.pinpad.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens the key index database (tables mkey and wkey) in the process's temporary directory, creating
 * the tables on first use. Every call gives a new handle, which the caller closes.
 */
public class DBHelper {
    private static final String CREATE_MKEY = "CREATE TABLE IF NOT EXISTS mkey (mkeyIndex INTEGER PRIMARY KEY,"
            + " mkeyRealIndex INTEGER, takRealIndex INTEGER, tpkRealIndex INTEGER, tdkRealIndex INTEGER,"
            + " tekRealIndex INTEGER, isTmsKey INTEGER)";
    private static final String CREATE_WKEY = "CREATE TABLE IF NOT EXISTS wkey (wkeyIndex INTEGER PRIMARY KEY,"
            + " wkeyRealIndex INTEGER)";

    private SQLiteDatabase open() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                new File(System.getProperty("java.io.tmpdir"), "pinpad_keys.db"), null);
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
