/*
 * Reacts to seek bar moves on two settings screens, with the target's type chosen by mode. In
 * modes 0 and 1 the target is a PrinterConfigController, and in any other mode it is a
 * FiscalSettingsPanel. The printer modes rerun the printer check, and mode 0 also shows the
 * double-print wait time after user moves. The fiscal mode stores the timeout slider as a value
 * from 5 to 30 and refreshes its label. Touch start and stop do nothing.
 */
package app.config.printer;

import android.view.View;
import android.widget.SeekBar;

import app.config.ConfigStore;
import app.lanbevel.ui.FiscalSettingsPanel;

import si.a1.blagajna.R;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final Object target;

    public SeekBarListener(Object object, int mode) {
        this.mode = mode;
        this.target = object;
    }

    private void ignoreBarFive(SeekBar seekBar) {
    }

    private void ignoreBarFour(SeekBar seekBar) {
    }

    private void ignoreBarOne(SeekBar seekBar) {
    }

    private void ignoreBarSix(SeekBar seekBar) {
    }

    private void ignoreBarThree(SeekBar seekBar) {
    }

    private void ignoreBarTwo(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Object object = this.target;
        switch (this.mode) {
            default: {
                FiscalSettingsPanel panel = (FiscalSettingsPanel) object;
                // The value is read from timeout_seekbar under the panel's root view, not from the
                // seekBar argument.
                View view = panel.rootView;
                if (view != null) {
                    // keep the timeout within 5..30
                    int timeout = Math.max(5, ((SeekBar) view.findViewById(R.id.timeout_seekbar)).getProgress() + 5);
                    // Progress is offset by 5: progress 0 stores 5, 25 stores 30, and 40 would
                    // give 45, which is capped to 30.
                    if (timeout > 30) {
                        timeout = 30;
                    }
                    ConfigStore.setInt(timeout, "fiskal_timeout", true);
                    panel.updateTimeoutLabel(panel.rootView);
                }
                return;
            }
            case 1: {
                ((PrinterConfigController) object).runPrinterCheck();
                return;
            }
            case 0: {
                PrinterConfigController controller = (PrinterConfigController) object;
                controller.runPrinterCheck();
                View view = controller.rootView;
                // The label is updated only for user drags; programmatic setProgress calls pass
                // fromUser false.
                if (view != null && fromUser) {
                    controller.showDoubleWaitTime(view, progress);
                }
                return;
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
