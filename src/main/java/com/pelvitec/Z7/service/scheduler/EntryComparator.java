/*
 * Orders ClientScheduler queue entries by ascending due time, so after sorting the earliest due
 * entry sits at index 0, which the scheduler posts next.
 */
package com.pelvitec.Z7.service.scheduler;

import java.util.Comparator;

/**
 * Orders scheduled callbacks by due time, earliest first.
 */
class EntryComparator implements Comparator {
    
    /** The scheduler. */
    final ClientScheduler scheduler;
    
    EntryComparator(final ClientScheduler scheduler) {
        this.scheduler = scheduler;
    }
    
    @Override
    public int compare(final Object o1, final Object o2) {
        return compareEntries((ScheduledCallback) o1, (ScheduledCallback) o2);
    }
    
    /**
     * Comparing explicitly avoids casting a long difference to int, which could overflow; equal
     * times give 0, and the stable Collections.sort keeps them in insertion order.
     */
    public int compareEntries(final ScheduledCallback oe1, final ScheduledCallback oe2) {
        if (oe1.getDueTime() < oe2.getDueTime()) {
            return -1;
        } else if (oe1.getDueTime() > oe2.getDueTime()) {
            return 1;
        } else {
            return 0;
        }
    }
}
