package com.dorvovan.oaf.apiv3.device.pinpad.db;

import android.database.sqlite.SQLiteDatabase;

public class DBHelper {
    private SQLiteDatabase mWritableDatabase;
    private SQLiteDatabase mReadableDatabase;
    public SQLiteDatabase getWritableDatabase() {
        return mWritableDatabase;
    }
    public void close() {
    }
    public SQLiteDatabase getReadableDatabase() {
        return mReadableDatabase;
    }
}
