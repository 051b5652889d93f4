package com.pelvitec.provisioning;

import java.io.DataInputStream;

/**
 *  Callback used when parsing a packet stream.
 */
public interface PacketParserListener
{
    /**
     *  Called when a ping packet is received.
     */
    void onPing ();

    /**
     *  Called when a packet header is received.
     */
    void onHeader (TransportPacketHeader hdr);

    /**
     *  Called when a packet is received.  The payload is
     *  contained in the specified stream, which is null when
     *  the packet has no payload.
     */
    void onPacket (TransportPacketHeader hdr, DataInputStream in);

    /**
     *  Called when the magic bytes of a packet are parsed.
     */
    void onMagicBytes ();
}
