/*
 * Holds a label, start and end hour and minute, and a day and month, with no behavior.
 */
package com.pelvitec.util.text;

class CalendarFields {

    String label;
    
    int startHour;
    int startMinute;
    int endHour;
    int endMinute;
    
    int day;
    int month;
}
