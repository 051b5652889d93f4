package com.pelvitec.Z7.service.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalendarSyncDataStoreTest {

  private static HashSet<String> parts(String rule) {
    return new HashSet<String>(Arrays.asList(rule.split(";")));
  }

  @Test
  public void recurrenceRuleSurvivesTheRoundTrip() {
    String rule = "FREQ=WEEKLY;INTERVAL=2;COUNT=10;BYDAY=MO,WE";
    assertEquals(parts(rule), parts(CalendarSyncDataStore.toRecurrenceRuleString(CalendarSyncDataStore.parseRRule(rule))));

    rule = "FREQ=YEARLY;BYMONTHDAY=14;BYMONTH=2;UNTIL=20300214T100000Z";
    assertEquals(parts(rule), parts(CalendarSyncDataStore.toRecurrenceRuleString(CalendarSyncDataStore.parseRRule(rule))));

    // a monthly rule keeps the week of the month (the last Friday)
    rule = "FREQ=MONTHLY;BYDAY=-1FR";
    assertEquals(parts(rule), parts(CalendarSyncDataStore.toRecurrenceRuleString(CalendarSyncDataStore.parseRRule(rule))));
  }

  @Test
  public void timeZoneKeepsOffsetsAndDaylightRules() {
    TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
    TimeZone back = CalendarSyncDataStore.toRecurrenceTimezone(berlin).toTimeZone();
    long winter = 1768478400000L; // 2026-01-15
    long summer = 1784116800000L; // 2026-07-15
    assertEquals(berlin.getOffset(winter), back.getOffset(winter));
    assertEquals(berlin.getOffset(summer), back.getOffset(summer));
    // the last Sunday of March 2026 (29th): 28th is standard time, 30th daylight time
    assertEquals(berlin.getOffset(1774699200000L), back.getOffset(1774699200000L));
    assertEquals(berlin.getOffset(1774872000000L), back.getOffset(1774872000000L));

    TimeZone tokyo = CalendarSyncDataStore.toRecurrenceTimezone(TimeZone.getTimeZone("Asia/Tokyo")).toTimeZone();
    assertEquals(9 * 3600000, tokyo.getOffset(summer));
    assertFalse(tokyo.useDaylightTime());
  }
}
