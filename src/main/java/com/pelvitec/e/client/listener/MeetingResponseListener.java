/*
 * Receives a meeting response's parsed result, together with the response that was sent and its
 * request id.
 */
package com.pelvitec.e.client.listener;

import com.pelvitec.eas.model.MeetingResponse;
import com.pelvitec.eas.model.MeetingResponseResult;

public interface MeetingResponseListener {

	
	public void onMeetingResponse(MeetingResponseResult result, MeetingResponse response, String requestId);
	
}
