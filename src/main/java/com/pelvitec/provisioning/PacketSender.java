/*
 * Send operations offered to callers, each returning a ResultCode. The variants differ in whether
 * they take a request id pair, a ResponseListener with its own context for the reply, priority or
 * delay settings, or an extra flag.
 */
package com.pelvitec.provisioning;

import com.pelvitec.collection.ResultCode;

public interface PacketSender
{
    /**
     * Has no request ids and no listener, so no response callback can be attached to this kind of
     * send.
     */
    public ResultCode sendSimple (byte id, TransportAddress addr, Object context, boolean urgent, byte delay);
    public ResultCode sendRequest2 (byte id, TransportAddress addr, short reqid, short reqid2, Object context, ResponseListener listener, Object listenerContext, boolean isPrivate, byte delay, boolean expectsResponse);
    public ResultCode sendData (byte id, TransportAddress addr, short reqid, short reqid2, Object context, ResponseListener listener, Object listenerContext, boolean isPrivate, boolean urgent, byte delay, boolean pigyback);
    public ResultCode sendMessage (byte id, TransportAddress addr, short reqid, short reqid2, Object context, Object messageId);
    public ResultCode sendMessageWithOptions (byte id, TransportAddress addr, short reqid, short reqid2, Object context, Object messageId, boolean isPriority, byte priority);
    public ResultCode sendMessageEx (byte id, TransportAddress addr, short reqid, short reqid2, Object context, Object messageId, boolean isPriority, byte priority, boolean flag);
    public ResultCode sendAsync (byte id, TransportAddress addr, short reqid, short reqid2, Object context, ResponseListener listener, Object messageId);
}
