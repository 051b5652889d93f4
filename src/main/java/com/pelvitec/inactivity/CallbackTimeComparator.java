/*
 * Orders inactivity callbacks by ascending trigger time, so the handler's sorted pending list has
 * its earliest callback first and unset zero times ahead of all others.
 */
package com.pelvitec.inactivity;

import java.util.Comparator;

final class CallbackTimeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareTriggers((InactivityCallback) o1, (InactivityCallback) o2);
    }
    
    public int compareTriggers(InactivityCallback i1, InactivityCallback i2) {
        final long time1, time2;
        
        time1 = i1.getTriggerTime();
        time2 = i2.getTriggerTime();
        return time1 > time2 ? 1 : time1 < time2 ? -1 : 0;
    }
}
