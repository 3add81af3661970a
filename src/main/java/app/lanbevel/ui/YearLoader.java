/*
 * Saves one year's start number on the executor through the static
 * FinishInvoiceViewModel.setLanbeVelStart. It then posts a kind 0 CounterRowUpdater with the
 * resulting FiscalStatusMessage, so that the row's widgets are updated through the handler. The
 * activity, fragment and row widgets are carried through unchanged for that updater.
 */
package app.lanbevel.ui;

import android.app.Activity;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.receiver.FinishInvoiceViewModel;

public final class YearLoader implements Runnable {
    public final FinishInvoiceViewModel presenter;
    public final int year;
    public final Long startNumber;
    public final Activity activity;
    public final Fragment fragment;
    public final EditText startNumberField;
    public final LinearLayout layout;
    public final Spinner typeSpinner;
    public final Button button;

    @Override
    public final void run() {
        int i = year;
        // The result is handed over as it is; CounterRowUpdater shows its message and resets the
        // field only when success is false, and it reloads the row either way.
        FiscalStatusMessage lanbeVelResult = FinishInvoiceViewModel.setLanbeVelStart(i, startNumber);
        FinishInvoiceViewModel finishInvoiceViewModel = this.presenter;
        Activity activity_ = activity;
        Fragment fragment_ = fragment;
        EditText field_ = startNumberField;
        CounterRowUpdater updater = new CounterRowUpdater(activity_, fragment_, lanbeVelResult, field_, layout, i, typeSpinner, button);
        ((Handler) finishInvoiceViewModel.helper).post(updater);
    }

    public YearLoader(FinishInvoiceViewModel finishInvoiceViewModel, int year, Long startNumber, FragmentActivity activity,
                      ConfigFiskalCounterFragment configFiskalCounterFragment, EditText startNumberField,
                      LinearLayout linearLayout, Spinner spinner, Button button) {
        this.presenter = finishInvoiceViewModel;
        this.year = year;
        this.startNumber = startNumber;
        this.activity = activity;
        this.fragment = configFiskalCounterFragment;
        this.startNumberField = startNumberField;
        this.layout = linearLayout;
        this.typeSpinner = spinner;
        this.button = button;
    }
}
