/*
 * Runs one of two jobs chosen by the constructor: the LinearLayout constructor sets mode 1, which
 * runs off the main thread, and the CloudJsonException constructor sets mode 0, which updates the
 * UI. Mode 1 refuses a year that FiscalConfig reports as holding data by posting a YearsLoadTask
 * in mode 0, which shows the locked counter error. Otherwise it deletes the year's counters and
 * both of its config keys, then posts a ReportCallbackTask carrying the outcome. Mode 0 either
 * adds a yearly row for the year or shows the error message.
 */
package app.lanbevel.ui;

import app.enums.LanbeVelType;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.fiscal2.CloudJsonException;
import app.fiscal2.NumberCounter;
import app.util.ViewUtil;
import journal.ReportCallbackTask;

/**
 * Mode 1 deletes the counters of a fiscal year off the main thread and posts the result;
 * mode 0 shows an error or adds the year's row on the UI thread.
 */
public final class FiscalYearTask implements Runnable {
    public final int year;
    public final Object payload;
    public final int mode;
    public final LanbeVelRowBinder presenter;
    public final ViewGroup parent;

    public FiscalYearTask(final LanbeVelRowBinder presenter, final int year, final ViewGroup parent, final LinearLayout payload) {
        this.mode = 1;
        this.presenter = presenter;
        this.year = year;
        this.parent = parent;
        this.payload = payload;
    }

    public FiscalYearTask(final LanbeVelRowBinder presenter, final ViewGroup parent, final CloudJsonException payload, final int year) {
        this.mode = 0;
        this.presenter = presenter;
        this.parent = parent;
        this.payload = payload;
        this.year = year;
    }

    @Override
    public final void run() {
        // Any mode other than 0 takes the default branch, so the payload must then be a
        // LinearLayout or the cast fails.
        switch (mode) {
            case 0:
                CloudJsonException err = (CloudJsonException) this.payload;
                LanbeVelRowBinder p = this.presenter;
                Activity activity = p.activity;
                // Nothing is touched once the activity is gone or finishing, or its root view is
                // null, so a result that arrives late is dropped.
                if (activity != null && !activity.isFinishing()) {
                    if (p.rootView != null) {
                        // A null error is treated as success: the year goes into the binder's
                        // list, a YEARLY row with no start value is added, and the controller
                        // refreshes its items.
                        if (err == null) {
                            p.rows.add(Integer.valueOf(year));
                            LanbeVelYearRow row = new LanbeVelYearRow(year, LanbeVelType.YEARLY, null);
                            p.addRow(this.parent, row);
                            p.controller.refreshItems();
                        } else {
                            ViewUtil.showShortToastMessage(err.getMessage());
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                return;
            default:
                LinearLayout layout = (LinearLayout) this.payload;
                LanbeVelRowBinder p2 = this.presenter;
                Handler handler = p2.handler;
                int y3 = this.year;
                if (FiscalConfig.hasFiscalYearData(y3)) {
                    handler.post(new YearsLoadTask(p2, 0));
                } else {
                    // err2 stays null unless one of the three deletions throws; the steps after a
                    // failing one are skipped, and the error, or null, travels to the handler's
                    // thread inside the posted task.
                    CloudJsonException err2 = null;
                    try {
                        NumberCounter.deleteYearCounters(y3);
                        ConfigStore.deleteConfig("fiscal_counter_type_" + y3);
                        ConfigStore.deleteConfig("fiscal_counter_start_" + y3);
                    } catch (CloudJsonException e) {
                        err2 = e;
                    }
                    handler.post(new ReportCallbackTask(p2, parent, err2, y3, layout));
                }
                return;
        }
    }
}
