package com.pelvitec.provisioning;

/**
 *  This interface is used to notify clients of packet events,
 *  for example when a packet is being sent/received.
 */
public interface PacketEventListener
{

    /**
     * Called when the packet state is reset.
     */
    public void onReset();

    /**
     *  Called when a packet is received (an ACK, a NACK with its reason, a ping, a status or data).
     *
     *  @param hdr the header of the packet received.
     *  @param delay the packet delay.
     *  @param packetNumber the packet number within the message.
     *  @param numberOfPackets the number of packets in the message.
     */
    public void onPacketReceived (TransportPacketHeader hdr, short delay, byte packetNumber, short numberOfPackets,
                              short messageId, short numResends);


    /**
     *  Called when a packet is sent.
     *
     *  @param hdr the header of the packet sent.
     *  @param packetNumber the packet number.
     *  @param lastPacket the last packet acked.
     */
    public void onPacketSent (TransportPacketHeader hdr, short packetNumber, short lastPacket, short sendDelay, short messageId);


    /**
     *  Called when the last packet in a message is received.
     *
     *  @param hdr the header of the packet just received.
     */
    public void onPacketComplete (TransportPacketHeader hdr, boolean remoteAck, boolean resendAck);
}
