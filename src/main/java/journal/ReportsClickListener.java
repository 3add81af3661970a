/*
 * Handles the reports screen buttons: mode 0 prints the current report, and any other mode asks
 * whether to email it. Both actions run only when QueryHelpers.n() returns true; otherwise a demo
 * warning toast is shown.
 */
package journal;

import android.view.View;

import app.dialog.YesNoDialogFragment;
import app.fonts.UiTaskRunnable;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.view.journal.ReportsPXZActivity;

import si.a1.blagajna.R;

/**
 * Handles the print and email actions of the reports screen
 *
 */
public final class ReportsClickListener implements View.OnClickListener {
    public final int mode;
    public final ReportsPXZActivity host;

    public ReportsClickListener(ReportsPXZActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                // Printing runs on the shared executor. The text of the print_preview view and the
                // report title are passed to the task with code 7.
                if (com.bumptech.glide.QueryHelpers.n()) {
                    final ReportsPXZActivity host = this.host;
                    final String printerMac = ViewUtil.getActivityText(host, R.id.print_preview);
                    PantheonRAApplication.executor.execute(new UiTaskRunnable(host, printerMac, host.getReportTitle(), 7, false));
                } else if (!com.bumptech.glide.QueryHelpers.n()) {
                    ViewUtil.showShortToast(R.string.toast_print_demo_warning);
                }
                break;

            default:
                if (com.bumptech.glide.QueryHelpers.n()) {
                    // Show email ui
                    final ReportsPXZActivity host2 = this.host;
                    final YesNoDialogFragment fragment = YesNoDialogFragment.newInstance(
                            host2.getString(R.string.label_email),
                            host2.getString(R.string.label_send_this_report));
                    // No email is sent here; this only shows the confirmation dialog.
                    fragment.show(host2.getSupportFragmentManager(), "tag_pdf");
                } else {
                    ViewUtil.showShortToast(R.string.toast_print_demo_warning);
                }
                break;
        }
    }
}
