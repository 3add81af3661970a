package eu.ralsaren.pantheonra.cloud;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import si.a1.blagajna.R;

/**
 * Tells the sync service's progress as each table reaches the cloud.
 */
public final class SyncProgressListener {
    private final SyncDataService service;

    SyncProgressListener(SyncDataService service) {
        this.service = service;
    }

    void onSent(String table, int count) {
        if (service != null) {
            service.postStatus(PantheonRAApplication.instance.getString(R.string.label_upload) + ": " + table + " (" + count + ")");
        }
    }
}
