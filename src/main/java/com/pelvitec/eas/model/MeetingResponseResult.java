/*
 * Holds the outcome of one meeting reply as status, requestId and calendarId properties, and its
 * toString wraps the inherited dump in start and end banner lines.
 */
package com.pelvitec.eas.model;

public class MeetingResponseResult extends PropertyItem {

	public void setStatus(Integer status) {
		setProperty("status", status);
	}

	public void setRequestId(String requestId) {
		setProperty("requestId", requestId);
	}

	public void setCalendarId(String calendarId) {
		setProperty("calendarId", calendarId);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("=========START Response to MeetingResponse request =======\n");
		// The inherited text goes between the two banners; each banner ends with its own newline.
		builder.append(super.toString());
		builder.append("=========END Response to MeetingResponse request   =======\n");
		return builder.toString();
	}

	public Integer getStatus() {
		return getIntegerProperty("status");
	}

	public String getRequestId() {
		return getStringProperty("requestId");
	}

}
