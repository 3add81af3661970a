/*
 * Keeps two SQLite tables, "mkey" and "wkey", that map a logical key index to real key slots, and
 * turns their rows into KeyBean and WKeyBean objects. Each data method gets a database from the
 * DBHelper, runs one statement or query, and closes it before returning, so no handle is held
 * between calls. The two addKey methods first call the matching query method, which opens and
 * closes its own readable handle, to choose between update and insert. The query methods return
 * null when SQLiteException is thrown, and queryAllMkey then returns null instead of a list.
 */
package com.dorvovan.oaf.apiv3.device.pinpad.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.WKeyBean;

import java.util.ArrayList;
import java.util.List;

/**
 * des:数据库操作辅助类
 */
public class DBUtils {
    private static final String TAG = DBUtils.class.getSimpleName();

    private DBHelper helper = new DBHelper();

    /**
     * 添加keyBean到数据库（当索引值已经存在时进行更新）
     */
    public void addKey(KeyBean keyBean) {
        // The lookup runs before the writable handle is opened. It is also null when the query
        // throws SQLiteException, so that case takes the insert path.
        boolean isDbKeyIndexExist = queryBymKeyIndex(keyBean.getmKeyIndex()) != null;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mkeyIndex", keyBean.getmKeyIndex());
        values.put("mkeyRealIndex", keyBean.getmKeyRealIndex());
        values.put("takRealIndex", keyBean.getTakRealIndex());
        values.put("tpkRealIndex", keyBean.getTpkRealIndex());
        values.put("tdkRealIndex", keyBean.getTdkRealIndex());
        values.put("tekRealIndex", keyBean.getTekRealIndex());
        values.put("isTmsKey", keyBean.getIsTmsKey());
        if (isDbKeyIndexExist) {
            // The index is bound as a string argument, for example 3 becomes "3". The same pattern
            // is used by every lookup and delete in this class.
            db.update("mkey", values, "mkeyIndex=?", new String[]{keyBean.getmKeyIndex() + ""});
        } else {
            db.insert("mkey", null, values);
        }
        db.close();
    }

    /**
     * 关闭数据库资源
     */
    public void close() {
        helper.close();
    }

    /**
     * 删除数据库中与索引值匹配的keyBean
     */
    public int deleteBymKeyIndex(int index) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The count is the number of rows removed, and 0 when no row has that index.
        int count = db.delete("mkey", "mkeyIndex=?", new String[]{index + ""});
        db.close();
        return count;
    }


    /**
     * 删除所有密钥
     */
    public void deleteKey() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Both tables are emptied, but the tables themselves stay. wkey rows are cleared together
        // with the master key rows.
        db.execSQL("DELETE FROM mkey");
        db.execSQL("DELETE FROM wkey");
        db.close();
    }

    /**
     * 从数据库中查询所有保存的KeyBean信息
     */
    public List<KeyBean> queryAllMkey() {
        // The list stays empty when the table has no rows, and is replaced by null on
        // SQLiteException, so callers must handle both.
        List<KeyBean> KeyBeanList = new ArrayList<KeyBean>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM mkey", null);
            KeyBean keyBean = null;
            while (cursor.moveToNext()) {
                keyBean = new KeyBean();
                // Columns are looked up by name, so the order of columns in the table does not
                // affect the mapping.
                keyBean.setmKeyIndex(cursor.getInt(cursor.getColumnIndex("mkeyIndex")));
                keyBean.setmKeyRealIndex(cursor.getInt(cursor.getColumnIndex("mkeyRealIndex")));
                keyBean.setTakRealIndex(cursor.getInt(cursor.getColumnIndex("takRealIndex")));
                keyBean.setTpkRealIndex(cursor.getInt(cursor.getColumnIndex("tpkRealIndex")));
                keyBean.setTdkRealIndex(cursor.getInt(cursor.getColumnIndex("tdkRealIndex")));
                keyBean.setTekRealIndex(cursor.getInt(cursor.getColumnIndex("tekRealIndex")));
                keyBean.setIsTmsKey(cursor.getInt(cursor.getColumnIndex("isTmsKey")));
                KeyBeanList.add(keyBean);
            }
            cursor.close();
            db.close();
        } catch (SQLiteException e) {
            LogUtils.error("SQLiteException");
            KeyBeanList = null;
            db.close();
        }
        return KeyBeanList;
    }

    /**
     * 根据索引值查询数据库中的keyBean信息
     */
    public KeyBean queryBymKeyIndex(int index) {
        KeyBean keyBean = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM mkey WHERE mkeyIndex=?", new String[]{index + ""});
            // Only the first matching row is read. mKeyIndex is taken from the argument rather
            // than from the row.
            if (cursor.moveToFirst()) {
                keyBean = new KeyBean();
                keyBean.setmKeyIndex(index);
                keyBean.setmKeyRealIndex(cursor.getInt(cursor.getColumnIndex("mkeyRealIndex")));
                keyBean.setTakRealIndex(cursor.getInt(cursor.getColumnIndex("takRealIndex")));
                keyBean.setTpkRealIndex(cursor.getInt(cursor.getColumnIndex("tpkRealIndex")));
                keyBean.setTdkRealIndex(cursor.getInt(cursor.getColumnIndex("tdkRealIndex")));
                keyBean.setTekRealIndex(cursor.getInt(cursor.getColumnIndex("tekRealIndex")));
                keyBean.setIsTmsKey(cursor.getInt(cursor.getColumnIndex("isTmsKey")));
            }
            cursor.close();
            db.close();
        } catch (SQLiteException e) {
            LogUtils.error("SQLiteException");
            keyBean = null;
            db.close();
        }
        return keyBean;
    }

    /**
     * 根据索引值查询数据库中的WKeyBean信息
     */
    public WKeyBean queryBywKeyIndex(int index) {
        WKeyBean wKeyBean = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM wkey WHERE wkeyIndex=?", new String[]{index + ""});
            // Only the first matching row is read. wKeyIndex comes from the argument, and only
            // wkeyRealIndex is read from the row.
            if (cursor.moveToFirst()) {
                wKeyBean = new WKeyBean();
                wKeyBean.setwKeyIndex(index);
                wKeyBean.setwKeyRealIndex(cursor.getInt(cursor.getColumnIndex("wkeyRealIndex")));
            }
            cursor.close();
            db.close();
        } catch (SQLiteException e) {
            LogUtils.error("SQLiteException");
            wKeyBean = null;
            db.close();
        }
        return wKeyBean;
    }

    /**
     * 添加WKeyBean到数据库（当索引值已经存在时进行更新）
     */

    public void addKey(WKeyBean keyBean) {
        boolean isDBKeyIndexExist = queryBywKeyIndex(keyBean.getwKeyIndex()) != null;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("wkeyIndex", keyBean.getwKeyIndex());
        values.put("wkeyRealIndex", keyBean.getwKeyRealIndex());
        if (isDBKeyIndexExist) {
            // The where clause spells the column "wKeyIndex". SQLite column names are
            // case-insensitive, so it matches the wkeyIndex column used elsewhere.
            db.update("wkey", values, "wKeyIndex=?", new String[]{keyBean.getwKeyIndex() + ""});
        } else {
            db.insert("wkey", null, values);
        }
        db.close();
    }
}
