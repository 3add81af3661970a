/*
 * Wires the printer settings screen's shared controller to its four activity result launchers and
 * routes dialog and permission callbacks to that controller. Dialogs are told apart by tag; the IP
 * dialog opened after an ICT220 prompt returns through the same confirm method under its own tag.
 * The controller holds the pending Bluetooth request and cached USB list between calls, and it is
 * registered with EventBus only between onStart and onStop.
 */
package app.config.printer;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import org.greenrobot.eventbus.EventBus;
import android.view.View;
import android.widget.ImageView;

import androidx.emoji2.text.PrinterDriver;
import androidx.fragment.app.DialogFragment;

import app.background.SelectIpDialogFragment;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.dialog.SingleChoiceDialog;
import app.dialog.YesNoDialogListener;
import app.enums.PrinterPaper;
import app.enums.PrinterType;
import app.fiscal3.CloudUtil;
import app.navigation.HeaderHelpFragment;
import app.util.AppUtils;
import app.util.BooleanHolder;
import app.util.PosTerminalHelper;
import app.util.ViewUtil;

import com.bumptech.glide.AppHelpers;

import eu.ralsaren.pantheonra.entity.Picture;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import si.a1.blagajna.R;

// Base of the printer settings screen: registers the activity result launchers and dispatches dialog callbacks
public abstract class PrinterFragmentBase extends HeaderHelpFragment implements YesNoDialogListener {

    /**
     * One controller per fragment, created with no pending Bluetooth request and no cached USB
     * list.
     */
    public final PrinterConfigController presenter;
    public final ActivityResultLauncher bluetoothEnableLauncher;
    public final ActivityResultLauncher deviceListLauncher;
    public final ActivityResultLauncher savePathLauncher;
    public final ActivityResultLauncher logoLauncher;

    public PrinterFragmentBase() {
        PrinterConfigController controller = new PrinterConfigController();
        controller.pendingAutoDetect = null;
        controller.pendingPrinterAddress = null;
        controller.printerFactory = new PrinterDriver(12);
        controller.usbDevices = null;
        presenter = controller;

        // Registered in the constructor because result launchers must be registered before the
        // fragment is created; each handler gets the request code that selects its branch.
        bluetoothEnableLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PrinterActivityResultHandler(this, 0));
        deviceListLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PrinterActivityResultHandler(this, 1));
        savePathLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PrinterActivityResultHandler(this, 2));
        logoLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PrinterActivityResultHandler(this, 3));
    }

    @Override
    public final void onDateRangeConfirmed(DialogFragment dialog) {
        // The IP dialog's errorMessage field holds the chosen address; the port is set to 3000 and
        // the paper model to POS_80, then the controller checks the printer and is told the
        // terminal connection succeeded.
        if ("tag_SelectIpDialogFragment".equals(dialog.getTag())) {
            String ip = ((SelectIpDialogFragment) dialog).errorMessage;
            ViewUtil.setViewText(presenter.rootView, R.id.ip_address, ip);
            ViewUtil.setViewText(presenter.rootView, R.id.port, "3000");
            ViewUtil.populateEnumSpinner(presenter.rootView, R.id.printer_model, presenter.activity, PrinterPaper.class, PrinterPaper.POS_80);
            presenter.runPrinterCheck();
            presenter.posTerminalConnectResult(new BooleanHolder(true));
            return;
        }
        // Logo deletion runs only while the bill_logo view exists; the placeholder is shown first,
        // then the stored file, the Picture record and the config key are removed.
        if ("tag_DeleteLogo".equals(dialog.getTag())) {
            ImageView imageView = (ImageView) presenter.findConfigView(R.id.bill_logo);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.ic_camera);
                Date croatiaDeadline = FiscalConfig.croatiaDeadline;
                String string = ConfigStore.getString("printer_bill_logo_picture_uid");
                if (string != null) {
                    Picture picture = new Picture().get(string);
                    AppUtils.deleteFromDir(picture.path);
                    picture.deleteAndCommit();
                    ConfigStore.setString("printer_bill_logo_picture_uid", null, true);
                }
            }
        } else if ("tag_autodetect_bt".equals(dialog.getTag())) {
            presenter.detectBluetoothPrinter(true);
        } else if ("tag_select_usb".equals(dialog.getTag())) {
            int selectedIndex = ((SingleChoiceDialog) dialog).selectedIndex;
            // The USB address list is built once from the attached devices' keys and reused for
            // later picks; an index at or beyond its size is ignored.
            if (presenter.usbDevices == null) {
                Set listUsbDevices = CloudUtil.listUsbDevices(presenter.activity).keySet();
                presenter.usbDevices = new ArrayList(listUsbDevices);
            }
            if (selectedIndex < presenter.usbDevices.size()) {
                String str = (String) presenter.usbDevices.get(selectedIndex);
                PrinterType type = PrinterType.USB;
                // A picked USB device becomes an enabled PrinterItem named "USB printer" with its
                // address as description.
                PrinterItem item = new PrinterItem();
                item.name = "USB printer";
                item.enabled = true;
                item.description = str;
                item.connectionType = type;
                presenter.printerConnectResult(item);
            }
        } else if ("tag_autodetect_ict220".equals(dialog.getTag())) {
            // Confirming the ICT220 prompt opens the IP dialog with request code 100; its
            // confirmation comes back to the first branch of this method.
            SelectIpDialogFragment ipDialog = new SelectIpDialogFragment();
            ipDialog.setTargetFragment(presenter.fragment, 100);
            ipDialog.show(presenter.fragment.getParentFragmentManager(), "tag_SelectIpDialogFragment");
        }
    }

    @Override
    public final void onCancelled(DialogFragment dialog) {
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 103 is handled, and only while a Bluetooth action is pending.
        if (requestCode == 103) {
            PrinterConfigController printerConfigController = presenter;
            if (requestCode == 103) {
                Boolean connectOnPermission = printerConfigController.pendingAutoDetect;
                if (connectOnPermission != null) {
                    String pendingAddress = printerConfigController.pendingPrinterAddress;
                    // Pending state is cleared before the outcome is known, so a repeated callback
                    // does nothing.
                    printerConfigController.pendingAutoDetect = null;
                    printerConfigController.pendingPrinterAddress = null;
                    // Granted means a non-empty array with every entry 0 (PERMISSION_GRANTED);
                    // e.g. [0, -1] or an empty array counts as denied, which shows not connected
                    // and a toast.
                    boolean hasResults = grantResults != null && grantResults.length > 0;
                    boolean allGranted = hasResults;
                    if (hasResults) {
                        for (int grantResult : grantResults) {
                            if (grantResult != 0) {
                                allGranted = false;
                                break;
                            }
                        }
                    }
                    View rootView = printerConfigController.rootView;
                    if (!allGranted) {
                        if (rootView != null) {
                            printerConfigController.showPrinterNotConnected(rootView);
                        }
                        ViewUtil.showShortToast(R.string.toast_bluetooth_permission_required_for_printer);
                        return;
                    }
                    // With the view gone nothing is started; otherwise a pending auto-detect takes
                    // precedence over a saved address.
                    if (rootView != null) {
                        if (connectOnPermission) {
                            printerConfigController.detectBluetoothPrinter(true);
                            return;
                        } else if (pendingAddress != null) {
                            printerConfigController.connectBluetoothPrinter(rootView, pendingAddress);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Lets the controller receive events only while the fragment is started.
        EventBus.getDefault().register(presenter);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // After unregistering, the connecting indicator is hidden and the printer checked once
        // more.
        EventBus.getDefault().unregister(presenter);
        presenter.hideConnecting(getView());
        presenter.runPrinterCheck();
    }

    @Override
    public final void onNegative(DialogFragment dialog) {
        // Declining Bluetooth auto-detect still runs detection, with false; declining the ICT220
        // prompt triggers a sync instead.
        if ("tag_autodetect_bt".equals(dialog.getTag())) {
            presenter.detectBluetoothPrinter(false);
            return;
        }
        if ("tag_autodetect_ict220".equals(dialog.getTag())) {
            PosTerminalHelper.triggerSync();
        }
    }
}
