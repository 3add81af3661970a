/*
 * Saves the fragment's document with the given note and sync flag inside one database transaction,
 * then posts code 3 to the main thread. When ready is set, the document is saved with READY
 * status, and type "A" documents get their name set first. Otherwise a plain save is done.
 */
package app.document.scan;

import app.database.DbSession;
import app.enums.DocumentStatus;
import app.holder.DeferredTask;

import eu.ralsaren.pantheonra.entity.Document;

public final class DocumentSaveTask implements Runnable {
    public final DocumentScanDetailFragment host;
    public final boolean ready;
    public final String note;
    public final boolean syncToPantheon;
    public final int mode;
    public final boolean retry;

    public DocumentSaveTask(DocumentScanDetailFragment host, boolean ready, String note, boolean syncToPantheon, int mode, boolean retry) {
        this.host = host;
        this.ready = ready;
        this.note = note;
        this.syncToPantheon = syncToPantheon;
        this.mode = mode;
        this.retry = retry;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DocumentScanDetailFragment host = this.host;
        String note = this.note;
        boolean syncToPantheon = this.syncToPantheon;
        // The field writes and the save share this transaction, so they are committed together or
        // not at all.
        DbSession.beginTransaction2();
        try {
            Document document = host.document;
            document.note = note;
            document.sync_to_pantheon = syncToPantheon;
            if (this.ready) {
                if (document.type.equals("A")) {
                    // The name is set before the status save so that it is stored by that same
                    // save.
                    host.document.setDocumentName();
                }
                host.document.save(DocumentStatus.READY);
            } else {
                document.save();
            }
            DbSession.setTransactionSuccessful2();
        } catch (Throwable error) {
            // On failure the transaction ends without being marked successful and the error is
            // rethrown, so nothing is posted to the main thread.
            DbSession.endTransaction();
            throw error;
        }
        DbSession.endTransaction();
        // Posted only after the commit, so the main thread sees the stored document.
        host.executor.postToMain(new DeferredTask(this, 3));
    }
}
