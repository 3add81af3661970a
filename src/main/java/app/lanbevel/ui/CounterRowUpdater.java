/*
 * A Runnable with three kinds that carries one year row's counter changes between the executor and
 * the handler. Kind 1 runs on the executor after the type spinner changes. If the year already has
 * fiscal data, it posts a CounterTypeSelector that puts the stored type back in the spinner.
 * Otherwise it stores the new type, starts year counters for START_NUMBER or CONTINUE, and posts a
 * kind 2 updater. Kind 2 either shows the storage error or shows the start field only for
 * START_NUMBER and reloads the row. Kind 0 handles a start-number save result posted by
 * YearLoader.
 */
package app.lanbevel.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.fiscal2.CloudJsonException;
import app.enums.LanbeVelType;
import app.config.FiscalConfig;
import app.fiscal2.NumberCounter;
import app.util.ViewUtil;
import app.receiver.FinishInvoiceViewModel;

public final class CounterRowUpdater implements Runnable {
    public final int kind;
    /**
     * Per kind: the Activity (0), or the CounterTypeSelectedListener (1 and 2).
     */
    public final Object target;
    /**
     * Per kind: the Fragment (0), the row LinearLayout (1), or a CloudJsonException that may be
     * null (2).
     */
    public final Object layout;
    /**
     * Per kind: the FiscalStatusMessage (0), or the selected LanbeVelType (1 and 2).
     */
    public final Object counterType;
    public final EditText startNumberField;
    public final int year;
    public final Spinner typeSpinner;
    public final Button button;

    @Override
    public final void run() {
        switch (kind) {
            case 0:


                // Stays null unless the fragment is a ConfigFiskalCounterFragment with a
                // presenter, and in that case no reload happens.
                FinishInvoiceViewModel finishInvoiceViewModel = null;

                Activity activity = (Activity) this.target;
                Fragment fragment = (Fragment) this.layout;
                FiscalStatusMessage lanbeVelResult = (FiscalStatusMessage) this.counterType;
                // The result arrives after a background save, so the activity and fragment are
                // checked again before any view is touched.
                if (activity != null &&
                        !activity.isFinishing() &&
                        fragment != null) {
                    Long newStart = lanbeVelResult.value;
                    if (!lanbeVelResult.success) {
                        String msg = lanbeVelResult.message;
                        // A literal message takes precedence; a resource id is formatted with args
                        // only when no message is set, and an id of 0 means no message at all.
                        if ((msg == null) &&
                                (lanbeVelResult.messageId != 0)) {
                            msg = activity.getString(lanbeVelResult.messageId, lanbeVelResult.args);
                        }
                        if (msg != null) ViewUtil.showShortToastMessage(msg);
                        // On failure the field is reset to the returned value when that value is
                        // positive, so 42 shows "42"; null, 0 or a negative value clears the
                        // field.
                        if ((newStart != null) && (newStart.longValue() > 0L)) {
                            startNumberField.setText(String.valueOf(newStart));
                        } else startNumberField.setText("");
                    }
                    // The row is reloaded whether or not the save succeeded.
                    if ((fragment instanceof ConfigFiskalCounterFragment))
                        finishInvoiceViewModel = ((ConfigFiskalCounterFragment) fragment).presenter;
                    if (finishInvoiceViewModel != null) {
                        finishInvoiceViewModel.loadCounterSettings(year, typeSpinner, startNumberField, button);
                        finishInvoiceViewModel.refreshItems();
                    }
                }
                return;
            case 1:


                CounterTypeSelectedListener layout = (CounterTypeSelectedListener) this.target;
                LinearLayout linearLayout = (LinearLayout) this.layout;
                LanbeVelType counterType = (LanbeVelType) this.counterType;
                Handler handler = layout.holder.handler;
                int year = this.year;
                // A year that already has fiscal data keeps its stored type: the spinner choice is
                // not saved, and the stored type is posted back to the spinner.
                if (FiscalConfig.hasFiscalYearData(year)) {
                    LanbeVelType lanbeVelType = FiscalConfig.getLanbeVelType(year);
                    handler.post(new CounterTypeSelector(year, button, startNumberField, linearLayout, this.typeSpinner, lanbeVelType, layout));
                } else {
                    CloudJsonException cloudJsonException = null;
                    try {
                        FiscalConfig.setLanbeVelType(year, counterType);
                        // Other types only store the type; these two types also set up that year's
                        // counters.
                        if ((counterType == LanbeVelType.START_NUMBER)
                                || (counterType == LanbeVelType.CONTINUE))
                            NumberCounter.initYearCounters(year);
                    } catch (CloudJsonException e){
                        // A failure from either call is passed to the kind 2 updater instead of
                        // being thrown; if setLanbeVelType fails, the counters are not
                        // initialised.
                        cloudJsonException = e;
                    }
                    // Posted in every case; a null exception tells kind 2 that the save went
                    // through.
                    handler.post(new CounterRowUpdater(layout, cloudJsonException, startNumberField, counterType, linearLayout, year, this.typeSpinner, button));
                }
                return;
            default:
                CounterTypeSelectedListener counterTypeSelectedListener = (CounterTypeSelectedListener) this.target;
                CloudJsonException cloudJsonException = (CloudJsonException) this.layout;

                LanbeVelType personType = (LanbeVelType) this.counterType;
                LanbeVelRowBinder lanbeVelRowBinder = counterTypeSelectedListener.holder;
                FinishInvoiceViewModel finishInvoiceViewModel1 = lanbeVelRowBinder.controller;
                Activity context = lanbeVelRowBinder.activity;

                // View work is skipped if the activity is finishing or the binder has no fragment.
                if (context != null &&
                        (!context.isFinishing()) && (lanbeVelRowBinder.fragment != null)) {
                    // An error only shows a toast, and the row is not reloaded in that case.
                    if (cloudJsonException != null) {
                        ViewUtil.showShortToastMessage(cloudJsonException.getMessage());
                    } else {
                        // Only START_NUMBER shows the start field; other types hide it with GONE,
                        // so it takes no space.
                        int visibility = personType == LanbeVelType.START_NUMBER ? View.VISIBLE : View.GONE;
                        EditText editText_ = startNumberField;
                        editText_.setVisibility(visibility);
                        finishInvoiceViewModel1.loadCounterSettings(this.year, this.typeSpinner, editText_, this.button);
                        finishInvoiceViewModel1.refreshItems();
                    }
                }
        }
    }

    public CounterRowUpdater(Activity activity, Fragment fragment, FiscalStatusMessage lanbeVelResult, EditText editText, LinearLayout linearLayout, int year, Spinner spinner, Button button) {
        this.kind = 0;
        this.target = activity;
        this.layout = fragment;
        this.counterType = lanbeVelResult;
        this.startNumberField = editText;
        this.year = year;
        this.typeSpinner = spinner;
        this.button = button;
    }

    public CounterRowUpdater(int year, Button button, EditText editText, LinearLayout linearLayout, Spinner spinner, LanbeVelType year_, CounterTypeSelectedListener counterTypeSelectedListener) {
        this.kind = 1;
        this.target = counterTypeSelectedListener;
        this.year = year;
        this.typeSpinner = spinner;
        this.layout = linearLayout;
        this.startNumberField = editText;
        this.button = button;
        this.counterType = year_;
    }

    public CounterRowUpdater(CounterTypeSelectedListener counterTypeSelectedListener, CloudJsonException cloudJsonException, EditText editText, LanbeVelType type, LinearLayout linearLayout, int year, Spinner spinner, Button button) {
        this.kind = 2;
        this.target = counterTypeSelectedListener;
        this.layout = cloudJsonException;
        this.startNumberField = editText;
        this.counterType = type;
        this.year = year;
        this.typeSpinner = spinner;
        this.button = button;
    }
}
