/*
 * Stores a server id and an integer status as properties. The tag constructor uses its argument as
 * the ServerId property instead of passing it to the superclass.
 */
package com.pelvitec.eas.model;

public class StatusResponse extends PropertyItem {
	public StatusResponse() { }
	public StatusResponse(String tag) { setServerId(tag); }

	@Override
	public void setServerId(String serverId) {
		setProperty("ServerId", serverId);
	}

	@Override
	public String getServerId() {
		return getStringProperty("ServerId");
	}

	public void setStatus(Integer status) {
		setProperty("Status", status);
	}

	public Integer getStatus() {
		return getIntegerProperty("Status");
	}
}
