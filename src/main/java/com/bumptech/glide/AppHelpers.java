package com.bumptech.glide;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import app.config.FiscalConfig;
import app.core.AppException;

import eu.ralsaren.pantheonra.CloudException;
import eu.ralsaren.pantheonra.cloud.CloudTransfer;
import eu.ralsaren.pantheonra.cloud.SyncProgressListener;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import eu.ralsaren.pantheonra.cloud.types.DevicesInfo;
import eu.ralsaren.pantheonra.cloud.types.UsersiteUser;

/**
 * The program's context helpers: contexts and resources in the language the user chose.
 */
public final class AppHelpers {

    private AppHelpers() {
    }

    /** context, with its resources in the current default locale (the user's language). */
    public static Context T(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.getDefault());
        return context.createConfigurationContext(config);
    }

    /** Applies the current default locale to the application's resources. */
    @SuppressWarnings("deprecation")
    public static void updateApplicationLocale(Application app, Configuration config) {
        config.setLocale(Locale.getDefault());
        app.getResources().updateConfiguration(config, app.getResources().getDisplayMetrics());
    }

    /**
     * The statements of an SQL script in the assets: "--" comments dropped, split at each ';'.
     */
    public static ArrayList<String> readSqlScript(Context context, String scriptName) {
        ArrayList<String> statements = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(scriptName), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int comment = line.indexOf("--");
                sql.append(comment >= 0 ? line.substring(0, comment) : line).append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + scriptName, e);
        }
        for (String statement : sql.toString().split(";"))
            if (!statement.trim().isEmpty())
                statements.add(statement.trim());
        return statements;
    }

    /** A stored password: "sha1$" salt "$" and the SHA-1 of salt followed by the password, in hex. */
    public static String hashPassword(String password, String salt) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("sha1$").append(salt).append('$');
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether password matches the stored form made by hashPassword. */
    public static boolean checkPassword(String password, String stored) {
        String[] parts = stored.split("\\$");
        return parts.length == 3 && hashPassword(password, parts[1]).equals(stored);
    }

    /**
     * Sends one crash report file to the vendor cloud's monitor service (POST of its text); throws
     * when the cloud does not accept it, so the caller keeps the file for the next pass.
     */
    public static void uploadCrashReport(File report) throws IOException {
        URL url = new URL(FiscalConfig.getServerUrl() + "/api/1.1/monitor/upload?name=" + URLEncoder.encode(report.getName(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(report.toPath(), out);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("Report " + report.getName() + " not accepted: HTTP " + code);
        } finally {
            connection.disconnect();
        }
    }

    /** Gives the activity's resources the current default locale (the user's language). */
    @SuppressWarnings("deprecation")
    public static void e(Activity activity) {
        applyLocale(activity, Locale.getDefault());
    }

    /** Gives the activity's resources the locale. */
    @SuppressWarnings("deprecation")
    public static void applyLocale(Activity activity, Locale locale) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /** The locale the activity's resources use. */
    public static Locale currentLocale(Activity activity) {
        return activity.getResources().getConfiguration().getLocales().get(0);
    }

    /** A padding or size in pixels may not be negative. */
    public static void checkNotNegative(int px) {
        if (px < 0)
            throw new IllegalArgumentException("Negative size: " + px);
    }

    /** Closes closeable after a block that ended with cause (null when it ended normally). */
    public static void closeAfter(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null)
            return;
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }

    // The vendor cloud's client calls (see CloudTransfer).

    /** Whether the cloud answered the last server check. */
    public static boolean serverAnswered;

    /** Registers this device for the tax number with the cloud. */
    public static void registerDevice(String taxNumber, String password, boolean lead, boolean demo, String serialNo) throws AppException {
        CloudTransfer.registerDevice(taxNumber, password, lead, demo, serialNo);
    }

    public static void resetPassword(String userName, String password) throws AppException {
        CloudTransfer.resetPassword(userName, password);
    }

    /** Checks the licence with the licence server. */
    public static void h() throws AppException {
        CloudTransfer.licence("check");
    }

    /** Deactivates the licence of this device. */
    public static void m() throws AppException {
        CloudTransfer.licence("deactivate");
    }

    /** Asks for a trial licence. */
    public static void n() throws AppException {
        CloudTransfer.licence("trial");
    }

    /** Sends every waiting change to the cloud; false when a table could not be sent. */
    public static boolean M(SyncProgressListener listener) {
        return CloudTransfer.upload(listener);
    }

    /** Writes a database backup to path (a temporary file when null) and sends it to the cloud. */
    public static void J(String path) throws AppException {
        CloudTransfer.sendBackup(path);
    }

    /** Writes the cloud's backup to out. */
    public static void downloadBackup(OutputStream out) throws AppException {
        try {
            CloudTransfer.downloadBackup(out);
        } catch (CloudException e) {
            throw new AppException("Backup download failed", e);
        }
    }

    public static BackupStatus getBackupStatus() throws AppException {
        try {
            return CloudTransfer.getBackupStatus();
        } catch (CloudException e) {
            throw new AppException("Backup status unknown", e);
        }
    }

    /** Whether the cloud answers; also kept in serverAnswered. */
    public static Boolean checkServer() throws AppException, IOException {
        serverAnswered = CloudTransfer.checkServer();
        return serverAnswered;
    }

    /** Installs the fiscal certificate kept in the cloud; false when there is none. */
    public static boolean downloadCertificate() throws AppException {
        return CloudTransfer.downloadCertificate();
    }

    public static DevicesInfo listDevices() throws AppException {
        return CloudTransfer.listDevices();
    }

    /** Links the signed-in user to the support account it names (user name and password only). */
    public static UsersiteUser updateSupportUser(UsersiteUser user) throws AppException {
        return CloudTransfer.saveUser("user/update", user);
    }

    /** Registers a new support account with the user's name and e-mail. */
    public static UsersiteUser createSupportUser(UsersiteUser user) throws AppException {
        return CloudTransfer.saveUser("user/create", user);
    }

    /**
     * Brings a list adapter from the snapshots that it shows to the new items: the comparator
     * matches an old snapshot with a new item, the adapter is told what changed, and the holder
     * gives back the new items (primary) and their snapshots (secondary), made by the factory.
     */
    public static app.holder.TypedHolder2 updateListAdapter(androidx.recyclerview.widget.RecyclerView.Adapter adapter, ArrayList snapshots, java.util.List items, Object comparator, app.adapters.ItemFactory factory) {
        ArrayList latest = new ArrayList(items);
        androidx.recyclerview.widget.DiffUtil.calculateDiff(new app.adapters.DiffCallback(snapshots == null ? new ArrayList() : snapshots, latest, comparator,
                comparator instanceof app.adapters.ItemComparator ? 0 : 1)).dispatchUpdatesTo(adapter);
        ArrayList made = new ArrayList();
        for (Object item : latest) {
            made.add(factory.create(item));
        }
        return new app.holder.TypedHolder2(0, latest, made);
    }
}
