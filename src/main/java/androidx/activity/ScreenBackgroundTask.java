package androidx.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.FiscalConfig;
import app.enums.LanbeVelType;
import app.fiscal2.CloudJsonException;
import app.lanbevel.ui.FiscalYearTask;
import app.lanbevel.ui.LanbeVelRowBinder;

import eu.ralsaren.pantheonra.view.journal.ReportsPXZActivity;

import journal.ReportCallbackTask;

/**
 * Background work started from a screen, chosen by kind. Kind 2 builds the report preview of a
 * ReportsPXZActivity for load value and hands the text, or the error, to the main thread. Kind 3
 * adds business year value with a yearly counter to a LanbeVelRowBinder and shows its row.
 */
public final class ScreenBackgroundTask implements Runnable {
    public final int value;
    public final int kind;
    public final Object owner;
    public final View view;

    public ScreenBackgroundTask(int value, int kind, Object owner, View view) {
        this.value = value;
        this.kind = kind;
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void run() {
        CloudJsonException error = null;
        switch (kind) {
            case 2: {
                ReportsPXZActivity host = (ReportsPXZActivity) owner;
                String text = null;
                try {
                    text = host.buildReportText(value);
                } catch (CloudJsonException e) {
                    error = e;
                }
                host.runOnUiThread(new ReportCallbackTask(host, value, error, (TextView) view, text, 0));
                return;
            }
            default: {
                LanbeVelRowBinder binder = (LanbeVelRowBinder) owner;
                try {
                    FiscalConfig.setLanbeVelType(value, LanbeVelType.YEARLY);
                } catch (CloudJsonException e) {
                    error = e;
                }
                binder.handler.post(new FiscalYearTask(binder, (ViewGroup) view, error, value));
            }
        }
    }
}
