/*
 * Handles clicks on an OtherDetailFragment in one of three ways, chosen by `zero`. Mode 0 counts
 * clicks on the owner and submits an OwnerTask carrying the new count. Mode 1 installs an update
 * APK, but only if the last cloud backup is no more than five minutes old. Any other mode opens
 * the system folder picker through the owner's installPermissionLauncher and asks for persistable
 * read and write access.
 */
package app.background;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.database.DbSession;
import app.logic.BusinessHelper;
import app.util.ViewUtil;

import si.a1.blagajna.R;

public final class UpdateClickListener implements View.OnClickListener {
    public final int zero;
    public final OtherDetailFragment owner;
    public UpdateClickListener(OtherDetailFragment otherDetailFragment, int zero) {
        this.zero=zero;
        this.owner=otherDetailFragment;
    }

    @Override
    public void onClick(View v) {
        switch (zero){
            case 0:{
                final OtherDetailFragment owner=this.owner;
                // The count is incremented before the task is created, so the first click sends 1.
                final int clickCount=++owner.troubleshootingClicks;
                owner.uiExecutor.executeIo(new androidx.emoji2.text.OwnerTask(clickCount,6,owner));
                break;
            }
            case 1:{
                final OtherDetailFragment owner=this.owner;
                Activity activity = owner.getActivity();

                // First make sure we have a recent backup
                Date endDate = FiscalConfig.croatiaDeadline;
                Date timestamp = ConfigStore.getDate("cloud_backup_timestamp");
                final Calendar fiveMinutesAgo = Calendar.getInstance();
                fiveMinutesAgo.add(Calendar.MINUTE, -5);
                final Date cameEarlier = fiveMinutesAgo.getTime();
                // For example, a backup at 10:00 checked at 10:04 gives a cutoff of 09:59, which
                // is not after the backup, so installation continues. Checked at 10:06, the cutoff
                // is 10:01, the backup is before it, and the user is warned instead. A missing
                // timestamp counts as stale.
                if (timestamp == null || timestamp.before(cameEarlier)) {
                    Log.error("Updater", "Nemate dovoljno friški backup");
                    ViewUtil.showLongToast(R.string.toast_cloud_backup_stale_message);
                    break;
                }

                try {
                    final File apkFile= BusinessHelper.getApkFile();
                    // If we have an apk to install, install it
                    if (apkFile.isFile()) {
                        Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apkFile);
                        // The database session is closed before control passes to the installer.
                        DbSession.close();
                        Intent installIntent = new Intent(Intent.ACTION_VIEW, apkUri);
                        installIntent.setData(apkUri);
                        // The installer needs this grant to read the content Uri that FileProvider
                        // produced.
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // An explicit component targets the platform installer activity. If that
                        // activity is not present, startActivity throws and the catch below
                        // reports the error.
                        installIntent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");

                        activity.startActivity(installIntent);
                    }
                } catch (Exception e) {
                    Log.error("Updater", "Greška prilikom pokretanja instalacije nove verzije: " + e.getMessage());
                    // A failure while showing the toast is ignored, so the original error is still
                    // logged and printed.
                    try {
                        ViewUtil.showLongToastText("Greška prilikom pokretanja instalacije nove verzije");
                    } catch (Exception e1) {
                    }
                    e.printStackTrace();
                }
                break;
            }
            default:{
                final OtherDetailFragment owner=this.owner;
                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Asks for read and write access to the chosen tree, persisted across restarts and
                // extended to its sub-paths.
                intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION|
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

                owner.installPermissionLauncher.launch(intent);
                break;
            }
        }

    }
}
