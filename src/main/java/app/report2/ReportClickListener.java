/*
 * Dispatches clicks on the report screen's buttons to ReportActivity by mode. Mode 0 prints the
 * preview, modes 1 and 2 ask to confirm PDF and CSV export, and mode 3 reloads the report and then
 * passes the preview text to a background UiTaskRunnable. Any other mode just reloads the report.
 */
package app.report2;

import android.view.View;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.view.report.ReportActivity;

import app.fonts.UiTaskRunnable;

import app.util.ViewUtil;

import si.a1.blagajna.R;

public final class ReportClickListener implements View.OnClickListener {
    public final int mode;
    public final ReportActivity activity;

    public ReportClickListener(ReportActivity reportActivity, int mode) {
        this.mode = mode;
        this.activity = reportActivity;
    }

    @Override
    public final void onClick(View view) {
        ReportActivity reportActivity = this.activity;
        switch (this.mode) {
            default: {
                reportActivity.reloadReport();
                return;
            }
            case 3: {
                reportActivity.reloadReport();
                // The preview is refreshed first, so the text read from print_preview comes after
                // reloadReport. The text and report file name then run off the UI thread.
                String previewText = ViewUtil.getActivityText(reportActivity, R.id.print_preview);
                // The file name is built on the UI thread while the runnable is constructed,
                // before it reaches the executor.
                PantheonRAApplication.executor.execute(new UiTaskRunnable(reportActivity, previewText, reportActivity.buildReportFileName(), 10, false));
                return;
            }
            case 2: {
                reportActivity.confirmCsvExport();
                return;
            }
            case 1: {
                reportActivity.confirmPdfExport();
                return;
            }
            case 0: {
                reportActivity.printPreview();
                return;
            }
        }
    }
}
