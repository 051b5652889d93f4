package com.pelvitec.provisioning;

import app.logging.AppLogger;
import com.pelvitec.collection.ByteUtil;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The header used for all transport packets.
 * Provides methods allowing clients efficiently parse/decode the version,
 * packet type, packet size, destination address, source address and
 * relayId hints.
 */
public class TransportPacketHeader
{
    private static final AppLogger log = AppLogger.getLogger("com.pelvitec.transport.Z7TransportPacketHeader");
    private TransportAddress sourceAddress;     // source address
    private TransportAddress destinationAddress;// destination address
    private byte relayIdHint;
    private byte version;          // protocol version number
    private byte opcode;           // opcode
    /**
     * Counts the full 25 bytes including the magic, so the payload is packetSize - 25.
     */
    private int packetSize;       // header + payload, packet size
    private boolean acknowledged;    // has the packet been acknowledged?
    private boolean validated = false;
    private boolean valid = false;
    private byte errorCode = 0;

    public TransportPacketHeader()
    {
        sourceAddress = new TransportAddress();
        destinationAddress = new TransportAddress();
    }

    /**
     * Offset points past the magic bytes; PacketParser passes 2.
     */
    public TransportPacketHeader (byte[] header, int offset)
    {
        parseFrom(header, offset);
    }

    /**
     * Reuses existing address objects, so any caller holding one of them sees it change. Resets
     * validation so the new data is checked again.
     */
    public void parseFrom(byte[] header, int offset)
    {
        // Common case is to have objects allocated once
        if(sourceAddress == null)
            sourceAddress = new TransportAddress(header, offset + 6);
        else
            sourceAddress.readFrom(header, offset + 6);
        if(destinationAddress == null)
            destinationAddress = new TransportAddress(header, offset + 6 + 8);
        else
            destinationAddress.readFrom(header, offset + 6 + 8);
        relayIdHint = header[offset + 22];

        version = header[offset + 0];
        opcode = header[offset + 1];
        packetSize = ByteUtil.readInt (header, offset + 2);
        validated = false;
        valid = false;
        errorCode = 0;
        acknowledged = false;
    }

    /**
     * The parameter named sizeOfpayload is stored as packetSize, which getPayloadSize treats as
     * including the header.
     */
    public TransportPacketHeader(byte version,
                                 byte opcode,
                                 int sizeOfpayload,
                                 TransportAddress sourceAddress,
                                 TransportAddress destinationAddress,
                                 byte relayIdHint)
    {
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.relayIdHint = relayIdHint;
        this.version = version;
        this.opcode = opcode;
        this.packetSize = sizeOfpayload;
        validated = false;
        valid = false;
        errorCode = 0;
        acknowledged = false;

    }

    /**
     * The packet opcode.
     */
    public byte getOpcode()
    {
        return(opcode);
    }

    /**
     * The size of this packet.
     */
    public int getPacketSize ()
    {
        return(packetSize);
    }

    /**
     * The size of the payload that follows the 25-byte header
     */
    public int getPayloadSize()
    {
        return(packetSize - 25);
    }

    /**
     * Allow reset of packet size.  This will override the packet size field
     * read in from the header.
     */
    public void setPacketSize (int size)
    {
        packetSize = size;
    }

    public TransportAddress getSourceAddress()
    {
        return(sourceAddress);
    }

    // The names the callers use for getSourceAddress and getDestinationAddress.

    public TransportAddress getSource()
    {
        return getSourceAddress();
    }

    public TransportAddress getRouting()
    {
        return getDestinationAddress();
    }

    public TransportAddress getDestinationAddress()
    {
        return(destinationAddress);
    }

    public byte getRelayIdHint ()
    {
        return(relayIdHint);
    }


    /** Does all the sanity checking of the header, to determine whether the packet is good
     * or can be untrusted
     * @return true if the packet is considered good, false otherwise
     */
    public boolean validate()
    {
        if(validated)
            return valid;

        validated = true;
        valid = true;
        errorCode = 0; 
        
        // check for valid version number
        if ((version < 1) ||
            (version > 1))
        {
            valid = false;
            errorCode = 0;
        }
        // The byte is signed, so negative opcodes pass this check.
        if (opcode > 7)
        {
            // opcode out of range
            valid = false;
            errorCode = 1;
        }
        // Limit is 5 MiB (5 × 1024 × 1024). Sizes smaller than the 25-byte header are rejected too.
        if (packetSize < 25 || packetSize > 5242880)
        {
            // packet size is outside the allowed range
            valid = false;
            errorCode = 65;
        }
        return valid;
    }

    /**
     * When {@link #validate()} returns false, this returns the reason
     * for validation failure.
     */
    public byte getValidationError()
    {
        // Calls validate first, so the code is correct even if validate was never called.
        validate();
        return errorCode;
    }

    public boolean isAcknowledged ()
    {
        return(acknowledged);
    }

    public void setAcknowledged (boolean ack)
    {
        acknowledged = ack;
    }

    public void writeTo (DataOutputStream buffer) throws IOException
    {
        try
        {
            // Must equal the data magic that PacketParser.readMagic accepts.
            buffer.writeShort(31287);
            buffer.write(version);
            buffer.write(opcode);
            buffer.writeInt(packetSize);
            sourceAddress.writeTo(buffer);
            destinationAddress.writeTo(buffer);
            buffer.write(relayIdHint);
        }
        catch (Exception e)
        {
            log.warn("Error attempting to serialize the transport header" +
                     "[reason = " + e.getMessage() + "] " +
                     "buffer = " + buffer + " " +
                     "m_sourceAddress=" + sourceAddress + " " +
                     "m_destinationAddress=" + destinationAddress, e);
            // Rethrows as an IOException with the message only; the cause goes to the log.
            throw new IOException(e.getMessage());

        }
    }

    @Override
    public String toString ()
    {
        return("Z7TransportPacketHeader : " +
               "version = " + version + ", " +
               "opcode = " + opcode + ", " +
               "packetSize = " + packetSize + ", " +
               "src = " + sourceAddress + ", " +
               "dst = " + destinationAddress + ", " +
               "relayIdHint = " + relayIdHint);
    }

    /**
     * Returns a human-readable name for the opcode for debugging purposes.
     * @return a human-readable string representing the opcode
     */
    public String getOpcodeName()
    {
        final String result;
        switch (opcode)
        {
            case 1:
                result = "ACK";
                break;
            case 0:
                result = "data";
                break;
            case 2:
                result = "NACK";
                break;
            case 3:
                result = "ping";
                break;
            case 4:
                result = "PACK";
                break;
            case 5:
                result = "status";
                break;
            case 6:
                result = "resolve";
                break;
            default:
                result = "unknown(" + opcode + ")";
                break;
        }
        return result;
    }

}
