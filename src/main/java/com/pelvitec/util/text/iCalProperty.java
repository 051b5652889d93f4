package com.pelvitec.util.text;

/**
 * iCalendar names shared by the calendar formatter.
 */
class iCalProperty {

    /** Weekday names of RRULE BYDAY, Sunday first. */
    static final String[] DAY_NAMES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
}
