/*
 * Handles the set button of the date and time dialog opened by IkofButtonClickListener. It builds
 * a Calendar from the date picker and the custom TimePicker and stores the result as dateTime on
 * the parent listener's activity. It then writes the formatted value into textDateTime and
 * dismisses the dialog. The stored dateTime is the value the parent listener later checks and
 * passes on when it computes the code.
 */
package app.bill;

import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;

import eu.ralsaren.pantheonra.view.dialog.TimePicker;

import app.util.FormatUtils;
import app.util.ViewUtil;

import java.util.Calendar;
import java.util.Date;

import si.a1.blagajna.R;

/** Listener for the set button of the date and time picker dialog */
public final class DateTimeSetListener implements View.OnClickListener {

    /**
     * The inflated dialog content that holds both pickers.
     */
    public final View dialogView;
    public final Dialog dialog;

    /**
     * Supplies the activity that stores dateTime and the view that shows it.
     */
    public final IkofButtonClickListener parentListener;

    public DateTimeSetListener(IkofButtonClickListener parentListener, final View dialogView, Dialog dialog) {
        this.parentListener = parentListener;
        this.dialogView = dialogView;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view)
    {
        DatePicker  datePicker = dialogView.findViewById(R.id.date_picker);
        TimePicker  timePicker = dialogView.findViewById(R.id.time_picker);

        timePicker.setIs24HourView(true);

        // DatePicker.getMonth is zero-based, like Calendar's month field, so it is passed through
        // unchanged. set leaves the millisecond field as it was, so it keeps the value from the
        // moment of the click.
        Calendar calendar = Calendar.getInstance();
        calendar.set(
                datePicker.getYear(),
                datePicker.getMonth(),
                datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(),
                timePicker.getCurrentMinute(),
                timePicker.getCurrentSeconds());

        Date dateTime = new Date(calendar.getTimeInMillis());
        parentListener.activity.dateTime = dateTime;
        ViewUtil.setViewText(parentListener.view, R.id.textDateTime, FormatUtils.formatDisplayDateTime(parentListener.activity.dateTime));

        dialog.dismiss();
    }
}
