/*
 * Holds one process-wide SQLite session. getInstance creates it lazily, and its constructor backs
 * up the database file and builds a DbHelper under openLock. getOpenDatabase opens the connection
 * on demand, and if that fails it restores the auto backup and then retries. The static
 * transaction helpers forward to the instance. startTransaction takes the fair transactionLock and
 * keeps it until finishTransaction, so transactions from different threads run one at a time and
 * nesting is rejected. close and closeAndRun drop the instance under the class monitor and
 * openLock, so the next getInstance builds a fresh session.
 */
package app.database;

import app.holder.ErrorReporter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;

import app.core.Site;
import app.task.TaskRunner;
import app.util.AppUtils;
import app.util.FormatThreadLocal;
import app.util.WeakValueMap;

import prirazo.CrashReporter;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.monitor.Log;

import app.checks.Checks;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

public final class DbSession {
    /**
     * The transaction methods read this as an Integer. startTransaction sets it to 1,
     * finishTransaction resets it to 0, and both finishing and marking success act only at exactly
     * 1.
     */
    public static final FormatThreadLocal transactionDepth;
    /**
     * This lock is fair, so waiting threads get it in arrival order. It stays held across a whole
     * transaction, from startTransaction to finishTransaction.
     */
    public static final ReentrantLock transactionLock = new ReentrantLock(true);
    /**
     * This lock serializes building the helper, opening the connection and closing the instance,
     * so no connection is opened while another thread tears the session down.
     */
    public static final ReentrantLock openLock = new ReentrantLock(true);
    /**
     * Set by getInstance and cleared by closeInstance.
     */
    public static DbSession instance;
    /**
     * Guards every read and write of entityCache.
     */
    public final Object cacheLock = new Object();
    public final Context context;
    public final String databaseName;
    /**
     * This stays null until getOpenDatabase first opens it, and closeInstance sets it back to
     * null.
     */
    public SQLiteDatabase database;
    public DbHelper helper;
    /**
     * Maps CacheKey(className, id) to Entity objects. It is touched only under cacheLock.
     */
    public final WeakValueMap entityCache;

    static {
        new FormatThreadLocal(13);
        transactionDepth = new FormatThreadLocal(14);
    }

    /**
     * Only false is accepted, and true throws at once. The backup runs before the helper is
     * created, both under openLock, so it cannot overlap a close or an open on another thread.
     */
    public DbSession(boolean multithreaded) {
        Log.log(4, "DbSession", "DbSession");
        if (multithreaded) {
            throw new RuntimeException("Cannot operate in multithreaded != MULTITHREADED mode: multithreaded=" + multithreaded + ", MULTITHREADED=false");
        }
        String databasePath = Site.getDatabasePath();
        this.databaseName = databasePath;
        Log.log(4, "DbSession", "Creating session with database " + databasePath + "; stack trace:");
        Log.logStackTrace("DbSession");
        Thread.currentThread().getStackTrace();
        this.context = PantheonRAApplication.app.getApplicationContext();
        ReentrantLock reentrantLock = openLock;
        reentrantLock.lock();
        try {
            backupDatabase(this.databaseName);
            this.helper = new DbHelper(this.context, this.databaseName);
            // The lock is released on both paths: here on success, and in the catch before the
            // exception is rethrown.
            reentrantLock.unlock();
        } catch (Throwable th) {
            openLock.unlock();
            throw th;
        }
        this.entityCache = new WeakValueMap();
    }

    /**
     * Copies the database file into the auto-backup directory when the directory or backup file is
     * missing, when the backup is smaller, or when it is the same size but older. For example, a
     * 40960-byte database with a 36864-byte backup gets copied, while a 45056-byte backup is kept
     * untouched. Every failure is logged and reported, never thrown.
     */
    public static void backupDatabase(String name) {
        boolean mustBackup = false;
        try {
            File db = PantheonRAApplication.app.getDatabasePath(name);
            // With no database file there is nothing to copy, so the method returns before it
            // touches the backup directory.
            if (!db.exists()) {
                Log.log(3, "DbSession", "Database file " + db + " doesn't exist!");
                return;
            }
            File backupPath = PantheonRAApplication.app.getDir(Site.getAutoBackupPath(), 0);
            File backupFile = new File(backupPath, name);
            if (!backupPath.exists()) {
                backupPath.mkdir();
                Log.log(3, "DbSession", "Database backup directory doesn't exists. Must make backup!");
                mustBackup = true;
            } else {
                RandomAccessFile dbFile = new RandomAccessFile(db, "r");
                long dbSize;
                try {
                    dbSize = dbFile.length();
                } finally {
                    dbFile.close();
                }
                if (backupFile.exists()) {
                    RandomAccessFile backupAccess = new RandomAccessFile(backupFile, "r");
                    long backupFileSize;
                    try {
                        backupFileSize = backupAccess.length();
                    } finally {
                        backupAccess.close();
                    }
                    // A larger backup is never overwritten by a smaller current file. The two else
                    // branches below handle equal and smaller sizes.
                    if (backupFileSize >= dbSize) {
                        if (backupFileSize != dbSize) {
                            Log.log(3, "DbSession", "Database backup file is larger than current database file. Protect old backup and don't make new backup!");
                        } else if (backupFile.lastModified() >= db.lastModified()) {
                            Log.log(3, "DbSession", "Database backup file is same size and same modification date as current database file. Don't make backup!");
                            mustBackup = false;
                        } else {
                            Log.log(3, "DbSession", "Database backup file is same size but older than current database file. Must make backup!");
                            mustBackup = true;
                        }
                    } else {
                        Log.log(3, "DbSession", "Database backup file is smaller than current database file. Must make backup!");
                        mustBackup = true;
                    }
                } else {
                    Log.log(3, "DbSession", "Database backup file doesn't exist. Must make backup!");
                    mustBackup = true;
                }
            }
            if (mustBackup) {
                Log.log(4, "DbSession", "Making automatic database backup " + db.getAbsolutePath() + " -> " + backupFile.getAbsolutePath());
                try {
                    AppUtils.copyFile(db, backupFile);
                } catch (IOException ex) {
                    Log.errorWithException("DbSession", "Error copying database to backup location: " + ex.getMessage(), ex);
                    CrashReporter.reportException(null, "DbSession");
                }
            } else {
                Log.log(3, "DbSession", "Skipping automatic database backup");
            }
        } catch (Exception ex) {
            Log.errorWithException("DbSession", "Error making automatic database backup: " + ex.getMessage(), ex);
            CrashReporter.reportException(null, "DbSession");
        }
    }

    public static void beginTransaction2() {
        getInstance().startTransaction();
    }

    /**
     * The flag variants let a caller always call begin, mark-successful and end as a set, while
     * only acting when the flag is true.
     */
    public static void beginTransactionIf(boolean active) {
        if (active) {
            getInstance().startTransaction();
        }
    }

    public static void close() {
        // This is the same monitor that the static synchronized getInstance uses, so no new
        // instance can be created mid-close. openLock also keeps getOpenDatabase from opening a
        // connection at the same time.
        synchronized (DbSession.class) {
            openLock.lock();
            try {
                closeInstance();
            } catch (Throwable th) {
                openLock.unlock();
                throw th;
            }
            openLock.unlock();
        }
    }

    /** Closes the session and deletes the active site's database; the next session starts empty. */
    public static void deleteActiveDatabase() {
        closeAndRun(new Runnable() {
            @Override
            public void run() {
                PantheonRAApplication.instance.deleteDatabase(Site.getDatabasePath());
            }
        });
    }

    /**
     * The runnable runs while both locks are held and after the instance and its connection are
     * gone, so it can change the database file freely. The next getInstance then starts a fresh
     * session. If the runnable throws, the lock is released and the exception propagates.
     */
    public static void closeAndRun(Runnable runnable) {
        synchronized (DbSession.class) {
            openLock.lock();
            try {
                closeInstance();
                runnable.run();
            } catch (Throwable th) {
                openLock.unlock();
                throw th;
            }
            openLock.unlock();
        }
    }

    /**
     * Does no locking itself, so callers must hold the class monitor and openLock, as close and
     * closeAndRun do. Close errors are logged and the fields are still cleared, so a failed close
     * leaves no stale reference.
     */
    public static void closeInstance() {
        if (instance != null) {
            Log.log(4, "DbSession", "Closing session for " + instance.databaseName);
            if (instance.database != null) {
                try {
                    instance.database.close();
                } catch (Exception e) {
                    Log.errorWithException("DbSession", "Cannot close database " + instance.databaseName, e);
                }
                instance.database = null;
            }
            if (instance.helper != null) {
                try {
                    instance.helper.close();
                } catch (Exception e) {
                    Log.errorWithException("DbSession", "Cannot close database helper " + instance.databaseName, e);
                }
                instance.helper = null;
            }
            instance = null;
        }
    }

    public static void endTransaction() {
        getInstance().finishTransaction();
    }

    public static void endTransactionIf(boolean active) {
        if (active) {
            getInstance().finishTransaction();
        }
    }

    /**
     * On first use this may create the session and open the connection.
     */
    public static SQLiteDatabase getDatabase() {
        return getInstance().getOpenDatabase();
    }

    /**
     * Creates the session lazily on first use. Being static synchronized, it shares the class
     * monitor with close and closeAndRun.
     */
    public static synchronized DbSession getInstance() {
        if (instance == null) {
            instance = new DbSession(false);
        }
        return instance;
    }

    /**
     * Copies the backup file over the live database file at its usual path. If there is no backup,
     * the path is passed to Checks.fail. openDatabase catches an IOException raised here.
     */
    public static void restoreBackup() throws IOException {
        String name = Site.getDatabasePath();
        File backupPath = PantheonRAApplication.app.getDir(Site.getAutoBackupPath(), 0);
        File backupFile = new File(backupPath, name);
        File db = PantheonRAApplication.app.getDatabasePath(name);
        if (backupFile.exists()) {
            AppUtils.copyFile(backupFile, db);
        } else {
            Checks.fail(backupFile.getAbsolutePath(), "Backup file doesn't exist: ");
        }
    }

    /**
     * Wraps the goal in a TaskRunner, hands it to the application executor, and returns without
     * waiting.
     */
    public static void runInBackground(Runnable goal) {
        Log.log(3, "DbSession", "runInThread");
        PantheonRAApplication.executor.execute(new TaskRunner(goal, 16));
    }

    public static void setTransactionSuccessful2() {
        getInstance().markTransactionSuccessful();
    }

    public static void setTransactionSuccessfulIf(boolean param) {
        if (param) {
            getInstance().markTransactionSuccessful();
        }
    }

    /**
     * A fresh CacheKey finds the stored entry because CacheKey compares name and version by value,
     * not by identity.
     */
    public final Entity getEntity(String className, long id) {
        Entity entity;
        synchronized (this.cacheLock) {
            this.entityCache.size();
            entity = (Entity) this.entityCache.get(new CacheKey(className, id));
        }
        return entity;
    }

    /**
     * Reached from getOpenDatabase while the instance monitor and openLock are held. It makes up
     * to three open attempts: normal, after restoring the backup, and a plain retry.
     */
    public final void openDatabase() {
        Context appContext = this.context;
        String name = this.databaseName;
        try {
            this.database = this.helper.getWritableDatabase();
        } catch (SQLiteException err) {
            Log.errorWithException("DbSession", "Failed to open database in read/write mode. Trying recovery steps.", err);
            if (this.database != null) {
                try {
                    this.database.close();
                } catch (Exception ignore) {
                    // best effort close
                }
                this.database = null;
            }
            if (this.helper != null) {
                try {
                    this.helper.close();
                } catch (Exception ignore) {
                    // best effort close
                }
                this.helper = null;
            }
            try {
                // The old connection and helper were closed just above, so the restored file is
                // copied while no handle from this session is open on it.
                restoreBackup();
                this.helper = new DbHelper(appContext, name);
                this.database = this.helper.getWritableDatabase();
            } catch (SQLiteException | IOException errReopen) {
                Log.errorWithException("DbSession", "Auto-backup restore failed or not available. Skipping DB delete, keeping file for diagnostics.", errReopen);
                if (this.database != null) {
                    try {
                        this.database.close();
                    } catch (Exception ignore) {
                        // best effort close
                    }
                    this.database = null;
                }
                if (this.helper != null) {
                    try {
                        this.helper.close();
                    } catch (Exception ignore) {
                        // best effort close
                    }
                    this.helper = null;
                }
                // This last attempt opens whatever file is now present. A SQLiteException here is
                // not caught and propagates to the caller.
                this.helper = new DbHelper(appContext, name);
                this.database = this.helper.getWritableDatabase();
            }
        }
        if (this.database != null) {
            try {
                this.database.execSQL("PRAGMA foreign_keys = ON;");
            } catch (Exception foreignKeysError) {
                Log.warnWithException("DbSession", "Failed to enable foreign keys pragma", foreignKeysError);
            }
        }
        // This reports a connection that is missing or closed, but the method still returns
        // normally.
        if (this.database == null || !this.database.isOpen()) {
            ErrorReporter.report("Database could not be opened after recovery attempts.");
        }
    }

    public final void performAutoBackup() {
        // The check only logs, because closeAndRun runs the task synchronously on the calling
        // thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Log.log(5, "DbSession", "preformAutoBackup on main thread; database copy will block UI");
        }
        // The task runs with this session already closed and both locks held.
        closeAndRun(new TaskRunner(this, this.databaseName));
    }

    public final void putEntity(String className, long id, Entity entity) {
        synchronized (this.cacheLock) {
            this.entityCache.size();
            // Any earlier entry for the same class name and id is replaced.
            this.entityCache.put(new CacheKey(className, id), entity);
        }
    }

    public final void removeEntity(String className, long id) {
        synchronized (this.cacheLock) {
            this.entityCache.size();
            this.entityCache.remove(new CacheKey(className, id));
        }
    }

    public final void startTransaction() {
        // On success the lock stays held until finishTransaction() releases it.
        transactionLock.lock();
        try {
            // transactionLock is reentrant, so a nested call on the same thread gets past the lock
            // and is rejected here. The catch then releases only the one hold taken by this call,
            // and the outer transaction keeps its own.
            if (((Integer) transactionDepth.get()).intValue() > 0) {
                throw new RuntimeException("Transaction nesting is not allowed. Simplify your code!");
            }
            getOpenDatabase().beginTransaction();
            // The depth is set only after beginTransaction succeeds, so a failed begin leaves it
            // unchanged.
            transactionDepth.set(1);
        } catch (Throwable th) {
            ReentrantLock lock = transactionLock;
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
            throw th;
        }
    }

    public final synchronized SQLiteDatabase getOpenDatabase() {
        SQLiteDatabase db;
        // The fast path skips openLock. The state is checked again after the lock is taken,
        // because a close may have run while this thread was waiting.
        boolean open = this.database != null && this.database.isOpen();
        if (open) {
            db = this.database;
        } else {
            openLock.lock();
            try {
                if (this.database == null || !this.database.isOpen()) {
                    openDatabase();
                    db = this.database;
                } else {
                    db = this.database;
                }
            } finally {
                openLock.unlock();
            }
        }
        return db;
    }

    public final void finishTransaction() {
        try {
            int transactionLevel = ((Integer) transactionDepth.get()).intValue();
            // The depth must be exactly 1 here. Any other value throws, and the finally block
            // still releases the lock if this thread holds it.
            if (transactionLevel == 1) {
                // The depth is reset before endTransaction, so it reads 0 even if ending fails.
                // Android's endTransaction commits only when setTransactionSuccessful was called,
                // and otherwise rolls back.
                transactionDepth.set(transactionLevel - 1);
                SQLiteDatabase db = getOpenDatabase();
                if (db.inTransaction()) {
                    try {
                        db.endTransaction();
                    } catch (SQLiteException ex) {
                        // The error is logged and not rethrown, so the lock is still released in
                        // the finally block below.
                        Log.errorWithException("DbSession", "endTransaction failed", ex);
                    }
                }
            } else {
                throw new RuntimeException("Transaction end without transaction.");
            }
        } finally {
            ReentrantLock reentrantLock = transactionLock;
            if (reentrantLock.isHeldByCurrentThread()) {
                reentrantLock.unlock();
            }
        }
    }

    public final void markTransactionSuccessful() {
        // Outside an open transaction (depth not 1), the message goes to ErrorsAndCallbacks.fail
        // instead.
        if (((Integer) transactionDepth.get()).intValue() == 1) {
            getOpenDatabase().setTransactionSuccessful();
            return;
        }
        org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Transaction success without transaction.");
    }
}
