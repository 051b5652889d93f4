package android.preference;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * A {@link Preference} that displays a TimePicker from the system and returns
 * the value as a long representing the minutes.
 * <p>
 * 
 * This preference represents a time of day in minutes. setDefaultValue()
 * will accept a Long or String of the form "HH:mm".
 */
public class TimePickerPreference extends DialogPreference {

    private TimePicker picker = null;

    /**
     * Default time of day in minutes past midnight, used only when nothing has been persisted yet.
     */
    private long minutes;

    public TimePickerPreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        setupPersistence();
    }

    public TimePickerPreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);
        setupPersistence();
    }

    /*
     * Persistent and we want to use the already stored value. Our current value
     * will be stored in a long.
     */
    private void setupPersistence() {
        setPersistent(true);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());

        picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));

        // Both values derive from the persisted long, falling back to the default in minutes.
        int hour = this.getHour();
        int minute = this.getMinute();
        // A negative hour or minute leaves the picker on its own initial time.
        if (hour >= 0 && minute >= 0) {
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute);
        }
        return (picker);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // If the user didn't hit the OK button we do nothing
        // Otherwise we read the current state of the TimePicker and store it
        picker.clearFocus();
        // picker is dereferenced before this null check, so the check cannot prevent a failure on
        // the line above.
        if (positiveResult && picker != null) {
            // Stored as hour*60+minute; 14:30 becomes 870.
            persistLong((picker.getCurrentHour().intValue() * 60)
                    + picker.getCurrentMinute().intValue());
        }
        super.onDialogClosed(positiveResult);
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);

        if (defaultValue instanceof Long) {
            minutes = (Long) defaultValue;
        } else if (defaultValue instanceof String) {
            // The pattern also allows values such as "29:59" or "000:5"; strings that do not match
            // leave minutes unchanged.
            if (((String) defaultValue).matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
                String[] parts = ((String) defaultValue).split(":");
                minutes = (Integer.parseInt(parts[0]) * 60)
                        + Integer.parseInt(parts[1]);
            }
        }
    }

    public int getHour() {
        // 870 gives hour 14 here and minute 30 below.
        return (int) (getPersistedLong(minutes) / 60);
    }

    public int getMinute() {
        return (int) (getPersistedLong(minutes) % 60);
    }
}
