/*
 * Reacts to spinner selections on the printer settings screen, with behaviour chosen by the mode
 * fixed at construction. Mode 0 handles an interface change: it refills the printer-type spinner
 * from the jobs related to the chosen interface, then updates which interface fields are shown.
 * Mode 1 handles a type change and only updates that visibility. Every mode ends with
 * runPrinterCheck, and clearing a selection does nothing.
 */
package app.config.printer;

import android.view.View;
import android.widget.AdapterView;

import app.config.FiscalConfig;
import app.enums.PrinterType;
import app.util.ViewUtil;

import java.util.HashSet;

public final class ItemSelectListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final PrinterConfigController controller;

    public ItemSelectListener(PrinterConfigController printerConfigController, int mode) {
        this.mode = mode;
        this.controller = printerConfigController;
    }

    private void ignoreSelectOne(AdapterView adapterView) {
    }

    private void ignoreSelectThree(AdapterView adapterView) {
    }

    private void ignoreSelectTwo(AdapterView adapterView) {
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        PrinterConfigController printerConfigController = this.controller;
        switch (this.mode) {
            default: {
                printerConfigController.runPrinterCheck();
                return;
            }
            case 1: {
                // Both spinners are read fresh from rootView; the position and id arguments are
                // not used.
                printerConfigController.updateInterfaceVisibility(
                        PrinterConfigController.getSelectedInterface(printerConfigController.rootView),
                        PrinterConfigController.getSelectedType(printerConfigController.rootView));
                printerConfigController.runPrinterCheck();
                return;
            }
            case 0: {
                PrinterType printerType = PrinterConfigController.getSelectedInterface(printerConfigController.rootView);
                // With no interface selected, populatePrinterSpinner receives an empty set rather
                // than null.
                HashSet set = printerType == null ? new HashSet<>() : printerType.getRelatedJobs();
                ViewUtil.populatePrinterSpinner(printerConfigController.rootView, printerConfigController.activity, set, FiscalConfig.getPrinterType());
                // The refill comes first, so getSelectedType here reads the type spinner after it
                // was repopulated.
                printerConfigController.updateInterfaceVisibility(printerType, PrinterConfigController.getSelectedType(printerConfigController.rootView));
                printerConfigController.runPrinterCheck();
                return;
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }
}
