/*
 * Handles the three NumberPicker wheels of TimePicker: index 0 sets hour, 1 minute, any other
 * second. Each writes its field, then calls updateTime.
 */
package app.dialog;

import android.widget.NumberPicker;

import eu.ralsaren.pantheonra.view.dialog.TimePicker;

public final class TimePickerValueListener implements NumberPicker.OnValueChangeListener
{
	public final int                    index;
	public final TimePicker picker;

	public TimePickerValueListener(TimePicker picker, int index)
	{
		this.index = index;
		this.picker = picker;
	}

	@Override
	public final void onValueChange(NumberPicker numberPicker, int oldVal, int newVal)
	{
		switch (index)
		{
			case 0:
			{
				picker.hour = newVal;

				// convert the 12-hour picker value to a 24-hour value
				if (!picker.is24HourView)
				{
					// 12 first maps to 0, then PM adds 12, so 12 AM gives 0, 12 PM gives 12 and 3
					// PM gives 15.
					if (picker.hour == 12)
						picker.hour = 0;

					if (!picker.isAm)
						picker.hour += 12;
				}

				picker.updateTime();

				return;
			}
			case 1:
			{
				picker.minute = newVal;
				picker.updateTime();

				return;
			}
			default:
			{
				picker.second = newVal;
				picker.updateTime();
			}
		}
	}
}
