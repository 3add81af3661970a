package eu.ralsaren.pantheonra;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.asynctask.BackgroundThreads;
import app.core.ActivityLifecycleTracker;
import app.core.Site;
import app.syratra.CursorUtils;
import app.syratra.SyraTraHelper;
import app.document.scan.DocumentLoader;
import app.holder.ArgumentChecks;
import app.holder.DeferredTask;
import app.logic.BusinessHelper;
import app.print.PrinterSession;
import app.sync.SyncScheduler;
import app.update.UpdateScheduler;
import app.util.AppUtils;
import app.util.CatchUpRunnable;
import app.util.SchedulingExceptionConsumer;
import app.util.SystemEventReceiver;

import prirazo.CrashHandler;
import prirazo.CrashReporter;
import prirazo.ReporterThread;

import app.checks.Checks;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.ObvimexPrinterContainerService;
import eu.ralsaren.pantheonra.print.PrinterContainerService;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import logging.DebugLogTree;
import logging.LogTree;
import logging.Logger;

/**
 * Base Application class
 **/
public class PantheonRAApplication extends Application {
    @SuppressWarnings("NullableProblems")
    public static PantheonRAApplication instance;

    // The same instance under the names the rest of the program reads it by.
    public static PantheonRAApplication app, application;
    public static Context context, appContext;

    public static Context getContext() {
        return context;
    }

    // background task executor
    public static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(128), BackgroundThreads.factory, new ThreadPoolExecutor.CallerRunsPolicy());

    /** The logged-in user and session (see PrinterSession), held for the whole process. */
    public static PrinterSession loginState;

    /** Name of the app's folder in external storage (database copies, print files, updates). */
    public static String getStorageDirName() {
        return "MobilnaBlagajna";
    }

    /** Forgets the logged-in user and session, as when all local data is wiped. */
    public static void resetSession() {
        loginState = null;
    }

    static {
        // Idle core threads also stop after 30 s, so an idle pool shrinks to zero threads.
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public final void attachBaseContext(Context base) {
        Context newBase = com.bumptech.glide.AppHelpers.T(base);
        super.attachBaseContext(newBase);
    }

    @Override
    public final void onConfigurationChanged(@NonNull android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        com.bumptech.glide.AppHelpers.updateApplicationLocale(this, newConfig);
    }

    public static String getAppLabel() {
        // Needs instance, which onCreate sets. Returns "(unknown)" when the package lookup fails.
        PackageManager packageManager = instance.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(instance.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {}
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
    }

    public static SharedPreferences getPrefs() {
        // Throws before onCreate has set instance.
        return instance.getSharedPreferences("PantheonRA", MODE_PRIVATE);
    }

    /** True once WorkManager has been initialized in this process; see
     * {@link #isWorkManagerReady()}, which also checks the degraded flag. */
    public static volatile boolean workManagerReady = false;

    /**
     * Returns true only if the application instance exists, WorkManager has been
     * initialized and the app is not flagged as being in degraded mode.
     */
    public static boolean isWorkManagerReady() {
        // The instance check comes first, so this returns false before onCreate rather than
        // reaching getPrefs.
        return instance != null && workManagerReady && !getPrefs().getBoolean(BACKOFF_DEGRADED_PREF, false);
    }

    @Override
    public final void onCreate() {
        Log.log(4, "PantheonRA", "START");
        // Set first, because the static helpers used below (getPrefs) read instance.
        instance = this;
        app = application = this;
        context = appContext = this;

        // Initialize PriraZo
        if (CrashReporter.crashHandler == null) {
            Log.log(4, "Monitor", "Installing PriraZo");
            // A handler is created only when none exists yet, so later calls keep the first one.
            CrashReporter.crashHandler = new CrashHandler();
        }
        CrashReporter.ensureReporter(false);

        // Plant the debug log tree when enabled
        if (SyraTraHelper.enabled) {
            DebugLogTree tree = new DebugLogTree();
            if (tree == Logger.root) {
                ArgumentChecks.reject("Cannot plant Timber into itself.");
                return;
            }
            ArrayList trees = Logger.trees;
            synchronized (trees) {
                trees.add(tree);
                // The array is rebuilt under the same lock as the list, so both always hold the
                // same trees.
                Logger.treeArray = (LogTree[]) trees.toArray(new LogTree[trees.size()]);
            }
        }

        // Select user language
        final android.content.res.Configuration configuration;
        {
            String language = getPrefs().getString("language", "");
            if (!language.isEmpty()) {
                String[] parts = language.split("_");
                // "sl_si" gives Locale("sl", "SI"). A value without "_" is used as a bare
                // language. An empty preference keeps the system default.
                Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase()) : new Locale(language);
                Locale.setDefault(locale);
            }
            configuration = getBaseContext().getResources().getConfiguration();
        }
        com.bumptech.glide.AppHelpers.updateApplicationLocale(this, configuration);

        Site.loadSites();

        SharedPreferences pref = getPrefs();
        if (pref.getBoolean("use_update_service", false)) {
            BusinessHelper.scheduleUpdateChecks();
        }

        // A pending reset request deletes the WorkManager database files
        // before WorkManager is initialized.
        Context appContext = getApplicationContext();
        // Falls back to this when no application context exists yet, in private mode on the
        // same "PantheonRA" file.
        SharedPreferences workPrefs = (appContext == null ? this : appContext).getSharedPreferences("PantheonRA", Context.MODE_PRIVATE);
        boolean pendingDbReset = workPrefs.getBoolean("workmanager_reset_workdb", false);
        if (pendingDbReset) {
            // The flag is cleared before deleting, so one request leads to one reset.
            workPrefs.edit().putBoolean("workmanager_reset_workdb", false).apply();
            Log.log(5, "PantheonRA", "Resetting WorkManager database after SQLITE_FULL");
            deleteWorkDbFiles();
        }

        Configuration wmConfig = new Configuration.Builder()
                // Initialization handler — runs for errors during WorkManager.initialize()
                .setInitializationExceptionHandler(new SchedulingExceptionConsumer(1))
                // Scheduling handler — runs for errors during enqueue
                .setSchedulingExceptionHandler(new SchedulingExceptionConsumer(0))
                .build();
        // The IllegalStateException handler must stay ahead of the Exception handler, because
        // IllegalStateException is a RuntimeException and would otherwise be caught by the general
        // handler.
        try {
            WorkManager.initialize(this, wmConfig);
            onWorkManagerReady();
        } catch (IllegalStateException wmError) {
            // already initialized is not an error condition
            String msg = wmError.getMessage() != null ? wmError.getMessage() : "";
            // A repeated initialize counts as success.
            if (msg.toLowerCase().contains("already initialized")) {
                onWorkManagerReady();
            } else if (isWorkDbRecoverable(wmError)) {
                // Recoverable database errors get one delete-and-retry. Any other failure
                // propagates.
                onWorkManagerInitFailed(wmConfig);
            } else {
                throw wmError;
            }
        } catch (Exception wmError) {
            if (isWorkDbRecoverable(wmError)) {
                onWorkManagerInitFailed(wmConfig);
            } else if (wmError instanceof RuntimeException) {
                throw (RuntimeException) wmError;
            } else {
                // Checked exception with no specific recovery handling
                Checks.rethrow(wmError);
                return;
            }
        }

        // Bluetooth connection events
        SystemEventReceiver r = new SystemEventReceiver(1);
        // Receivers are registered even when WorkManager is in degraded mode.
        AppUtils.registerReceiverCompat(this, r, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        AppUtils.registerReceiverCompat(this, r, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        // Register for timezone changes
        SystemEventReceiver tzReceiver = new SystemEventReceiver(0);
        AppUtils.registerReceiverCompat(this, tzReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));

        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        super.onCreate();
    }

    /**
     * Marks WorkManager as ready and clears degraded mode. If the app was degraded,
     * a catch-up is triggered; otherwise a pending full cloud sync is scheduled.
     */
    public final void onWorkManagerReady() {
        SharedPreferences pref = getPrefs(); // PantheonRAApplication.getPrefs()
        // Both flags are read before the degraded flag is cleared; clearing first would lose
        // wasDegraded.
        boolean wasDegraded = pref.getBoolean(BACKOFF_DEGRADED_PREF, false);
        boolean wasSyncPending = pref.getBoolean(BACKOFF_SYNC_PENDING_PREF, false);
        PantheonRAApplication.workManagerReady = true;
        pref.edit().putBoolean(BACKOFF_DEGRADED_PREF, false).apply();
        // Run on the background executor.
        executor.execute(new DeferredTask(this, 12));
        // Degraded recovery takes precedence. When both flags are set, only the catch-up runs and
        // the sync-pending flag stays set.
        if (wasDegraded) {
            Log.log(4, "PantheonRA", "WorkManager recovered from degraded mode; catch-up scheduled");
            Context appCtx = this.getApplicationContext();
            try {
                // setPackage limits delivery to this app's own receivers.
                appCtx.sendBroadcast(new Intent("eu.ralsaren.pantheonra.action.WORK_MANAGER_AVAILABLE")
                    .setPackage(appCtx.getPackageName()));
            } catch (Throwable t) {
                // Logged and not rethrown, so the catch-up below still gets posted.
                Log.warnWithException("WorkManagerCatchUp", "Catch-up: sendBroadcast failed", t); // nls
            }
            // The catch-up runs on the main thread.
            new Handler(Looper.getMainLooper()).post(new CatchUpRunnable(appCtx, 0));
        } else if (wasSyncPending) {
            Log.log(4, "PantheonRA", "WorkManager ready; scheduling deferred full cloud sync");
            try {
                SyncScheduler.scheduleDeferredFullSync(this);
            } catch (Throwable t) {
                // Logged and not rethrown, so a scheduling failure does not break startup.
                Log.warnWithException("WorkManagerCatchUp", "scheduleDeferredFullSync failed", t); // nls
            }
        }
    }

    /**
     * Handle WorkManager.initialize() failure: delete the WorkManager database
     * files and retry initialize() once. If that fails too, enter degraded mode
     * and schedule further retries.
     */
    public final void onWorkManagerInitFailed(Configuration wmConfig) {
        // Only one retry happens here; later retries go through scheduleWorkManagerRetry.
        deleteWorkDbFiles();
        try {
            WorkManager.initialize(this, wmConfig);
            onWorkManagerReady();
        } catch (Exception retryError) {
            // Retry failed — enter degraded mode and schedule retry
            workManagerReady = false;
            SharedPreferences pref = getPrefs();
            // The degraded flag is persisted, so isWorkManagerReady stays false, even across
            // restarts, until onWorkManagerReady clears it.
            pref.edit().putBoolean(BACKOFF_DEGRADED_PREF, true).apply();
            Log.error("PantheonRA",
                "WorkManager initialization failed; app is in degraded mode", retryError);
            CrashReporter.reportException(retryError, "WorkManager initialization failed");
            scheduleWorkManagerRetry(0);
        }
    }

    /**
     * Schedule a retry of WorkManager initialization on the background
     * executor, until {@code WORKMANAGER_INIT_MAX_ATTEMPTS} is exhausted.
     */
    public final void scheduleWorkManagerRetry(int attemptIndex) {
        // Indexes 0 to 4 map to waits of 3 s, 8 s, 15 s, 30 s and 60 s.
        // WORKMANAGER_INIT_MAX_ATTEMPTS must not exceed the delay array's length.
        if (attemptIndex >= WORKMANAGER_INIT_MAX_ATTEMPTS) {
            Log.error("PantheonRA",
                "WorkManager initialization retries exhausted after " + WORKMANAGER_INIT_MAX_ATTEMPTS + " attempts");
            CrashReporter.reportException(null, "WorkManager initialization retries exhausted");
            return;
        }
        final long delay = WORKMANAGER_RETRY_DELAYS_MS[attemptIndex];
        executor.execute(new DocumentLoader(this, delay, attemptIndex, 1));
    }

    /**
     * Check if a WorkManager initialization exception is recoverable
     * (database error or "bad state" DB-open failure), also checking its cause.
     */
    public static boolean isWorkDbRecoverable(Exception e) {
        // Only e and its direct cause are examined, not deeper causes.
        if (CursorUtils.isDatabaseError(e)) return true;
        String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
        Throwable cause = e.getCause();
        // The message is matched case-insensitively and must contain both phrases. The cause is
        // matched by class-name substring.
        return (msg.contains("bad state") && msg.contains("data store"))
                   || (cause != null && cause.getClass().getName().contains("SQLiteCantOpenDatabaseException"))
                   || (cause != null && CursorUtils.isDatabaseError(cause));
    }

    /**
     * Delete WorkManager's SQLite database files so that {@code WorkManager.initialize()}
     * creates a fresh DB on the next attempt.
     */
    public final void deleteWorkDbFiles() {
        try {
            File noBackup = getNoBackupFilesDir();
            // Without the no-backup directory there is nothing to delete.
            if (noBackup == null || !noBackup.isDirectory()) return;
            // The -wal, -shm and -journal companions are removed too, so no stale log remains
            // beside a fresh database.
            for (String name : WORKMANAGER_DB_FILES) {
                File f = new File(noBackup, name);
                // Delete results are ignored, and a file left behind can make the next initialize
                // fail again.
                if (f.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        } catch (Exception ignored) {
            // Deletion is best effort.
        }
    }

    /**
     * Stops all running services.
     */
    public static void stopServices() {
        // Needs instance, which onCreate sets.
        Context ctx = instance;
        UpdateScheduler.cancelUpdateWork(ctx);
        ctx.stopService(new Intent(ctx, ScaleService.class));
        // Printer services are stopped here only below Android O (API 26).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ctx.stopService(new Intent(ctx, PrinterContainerService.class));
            ctx.stopService(new Intent(ctx, ObvimexPrinterContainerService.class));
        }
        // Stop the crash reporter thread.
        ReporterThread reporter = CrashReporter.reporter;
        if (reporter != null) {
            // The flag is cleared before the interrupt, so a thread woken from blocking sees that
            // it should stop.
            reporter.running = false;
            reporter.interrupt();
        }
    }

    /** Delays in ms before each WorkManager initialization retry. */
    public static final long[] WORKMANAGER_RETRY_DELAYS_MS = {3000, 8000, 15000, 30000, 60000};

    /**
     * WorkManager keeps these files in the no-backup directory; deleteWorkDbFiles looks for them
     * there.
     */
    public static final String[] WORKMANAGER_DB_FILES = {
        "androidx.work.workdb",
        "androidx.work.workdb-wal",
        "androidx.work.workdb-shm",
        "androidx.work.workdb-journal"
    };
    /** Max retries for WorkManager.initialize() on failure. */
    private static final int WORKMANAGER_INIT_MAX_ATTEMPTS = 5;

    /**
     * Persisted so degraded mode survives process restarts.
     */
    private static final String BACKOFF_DEGRADED_PREF = "workmanager_degraded";
    static final String BACKOFF_SYNC_PENDING_PREF = "sync_pending_wm_enqueue";
}
