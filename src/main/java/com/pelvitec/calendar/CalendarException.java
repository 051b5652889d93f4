/*
 * Calendar fields tied to a parent CalendarEvent, plus an exception start time and a deleted flag;
 * it reuses the parent's server id.
 */
package com.pelvitec.calendar;

public class CalendarException extends CalendarProperties
{
	private CalendarEvent event;
	
	/**
	 * Package-private, so callers outside the package go through CalendarEvent.addException; a
	 * null event throws NullPointerException here.
	 */
	CalendarException(CalendarEvent event)
	{
		super(event.getServerId());
		this.event = event;
	}
	
	public CalendarEvent getEvent()
	{
		return event;
	}
	
	public void setExceptionStartTime(Long time)
	{
        setProperty("ExceptionStartTime", time);
	}

	public Long getExceptionStartTime()
	{
		return getLongProperty("ExceptionStartTime");
	}

	public void setDeleted(Integer deleted)
	{
        setProperty("Deleted", deleted);
	}

	public Integer getDeleted()
	{
		return getIntegerProperty("Deleted");
	}
}
