/*
 * Handles two callbacks for the configuration activity: a section action that switches the visible
 * section, and the result of the certificate file picker. A successful pick is resolved to a file
 * and copied into a site-prefixed private path. That path is then recorded as the fiscal keystore
 * setting and confirmed by a toast. If a fiscal settings panel is still reachable through its
 * static reference, it is switched to the loading state. A failed copy is reported in a long toast
 * that carries the exception message.
 */
package app.background;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResult;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;

import java.io.File;
import java.lang.ref.Reference;
import java.util.Date;

import si.a1.blagajna.R;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.core.Site;
import app.navigation.ItemActionListener;
import app.util.AppUtils;
import app.util.ViewUtil;
import app.lanbevel.ui.FiscalSettingsPanel;
import sections.ConfigSection;

public final class CertificateResultListener implements ItemActionListener, ActivityResultCallback {

    public final ConfigActivity activity;

    public CertificateResultListener(ConfigActivity activity) {
        this.activity = activity;
    }

    // -------------------------------------------------------------------------
    // ItemActionListener
    // -------------------------------------------------------------------------

    @Override
    public void onItemAction(int actionId, Object data) {
        int prevSection = ConfigActivity.INITIAL_INDEX;
        ConfigSection correctiveInfo = (ConfigSection) data;
        // The action id is passed straight through as the index of the section to select.
        activity.selectSection(actionId);
    }

    // -------------------------------------------------------------------------
    // Activity result (certificate picker)
    // -------------------------------------------------------------------------

    @Override
    public void onActivityResult(Object result) {
        int prevSection = ConfigActivity.INITIAL_INDEX;
        ActivityResult activityResult = (ActivityResult) result;

        // A cancelled or failed pick returns here, so no file is copied and no setting changes.
        if (activityResult.getResultCode() != Activity.RESULT_OK) return;

        Context context = activity;
        Intent data = activityResult.getData();

        String sourcePath = AppUtils.resolveIntentFile(context, data);
        // A result that can't be resolved to a file path is dropped without a message.
        if (sourcePath == null) return;

        File sourceFile = new File(sourcePath);
        String destPath = getCertificateDestPath(sourceFile);

        Log.log(3, "Config", "Picked certificate: " + sourceFile.getPath());
        Log.log(3, "Config", "Copy certificate to private store: " + destPath);

        try {
            // The copy runs before the setting is written. If deployFile throws AppException, the
            // stored keystore path stays as it was and no success toast is shown.
            AppUtils.deployFile(sourceFile.getAbsolutePath(), destPath);

            Date croatiaNow = FiscalConfig.croatiaDeadline;
            ConfigStore.setString("fiskal_keystore", destPath, true);

            ViewUtil.showShortToastResource(R.string.toast_certificate_copy_success);

            FiscalSettingsPanel panel = null;
            Reference panelRef = FiscalSettingsPanel.panelRef;
            // The reference may be unset or already cleared. In both cases panel stays null and
            // showLoading is skipped.
            if (panelRef != null) panel = (FiscalSettingsPanel) panelRef.get();
            if (panel != null) panel.showLoading(true);

        } catch (AppException e) {
            String msg = context.getString(R.string.toast_certificate_copy_failed) + e.getMessage();
            ViewUtil.showLongToastText(msg);
        }
    }

    /**
     * Builds the destination from the site prefix, a fixed base name and the source's extension
     * including its dot. For example, "my.cert.pfx" has its last dot at index 7, so the extension
     * is ".pfx" and the result is the prefix followed by "certifikat.pfx".
     */
    private static String getCertificateDestPath(File sourceFile) {
        String name = sourceFile.getName();
        String ext;
        if (name == null) {
            ext = null;
        } else {
            int dot = name.lastIndexOf('.');
            // A name with no dot, or whose only dot is at index 0 such as ".p12", gives an empty
            // extension, and that falls back to ".p12" below.
            ext = dot > 0 ? name.substring(dot) : "";
        }
        if (TextUtils.isEmpty(ext)) ext = ".p12";
        return Site.getSitePrefix() + "certifikat" + ext;
    }
}
