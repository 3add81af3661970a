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

import androidx.work.impl.WorkDatabase_Impl;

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

import app.holder.a2_2;
import app.holder.b1_2;
import app.holder.d2_2;
import app.holder.e2;
import app.holder.u1_2;
import app.holder.y0_2;
import app.asynctask.BackgroundWork;
import app.asynctask.ResultCallback;
import app.config.ConfigStore;
import app.core.AppException;
import app.core.Site;
import app.database.DbSession;
import app.syratra.CursorUtils;
import app.syratra.SyraTraHelper;
import app.syratra.KeyProvider;
import app.fiscal3.CloudUtil;
import app.receiver.DispatchTask;
import app.solver.StringUtil;
import app.tables.TableSummary;
import app.task.TaskRunnable;
import app.util.AppUtils;
import app.util.DorvovanUnavailableRunnable;
import app.util.ViewUtil;
import errorcodes.ErrorCode;

public final class TypedHolder2 implements androidx.emoji2.text.p_2, ResultCallback, BackgroundWork, e1.f_2, OnScannerListener, j0.n_2, com.bumptech.glide.load.data.d_2 {

    public final int kind;

    public Object primary;

    public Object secondary;

    public TypedHolder2(final int kind) {
        this.kind = kind;
        switch (kind) {
            case 3:
                primary = new n.j_2(0);
                secondary = new n.g();
                break;
            case 13:
                primary = new AtomicReference<>();
                secondary = new n.e_2(0);
                break;
            case 14:
                primary = new ArrayList<>();
                secondary = new HashMap<>();
                break;
            case 20:
                primary = new ArrayList<>();
                secondary = new k3.f_2();
                break;
            case 29:
                primary = new s1.d_2(null);
                secondary = new HashMap<>();
                break;
            default:
                primary = new SparseIntArray();
                secondary = new SparseIntArray();
                break;
        }
    }

    public TypedHolder2(final int kind, boolean ignored) {
        this.kind = kind;
    }

    public TypedHolder2(final b1_2 viewBounds) {
        kind = 2;
        primary = viewBounds;
        d2_2 flags = new d2_2();
        flags.a = 0;
        secondary = flags;
    }

    public TypedHolder2(final int kind, final Object object, final Object object2, boolean ignored) {
        this.kind = kind;
        secondary = object;
        primary = object2;
    }

    public TypedHolder2(final q.d_2 bad) {
        kind = 26;
        secondary = bad;
    }

    public TypedHolder2(final WorkDatabase_Impl handler) {
        kind = 6;
        primary = handler;
        secondary = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    public TypedHolder2(EditText view) {
        kind = 27;
        primary = view;
        r0.i_2 watcher = new r0.i_2(view);
        secondary = watcher;
        view.addTextChangedListener(watcher);
        if (r0.a_2.b == null) {
            Object lock = r0.a_2.a;
            synchronized (lock) {
                if (r0.a_2.b == null) {
                    r0.a_2 factory = new r0.a_2();
                    try {
                        r0.a_2.c = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, r0.a_2.class.getClassLoader());
                    } catch (Throwable t) {
                        // ignore
                    }
                    r0.a_2.b = factory;
                }
            }
        }
        view.setEditableFactory(r0.a_2.b);
    }

    public TypedHolder2(final int kind, final Object object, final Object object2) {
        this.kind = kind;
        primary = object;
        secondary = object2;
    }

    public void addValue(s1.h_2 poolKey, Object value) {
        HashMap entries = (HashMap) secondary;
        s1.d_2 list = (s1.d_2) entries.get(poolKey);
        if (list == null) {
            list = new s1.d_2(poolKey);
            list.d = list;
            s1.d_2 head = (s1.d_2) this.primary;
            list.d = head.d;
            list.c = head;
            head.d = list;
            list.d.c = list;
            entries.put(poolKey, list);
        } else {
            poolKey.a();
        }
        if (list.b == null) {
            list.b = new ArrayList<>();
        }
        list.b.add(value);
    }

    public void attachListener(ValueAnimator target) {
        CloudUtil item = new CloudUtil(11);
        target.addListener((k3.f_2) secondary);
        ((ArrayList) primary).add(item);
    }

    public void clear2() {
        ((SparseIntArray) primary).clear();
    }

    public void createBackup(String password) throws AppException {
        createEncryptedBackup(password, PantheonRAApplication.instance.getDatabasePath(Site.getDatabasePath()).getAbsolutePath());
    }

    public void createEncryptedBackup(String password, String databasePath) throws AppException {
        try {
            File zipFile;
            File databaseZip;
            File encryptedDatabase;
            try {
                File cacheDir = PantheonRAApplication.instance.getCacheDir();
                Log.log(3, "Backup", "Generate temporary files inside " + cacheDir);
                zipFile = File.createTempFile("backup", ".zip", cacheDir);
                databaseZip = File.createTempFile("backup_db", ".zip", cacheDir);
                encryptedDatabase = File.createTempFile("backup_db", ".encrypted", cacheDir);
            } catch (IOException e) {
                throw new AppException(R.string.error_cloud_backup_prepare_arg, e, new Object[]{"TEMP"});
            }
            File database = new File(databasePath);
            IOException[] errors = new IOException[1];
            DbSession.closeAndRun(new androidx.emoji2.text.k_2(this, database, databaseZip, errors));
            if (errors[0] != null) {
                throw new AppException(R.string.error_cloud_backup_prepare_arg, errors[0], new Object[]{"FCK1"});
            }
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
            if (!"".equals(password)) {
                try {
                    Log.log(3, "Backup", "Encrypt database");
                    FileInputStream in = new FileInputStream(databaseZip);
                    try {
                        FileOutputStream out = new FileOutputStream(encryptedDatabase);
                        try {
                            com.bumptech.glide.d_2.B(multipleKey, in, out);
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                        databaseZip.delete();
                    }
                } catch (IOException e) {
                    throw new AppException(R.string.error_cloud_backup_prepare_arg, e, new Object[]{"FCK2"});
                }
                PublicKey parsedPublicKey;
                try {
                    parsedPublicKey = KeyProvider.getPublicKey();
                } catch (Exception e) {
                    ErrorReporter.reportError(e, R.string.error_crypto_get_public_sl_key);
                    return;
                }
                try {
                    Cipher cipher = Cipher.getInstance("RSA");
                    cipher.init(1, parsedPublicKey);
                    encryptedKey = cipher.doFinal(multipleKey);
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
                    writeDatabaseEntry(out, databaseZip);
                    if (encryptedKey != null) {
                        writeZipEntry(out, "secret", encryptedKey);
                        writeZipEntry(out, "settings.json", com.bumptech.glide.d_2.C(multipleKey, com.bumptech.glide.d_2.h0()));
                        if (!TextUtils.isEmpty(password)) {
                            writeZipEntry(out, "secret2", com.bumptech.glide.d_2.C(multipleKey, multipleKey));
                        }
                    } else {
                        writeZipEntry(out, "settings.json", com.bumptech.glide.d_2.h0());
                    }
                    byte[] signature = com.bumptech.glide.d_2.g0(Site.getSitePrefix().concat("settings.sig"));
                    out.putNextEntry(new ZipEntry("settings.sig"));
                    out.write(signature);
                    out.closeEntry();
                    if (AppUtils.internalFileExists("lcinfo.sup")) {
                        File filesDir = PantheonRAApplication.instance.getFilesDir();
                        writeZipEntry(out, "lcinfo.sup", AppUtils.readFileBytes(new File(filesDir, "lcinfo.sup")));
                    }
                    File picturesDir = AppUtils.getPrivateDir();
                    if (picturesDir != null) {
                        File[] listFiles = picturesDir.listFiles();
                        if (listFiles != null && listFiles.length > 0) {
                            out.putNextEntry(new ZipEntry("Pictures/"));
                            for (File picture : listFiles) {
                                Log.log(3, "Backup", "Store picture " + picture);
                                byte[] content = AppUtils.readFileBytes(picture);
                                writeZipEntry(out, "Pictures/" + picture.getName(), content);
                            }
                        }
                    }
                    File prefsDir = new File(PantheonRAApplication.instance.getApplicationInfo().dataDir, "shared_prefs");
                    if (prefsDir.exists() && prefsDir.isDirectory()) {
                        File[] listFiles2 = prefsDir.listFiles();
                        if (listFiles2 != null && listFiles2.length > 0) {
                            out.putNextEntry(new ZipEntry("shared_prefs/"));
                            for (File prefsFile : listFiles2) {
                                Log.log(3, "Backup", "Store preferences " + prefsFile);
                                byte[] content = AppUtils.readFileBytes(prefsFile);
                                writeZipEntry(out, "shared_prefs/" + prefsFile.getName(), content);
                            }
                        }
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new AppException(R.string.error_cloud_backup_prepare_arg, e, new Object[]{"FCK3"});
            }
            if (encryptedKey != null) {
                primary = Base64.encodeToString(encryptedKey, 2);
            } else {
                primary = "";
            }
            secondary = zipFile;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void ensureCapacity(int index) {
        int[] positions = (int[]) primary;
        if (positions == null) {
            int[] array2 = new int[Math.max(index, 10) + 1];
            primary = array2;
            Arrays.fill(array2, -1);
        } else if (index >= positions.length) {
            int length;
            for (length = positions.length; length <= index; length *= 2) {
            }
            int[] array3 = new int[length];
            System.arraycopy(positions, 0, array3, 0, positions.length);
            primary = array3;
            Arrays.fill(array3, positions.length, array3.length, -1);
        }
    }

    public View findFirstMatch(final int start, final int end, final int preferredFlags, final int acceptableFlags) {
        final d2_2 flags = (d2_2) secondary;
        final b1_2 viewBounds = (b1_2) primary;
        final int parentStart = viewBounds.d();
        final int parentEnd = viewBounds.c();
        final int step = (end > start) ? 1 : -1;
        View acceptable = null;
        for (int i = start; i != end; i += step) {
            View child = null;
            switch (viewBounds.a) {
                case 0:
                    child = viewBounds.b.u(i);
                    break;
                default:
                    child = viewBounds.b.u(i);
                    break;
            }
            int childStart = viewBounds.b(child);
            int childEnd = viewBounds.a(child);
            flags.b = parentStart;
            flags.c = parentEnd;
            flags.d = childStart;
            flags.e = childEnd;
            if (preferredFlags != 0) {
                flags.a = preferredFlags;
                if (flags.a()) {
                    return child;
                }
            }
            if (acceptableFlags != 0) {
                flags.a = acceptableFlags;
                if (flags.a()) {
                    acceptable = child;
                }
            }
        }
        return acceptable;
    }

    public synchronized void enqueue(final ka.h_2 post) {
        if (secondary != null) {
            ((ka.h_2) secondary).c = post;
        }
        else {
            if (primary != null) {
                throw new IllegalStateException("Head present, but no tail");
            }
            primary = post;
        }
        secondary = post;
        this.notifyAll();
    }

    public Object evictOldest() {
        s1.d_2 head = (s1.d_2) primary;
        s1.d_2 entry = head.d;
        while (!entry.equals(head)) {
            Object key = entry.a;
            Object value = null;
            if (entry.b != null && entry.b.size() > 0) {
                value = entry.b.remove(entry.b.size() - 1);
            }
            if (value != null) {
                return value;
            }
            s1.d_2 prev = entry.d;
            prev.c = entry.c;
            entry.c.d = prev;
            ((HashMap) secondary).remove(key);
            ((s1.h_2) key).a();
            entry = entry.d;
        }
        return null;
    }

    public synchronized ka.h_2 removeFirst() {
        ka.h_2 head = (ka.h_2) primary;
        if (head != null && (primary = head.c) == null) {
            secondary = null;
        }
        return head;
    }

    public void finishActionMode(h.a_2 mode) {
        androidx.emoji2.text.u_2 wrapper = (androidx.emoji2.text.u_2) primary;
        ((ActionMode.Callback) wrapper.a).onDestroyActionMode(wrapper.g(mode));
        f.b0_2 actionBar = (f.b0_2) secondary;
        if (actionBar.x != null) {
            actionBar.m.getDecorView().removeCallbacks(actionBar.y);
        }
        if (actionBar.w != null) {
            j0.l0_2 previous = actionBar.z_3;
            if (previous != null) {
                previous.b();
            }
            j0.l0_2 animation = j0.h0_2.a(actionBar.w);
            animation.a(0.0f);
            actionBar.z_3 = animation;
            animation.d(new f.s_2(this, 2));
        }
        actionBar.v = null;
        final ViewGroup subDecor = actionBar.B;
        final WeakHashMap viewMap = j0.h0_2.a;
        j0.x_2.c(subDecor);
        actionBar.H();
    }

    public boolean prepareActionMode(h.a_2 mode, Menu menu) {
        ViewGroup subDecor = ((f.b0_2) secondary).B;
        WeakHashMap viewMap = j0.h0_2.a;
        j0.x_2.c(subDecor);
        androidx.emoji2.text.u_2 wrapper = (androidx.emoji2.text.u_2) primary;
        ActionMode.Callback callback = (ActionMode.Callback) wrapper.a;
        h.e_2 frameworkMode = wrapper.g(mode);
        n.j_2 menus = (n.j_2) wrapper.d;
        Menu wrappedMenu = (Menu) menus.get(menu);
        if (wrappedMenu == null) {
            wrappedMenu = new i.c0_2((Context) wrapper.b, (i.n_2) menu);
            menus.put(menu, wrappedMenu);
        }
        return callback.onPrepareActionMode(frameworkMode, wrappedMenu);
    }

    public Object getAndRemove(s1.h_2 poolKey) {
        HashMap entries = (HashMap) secondary;
        s1.d_2 list = (s1.d_2) entries.get(poolKey);
        if (list == null) {
            list = new s1.d_2(poolKey);
            entries.put(poolKey, list);
        } else {
            poolKey.a();
        }
        list.d.c = list.c;
        list.c.d = list.d;
        list.d = (s1.d_2) primary;
        list.c = list.d.c;
        list.c.d = list;
        list.d.c = list;
        if (list.b != null && list.b.size() > 0) {
            return list.b.remove(list.b.size() - 1);
        } else {
            return null;
        }
    }

    public synchronized List getOrAddBucket(String bucket) {
        if (!((ArrayList) primary).contains(bucket)) {
            ((ArrayList) primary).add(bucket);
        }
        List list = (List) ((HashMap) secondary).get(bucket);
        if (list == null) {
            list = new ArrayList<>();
            ((HashMap) secondary).put(bucket, list);
        }
        return list;
    }

    @Override
    public boolean d(CharSequence sequence, int start, int end, androidx.emoji2.text.x_2 rasterizer) {
        if ((rasterizer.c & 4) > 0) {
            return true;
        }
        if ((androidx.emoji2.text.a0_2) primary == null) {
            primary = new androidx.emoji2.text.a0_2(sequence instanceof Spannable ? (Spannable) sequence
                    : new SpannableString(sequence));
        }
        androidx.emoji2.text.y_2 span = new androidx.emoji2.text.y_2(rasterizer);
        ((androidx.emoji2.text.a0_2) primary).setSpan(span, start, end, 33);
        return true;
    }

    @Override
    public Object getResult() {
        return (androidx.emoji2.text.a0_2) primary;
    }

    @Override
    public String t() {
        return (String) primary;
    }

    public void insertGap(int index, int count) {
        if ((int[]) primary != null && index < ((int[]) primary).length) {
            ensureCapacity(index + count);
            System.arraycopy((int[]) primary, index, (int[]) primary, index + count, ((int[]) primary).length - index - count);
            Arrays.fill((int[]) primary, index, index + count, -1);
            if (secondary != null) {
                for (int i = ((ArrayList) secondary).size() - 1; i >= 0; --i) {
                    final a2_2 item = (a2_2) ((ArrayList) secondary).get(i);
                    if (item.a >= index) {
                        item.a += count;
                    }
                }
            }
        }
    }

    public synchronized ArrayList findMatchingTypes(Class<?> class1, Class<?> class2) {
        ArrayList<Class<?>> ret = new ArrayList<>();

        for (String mType : (ArrayList<String>) primary) {
            List<f2.c_2> procTypes = (List<f2.c_2>) ((HashMap) secondary).get(mType);
            if (procTypes == null) {
                continue;
            }

            for (f2.c_2 processor_proc : procTypes) {
                if (processor_proc.a.isAssignableFrom(class1)
                        && class2.isAssignableFrom(processor_proc.b)) {
                    if (!ret.contains(processor_proc.b)) {
                        ret.add(processor_proc.b);
                    }
                }
            }
        }
        return ret;
    }

    public boolean isFullyVisible(View itemViewAsChild) {
        d2_2 flags = (d2_2) secondary;
        b1_2 viewBounds = (b1_2) primary;
        int parentStart = viewBounds.d();
        int parentEnd = viewBounds.c();
        int childStart = viewBounds.b(itemViewAsChild);
        int childEnd = viewBounds.a(itemViewAsChild);
        flags.b = parentStart;
        flags.c = parentEnd;
        flags.d = childStart;
        flags.e = childEnd;
        flags.a = 24579;
        return flags.a();
    }

    @Override
    public void c(Exception exception) {
        r1.b0_2 generator = (r1.b0_2) secondary;
        v1.p_2 loadData = (v1.p_2) primary;
        v1.p_2 current = generator.g;
        if (current != null && current == loadData) {
            r1.j_2 callback = generator.c;
            com.bumptech.glide.load.data.e_2 fetcher = loadData.c;
            callback.b(generator.h, exception, fetcher, fetcher.d());
        }
    }

    @Override
    public void f(Object object) {
        r1.b0_2 generator = (r1.b0_2) secondary;
        v1.p_2 loadData = (v1.p_2) primary;
        v1.p_2 current = generator.g;
        if (current != null && current == loadData) {
            r1.l_2 strategy = generator.a.p;
            if (object != null && strategy.a(loadData.c.d())) {
                generator.f = object;
                r1.j_2 callback = generator.c;
                callback.E = 2;
                r1.q_2 engineJob = callback.q_3;
                (engineJob.n ? engineJob.j : engineJob.i).execute(callback);
                return;
            }
            r1.j_2 callback = generator.c;
            com.bumptech.glide.load.data.e_2 fetcher = loadData.c;
            callback.c(loadData.a, object, fetcher, fetcher.d(), generator.h);
        }
    }

    @Override
    public void b(e1.e_2 program) {
        CursorUtils.bindArgs(program, (Object[]) secondary);
    }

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

            if (((Scanner) primary).startScan(
                    60,
                    new ReportWriter(this, 15)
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
        if (mActivity.isFinishing() || mActivity.isDestroyed()) return;

        if (mActivity.progressDialog != null && mActivity.progressDialog.isShowing()) {
            mActivity.progressDialog.dismiss();
        }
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

    @Override
    public j0.x0_2 e(final View view, final j0.x0_2 insets) {
        final b3.a_2 state = (b3.a_2) primary;
        final h5.m_2 initialPadding = (h5.m_2) secondary;
        final int start = initialPadding.a;
        final int end = initialPadding.b;
        final int bottom = initialPadding.c;
        final boolean updateGestureInsets = state.a;
        final BottomSheetBehavior target = (BottomSheetBehavior) state.c;
        target.r = insets.d();
        final WeakHashMap viewMap = j0.h0_2.a;
        boolean layoutRtl = false;
        if (view.getLayoutDirection() == 1) {
            layoutRtl = true;
        }
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        final boolean fitBottom = target.m;
        if (fitBottom) {
            target.q = insets.a();
            paddingBottom = target.q + bottom;
        }
        if (target.n) {
            paddingLeft = insets.b() + (layoutRtl ? end : start);
        }
        if (target.o) {
            paddingRight = insets.c() + (layoutRtl ? start : end);
        }
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, paddingBottom);
        if (updateGestureInsets) {
            target.k = insets.a.f().d;
        }
        if (fitBottom || updateGestureInsets) {
            target.G();
        }
        return insets;
    }

    public void onTypefaceResult(g0.g result) {
        final g0.l_2 executor = (g0.l_2) secondary;
        final ReportWriter callback = (ReportWriter) primary;
        final int status = result.b;
        if (status == 0) {
            final Typeface typeface = result.a;
            executor.execute(new DispatchTask(17, callback, typeface, false));
        }
        else {
            executor.execute(new androidx.emoji2.text.h_2(status, 3, callback));
        }
    }

    public void reset() {
        if ((int[]) primary != null) {
            Arrays.fill((int[]) primary, -1);
        }
        secondary = null;
    }

    public void restoreViewState(final View view, final String key) {
        if (view == null || !((Bundle) primary).containsKey(key)) {
            return;
        }

        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(Boolean.parseBoolean(((Bundle) primary).getString(key)));
        } else if (view instanceof Switch) {
            ((Switch) view).setChecked(Boolean.parseBoolean(((Bundle) primary).getString(key)));
        } else if (view instanceof EditText) {
            ((EditText) view).setText(((Bundle) primary).getString(key));
        }
    }

    public static void restoreBackup(final File backupFile, final String password, final boolean skipPasswordCheck) {
        try {
            final File privateDir = AppUtils.getPrivateDir();
            byte[] buffer = new byte[1024];
            byte[] key;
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
            if (!skipPasswordCheck) {
                ZipEntry secretEntry = zipFile.getEntry("secret2");
                if (secretEntry != null && !TextUtils.isEmpty(password)) {
                    final InputStream secretStream = zipFile.getInputStream(secretEntry);
                    final ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
                    com.bumptech.glide.d_2.z(key, secretStream, decrypted);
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
                if (!"database.zip".equals(name) && !"database".equals(name)) {
                    if (name.startsWith("Pictures/")) {
                        if (entry.isDirectory()) {
                            Log.log(4, "Backup", "Skipping creating directory ".concat(name));
                            continue;
                        }
                        Log.log(4, "Backup", "Restore ".concat(name));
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
                if (key != null) {
                    File decryptedZip = File.createTempFile("restore_db_decrypted", ".zip", cacheDir);
                    com.bumptech.glide.d_2.z(key, new FileInputStream(databaseZip), new FileOutputStream(decryptedZip));
                    databaseZip.delete();
                    databaseZip = decryptedZip;
                }
                ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(databaseZip));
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
                ReentrantLock lock = DbSession.lock;
                if (databaseFile != null && databaseFile.exists()) {
                    Log.log(4, "DbSession", "Closing settings, config, tax calculator and database before restore");
                    com.bumptech.glide.d_2.o();
                    ConfigStore.close();
                    IOException[] errors = new IOException[1];
                    DbSession.closeAndRun(new TaskRunnable(11, databaseFile, errors));
                    IOException error = errors[0];
                    if (error != null) {
                        throw error;
                    }
                    databaseFile.delete();
                    zipInputStream.closeEntry();
                    zipInputStream.close();
                    databaseZip.delete();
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
            ErrorReporter.showError(R.string.error_backup_restore_backup);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public Object run() {
        return SyraTraHelper.closeDay(new ReportWriter(this, 7), true, false);
    }

    public void setPendingAction(final u1_2 holder, final y0_2 info) {
        n.j_2 records = (n.j_2) primary;
        e2 record = (e2) records.get(holder);
        if (record == null) {
            record = e2.a();
            records.put(holder, record);
        }
        record.c = info;
        record.a |= 8;
    }

    public void removeGap(int index, int count) {
        if ((int[]) primary != null && index < ((int[]) primary).length) {
            ensureCapacity(index + count);
            System.arraycopy((int[]) primary, index + count, (int[]) primary, index, ((int[]) primary).length - index - count);
            Arrays.fill((int[]) primary, ((int[]) primary).length - count, ((int[]) primary).length, -1);
            if (secondary != null) {
                for (int i = ((ArrayList) secondary).size() - 1; i >= 0; --i) {
                    final a2_2 item = (a2_2) ((ArrayList) secondary).get(i);
                    if (item.a >= index) {
                        if (item.a < index + count) {
                            ((ArrayList) secondary).remove(i);
                        }
                        else {
                            item.a -= count;
                        }
                    }
                }
            }
        }
    }

    public void removeKey(final u1_2 holder) {
        final n.g changedHolders = (n.g) secondary;
        for (int i = changedHolders.e() - 1; i >= 0; i--) {
            if (holder == changedHolders.f(i)) {
                Object[] values = changedHolders.d;
                Object deleted = n.h_2.a;
                if (values[i] != deleted) {
                    values[i] = deleted;
                    changedHolders.a = true;
                }
                break;
            }
        }
        final e2 record = (e2) ((n.j_2) primary).remove(holder);
        if (record != null) {
            record.a = 0;
            record.b = null;
            record.c = null;
            e2.d.a(record);
        }
    }

    public y0_2 removeFlagged(final u1_2 holder, final int flag) {
        final n.j_2 records = (n.j_2) primary;
        final int index = records.d(holder);
        if (index >= 0) {
            final e2 record = (e2) records.j(index);
            if (record != null) {
                final int flags = record.a;
                if ((flags & flag) != 0x0) {
                    final int remaining = flags & (~flag);
                    record.a = remaining;
                    y0_2 info;
                    if (flag == 4) {
                        info = record.b;
                    }
                    else {
                        if (flag != 8) {
                            ErrorReporter.fail("Must provide flag PRE or POST");
                            return null;
                        }
                        info = record.c;
                    }
                    if ((remaining & 0xC) == 0x0) {
                        records.h(index);
                        record.a = 0;
                        record.b = null;
                        record.c = null;
                        e2.d.a(record);
                    }
                    return info;
                }
            }
        }
        return null;
    }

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
            case 26: {
                String string = "[ ";
                if (primary != null) {
                    for (int j = 0; j < 9; ++j) {
                        string = StringUtil.builderOf(string).append(((q.f_2) primary).i[j]).append(" ").toString();
                    }
                }
                return StringUtil.builderOfPair(string, "] ").append((q.f_2) primary).toString();
            }
            case 29: {
                final StringBuilder sb2 = new StringBuilder("GroupedLinkedMap( ");
                s1.d_2 entry = (s1.d_2) primary;
                boolean hasEntries = false;
                while (!entry.c.equals(primary)) {
                    entry = entry.c;
                    hasEntries = true;
                    sb2.append('{');
                    sb2.append(entry.a);
                    sb2.append(':');
                    int size;
                    if (entry.b != null) {
                        size = entry.b.size();
                    }
                    else {
                        size = 0;
                    }
                    sb2.append(size);
                    sb2.append("}, ");
                }
                if (hasEntries) {
                    sb2.delete(sb2.length() - 2, sb2.length());
                }
                return sb2.append(" )").toString();
            }
            default:
                return super.toString();
        }
    }

    public void unmarkKey(u1_2 holder) {
        e2 record = (e2) ((n.j_2) primary).get(holder);
        if (record == null) {
            return;
        }
        record.a &= -2;
    }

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
        final ZipEntry entry = new ZipEntry("database");
        entry.setMethod(0);
        entry.setCompressedSize(n);
        entry.setSize(n);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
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

    public static void writeZipEntry(final ZipOutputStream out, final String name, final byte[] array) throws IOException {
        final CRC32 crc = new CRC32();
        crc.update(array);
        final ZipEntry entry = new ZipEntry(name);
        entry.setMethod(0);
        entry.setCompressedSize(array.length);
        entry.setSize(array.length);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(array);
    }

    public static a2.b_2 decodeAnimatedImage(
            final ImageDecoder.Source source,
            final int size,
            final int size2,
            final p1.i_2 options)
            throws IOException {
        final Drawable decodeDrawable = ImageDecoder.decodeDrawable(
                source,
                new x1.c_2(size, size2, options));
        if (decodeDrawable instanceof AnimatedImageDrawable) {
            return new a2.b_2((AnimatedImageDrawable) decodeDrawable, 0);
        }
        ErrorReporter.failWithValue(decodeDrawable, "Received unexpected drawable type for animated image, failing: ");
        return null;
    }

    public static String createBackupFileName() {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S", Locale.US);
        final String timestamp = simpleDateFormat.format(new Date());
        return "pantheon-backup-(" +
                Site.getSitePrefix() +
                com.bumptech.glide.d_2.L("device_number") +
                ")-" +
                timestamp +
                ".zip";
    }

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
        throw (T) thrown;
    }

}
