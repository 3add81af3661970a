/*
 * Receives activity results for the printer detail screen, one instance per launcher, with type
 * selecting the flow: 0 the connect flow, 1 Bluetooth device selection, anything else the logo
 * image chooser. Connect results either start a connection through the presenter or start a
 * background TaskRunnable with the chosen device address. A chosen logo is saved as a new Picture,
 * its uid is recorded in settings, it is shown on screen and, if the printer is valid, uploaded by
 * a LogoUploadTask on the executor. Every branch works on the fragment passed at construction and
 * its presenter.
 */
package app.task;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResult;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.monitor.Log;

import app.background.TaskRunnable;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.syratra.FiscalUtils;
import app.fiscal4.CashRegisterContract;
import app.fiscal4.ObvimexException;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.ViewUtil;

import java.util.Date;

import si.a1.blagajna.R;

public final class PrinterResultHandler implements ActivityResultCallback<ActivityResult> {
    public final int type;
    public final RsPrinterDetailFragment fragment;

    public PrinterResultHandler(RsPrinterDetailFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(ActivityResult activityResult) {
        RsPrinterDetailFragment fragment = this.fragment;
        switch (this.type) {
            case 0:
                // Any result code other than RESULT_OK, such as a cancel, marks the
                // printer as not connected.
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    PrinterController controller = fragment.presenter;
                    controller.connectPrinter();
                } else {
                    fragment.updatePrinterStatus(false);
                }
                return;
            case 1:
                // A non-OK result changes nothing here, unlike type 0, which marks the printer as
                // not connected.
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    Intent data = activityResult.getData();
                    PrinterController controller = fragment.presenter;
                    RsPrinterDetailFragment rsPrinterDetailFragment = controller.fragment;
                    // The result Intent is expected to carry a device_address extra; getData and
                    // getExtras are used without null checks.
                    String deviceAddress = data.getExtras().getString("device_address");
                    // The current connection is cleared before the permission check, so the old
                    // printer is disconnected even when the new connection is never started.
                    controller.printerManager.clear();
                    // Android 12+ needs runtime Bluetooth permissions before connecting
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        if (AppUtils.hasPermission("android.permission.BLUETOOTH_CONNECT") && AppUtils.hasPermission("android.permission.BLUETOOTH_SCAN")) {
                            // The connecting dialog is shown before the background work starts so
                            // the detect button is hidden meanwhile.
                            rsPrinterDetailFragment.showConnecting(true);
                            PantheonRAApplication.executor.execute(new TaskRunnable(deviceAddress));
                        } else {
                            // Without both permissions nothing is started: the dialog is hidden,
                            // the status shows not connected, the permissions are requested and a
                            // toast explains why.
                            rsPrinterDetailFragment.showConnecting(false);
                            rsPrinterDetailFragment.updatePrinterStatus(false);
                            AppUtils.requestBluetoothPermissions(rsPrinterDetailFragment.getActivity());
                            ViewUtil.showShortToastResource(R.string.toast_bluetooth_permission_required_for_printer);
                        }
                    } else {
                        rsPrinterDetailFragment.showConnecting(true);
                        PantheonRAApplication.executor.execute(new TaskRunnable(deviceAddress));
                    }
                }
                return;
            default:
                Intent data = activityResult.getData();
                // The logo branch needs RESULT_OK, an Intent and extras; anything else, a cancel
                // included, leaves the current logo as it was.
                if (activityResult.getResultCode() == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String imagePath = data.getExtras().getString("imagePath");
                    Date date = FiscalConfig.croatiaDeadline;
                    String oldLogoUid = ConfigStore.getString("printer_bill_logo_picture_uid");
                    // Only the old logo's file is deleted from the directory; the uid setting is
                    // overwritten further down.
                    if (oldLogoUid != null && new Picture().get(oldLogoUid) != null) {
                        AppUtils.deleteFromDir(new Picture().get(oldLogoUid).path);
                    }
                    Bitmap logo = FiscalUtils.loadOrientedBitmap(imagePath);
                    Picture picture = new Picture();
                    // One fresh uid serves as name, picture_uid and the base of the file name, so
                    // a uid abc is stored as abc.jpg.
                    picture.name = FormatUtils.generateUid();
                    picture.picture_uid = picture.name;
                    picture.path = picture.picture_uid + ".jpg";
                    picture.setBitmap(logo);
                    picture.saveAndCommit();
                    // Settings point at the new picture before any upload, so the screen keeps the
                    // new logo even if uploading fails or the printer is not connected.
                    ConfigStore.setString("printer_bill_logo_picture_uid", picture.picture_uid, true);
                    fragment.showLogo(logo);
                    try {
                        PrinterController controller = fragment.presenter;
                        CashRegisterContract printer = controller.printerManager;
                        // Upload happens only with a valid printer; otherwise a toast is shown. An
                        // ObvimexException thrown in this block is logged and not rethrown, and
                        // the logo stays saved locally.
                        if (printer.isValid()) {
                            controller.fragment.showProgress(PantheonRAApplication.instance.getString(R.string.label_uploading_logo), true);
                            LogoUploadTask logoUploadTask = new LogoUploadTask();
                            logoUploadTask.printer = printer;
                            PantheonRAApplication.executor.execute(logoUploadTask);
                        } else {
                            ViewUtil.showShortToastResource(R.string.label_printer_not_connected);
                        }
                    } catch (ObvimexException e) {
                        Log.error("ConfigRSPrinterFragment", "Error uploading logo to printer");
                    }
                }
                return;
        }
    }
}
