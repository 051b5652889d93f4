package com.pelvitec.provisioning;

/**
 *  A pending multiplexer request.
 */
public class PendingRequest
{
    private ResponseListener m_listener;     // listener to which responses are sent
    private Object m_context;                // context to identify async request
    private TransportAddress m_addr;      // address of transport request was sent to
    private short m_requestId;               // the request ID
    private boolean m_reliable;              // true if request is reliable
    private byte m_delay;                    // message priority
    private long m_created;                  // wall-clock ms when created
    private boolean m_sent;                  // has the request been sent yet?
    private boolean m_expectsResponse;       // does the request expect a payload in the response

    /**
     * The creation time is also the timeout base; adjustTimestamp and refreshTimestamp move it.
     */
    public PendingRequest (ResponseListener listener, Object context, TransportAddress addr,
                           short requestId, boolean reliable, byte delay, boolean expectsResponse)
    {
        m_listener = listener;
        m_context = context;
        m_addr = addr;
        m_requestId = requestId;
        m_reliable = reliable;
        m_delay = delay;
        m_sent = false;
        m_created = System.currentTimeMillis();
        m_expectsResponse = expectsResponse;
    }

    /**
     *  The listener for responses to this request.
     */
    public ResponseListener getListener ()
    {
        return(m_listener);
    }

    /**
     *  Clear the response listener.
     */
    public void clearListener ()
    {
        m_listener = null;
    }

    /**
     *  The caller's request context - to identify the response.
     */
    public Object getContext ()
    {
        return(m_context);
    }

    /**
     *  The address of the transport the request was sent to.
     */
    public TransportAddress getTarget ()
    {
        return(m_addr);
    }

    /**
     *  The request identifier.
     */
    public short getRequestId ()
    {
        return(m_requestId);
    }

    /**
     *  True if the request is reliable, false otherwise.
     */
    public boolean isReliable ()
    {
        return(m_reliable);
    }

    /**
     *  True if the request expects a response payload
     */
    public boolean isResponseExpected ()
    {
        return(m_expectsResponse);
    }

    /**
     *  The delay.
     */
    public byte getPriority ()
    {
        return(m_delay);
    }

    /**
     *  Mark the request as sent.
     */
    public void markSent ()
    {
        m_sent = true;
    }

    /**
     * Example: created at t=0 with a 30000 ms timeout, it expires once more than 30000 ms have
     * passed.
     */
    public boolean isTimedOut (long requestTimeout, long reliableRequestTimeout)
    {
        // the reliable timeout applies once a reliable request has been sent;
        // a timeout of zero never expires.
        long timeout = requestTimeout;
        if (m_reliable && m_sent)
            timeout = reliableRequestTimeout;

        return(
                (timeout == 0) ?
                        false : (System.currentTimeMillis() - m_created) > timeout);
    }

    /**
     * Brings expiry forward by moving the creation time back by half the time left. With timeout
     * 10000 and 4000 elapsed, m_created drops by 3000, leaving 3000 ms instead of 6000. Requests
     * already expired or with timeout 0 are left as they are.
     */
    public void adjustTimestamp (long requestTimeout, long reliableRequestTimeout)
    {
        long timeout = requestTimeout;
        if (m_reliable && m_sent)
            timeout = reliableRequestTimeout;

        if (timeout != 0)
        {
            long currMS = System.currentTimeMillis();
            long elapsed = (currMS - m_created);
            if(elapsed < timeout)
            {
                // Move the timestamp back by half of the remaining time
                m_created -= ((timeout - elapsed)/2);
            }
        }
    }

    // if the pending request was updated in the last 500ms then it is considered fresh
    public boolean isFresh ()
    {
        boolean fresh = ((System.currentTimeMillis() - m_created) < 500);
        return fresh;
    }

    /**
     * Restarts both the timeout and the freshness window from now.
     */
    public void refreshTimestamp ()
    {
        m_created = System.currentTimeMillis();
    }
}
