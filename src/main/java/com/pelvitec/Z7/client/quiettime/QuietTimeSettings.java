package com.pelvitec.Z7.client.quiettime;

/**
 * Interface that defines what is needed from a consumer of
 * this quiet time API.  This interface gives you what you
 * need of quiet times to select the times and days for
 * quiet.
 *
 */
public interface QuietTimeSettings {
    /**
     * Gets the start of pushing during the week days.
     * @return the minute of the day to start the quiet time at night
     */
    long getPushStart();

    /**
     * Gets the stop of pushing during the week days.
     * @return the minute of the day to stop the quiet time at night
     */
    long getPushStop();

    /**
     * Gets if the times wrap across 00:00 hours.
     * @return true if they wrap, false if they don't
     */
    boolean isWrappingOvernight();

    /**
     * If the quiet time settings are disabled (always push)
     * @return true quiet time is disabled, false if it's not
     */
    boolean isQuietDisabled();

    /**
     * <p>Identifies if the settings say that weekend
     * quiet time is disabled or enabled.</p>
     *
     * <p>If weekends are pushes then quiet time is disabled.</p>
     *
     * @return true if weekend time is enabled, false if not
     */
    boolean isWeekendQuietEnabled();

    /**
     * Identifies if night time quiet is enabled based on the
     * quiet settings.
     *
     * @return true is quiet is enabled, false if not
     */
    boolean isNightQuietActive();

    /**
     * Gets if the specified day is in the weekend.  This is based on the
     * days selected in the settings.
     *
     * @param day CALENDAR day starting with 1-7 for sunday-Saturday.
     * @return true if the day is a weekend, false if not.
     */
    boolean isDayQuiet(int day);
}
