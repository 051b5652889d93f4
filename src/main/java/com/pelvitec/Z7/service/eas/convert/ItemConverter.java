/*
 * Converts single exceptions of a recurring event, reusing EventConverter's base-field methods and
 * carrying the exception's original start time in the entry's due date.
 */
package com.pelvitec.Z7.service.eas.convert;

import com.pelvitec.calendar.CalendarException;
import com.pelvitec.sync2.CalendarEntry;

import java.util.Date;

public class ItemConverter {
    
  public static void convertToRemote(CalendarException ex, CalendarEntry remoteItem) { 
    EventConverter.copyBaseFields(ex, remoteItem);
    Long value = ex.getExceptionStartTime();
    if (value != null) {
      remoteItem.setDueDate(new Date(value));
    }
    // Missing start or end times fall back to the parent event's; those must then be set, since a
    // null Long would throw on unboxing.
    if (remoteItem.getStartTime() == null) {
      remoteItem.setStartTime(new Date(ex.getEvent().getStartTime()));
    }
    if (remoteItem.getEndTime() == null) {
      remoteItem.setEndTime(new Date(ex.getEvent().getEndTime()));
    }
  } 

  public static void convertFromRemote(CalendarEntry remoteItem, CalendarException ex) {
    EventConverter.fillBaseFields(remoteItem, ex);
    Date dateValue = remoteItem.getDueDate();
    if (dateValue != null) {
        ex.setExceptionStartTime(dateValue.getTime());
    }
  }
}
