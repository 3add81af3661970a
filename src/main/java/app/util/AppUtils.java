/*
 * Collects static Android helpers shared across the app: WorkManager enqueueing with throttling
 * and recovery, Storage Access Framework copying, local file I/O, bitmap downsampling, CSV
 * reading, JSON-to-XML conversion, network checks and action-bar or window-inset padding. The
 * enqueue helpers share one private preferences file from workerPrefs, where per-name timestamp
 * and fingerprint keys record the last successful enqueue. isUnchangedSinceLastEnqueue,
 * recordEnqueue, enqueueOnce and clearEnqueueRecord all read or write those same keys, so one work
 * name must be used the same way throughout. When an enqueue fails on a full SQLite database or a
 * cursor window allocation error, the code prunes finished work and retries once, and a full
 * database also sets the same reset flag in the main preferences file that scheduleWorkDbRecovery
 * sets. Many helpers read the application-wide context held by the application class, so that
 * context must be set before they run.
 */
package app.util;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppException;
import app.core.Site;
import app.syratra.CursorUtils;
import app.holder.ErrorReporter;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;


import prirazo.CrashReporter;
import androidx.activity.result.ActivityResultLauncher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

/**
 * Declared abstract and used only through its static methods and the two shared recovery fields
 * below.
 */
public abstract class AppUtils {
    /**
     * Monitor that guards reads and writes of lastRecoveryAt in scheduleWorkDbRecovery, so two
     * threads cannot both pass the one-minute debounce.
     */
    public static final Object lock = new Object();
    /**
     * Wall-clock time in milliseconds of the last accepted recovery schedule; it stays 0 until the
     * first call, and 0 turns the debounce off.
     */
    public static long lastRecoveryAt;

    /**
     * Returns the private preferences file that holds the prune time and the per-work-name enqueue
     * timestamps and fingerprints. It goes through the application context, so every caller
     * reaches the same file whatever context it passes in.
     */
    public static SharedPreferences workerPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("worker_memory_guard", Context.MODE_PRIVATE);
    }

    /**
     * Checks whether an ActionBar is currently visible.
     * For AppCompatActivity, checks its window action bar.
     * For plain Activity, uses the platform android.app.ActionBar.
     */
    public static boolean isActionBarShowing(Activity activity) {
        // Reads windowActionBar from the activity theme, with true as the default when the
        // attribute is absent. A theme without an action bar gives false before any bar object is
        // looked at.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{
                R.attr.windowActionBar});
        boolean result = a.getBoolean(0, true);
        // The TypedArray must be recycled once the boolean has been read, because it is a pooled
        // resource.
        a.recycle();
        if (!result)
            return false;

        // AppCompat activities keep their bar on the support API, and the platform getActionBar
        // may not be the one shown, so each kind is asked through its own API.
        if (activity instanceof AppCompatActivity) {
            // isShowing: shown, and (when laid out) not hidden by its offset.
            androidx.appcompat.app.ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            return ab != null && ab.isShowing();
        } else {
            ActionBar platformBar = activity.getActionBar();
            return platformBar != null && platformBar.isShowing();
        }
    }


    /**
     * Checks the permission against the application context, so it works without an activity. It
     * returns true only for PERMISSION_GRANTED.
     */
    public static boolean hasPermission(String permission) {
        return PantheonRAApplication.appContext.checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Treats a network as usable only when it both claims internet access and has been validated.
     * A null capabilities object, as getActiveNetworkCapabilities returns when there is no active
     * network, gives false.
     */
    public static boolean isNetworkUsable(NetworkCapabilities nw) {
        return nw != null && nw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && nw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Decides whether a throwable, or anything in its cause chain, means the platform refused to
     * start a service. It first matches the exception class and each superclass by name against
     * the three platform service-start exceptions, then looks at IllegalStateException messages,
     * and finally recurses into getCause.
     */
    public static boolean isServiceStartNotAllowed(Throwable t) {
        if (t == null) {
            return false;
        }

        // Names are compared instead of using instanceof, so no class reference is needed for
        // exception types that older platform versions do not have.
        Class<?> c = t.getClass();
        while (c != null && c != Object.class) {
            String name = c.getName();
            if ("android.app.BackgroundServiceStartNotAllowedException".equals(name)
                    || "android.app.ForegroundServiceStartNotAllowedException".equals(name)
                    || "android.app.ServiceStartNotAllowedException".equals(name)) {
                return true;
            }
            c = c.getSuperclass();
        }

        // Covers the older path, where a refused start arrives as a plain IllegalStateException
        // and only its message says what happened.
        if (t instanceof IllegalStateException) {
            String msg = t.getMessage();
            if (msg != null && (msg.contains("Not allowed to start service")
                    || msg.contains("startForegroundService"))) {
                return true;
            }
        }

        // Recursion ends when getCause returns null, which also stops the null check at the top.
        return isServiceStartNotAllowed(t.getCause());
    }

    /**
     * Any string starting with "content:" counts as a content URI; other strings, such as plain
     * file paths, are treated as file system paths by callers like publishToTree and getExportDir.
     */
    public static boolean isContentUri(String path) {
        return path != null && path.startsWith("content:");
    }

    /** Unfiscalized invoices are offered for fiscalization only when the background does not fiscalize them. */
    public static boolean shouldPromptObvimex() {
        return !app.config.FiscalConfig.isFiscalAutoBackground();
    }

    /**
     * Combines getActiveNetworkCapabilities with isNetworkUsable on the application context, so it
     * is false with no active network or when the active network is not validated.
     */
    public static boolean isNetworkOnline() {
        return isNetworkUsable(getActiveNetworkCapabilities(PantheonRAApplication.appContext));
    }

    /**
     * Builds an ACTION_OPEN_DOCUMENT intent and starts it through the given launcher; the picked
     * URI comes back in the launcher callback. Read and persistable-grant flags are added so the
     * result can later be kept with takePersistableUri.
     */
    public static void openDocumentPicker(ActivityResultLauncher launcher, String... mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // With no MIME types every file is allowed; with one, it becomes the intent type. With
        // several, the type is the wildcard and the list goes in EXTRA_MIME_TYPES, because the
        // intent type field can hold only one value.
        if (mimeTypes.length == 0) {
            intent.setType("*/*");
        } else if (mimeTypes.length == 1) {
            intent.setType(mimeTypes[0]);
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        launcher.launch(intent);
    }

    /**
     * Creates an instance through the declared no-argument constructor, even a private one,
     * because setAccessible is called first. Reflection exceptions reach the caller, including
     * NoSuchMethodException when the class has no such constructor.
     */
    public static Object newInstance(Class<?> klass) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Constructor<?> c = null;
        c = klass.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /**
     * Splits one semicolon-separated line and normalises its first seven columns. Empty or "NULL"
     * columns become a single space, column 0 gets character substitutions and column 3 gets its
     * decimal commas turned into dots. Columns after index 6 are returned as they are.
     */
    public static ArrayList parseCsvLine(String line) {
        // pad the values so that each line has at least 7 columns
        ArrayList<String> stringsCSV = new ArrayList<String>(Arrays.asList(line.split(";")));
        // String.split drops trailing empty fields, so "x;;NULL;;" gives three values. Padding
        // brings the list to seven, giving x, space, NULL, then four spaces, and the loop then
        // turns NULL into a space.
        int valuesCount = stringsCSV.size();
        if (valuesCount < 7) {
            for (int i = valuesCount; i < 7; i++) {
                stringsCSV.add(" ");
            }
        }
        // The two arrays are paired by index: each occurrence of badChars[j] in column 0 is
        // replaced by goodChars[j]. The arrays must stay the same length and in the same order.
        char[] goodChars = {'\u010D', '\u0107', '\u0106', '\u010C', '\u0111'};
        String[] badChars = {"\u008A", "\u0091", "\u0092", "\u00D4", "\u00D0"};

        for (int i = 0; i < 7; i++) {
            if (TextUtils.isEmpty(stringsCSV.get(i)) || stringsCSV.get(i).equalsIgnoreCase("NULL")) {
                stringsCSV.set(i, " ");
            }
            if (i == 0) {
                for (int j = 0; j < badChars.length; j++) {
                    // Each pass replaces only the first occurrence and rebuilds the string, so the
                    // while loop runs until none is left.
                    while (stringsCSV.get(i).contains(badChars[j])) {
                        int place = stringsCSV.get(i).indexOf(badChars[j]);
                        StringBuilder strBuilder = new StringBuilder(stringsCSV.get(i));
                        strBuilder.setCharAt(place, goodChars[j]);
                        stringsCSV.set(i, strBuilder.toString());
                    }
                }
            }
            // Column 3 is changed from a decimal comma to a decimal point, so "12,50" becomes
            // "12.50"; every comma in the column is replaced.
            if (i == 3) {
                while (stringsCSV.get(i).contains(",")) {
                    int place = stringsCSV.get(i).indexOf(",");
                    StringBuilder strBuilder = new StringBuilder(stringsCSV.get(i));
                    strBuilder.setCharAt(place, '.');
                    stringsCSV.set(i, strBuilder.toString());
                }
            }
        }
        return stringsCSV;
    }

    /**
     * Tests for a file in app-internal storage by opening it and closing it at once. Only
     * FileNotFoundException means absent; any other exception thrown while opening reaches the
     * caller.
     */
    public static boolean internalFileExists(String fileName) {
        try {
            closeQuietly(PantheonRAApplication.appContext.openFileInput(fileName));
        } catch (FileNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Prunes finished WorkManager records, but does nothing when WorkManager is not ready or when
     * the last prune was less than minIntervalMillis ago. The prune time lives in workerPrefs and
     * is written only after pruneWork returns. Failures are logged and never thrown, so callers
     * such as retryAfterCleanup can go on to their retry.
     */
    public static void pruneWorkDatabase(Context context, String tag, long minIntervalMillis) {
        if (!PantheonRAApplication.isWorkManagerReady()) {
            return;
        }
        try {
            SharedPreferences prefs = workerPrefs(context);
            // A zero or negative interval turns the throttle off. For example, with 5 minutes and
            // a prune 2 minutes ago the call returns early; after 6 minutes it prunes again.
            if (minIntervalMillis > 0L) {
                long lastPruneAt = prefs.getLong("last_prune_at", 0L);
                if (lastPruneAt > 0L && System.currentTimeMillis() - lastPruneAt < minIntervalMillis) {
                    return;
                }
            }
            WorkManager.getInstance(context).pruneWork();
            prefs.edit().putLong("last_prune_at", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            Log.errorWithException(tag, "Failed to prune WorkManager database", e);
        }
    }

    /**
     * Copies an existing local file into the SAF tree given by a content URI, keeping the file
     * name. Plain paths and a missing or absent file do nothing, and a failed copy is only logged.
     */
    public static void publishToTree(File file, String exportTreeUri) {
        if (file == null || !file.exists()) {
            return;
        }
        if (isContentUri(exportTreeUri)) {
            if (!copyFileToTree(PantheonRAApplication.appContext, Uri.parse(exportTreeUri), file, file.getName())) {
                Log.error("SafPicker", "publishToConfiguredTree failed for " + file.getName());
            }
        }
    }

    /**
     * Reads a whole file into memory through RandomAccessFile and closes it in finally.
     */
    public static byte[] readAllBytes(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long length = f.length();
            // The length is cast to int and compared with the long value, which catches files too
            // large for one array: 3,000,000,000 bytes does not survive the cast, so an
            // IOException is thrown before any allocation.
            int len = (int) length;
            if (len != length)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[len];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    /**
     * Opens the JSON file that saveDownloadData writes to the cache directory. The caller owns the
     * stream and must close it, and it throws FileNotFoundException if nothing has been saved yet.
     */
    public static FileInputStream openDownloadData() throws FileNotFoundException {
        File downloadedData = new File(PantheonRAApplication.appContext.getCacheDir(), "download_data.json");
        return new FileInputStream(downloadedData);
    }

    /**
     * Marks the WorkManager database for reset and, at most once a minute, runs a catch-up task on
     * the application executor. The preference flag is written before the debounce, so even a
     * debounced call still records that a reset is needed.
     */
    public static void scheduleWorkDbRecovery(Context context) {
        if (context != null) {
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            appContext.getSharedPreferences("PantheonRA", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("workmanager_reset_workdb", true)
                    .apply();
        }

        long now = System.currentTimeMillis();
        // The time check and the update of lastRecoveryAt happen under one lock. For example, a
        // call 30 seconds after an accepted one returns here; one 90 seconds later is accepted and
        // moves the timestamp.
        synchronized (lock) {
            if (lastRecoveryAt > 0L && now - lastRecoveryAt < 60 * 1000L) {
                return;
            }
            lastRecoveryAt = now;
        }
        // A null context still updates the debounce timestamp, so a later call with a context
        // within the minute is skipped.
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        final Context recoveryContext = appContext;
        try {
            // Scheduling errors, including a rejected execution, are logged and not thrown, so a
            // caller on an error path does not fail a second time.
            PantheonRAApplication.executor.execute(new CatchUpRunnable(recoveryContext, 1));
        } catch (Throwable t) {
            Log.errorWithException("WorkManagerSqliteFull", "WorkManager SQLITE_FULL recovery schedule failed", t);
        }
    }

    /**
     * From Android 13 a receiver for non-system broadcasts must state whether it is exported. Here
     * it is registered as not exported, so only this app and the system can reach it; older
     * versions use the two-argument form.
     */
    public static void registerReceiverCompat(ContextWrapper context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks for the runtime Bluetooth connect and scan permissions. The answer arrives in the
     * activity's permission-result callback with request code 100, which the handler must match.
     */
    public static void requestBluetoothPermissions(FragmentActivity activity) {
        activity.requestPermissions(
                new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                },
                100);
    }

    /**
     * Runs an onResume body and swallows only IllegalArgumentException that comes from the
     * activity token no longer being known to the system. In that case the activity is finished
     * and false is returned; true means the action ran normally, and any other exception is
     * rethrown unchanged.
     */
    public static boolean runOnResumeSafely(AppCompatActivity activity, Runnable action) {
        try {
            action.run();
            return true;
        } catch (IllegalArgumentException e) {
            boolean tokenGone = false;
            boolean unparcelPath = false;
            // A frame named isTopOfTask or an ActivityManager binder class marks the token case at
            // once. A Parcel.readException frame only counts together with an empty message,
            // checked after the loop.
            for (StackTraceElement frame : e.getStackTrace()) {
                String method = frame.getMethodName();
                String cls = frame.getClassName();
                if ("isTopOfTask".equals(method) || (cls != null
                        && (cls.contains("ActivityManagerProxy") || cls.contains("ActivityManagerNative") || cls.contains("IActivityManager")))) {
                    tokenGone = true;
                    break;
                }
                if ("readException".equals(method) && cls != null && cls.contains("Parcel")) {
                    unparcelPath = true;
                }
            }

            String msg = e.getMessage();
            boolean hasMessage = msg != null && !msg.trim().isEmpty();
            if (tokenGone || (unparcelPath && !hasMessage)) {
                Log.warnWithException("ActivityResumeCompat", "onResume skipped: activity token gone (isTopOfTask)", e);
                try {
                    // Sets the private mCalled flag of Activity so the framework check that the
                    // super lifecycle method was called does not throw after the skipped body. If
                    // reflection fails, the exception is ignored and the activity is still
                    // finished.
                    Field calledField = Activity.class.getDeclaredField("mCalled");
                    calledField.setAccessible(true);
                    calledField.setBoolean(activity, true);
                } catch (Exception ignored) {
                }

                if (!activity.isFinishing()) {
                    activity.finish();
                }
                return false;
            }
            throw e;
        }
    }

    /**
     * Logs the original failure, prunes finished work with a 5-minute throttle and runs the retry
     * once. It returns 1 if the retry succeeds and 4 if it throws; pruneWorkDatabase catches its
     * own errors, so the catch here only sees the retry failing.
     */
    public static int retryAfterCleanup(Context context, Exception e, String tag, String cleanupMessage, String failureMessage, Runnable retryAction) {
        Log.errorWithException(tag, cleanupMessage, e);
        try {
            pruneWorkDatabase(context, tag, 5 * 60 * 1000L);
            retryAction.run();
            return 1;
        } catch (Exception ex) {
            Log.errorWithException(tag, failureMessage, ex);
            return 4;
        }
    }

    /**
     * Decodes Base64 text and writes the bytes to a private internal file, replacing any earlier
     * content. A decode or I/O failure is reported through ErrorReporter with the open-file
     * message, not thrown, so callers cannot tell from the return whether it worked.
     */
    public static void writeBase64File(String fileName, String base64Data) {
        try {
            FileOutputStream fos = PantheonRAApplication.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                byte[] dat = Base64.decode(base64Data, Base64.DEFAULT);
                fos.write(dat, 0, dat.length);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, R.string.error_open_file);
        }
    }

    /**
     * Writes raw bytes to a private internal file, replacing any earlier content; errors are
     * reported through ErrorReporter and not thrown, as in writeBase64File.
     */
    public static void writeFile(String fileName, byte[] data) {
        try {
            FileOutputStream fos = PantheonRAApplication.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fos.write(data, 0, data.length);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, R.string.error_open_file);
        }
    }

    /**
     * Pads the top of target by the part of it that lies under the visible action bar, and sets
     * zero padding otherwise. All four sides are set, so any left, right or bottom padding on
     * target is removed.
     */
    public static void applyActionBarPadding(Activity activity, View target) {
        if (!isActionBarShowing(activity)) {
            target.setPadding(0, 0, 0, 0);
            return;
        }
        // Locate the action bar view, or its container as a fallback.
        View bar = activity.findViewById(R.id.action_bar);
        if (bar == null) {
            bar = activity.findViewById(R.id.action_bar_container);
        }
        if (bar != null && bar.getHeight() > 0 && bar.getVisibility() == View.VISIBLE) {
            int[] barLoc = new int[2];
            int[] targetLoc = new int[2];
            bar.getLocationInWindow(barLoc);
            target.getLocationInWindow(targetLoc);
            // Overlap is the bar's bottom edge minus the target's top edge, both in window
            // coordinates. For example, a bar at 0 with height 168 and a target at 0 gives 168; a
            // target already at 168 gives 0.
            int barBottom = barLoc[1] + bar.getHeight();
            int overlap = barBottom - targetLoc[1];
            // Overlaps of 8 dp or less count as none. At density 3 that is 24 px, so small layout
            // gaps do not produce padding.
            int threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, activity.getResources().getDisplayMetrics());
            if (overlap > threshold) {
                target.setPadding(0, overlap, 0, 0);
            } else {
                target.setPadding(0, 0, 0, 0);
            }
            return;
        }
        // Action bar view missing, hidden or not laid out yet — reset padding.
        target.setPadding(0, 0, 0, 0);
    }

    /**
     * Replaces the cached JSON file that openDownloadData reads with the full contents of the
     * stream, copied in 8 KB chunks. Only the output file is closed here; the input stream and its
     * buffer wrapper are left for the caller.
     */
    public static void saveDownloadData(InputStream inputStream) throws IOException {
        File downloadDataFile = new File(PantheonRAApplication.appContext.getCacheDir(), "download_data.json");
        if (downloadDataFile.exists()) {
            downloadDataFile.delete();
        }

        InputStream isExtracted = new BufferedInputStream(inputStream);
        OutputStream osExtracted = new FileOutputStream(downloadDataFile);
        try {
            int bytesRead;
            byte[] dataChunk = new byte[8192];
            while ((bytesRead = isExtracted.read(dataChunk)) != -1) {
                osExtracted.write(dataChunk, 0, bytesRead);
            }

            osExtracted.flush();
        } finally {
            osExtracted.close();
        }
    }

    /**
     * Sets up inset padding for edge-to-edge layout on API 36 and later only; below that, or for a
     * null activity, nothing changes. The first call on a window tags the decor view, installs the
     * insets listener and posts a padding task; later calls see the tag and only reset and
     * re-request.
     */
    public static void applyEdgeToEdgeInsets(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < 36 /* BAKLAVA */) {
            return;
        }
        // Floating-window (dialog-style) activities are left untouched.
        int[] windowIsFloatingAttr = {android.R.attr.windowIsFloating};
        TypedArray ta = activity.getTheme().obtainStyledAttributes(windowIsFloatingAttr);
        boolean isFloating = ta.getBoolean(0, false);
        ta.recycle();
        // Floating, dialog-style windows return here, so they get neither the listener nor any
        // padding.
        if (isFloating) return;
        View decorView = activity.getWindow().getDecorView();
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }
        // The view tag records that the listener is installed, so repeated calls, for example from
        // every onResume, do not install another one.
        if (decorView.getTag(R.id.edge_to_edge_insets_applied) != null) {
            // Insets listener already installed: reset padding when no action bar is showing, then re-apply.
            if (!isActionBarShowing(activity)) {
                contentView.setPadding(0, 0, 0, 0);
            }
            // Asking for insets again and posting the task after layout makes the padding follow
            // the current action bar state.
            decorView.requestApplyInsets();
            contentView.post(new ApplyInsetsPaddingTask(activity, contentView, 0));
            return;
        }
        decorView.setTag(R.id.edge_to_edge_insets_applied, Boolean.TRUE);
        decorView.setOnApplyWindowInsetsListener(new WindowInsetsPadding());
        decorView.requestApplyInsets();
        contentView.post(new ApplyInsetsPaddingTask(activity, contentView, 1));
    }

    /**
     * Returns true when this tag was last enqueued with the same fingerprint and that enqueue is
     * still inside the interval, meaning the caller may skip. With a 10-minute interval, the same
     * fingerprint 2 minutes later returns true and 12 minutes later false. A zero interval skips
     * for as long as the fingerprint stays the same, and a missing timestamp always returns false.
     */
    public static boolean isUnchangedSinceLastEnqueue(Context context, String tag, String fingerprint, long minIntervalMillis) {
        SharedPreferences prefs = workerPrefs(context);
        String lastFingerprint = prefs.getString("last_fingerprint_".concat(tag), null);
        long lastEnqueueAt = prefs.getLong("last_enqueue_".concat(tag), 0L);
        // fingerprint is dereferenced, so it must not be null; the stored value may be null when
        // nothing was recorded.
        return fingerprint.equals(lastFingerprint)
                && lastEnqueueAt > 0L
                && (minIntervalMillis <= 0L || System.currentTimeMillis() - lastEnqueueAt < minIntervalMillis);
    }

    /**
     * Stores the enqueue time and fingerprint under the work name in one editor, so
     * isUnchangedSinceLastEnqueue sees both after apply. Callers call this only after an enqueue
     * returned 1.
     */
    public static void recordEnqueue(Context context, String uniqueName, String fingerprint) {
        SharedPreferences.Editor editor = workerPrefs(context).edit()
                .putLong("last_enqueue_".concat(uniqueName), System.currentTimeMillis());
        editor.putString("last_fingerprint_".concat(uniqueName), fingerprint);
        editor.apply();
    }

    /**
     * Turns a picker result into a local path: a data URI is copied into the cache and its
     * absolute path returned, and with no URI the file_path extra is returned. A failed copy is
     * logged and gives null, as does a null intent.
     */
    public static String resolveIntentFile(Context context, Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getData();
        if (uri == null) {
            // Already have a file path
            return data.getStringExtra("file_path");
        }
        // Copy the picked document into the local cache
        File copied = null;
        try {
            copied = copyUriToCache(context, uri);
        } catch (IOException e) {
            Log.errorWithException("SafPicker", "copyUriToCache failed", e);
        }
        return (copied != null) ? copied.getAbsolutePath() : null;
    }

    /**
     * Posts an auto-cancelling alert notification with default sound, vibration and lights. The
     * fixed id 1337 means each new error replaces the previous one instead of stacking.
     */
    public static void showErrorNotification(String title, String message) {
        Notification.Builder builder = new Notification.Builder(PantheonRAApplication.appContext);
        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
        builder.setContentTitle(title).setContentText(message).setSmallIcon(android.R.drawable.ic_dialog_alert).setTicker(message);
        NotificationManager notificationManager = (NotificationManager) PantheonRAApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later drop notifications that have no channel, so the channel is created
        // before posting. Creating it again with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("pantheonra_channel", "PantheonRA", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("pantheonra_channel");
        }
        notificationManager.notify(1337, builder.build());
    }

    /**
     * Removes both enqueue keys for the name, so the next isUnchangedSinceLastEnqueue returns
     * false and the next enqueue for that name is not skipped.
     */
    public static void clearEnqueueRecord(Context context, String uniqueName) {
        workerPrefs(context).edit()
                .remove("last_enqueue_".concat(uniqueName))
                .remove("last_fingerprint_".concat(uniqueName))
                .apply();
    }

    /**
     * Reads a file line by line in the given charset and falls back to other charsets when a line
     * holds the Unicode replacement character. The chain is utf8, then cp1252, then cp1250, which
     * ends in an AppException. Each fallback rereads the whole file from the start, and lines read
     * so far are dropped.
     */
    public static List readCsvLines(String path, String encoding) throws AppException {
        List<String> list = new ArrayList<>();
        BufferedReader file = null;
        try {
            file = new BufferedReader(new InputStreamReader(new FileInputStream(path), encoding));
            String line;
            while ((line = file.readLine()) != null) {
                // A replacement character means a byte sequence could not be decoded in this
                // charset. The names are matched ignoring case, so only the exact name "utf8"
                // starts the chain; any other charset name reaching this point throws.
                if (line.contains("\uFFFD")) {
                    Log.error("ReadCSV", "Not " + encoding + " encoding");
                    if (encoding.equalsIgnoreCase("utf8")) {
                        list = readCsvLines(path, "cp1252");
                        return list;
                    } else if (encoding.equalsIgnoreCase("cp1252")) {
                        list = readCsvLines(path, "cp1250");
                        return list;
                    } else {
                        Log.error("ReadCSV", "error reading CSV from file - incorrect encoding");
                        throw new AppException("Import failed: Incorrect file encoding\n" + "Correct encoding should be UTF-8");
                    }
                } else {
                    list.add(line);
                }
            }
        } catch (FileNotFoundException e) {
            // Missing files and read errors are logged and turned into AppException with a short
            // message, so callers handle one exception type.
            Log.errorWithException("ReadCSV", "error reading CSV from file", e);
            throw new AppException("File not found");
        } catch (IOException e) {
            Log.errorWithException("ReadCSV", "error reading CSV from file", e);
            throw new AppException("Error reading file");
        } finally {
            // The reader is closed in finally, which also runs when a fallback call returns, so
            // the original reader is released before its result reaches the caller.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    Log.errorWithException("ReadCSV", "error reading CSV from file", e);
                }
            }
        }
        return list;
    }

    /**
     * Closes a stream and ignores IOException; null is allowed, so it can be used in finally
     * blocks where opening may have failed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Starts a service and logs a warning instead of crashing when the platform refuses the start
     * in the current app state. Any other IllegalStateException or RuntimeException is rethrown
     * unchanged. The first catch sees IllegalStateException and its subclasses, the second any
     * other runtime exception.
     */
    public static void startServiceSafely(AppCompatActivity activity, Intent intent, String tag) {
        try {
            activity.startService(intent);
        } catch (IllegalStateException e) {
            if (!isServiceStartNotAllowed(e)) {
                throw e;
            }
            Log.warnWithException(tag, "startService not allowed in this state; bind or retry may still work", e);
        } catch (RuntimeException e) {
            if (!isServiceStartNotAllowed(e)) {
                throw e;
            }
            Log.warnWithException(tag, "startService not allowed in this state; bind or retry may still work", e);
        }
    }

    /**
     * Copies src over target in 8 KB blocks, creating target first when it does not exist. On any
     * failure both streams are closed quietly and the original throwable is rethrown; on success
     * they are closed after the flush.
     */
    public static void copyFile(File src, File target) throws IOException {
        if (!target.exists()) {
            target.createNewFile();
        }
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            while ((bytesRead = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, bytesRead);
            }
            outStream.flush();
        } catch (Throwable th) {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
            throw th;
        }
        try {
            inStream.close();
        } catch (IOException e) {
        }
        try {
            outStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Keeps the URI permission that a document picker granted, so the URI still works after
     * restart. The flags come from the result intent, limited to read and write; if it carries
     * neither, read is requested.
     */
    public static void takePersistableUri(Context context, Intent result) {
        if (result == null || result.getData() == null) {
            return;
        }
        int takeFlags = result.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (takeFlags == 0) {
            takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
        }
        Uri uri = result.getData();
        ContentResolver resolver = context.getContentResolver();
        try {
            resolver.takePersistableUriPermission(uri, takeFlags);
        } catch (SecurityException e) {
            if ((takeFlags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
                try {
                    resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    return;
                } catch (SecurityException ignored) {
                }
            }
            Log.warnWithException("SafPicker", "takePersistableUriPermission failed", e);
        }
    }

    /**
     * Writes srcFile into the SAF tree as displayName and returns whether the whole copy finished.
     * An existing child with that name is overwritten; otherwise a new document is created with a
     * MIME type from getMimeType. Every failure is logged and gives false, and both streams are
     * closed in finally.
     */
    public static boolean copyFileToTree(Context context, Uri treeUri, File srcFile, String displayName) {
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            ContentResolver cr = context.getContentResolver();
            String treeDocId = DocumentsContract.getTreeDocumentId(treeUri);
            Uri parentDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocId);

            // Only create a new document if none with this name exists yet.
            Uri docUri = findChildByName(cr, treeUri, treeDocId, displayName);
            if (docUri == null) {
                docUri = DocumentsContract.createDocument(cr,
                        parentDocUri, getMimeType(displayName), displayName);
            }
            if (docUri == null) {
                Log.error("SafPicker", "createDocument returned null for " + displayName);
                return false;
            }

            inputStream = new FileInputStream(srcFile);

            // "wt" mode truncates the existing content when overwriting a document.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later "wt" is tried first, and if the provider returns null the
                // default mode is used. Older versions always use the default mode.
                outputStream = cr.openOutputStream(docUri, "wt");
                if (outputStream == null) {
                    outputStream = cr.openOutputStream(docUri);
                }
            } else {
                outputStream = cr.openOutputStream(docUri);
            }
            if (outputStream == null) {
                return false;
            }

            byte[] buf = new byte[8192];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
            return true;
        } catch (Exception e) {
            Log.errorWithException("SafPicker", "copyFileToTree failed", e);
            return false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    /**
     * Converts a JSON value into XML text. Keys named "content" are written as element text.
     */
    public static String jsonToXml(Object object, String tagName) throws JSONException {
        StringBuilder sb = new StringBuilder();
        if (object instanceof JSONObject) {
            if (tagName != null) {
                sb.append('<');
                sb.append(tagName);
                sb.append('>');
            }
            JSONObject jo = (JSONObject) object;
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jo.opt(key);
                if (value == null) {
                    value = "";
                } else if (value.getClass().isArray()) {
                    value = new JSONArray(value);
                }
                if ("content".equals(key)) {
                    // Content arrays are joined with a newline between items, and every part is
                    // escaped before it is appended.
                    if (value instanceof JSONArray) {
                        JSONArray ja = (JSONArray) value;
                        for (int i = 0; i < ja.length(); i++) {
                            if (i > 0) {
                                sb.append('\n');
                            }
                            sb.append(escapeXml(ja.opt(i).toString()));
                        }
                    } else {
                        sb.append(escapeXml(value.toString()));
                    }
                    continue;
                }
                if (value instanceof JSONArray) {
                    JSONArray ja = (JSONArray) value;
                    for (int i = 0; i < ja.length(); i++) {
                        Object item = ja.opt(i);
                        // A nested array cannot name its own items, so it is wrapped in the key's
                        // element and its items use the "array" tag: {"k":[[1]]} gives
                        // <k><array>1</array></k>.
                        if (item instanceof JSONArray) {
                            sb.append('<');
                            sb.append(key);
                            sb.append('>');
                            sb.append(jsonToXml(item, null));
                            sb.append("</");
                            sb.append(key);
                            sb.append('>');
                        } else {
                            sb.append(jsonToXml(item, key));
                        }
                    }
                    continue;
                }
                if ("".equals(value)) {
                    sb.append('<');
                    sb.append(key);
                    sb.append("/>");
                    continue;
                }
                sb.append(jsonToXml(value, key));
            }
            if (tagName != null) {
                sb.append("</");
                sb.append(tagName);
                sb.append('>');
            }
            return sb.toString();
        }
        // Arrays reached directly repeat tagName for each item, or "array" when no tag is given.
        if (object != null && (object instanceof JSONArray || object.getClass().isArray())) {
            JSONArray ja;
            if (object.getClass().isArray()) {
                ja = new JSONArray(object);
            } else {
                ja = (JSONArray) object;
            }
            for (int i = 0; i < ja.length(); i++) {
                sb.append(jsonToXml(ja.opt(i), tagName == null ? "array" : tagName));
            }
            return sb.toString();
        }
        String text;
        // A null object is written as the text null, not escaped, and not as an empty element.
        if (object == null) {
            text = "null";
        } else {
            text = escapeXml(object.toString());
        }
        if (tagName == null) {
            return "\"" + text + "\"";
        }
        if (text.length() == 0) {
            return "<" + tagName + "/>";
        }
        return "<" + tagName + ">" + text + "</" + tagName + ">";
    }

    /**
     * Copies the document at uri into cache/saf and returns the new file. The name comes from the
     * provider's display name, else the last path segment, else a timestamp-based name. Path
     * separators are replaced by underscores. It returns null if the cache folder cannot be
     * created and throws IOException if the URI cannot be opened.
     */
    public static File copyUriToCache(Context context, Uri uri) throws IOException {
        String name = null;
        boolean displayNameFound = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    uri, new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    name = cursor.getString(idx);
                    // A display-name column that exists but is empty still counts as found, so the
                    // last path segment is not tried; the empty check below then gives the
                    // timestamp name.
                    displayNameFound = true;
                }
            }
        } catch (Exception e) {
            Log.warnWithException("SafPicker", "queryDisplayName failed", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        if (!displayNameFound) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.trim().isEmpty()) {
            name = "picked_" + System.currentTimeMillis();
        }
        // Strip any remaining path separators just in case
        name = name.replace('/', '_').replace('\\', '_');

        File cacheDir = new File(context.getCacheDir(), "saf");
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                ErrorReporter.reportMessage("Cannot create SAF cache dir");
                return null;
            }
        }
        File dest = new File(cacheDir, name);
        // If a file with the same name already exists, pick a free numbered name instead of overwriting it
        if (dest.exists()) {
            // Existing files are never overwritten: "report.pdf" becomes "report_1.pdf", then
            // "report_2.pdf". A name whose only dot is first, such as ".cfg", is treated as having
            // no extension and becomes ".cfg_1".
            int dot = name.lastIndexOf('.');
            String base = (dot > 0) ? name.substring(0, dot) : name;
            String ext = (dot > 0) ? name.substring(dot) : "";
            int i = 1;
            while (dest.exists()) {
                dest = new File(cacheDir, base + "_" + i + ext);
                i++;
            }
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                throw new IOException("Cannot open " + uri);
            }
            outputStream = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        return dest;
    }

    /**
     * Returns the picked URI as a string after keeping its permission, so the string stays usable
     * later. With no URI it returns the file_path extra, and with a null intent null.
     */
    public static String getIntentPath(FragmentActivity activity, Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getData();
        if (uri != null) {
            takePersistableUri(activity, data);
            return uri.toString();
        }
        return data.getStringExtra("file_path");
    }

    /**
     * Decodes an image file shrunk by a power of two while each side stays at least the requested
     * size; it returns null for a missing file, non-positive requested sizes or a file
     * BitmapFactory cannot measure. RGB_565 uses half the memory of ARGB_8888 and has no alpha
     * channel.
     */
    public static Bitmap decodeSampledBitmap(File f, int reqImageWidth, int reqImageHeight) {
        Bitmap b = null;
        if (f.exists()) {
            if (reqImageWidth <= 0 || reqImageHeight <= 0)
                return null;

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // The first pass reads only the image dimensions, so no pixel memory is used before
            // the scale is chosen.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);
            int width = bmOptions.outWidth;
            int height = bmOptions.outHeight;

            if (width <= 0 || height <= 0)
                return null;

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // Determine how much to scale down the image
            int scaleFactor = 1;
            if (height > reqImageHeight || width > reqImageWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / scaleFactor) >= reqImageHeight
                        && (halfWidth / scaleFactor) >= reqImageWidth) {
                    scaleFactor *= 2;
                }
            }
            decodeOptions.inSampleSize = scaleFactor;
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            b = BitmapFactory.decodeFile(f.getAbsolutePath(), decodeOptions);
        }
        return b;
    }

    /**
     * Copies src to fileName under a subfolder of internal storage, creating the folder. Before
     * copying it deletes old entries: only backup zip files by name in a backup folder, everything
     * in pdf and csv folders, and nothing for any other path.
     */
    public static void copyToFilesDir(Context context, String fileName, String path, File src) throws IOException {
        File files = context.getFilesDir();
        // The leading slash makes the startsWith checks below match folder names, so "pdf" becomes
        // "/pdf".
        path = '/' + path;

        File dir = new File(files.getAbsolutePath() + path);
        dir.mkdirs();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File file : children) {

                // For backups: delete only backup zip files.
                if (path.startsWith("/backup")) {
                    if (file.getName().startsWith("pantheon-backup") && file.getName().endsWith(".zip")) {
                        Log.log(3, "FileProvider", "Deleting: " + file);
                        file.delete();
                    }
                } else if (path.startsWith("/pdf")) {
                    Log.log(3, "FileProvider", "Deleting: " + file);
                    file.delete();
                } else if (path.startsWith("/csv")) {
                    Log.log(3, "FileProvider", "Deleting: " + file);
                    file.delete();
                }

            }
        }
        {
            File assetFile = new File(dir, fileName);
            FileOutputStream fos = new FileOutputStream(assetFile);
            try {
                {
                    FileInputStream fis = new FileInputStream(src);
                    try {
                        byte[] data = new byte[8192];
                        int sz;
                        while ((sz = fis.read(data)) > 0) {
                            fos.write(data, 0, sz);
                        }
                    } finally {
                        fis.close();
                        Log.log(3, "FileProvider", "Create: " + assetFile);
                    }
                }
            } finally {
                fos.close();
            }
        }
    }

    /**
     * Decodes a thumbnail no larger than maxWidth by maxHeight. file URIs go to
     * decodeSampledBitmap; on API 28 and later ImageDecoder is tried; otherwise, or when it throws
     * IOException, BitmapFactory reads a file descriptor twice. Bad arguments, an unopenable URI
     * or an undecodable image give null.
     */
    public static Bitmap loadThumbnail(Context context, Uri uri, int maxWidth, int maxHeight) {
        if (context == null || uri == null || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        // Fast path: cached / app-private file — decode directly without a ContentResolver round-trip.
        if ("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            if (path != null) return decodeSampledBitmap(new File(path), maxWidth, maxHeight);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                android.graphics.ImageDecoder.Source src =
                        android.graphics.ImageDecoder.createSource(context.getContentResolver(), uri);
                return android.graphics.ImageDecoder.decodeBitmap(src,
                        new android.graphics.ImageDecoder.OnHeaderDecodedListener() {
                            public void onHeaderDecoded(android.graphics.ImageDecoder decoder,
                                    android.graphics.ImageDecoder.ImageInfo info,
                                    android.graphics.ImageDecoder.Source src) {
                                int w = info.getSize().getWidth(),
                                    h = info.getSize().getHeight();
                                // Doubles s until both sides fit within the limits, so unlike
                                // decodeSampledBitmap the result never exceeds them. A 4000x3000
                                // source for 800x600 ends with s 8 and a target of 500x375.
                                int s = 1;
                                while ((w / s) > maxWidth || (h / s) > maxHeight) s <<= 1;
                                // Math.max keeps each target side at least 1 pixel when the source
                                // is very small.
                                decoder.setTargetSize(Math.max(1, w / s), Math.max(1, h / s));
                            }
                        });
            } catch (java.io.IOException ignored) {
            }
        }
        // Fallback for API < 28 and for URIs that ImageDecoder cannot handle directly.
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) return null;
            // The bounds pass uses the same rule as decodeSampledBitmap, so on this path each side
            // stays at least the requested size.
            int scale = 1;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, bounds);
                int w = bounds.outWidth, h = bounds.outHeight;
                if (w <= 0 || h <= 0) return null;
                if (h > maxHeight || w > maxWidth) {
                    int halfHeight = h / 2;
                    int halfWidth = w / 2;
                    while ((halfHeight / scale) >= maxHeight && (halfWidth / scale) >= maxWidth) scale *= 2;
                }
            } finally {
                pfd.close();
            }
            // A second descriptor is opened because the bounds pass has already read from the
            // first, which is closed in the finally above.
            ParcelFileDescriptor decodePfd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (decodePfd == null) return null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = scale;
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                return BitmapFactory.decodeFileDescriptor(decodePfd.getFileDescriptor(), null, opts);
            } finally {
                decodePfd.close();
            }
        } catch (java.io.IOException ignored) {
            return null;
        }
    }

    /**
     * Deletes the file named by uuid from the same private pictures directory that getPrivateDir
     * returns; mode 0 equals MODE_PRIVATE. A null uuid does nothing and a failed delete is not
     * reported.
     */
    public static void deleteFromDir(String uuid) {
        if (uuid == null) return;
        File dir = PantheonRAApplication.appContext.getDir(Site.getPicturesPath(), 0);
        new File(dir, uuid).delete();
    }

    /**
     * Deletes children depth-first, then the file or folder itself. It stops and returns false at
     * the first child that cannot be deleted, so later children and the folder are left in place.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            String[] aux = dir.list();
            for (String child : aux) {
                File f = new File(dir, child);
                boolean success = deleteRecursively(f);
                if (!success) return false;
            }
        }
        boolean r = dir.delete();
        return r;
    }

    /**
     * Deletes a file from app-internal storage by name; the platform boolean result is not
     * returned.
     */
    public static void deleteInternalFile(String fileName) {
        PantheonRAApplication.appContext.deleteFile(fileName);
    }

    /**
     * Copies a file from any readable path into private internal storage with
     * FileChannel.transferFrom. Opening the source, opening the destination and the transfer each
     * map their IOException to their own AppException message with the cause's text, and every
     * channel and stream is closed in finally.
     */
    public static void deployFile(String srcFile, String dstFile) throws AppException {
        Log.log(3, "FileUtil", "deployFile " + srcFile + " -> " + dstFile);
        Context context = PantheonRAApplication.appContext;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel ssc = null;
        FileChannel dsc = null;
        try {
            try {
                fis = new FileInputStream(srcFile);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                throw new AppException(R.string.error_copy_file_open_src_arg, ex, new Object[]{ex.getMessage()});
            }
            try {
                fos = context.openFileOutput(dstFile, Context.MODE_PRIVATE);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                throw new AppException(R.string.error_copy_file_open_dst_arg, ex, new Object[]{ex.getMessage()});
            }
            ssc = fis.getChannel();
            dsc = fos.getChannel();
            try {
                dsc.transferFrom(ssc, 0, ssc.size());
            } catch (IOException ex) {
                ex.printStackTrace();
                throw new AppException(R.string.error_copy_file_cant_transfer_bytes_arg, ex, new Object[]{ex.getMessage()});
            }
        } finally {
            if (ssc != null) {
                try {
                    ssc.close();
                } catch (IOException ex) {
                }
            }
            if (dsc != null) {
                try {
                    dsc.close();
                } catch (IOException ex) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Enqueues unique periodic work and returns a status: 1 enqueued, 2 skipped as unchanged, 3
     * WorkManager not ready, 4 failed. The unchanged check comes first, so a repeat call is
     * skipped without touching WorkManager. The fingerprint is recorded only on 1, so a failed
     * attempt does not block the next try.
     */
    public static int enqueuePeriodicWork(Context context, String workName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request, String tag, String fingerprint, long minIntervalMillis) {
        int result = 4;
        if (isUnchangedSinceLastEnqueue(context, workName, fingerprint, minIntervalMillis)) {
            Log.log(3, tag, "Skipping periodic enqueue for " + workName + " because schedule is unchanged");
            return 2;
        } 
        if (!PantheonRAApplication.isWorkManagerReady()) {
            Log.log(5, tag, "WorkManager not ready; skipping periodic enqueue for " + workName);
            return 3;
        }
        try {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(workName, policy, request);
			// The result stays 4 for every path that neither succeeds nor goes through
			// retryAfterCleanup.
			result = 1;
        } catch (IllegalStateException e) {
            Log.errorWithException(tag, "WorkManager not initialized while enqueueing periodic " + workName, e);
            CrashReporter.reportException(e, "WorkManager periodic enqueue failed", workName);
        } catch (Exception e) {
            // CursorUtils decides whether the error is a full database; a cursor window allocation
            // failure is found by walking the cause chain and matching the class name.
            boolean isFull = CursorUtils.isSQLiteFull(e);
            boolean isWindowFull = false;
            Throwable current = e;
            while (current != null) {
                if ("android.database.CursorWindowAllocationException".equals(current.getClass().getName())) {
                    isWindowFull = true;
                    break;
                }
                current = current.getCause();
            }
            if (isFull || isWindowFull) {
                // Only a full database sets the reset flag that scheduleWorkDbRecovery also
                // writes; a window allocation failure only prunes and retries.
                if (isFull) {
                    Context appContext = context.getApplicationContext();
                    (appContext == null ? context : appContext).getSharedPreferences("PantheonRA", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("workmanager_reset_workdb", true)
                            .apply();
                }
                String sqliteState = isFull ? "SQLiteFullException" : "CursorWindowAllocationException";
                result = retryAfterCleanup(context, e, tag, sqliteState + " while enqueueing periodic " + workName + ", cleaning up and retrying", "Failed to enqueue unique periodic work " + workName + " after cleanup",
                        () -> WorkManager.getInstance(context).enqueueUniquePeriodicWork(workName, policy, request));
            } else {
                Log.errorWithException(tag, "Failed to enqueue unique periodic work " + workName, e);
            }
        }
        if (result == 1) {
            recordEnqueue(context, workName, fingerprint);
        }
        return result;
    }

    /**
     * Enqueues unique one-time work with the same status codes as enqueuePeriodicWork apart from
     * 2. Here a failed enqueue records nothing, and the throttling wrappers enqueueOnce and
     * enqueueIfChanged record results themselves.
     */
    public static int enqueueOneTimeWork(Context context, String workName, ExistingWorkPolicy policy, OneTimeWorkRequest request, String tag) {
        if (!PantheonRAApplication.isWorkManagerReady()) {
            Log.log(5, tag, "WorkManager not ready; skipping enqueue for " + workName);
            return 3;
        }
        try {
            WorkManager.getInstance(context).enqueueUniqueWork(workName, policy, request);
            return 1;
        } catch (IllegalStateException e) {
            Log.errorWithException(tag, "WorkManager not initialized while enqueueing " + workName, e);
            CrashReporter.reportException(e, "WorkManager enqueue failed", workName);
            return 4;
        } catch (Exception e) {
            // Detect a full SQLite database or a cursor window allocation failure anywhere in the cause chain.
            boolean isFull = CursorUtils.isSQLiteFull(e);
            boolean isWindowFull = false;
            Throwable current = e;
            while (current != null) {
                if ("android.database.CursorWindowAllocationException".equals(current.getClass().getName())) {
                    isWindowFull = true;
                    break;
                }
                current = current.getCause();
            }
            if (isFull || isWindowFull) {
                if (isFull && context != null) {
                    Context appContext = context.getApplicationContext();
                    (appContext == null ? context : appContext).getSharedPreferences("PantheonRA", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("workmanager_reset_workdb", true)
                            .apply();
                }
                String sqliteState = isFull ? "SQLiteFullException" : "CursorWindowAllocationException";
                // Prune finished work and retry once.
                return retryAfterCleanup(context, e,
                        tag,
                        sqliteState + " while enqueueing " + workName + ", cleaning up and retrying",
                        "Failed to enqueue unique work " + workName + " after cleanup",
                        () -> WorkManager.getInstance(context).enqueueUniqueWork(workName, policy, request));
            } else {
                Log.errorWithException(tag, "Failed to enqueue unique work " + workName, e);
                return 4;
            }
        }
    }

    /**
     * Throttles by time only: if this name was enqueued less than minIntervalMillis ago it returns
     * 2, otherwise it delegates to enqueueOneTimeWork. A zero interval turns the throttle off.
     * Only the timestamp key is written, the same key recordEnqueue uses, so it also shifts the
     * time window seen by isUnchangedSinceLastEnqueue for the same name.
     */
    public static int enqueueOnce(Context context, String workName, ExistingWorkPolicy policy, OneTimeWorkRequest request, String tag, long minIntervalMillis) {
        if (minIntervalMillis > 0L) {
            long lastEnqueueAt = workerPrefs(context).getLong("last_enqueue_".concat(workName), 0L);
			// Throttle repeated enqueues within the guard interval.
			if (lastEnqueueAt > 0L && System.currentTimeMillis() - lastEnqueueAt < minIntervalMillis) {
                Log.log(3, tag, "Skipping enqueue for " + workName + " because it was scheduled recently");
				return 2;
            }
        }

        int result = enqueueOneTimeWork(context, workName, policy, request, tag);
        if (result == 1) {
            workerPrefs(context).edit().putLong("last_enqueue_".concat(workName), System.currentTimeMillis()).apply();
        }
        return result;
    }

    /**
     * Skips the enqueue when the fingerprint and time window say nothing changed, otherwise
     * enqueues and records both values on success. A changed fingerprint always enqueues, however
     * recent the last one was.
     */
    public static int enqueueIfChanged(Context context, String workName, ExistingWorkPolicy policy, OneTimeWorkRequest request, String tag, String fingerprint, long minIntervalMillis) {
        if (isUnchangedSinceLastEnqueue(context, workName, fingerprint, minIntervalMillis)) {
            Log.log(3, tag, "Skipping enqueue for " + workName + " because request is unchanged");
            return 2;
        }

        int result = enqueueOneTimeWork(context, workName, policy, request, tag);
        if (result == 1) {
            recordEnqueue(context, workName, fingerprint);
        }
        return result;
    }

    /**
     * Returns false when either the system or the app heap is short of memory, checking both
     * against the same byte and fraction limits; the system check also fails on the platform
     * low-memory flag. It returns true when the activity service is missing or the check throws,
     * so work is not blocked by a failed measurement.
     */
    public static boolean hasEnoughMemory(Context context, long minHeapBytes, float minHeapFraction, String tag) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // A zero total from the platform is replaced by 256 MB, so the fraction is never
                // divided by zero.
                long totalBytes = mi.totalMem > 0L ? mi.totalMem : 256L * 1024L * 1024L;
                long availableBytes = mi.availMem;
				boolean lowMemoryFlag = mi.lowMemory;
                boolean enoughBytes = availableBytes >= minHeapBytes;
                boolean enoughFraction = totalBytes <= 0L || ((float) availableBytes / (float) totalBytes) >= minHeapFraction;
				if (!enoughBytes || !enoughFraction || lowMemoryFlag) {
                    Log.log(5, tag, "Skipping worker execution because of low system memory. avail=" + availableBytes + ", total=" + totalBytes + ", lowMemory=" + lowMemoryFlag);
                    return false;
                }

                Runtime rt = Runtime.getRuntime();
                long maxBytes = rt.maxMemory();
                long totalHeapBytes = rt.totalMemory();
                long freeBytes = rt.freeMemory();
                // Heap still available is the headroom the heap may grow into plus the free part
                // of what it already holds. With a 256 MB max, 200 MB total and 20 MB free that is
                // 76 MB, a fraction of about 0.30.
                long availableHeapBytes = maxBytes - totalHeapBytes + freeBytes;
                boolean enoughHeapBytes = availableHeapBytes >= minHeapBytes;
                boolean enoughHeapFraction = maxBytes <= 0L || ((float) availableHeapBytes / (float) maxBytes) >= minHeapFraction;
                if (!enoughHeapBytes || !enoughHeapFraction) {
                    Log.log(5, tag, "Skipping worker execution because of low JVM heap. availableHeap=" + availableHeapBytes + ", maxHeap=" + maxBytes + ", freeHeap=" + freeBytes + ", totalHeap=" + totalHeapBytes);
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            Log.warnWithException("WorkerMemoryGuard", "Unable to evaluate memory information, proceeding with work", t);
			return true;
        }
    }

    /**
     * Replaces the five XML special characters with their entities and copies everything else, so
     * "a<b" becomes "a&lt;b". Input must not be null.
     */
    public static String escapeXml(String in) {
        StringBuilder out = new StringBuilder(in.length());
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '\"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Looks through the children of parentDocId in the tree and returns the document URI of the
     * first whose display name equals displayName exactly, case included. It returns null when
     * there is no match, a column is missing or the query fails; failures are logged only.
     */
    public static Uri findChildByName(ContentResolver cr, Uri treeUri, String parentDocId, String displayName) {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId);
        Cursor cursor = null;
        try {
            cursor = cr.query(childrenUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME
            }, null, null, null);
            if (cursor == null) return null;
            int idIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
            int nameIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            if (idIdx < 0 || nameIdx < 0) return null;
            while (cursor.moveToNext()) {
                if (displayName.equals(cursor.getString(nameIdx))) {
                    String childDocId = cursor.getString(idIdx);
                    if (childDocId != null) {
                        return DocumentsContract.buildDocumentUriUsingTree(treeUri, childDocId);
                    }
                }
            }
        } catch (Exception e) {
            Log.warnWithException("SafPicker", "findChildByDisplayName failed", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Returns the capabilities of the default network, or null when the context, the connectivity
     * service or an active network is missing; isNetworkUsable accepts that null.
     */
    public static NetworkCapabilities getActiveNetworkCapabilities(Context context) {
        if (context == null) {
            return null;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }

        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) {
            return null;
        }

        return cm.getNetworkCapabilities(activeNetwork);
    }

    /**
     * Returns the device Bluetooth adapter through the Bluetooth system service, or null when the
     * context or service is missing. The adapter itself can also be null on devices without
     * Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        if (context == null) {
            return null;
        }

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return null;
        }

        return manager.getAdapter();
    }

    /**
     * Picks a MIME type from the file extension, ignoring case, so "Report.PDF" maps to
     * application/pdf. Unknown extensions get the generic binary type. The type is used when
     * copyFileToTree creates a new document.
     */
    public static String getMimeType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".pdf"))                      return "application/pdf";
        if (lower.endsWith(".csv"))                      return "text/csv";
        if (lower.endsWith(".zip"))                      return "application/zip";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".xml"))                      return "application/xml";
        if (lower.endsWith(".p12") || lower.endsWith(".pfx")) return "application/x-pkcs12";
        return "application/octet-stream";
    }

    /**
     * Looks up the hardware address for an IP in the kernel ARP table and returns the first
     * matching entry, or null when the IP is null, no line matches or the file cannot be read.
     */
    public static String readArpMac(String ipAddress) {
        final String procArpPath = "/proc/net/arp";
        String macAddress = null;
        BufferedReader br = null;
        try {
            Pattern p = null;
            Matcher m = null;
            String line = null;

            if (ipAddress == null) {
                Log.error("NetworkScanUtil", "ip is null");
                return macAddress;
            }
            // The pattern needs the whole line to match: the IP with its dots escaped so they
            // match literally, hardware type 0x1 and flags 0x2, then the captured address, a "*"
            // mask and a device name.
            final String patternArp = "^" +
                    ipAddress.replace(".", "\\.") +
                    "\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$";
            p = Pattern.compile(patternArp);
            br = new BufferedReader(new FileReader(procArpPath), 8 * 1024);
            while ((line = br.readLine()) != null) {
                m = p.matcher(line);
                if (!m.matches()) {
                    continue;
                }
                macAddress = m.group(1);
                break;
            }

        } catch (IOException e) {
            Log.error("NetworkScanUtil", "Can't open/read file ARP: " + e.getMessage());
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.error("NetworkScanUtil", e.getMessage());
                }
            }
        }
        return macAddress;
    }

    /**
     * Turns a packed int into dotted text, lowest byte first, masking each byte with 0xFF so
     * negative values still give 0 to 255. A value whose low byte is 10 therefore starts with
     * "10.".
     */
    public static String intToIp(final int iPAdress) {
        String result = "";
        for (int i = 0; i < 4; i++) {
            result = result + ((iPAdress >> i * 8) & 0xFF) + ".";
        }
        // drop the trailing dot
        return result.substring(0, result.length() - 1);
    }

    /**
     * Returns app private directory. This directory can be accessed only from this application.
     * This is non-exportable data directory.
     *
     * @return File
     */
    public static File getPrivateDir() {
        // The private directory is named by the pictures path from Site and is created by getDir
        // if missing; deleteFromDir and readFileAsBase64 use the same folder.
        return PantheonRAApplication.appContext.getDir(Site.getPicturesPath(), Context.MODE_PRIVATE);
    }

    /**
     * Reads file and returns file content as Base64 string.
     *
     * @return String base64 (NO_WRAP) representation of file data, null on error.
     */
    public static String readFileAsBase64(String fileName) {
        // Reads the whole file into memory in 8 KB chunks before encoding, so memory use grows
        // with file size. NO_WRAP keeps the result on one line, and errors are reported through
        // ErrorReporter before returning null.
        try {
            File dir = getPrivateDir();
            File f = new File(dir, fileName);
            FileInputStream fis = new FileInputStream(f);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int sz;
                byte[] data = new byte[8192];
                while ((sz = fis.read(data, 0, data.length)) != -1) baos.write(data, 0, sz);
                baos.flush();
                byte[] dat = baos.toByteArray();

                return Base64.encodeToString(dat, Base64.NO_WRAP);
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            ErrorReporter.reportError(e, R.string.error_open_file);
            return null;
        }
    }

    /**
     * Picks the folder for local export files. For an empty, null or content URI it uses a
     * subfolder of app external storage, since a SAF tree is not a path. For a path it uses that
     * folder if it is a writable directory and otherwise falls back to the same subfolder.
     */
    public static File getExportDir(String exportUri, String subdirectory) {
        File exportDir = new File(PantheonRAApplication.appContext.getExternalFilesDir(null), subdirectory);
        if (exportUri == null || exportUri.isEmpty() || isContentUri(exportUri)) {
            if (!exportDir.exists()) exportDir.mkdirs();
        } else {
            boolean accessible;
            File folder = new File(exportUri);
            if (!folder.exists()) folder.mkdirs();
            accessible = (folder.isDirectory()) && (folder.canWrite());
            if (accessible) {
                return folder;
            }
            if (exportDir.exists() == false) exportDir.mkdirs();
        }
        return exportDir;
    }
}
