package com.pelvitec.Z7.client.quiettime;

import java.util.Date;

/**
 * Evaluates quiet hours to see if it's quiet now.  Also provides
 * times of the next transition.
 *
 */
public class QuietTimeEvaluator {
    private final QuietTimeSettings settings;
    private QuietTimeCalculator engine;

    public QuietTimeEvaluator(QuietTimeSettings settings) {
        this.settings = settings;
        engine = new QuietTimeCalculator(settings);
    }

    /**
     * If quiet time is disabled this will always return true.
     *
     * @return true if push is active right now (not quiet) based on the current rules
     */
    public boolean isPushActive() {
        return settings.isQuietDisabled() ? true : (engine.isWeekendQuietToday()
                                                    ? false
                                                    : !engine.isInQuietWindow());
    }

    /**
     * Gets the next time quiet time will end.
     *
     * If it's currently quiet and we don't have quiet days (i.e. Sat and Sun)
     * then the next quiet start is the NOW.
     *
     * To do this we use the rules to get the next start without a days filter.
     *
     * If we are currently in a quiet window then we need to reverse which time
     * to find.  If we have weekends pushes on then skip todays start otherwise
     * use it.<br/>
     *
     * To do this we use the rules to get the next start with normal day and time
     * window filters.
     *
     * @return the quiet end date/time
     */
    public Date getNextQuietEnd() {
        // Stays null when quiet time is disabled or when neither branch below applies.
        Date retDate = null;
        if (settings.isQuietDisabled()) {
            // We are disabled so there is no next time.
        } else if (engine.isWeekendQuietToday()) {
            retDate = engine.getNextWeekendQuietEnd();
        } else if (engine.isInQuietWindow()) {
            // The calculator's end is built from the push start minute, so this is the minute
            // quiet ends.
            retDate = engine.getNextQuietEnd();
        }

        return retDate;
    }

    /**
     * Gets the next quiet start while we are currently active.
     *
     * If we are currently quiet there is no quiet start to report.
     *
     * @return date of next quietime start
     */
    public Date getNextQuietStart() {
        // Disabled settings have no quiet periods, so there is no start to report.
        if (settings.isQuietDisabled()) {
            return null;
        }

        Date nextQuietStart = null;

        // If there is an end then there needs to be a start.
        if (engine.isWeekendQuietToday()) {
            // NOTE: We do not use the next quiet start because there
            // we will be using todays rules and today is a weekend.
        } else if (!engine.isInQuietWindow()) {
            // If we are active now then there is a start.
            nextQuietStart = engine.getNextQuietChange();
        }

        return nextQuietStart;
    }

    /**
     * Gets the next transition from Active -&gt; Quiet or Quiet -&gt; Active depending on the
     * current mode of operation.
     *
     * When active this will give you the next quiet start.  When quiet it
     * will give you the next quiet end.
     *
     * @return the date of next transition from Active to Quiet or Quiet to Active.
     */
    public Date getNextTransition() {
        // Each branch may return null, so callers must handle a missing transition.
        return isPushActive() ? getNextQuietStart() : getNextQuietEnd();
    }

}
