/*
 * Bundles one meeting reply: the user's choice as a MeetingUserResponse, plus collectionId and
 * requestId strings, all under matching lowercase keys.
 */
package com.pelvitec.eas.model;

public class MeetingResponse extends PropertyItem {

	public MeetingUserResponse getUserResponse() {
		// Casts the stored value, so anything but a MeetingUserResponse under userResponse throws
		// ClassCastException.
		return (MeetingUserResponse)getProperty("userResponse");
	}

	public String getCollectionId() {
		return getStringProperty("collectionId");
	}

	public String getRequestId() {
		return getStringProperty("requestId");
	}

	public void setCollectionId(String collectionId) {
		setProperty("collectionId", collectionId);
	}

	public void setRequestId(String requestId) {
		setProperty("requestId", requestId);
	}

	public void setUserResponse(MeetingUserResponse userResponse) {
		setProperty("userResponse", userResponse);
	}


}
