/*
 * Packs several unrelated roles into one holder whose meaning comes from the integer kind and the
 * two untyped slots primary and secondary: a lock-guarded queue, a parameterised SQL query, a
 * scanner start callback, a forgot-password result handler, a view-state restorer, a table list
 * loader and a printer status formatter. Each role casts primary and secondary to the type it
 * expects, so an instance must be built with the objects that the methods later called on it need.
 * The largest part writes and reads backup zips. createEncryptedBackup zips the database while the
 * database session is closed, optionally encrypts it with a password-derived or random key that is
 * itself RSA-encrypted, and adds settings, signature, lcinfo.sup, pictures and preferences.
 * restoreBackup checks the password, restores pictures and swaps in the database.
 */
package app.holder;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.emoji2.viewsintegration.EmojiEditTextHelper;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dorvovan.oaf.apiv3.device.scanner.OnScannerListener;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;
import eu.ralsaren.pantheonra.view.startup.ForgotPasswordActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import si.a1.blagajna.R;

import app.asynctask.BackgroundWork;
import app.asynctask.ResultCallback;
import app.config.ConfigStore;
import app.core.AppException;
import app.core.Site;
import app.database.DbSession;
import app.syratra.CursorUtils;
import app.syratra.SyraTraHelper;
import app.syratra.BillingUtils;
import app.fiscal3.CloudUtil;
import app.receiver.DispatchTask;
import app.solver.StringUtil;
import app.tables.TableSummary;
import app.task.TaskRunnable;
import app.util.AppUtils;
import app.util.DorvovanUnavailableRunnable;
import app.util.ViewUtil;
import errorcodes.ErrorCode;

/**
 * Each interface method works on one role only: onResult expects an activity in secondary, getSql
 * and bindTo expect a query, onInitResult expects a scanner, and run starts a day close, so a
 * caller must only use the methods that match how the instance was filled.
 */
public final class TypedHolder2 implements ResultCallback, BackgroundWork, SupportSQLiteQuery, OnScannerListener {

    /**
     * Selects the role where a method branches on it; toString formats a printer status only for
     * kind 10, and the EditText constructor fixes kind to 27.
     */
    public final int kind;

    /**
     * Untyped slot whose content depends on the role: a deque, SQL text, Scanner, e-mail string,
     * Bundle, ArrayList, ErrorCode set, or, after a backup, the Base64 key string.
     */
    public Object primary;

    /**
     * Second untyped slot: query arguments, the scanner activity, the forgot-password activity, a
     * response byte array, an emoji helper, or the finished backup zip.
     */
    public Object secondary;

    /**
     * The boolean only selects this overload; primary and secondary start as null.
     */
    public TypedHolder2(final int kind, boolean ignored) {
        this.kind = kind;
    }

    /**
     * Unlike the three-argument constructor, this overload stores the first object in secondary
     * and the second in primary; the boolean only selects the overload.
     */
    public TypedHolder2(final int kind, final Object object, final Object object2, boolean ignored) {
        this.kind = kind;
        secondary = object;
        primary = object2;
    }

    /**
     * Pairs the edit field in primary with a new EmojiEditTextHelper for it in secondary.
     */
    public TypedHolder2(EditText view) {
        kind = 27;
        primary = view;
        secondary = new EmojiEditTextHelper(view);
    }

    public TypedHolder2(final int kind, final Object object, final Object object2) {
        this.kind = kind;
        primary = object;
        secondary = object2;
    }

    /**
     * Resolves the app's database file from Site.getDatabasePath() and backs it up with the given
     * password.
     */
    public void createBackup(String password) throws AppException {
        createEncryptedBackup(password, PantheonRAApplication.instance.getDatabasePath(Site.getDatabasePath()).getAbsolutePath());
    }

    /**
     * On success primary holds the Base64 encrypted key, or "" when the backup is unencrypted, and
     * secondary holds the zip file. Some crypto failures are reported through ErrorReporter and
     * the method returns without setting either slot, so callers must check them.
     */
    public void createEncryptedBackup(String password, String databasePath) throws AppException {
        try {
            File zipFile;
            File databaseZip;
            File encryptedDatabase;
            try {
                File cacheDir = PantheonRAApplication.instance.getCacheDir();
                Log.log(3, "Backup", "Generate temporary files inside " + cacheDir);
                // All three temporary files go to the cache dir; a failure is reported with the
                // tag "TEMP" so it can be told apart from the FCK1 to FCK3 stages.
                zipFile = File.createTempFile("backup", ".zip", cacheDir);
                databaseZip = File.createTempFile("backup_db", ".zip", cacheDir);
                encryptedDatabase = File.createTempFile("backup_db", ".encrypted", cacheDir);
            } catch (IOException e) {
                throw new AppException(R.string.error_cloud_backup_prepare_arg, e, new Object[]{"TEMP"});
            }
            File database = new File(databasePath);
            // The runnable cannot throw a checked exception, so it stores any IOException in this
            // one-element array, which is checked once closeAndRun returns.
            IOException[] errors = new IOException[1];
            DbSession.closeAndRun(new androidx.emoji2.text.DatabaseZipTask(this, database, databaseZip, errors));
            if (errors[0] != null) {
                throw new AppException(R.string.error_cloud_backup_prepare_arg, errors[0], new Object[]{"FCK1"});
            }
            // Three key cases: a null password gives a fresh random 16-byte AES key, a non-empty
            // password gives its 16-byte MD5 digest, and "" keeps this empty array and leaves the
            // backup unencrypted.
            byte[] multipleKey = new byte[0];
            if (password == null) {
                try {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(128);
                    multipleKey = generator.generateKey().getEncoded();
                } catch (Exception e) {
                    ErrorReporter.reportError(e, R.string.error_crypto_encrypt);
                    return;
                }
            } else if (!"".equals(password)) {
                try {
                    multipleKey = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // the key stays empty
                } catch (NoSuchAlgorithmException e) {
                    Log.debugWithException("Backup", "error hashing password", e);
                    ErrorReporter.showError(R.string.error_cloud_backup_prepare_arg);
                    return;
                }
            }
            byte[] encryptedKey;
            // A null password also enters this branch, so a random-key backup is encrypted just
            // like a password backup.
            if (!"".equals(password)) {
                try {
                    Log.log(3, "Backup", "Encrypt database");
                    FileInputStream in = new FileInputStream(databaseZip);
                    try {
                        FileOutputStream out = new FileOutputStream(encryptedDatabase);
                        try {
                            com.bumptech.glide.QueryHelpers.encryptStream(multipleKey, in, out);
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                        // The plain inner zip is deleted in the finally block, so it is gone even
                        // if encryption fails.
                        databaseZip.delete();
                    }
                } catch (IOException e) {
                    throw new AppException(R.string.error_cloud_backup_prepare_arg, e, new Object[]{"FCK2"});
                }
                PublicKey parsedPublicKey;
                try {
                    parsedPublicKey = BillingUtils.parseSshPublicKey();
                } catch (Exception e) {
                    ErrorReporter.reportError(e, R.string.error_crypto_get_public_sl_key);
                    return;
                }
                try {
                    Cipher cipher = Cipher.getInstance("RSA");
                    // Mode 1 is Cipher.ENCRYPT_MODE; only the RSA-encrypted key is stored in the
                    // zip, never the raw key.
                    cipher.init(1, parsedPublicKey);
                    encryptedKey = cipher.doFinal(multipleKey);
                    // Reassigning databaseZip makes writeDatabaseEntry store the encrypted file
                    // instead of the deleted plain one.
                    databaseZip = encryptedDatabase;
                } catch (Exception e) {
                    ErrorReporter.reportError(e, R.string.error_crypto_encrypt);
                    return;
                }
            } else {
                encryptedKey = null;
            }
            try {
                Log.log(3, "Backup", "Make backup zip");
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
                try {
                    Log.log(3, "Backup", "Store main files");
                    // Stored under the name "database", which restoreBackup accepts along with
                    // "database.zip".
                    writeDatabaseEntry(out, databaseZip);
                    if (encryptedKey != null) {
                        writeZipEntry(out, "secret", encryptedKey);
                        writeZipEntry(out, "settings.json", com.bumptech.glide.QueryHelpers.encryptBytes(multipleKey, com.bumptech.glide.QueryHelpers.readSettingsFile()));
                        // secret2 holds the key encrypted with itself. It is written only for a
                        // real password, and restoreBackup decrypts it and compares it with the
                        // hash of the entered password.
                        if (!TextUtils.isEmpty(password)) {
                            writeZipEntry(out, "secret2", com.bumptech.glide.QueryHelpers.encryptBytes(multipleKey, multipleKey));
                        }
                    } else {
                        writeZipEntry(out, "settings.json", com.bumptech.glide.QueryHelpers.readSettingsFile());
                    }
                    byte[] signature = com.bumptech.glide.QueryHelpers.readPrivateFile(Site.getSitePrefix().concat("settings.sig"));
                    // Unlike writeZipEntry, this entry uses the stream's default compression and
                    // is closed explicitly.
                    out.putNextEntry(new ZipEntry("settings.sig"));
                    out.write(signature);
                    out.closeEntry();
                    if (AppUtils.internalFileExists("lcinfo.sup")) {
                        File filesDir = PantheonRAApplication.instance.getFilesDir();
                        writeZipEntry(out, "lcinfo.sup", AppUtils.readAllBytes(new File(filesDir, "lcinfo.sup")));
                    }
                    File picturesDir = AppUtils.getPrivateDir();
                    if (picturesDir != null) {
                        File[] listFiles = picturesDir.listFiles();
                        if (listFiles != null && listFiles.length > 0) {
                            // A directory entry comes before the files; restoreBackup skips
                            // directory entries under Pictures/.
                            out.putNextEntry(new ZipEntry("Pictures/"));
                            for (File picture : listFiles) {
                                Log.log(3, "Backup", "Store picture " + picture);
                                byte[] content = AppUtils.readAllBytes(picture);
                                writeZipEntry(out, "Pictures/" + picture.getName(), content);
                            }
                        }
                    }
                    // Preference files sit under the app data dir, not filesDir; restoreBackup
                    // skips every shared_prefs/ entry.
                    File prefsDir = new File(PantheonRAApplication.instance.getApplicationInfo().dataDir, "shared_prefs");
                    if (prefsDir.exists() && prefsDir.isDirectory()) {
                        File[] listFiles2 = prefsDir.listFiles();
                        if (listFiles2 != null && listFiles2.length > 0) {
                            out.putNextEntry(new ZipEntry("shared_prefs/"));
                            for (File prefsFile : listFiles2) {
                                Log.log(3, "Backup", "Store preferences " + prefsFile);
                                byte[] content = AppUtils.readAllBytes(prefsFile);
                                writeZipEntry(out, "shared_prefs/" + prefsFile.getName(), content);
                            }
                        }
                    }
                } finally {
                    // Closing ends the last open entry and writes the zip directory; without it
                    // the file is unreadable.
                    out.close();
                }
            } catch (IOException e) {
                throw new AppException(R.string.error_cloud_backup_prepare_arg, e, new Object[]{"FCK3"});
            }
            if (encryptedKey != null) {
                // Flag 2 is Base64.NO_WRAP, so the key string has no line breaks.
                primary = Base64.encodeToString(encryptedKey, 2);
            } else {
                primary = "";
            }
            secondary = zipFile;
        } catch (Throwable t) {
            // Any throwable, including the AppExceptions thrown above, passes through sneakyThrow
            // unchanged.
            throw sneakyThrow(t);
        }
    }

    /**
     * Creates the deque lazily under this object's lock; ArrayDeque refuses null elements with a
     * NullPointerException.
     */
    public synchronized void enqueue(final Object post) {
        if (primary == null) {
            primary = new ArrayDeque<>();
        }
        ((ArrayDeque) primary).add(post);
        // Wakes every thread waiting on this object's monitor so consumers can call removeFirst.
        this.notifyAll();
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T removeFirst() {
        // Returns null both when nothing was ever enqueued and when the deque is empty, and does
        // not block.
        return primary == null ? null : (T) ((ArrayDeque) primary).poll();
    }

    @Override
    public String getSql() {
        // primary must hold the SQL text for this role.
        return (String) primary;
    }

    @Override
    public int getArgCount() {
        // A null argument array counts as zero bound arguments.
        return secondary == null ? 0 : ((Object[]) secondary).length;
    }

    @Override
    public void bindTo(SupportSQLiteProgram program) {
        CursorUtils.bindArgs(program, (Object[]) secondary);
    }

    /**
     * secondary must be the BarcodeScannerStarter activity and primary the Scanner. A nonzero
     * initResult or a nonzero startScan return shows the start-error toast. An
     * UnsatisfiedLinkError and any other throwable each post a DorvovanUnavailableRunnable to the
     * UI thread, with 0 and 1 to tell the two cases apart.
     */
    @Override
    public void onInitResult(int initResult) {
        try {
            if (initResult != 0) {
                Toast.makeText(
                        ((BarcodeScannerStarter) secondary).getApplicationContext(),
                        ((BarcodeScannerStarter) secondary).getString(R.string.toast_scanner_start_error),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            // Scan results go to a TypedHolder of kind 15 wrapping this holder.
            if (((Scanner) primary).startScan(
                    60,
                    new TypedHolder(this, 15)
            ) != 0) {
                Toast.makeText(
                        ((BarcodeScannerStarter) secondary).getApplicationContext(),
                        ((BarcodeScannerStarter) secondary).getString(R.string.toast_scanner_start_error),
                        Toast.LENGTH_SHORT
                ).show();
            }
        } catch (UnsatisfiedLinkError e) {
            ((BarcodeScannerStarter) secondary).runOnUiThread(
                    new DorvovanUnavailableRunnable(this, 0)
            );
        } catch (Throwable e) {
            ((BarcodeScannerStarter) secondary).runOnUiThread(
                    new DorvovanUnavailableRunnable(this, 1)
            );
        }
    }

    @Override
    public void onResult(Object o) {
        String message = (String) o;
        ForgotPasswordActivity mActivity = (ForgotPasswordActivity) secondary;
        // Leaves a finishing or destroyed activity alone so its dialog and result are not touched.
        if (mActivity.isFinishing() || mActivity.isDestroyed()) return;

        if (mActivity.progressDialog != null && mActivity.progressDialog.isShowing()) {
            mActivity.progressDialog.dismiss();
        }
        // Success returns RESULT_OK with the e-mail under "resultEmail"; failure returns -2 and
        // re-enables the reset button so the user can retry. The activity finishes in both cases.
        if (message == null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("resultEmail", (String) primary);
            mActivity.setResult(Activity.RESULT_OK, returnIntent);
        } else {
            ViewUtil.showLongToastText(message);
            mActivity.setResult(-2);
            mActivity.resetButton.setEnabled(true);
        }
        mActivity.finish();
    }

    @Override
    public void onScannerResult(int code, String scannedBarcode) {
    }

    /**
     * primary must be a Bundle whose values are strings, as readViewText produces. A null view or
     * a missing key leaves the view unchanged.
     */
    public void restoreViewState(final View view, final String key) {
        if (view == null || !((Bundle) primary).containsKey(key)) {
            return;
        }

        // Check boxes and switches parse "true" case-insensitively; any other string unchecks
        // them. View types not listed here are ignored.
        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(Boolean.parseBoolean(((Bundle) primary).getString(key)));
        } else if (view instanceof Switch) {
            ((Switch) view).setChecked(Boolean.parseBoolean(((Bundle) primary).getString(key)));
        } else if (view instanceof EditText) {
            ((EditText) view).setText(((Bundle) primary).getString(key));
        }
    }

    /**
     * Restores pictures and the database from a backup zip; settings, signature, lcinfo.sup and
     * preferences are listed but kept as they are.
     */
    public static void restoreBackup(final File backupFile, final String password, final boolean skipPasswordCheck) {
        try {
            final File privateDir = AppUtils.getPrivateDir();
            byte[] buffer = new byte[1024];
            byte[] key;
            // The key is the MD5 of a non-empty password, matching createEncryptedBackup; an empty
            // or null password leaves it null, so the database entry is read as plain.
            if (!TextUtils.isEmpty(password)) {
                try {
                    key = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
                } catch (NoSuchAlgorithmException e) {
                    Log.debugWithException("Backup", "error hashing password for restore", e);
                    ErrorReporter.showError(R.string.error_backup_restore_backup);
                    return;
                }
            } else {
                key = null;
            }
            if (!backupFile.exists()) {
                throw new AppException("Error no backup file found");
            }
            final ZipFile zipFile = new ZipFile(backupFile);
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // With the check on, a backup with secret2 needs a password whose hash decrypts
            // secret2 back to itself.
            if (!skipPasswordCheck) {
                ZipEntry secretEntry = zipFile.getEntry("secret2");
                if (secretEntry != null && !TextUtils.isEmpty(password)) {
                    final InputStream secretStream = zipFile.getInputStream(secretEntry);
                    final ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
                    com.bumptech.glide.QueryHelpers.decryptStream(key, secretStream, decrypted);
                    if (!Arrays.equals(decrypted.toByteArray(), key)) {
                        ErrorReporter.showError(R.string.error_backup_wrong_password);
                        return;
                    }
                } else if (secretEntry != null && TextUtils.isEmpty(password) || secretEntry == null && !TextUtils.isEmpty(password)) {
                    Log.log(3, "Backup", "no password entered or backup has no password");
                    ErrorReporter.showError(R.string.error_backup_wrong_password);
                    return;
                }
            }
            boolean restored = false;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Any entry other than the database, pictures and the known files is logged and
                // skipped.
                if (!"database.zip".equals(name) && !"database".equals(name)) {
                    if (name.startsWith("Pictures/")) {
                        if (entry.isDirectory()) {
                            Log.log(4, "Backup", "Skipping creating directory ".concat(name));
                            continue;
                        }
                        Log.log(4, "Backup", "Restore ".concat(name));
                        // Strips the 9-character "Pictures/" prefix, so "Pictures/a.png" becomes
                        // a.png inside the private dir.
                        String fileName = name.substring(9);
                        File picture = new File(privateDir, fileName);
                        // entries must not point outside the pictures directory
                        if (privateDir != null && !picture.getCanonicalPath().startsWith(privateDir.getCanonicalPath() + File.separator)) {
                            Log.log(5, "Backup", "Skip ".concat(name));
                            continue;
                        }
                        FileOutputStream out = new FileOutputStream(picture);
                        InputStream in = zipFile.getInputStream(entry);
                        while (true) {
                            int read = in.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            out.write(buffer, 0, read);
                        }
                        out.close();
                        in.close();
                        continue;
                    }
                    // settings.json, settings.sig and lcinfo.sup fall through to "Don't restore"
                    // and are left out.
                    if (!"settings.json".equals(name) && !"settings.sig".equals(name) && !"lcinfo.sup".equals(name)) {
                        if (name.startsWith("shared_prefs/")) {
                            Log.log(5, "Backup", "Don't restore preferences");
                            continue;
                        }
                        Log.log(5, "Backup", "Skip ".concat(name));
                        continue;
                    }
                    Log.log(5, "Backup", "Don't restore ".concat(name));
                    continue;
                }
                Log.log(4, "Backup", "Restore " + name);
                File cacheDir = PantheonRAApplication.instance.getCacheDir();
                // The entry is first copied to a temporary file because decryptStream and
                // ZipInputStream read from a file stream here.
                File databaseZip = File.createTempFile("restore_db", ".zip", cacheDir);
                FileOutputStream out = new FileOutputStream(databaseZip);
                InputStream in = zipFile.getInputStream(entry);
                while (true) {
                    int read = in.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
                // Decrypts into a second temporary file and replaces the encrypted copy with it.
                if (key != null) {
                    File decryptedZip = File.createTempFile("restore_db_decrypted", ".zip", cacheDir);
                    com.bumptech.glide.QueryHelpers.decryptStream(key, new FileInputStream(databaseZip), new FileOutputStream(decryptedZip));
                    databaseZip.delete();
                    databaseZip = decryptedZip;
                }
                ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(databaseZip));
                // Only the first entry of the inner zip is extracted, whatever its name.
                zipInputStream.getNextEntry();
                File databaseFile = File.createTempFile("pantheon", ".db", cacheDir);
                FileOutputStream databaseOut = new FileOutputStream(databaseFile);
                while (true) {
                    int read = zipInputStream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    databaseOut.write(buffer, 0, read);
                }
                databaseOut.close();
                ReentrantLock lock = DbSession.transactionLock;
                if (databaseFile != null && databaseFile.exists()) {
                    Log.log(4, "DbSession", "Closing settings, config, tax calculator and database before restore");
                    // Calls QueryHelpers.o() and clears ConfigStore before the database swap.
                    com.bumptech.glide.QueryHelpers.o();
                    ConfigStore.clear();
                    IOException[] errors = new IOException[1];
                    // The swap runs while the database session is closed; a failure comes back
                    // through the array and is rethrown here.
                    DbSession.closeAndRun(new TaskRunnable(11, databaseFile, errors));
                    IOException error = errors[0];
                    if (error != null) {
                        throw error;
                    }
                    databaseFile.delete();
                    zipInputStream.closeEntry();
                    zipInputStream.close();
                    databaseZip.delete();
                    // Restoring continues with later entries; the flag only records that at least
                    // one database entry was found.
                    restored = true;
                    continue;
                }
                ErrorReporter.failWithValue(databaseFile, "Backup file doesn't exist: ");
                return;
            }
            zipFile.close();
            if (restored) {
                return;
            }
            // A backup without a database entry is reported as a failed restore.
            ErrorReporter.showError(R.string.error_backup_restore_backup);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public Object run() {
        // Background work for this role: runs SyraTraHelper.closeDay with a kind-7 TypedHolder
        // wrapping this holder.
        return SyraTraHelper.closeDay(new TypedHolder(this, 7), true, false);
    }

    /**
     * primary must already be an ArrayList. A TableSummary is appended for each table in query
     * order without clearing the list, so a second call adds duplicates.
     */
    public void loadTables() {
        final ArrayList<Table> tables = Table.queryAll();
        int i = 0;
        final int size = tables.size();

        while (i < size) {
            final Table table = tables.get(i);
            ++i;
            ((ArrayList) primary).add(new TableSummary(table));
        }
    }

    @Override
    public String toString() {
        // Kind 10 lists the names of the ErrorCode set in primary in HashSet order, which is not
        // fixed, then the response in secondary. Every other kind uses Object.toString.
        switch (kind) {
            case 10: {
                final StringBuilder sb = new StringBuilder("Printer Status: ");
                if (primary != null) {
                    for (final ErrorCode value : (HashSet<ErrorCode>) primary) {
                        sb.append(value.name());
                        sb.append(" ");
                    }
                }
                else {
                    sb.append("no status");
                }
                sb.append("\nResponse: ");
                if (secondary != null) {
                    sb.append((byte[]) secondary);
                }
                else {
                    sb.append("null");
                }
                return sb.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Writes f as an uncompressed entry named "database". STORED entries need size and CRC before
     * putNextEntry, so the file is read twice: first to sum the bytes and CRC, then to copy them.
     */
    public static void writeDatabaseEntry(final ZipOutputStream out, final File f) throws IOException {
        final CRC32 crc = new CRC32();
        final FileInputStream input = new FileInputStream(f);
        int n = 0;
        try {
            final byte[] array = new byte[8192];
            while (true) {
                final int read = input.read(array);
                if (read <= 0) {
                    break;
                }
                n += read;
                crc.update(array, 0, read);
            }
        } finally {
            input.close();
        }
        // Method 0 is ZipEntry.STORED, so the compressed size equals the raw size n.
        final ZipEntry entry = new ZipEntry("database");
        entry.setMethod(0);
        entry.setCompressedSize(n);
        entry.setSize(n);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        // The entry is left open; the next putNextEntry or close on the stream ends it.
        final FileInputStream i = new FileInputStream(f);
        try {
            while (true) {
                final byte[] array2 = new byte[8192];
                final int read2 = i.read(array2);
                if (read2 <= 0) {
                    break;
                }
                out.write(array2, 0, read2);
            }
        } finally {
            i.close();
        }
    }

    /**
     * Compresses databaseFile into targetFile as a single deflated entry named by
     * Site.getDatabasePath(); restoreBackup reads the first inner entry whatever it is called.
     */
    public static void writeShrunkDatabase(final File databaseFile, final File targetFile) throws IOException {
        Log.log(3, "Backup", "Shrink database file: " + databaseFile.getAbsolutePath());

        final FileInputStream fileInputStream = new FileInputStream(databaseFile);
        try {
            final ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)));
            try {
                zipOutputStream.putNextEntry(new ZipEntry(Site.getDatabasePath()));
                byte[] array = new byte[8192];
                int byteCount = fileInputStream.read(array);
                while (byteCount > 0) {
                    zipOutputStream.write(array, 0, byteCount);
                    byteCount = fileInputStream.read(array);
                }
                zipOutputStream.closeEntry();
            } finally {
                zipOutputStream.close();
            }
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * Stores array uncompressed under name, with the CRC and both sizes set first, as STORED
     * entries need.
     */
    public static void writeZipEntry(final ZipOutputStream out, final String name, final byte[] array) throws IOException {
        final CRC32 crc = new CRC32();
        crc.update(array);
        final ZipEntry entry = new ZipEntry(name);
        entry.setMethod(0);
        entry.setCompressedSize(array.length);
        entry.setSize(array.length);
        entry.setCrc(crc.getValue());
        // The entry is left open for the next putNextEntry or close to end.
        out.putNextEntry(entry);
        out.write(array);
    }

    /**
     * Builds a name from the site prefix and the value for "device_number" in brackets, then the
     * timestamp, with ".zip" at the end.
     */
    public static String createBackupFileName() {
        // Locale.US keeps the digits ASCII; the trailing S adds milliseconds, so two backups
        // within one second still get different names.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S", Locale.US);
        final String timestamp = simpleDateFormat.format(new Date());
        return "pantheon-backup-(" +
                Site.getSitePrefix() +
                com.bumptech.glide.QueryHelpers.L("device_number") +
                ")-" +
                timestamp +
                ".zip";
    }

    /**
     * For a positive perLine it counts full lines only. Example with count 5 and perLine 2: filled
     * reaches 2 at the second and fourth items, giving 2 lines, and the fifth item stays as a
     * partial line that is not counted.
     */
    public static int countLines(int count, int perLine) {
        int lines = 0;
        int filled = 0;
        for (int i = 0; i < count; i++) {
            filled++;
            if (filled == perLine) {
                lines++;
                filled = 0;
            } else if (filled > perLine) {
                lines++;
                filled = 1;
            }
        }
        if (filled + 1 > perLine) {
            lines++;
        }
        return lines;
    }

    /**
     * Gives check boxes and switches as "true" or "false" and edit fields as their text, matching
     * what restoreViewState reads back. A null view or any other view type gives null.
     */
    public static String readViewText(View container) {
        if (container != null) {
            if (container instanceof CheckBox) {
                return String.valueOf(((CheckBox) container).isChecked());
            } else if (container instanceof Switch) {
                return String.valueOf(((Switch) container).isChecked());
            } else if (container instanceof EditText) {
                return ((EditText) container).getText().toString();
            }
        }
        return null;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the compiler accepts throw
        // sneakyThrow(t); the cast is erased at runtime and the original throwable leaves
        // unchanged.
        throw (T) thrown;
    }

}
