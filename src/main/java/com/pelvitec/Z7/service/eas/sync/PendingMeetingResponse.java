package com.pelvitec.Z7.service.eas.sync;

/**
 * A meeting request waiting for the user's answer or for the server's: the event uid, the
 * collection and request ids that the MeetingResponse command needs, and the state.
 */
public class PendingMeetingResponse {

    private final String uid;
    private final String collectionId;
    private final String requestId;
    private ResponseState state;

    public PendingMeetingResponse(String uid, String collectionId, String requestId, ResponseState state) {
        this.uid = uid;
        this.collectionId = collectionId;
        this.requestId = requestId;
        this.state = state;
    }

    public String getUid() {
        return uid;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getRequestId() {
        return requestId;
    }

    public ResponseState getState() {
        return state;
    }

    public void setState(ResponseState state) {
        this.state = state;
    }
}
