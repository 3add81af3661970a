/*
 * Creates, upgrades and repairs the app's SQLite schema through the platform SQLiteOpenHelper. On
 * a fresh database onCreate runs model.sql and init.sql, then adds columns that later migrations
 * introduce. On an older database onUpgrade enters at the stored version and falls through every
 * later migration step. onOpen reapplies column and index checks each time the database is opened.
 * The static helpers are built to be repeated: columns are probed before ALTER TABLE and indexes
 * use IF NOT EXISTS. The static appContext, set by the first constructed helper, is the context
 * both script loaders receive, so a helper must exist before any script runs.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import app.util.FormatUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class DbHelper extends SQLiteOpenHelper {

    /**
     * Read by runSqlScript and by onCreate's init.sql step, which calls getAssets on it, so it
     * must be set before either runs.
     */
    public static Context appContext;

    /**
     * Dodaje kolone za korektivne racune u {@code tRA_Move} ako nedostaju i popunjava
     * {@code corrective_original_uts} tamo gde je prazan.
     */
    public static void ensureCorrectiveColumns(final SQLiteDatabase db) {
        // columnExists only inspects tRA_Move, the table every check here targets. The index on
        // corrective_of_invoice_id is created only in the same step as its column, so a column
        // that already exists without the index is left as it is.
        if (!columnExists(db, "corrective_of_invoice_id")) {
            addColumnIfMissing(db, "tRA_Move", "corrective_of_invoice_id", "INTEGER");
            createIndex(db, "tRA_Move", "ix_tRA_Move11", "corrective_of_invoice_id");
        }
        if (!columnExists(db, "is_error_corrective")) {
            addColumnIfMissing(db, "tRA_Move", "is_error_corrective", "VARCHAR(1) DEFAULT 'N'");
        }
        if (!columnExists(db, "corrective_original_zki_code")) {
            addColumnIfMissing(db, "tRA_Move", "corrective_original_zki_code", "TEXT");
        }
        if (!columnExists(db, "corrective_original_uts")) {
            addColumnIfMissing(db, "tRA_Move", "corrective_original_uts", "TEXT");
        }
        // Copies the original invoice's invoice_uts into each corrective row whose value is NULL
        // or empty, and keeps rows already filled. Example: a row with corrective_of_invoice_id 7
        // and an empty value gets the invoice_uts of the row with invoice_id 7, or NULL if no such
        // row exists. Because onOpen calls this on every open, a failure is only logged so opening
        // is not blocked.
        try {
            db.execSQL("UPDATE tRA_Move SET corrective_original_uts = ("
                + "SELECT o.invoice_uts FROM tRA_Move o "
                + "WHERE o.invoice_id = tRA_Move.corrective_of_invoice_id) "
                + "WHERE corrective_of_invoice_id IS NOT NULL "
                + "AND (corrective_original_uts IS NULL OR corrective_original_uts = '')");
        } catch (Exception e) {
            Log.errorWithException("DbHelper", "Backfill corrective_original_uts failed", e);
        }
    }

    /**
     * Relies only on addColumnIfMissing's probe, so it works on any table. The index statement is
     * a no-op once the index exists.
     */
    public static void ensureReferencedInvoiceColumns(final SQLiteDatabase db) {
        addColumnIfMissing(db, "tRA_Move", "referenced_invoice_id", "INTEGER");
        createIndex(db, "tRA_Move", "ix_tRA_Move12", "referenced_invoice_id");
        addColumnIfMissing(db, "tRA_MoveItem", "returned_quantity", "REAL NOT NULL DEFAULT 0");
    }

    /**
     * Izvrsava sve naredbe iz SQL skripte u assets-ima.
     */
    public static void runSqlScript(final SQLiteDatabase db, String scriptName) {
        String sql;
        // Each element is cast to String. Blank elements and elements that are exactly ';' are
        // skipped. Newlines are replaced only in the logged text, not in the SQL that is executed.
        for (Object data: com.bumptech.glide.AppHelpers.readSqlScript(appContext,scriptName)){
            sql = (String) data;
            try {
                if (!TextUtils.isEmpty(sql.trim())) {
                    if (!";".equals(sql)) {
                        Log.log(3, "DbHelper", sql.replace('\n', ' '));
                        db.execSQL(sql);
                    }
                }
            } catch (RuntimeException e) {
                // Logs the failing statement and rethrows, so later statements are not run and the
                // caller, or any surrounding transaction, sees the failure.
                Log.errorWithException("DbHelper", "Error running: " + sql, e);
                throw e;
            }
        }
    }

    /**
     * Izvrsava {@link #runSqlScript(SQLiteDatabase, String)} u jednoj transakciji.
     */
    public static void runScriptInTransaction(final SQLiteDatabase db, final String scriptName) {
        SQLiteDatabase d = db;
        // On any failure setTransactionSuccessful is skipped, so endTransaction in finally rolls
        // back every statement the script already ran, and the exception is rethrown wrapped in a
        // RuntimeException. When this is called from onUpgrade it nests inside the helper's own
        // transaction, and an unsuccessful nested transaction makes the outer one roll back as
        // well.
        d.beginTransaction();
        try {
            runSqlScript(db, scriptName);
            d.setTransactionSuccessful();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            d.endTransaction();
        }
    }

    /**
     * Osigurava da postoje porez PDV 15% i njegova poreska grupa.
     */
    public static void ensureMontenegroTaxAndGroup(final SQLiteDatabase db) {
        Cursor c1 = null;
        Cursor c2 = null;
        try {
            // Looks the tax up either by tax_ref or by code together with factor. A row whose
            // tax_ref changed but which keeps both code and factor is therefore reused, not
            // duplicated.
            c1 = db.rawQuery("SELECT tax_id FROM tRA_SetTax WHERE tax_ref = ? OR (code = ? AND factor = 150000)",
                    new String[]{"PDV 15%", "T00015"});
            long taxId;
            if (c1 != null && c1.moveToFirst()) {
                taxId = c1.getLong(0);
            } else {
                ContentValues cv = new ContentValues();
                cv.put("tax_uid", FormatUtils.generateUid());
                cv.put("code", "T00015");
                cv.put("tax_ref", "PDV 15%");
                cv.put("factor", 150000);
                cv.put("tax_type", "V");
                cv.put("sync_status", "R");
                taxId = db.insert("tRA_SetTax", null, cv);
                // SQLiteDatabase.insert returns -1 on failure. In that case no group is created,
                // because the link row below would have no valid tax_id.
                if (taxId == -1) {
                    return;
                }
            }
            c2 = db.rawQuery("SELECT tax_group_id FROM tRA_BillTaxGroup WHERE tax_group_ref = ?",
                    new String[]{"PDV 15%"});
            // If the group already exists the method returns without inserting a link, even when
            // the tax row was inserted just above.
            if (c2 != null && c2.moveToFirst()) {
                return;
            }
            ContentValues cv2 = new ContentValues();
            cv2.put("tax_group_uid", FormatUtils.generateUid());
            cv2.put("code", "G00015");
            cv2.put("tax_group_ref", "PDV 15%");
            cv2.put("is_active", "Y");
            cv2.put("sync_status", "R");
            long gid = db.insert("tRA_BillTaxGroup", null, cv2);
            if (gid == -1) {
                return;
            }
            // Links the new group to taxId, which is either the tax row that was found or the one
            // just inserted.
            ContentValues cv3 = new ContentValues();
            cv3.put("tax_group_id", gid);
            cv3.put("tax_id", taxId);
            db.insert("tRA_BillTaxGroupTax", null, cv3);
        } catch (Exception e) {
            // Errors are logged, not rethrown. The finally block closes both cursors whichever
            // return path was taken.
            Log.errorWithException("DbHelper", "ensureMontenegroTaxAndGroup failed", e);
        } finally {
            if (c1 != null) {
                c1.close();
            }
            if (c2 != null) {
                c2.close();
            }
        }
    }

    @SuppressWarnings("resource")
    public static boolean columnExists(final SQLiteDatabase db, final String column) {
        Cursor c = null;
        try {
            // The table is fixed in the query, so the column argument is always matched against
            // tRA_Move. The match uses exact, case-sensitive String.equals on each row's name
            // field, and a null cursor counts as a missing column.
            c = db.rawQuery("PRAGMA table_info(tRA_Move)", null);
            if (c == null) {
                return false;
            }
            final int nameIndex = c.getColumnIndex("name");
            while (c.moveToNext()) {
                if (column.equals(c.getString(nameIndex))) {
                    return true;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    public static void addColumnIfMissing(final SQLiteDatabase db, final String tableName, final String columnName, final String columnType) {
        try {
            // A WHERE 1=0 probe makes SQLite compile the column reference without reading any
            // rows, and an unknown column fails at prepare time and lands in the catch. The probe
            // cursor is closed at once.
            db.rawQuery("SELECT "+columnName+" FROM "+tableName+" WHERE 1=0", null).close();
            Log.log(5, "DbHelper", "Column " + tableName + "." + columnName + " already exists");
        } catch (Exception e) {
            // Column doesn't exist, add it
            String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType;
            Log.log(3, "DbHelper", sql);
            // Any exception leads here, not only a missing column. If the table itself is missing,
            // the ALTER TABLE also throws, and that exception propagates to the caller.
            db.execSQL(sql);
        }
    }

    public static void createIndex(final SQLiteDatabase db, final String tableName, final String indexName, final String columnName) {
        // IF NOT EXISTS matches on the index name only, so repeating the call is harmless. The
        // names are concatenated into the SQL unescaped.
        String sql = "CREATE INDEX IF NOT EXISTS " + indexName + " ON " + tableName + " (" + columnName + ")";
        Log.log(3, "DbHelper", sql);
        db.execSQL(sql);
    }

    /**
     * Ucitava init.sql iz assets-a, uklanja komentare, deli na naredbe po ';' i izvrsava ih.
     */
    private static void initDatabase(Context context, SQLiteDatabase db) {
        ArrayList<String> statements = new ArrayList<>();
        try {
            Log.log(3, "DbInit", "initDatabase");
            StringBuilder builder = new StringBuilder();
            InputStream stream = context.getAssets().open("init.sql");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is trimmed. A blank line or a line starting with '--' is dropped, and
                // a line with '--' after some text keeps only the text before the first '--'.
                // Example: "INSERT INTO t VALUES (1); -- seed" becomes "INSERT INTO t VALUES (1);
                // " followed by a newline.
                String trimmed = line.replace("\n", "").replace("\r", "").trim();
                if (!trimmed.contains("--") && !TextUtils.isEmpty(trimmed)) {
                    builder.append(trimmed);
                    builder.append("\n");
                } else if (!trimmed.startsWith("--") && !TextUtils.isEmpty(trimmed)) {
                    // Odbacuje komentar na kraju linije
                    builder.append(trimmed.substring(0, trimmed.indexOf("--")));
                    builder.append("\n");
                }
            }
            reader.close();
            // Splits the whole script on ';'. Example: "A;\nB;\n" gives "A", "\nB" and "\n", and
            // the check below drops the lone newline left after the last ';'.
            for (String statement : builder.toString().split("\\;")) {
                if (!TextUtils.isEmpty(statement) && !"\n".equals(statement)) {
                    // generateUid is called once per statement. Every #UID# inside one statement
                    // therefore gets the same value, while separate statements get different ones.
                    statements.add(statement.replace("#UID#", FormatUtils.generateUid()));
                }
            }
        } catch (IOException e) {
            // A read error is only printed. Statements are collected only after the whole file has
            // been read, so on IOException the list stays empty and nothing runs.
            e.printStackTrace();
        }
        // Statements run one by one with no transaction of their own. The first failure is logged
        // and rethrown, which stops the remaining statements.
        for (String sql : statements) {
            try {
                Log.log(3, "DbHelper", sql);
                db.execSQL(sql);
            } catch (RuntimeException e) {
                Log.errorWithException("DbHelper", "Error running: " + sql, e);
                throw e;
            }
        }
    }

    /**
     * @param name		name of the database
     */
    public DbHelper(Context context, String name) {
        // 62 is the schema version stored in the database. Whenever the stored value is lower,
        // onUpgrade receives it as oldVersion.
        super(context, name, null, 62);
        Log.log(3, "DbHelper", "Created helper for " + name);
        // Only the first helper's context is kept; later helpers reuse it.
        if (null == appContext) {
            appContext = context;
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate inside one transaction, so an exception from either
        // script rolls back the whole new database. init.sql runs after model.sql.
        runSqlScript(db, "model.sql");
        DbHelper.initDatabase(appContext, db);
        // Osigurava kolone koje dodaju kasnije migracije
        try {
            // A fresh database skips onUpgrade, so columns that only migrations add must also be
            // added here. The probe throws when is_archived is absent, and only then are the
            // column, its index and the 'N' fill applied.
            db.rawQuery("SELECT is_archived FROM tRA_Move WHERE 1=0", null).close();
        } catch (Exception e) {
            addColumnIfMissing(db, "tRA_Move", "is_archived", "VARCHAR(1) NOT NULL DEFAULT 'N'");
            createIndex(db, "tRA_Move", "ix_tRA_Move10", "is_archived");
            db.execSQL("UPDATE tRA_Move SET is_archived = 'N' WHERE is_archived IS NULL OR is_archived = ''");
        }
        // Adds the columns that onUpgrade cases 60 and 61 add, so a new database ends with the
        // same tRA_Move and tRA_MoveItem columns as an upgraded one.
        ensureCorrectiveColumns(db);
        ensureReferencedInvoiceColumns(db);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the versions and changes nothing. Overriding the method also keeps the base
        // class from throwing on a downgrade.
        Log.log(4, "DbHelper", "Downgrade database from version " + oldVersion + " to " + newVersion);
        // Downgrade nije podržan
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        // Runs on every open, after onCreate or onUpgrade when those apply, so each step here must
        // be repeatable. Each one is guarded by a probe, by addColumnIfMissing or by IF NOT
        // EXISTS.
        super.onOpen(db);
        // Pri svakom otvaranju osigurava kolone koje dodaju kasnije migracije i indekse za izvestaje
        try {
            db.rawQuery("SELECT is_archived FROM tRA_Move WHERE 1=0", null).close();
        } catch (Exception e) {
            addColumnIfMissing(db, "tRA_Move", "is_archived", "VARCHAR(1) NOT NULL DEFAULT 'N'");
            createIndex(db, "tRA_Move", "ix_tRA_Move10", "is_archived");
            db.execSQL("UPDATE tRA_Move SET is_archived = 'N' WHERE is_archived IS NULL OR is_archived = ''");
        }
        // Besides adding any missing columns, this backfills corrective_original_uts on each open,
        // but only for rows where it is still empty.
        ensureCorrectiveColumns(db);
        ensureReferencedInvoiceColumns(db);
        // A failure to create these indexes, such as a missing table or column, is only logged so
        // that the database still opens.
        try {
            createIndex(db, "tRA_Move", "ix_tRA_Move_invoice_uts", "invoice_uts");
            createIndex(db, "tRA_Move", "ix_tRA_Move_zki_code", "zki_code");
            createIndex(db, "tRA_Move", "ix_tRA_Move_corr_orig_zki", "corrective_original_zki_code");
            createIndex(db, "tRA_Move", "ix_tRA_Move_is_err_corr", "is_error_corrective");
            createIndex(db, "tRA_FiscalWorkPlaceCash", "ix_tRA_FiscalCash_dt_op", "adDateTime");
        } catch (Exception e) {
            Log.errorWithException("DbHelper", "ensureReportSpeedIndexes failed", e);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The switch has no break: it enters at oldVersion and falls through every later case in
        // order, with each case moving one version to the next. Example: oldVersion 58 runs cases
        // 58, 59, 60 and 61. newVersion is only logged, and an oldVersion above 61 matches no
        // case, so nothing runs.
        SQLiteDatabase d = db;
        Log.log(4, "DbHelper", "Upgrade database from version " + oldVersion + " to " + newVersion);

        switch (oldVersion) {
            case 1:
                addColumnIfMissing(db, "am_product", "price_fee", "real not null default 0");
                addColumnIfMissing(db, "bil_invoice_item", "original_price_fee", "real not null default 0");
                addColumnIfMissing(db, "bil_invoice", "total_amount_fee", "real");
                addColumnIfMissing(db, "bil_invoice", "paid_amount", "real");
            case 2:
                addColumnIfMissing(db, "bil_invoice", "note", "varchar(1000)");
            // Adds the same column as case 2. On a database that already ran case 2, the probe
            // makes this a no-op.
            case 3:
                addColumnIfMissing(db, "bil_invoice", "note", "varchar(1000)");

            case 4:
                addColumnIfMissing(db, "am_product", "price_commission", "real");
                addColumnIfMissing(db, "bil_invoice_item", "original_price_commission", "real");

            case 5:
                // Because onUpgrade runs inside the helper's transaction, a failing script aborts
                // the whole upgrade and the stored version stays unchanged.
                runScriptInTransaction(d, "upgrade5-6.sql");

            case 6:
                addColumnIfMissing(db, "am_measure", "code", "VARCHAR(20)");
                addColumnIfMissing(db, "bil_payment_type", "code", "VARCHAR(20)");
                addColumnIfMissing(db, "crm_partner", "code", "VARCHAR(20)");
                addColumnIfMissing(db, "am_product", "code", "VARCHAR(20)");
                addColumnIfMissing(db, "am_product_category", "code", "VARCHAR(20)");
                addColumnIfMissing(db, "bil_tax", "code", "VARCHAR(20)");
                addColumnIfMissing(db, "bil_tax_group", "code", "VARCHAR(20)");
                addColumnIfMissing(db, "sec_user", "code", "VARCHAR(20)");

            case 7:
                addColumnIfMissing(db, "ref_company_unit", "description", "VARCHAR(50)");
                addColumnIfMissing(db, "bil_invoice", "delivery_uts", "TIMESTAMP");

            case 8:
                addColumnIfMissing(db, "bil_invoice", "payment_uts", "TIMESTAMP");
                addColumnIfMissing(db, "bil_invoice", "order_number", "VARCHAR(30)");
                runScriptInTransaction(d, "upgrade8-9.sql");

            case 9:
                runScriptInTransaction(d, "upgrade9-10.sql");

            case 10:
                addColumnIfMissing(db, "bil_invoice", "discount_factor", "REAL");

            case 11:
                // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given,
                // so existing rows take 'Y'. The CHECK constraint travels inside the column
                // definition string.
                addColumnIfMissing(db, "am_product", "is_active",
                        "VARCHAR(1) NOT NULL DEFAULT 'Y' CONSTRAINT ck_am_product8 CHECK (is_active IN ('Y','N'))");
                addColumnIfMissing(db, "crm_partner", "is_active",
                        "VARCHAR(1) NOT NULL DEFAULT 'Y' CONSTRAINT ck_crm_partner2 CHECK (is_active IN ('Y','N'))");
                createIndex(db, "am_product", "ix_am_product4", "is_active");
                createIndex(db, "crm_partner", "ix_crm_partner2", "is_active");

            case 12:
                addColumnIfMissing(db, "bil_invoice_item", "tax_factor", "VARCHAR(30)");
                addColumnIfMissing(db, "bil_invoice_item", "measure_ref", "VARCHAR(30)");
                runScriptInTransaction(d, "upgrade12-13.sql");

            case 13:
                addColumnIfMissing(db, "crm_partner", "email", "VARCHAR(100)");

            case 14:
                addColumnIfMissing(db, "bil_invoice_payment_type", "return_amount", "REAL");

            case 15:
                addColumnIfMissing(db, "ref_pos_device", "expiry_date", "VARCHAR(19)");

            case 16:
                runScriptInTransaction(d, "upgrade16-17.sql");

            case 17:
                runScriptInTransaction(d, "upgrade17-18.sql");

            case 18:
                addColumnIfMissing(db, "am_product", "setItemType_id", "INTEGER");


            case 19:
                runScriptInTransaction(d, "upgrade19-20.sql");
                runScriptInTransaction(d, "migration_rename.sql");

            case 20:
                runScriptInTransaction(d, "upgrade20-21.sql");

            case 21:
                // Inserts a printer_type configuration row with a fresh device_uid and an empty
                // text_value before upgrade21-22.sql runs. If it fails, the failure is logged and
                // the upgrade continues.
                ContentValues content = new ContentValues();
                String uid = FormatUtils.generateUid();
                content.put("device_uid", uid);
                content.put("name", "printer_type");
                content.put("configuration_group", "Printer");
                content.put("description", "Tip printera");
                content.put("text_value", "");
                try {
                    db.insert("tRA_ComConfiguration", null, content);
                } catch (Exception e) {
                    Log.log(3, "DbHelper", "insert to tRA_ComConfiguration failed. Values " + content.toString());
                }

                runScriptInTransaction(d, "upgrade21-22.sql");

            case 22:
                runScriptInTransaction(d, "upgrade22-23.sql");
            case 23:
                runScriptInTransaction(d, "upgrade23-24.sql");

            case 24:
                runScriptInTransaction(d, "upgrade24-25.sql");

            case 25:
                runScriptInTransaction(d, "upgrade25-26.sql");
            case 26:
                runScriptInTransaction(d, "upgrade26-27.sql");
            case 27:
                addColumnIfMissing(db, "tRA_SetUSer", "usersite_username", "varchar(50)");
                addColumnIfMissing(db, "tRA_SetUSer", "email", "varchar(320)");
                addColumnIfMissing(db, "tRA_SetUSer", "anUserId", "integer");
            case 28:
                addColumnIfMissing(db, "tRA_SetUSer", "pin", "varchar(128)");

            case 29:
                runScriptInTransaction(d, "upgrade29-30.sql");

            case 30:
                runScriptInTransaction(d, "upgrade-datatypes.sql");

            case 31:
                runScriptInTransaction(d, "upgrade31-32.sql");

            case 32:
                runScriptInTransaction(d, "upgrade32-33.sql");
            case 33:
                runScriptInTransaction(d, "upgrade33-34.sql");

            case 34:
                /** tRA_MoveCopy */
                Cursor c = null;
                try {
                    // Gives each existing tRA_MoveCopy row its own random acMoveCopyUid, walking
                    // ids in ascending order. The one-element array is reused as the bound id
                    // argument for every update.
                    c = db.rawQuery("select anMoveCopyId from tRA_MoveCopy order by anMoveCopyId", null);
                    String[] uuidKey = new String[1];
                    for (boolean hasRows = c.moveToFirst(); hasRows; hasRows = c.moveToNext()){
                        long basicId= c.getInt(0);
                        ContentValues cv = new ContentValues();
                        cv.put("acMoveCopyUid", FormatUtils.randomUuid());
                        uuidKey[0] = String.valueOf(basicId);
                        db.update("tRA_MoveCopy", cv, "anMoveCopyId=?", uuidKey);
                    }
                } catch (Exception e) {
                    // Any error is logged and ends the loop, leaving later rows without a new
                    // value. The upgrade still continues to the is_visible columns.
                    Log.errorWithException("DbHelper", "error converting uid to uuids on tRA_MoveCopy", e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                addColumnIfMissing(db, "tRA_SetItem", "is_visible", "varchar(1) default 'Y'");
                addColumnIfMissing(db, "tRA_SetItemCateg", "is_visible", "varchar(1) default 'Y'");

            case 35:
                runScriptInTransaction(d, "upgrade35-36.sql");

            case 36:
                addColumnIfMissing(db, "tRA_SetSubj", "anCountryId", "integer");

            case 37:
                runScriptInTransaction(d, "upgrade37-38.sql");

            case 38:
                addColumnIfMissing(db, "tRA_SetItem", "sort", "integer");
            case 39:
                /** Brise reference na drzave u tRA_SetSubj i sve drzave */
                db.execSQL("UPDATE tRA_SetSubj SET anCountryId = NULL WHERE anCountryId IS NOT NULL");
                db.execSQL("DELETE FROM tRA_SetCountry");

            case 40:
                runScriptInTransaction(d, "upgrade40-41.sql");

            case 41:
                addColumnIfMissing(db, "tRA_Move", "amount_without_insurance", "integer");
                addColumnIfMissing(db, "tRA_Move", "amount_without_insurance_with_tax", "integer");
                addColumnIfMissing(db, "tRA_Move", "payment_with_insurance_factor", "integer");

            case 42:
                runScriptInTransaction(d, "upgrade42-43.sql");

            case 43:
                runScriptInTransaction(d, "upgrade43-44.sql");

            case 44:
                addColumnIfMissing(db, "tRA_Move", "invoice_language", "varchar(10)");

            case 45: /** Dodavanje kolone fiskal_log_uid */
                final String FISKAL_LOG_TABLE = "tRA_LogFiskal";
                // The column must exist before the loop below writes to it.
                addColumnIfMissing(db, FISKAL_LOG_TABLE, "fiskal_log_uid", "varchar(36)");
                /* Nakon dodavanja kolone generise novi uuid za ranije unesene zapise */
                Cursor cu = null;
                try {
                    // Follows the same pattern as case 34: each existing log row gets its own
                    // random fiskal_log_uid. On an empty table moveToFirst returns false and no
                    // update runs.
                    cu = db.rawQuery("select fiskal_log_id from tRA_LogFiskal order by fiskal_log_id", null);
                    if ( cu.moveToFirst() )
                    {
                        while (true) {
                            long basicId = cu.getInt(0);
                            ContentValues cv = new ContentValues();
                            String uuid = FormatUtils.randomUuid();
                            cv.put("fiskal_log_uid", uuid);
                            db.update(FISKAL_LOG_TABLE, cv, "fiskal_log_id=?", new String[]{String.valueOf(basicId)});
                            if( !cu.moveToNext())
                                break;
                        }

                    }
                } catch (Exception e) {
                    Log.errorWithException("DbHelper", "error creating new uuids on tRA_MoveCopy", e);
                } finally {
                    if (cu != null) {
                        cu.close();
                    }
                }

                /** Kolone request i response */
                addColumnIfMissing(db, FISKAL_LOG_TABLE, "request", "varchar(1000)");
                addColumnIfMissing(db, FISKAL_LOG_TABLE, "response", "varchar(1000)");

            case 46:/** Dodavanje kolone paragon_invoice_number */
                addColumnIfMissing(db, "tRA_Move", "paragon_invoice_number", "varchar(100)");

            case 47:
                runScriptInTransaction(d, "upgrade47-48.sql");

            case 48:
                runScriptInTransaction(d, "upgradeRStables.sql");

            case 49:
                runScriptInTransaction(d, "upgrade49to50.sql");

            case 50:
                runScriptInTransaction(d, "upgrade50-51.sql");

            case 51:
                addColumnIfMissing(db, "tRA_SetSubj", "fiscal_number", "varchar(20)");
                runScriptInTransaction(d, "upgrade51-52.sql");

            case 52:
                addColumnIfMissing(d, "tRA_ExchangePackage", "document_ref", "varchar(50)");
                addColumnIfMissing(d, "tRA_ExchangePackage", "document_num", "integer");
                runScriptInTransaction(d, "upgrade52-53.sql");

            case 53:
                // With NOT NULL and a default, existing users get is_gdpr 'Y' and existing
                // subjects get right_to_forget 'N'.
                addColumnIfMissing(d, "tRA_SetUser", "is_gdpr", " varchar(1) not null default 'Y' constraint ck_tRA_SetUser2 check (is_gdpr in ('Y','N'))");
                addColumnIfMissing(d, "tRA_SetSubj", "right_to_forget", " varchar(1) not null default 'N' constraint ck_tRA_SetSubj7 check (right_to_forget in ('Y','N'))");
                runScriptInTransaction(d, "upgrade53-54.sql");

            case 54:
                runScriptInTransaction(d, "upgrade54-55.sql");

            case 55:
                addColumnIfMissing(d, "tRA_TableItem", "partial_quantity", "integer not null default 0");

            case 56:
                addColumnIfMissing(d, "tRA_SetItem", "note", "varchar(512)");

            case 57:
                addColumnIfMissing(d, "tRA_SetUser", "operator_code", "varchar(10)");
                addColumnIfMissing(d, "tRA_SetCountry", "acCountryCode2", "varchar(3)");
                runScriptInTransaction(d, "upgrade57-58.sql");

            case 58:
                //Clear saved printer and fiscal log paths
                d.execSQL ("UPDATE tRA_ComConfiguration SET text_value = null WHERE name = 'printer_save_path'");
                d.execSQL ("UPDATE tRA_ComConfiguration SET text_value = null WHERE name = 'fiskal_log_save_path'");

            case 59:
                /* Dodaje kolonu is_archived sa indeksom i postavlja praznim vrednostima 'N'. */
                addColumnIfMissing(db, "tRA_Move", "is_archived", "VARCHAR(1) NOT NULL DEFAULT 'N'");
                createIndex(db, "tRA_Move", "ix_tRA_Move10", "is_archived");
                db.execSQL("UPDATE tRA_Move SET is_archived = 'N' WHERE is_archived IS NULL OR is_archived = ''");

            case 60:
                /* Korektivni racuni pamte invoice_uts originalnog racuna u corrective_original_uts;
                 * ako je original i sam korektivni, uzima se njegov corrective_original_uts. */
                ensureCorrectiveColumns(db);
                try {
                    // Unlike the backfill in ensureCorrectiveColumns, this overwrites every
                    // corrective row and prefers the original's corrective_original_uts over its
                    // invoice_uts. Example: if row 3 corrects row 2 and row 2 corrects row 1, row
                    // 3 takes row 2's corrective_original_uts when that is set, and otherwise row
                    // 2's invoice_uts.
                    db.execSQL(
                        "UPDATE tRA_Move "
                            + "SET corrective_original_uts = ("
                            + "SELECT COALESCE(o.corrective_original_uts, o.invoice_uts) "
                            + "FROM tRA_Move o WHERE o.invoice_id = tRA_Move.corrective_of_invoice_id"
                            + ") "
                            + "WHERE corrective_of_invoice_id IS NOT NULL"
                    );
                    db.execSQL(
                        "UPDATE tRA_Move "
                            + "SET corrective_original_uts = ("
                            + "SELECT COALESCE(o.corrective_original_uts, o.invoice_uts) "
                            + "FROM tRA_Move o WHERE o.invoice_id = tRA_Move.corrective_of_invoice_id"
                            + ") "
                            + "WHERE corrective_of_invoice_id IS NOT NULL"
                    );
                } catch (Exception e) {
                    Log.errorWithException("DbHelper",
                        "Backfill corrective_original_uts (upgrade60to61) failed", e);
                }

            // This is the last case. With the helper at version 62, a database stored at version
            // 61 runs only this step.
            case 61:
                /* Kolone referenced_invoice_id u tRA_Move i returned_quantity u tRA_MoveItem. */
                ensureReferencedInvoiceColumns(d);
        }
    }

}
