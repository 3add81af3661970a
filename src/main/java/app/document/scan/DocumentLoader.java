/*
 * Runs off the caller's thread in one of two ways. It either fetches a document by id and posts it
 * back to a detail fragment, or makes one delayed attempt to initialize WorkManager for the
 * application. On a failed attempt it deletes the work database files when the error is judged
 * recoverable, logs the attempt out of five, and asks the application to schedule the next attempt
 * with the count raised by one. An "already initialized" error is treated as success.
 */
package app.document.scan;

import android.content.ComponentCallbacks;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.receiver.DispatchTask;
import app.util.SchedulingExceptionConsumer;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.monitor.Log;

public final class DocumentLoader implements Runnable {
    public final int mode;
    /**
     * In mode 0 this is the document id; in any other mode it is the sleep time in milliseconds
     * before trying.
     */
    public final long value;
    public final int retryCount;
    public final ComponentCallbacks owner;

    public DocumentLoader(ComponentCallbacks componentCallbacks, long value, int retryCount, int mode) {
        this.mode = mode;
        this.owner = componentCallbacks;
        this.value = value;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        Document document;
        int mode = this.mode;
        long value = this.value;
        ComponentCallbacks componentCallbacks = this.owner;
        switch (mode) {
            case 0:
                // value is the id of the document to load
                document = Document.get(value);
                DocumentScanDetailFragment fragment = (DocumentScanDetailFragment) componentCallbacks;
                // Whatever Document.get returned is handed back to the fragment's UI thread as a
                // DispatchTask with code 2.
                fragment.executor.postToMain(new DispatchTask(2, this, document));
                return;
            default:
                // value is the delay before this WorkManager initialization attempt
                int attempt = this.retryCount;
                PantheonRAApplication app = (PantheonRAApplication) componentCallbacks;
                try {
                    // Blocks the running thread first; a value of 2000, for example, waits two
                    // seconds before calling initialize.
                    Thread.sleep(value);
                    try {
                        WorkManager.initialize(app, new Configuration.Builder()
                                .setInitializationExceptionHandler(new SchedulingExceptionConsumer(1))
                                .setSchedulingExceptionHandler(new SchedulingExceptionConsumer(0)).
                                        build());
                        app.onWorkManagerReady();
                    } catch (IllegalStateException e) {
                        String msg = e.getMessage();
                        // A null message becomes an empty string, so the "already initialized"
                        // check is simply false instead of throwing.
                        String lower = msg != null ? msg.toLowerCase() : "";
                        if (lower.contains("already initialized")) {
                            app.onWorkManagerReady();
                        } else {
                            if (PantheonRAApplication.isWorkDbRecoverable(e)) {
                                app.deleteWorkDbFiles();
                            }
                            // The log shows the number of the next attempt. With retryCount 2, for
                            // example, it logs "WorkManager retry 3/5 failed" and schedules
                            // attempt 3.
                            Log.d("PantheonRA", "WorkManager retry " + (attempt + 1) + "/5 failed", e);
                            app.scheduleWorkManagerRetry(attempt + 1);
                        }
                    } catch (Exception e) {
                        if (PantheonRAApplication.isWorkDbRecoverable(e)) {
                            app.deleteWorkDbFiles();
                        }
                        Log.d("PantheonRA", "WorkManager retry " + (attempt + 1) + "/5 failed", e);
                        app.scheduleWorkManagerRetry(attempt + 1);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. An interrupted sleep skips both the
                    // initialization and the scheduling of any further retry.
                    Thread.currentThread().interrupt();
                }
        }
    }
}
