/*
 * Models a calendar event. The shared calendar fields come from CalendarProperties, and event-only
 * values such as organizer, UID, time zone and duration go into the property store. Attendees,
 * categories and exceptions are kept in separate lists outside that store. Exceptions are created
 * through addException, which links each one back to this event.
 */
package com.pelvitec.calendar;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class CalendarEvent extends CalendarProperties
{
	/**
	 * All three lists keep insertion order and allow duplicates; their getters hand out these
	 * lists themselves, not copies.
	 */
	private List<Attendee> attendees = new LinkedList<Attendee>();
	private List<String> categories = new LinkedList<String>();
	private List<CalendarException> exceptions = new LinkedList<CalendarException>();

	public CalendarEvent(String id)
	{
		super(id);
	}
	
	public CalendarEvent()
	{
		// The no-argument form leaves the server id null.
		this(null);
	}

	public void setTimezone(TimeZone timeZone)
	{
        setProperty("Timezone", timeZone);
	}

	public void setOrganizerEmail(String organizer)
	{
        setProperty("OrganizerEmail", organizer);
	}
	
	public void setOrganizerName(String organizer)
	{
        setProperty("OrganizerName", organizer);
	}

	/**
	 * Uses the same key as the inherited setter, so it behaves the same way.
	 */
	@Override
	public void setReminder(Integer reminderMinutes)
	{
        setProperty("Reminder", reminderMinutes);
	}

	@Override
	public Integer getReminder()
	{
		return getIntegerProperty("Reminder");
	}

	public void setUid(String uid)
	{
        setProperty("UID", uid);
	}

	public void setDuration(Integer duration)
	{
        setProperty("duration", duration);
	}

	public Integer getDuration()
	{
		return getIntegerProperty("duration");
	}

	public void addAttendee(Attendee attendee)
	{
		attendees.add(attendee);
	}
	
	public Iterable<Attendee> getAttendees()
	{
		return attendees;
	}
	
	public boolean hasAttendees()
	{
		return attendees.size() > 0;
	}
	
	public boolean hasExceptions()
	{
		return exceptions.size() > 0;
	}
	
	public CalendarException addException()
	{
		// The new exception takes this event's current server id, so set the id before calling
		// this.
		CalendarException exception = new CalendarException(this);
		exceptions.add(exception);
		return exception;
	}
	
	public Iterable<CalendarException> getExceptions()
	{
		return exceptions;
	}

	public Collection<String> getCategories()
	{
		return categories;
	}
	
	/**
	 * addAll throws NullPointerException on a null set, and categories already present are
	 * appended again.
	 */
	public void addCategories(Set<String> categories)
	{
		this.categories.addAll(categories);
	}

	public TimeZone getTimezone()
	{
		return getTimeZoneProperty("Timezone");
	}
	
	public String getOrganizerEmail()
	{
		return getStringProperty("OrganizerEmail");
	}
	
	public String getOrganizerName()
	{
		return getStringProperty("OrganizerName");
	}
	
	public String getUid()
	{
		return getStringProperty("UID");
	}
	
	@Override
	public String toString()
	{
	    StringBuilder sb = new StringBuilder(super.toString());
	    
	    // A section is written only when its list is non-empty, and categories never appear in the
	    // output.
	    if (attendees.size() > 0)
	    {
	    	sb.append("=== EasCalendarEvent::attendees START ===\n");
	    	for (Attendee attendee : attendees)
	    	{
	    		sb.append(attendee.toString());
	    	}
	    	sb.append("=== EasCalendarEvent::attendees END   ===\n");
	    }
	    
	    if (exceptions.size() > 0)
	    {
	    	sb.append("=== EasCalendarEvent::exceptions START ===\n");
	    	for (CalendarException exception : exceptions)
	    	{
	    		sb.append(exception.toString());
	    	}
	    	sb.append("=== EasCalendarEvent::exceptions END   ===\n");
	    }
	    return sb.toString();
	}
}
