/*
 * Adapts ResponseListener callbacks for one request id to
 * ProvisioningContentHandler2.dispatchCallback, passing the listener context and address through.
 * NACKs and timeouts dispatch an error Address carrying a send-failed or send-timeout code.
 * Success dispatches with a null error only for request id 15 and is otherwise dropped.
 */
package com.pelvitec.provisioning;

import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.ResultCode;

public class SendCallback implements ResponseListener
{
    private ProvisioningContentHandler2 m_handler;
    private short m_reqId;

    SendCallback (ProvisioningContentHandler2 handler, short reqId)
    {
        m_handler = handler;
        m_reqId = reqId;
    }

    @Override
    public void onSuccess (TransportAddress ch, Object context)
    {
        // only request type 15 is reported on success
        if (m_reqId == 15)
            m_handler.dispatchCallback(context, ch, null, m_reqId);
    }

    @Override
    public void onNack (TransportAddress ch, Object context, byte nackCode)
    {
        Address error =
                new Address(ErrorCodes.SEND_FAILED, ResultCode.NACK_RECEIVED, "nack reason code: " + nackCode);
        m_handler.dispatchCallback(context, ch, error, m_reqId);
    }

    @Override
    public void onTimeout (TransportAddress ch, Object context)
    {
        Address error = new Address(ErrorCodes.SEND_TIMEOUT, "send timed out");
        m_handler.dispatchCallback(context, ch, error, m_reqId);
    }
}
