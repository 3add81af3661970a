/*
 * Relays every checked-state change of a compound button on the printer settings screen to
 * PrinterConfigController.runPrinterCheck, ignoring the new checked value.
 */
package app.config.printer;

import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final PrinterConfigController controller;

    public CheckChangeListener(PrinterConfigController printerConfigController, int mode) {
        this.mode = mode;
        this.controller = printerConfigController;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // every mode reacts to a toggle in the same way
        this.controller.runPrinterCheck();
    }
}
