package app.bill;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import eu.ralsaren.pantheonra.view.bill.BillActivity;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

/**
 * Clicks in the invoice list's search bar. Mode 0 and 1 pick the from and to date, mode 2 picks
 * the partner to filter by, and mode 3 loads the first page with the filters.
 */
public final class BillClickListener implements View.OnClickListener {
    public final BillActivity activity;
    public final int mode;

    public BillClickListener(BillActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
            case 1: {
                // The picked date is written into the tapped field by BillActivity.onDateSet.
                activity.selectedDateView = (TextView) view;
                Calendar cal = Calendar.getInstance();
                new DatePickerDialog(activity, activity, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH)).show();
                return;
            }
            case 2:
                PartnerActivity.launchRegister(activity.resultLauncher, activity);
                return;
            default:
                activity.fetchBills(50L, 0);
        }
    }
}
