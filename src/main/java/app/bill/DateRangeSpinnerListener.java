/*
 * Computes both dates from today with Calendar in the default time zone and writes them in the
 * device's short date format, so each selection overwrites whatever the fields held. Ranges that
 * run up to today leave to at the current date.
 */
package app.bill;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Calendar;

import app.enums.DateRange;
import eu.ralsaren.pantheonra.view.bill.BillActivity;

/**
 * Fills the from and to date fields from the predefined range chosen in the spinner. BLANK
 * leaves the fields as they are. Weeks start on Monday.
 */
public final class DateRangeSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final BillActivity activity;
    public final TextView fromView;
    public final TextView toView;

    public DateRangeSpinnerListener(BillActivity activity, TextView fromView, TextView toView) {
        this.activity = activity;
        this.fromView = fromView;
        this.toView = toView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        DateRange range = (DateRange) parent.getItemAtPosition(position);
        // A null item is treated like BLANK.
        if (range == null || range == DateRange.BLANK) {
            return;
        }
        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        switch (range) {
            case YESTERDAY:
                from.add(Calendar.DATE, -1);
                to.add(Calendar.DATE, -1);
                break;
            case CURRENT_WEEK:
                // Days since Monday: DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so Monday
                // gives (2+5)%7 = 0 and Sunday gives (1+5)%7 = 6, which goes six days back.
                from.add(Calendar.DATE, -((from.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                break;
            case LAST_WEEK:
                // Monday of this week less seven days; to then becomes that Monday plus six, the
                // Sunday.
                from.add(Calendar.DATE, -((from.get(Calendar.DAY_OF_WEEK) + 5) % 7) - 7);
                to.setTime(from.getTime());
                to.add(Calendar.DATE, 6);
                break;
            case CURRENT_MONTH:
                from.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case LAST_MONTH:
                from.add(Calendar.MONTH, -1);
                // Calendar.add clamps the 31st to the shorter month's last day before day 1 is
                // set, so no month is skipped.
                from.set(Calendar.DAY_OF_MONTH, 1);
                to.setTime(from.getTime());
                // getActualMaximum gives the length of that month, e.g. 29 for February of a leap
                // year.
                to.set(Calendar.DAY_OF_MONTH, to.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case CURRENT_QUARTER:
                // Integer division floors to the quarter's first month: May is 4, and 4/3*3 = 3,
                // which is April.
                from.set(Calendar.MONTH, from.get(Calendar.MONTH) / 3 * 3);
                from.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case LAST_QUARTER:
                from.set(Calendar.MONTH, from.get(Calendar.MONTH) / 3 * 3);
                from.set(Calendar.DAY_OF_MONTH, 1);
                from.add(Calendar.MONTH, -3);
                to.setTime(from.getTime());
                // In May, for example, from becomes January 1; to goes three months on to April 1,
                // then one day back to March 31.
                to.add(Calendar.MONTH, 3);
                to.add(Calendar.DATE, -1);
                break;
            case LAST_YEAR:
                from.add(Calendar.YEAR, -1);
                from.set(Calendar.DAY_OF_YEAR, 1);
                to.setTime(from.getTime());
                to.set(Calendar.MONTH, Calendar.DECEMBER);
                to.set(Calendar.DAY_OF_MONTH, 31);
                break;
            default:
                break;
        }
        java.text.DateFormat format = DateFormat.getDateFormat(activity);
        fromView.setText(format.format(from.getTime()));
        toView.setText(format.format(to.getTime()));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
