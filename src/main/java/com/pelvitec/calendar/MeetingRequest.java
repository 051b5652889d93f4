/*
 * Meeting request built on the shared calendar fields with a null server id. It adds a response
 * flag, time zone, UID, organizer and instance type under lowercase keys, which differ in case
 * from CalendarEvent's "UID" and "Timezone".
 */
package com.pelvitec.calendar;

import java.util.TimeZone;

public class MeetingRequest extends CalendarProperties
{
	public MeetingRequest()
	{
		super(null);
	}

	public void setResponseRequested(Integer responseRequested)
	{
        setProperty("responseRequested", responseRequested);
	}

	public void setTimeZone(TimeZone timeZone)
	{
        setProperty("timeZone", timeZone);
	}

	public void setUid(String uid)
	{
        setProperty("uid", uid);
	}

	public void setOrganizer(String email)
	{
        setProperty("organizer", email);
	}

	public void setInstanceType(InstanceType type)
	{
        setProperty("instanceType", type);
	}

	public String getUid()
	{
		return getStringProperty("uid");
	}

	public String getOrganizer()
	{
		return getStringProperty("organizer");
	}

	public TimeZone getTimeZone()
	{
		return getTimeZoneProperty("timeZone");
	}
}
