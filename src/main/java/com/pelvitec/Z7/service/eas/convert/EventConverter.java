/*
 * Converts whole calendar events between the local CalendarEvent model and the sync-layer
 * CalendarEntry, in both directions. Outgoing, convertItem copies the shared scalar fields with
 * copyBaseFields, then the uid, timezone, organizer with attendees, and exceptions; incoming,
 * convertIncoming mirrors this with fillBaseFields and also derives a meeting status. Several
 * CalendarEntry fields carry unrelated data, so the two base-field methods must stay in step: the
 * private flag holds all-day, uid holds subject, sequence holds the reminder, and the done and
 * all-day flags mark that a recurrence or a reminder is present. Exceptions go through
 * ItemConverter, which calls back into the same base-field methods.
 */
package com.pelvitec.Z7.service.eas.convert;

import com.pelvitec.Z7.service.persistence.CalendarSyncDataStore;
import com.pelvitec.calendar.Attendee;
import com.pelvitec.calendar.CalendarEvent;
import com.pelvitec.calendar.CalendarException;
import com.pelvitec.calendar.CalendarProperties;
import com.pelvitec.calendar.Relationship;
import com.pelvitec.collection.Matrix;
import com.pelvitec.sync2.CalendarEntry;
import com.pelvitec.sync2.SyncRangeInfo;

import java.util.Date;
import java.util.TimeZone;

public class EventConverter {

  public static void convertItem(CalendarEvent calItem, CalendarEntry remoteItem) {
    copyBaseFields(calItem, remoteItem);
    String uid = calItem.getUid();
    if (uid != null) {
      // The uid travels as bytes in the payload using the platform default charset, and
      // convertIncoming decodes it with new String(byte[]) the same way.
      remoteItem.setPayload(uid.getBytes());
    }
    TimeZone timeZone = calItem.getTimezone();
    if (timeZone != null) {
      // The timezone travels in the access field; convertIncoming reads it back through
      // Matrix.toTimeZone.
      remoteItem.setAccess(CalendarSyncDataStore.toRecurrenceTimezone(timeZone));
    }
    copyOrganizerAndAttendees(calItem, remoteItem);
    copyExceptions(calItem, remoteItem);
  }

  /**
   * Takes CalendarProperties so events and their exceptions share it. Most null values are
   * skipped, but description, location and subject are written even when null, overwriting
   * whatever the entry held.
   */
  public static void copyBaseFields(CalendarProperties props, CalendarEntry remoteItem) {
    Integer value = props.getAllDayEvent(); // Private
    if (value != null) {
      // Only the value 1 gives true; fillBaseFields writes back 1 or 0.
      remoteItem.setPrivate(value.equals(1));
    }
    value = props.getBusyStatus();
    if (value != null) {
      remoteItem.setStatus(value);
    }
    Long timeValue = props.getDtStamp();
    if (timeValue != null) {
      remoteItem.setCreated(new Date(timeValue));
    }
    remoteItem.setText(props.getDescription()); // Text
    timeValue = props.getEndTime();
    if (timeValue != null) {
      remoteItem.setEndTime(new Date(timeValue));
    }
    remoteItem.setLocation(props.getLocation()); // Location
    String valueString = props.getRecurrence(); // Recurrence
    if (valueString != null) {
      remoteItem.setRecurrence(CalendarSyncDataStore.parseRRule(valueString));
      // The done flag records that a recurrence was set; fillBaseFields converts the recurrence
      // back only when it is on.
      remoteItem.setDone(true);
    }
    value = props.getReminder();
    if (value != null) {
      remoteItem.setSequence(value);
      remoteItem.setAllDay(true); // Use All Day Flag to note reminder set
    }
    timeValue = props.getStartTime();
    if (timeValue != null) {
      remoteItem.setStartTime(new Date(timeValue));
    }
    remoteItem.setUid(props.getSubject());// Subject
    value = props.getSensitivityLevel();
    // A null sensitivity gives priority 1; otherwise fromRemoteStatus maps 2 to 1, 3 to 2 and
    // anything else, such as 0 or 1, to 3.
    remoteItem.setPriority(value != null ? fromRemoteStatus(value) : 1);

  }

  /**
   * emailAddress is compared case-insensitively with the organizer's address, which is kept in its
   * type field.
   */
  public static void convertIncoming(CalendarEntry remoteItem, CalendarEvent calItem, String emailAddress) {
    fillBaseFields(remoteItem, calItem);

    byte[] uid = remoteItem.getPayload();
    if (uid != null) {
      calItem.setUid(new String(uid));
    }
    Matrix timeZoneMatrix = remoteItem.getAccess();
    if (timeZoneMatrix != null) {
        calItem.setTimezone(timeZoneMatrix.toTimeZone());
    }
    calItem.setDuration(Integer.valueOf(remoteItem.getDurationMinutes()));
    // A status already set by fillBaseFields from the category is kept; otherwise it becomes 1
    // when the account organizes and there are attendees, 0 when it organizes with none or there
    // is no organizer, and 3 when someone else organizes.
    if (calItem.getMeetingStatus() == null) {
        SyncRangeInfo remoteOrganizer = remoteItem.getOrganizer();
        if (remoteOrganizer != null) {
            String type = remoteOrganizer.getType();
            if (type != null && type.equalsIgnoreCase(emailAddress)) {
              calItem.setMeetingStatus(Integer.valueOf(remoteItem.getAttendeeCount() > 0 ? 1 : 0));
            } else {
              calItem.setMeetingStatus(Integer.valueOf(3));
            }
        } else {
          calItem.setMeetingStatus(Integer.valueOf(0));
        }
    }

    // Attendees
    copyAttendees(remoteItem, calItem);

    // Exceptions
    if (remoteItem.getChildList() != null) {
      // Each child entry becomes a new exception on the event, filled by
      // ItemConverter.convertFromRemote.
      copyChildItems(remoteItem, calItem);
    }

    if (remoteItem.getExDateList() != null) {
      // Each non-null exclusion date becomes a deleted exception at that start time, the inverse
      // of copyExceptions sending deleted exceptions as exclusion dates rather than children.
      for (Date date : remoteItem.getExDateList()) {
		if (date != null) {
          CalendarException ex = calItem.addException();
          ex.setExceptionStartTime(date.getTime());
          ex.setDeleted(1);
        }
      }
    }
  }

  /**
   * Unlike copyBaseFields, null remote values leave the local property alone, except the subject,
   * which is always overwritten, and all-day, which is always set to 1 or 0.
   */
  public static void fillBaseFields(CalendarEntry remoteItem, CalendarProperties props) {
    props.setAllDayEvent(remoteItem.isPrivate() ? 1 : 0); // Private
    Integer value = remoteItem.getStatus(); // BusyStatus
    if (value != null) {
      props.setBusyStatus(value);
    }
    Date dateValue = remoteItem.getCreated(); // DtStamp
    if (dateValue != null) {
      props.setDtStamp(dateValue.getTime());
    }
    String description = remoteItem.getText(); // Description
    if (description != null) {
      props.setDescription(description);
    }
    dateValue = remoteItem.getEndTime(); // EndTime
    if (dateValue != null) {
      props.setEndTime(dateValue.getTime());
    }
    String location = remoteItem.getLocation();// Location
    if (location != null) {
      props.setLocation(location);
    }
    if (remoteItem.isDone()) {
      props.setRecurrence(CalendarSyncDataStore.toRecurrenceRuleString(remoteItem.getRecurrence()));
    }
    if (remoteItem.isAllDay()) {
      props.setReminder(remoteItem.getSequence());
    }
    dateValue = remoteItem.getStartTime(); // StartTime
    if (dateValue != null) {
      props.setStartTime(dateValue.getTime());
    }
    String uid = remoteItem.getUid();
    props.setSubject(uid);
    value = remoteItem.getPriority(); // SensitivityLevel
    if (value != null) {
      props.setSensitivityLevel(toRemoteStatus(value));
    }
    // This category-derived meeting status wins over the one convertIncoming would derive, since
    // that runs only when none is set.
    value = remoteItem.getCategory();
    if (value != null) {
      props.setMeetingStatus(mapPriority(value));
    }
  }

  /**
   * 0 and 1 pass through, 2 becomes 5, any other value falls back to 0. The argument must not be
   * null, as switching on an Integer unboxes it; the only caller checks this first.
   */
  private static Integer mapPriority(Integer value) {
    Integer priority;
    switch (value) {
    case 0:
      priority = Integer.valueOf(0);
      break;
    case 1:
      priority = Integer.valueOf(1);
      break;
    case 2:
      priority = Integer.valueOf(5);
      break;
    default:
      priority = Integer.valueOf(0);
      break;
    }
    return priority;
  }

  private static void copyChildItems(CalendarEntry remoteItem, CalendarEvent calItem) {
    for (CalendarEntry exceptionItem : remoteItem.getChildList()) {
      ItemConverter.convertFromRemote(exceptionItem, calItem.addException());
    }
  }

  /**
   * Every remote attendee gets the attendee relationship, whatever offset it carried; the
   * organizer is kept only as name and email on the event, read from its name and type fields.
   */
  private static void copyAttendees(CalendarEntry remoteItem, CalendarEvent calItem) {
    for (int i = 0; i < remoteItem.getAttendeeCount(); i++) {
      SyncRangeInfo attd = remoteItem.getAttendee(i);
      Attendee attendee = new Attendee();
      AttendeeConverter.convertContactToAttendee(attd, attendee);
      attendee.setRelationship(Relationship.RELATIONSHIP_ATTENDEE);
      calItem.addAttendee(attendee);
    }
    SyncRangeInfo remoteOrganizer = remoteItem.getOrganizer();
    if (remoteOrganizer != null) {
      calItem.setOrganizerName(remoteOrganizer.getName());
      calItem.setOrganizerEmail(remoteOrganizer.getType());
    }
  }
  
  /**
   * Used by fillBaseFields on incoming priority: 1 becomes sensitivity 2, 2 becomes 3, anything
   * else 0. Through fromRemoteStatus and back, levels 2 and 3 survive (2→1→2, 3→2→3), while 0 and
   * 1 both go out as 3 and return as 0. A null argument would throw on unboxing; callers check
   * first.
   */
  public static Integer toRemoteStatus(Integer sensitivityLevel) {
	  switch(sensitivityLevel) {
	  case(1): return 2;
	  case(2): return 3;
	  }
	  return 0;
  }
  
  /**
   * Used by copyBaseFields on outgoing sensitivity: 2 becomes priority 1, 3 becomes 2, and any
   * other value 3.
   */
  public static Integer fromRemoteStatus(Integer sensitivityLevel) {
	  switch(sensitivityLevel) {
	  case(2): return 1;
	  case(3): return 2;
	  }
	  return 3;
  }

  /**
   * The organizer record, when the event has a name or email for one, is added before the
   * converted attendees.
   */
  public static void copyOrganizerAndAttendees(CalendarEvent calItem, CalendarEntry remoteItem) {
    // Attendees
    addOrganizer(remoteItem, calItem.getOrganizerName(), calItem.getOrganizerEmail());

    // An attendee with the organizer relationship is converted too and also gets offset 0.
    for (Attendee at : calItem.getAttendees()) {
        SyncRangeInfo range = new SyncRangeInfo();
        AttendeeConverter.convertAttendeeToContact(at, range);
        remoteItem.addAttendee(range);
    }
  }

  /**
   * Each exception is converted first so its original start time is available as the entry's due
   * date; one with deleted equal to 1 contributes only that date to the exclusion list, and every
   * other exception becomes a child entry.
   */
  public static void copyExceptions(CalendarEvent calItem, CalendarEntry remoteItem) {
    for (CalendarException ex : calItem.getExceptions()) {
      CalendarEntry ce = new CalendarEntry();
      ItemConverter.convertToRemote(ex, ce);
      Integer deleted = ex.getDeleted();
      if (deleted != null && deleted == 1) {
        remoteItem.addExDate(ce.getDueDate());
      } else {
        remoteItem.addChild(ce);
      }
    }
  }
  
  private static void addOrganizer(CalendarEntry remoteItem, String name, String address) {
    // Nothing is added when both name and address are null. The record is both the organizer and
    // an attendee, with offset 0 marking the organizer role as AttendeeConverter does.
    if (name != null || address != null) {
      SyncRangeInfo org = new SyncRangeInfo();
      if (name != null) {
        org.setName(name);
      }
      if (address != null) {
        org.setType(address);
      }
      org.setOffset(Integer.valueOf(0));
      remoteItem.setOrganizer(org);
      remoteItem.addAttendee(org);
    }
  }
}
