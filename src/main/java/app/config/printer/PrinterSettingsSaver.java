/*
 * Runnable that either saves the printer settings form or closes the connecting dialog, depending
 * on mode. Mode 0 reads each widget under the given view, writes it to ConfigStore, and finally
 * asks the controller to recreate the printer. Any other mode dismisses the dialog tagged
 * tag_connecting and re-enables the detect button; the test print in PrinterClickListener passes
 * mode 1 for this. The view and controller are fixed at construction.
 */
package app.config.printer;

import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.enums.FiscalDevice;
import app.enums.PrinterPaper;
import app.enums.PrinterType;
import app.util.ViewUtil;

import si.a1.blagajna.R;

public final class PrinterSettingsSaver implements Runnable {
    public final int mode;
    public final PrinterConfigController controller;
    public final View view;

    public PrinterSettingsSaver(PrinterConfigController printerConfigController, View view, int mode) {
        this.mode = mode;
        this.controller = printerConfigController;
        this.view = view;
    }

    @Override
    public final void run() {
        View view = this.view;
        PrinterConfigController printerConfigController = this.controller;
        switch (this.mode) {
            default: {
                // The dialog is dismissed only when the lookup finds it, and the detect button is
                // re-enabled either way.
                if (printerConfigController.fragment.getParentFragmentManager() != null) {
                    DialogFragment dialog = (DialogFragment) printerConfigController.fragment.getParentFragmentManager().findFragmentByTag("tag_connecting");
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                ViewUtil.setViewEnabled(view, R.id.button_detect_printer, true);
                return;
            }
            case 0: {
                PrinterType printerType = (PrinterType) ViewUtil.getViewSelectedEnum(view, R.id.printer_interface, PrinterType.class);
                // A spinner with no selection stores null for its key.
                ConfigStore.setString("printer_interface_type", printerType == null ? null : printerType.key, true);
                FiscalDevice fiscalDevice = (FiscalDevice) ViewUtil.getSelectedPrinterType(view);
                ConfigStore.setString("printer_type", fiscalDevice == null ? null : fiscalDevice.code, true);
                PrinterPaper printerPaper = (PrinterPaper) ViewUtil.getViewSelectedEnum(view, R.id.printer_model, PrinterPaper.class);
                ConfigStore.setString("printer_model", printerPaper == null ? null : printerPaper.code, true);
                ConfigStore.setBoolean("printer_hr_slova", ViewUtil.isViewChecked(view, R.id.printer_hr), true);
                // The feed seek bar's progress is stored unchanged as printer_feed.
                ConfigStore.setInt(view == null ? null : ((SeekBar) view.findViewById(R.id.feed)).getProgress(), "printer_feed", true);
                ConfigStore.setBoolean("printer_cutter", ViewUtil.isViewChecked(view, R.id.cutter), true);
                ConfigStore.setBoolean("printer_drawer_yn", ViewUtil.isViewChecked(view, R.id.drawer), true);
                ConfigStore.setBoolean("printer_more_details_yn", ViewUtil.isViewChecked(view, R.id.more_details), true);
                // The scan-and-pay QR flag is saved only when its checkbox exists, the country is
                // Slovenia and the selected type is SUNMI or OCPP_M05; otherwise the stored value
                // is left as it was.
                if (printerConfigController.findConfigView(R.id.useScanPayQr) != null && FiscalConfig.getCountry() == Country2.SLOVENIA) {
                    FiscalDevice selectedType = PrinterConfigController.getSelectedType(printerConfigController.rootView);
                    if (selectedType == FiscalDevice.SUNMI || selectedType == FiscalDevice.OCPP_M05) {
                        ConfigStore.setBoolean("si_scan_pay_qr_enabled", ViewUtil.isViewChecked(view, R.id.useScanPayQr), true);
                    }
                }
                ConfigStore.setString("printer_bill_header", ViewUtil.getViewText(view, R.id.bill_header), true);
                ConfigStore.setString("printer_bill_footer", ViewUtil.getViewText(view, R.id.bill_footer), true);
                // Network fields are saved only for the ETHERNET interface. For ASSECO_ICT220 the
                // address and port go to the POS terminal keys as strings instead of the printer
                // keys.
                if (PrinterConfigController.getSelectedInterface(view) == PrinterType.ETHERNET) {
                    String address = ViewUtil.getViewText(view, R.id.ip_address);
                    Long l = ViewUtil.getLongValue(view, R.id.port);
                    if (PrinterConfigController.getSelectedType(view) == FiscalDevice.ASSECO_ICT220) {
                        ConfigStore.setString("pos_terminal_ip", address, true);
                        ConfigStore.setString("pos_terminal_port", l == null ? null : l.toString(), true);
                    } else {
                        // A blank address leaves the stored printer_address unchanged rather than
                        // clearing it.
                        if (address != null && !address.trim().isEmpty()) {
                            ConfigStore.setString("printer_address", address, true);
                        }
                        // A null port leaves printer_port untouched; a port of 0 or 70000 is
                        // stored as 9100, and any port from 1 to 65535 is kept.
                        if (l != null) {
                            // an out-of-range port falls back to 9100
                            ConfigStore.setLong(l <= 0L || l > 65535L ? Long.valueOf(9100L) : l, "printer_port", true);
                        }
                    }
                }
                ConfigStore.setBoolean("printer_save_yn", ViewUtil.isViewChecked(view, R.id.printer_save_yn), true);
                // The save path is written through FiscalConfig rather than directly to
                // ConfigStore.
                FiscalConfig.setPrinterSavePath(ViewUtil.getViewText(view, R.id.printer_save_path));
                // The wait time that follows scales the slider value, so a slider at 3 becomes
                // 3000.
                ConfigStore.setBoolean("printer_double_print", ViewUtil.isViewChecked(view, R.id.printer_always_double), true);
                // the seek bar holds seconds, the setting is stored in milliseconds
                ConfigStore.setInt((view != null
                        ? Integer.valueOf(((SeekBar) view.findViewById(R.id.double_wait_time)).getProgress())
                        : (Integer) null).intValue() * 1000, "printer_double_print_wait_time", true);
                // Logo centering is saved only if that checkbox exists in this layout.
                if (printerConfigController.findConfigView(R.id.bill_logo_center) != null) {
                    ConfigStore.setBoolean("printer_bill_logo_centered", ViewUtil.isViewChecked(view, R.id.bill_logo_center), true);
                }
                // This runs after all the writes, so the printer is rebuilt from the values just
                // stored.
                printerConfigController.recreatePrinterIfChanged();
                return;
            }
        }
    }
}
