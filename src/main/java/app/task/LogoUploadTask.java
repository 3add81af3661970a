/*
 * Uploads the logo picture named in the app configuration to the fiscal printer and reports
 * progress on the default EventBus. run() posts a status snapshot, resolves the picture, sends it,
 * pauses, and then posts a success snapshot. If an AppException occurs, it fills error and posts a
 * failure snapshot instead. Each post is a fresh copy from snapshot(), so subscribers see the
 * state at that moment, and the printer field must be set before run().
 */
package app.task;

import android.graphics.Bitmap;
import android.os.SystemClock;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import org.greenrobot.eventbus.EventBus;
import app.fiscal4.CashRegisterContract;
import eu.ralsaren.pantheonra.entity.Picture;

import java.util.Date;

/**
 * Upload logo to the fiscal device
 */
public final class LogoUploadTask implements Runnable {

    /**
     * Progress is reported by posting a copy of this task, so subscribers read statusMessage, success
     * and error from its fields.
     */
    @Override
    public final void run() {
        EventBus eventBus = EventBus.getDefault();
        try {
            statusMessage = "Uploading logo to printer";
            eventBus.post(snapshot());

            Date croatiaDeadline = FiscalConfig.croatiaDeadline;
            String pictureUId = ConfigStore.getString("printer_bill_logo_picture_uid");
            // If the uid is null or no Picture matches it, the upload is skipped, but the task
            // still reports success.
            if (null != pictureUId && null != new Picture().get(pictureUId)) {
                Bitmap logo = new Picture().get(pictureUId).getBitmap(512);
                printer.setThumbnail(logo);
            }

            // The success post is delayed by 150 ms after the thumbnail is set.
            SystemClock.sleep(150);

            statusMessage = null;
            success = true;
            eventBus.post(snapshot());

        } catch (AppException e) {
            success = false;
            statusMessage = null;
            error = e;
            EventBus.getDefault()
                    .post(snapshot());
        }
    }

    private LogoUploadTask snapshot() {
        LogoUploadTask copy = new LogoUploadTask();
        copy.printer = printer;
        copy.error = error;
        copy.statusMessage = statusMessage;
        copy.success = success;
        return copy;
    }

    public CashRegisterContract printer;

    public AppException error;

    public String statusMessage;

    public boolean success;
}
