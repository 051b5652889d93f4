/*
 * Callbacks that receive a packet's payload stream, split into data, acknowledgement and control
 * kinds. Each one gets the caller context, the header and the request id pair, and returns a
 * ResultCode.
 */
package com.pelvitec.provisioning;

import com.pelvitec.collection.ResultCode;

import java.io.InputStream;

public interface StreamHandler
{
    ResultCode onDataStream(Object context, TransportPacketHeader hdr, short reqid, short reqid2, InputStream in);
    ResultCode onAckStream(Object context, TransportPacketHeader hdr, short reqid, short reqid2, InputStream in);
    ResultCode onControlStream(Object context, TransportPacketHeader hdr, short reqid, short reqid2, InputStream in);
}
