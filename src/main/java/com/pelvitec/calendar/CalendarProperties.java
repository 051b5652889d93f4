/*
 * Shared calendar fields for events, exceptions and meeting requests, each a typed wrapper over
 * the inherited property store under a capitalised key. Times are Long values, flags and statuses
 * are Integer values, and text fields are Strings. The only state is what the property store
 * holds, and the id passed in goes straight to PropertyItem.
 */
package com.pelvitec.calendar;

import com.pelvitec.eas.model.PropertyItem;

public class CalendarProperties extends PropertyItem
{
	public CalendarProperties(String id)
	{
		super(id);
	}

	/**
	 * Nothing here checks ranges or nulls; each argument is passed on to setProperty as is.
	 */
	public void setAllDayEvent(Integer allDay)
	{
        setProperty("AllDayEvent", allDay);
	}
	
	public void setDescription(String description)
	{
        setProperty("Description", description);
	}

	public void setEndTime(Long endTime)
	{
        setProperty("EndTime", endTime);
	}

	public void setEventStatus(Integer eventStatus)
	{
        setProperty("EventStatus", eventStatus);
	}

	public void setLocation(String location)
	{
        setProperty("Location", location);
	}

	public void setMeetingStatus(Integer meetingStatus)
	{
        setProperty("MeetingStatus", meetingStatus);
	}

	public void setRecurrence(String recurrence)
	{
        setProperty("Recurrence", recurrence);
	}

	/**
	 * setSensitivity and setSensitivityLevel write the same "Sensitivity" key, so either one
	 * overwrites the other.
	 */
	public void setSensitivity(Integer sensitivity)
	{
        setProperty("Sensitivity", sensitivity);
	}

	public void setStartTime(Long startTime)
	{
        setProperty("StartTime", startTime);
	}

	public void setSubject(String subject)
	{
        setProperty("Subject", subject);
	}

	public void setBusyStatus(Integer busyStatus)
	{
        setProperty("BusyStatus", busyStatus);
	}

	public void setDtStamp(Long dtStamp)
	{
        setProperty("DtStamp", dtStamp);
	}

	public void setReminder(Integer minutes)
	{
        setProperty("Reminder", minutes);
	}

    public Integer getMeetingStatus()
	{
		return getIntegerProperty("MeetingStatus");
	}

	public Integer getBusyStatus()
	{
		return getIntegerProperty("BusyStatus");
	}

	public Long getDtStamp()
	{
		return getLongProperty("DtStamp");
	}
	
	/**
	 * Reads the same key as getSensitivity, so both getters return the same stored value.
	 */
	public Integer getSensitivityLevel()
	{
		return getIntegerProperty("Sensitivity");
	}
	
	public Integer getEventStatus()
	{
		return getIntegerProperty("EventStatus");
	}

	public Integer getAllDayEvent()
	{
		return getIntegerProperty("AllDayEvent");
	}

	public Long getStartTime()
	{
		return getLongProperty("StartTime");
	}

	public Long getEndTime()
	{
		return getLongProperty("EndTime");
	}

	public String getLocation()
	{
		return getStringProperty("Location");
	}

	public String getSubject()
	{
		return getStringProperty("Subject");
	}
	
	public Integer getSensitivity()
	{
		return getIntegerProperty("Sensitivity");
	}

	public String getDescription()
	{
		return getStringProperty("Description");
	}

	public String getRecurrence()
	{
		return getStringProperty("Recurrence");
	}

	/**
	 * Subclasses may override this pair; CalendarEvent does so with the same key.
	 */
	public Integer getReminder()
	{
		return getIntegerProperty("Reminder");
	}

	public void setSensitivityLevel(Integer level)
	{
        setProperty("Sensitivity", level);
	}

}
