package androidx.work.impl;

import android.app.Activity;
import android.os.Handler;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.lanbevel.ui.FiscalStatusMessage;
import app.receiver.FinishInvoiceViewModel;
import app.util.ViewUtil;

/**
 * The program's own helper (no class of WorkManager): kind 2 saves the start
 * number of the fiscal counter screen (the default business year) on the presenter's worker, then
 * shows the outcome on the UI thread: a refused number is reported and the field is set back to the
 * stored one, and the screen's counter state is read again.
 */
public final class StartNumberSaveTask implements Runnable {
    public final FinishInvoiceViewModel presenter;
    public final Long startNumber;
    public final Activity activity;
    public final Fragment fragment;
    public final EditText input;
    public final int kind;

    public StartNumberSaveTask(FinishInvoiceViewModel presenter, Long startNumber, Activity activity, Fragment fragment, EditText input, int kind) {
        this.presenter = presenter;
        this.startNumber = startNumber;
        this.activity = activity;
        this.fragment = fragment;
        this.input = input;
        this.kind = kind;
    }

    @Override
    public final void run() {
        FiscalStatusMessage result = FinishInvoiceViewModel.setLanbeVelStart(2026, startNumber);
        ((Handler) presenter.helper).post(() -> {
            if (activity == null || activity.isFinishing() || fragment == null) {
                return;
            }
            if (!result.success) {
                String message = result.message;
                if (message == null && result.messageId != 0) {
                    message = activity.getString(result.messageId, result.args);
                }
                if (message != null) {
                    ViewUtil.showShortToastMessage(message);
                }
                input.setText(result.value != null && result.value > 0L ? String.valueOf(result.value) : "");
            }
            presenter.refreshLanbeVelView();
        });
    }
}
