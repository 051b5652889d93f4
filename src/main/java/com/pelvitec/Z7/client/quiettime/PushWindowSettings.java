package com.pelvitec.Z7.client.quiettime;

import com.pelvitec.Z7.common.preference.BooleanSetting;
import com.pelvitec.Z7.common.preference.LongSetting;
import com.pelvitec.Z7.common.preference.Setting;
import com.pelvitec.Z7.common.preference.SettingResolver;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * A adapter that takes from preferences and sees if it's quiet time.
 */
public class PushWindowSettings implements QuietTimeSettings {

    // Note that calandar days start at 1 so we just set this to false.
    // 0 - SUNDAY
    // 6 - SATURDAY
    private static final Setting[] DAY_PREFS = new BooleanSetting[] {
        new BooleanSetting("checkbox_weekend_sun", 0),
        new BooleanSetting("checkbox_weekend_mon", 0),
        new BooleanSetting("checkbox_weekend_tue", 0),
        new BooleanSetting("checkbox_weekend_wed", 0),
        new BooleanSetting("checkbox_weekend_thu", 0),
        new BooleanSetting("checkbox_weekend_fri", 0),
        new BooleanSetting("checkbox_weekend_sat", 0)
    };

    private Setting weekendPref = new BooleanSetting("checkbox_quiet_time_weekends", 0);
    private Setting nightPref = new BooleanSetting("checkbox_quiet_time_nights", 0);

    private Setting weekdayStartPref = new LongSetting("long_quiet_time_weekdays_push_start", 0);
    private Setting weekdayStopPref = new LongSetting("long_quiet_time_weekdays_push_stop", 0);

    private ArrayList listeners = new ArrayList();
    /**
     * Index 0 is Sunday, matching DAY_PREFS order.
     */
    private boolean[] dayFlags = new boolean[7];

    private boolean pushOnWeekends;
    private boolean pushDuringNights;
    private long pushStart;
    private long pushStop;

    private final SettingResolver prefs;

    /**
     * Creates the settings based on the application preferences
     *
     * @param prefs the resolver for the application preferences
     */
    public PushWindowSettings(SettingResolver prefs) {
        this.prefs = prefs;
        reloadSettings();
    }

    /**
     * Get the start hour if they are wrapping.  If they are not wrapping
     * then this value should be less then the {@link #getPushStop()}.
     *
     * @return minute of the day to start pushing again
     */
    @Override
    public long getPushStart() {
        return pushStart;
    }

    /**
     * Get the stop hour if they are wrapping.  If they are not wrapping
     * then this value should be greater then the {@link #getPushStart()}.
     *
     * @return the minute of the day to stop pushing at
     */
    @Override
    public long getPushStop() {
        return pushStop;
    }

    /**
     * If the start and stops wraps overnight then this value
     * will be true.
     *
     * @return true if this wraps overnight
     */
    @Override
    public boolean isWrappingOvernight() {
        return pushStart > pushStop;
    }

    /**
     * Returns true if there is no quiet time active.
     * @return true if there is no quiet time, in this case
     * pushes all the time
     */
    @Override
    public boolean isQuietDisabled() {
        // Quiet time is off only when both weekend and night push are on.
        return pushOnWeekends && pushDuringNights;
    }

    /**
     * Identifies if the settings say that weekend
     * quiet time is disabled or enabled.
     *
     * If weekends are pushes then quiet time is disabled.
     *
     * @return true if weekend time is enabled, false if not
     */
    @Override
    public boolean isWeekendQuietEnabled() {
        return !pushOnWeekends;
    }

    /**
     * Identifies if night time quiet is enabled based on the
     * quiet settings.
     *
     * @return true is quiet is enabled, false if not
     */
    @Override
    public boolean isNightQuietActive() {
        // Equal start and stop give an empty window, so the night rule counts as off.
        return ((!pushDuringNights) && (pushStart != pushStop));
    }

    /**
     * Gets if the specified day is selected in preferences.
     *
     * @param day CALENDAR day starting with 1-7 for sunday-Satuday.
     * @return tru if the day is selected, false if it isn't
     */
    @Override
    public boolean isDayQuiet(int day) {
        // Calendar days 1..7 map to indices 0..6 here.
        return dayFlags[normalizeDayIndex(day)];
    }

    /**
     * Adds a listener for when the values become invalid
     *
     * @param listener the listener to add to the invalidation notification list
     */
    public void addListener(QuietTimeListener listener){
        listeners.add(listener);
    }

    /**
     * Reloads the settings and notifies the listeners if it changed anything that would matter
     */
    public void reloadSettings() {
        // Old values are captured before reloading so the change check can compare them.
        boolean allowedWeekend = pushOnWeekends;
        boolean allowNightChange = pushDuringNights;
        // Note: Preferences store the quiet flags but here we keep
        //       the positive push flags.
        pushOnWeekends = !((Boolean)prefs.resolve(weekendPref, false)).booleanValue();
        pushDuringNights = !((Boolean)prefs.resolve(nightPref, false)).booleanValue();

        long oldStart = pushStart;
        long oldStop = pushStop;
        pushStart = ((Long)prefs.resolve(weekdayStartPref, 0L)).longValue();
        pushStop = ((Long)prefs.resolve(weekdayStopPref, 0L)).longValue();

        // The weekend flag is compared later because the no-day default below can change it again.
        boolean changed = (allowNightChange != pushDuringNights)
            || (oldStart != pushStart)
            || (oldStop != pushStop);

        boolean daysSet = false;
        for (int i = 0; i < DAY_PREFS.length; i++) {
            Boolean value = (Boolean)prefs.resolve(DAY_PREFS[i], false);
            // Any day flag differing from its last value counts as a change that listeners must
            // hear about.
            if (value.booleanValue() != dayFlags[i]) {
                changed = true;
            }
            // Set the day with the value.
            dayFlags[i] = value.booleanValue();
            daysSet |= dayFlags[i];
        }

        // default to no day set is push all weekends.
        if (!daysSet) {
            pushOnWeekends = true;
        }

        // Listeners run only after all fields are updated, so they see a consistent state.
        if (changed | (allowedWeekend != pushOnWeekends)) {
            notifyListeners();
        }
    }


    /**
     * Notify listeners of the change.  Also, if logging allows it log
     * the new settings.
     */
    private void notifyListeners() {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "PushWindowSettingsImpl",
                         "Push during nights: " + pushDuringNights + " and weekends: " +
                         pushOnWeekends);
        }

        // Listeners run on the caller's thread in the order they were added.
        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            QuietTimeListener listener = (QuietTimeListener)iter.next();
            listener.onChanged();
        }
    }

    /**
     * Takes a calendar DAY_OF_WEEK (starting at 1 == SUNDAY)
     * and converts it to 0-6 correctly where SUNDAY = 0;
     *
     * If this is less then 0 or greater then 6 it loops the
     * value to a 0-6 range.
     *
     * @param calendarDayOfWeek day of week starting w/ SUNDAY == 1
     * @return the index for the day flag correctily
     */
    private int normalizeDayIndex(int calendarDayOfWeek) {
        int retDay = calendarDayOfWeek - 1;
        // Values 1..7 give 0..6 unchanged; only values outside that are folded.
        if ((retDay < 0) || (6 < retDay)) {
            // If we are out of range then this loops
            // around so we have a 0-6 day of the week.
            retDay = retDay % 7;
        }
        return retDay;
    }
}
