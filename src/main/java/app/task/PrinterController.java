/*
 * Drives the Bluetooth printer screen of an RsPrinterDetailFragment. It starts the connect flow
 * and turns EventBus results into progress, status and toast updates on that fragment.
 * connectPrinter checks the adapter and opens either the enable request or the device list. A
 * chosen PrinterItem then reaches printerConnectResult, which saves the address, clears
 * printerManager and hands the connection to TaskRunnable subtype 0 on the app executor. That
 * runnable posts a BtConnectEvent, and btComplete shows it. Every handler runs on the main thread
 * and reads fragment, so fragment and printerManager must be set before any event arrives.
 */
package app.task;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import app.bluetooth.BluetoothConnection;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.config.printer.PrinterItem;
import app.dialog.ProgressDialogFragment;
import app.fiscal4.CashRegisterContract;
import app.receiver.FiscalException;
import app.util.AppUtils;
import app.util.ViewUtil;
import fiscal.rs.RsPrinterAdapter;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;

import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import printer.protocol.PrinterException;

import si.a1.blagajna.R;

public final class PrinterController {
    /**
     * The screen every result is shown on; it is read afresh on each call rather than cached.
     */
    public RsPrinterDetailFragment fragment;
    /**
     * Cleared on every connect result, then connected from the executor thread in TaskRunnable
     * subtype 0.
     */
    public CashRegisterContract printerManager;
    public RsPrinterAdapter printerSession;

    /**
     * Picks one of three paths from the adapter state. No adapter marks the printer offline at
     * once. A disabled adapter asks the system to enable Bluetooth through connectLauncher. An
     * enabled one opens DeviceListActivity through bluetoothDeviceLauncher so the user can pick a
     * device. Only the first path ends here; the other two go on in the launchers' callbacks.
     */
    public final void connectPrinter() {
        RsPrinterDetailFragment fragment = this.fragment;
        BluetoothAdapter defaultAdapter = AppUtils.getBluetoothAdapter(PantheonRAApplication.appContext);
        if (defaultAdapter == null) {
            Log.log(3, "Printer", "Bluetooth not supported");
            ViewUtil.showShortToastResource(R.string.error_bt_not_supported);
            fragment.updatePrinterStatus(false);
        } else if (!defaultAdapter.isEnabled()) {
            Log.log(3, "Printer", "Trying to enable Bluetooth");
            fragment.connectLauncher.launch(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
        } else {
            fragment.bluetoothDeviceLauncher.launch(new Intent(fragment.getContext(), DeviceListActivity.class));
        }
    }

    /**
     * Always drops the connecting indicator before showing the new status, whether the attempt
     * worked or not.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void btComplete(BtConnectEvent btConnectEvent) {
        RsPrinterDetailFragment fragment = this.fragment;
        fragment.showConnecting(false);
        fragment.updatePrinterStatus(btConnectEvent.success);
    }

    /**
     * A success shows a toast, and so does a failure with no error. A failure that carries an
     * error only closes the progress dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintCancelInvoiceEvent(CancelInvoiceTask cancelInvoiceTask) {
        this.fragment.showProgress((String) null, false);
        if (cancelInvoiceTask.success) {
            ViewUtil.showShortToastText("Invoice successfully canceled");
        } else if (cancelInvoiceTask.error == null) {
            ViewUtil.showShortToastText("Error cancelling invoice");
        }
    }

    /**
     * Success and a plain failure each set the status line. PrinterException shows the print error
     * label and FiscalException the USB error label. Any other exception closes the dialog but
     * leaves the status unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintTestEvent(TestPrintTask testPrintTask) {
        RsPrinterDetailFragment fragment = this.fragment;
        fragment.showProgress((String) null, false);
        if (testPrintTask.success) {
            fragment.showTestPrintStatus((String) null, true);
            return;
        }
        Exception exc = testPrintTask.error;
        if (exc == null) {
            fragment.showTestPrintStatus((String) null, false);
        } else if (exc instanceof PrinterException) {
            fragment.showTestPrintStatus(PantheonRAApplication.appContext.getString(R.string.label_error_test_print), false);
        } else if (exc instanceof FiscalException) {
            fragment.showTestPrintStatus(PantheonRAApplication.appContext.getString(R.string.label_error_test_print_usb), false);
        }
    }

    /**
     * Handles interim and final logo upload events in one method. A status message with neither
     * success nor error is an interim step: the dialog stays open and, when the tag_connecting
     * fragment and its dialog exist, shows that message. For example, success=false,
     * statusMessage="step", error=null only updates the text. With success=false and both
     * statusMessage and error null, it closes the dialog and shows the unknown error toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadLogoEvent(LogoUploadTask logoUploadTask) {
        RsPrinterDetailFragment fragment = this.fragment;
        if (logoUploadTask.success || logoUploadTask.statusMessage == null) {
            fragment.showProgress((String) null, false);
        }
        if (logoUploadTask.success) {
            ViewUtil.showShortToast(R.string.toast_rs_upload_logo_success);
            return;
        }
        Throwable exc = logoUploadTask.error;
        if (exc == null && logoUploadTask.statusMessage != null) {
            ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) fragment.getParentFragmentManager().findFragmentByTag("tag_connecting");
            if (progressDialogFragment != null) {
                ProgressDialog progressDialog = progressDialogFragment.progressDialog;
                if (progressDialog != null) {
                    progressDialog.setMessage(logoUploadTask.statusMessage);
                }
            }
        } else if (exc == null) {
            ViewUtil.showShortToastResource(R.string.toast_unknown_error);
        } else {
            String message = exc.getMessage();
            ViewUtil.showFormattedToast(R.string.toast_rs_internal_error, message);
        }
    }

    /**
     * Same interim and final rules as onUploadLogoEvent, applied to the product sync with its own
     * success toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadProductsEvent(ProductSyncTask productSyncTask) {
        RsPrinterDetailFragment fragment = this.fragment;
        if (productSyncTask.success || productSyncTask.statusMessage == null) {
            fragment.showProgress((String) null, false);
        }
        if (productSyncTask.success) {
            ViewUtil.showShortToast(R.string.toast_rs_upload_products_success);
            return;
        }
        Throwable exc = productSyncTask.error;
        if (exc == null && productSyncTask.statusMessage != null) {
            ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) fragment.getParentFragmentManager().findFragmentByTag("tag_connecting");
            if (progressDialogFragment != null) {
                ProgressDialog progressDialog = progressDialogFragment.progressDialog;
                if (progressDialog != null) {
                    progressDialog.setMessage(productSyncTask.statusMessage);
                }
            }
        } else if (exc == null) {
            ViewUtil.showShortToastResource(R.string.toast_unknown_error);
        } else {
            String message = exc.getMessage();
            ViewUtil.showFormattedToast(R.string.toast_rs_internal_error, message);
        }
    }

    /**
     * Same rules again, for the tax upload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadTaxesEvent(TaxUploadTask taxUploadTask) {
        RsPrinterDetailFragment fragment = this.fragment;
        if (taxUploadTask.success || taxUploadTask.statusMessage == null) {
            fragment.showProgress((String) null, false);
        }
        if (taxUploadTask.success) {
            ViewUtil.showShortToast(R.string.toast_rs_upload_taxes_success);
            return;
        }
        Throwable exc = taxUploadTask.error;
        if (exc == null && taxUploadTask.statusMessage != null) {
            ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) fragment.getParentFragmentManager().findFragmentByTag("tag_connecting");
            if (progressDialogFragment != null) {
                ProgressDialog progressDialog = progressDialogFragment.progressDialog;
                if (progressDialog != null) {
                    progressDialog.setMessage(taxUploadTask.statusMessage);
                }
            }
        } else if (exc == null) {
            ViewUtil.showShortToastResource(R.string.toast_unknown_error);
        } else {
            String message = exc.getMessage();
            ViewUtil.showFormattedToast(R.string.toast_rs_internal_error, message);
        }
    }

    /**
     * Result of the device chooser. The address is saved before the enabled check, so it is kept
     * even when connecting failed. On enabled, the connect runs on the app executor because
     * TaskRunnable subtype 0 sleeps and blocks. Otherwise the connecting indicator is cleared here
     * and an error toast is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void printerConnectResult(PrinterItem printerItem) {
        String address = printerItem.description; //address
        Date date = FiscalConfig.croatiaDeadline;
        ConfigStore.setString("printer_address", address, true);
        BluetoothConnection bluetoothConnection = printerItem.source;//connection
        this.printerManager.clear();
        if (printerItem.enabled) {//success
            PantheonRAApplication.executor.execute(new TaskRunnable(0, this, bluetoothConnection));
            return;
        }
        this.fragment.showConnecting(false);
        ViewUtil.showShortToastMessage("Error connecting to printer");

    }
}
