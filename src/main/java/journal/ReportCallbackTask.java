/*
 * Runnable whose mode selects one of three UI callbacks. Each callback reads its inputs from the
 * same generic fields, cast to the types that mode expects. Mode 0 finishes a journal report load
 * on the reports activity. Mode 1 enables or disables form controls through the view model's
 * handler, based on fiscal year data for a site. Mode 2, and any other value, removes a row after
 * a successful delete. If the field types do not match the mode, run fails with
 * ClassCastException.
 */
package journal;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.config.FiscalConfig;
import app.fiscal2.CloudJsonException;
import app.lanbevel.ui.ControlsEnabler;
import app.lanbevel.ui.LanbeVelRowBinder;
import app.receiver.FinishInvoiceViewModel;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.journal.ReportsPXZActivity;

public final class ReportCallbackTask implements Runnable{
    public final int mode;
    public final Object owner;
    public final int index;
    public final Object extra;
    public final View view;
    public final Object target;

    /**
     * Always builds the row-removal variant, mode 2, from typed arguments.
     */
    public ReportCallbackTask(LanbeVelRowBinder owner, ViewGroup view, CloudJsonException extra, int index, LinearLayout target){
        this.mode = 2;
        this.owner = owner;
        this.view = view;
        this.extra = extra;
        this.index = index;
        this.target = target;
    }

    /**
     * The caller must pass objects that match the casts performed for the given mode.
     */
    public ReportCallbackTask(Object owner, int index, Object extra, TextView view, Object target, int mode){
        this.mode = mode;
        this.owner = owner;
        this.index = index;
        this.extra = extra;
        this.view = view;
        this.target = target;
    }

    @Override
    public void run(){
        switch(mode) {
            case 0:
                final ReportsPXZActivity host = (ReportsPXZActivity) owner;
                int rowIndex = index;
                CloudJsonException error = (CloudJsonException) extra;
                TextView textView = (TextView) view;
                String contents = (String) target;

                // The load flag is cleared even when the result turns out to be stale.
                host.loadStarted = false;
                // For a stale row index the task stops before dismissing the progress dialog or
                // changing any text.
                if (host.isStale(rowIndex)) {
                    break; // No longer needed
                }

                // Stop progress bar
                final DialogFragment progress = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("tag_progress");
                if (progress != null) {
                    progress.dismissAllowingStateLoss();
                }

                // Handle error
                if (error != null) {
                    Log.errorWithException("ReportsPXZ Reports", "Error creating journal report", error);
                    ViewUtil.showShortToastMessage(error.getMessage());
                    if (textView != null) {
                        textView.setText("");
                    }

                    // Handle success
                } else {
                    if (textView != null) {
                        // A null success result is shown as empty text rather than skipped, so
                        // earlier contents are cleared.
                        if (contents == null) {
                            contents = "";
                        }
                        textView.setText(contents);
                    }
                }
            break;

            case 1:
                FinishInvoiceViewModel finishInvoiceViewModel = (FinishInvoiceViewModel) owner;
                int currentOpenSiteID = index;
                Spinner spinnerSubject = (Spinner) extra;
                EditText amountSubject = (EditText) view;
                Button submitSubject = (Button) target;

                // The site ID travels in the index field. The fiscal year check runs on the
                // calling thread, and only the control update is posted to the handler.
                final boolean hasFiscalYearData = FiscalConfig.hasFiscalYearData(currentOpenSiteID);
                ((Handler) finishInvoiceViewModel.helper).post(new ControlsEnabler(spinnerSubject, hasFiscalYearData, amountSubject, submitSubject));
                break;

            default:
                LanbeVelRowBinder binderSubject = (LanbeVelRowBinder) owner;
                ViewGroup rootView = (ViewGroup) view;
                CloudJsonException errorSubject = (CloudJsonException) extra;
                // The index field carries the row key. It is boxed below, so remove matches an
                // element or key equal to it instead of choosing a remove(int) overload.
                int adapter = index;
                LinearLayout row = (LinearLayout) target;

                // Return if current host is no longer valid
                final Activity host2 = binderSubject.activity;
                // Nothing happens, not even a toast, if the activity is gone or finishing or the
                // binder has no fragment.
                if (host2 == null || host2.isFinishing() || binderSubject.fragment == null) {
                    return;
                }

                // Handle error
                if (errorSubject != null) {
                    ViewUtil.showShortToastMessage(errorSubject.getMessage());

                    // Handle success
                } else {
                    // Delete row
                    binderSubject.rows.remove(Integer.valueOf(adapter));
                    // The row is removed only while it is still a direct child of rootView, so an
                    // already detached row is left alone.
                    if (row.getParent() == rootView) {
                        rootView.removeView(row); // Remove row immediately
                    }

                    // Refresh the controller
                    binderSubject.controller.refreshLanbeVelView();
                }
                break;
        }
    }
}
