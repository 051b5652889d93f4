/*
 * Logs the transport outcome of messages the IM service sends, identifying each one by the task
 * token passed as the callback cookie. Nacks and timeouts are logged at WARNING and successes at
 * FINE. None of the callbacks changes task or service state, so nothing is retried or completed
 * from here.
 */
package com.pelvitec.Z7.service.im;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;

import java.util.logging.Level;

class InstantMessagingSendCallbacks implements ResponseListener
{
	final ClientInstantMessagingService service;
	
	InstantMessagingSendCallbacks(ClientInstantMessagingService service)
	{
		this.service = service;
	}
	
	@Override
	public void onNack(TransportAddress remoteAddress, Object callbackCookie, byte errorCode) {
        if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, "Z7ClientInstantMessagingService", "Send failed for task token" + callbackCookie);
    }

    @Override
    public void onTimeout(TransportAddress remoteAddress, Object callbackCookie) {
        if (Z7Logger.isLoggable(Level.WARNING)) Z7Logger.log(Level.WARNING, "Z7ClientInstantMessagingService", "Send timed out for task token " + callbackCookie);
    }

    @Override
    public void onSuccess(TransportAddress remoteAddress, Object callbackCookie) {
        if (Z7Logger.isLoggable(Level.FINE)) Z7Logger.log(
        		Level.FINE,
        		"Z7ClientInstantMessagingService",
        		"Send succeeded for task token "
        		+ callbackCookie);
    }
}
