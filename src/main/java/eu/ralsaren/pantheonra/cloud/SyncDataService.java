/*
 * Runs data synchronization with the cloud on an IntentService worker thread and folds bursts of
 * queued requests into one run. The static starters queue an intent only when the session allows
 * sync. onStartCommand counts pending intents, and onHandleIntent decrements that count and drops
 * requests while newer ones are still queued. runSync uploads and/or downloads in the configured
 * order and then runs the country, certificate and document steps. It posts SyncStatus progress
 * events and a final StatusInfo result on the default EventBus. The static fields are shared
 * between the main thread, the worker and callers.
 */
package eu.ralsaren.pantheonra.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import eu.ralsaren.pantheonra.AppSession;
import eu.ralsaren.pantheonra.CloudException;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.security.CertificateChecker;
import eu.ralsaren.pantheonra.settings.AppSettings;
import eu.ralsaren.pantheonra.entity.Country;
import eu.ralsaren.pantheonra.util.DateUtil;
import eu.ralsaren.pantheonra.util.SyncTimeUtil;
import eu.ralsaren.pantheonra.monitor.Log;

import org.greenrobot.eventbus.EventBus;

import app.sync.StatusInfo;
import app.sync.TransferDirection;
import prirazo.CrashReporter;

import java.util.Date;

import si.a1.blagajna.R;

public class SyncDataService extends IntentService {

    /**
     * volatile so callers on other threads see isRunning change without locking.
     */
    private static volatile boolean running = false;
    /**
     * Incremented on the main thread and decremented on the worker; volatile alone does not make
     * ++ or -- atomic, so both updates hold the class lock.
     */
    private static volatile int pendingCount = 0;
    /**
     * Holds the last progress phase posted, including across runs; it is null until the first
     * postStatus.
     */
    private static volatile SyncStatus lastStatus = null;

    public SyncDataService() {
        super("SyncDataService");
    }

    /**
     * The direction travels as a serializable extra; forceSync is later passed on to download.
     */
    private static void enqueueSync(Context context, TransferDirection type, boolean forceSync) {
        Intent intent = new Intent(context, SyncDataService.class);
        intent.setAction("eu.ralsaren.pantheonra.cloud.action.SYNC");
        intent.putExtra("eu.ralsaren.pantheonra.cloud.extra.PARAM1", type);
        intent.putExtra("eu.ralsaren.pantheonra.cloud.extra.PARAM2", forceSync);
        context.startService(intent);
    }

    public static SyncStatus getLastStatus(){
        return lastStatus;
    }

    public static boolean isRunning(){
        return running;
    }

    /**
     * Uploads only when a local certificate exists and the server reports none uploaded; a
     * CloudException is logged without its details and does not stop runSync.
     */
    public void syncCertificate(){
        CertificateChecker checker = new CertificateChecker();
        try {
            if(checker.hasCertificate()) {
                if(CloudTransfer.isCertificateUploaded() == false){
                    CloudTransfer.uploadCertificate(AppSettings.getCertificateName(), AppSettings.getCertificatePassword(), SyncTimeUtil.readCertificate(AppSettings.getCertificateName()));
                }
            }

        } catch (CloudException e) {
            Log.error("SyncErr", "Error when trying to syncCertificate");
        }
    }

    void syncDocuments(){
        Log.debug("SyncDataService", "Syncing documents");
        DocumentSync.syncDocuments();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // only the last of several queued requests runs the sync
        int remaining;
        synchronized (SyncDataService.class) {
            // Example: three starts before the worker runs leave pendingCount at 3. The first
            // intent sees 2 and the second sees 1, so both are skipped; the third sees 0 and runs.
            remaining = --pendingCount;
            if (intent != null && remaining <= 0) {
                pendingCount = 0;
            }
        }
        // The extras of skipped intents are discarded, so the newest request decides the
        // direction; an UPLOAD queued before a DOWNLOAD results in only the download.
        if (intent != null && (remaining <=0)) {
            final String action = intent.getAction();
            if ("eu.ralsaren.pantheonra.cloud.action.SYNC".equals(action)) {
                TransferDirection type = (TransferDirection)intent.getSerializableExtra("eu.ralsaren.pantheonra.cloud.extra.PARAM1");
                boolean forceSync = intent.getBooleanExtra("eu.ralsaren.pantheonra.cloud.extra.PARAM2", false);
                runSync(type,forceSync);
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (SyncDataService.class) {
            // This runs before the intent is queued, so the count already includes it by the time
            // onHandleIntent sees it.
            pendingCount++;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static void startSync(Context context, TransferDirection type){
        startSyncIfEnabled(context, type, false);
    }

    public static void startSyncIfEnabled(Context context, TransferDirection type, boolean forceSync){
        if(AppSession.isSyncEnabled()){
            enqueueSync(context, type, forceSync);
        }
    }

    private void runSync(TransferDirection type, boolean forceSync){
        // Stays true until after the final StatusInfo has been posted.
        running = true;
        Context context = PantheonRAApplication.instance;
        // 0 = success, 1 = upload failed, 2 = error
        int code = 2;
        String message = null;
        try {
            SyncProgressListener listener = new SyncProgressListener(this);
            boolean uploaded = false;
            // A null direction makes this switch throw a NullPointerException, which the generic
            // catch below turns into code 2.
            switch (type) {
                case UPLOAD:
                    postStatus(context.getString(R.string.label_upload));
                    uploaded = CloudTransfer.upload(listener);
                    break;
                case DOWNLOAD:
                    postStatus(context.getString(R.string.label_download));
                    CloudTransfer.download(false,forceSync);
                    break;
                case BOTH:
                    // In BOTH, the session flag sets the order, and only the upload result decides
                    // success.
                    if (AppSession.isUploadFirst()){
                        postStatus(context.getString(R.string.label_upload));
                        uploaded = CloudTransfer.upload(listener);
                        postStatus(context.getString(R.string.label_download));
                        CloudTransfer.download(false,forceSync);
                    } else {
                        postStatus(context.getString(R.string.label_download));
                        CloudTransfer.download(false,forceSync);
                        postStatus(context.getString(R.string.label_upload));
                        uploaded = CloudTransfer.upload(listener);
                    }
                    break;
            }
            // A download counts as success with no result check; an UPLOAD or BOTH whose upload
            // returned false gives code 1 with the failure message.
            if(type == TransferDirection.DOWNLOAD || uploaded){
                code = 0;
                message = context.getString(R.string.toast_update_success);
            } else if(type == TransferDirection.BOTH || type == TransferDirection.UPLOAD) {
                code = 1;
                message = context.getString(R.string.toast_update_failed);
            } else {
                code = 0;
            }
            // These steps run even after a failed upload, so code 1 can still be followed by the
            // certificate and document steps.
            checkDocTypeSync();
            syncExtraCountries();
            syncCertificate();
            try{
                syncDocuments();
            } catch (Throwable t){
                CrashReporter.reportException(t);
                code = 2;
                message = context.getString(R.string.toast_error_prefix) + t.getMessage();
            }
            // mark as synced
            AppSettings.setLastSyncDate(DateUtil.formatDateTime(new Date()), true);
        } catch (CloudException e) {
            // A CloudException from the transfers or from the country step skips everything after
            // it, including the last-sync date.
            CrashReporter.reportException(e);
            code = 2;
            message = context.getString(R.string.toast_error_prefix) + e.getMessage();
        } catch (Exception e){
            CrashReporter.reportException(e);
            code = 2;
            // Non-cloud exceptions use a different, sync-specific message prefix.
            message = context.getString(R.string.toast_sync_error_prefix) + e.getMessage();
        }
        // send event
        EventBus.getDefault().post(new StatusInfo(code, message, null));
        // Cleared only after posting, so a subscriber reacting to the StatusInfo on the posting
        // thread still sees isRunning as true.
        running = false;
    }

    void checkDocTypeSync(){
        Log.debug("DocTypeSync", "checking for doctype sync");
    }

    final void postStatus(String message){
        // Stored before posting so that getLastStatus returns the phase being announced.
        lastStatus = new SyncStatus(message);
        EventBus.getDefault().post(lastStatus);
    }

    void syncExtraCountries(){
        Log.debug("extraSyncCountries", "checking for country sync");
        // Downloads the country table only when it is empty locally; a CloudException is swallowed
        // so the remaining steps still run.
        if (Country.queryAll().size() < 1){
            try{
                Log.debug("extraSyncCountries", "starting extra sync");
                CloudTransfer.downloadTable(false, "country", Country.class, "tRA_SetCountry", "acCountryUid");

            } catch (CloudException checkCloudEx){

            }
        }

    }
    /**
     * Progress event posted at each upload or download phase; message is the localized phase
     * label.
     */
    public static class SyncStatus {

        public String message;

        public SyncStatus(String message) {
            this.message = message;
        }
    }
}
