/*
 * A LinearLayout of three NumberPicker wheels and an AM/PM button. updateTime recomputes every
 * shown value from the hour, minute and second fields, with the hour kept from 0 to 23. The
 * constructor starts at the current time, and each setter changes a field and then calls
 * updateTime. Wheel changes go to TimePickerValueListener with index 0, 1 or 2 for hour, minute or
 * second, and button clicks go to ClickDispatcher with index 0.
 */
package eu.ralsaren.pantheonra.view.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import app.dialog.ClickDispatcher;
import app.dialog.TimePickerValueListener;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * A time picker with seconds: hour, minute and second wheels and, in the 12-hour view, an AM/PM
 * button. The hour is held as 24-hour time.
 */
public class TimePicker extends LinearLayout {

    public int hour;
    public int minute;
    public int second;
    public boolean is24HourView;
    public boolean isAm;
    public final NumberPicker hourPicker;
    public final NumberPicker minutePicker;
    public final NumberPicker secondPicker;
    public final Button amPmButton;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar now = Calendar.getInstance();
        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);
        second = now.get(Calendar.SECOND);
        // Every wheel gets a maximum of 59 and NumberPicker's default minimum of 0; updateTime
        // then narrows the hour wheel.
        hourPicker = addPicker(0);
        minutePicker = addPicker(1);
        secondPicker = addPicker(2);
        amPmButton = new Button(context);
        amPmButton.setOnClickListener(new ClickDispatcher(this, 0));
        addView(amPmButton);
        updateTime();
    }

    private NumberPicker addPicker(int index) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMaxValue(59);
        picker.setOnValueChangedListener(new TimePickerValueListener(this, index));
        addView(picker);
        return picker;
    }

    /** Shows the held time on the wheels and the AM/PM button. */
    public void updateTime() {
        isAm = hour < 12;
        // In the 12-hour view the wheel runs from 1 to 12 and the held hour is mapped onto it: 0
        // shows 12 AM, 12 shows 12 PM and 13 shows 1 PM.
        hourPicker.setMinValue(is24HourView ? 0 : 1);
        hourPicker.setMaxValue(is24HourView ? 23 : 12);
        hourPicker.setValue(is24HourView ? hour : (hour % 12 == 0 ? 12 : hour % 12));
        minutePicker.setValue(minute);
        secondPicker.setValue(second);
        amPmButton.setVisibility(is24HourView ? GONE : VISIBLE);
        // getAmPmStrings returns the locale's AM text at index 0 and its PM text at index 1.
        amPmButton.setText(new DateFormatSymbols().getAmPmStrings()[isAm ? 0 : 1]);
    }

    public void setIs24HourView(boolean is24HourView) {
        this.is24HourView = is24HourView;
        updateTime();
    }

    public int getHour() {
        return hour;
    }

    /**
     * The value is stored unchecked and should be a 24-hour value from 0 to 23.
     */
    public void setHour(int hour) {
        this.hour = hour;
        updateTime();
    }

    public int getCurrentHour() {
        return hour;
    }

    public int getCurrentMinute() {
        return minute;
    }

    public int getCurrentSeconds() {
        return second;
    }
}
