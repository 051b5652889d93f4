/*
 * Callbacks a multiplexer uses to reach its owner: handler lookup and dispatch, sequence counters
 * per packet type and address, address type and routing maps, the local address, the send and
 * receive keys, provisioning data and an id source.
 */
package com.pelvitec.provisioning;

import com.pelvitec.collection.ResultCode;

/**
 *  Context object used by multiplexer to interface with callee.
 */
public interface MultiplexerContext
{
    /**
     * Takes a ResultCode array so an implementation can report a status alongside the returned
     * handler.
     */
    public EndpointInfo findHandler (byte packetType, TransportAddress addr, ResultCode[] result);
    public ResultCode dispatch (byte dispositionType, TransportAddress addr, boolean forward, EndpointInfo info);
    public short nextSequence (byte packetType, TransportAddress addr, short reqid);
    public void updateSequence (byte packetType, TransportAddress addr, short reqid, short reqid2);
    public void setAddressType (TransportAddress addr, byte type);
    public void registerHandler (TransportAddress remoteAddr, EndpointInfo info);
    public void mapAddress (TransportAddress addr, TransportAddress routedAddr);
    public short peekSequence (byte packetType, TransportAddress addr, short reqid);
    public void recordSequence (byte packetType, TransportAddress addr, short reqId, short reqId2);
    public byte getAddressType (TransportAddress addr);
    public TransportAddress getLocalAddress ();
    public byte[] getSendKey();
    public byte[] getReceiveKey();
    public ProvisioningMessage getProvisioning();
    public short getNextId();
}
