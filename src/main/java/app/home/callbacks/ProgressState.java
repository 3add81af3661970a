/*
 * Runs one of five background steps chosen by kind and ends each branch by posting a result object
 * built from this task to the owner's main-thread poster, so the screen can tell which request
 * answered. The five-argument constructor carries two strings whose meaning depends on kind. The
 * four-argument constructor fixes kind at 4 and supplies the application, which only the default
 * branch reads. Branches 1 to 3 catch their own failures and turn them into a null expiry, an
 * error text or a false flag before posting.
 */
package app.home.callbacks;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

import app.background.BackupSettingsFragment;
import app.background.BackupWorkerFragment;
import app.background.BillingDetailFragment;
import app.billing.InvoiceCalculator;
import app.dialog.ProgressDialogFragment;
import app.receiver.DispatchTask;
import app.holder.TypedHolder2;
import app.sync.SyncScheduler;
import app.sync.TransferDirection;
import app.task.UiRunnable;
import app.util.AppUtils;
import app.tasks.ResultDispatcher;
import app.solver.StringUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;

/**
 * A background step whose result goes back to the screen that started it, matched by requestId.
 * kind 0: the devices a Serbian or Kosovo tax number may register (RegistrationFragment; first =
 * serial, second = tax number). kind 1: the expiry date of the fiscal keystore (JournalCloseActivity;
 * first = keystore file, second = password). kind 2: restore of a backup file (BackupWorkerFragment;
 * first = password, second = path or content URI). kind 3: copy of a backup to a USB folder
 * (BackupSettingsFragment; first = source file, second = target folder). The four-argument form
 * downloads the billing data again for BillingDetailFragment and closes its progress dialog.
 */
public final class ProgressState implements Runnable {
    /**
     * Cast in run to the screen type that matches kind, so an owner of another type fails with
     * ClassCastException.
     */
    public final Object owner;
    public final String first;
    public final String second;
    /**
     * Not read in run; it travels inside each posted result along with this task.
     */
    public final int requestId;
    /**
     * 0 to 3 come from the five-argument constructor and 4 only from the four-argument one; any
     * value outside 0 to 3 takes the default branch.
     */
    public final int kind;
    public final ProgressDialogFragment dialog;
    /**
     * Null in the five-argument form, which is why only the default branch, reached through kind
     * 4, passes it on.
     */
    public final PantheonRAApplication application;

    public ProgressState(Object owner, String first, String second, int requestId, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.requestId = requestId;
        this.kind = kind;
        this.dialog = null;
        this.application = null;
    }

    public ProgressState(BillingDetailFragment fragment, PantheonRAApplication application, int requestId, ProgressDialogFragment dialog) {
        this.owner = fragment;
        this.first = null;
        this.second = null;
        this.requestId = requestId;
        this.kind = 4;
        this.dialog = dialog;
        this.application = application;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                JSONObject request = new JSONObject();
                try {
                    // JSONObject.put with a null value removes the key, so a null serial or tax
                    // number is simply left out of the request.
                    request.put("serial_no", first).put("tax_number", second);
                } catch (JSONException ignored) {
                }
                ((RegistrationFragment) owner).executor.postToMain(new DispatchTask(12, this,
                        RegistrationRequest.fetchActivation("registration/devices", request, first, second)));
                return;
            }
            case 1: {
                // Stays null when the file cannot be opened, the password is wrong, or no key
                // entry holds an X.509 certificate; the screen then receives null.
                Date expiry = null;
                // openFileInput reads from the app's private files folder, so first is a bare file
                // name there, not a path.
                try (InputStream in = PantheonRAApplication.instance.openFileInput(first)) {
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    keyStore.load(in, second.toCharArray());
                    Enumeration<String> aliases = keyStore.aliases();
                    // Stops at the first key entry that has an X.509 certificate; certificate-only
                    // entries give null and are skipped.
                    while (expiry == null && aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        Certificate certificate = keyStore.isKeyEntry(alias) ? keyStore.getCertificate(alias) : null;
                        if (certificate instanceof X509Certificate) {
                            expiry = ((X509Certificate) certificate).getNotAfter();
                        }
                    }
                } catch (Exception e) {
                    Log.errorWithException("JournalCloseActivity", "cannot read the fiscal keystore", e);
                }
                ((JournalCloseActivity) owner).taskQueue.postToMain(new ResultDispatcher(5, this, expiry));
                return;
            }
            case 2: {
                String error = null;
                File tempFile = null;
                try {
                    File backupFile = new File(second);
                    // A content URI cannot be opened as a File, so its bytes are first copied to a
                    // temporary zip in the cache folder; tempFile remembers it so that finally
                    // deletes it whether the restore succeeds or fails.
                    if (second.startsWith("content:")) {
                        backupFile = tempFile = File.createTempFile("restore", ".zip", PantheonRAApplication.instance.getCacheDir());
                        try (InputStream in = PantheonRAApplication.instance.getContentResolver().openInputStream(Uri.parse(second))) {
                            copy(in, backupFile);
                        }
                    }
                    TypedHolder2.restoreBackup(backupFile, first, false);
                } catch (Exception e) {
                    Log.errorWithException("BackupWorkerFragment", "restore failed", e);
                    // Falls back to toString so a failure is never reported as a null error, which
                    // the receiver reads as success.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                } finally {
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
                ((BackupWorkerFragment) owner).executor.postToMain(new ResultDispatcher(25, this, error));
                return;
            }
            case 3: {
                boolean copied;
                File source = new File(first);
                if (AppUtils.isContentUri(second)) { // the folder picker's tree: a new document in it, through the content resolver
                    copied = AppUtils.copyFileToTree(PantheonRAApplication.instance, Uri.parse(second), source, source.getName());
                } else try (InputStream in = new FileInputStream(source)) {
                    copy(in, new File(second, source.getName()));
                    copied = true;
                } catch (IOException e) {
                    Log.errorWithException("BackupSettingsFragment", "copy to USB failed", e);
                    copied = false;
                }
                // The screen reads the outcome from pdvEnabled.
                ((BackupSettingsFragment) owner).state.postToMain(new ResultDispatcher(28, this, new InvoiceCalculator(0, copied)));
                return;
            }
            default: {
                // A status of 0 is sent as success with no message; any other value becomes the
                // message, as status 3 gives "Sync status 3".
                int status = StringUtil.toStatus(SyncScheduler.enqueueSync(application, TransferDirection.DOWNLOAD, true, false, true));
                ((BillingDetailFragment) owner).uiRunner.postToMain(new UiRunnable(this, status == 0,
                        status == 0 ? null : "Sync status " + status));
            }
        }
    }

    /**
     * Closes only the output stream; the caller's try-with-resources closes the input.
     */
    private static void copy(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // Reads 8 KiB at a time and stops when read returns -1, or 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
