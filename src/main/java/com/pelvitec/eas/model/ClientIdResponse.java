package com.pelvitec.eas.model;

/**
 * Adds a ClientId string property to the inherited server id and status.
 */
public class ClientIdResponse extends StatusResponse{
	public void setClientId(String clientId) {
		setProperty("ClientId", clientId);
	}

	public String getClientId() {
		return getStringProperty("ClientId");
	}

}
