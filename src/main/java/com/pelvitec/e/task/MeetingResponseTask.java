/*
 * Sends a meeting response through the given ExchangeService and passes itself as the callback, so
 * that cancelling the task can abort the request. The result then goes to the listener along with
 * the original response and request id. IO errors become code 10, and the task itself returns
 * null.
 */
package com.pelvitec.e.task;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.MeetingResponse;
import com.pelvitec.eas.model.MeetingResponseResult;
import com.pelvitec.e.client.ExchangeService;
import com.pelvitec.e.client.listener.MeetingResponseListener;

import java.io.IOException;

public class MeetingResponseTask extends ServiceTask {
	
	private ExchangeService exchangeService;
	private MeetingResponseListener listener;
	
	private String requestId;

	private MeetingResponse response;
	
	
	public MeetingResponseTask(ExchangeService exchangeService, MeetingResponseListener listener,
			String requestId, MeetingResponse response) {
		this.exchangeService = exchangeService;
		this.listener = listener;
		this.requestId = requestId;
		this.response = response;
	}

	@Override
	public Object execute() throws EasException {
        try {
		    MeetingResponseResult result = exchangeService.respondToMeeting(response,this);
		
		    // The listener runs on the task's thread, and only after a reply has been parsed
		    // without error.
		    this.listener.onMeetingResponse(result, response, requestId);
        }
        catch(IOException e)
        {
            throw new EasException(10, "Failed to parse MeetingResponse response", e);
        }
		return null;
	}

}
