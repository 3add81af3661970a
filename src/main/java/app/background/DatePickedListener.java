/*
 * Writes a date picked in ActionClickListener's date dialogs back into the BillingDetailFragment.
 * Kind 0 sets dateTo, dateFromText and toDateView; any other kind sets dateFrom, dateToText and
 * fromDateView. clickListener must be an ActionClickListener, because the fragment is reached
 * through a cast.
 */
package app.background;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public final class DatePickedListener implements DatePickerDialog.OnDateSetListener {
    public final int kind;
    public final View.OnClickListener clickListener;
    public final Calendar calendar;

    public DatePickedListener(View.OnClickListener clickListener, Calendar calendar, int kind) {
        this.kind = kind;
        this.clickListener = clickListener;
        this.calendar = calendar;
    }

    @Override
    public void onDateSet(DatePicker v, int y, int m, int d) {
        switch (this.kind) {
            case 0: {
                Calendar calendar = this.calendar;
                // The picker's month is
                // 0-based like Calendar.MONTH. This mutates the Calendar the dialog was built
                // from.
                calendar.set(Calendar.YEAR, y);
                calendar.set(Calendar.MONTH, m);
                calendar.set(Calendar.DAY_OF_MONTH, d);
                Date dateTo = calendar.getTime();
                BillingDetailFragment fragment = ((ActionClickListener)this.clickListener).fragment;
                fragment.dateFromText = fragment.dateFormat.format(dateTo);
                // The Date is parsed back from the formatted text, so it keeps only what
                // dateFormat keeps; with a day-only pattern, the time of day becomes midnight. If
                // parsing fails, the stack trace is printed and dateTo keeps its old value, while
                // the text and view are still updated.
                try {
                    fragment.dateTo = fragment.dateFormat.parse(fragment.dateFromText);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                fragment.toDateView.setText(fragment.dateFromText);
                return;
            }
            default: {
                Calendar calendar = this.calendar;
                // The start of the range goes through the same set, format and parse steps, with
                // the same failure handling.
                calendar.set(Calendar.YEAR, y);
                calendar.set(Calendar.MONTH, m);
                calendar.set(Calendar.DAY_OF_MONTH, d);
                Date dateFrom = calendar.getTime();
                BillingDetailFragment fragment = ((ActionClickListener)this.clickListener).fragment;
                fragment.dateToText = fragment.dateFormat.format(dateFrom);
                try {
                    fragment.dateFrom = fragment.dateFormat.parse(fragment.dateToText);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                fragment.fromDateView.setText(fragment.dateToText);
            }
        }
    }
}
