/*
 * Handles the server's answer to a meeting response sent for a request identified by a uid. The
 * status is always logged first. Status 1 may update the key mapping, statuses 2 to 4 are logged
 * as errors, and any other or null status does nothing further. Whatever the status, the uid is
 * then removed from the stored meeting requests.
 */
package com.pelvitec.Z7.service.eassync;

import com.pelvitec.Z7.service.eas.keys.KeyMapper;
import com.pelvitec.Z7.service.eas.store.EventStore;
import com.pelvitec.eas.model.MeetingResponse;
import com.pelvitec.eas.model.MeetingResponseResult;
import com.pelvitec.eas.model.MeetingUserResponse;
import com.pelvitec.e.client.listener.MeetingResponseListener;
import com.pelvitec.eas.log.LoggerRegistry;

public class EasMeetingResponseHandler implements MeetingResponseListener {

    /**
     * This key map is shared with the move items handler.
     */
    private KeyMapper meetingRequests;
    
    /**
     * The pending meeting requests, keyed by uid.
     */
    private EventStore requestMap;

    public EasMeetingResponseHandler(KeyMapper meetingRequests, EventStore requestMap) {
        this.meetingRequests = meetingRequests;
        this.requestMap = requestMap;
    }

    @Override
    public void onMeetingResponse(MeetingResponseResult result, MeetingResponse request, String uid) {
        Integer status = result.getStatus();
        logMeetingStatus(status, uid);
        
        // A null status skips the switch, which also keeps the Integer from being unboxed.
        if (status != null) {
            switch (status) {
                case 1:
                    String clientUid = result.getRequestId();
                    // A declined meeting creates no calendar item, so no key mapping is added for
                    // it; other responses replace the "T"-prefixed client key with the server item id.
                    if (request.getUserResponse() != MeetingUserResponse.DECLINED) {
                        meetingRequests.updateByServerKey("T" + clientUid, result.getStringProperty("calendarId"), uid);
                    }
                    break;
                    
                case 2:
                case 3:
                case 4:
                    // Only logged here. The stored request is removed by the common step at the
                    // end.
                    LoggerRegistry.getDefaultLogger().error("Z7EasMeetingResponseHandler", "Unrecoverable error -> deleting mapped meeting request");
                break;
            }
        }
        
        // Runs for every status, including null and success.
        requestMap.remove(uid);
    }

    private static void logMeetingStatus(Integer status, String uid) {

        StringBuilder sb = new StringBuilder("Received server status ");
        sb.append(status == null ? "NULL" : status.toString())
          .append(" for meeting response to request (UID: ").append(uid).append(")");

        LoggerRegistry.getDefaultLogger().info("Z7EasMeetingResponseHandler", sb.toString());
    }

}
