/*
 * Turns the results of the printer screen's four launched activities into controller calls and
 * stored settings. The request code fixed at construction picks the branch: 0 reacts to the
 * Bluetooth-enable prompt, 1 to a device picked from DeviceListActivity, 2 to a chosen save
 * folder, and any other code to a picked logo image. Each branch reads the controller from the
 * owning fragment when the result arrives, so all launchers of one fragment act on the same
 * controller.
 */
package app.config.printer;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResult;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.view.View;
import android.widget.ImageView;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.syratra.FiscalUtils;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.ViewUtil;


import com.bumptech.glide.Glide;

import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;

import java.util.Date;

import app.text.StringUtils;

import si.a1.blagajna.R;

public final class PrinterActivityResultHandler implements ActivityResultCallback {

    /**
     * Branch selector; PrinterFragmentBase registers one handler per launcher with codes 0 to 3.
     */
    public final int requestCode;
    public final PrinterFragmentBase fragment;

    public PrinterActivityResultHandler(PrinterFragmentBase fragment, int requestCode) {
        this.requestCode = requestCode;
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object result) {
        int i = requestCode;
        PrinterFragmentBase fragment = this.fragment;
        ActivityResult activityResult = (ActivityResult) result;
        switch (i) {
            case 0:
                PrinterConfigController presenter = fragment.presenter;
                int result2 = activityResult.getResultCode();
                View view = presenter.rootView;
                // Any result other than RESULT_OK counts as the user declining to
                // enable Bluetooth.
                if (result2 == Activity.RESULT_OK) {
                    presenter.detectPrinter(view);
                } else {
                    presenter.showPrinterNotConnected(view);
                }
                return;
            case 1:
                PrinterConfigController presenter2 = fragment.presenter;
                int result3 = activityResult.getResultCode();
                Intent data = activityResult.getData();
                // Cancelled picks are ignored, and a null rootView means onDestroyView already
                // ran, so no connection is started for a view that is gone.
                if (result3 == Activity.RESULT_OK) {
                    if (presenter2.rootView != null) {
                        BaseBundle extras = data.getExtras();
                        int i2 = DeviceListActivity.RESULT_NONE;
                        // DeviceListActivity returns the picked device under the "device_address"
                        // extra, which is passed on unchanged to start the Bluetooth connection.
                        String address = extras.getString("device_address");
                        presenter2.connectBluetoothPrinter(presenter2.rootView, address);
                    }
                }
                return;
            case 2:
                PrinterConfigController presenter3 = fragment.presenter;
                int result4 = activityResult.getResultCode();
                Intent data2 = activityResult.getData();
                if (result4 == Activity.RESULT_OK) {
                    // The result intent is resolved to a filesystem path; when that yields null,
                    // neither the shown path nor the stored setting changes.
                    String path = AppUtils.getIntentPath(presenter3.activity, data2);
                    if (path != null) {
                        ViewUtil.setViewText(presenter3.rootView, R.id.printer_save_path, path);
                        FiscalConfig.setPrinterSavePath(path);
                    }
                }
                return;
            default:
                PrinterConfigController presenter4 = fragment.presenter;
                int result5 = activityResult.getResultCode();
                Intent data3 = activityResult.getData();
                // Runs only for an accepted pick that carries extras, so a result without an
                // intent or extras leaves the current logo in place.
                if (result5 == Activity.RESULT_OK && data3 != null && data3.getExtras() != null) {
                    String imagePath = data3.getExtras().getString("imagePath");
                    Date croatiaDeadline = FiscalConfig.croatiaDeadline;
                    String oldLogoUid = ConfigStore.getString("printer_bill_logo_picture_uid");
                    // The previous logo file is deleted only when its uid still resolves to a
                    // Picture record; the record itself stays.
                    if (oldLogoUid != null && new Picture().get(oldLogoUid) != null) {
                        AppUtils.deleteFromDir(new Picture().get(oldLogoUid).path);
                    }
                    Bitmap logo = FiscalUtils.loadOrientedBitmap(imagePath);
                    Picture picture = new Picture();
                    // One fresh uid serves as both name and id, and the file name appends ".jpg",
                    // e.g. uid "u1" gives path "u1.jpg".
                    picture.name = picture.picture_uid = FormatUtils.generateUid();
                    picture.path = StringUtils.concat(new StringBuilder(), picture.picture_uid, ".jpg");
                    picture.setBitmap(logo);
                    picture.saveAndCommit();
                    // The config key now points at the new picture, so the next replacement or
                    // delete finds it.
                    ConfigStore.setString("printer_bill_logo_picture_uid", picture.picture_uid, true);
                    ImageView imageView = (ImageView) presenter4.findConfigView(R.id.bill_logo);
                    if (imageView != null) {
                        // Stops the view from saving and restoring its own state, so a recreated
                        // screen shows what the code sets rather than restored content.
                        imageView.setSaveEnabled(false);
                        if (logo != null) {
                            // Clearing Glide's request for this view first cancels any pending
                            // load that could otherwise replace the bitmap set next.
                            com.bumptech.glide.RequestManager glideRequest = Glide.with(imageView);
                            glideRequest.clear(imageView);
                            imageView.setImageBitmap(logo);
                        } else {
                            com.bumptech.glide.RequestManager glideRequest = Glide.with(imageView);
                            glideRequest.clear(imageView);
                            // A logo that failed to load falls back to the camera placeholder.
                            imageView.setImageResource(R.drawable.ic_camera);
                        }
                    }
                }
                return;
        }
    }
}
