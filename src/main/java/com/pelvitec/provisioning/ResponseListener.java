package com.pelvitec.provisioning;

/**
 *  Listener used by transports to receive notification of a request response.
 */
public interface ResponseListener
{
    /**
     *  Callback invoked when a request succeeds.
     */
    public void onSuccess (TransportAddress ch, Object listenerContext);


    /**
     *  Callback invoked when a request is NACKed, with errorCode
     *  specifying the reason.
     */
    public void onNack (TransportAddress ch, Object listenerContext, byte errorCode);


    /**
     *  Callback invoked when a request times out.
     */
    public void onTimeout (TransportAddress ch, Object listenerContext);
}
