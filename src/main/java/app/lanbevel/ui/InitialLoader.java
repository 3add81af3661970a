/*
 * Runs on the executor to read stored fiscal counter settings for a fixed year and posts the
 * results through the view model's handler. Kind 0 bundles whether data exists, the counter type
 * and the start value into a YearCounterState for a TaskRunnable. Any other kind posts only the
 * has-data flag to a CacheClearedNotifier.
 */
package app.lanbevel.ui;

import android.os.Handler;

import app.config.FiscalConfig;
import app.enums.LanbeVelType;
import app.task.TaskRunnable;
import app.home.callbacks.CacheClearedNotifier;
import app.receiver.FinishInvoiceViewModel;

public final class InitialLoader implements Runnable {
    /**
     * 0 reads the full settings; any other value reads only the has-data flag.
     */
    public final int kind;
    public final FinishInvoiceViewModel presenter;

    @Override
    public final void run() {
        switch (kind) {
			case 0:
                // None of these reads touch views; the results reach the UI only through the
                // posted runnable.
                boolean hasFiscalYearData = FiscalConfig.hasFiscalYearData(2026);
                LanbeVelType lanbeVelType = FiscalConfig.getLanbeVelType(2026);
                Long lanbeVelStart = FiscalConfig.getLanbeVelStart(2026);
				com.bumptech.glide.manager.YearCounterState state = new com.bumptech.glide.manager.YearCounterState(hasFiscalYearData, lanbeVelType, lanbeVelStart, 4);
				FinishInvoiceViewModel presenter_ = presenter;
				((Handler) presenter_.helper).post(new TaskRunnable(14, presenter_, state));
				return;
			default:
                boolean hasFiscalYearData_ = FiscalConfig.hasFiscalYearData(2026);
				((Handler) presenter.helper).post(new CacheClearedNotifier(presenter, hasFiscalYearData_, 1));
		}
    }

    public InitialLoader(FinishInvoiceViewModel finishInvoiceViewModel, int kind) {
        this.kind = kind;
	    presenter = finishInvoiceViewModel;
    }
}
