/*
 * Declares the client operations that tasks call: sending device info, answering a meeting request
 * and moving an item, plus access to the underlying connection. Each operation takes a
 * RequestCallback that receives the request before it runs, so the caller can abort it. The
 * ExchangeClientImpl version of sendDeviceInfo returns null when the server answers with error
 * 400.
 */
package com.pelvitec.e.client;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.http.EasConnectorContext;
import com.pelvitec.eas.model.MeetingResponse;
import com.pelvitec.eas.model.MeetingResponseResult;
import com.pelvitec.eas.model.MessageMove;
import com.pelvitec.eas.model.MessageStatus;
import com.pelvitec.deviceinfo.DeviceInfoContainer;
import com.pelvitec.deviceinfo.DeviceInfoResponse;

import java.io.IOException;

public interface ExchangeService
{

	EasConnectorContext getConnection();

	DeviceInfoResponse sendDeviceInfo(DeviceInfoContainer container, RequestCallback callback)
			throws EasException, IOException;

	MeetingResponseResult respondToMeeting(MeetingResponse response, RequestCallback callback)
			throws EasException, IOException;

	MessageStatus moveItems(MessageMove move, RequestCallback callback) throws EasException, IOException;

}
