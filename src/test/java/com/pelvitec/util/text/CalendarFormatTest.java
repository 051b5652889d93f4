package com.pelvitec.util.text;

import static org.junit.Assert.assertTrue;

import com.pelvitec.calendar.CalendarEvent;

import org.junit.Test;

public class CalendarFormatTest {

  @Test
  public void meetingReplyKeepsTheRecurrenceRuleAsItIs() {
    CalendarEvent event = new CalendarEvent();
    event.setUid("weekly-1@example.com");
    event.setSubject("Stand-up");
    event.setStartTime(1700000000000L);
    event.setEndTime(1700001800000L);
    event.setRecurrence("FREQ=WEEKLY;BYDAY=MO,WE");
    event.setOrganizerEmail("boss@example.com");

    String body = CalendarFormat.format(event, "example.com", 16);
    assertTrue(body, body.contains("\r\nRRULE:FREQ=WEEKLY;BYDAY=MO,WE\r\n"));
  }
}
