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
     * Gets the next time quiet time will start.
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
     * @return the quiet start date/time
     */
    public Date getNextQuietStart() {
        // Stays null when quiet time is disabled or when neither branch below applies.
        Date retDate = null;
        if (settings.isQuietDisabled()) {
            // We are disabled so there is no next time.
        } else if (engine.isWeekendQuietToday()) {
            retDate = engine.getNextQuietStart();
        } else if (engine.isInQuietWindow()) {
            // The calculator's end is built from the push start minute, so this is the minute
            // quiet ends.
            retDate = engine.getNextQuietEnd();
        }

        return retDate;
    }

    /**
     * Gets the next quiet end that is BEFORE the next quiet start.
     *
     * If there is no start then there can be no end before it.
     *
     * If we are currently active there is no quiet end before the next
     * quiet start.
     *
     * @return date of next quietime end
     */
    public Date getNextQuietEnd() {
        // Disabled settings have no quiet periods, so there is no end to report.
        if (settings.isQuietDisabled()) {
            return null;
        }

        Date nextQuietEnd = null;

        // If there is an end then there needs to be a start.
        if (engine.isWeekendQuietToday()) {
            // NOTE: We do not use the next quiet start because there
            // we will be using todays rules and today is a weekend.
        } else if (!engine.isInQuietWindow()) {
            // If we are in quiet now then there is an end.
            nextQuietEnd = engine.getNextQuietChange();
        }

        return nextQuietEnd;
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
        return isPushActive() ? getNextQuietEnd() : getNextQuietStart();
    }

}
