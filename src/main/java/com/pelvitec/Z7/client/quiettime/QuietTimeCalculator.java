package com.pelvitec.Z7.client.quiettime;

import java.util.Calendar;
import java.util.Date;

/**
 * Quiet Hours calculator uses quiet settings from {@link QuietTimeSettings}
 * and figures out the next start and the next end to a quiet frame of time.
 *
 */
class QuietTimeCalculator {
    private final QuietTimeSettings settings;

    /**
     * Creates a quiet time calculator with the provided quiet time settings.
     *
     * @param settings the settings to base the quiet time calculations on
     */
    QuietTimeCalculator(QuietTimeSettings settings) {
        this.settings = settings;
    }

    /**
     * Figures out if today is quiet based on this object rules. If there
     * is no day selected for weekends today is never marked as quiet.
     *
     * @return true if the day is quiet, false if not
     */
    boolean isTodayQuiet() {
        // Uses the device's default time zone and the current instant on every call.
        Calendar current = Calendar.getInstance();
        return settings.isDayQuiet(current.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * If today is a weekend and if weekend support is active
     *
     * @return true if we should be quiet because it's the weekend, false if not
     */
    boolean isWeekendQuietToday() {
        return isTodayQuiet() && settings.isWeekendQuietEnabled();
    }

    /**
     * Is the current time within the time window based on the night quiet time rules.
     *
     * If there are no night time rules then we will never be in a quiet window.
     *
     * @return true if we are in a quiet window, false if not
     */
    boolean isInQuietWindow() {
        boolean retValue = false;
        if (settings.isNightQuietActive()) {
            long start = settings.getPushStart();
            long stop = settings.getPushStop();
            int curMinOfDay = currentMinuteOfDay();
            // We are wrapping some time so we use inverse ranges.
            if (settings.isWrappingOvernight()) {
                // Wrapping means start > stop, so push runs from stop to start and that inner
                // range is the quiet window.
                retValue = isMinuteInRange(curMinOfDay, stop, start);
            } else {
                // Without wrapping, push runs from start to stop and everything outside it is
                // quiet.
                retValue = !isMinuteInRange(curMinOfDay, start, stop);
            }
        }

        return retValue;
    }

    /**
     * @return the end of the current quiet days based on the current settings: the first
     * active day, at the push start minute if night quiet is on, otherwise at midnight.
     */
    Date getNextWeekendQuietEnd() {
        int daysToAdd = daysUntilActiveDay();

        // With no night rule the end falls at minute 0, midnight of the active day.
        long startTime = 0;
        // If we are quiet at night then use the start otherwise it's midnight.
        if (settings.isNightQuietActive()) {
           startTime = settings.getPushStart();
        }

        return toDateAtMinute(daysToAdd, startTime);
    }

    /**
     * @return the next quiet end based on current settings.  Without asking for the quiet start this can be before or after
     * any quiet start value.
     */
    Date getNextQuietEnd() {
        // Today if the start minute is still ahead, otherwise tomorrow at the same minute.
        int daysToAdd = isBeforeQuietEnd() ? 0 : 1;
        return toDateAtMinute(daysToAdd, settings.getPushStart());
    }

    /**
     * Gets the next date/time there where whether or not we are quiet would change.
     * @return the date of the next change or null if the next change is unlimited or there is not
     * going to be a change
     */
    Date getNextQuietChange() {
        Date changeDate = null;

        Date nextWeekend = getWeekendBoundary();
        Date nextNightChange = getNightBoundary();

        if (nextWeekend == null) {
            changeDate = nextNightChange;
        } else if (nextNightChange == null) {
            changeDate = nextWeekend;
        } else if (nextWeekend.before(nextNightChange)) {
            changeDate = nextWeekend;
        } else {
            changeDate = nextNightChange;
        }

        return changeDate;
    }

    private Date getWeekendBoundary() {
        Date ret = null;
        if (settings.isWeekendQuietEnabled()) {
            ret = toDateAtMinute(daysUntilQuietDay(), 0);
        }
        return ret;
    }

    private Date getNightBoundary() {
        Date ret = null;
        if (settings.isNightQuietActive()) {
            ret = toDateAtMinute(isBeforeQuietStart() ? 0 : 1, settings.getPushStop());
        }
        return ret;
    }

    private int currentMinuteOfDay() {
        Calendar now = Calendar.getInstance();
        return (now.get(Calendar.HOUR_OF_DAY) * 60) +
               now.get(Calendar.MINUTE);
    }

    private boolean isMinuteInRange(int minute, long start, long end) {
        // Start is inclusive and end exclusive, e.g. 480..1020 covers 08:00 up to 16:59.
        return (start <= minute) && (minute < end);
    }

    private int daysUntilActiveDay() {
        return countDaysInState(true);
    }

    private int daysUntilQuietDay() {
        return countDaysInState(false);
    }

    private int countDaysInState(boolean state) {
        int days = 0;

        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);
        // Checks at most seven days from today, so the result is 0..7; 7 means every day has the
        // same state.
        for (int i = day; (i < (day + 7)) && (settings.isDayQuiet(i) == state); i++) {
            days++;
        }

        return days;
    }

    private boolean isBeforeQuietEnd() {
        return currentMinuteOfDay() < settings.getPushStart();
    }

    private boolean isBeforeQuietStart() {
        return currentMinuteOfDay() < settings.getPushStop();
    }

    private Date toDateAtMinute(int offsetDays, long minuteOfDay) {
        Calendar now = Calendar.getInstance();
        // A zero offset keeps today, so the result can lie earlier today than now.
        if (offsetDays > 0) {
            now.add(Calendar.DATE, offsetDays);
        }
        // Example: minute 1290 gives hour 21 and minute 30.
        now.set(Calendar.HOUR_OF_DAY, (int) (minuteOfDay / 60));
        now.set(Calendar.MINUTE, (int) (minuteOfDay % 60));
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        return now.getTime();
    }
}
