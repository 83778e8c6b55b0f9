/*
 * Dialog fragment around the platform time picker that converts a 12-hour hour with an am/pm flag
 * into an hour of day for the picker, and hands back the picked time with seconds fixed at 0.
 */
package mic.app.gastosdecompras.dialogs.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A time picker on android.app.TimePickerDialog. It opens at hour (12-hour clock) with amPm
 * (0 = am, 1 = pm) and hands back the hour of day (0-23), the minute and second 0.
 */
public class TimePickerDialog extends DialogFragment {

    private OnTimeSetListener callback;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hour, int minute, boolean is24HourMode, int amPm) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.callback = callback;
        // Hour of day from hour and amPm: 3 with amPm 1 gives 3 % 12 + 12 = 15, and 12 with amPm 0
        // gives 0, which is midnight.
        dialog.hourOfDay = hour % 12 + amPm * 12;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The picker gives no seconds, so 0 is passed as the second.
        return new android.app.TimePickerDialog(getActivity(),
                (view, h, m) -> callback.onTimeSet(this, h, m, 0), hourOfDay, minute, is24HourMode);
    }

    public interface OnTimeSetListener {
        void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second);
    }
}
