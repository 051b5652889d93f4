package com.pelvitec.util.text;

class RecurrencePattern {

    int type;      // 1: weekday of a week in the month, 2: day of the month
    int month;
    int monthDay;  // used when type is 2
    int dayIndex;
    int weekOfMonth; // used when type is 1
    
    RecurrencePattern(int month, int monthDay) {
        this.type = 2;
        this.month = month;
        this.monthDay = monthDay;
    }
    
    RecurrencePattern(int month, int dayIndex, int weekOfMonth) {
        this.type = 1;
        this.month = month;
        this.dayIndex = dayIndex;
        this.weekOfMonth = weekOfMonth;
    }

    public String toString() {
        // dayIndex is 1-based. For example, month 3, weekOfMonth 2, dayIndex 1 gives
        // "FREQ=YEARLY;BYMONTH=3;BYDAY=2" followed by DAY_NAMES[0]. Type 2 with 12 and 25 gives
        // "FREQ=YEARLY;BYMONTH=12;BYMONTHDAY=25".
        return type == 1 ?
                "FREQ=YEARLY;" +
                "BYMONTH=" + month + ";" +
                "BYDAY=" + weekOfMonth +
                iCalProperty.DAY_NAMES[dayIndex-1]
              :
                "FREQ=YEARLY;" +
                "BYMONTH=" + month + ";" +
                "BYMONTHDAY=" + monthDay;
    }
}
