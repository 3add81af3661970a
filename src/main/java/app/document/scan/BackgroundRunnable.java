/*
 * Runs one of four background jobs selected by mode: saving a scanned document's note, reference
 * and number; reapplying transition names to two parallel view lists; or loading a keystore with a
 * password for one of two config fragments. Every constructor reuses the same generic fields with
 * different meanings, so run() casts them according to the mode. The save and keystore jobs report
 * back by posting a task through the owning fragment's runner with postToMain. That posted task
 * also carries any exception the job catches.
 */
package app.document.scan;

import app.asynctask.UiTaskRunner;
import app.background.KeyStoreResult;
import app.background.MonetaConfigFragment;
import app.background.TaskRunnable;
import app.background.ValuConfigFragment;
import app.config.FiscalConfig;
import app.fiscal2.CloudJsonException;
import app.fiscal2.InvoiceNumbering;
import app.holder.DeferredTask;
import app.navigation.HeaderHelpFragment;
import app.receiver.DispatchTask;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;


import eu.ralsaren.pantheonra.entity.Document;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

public final class BackgroundRunnable implements Runnable {
    /**
     * 0 saves a document, 1 sets transition names, 2 loads a keystore for MonetaConfigFragment,
     * and any other value loads one for ValuConfigFragment.
     */
    public final int mode;
    public final Object extra;
    public final int count;
    public final Object value;
    public final Serializable text;
    public final Object target;

    /**
     * Mode is fixed at 1. All four lists need at least count entries. text and extra give the first
     * views and their names; value and target give the other views and their names.
     */
    public BackgroundRunnable(int count, ArrayList views, ArrayList names, ArrayList otherViews, ArrayList otherNames) {
        this.mode = 1;
        this.count = count;
        this.text = views;
        this.extra = names;
        this.value = otherViews;
        this.target = otherNames;
    }

    /**
     * With mode 2, target must be a MonetaConfigFragment; with any mode above 2 it must be a
     * ValuConfigFragment. In both cases extra must be a FragmentActivity, because run() casts them
     * that way.
     */
    public BackgroundRunnable(HeaderHelpFragment headerHelpFragment, FragmentActivity host, String password, int count, Object value, int mode) {
        this.mode = mode;
        this.target = headerHelpFragment;
        this.extra = host;
        this.text = password;
        this.count = count;
        this.value = value;
    }

    /**
     * Mode is fixed at 0. documentNumber becomes both the document number and the new scan counter.
     */
    public BackgroundRunnable(DocumentScanDetailFragment documentScanDetailFragment, String note, String documentRef, Long documentNumber, int count) {
        this.mode = 0;
        this.target = documentScanDetailFragment;
        this.text = note;
        this.extra = documentRef;
        this.value = documentNumber;
        this.count = count;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                // The fields are typed as Object, so each branch casts them back to the types its
                // constructor stored.
                Long documentNumber = (Long) this.value;
                DocumentScanDetailFragment documentScanDetailFragment = (DocumentScanDetailFragment) this.target;
                // The runner is taken before the try block so that both the success path and the
                // failure path can post through it.
                UiTaskRunner uiTaskRunner = documentScanDetailFragment.executor;
                try {
                    Document document = documentScanDetailFragment.document;
                    document.note = (String) this.text;
                    document.document_ref = (String) this.extra;
                    document.document_num = documentNumber;
                    // This runs before save(). If save() throws, the counter has already moved to
                    // documentNumber.
                    InvoiceNumbering.setCounter(FiscalConfig.getBusinessYear(), "document_scan_number", documentNumber);
                    documentScanDetailFragment.document.save();
                    // On success a DeferredTask with code 4 is posted. The catch below covers only
                    // CloudJsonException, so any other exception escapes run() and nothing is
                    // posted.
                    uiTaskRunner.postToMain(new DeferredTask(this, 4));
                    return;
                } catch (CloudJsonException e) {
                    uiTaskRunner.postToMain(new DispatchTask(3, this, e));
                    return;
                }
            case 1:
                // reapply the transition names to both lists of views
                for (int i = 0; i < this.count; i++) {
                    // Index i runs from 0 to count minus one in all four lists. With count 2, for
                    // example, entries 0 and 1 of each view list get their names, and later
                    // entries are left untouched.
                    View view = (View) ((ArrayList) this.text).get(i);
                    String name = (String) ((ArrayList) this.extra).get(i);
                    ViewCompat.setTransitionName(view, name);
                    View otherView = (View) ((ArrayList) this.value).get(i);
                    ViewCompat.setTransitionName(otherView, (String) ((ArrayList) this.target).get(i));
                }
                return;
            case 2:
                String password = (String) this.text;
                MonetaConfigFragment monetaConfigFragment = (MonetaConfigFragment) this.target;
                // A fresh result is built on each run. It ends up holding either keyStore and
                // password or error, because password is assigned only after loadKeyStore returns.
                KeyStoreResult keyStoreResult = new KeyStoreResult();
                try {
                    keyStoreResult.keyStore = MonetaConfigFragment.loadKeyStore(monetaConfigFragment, (FragmentActivity) this.extra, password);
                    keyStoreResult.password = password;
                } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
                    keyStoreResult.error = e;
                }
                // Posted with code 1 whether loading succeeded or failed, so the UI side receives
                // either the keystore or the caught exception.
                monetaConfigFragment.executor.postToMain(new TaskRunnable(1, this, keyStoreResult));
                return;
            default:
                String valuPassword = (String) this.text;
                ValuConfigFragment valuConfigFragment = (ValuConfigFragment) this.target;
                KeyStoreResult valuResult = new KeyStoreResult();
                try {
                    valuResult.keyStore = ValuConfigFragment.loadKeyStore(valuConfigFragment, (FragmentActivity) this.extra, valuPassword);
                    valuResult.password = valuPassword;
                } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
                    valuResult.error = e;
                }
                // Same flow as mode 2, but the result goes through backgroundExecutor with code 6.
                valuConfigFragment.backgroundExecutor.postToMain(new TaskRunnable(6, this, valuResult));
        }
    }
}
