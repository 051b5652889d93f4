package com.pelvitec.provisioning;

import app.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Handles byte level parsing, as bytes are read from a stream to
 *  determine the boundaries of packets.
 */
public class PacketParser
{
    protected static final AppLogger log = AppLogger.getLogger("com.pelvitec.transport.Z7TransportProtocolParser");
    protected byte[] headerBuffer = new byte[25]; // header + magic
    protected byte[] payloadBuffer = null;        // current payload buffer
    protected int bytesRead = 0;                 // #bytes read so far
    protected int expectedSize = 0;              // #bytes expected
    protected TransportPacketHeader currentHeader = null; // current header
    protected PacketParserListener listener = null;  // packet parsing notification listener
    protected int state = 0;
    protected int readMode = 0;                  // 0: blocking reads, otherwise read only available bytes

    public PacketParser ()
    {
    }

    /**
     *  Set the listener notified during various parsing stages.
     */
    public void setListener (PacketParserListener listener)
    {
        this.listener = listener;
    }
    
    /**
     *  Parse data until the stream has no more data to be read.
     */
    public void parse (InputStream in) throws IOException
    {
        int read = 0;
        // In blocking mode (readMode 0) this loops until read hits EOF and throws, so parse
        // returns only by exception.
        while (hasMoreData(in))
        {
            switch (state)
            {
                case 0:     // read magic bytes
                    // Reads only the 2 magic bytes first, so pings, which are just the magic, are
                    // taken without waiting for a header.
                    read = in.read(headerBuffer, bytesRead, 2 - bytesRead);
                    if (read < 0)
                        throw new IOException("EOF return in InputStream.read");
                    else
                    {
                        bytesRead += read;
                        if (bytesRead >= 2)
                            readMagic();
                    }
                    break;

                case 1:     // read header
                    read = in.read(headerBuffer, bytesRead, 25 - bytesRead);
                    if (read < 0)
                        throw new IOException("EOF return in InputStream.read");
                    else
                    {
                        bytesRead += read;
                        if (bytesRead >= 25)
                        {
                            // Rejects oversized packets before readHeader allocates a payload
                            // buffer of that size.
                            checkPacketSize();
                            readHeader();
                        }
                    }
                    break;

                case 2:     // read payload
                    // If the payload is zero or negative, this reads zero bytes and readPayload
                    // fires at once.
                    read = (expectedSize > 0) ? in.read(payloadBuffer, bytesRead, expectedSize - bytesRead) : 0;
                    if (read < 0)
                        throw new IOException("EOF return in InputStream.read");
                    else
                    {
                        if (AppLogger.isTraceEnabled())
                            AppLogger.trace("CE I/O thread read:" + read + " bytes");
                        bytesRead += read;
                        if (bytesRead >= expectedSize)
                            readPayload();
                    }
                    break;
            }
        }
    }

    /**
     *  Reset the parser to read more data.  Parsing restarts at the
     *  next packet boundary in subsequent calls to {@link #parse}.
     *  If a partial packet has been read, this will be discarded.
     */
    public void reset ()
    {
        bytesRead = 0;
        expectedSize = 0;
        payloadBuffer = null;
        currentHeader = null;
        setState(0);
    }


    protected boolean hasMoreData (InputStream in) throws IOException
    {
        boolean hasMoreData = (readMode == 0);
        if (!hasMoreData)
            hasMoreData = (in.available() > 0);
        return(hasMoreData);
    }

    /**
     *  Parse the magic bytes.
     */
    protected void readMagic () throws IOException
    {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(headerBuffer));
        short pack = dis.readShort();
        // Ping magic; bytesRead is reset so the next 2 bytes are read as new magic.
        if (pack == -9510)
        {
            listener.onPing();
            bytesRead = 0;
        }
        else if (pack == 31287)
        {
            listener.onMagicBytes();
            setState(1);
        }
        else
        {
            // Leaves state and bytesRead as they are; callers should reset before parsing again.
            throw new IOException("unrecognized transport packet magic bytes");
        }
    }


    /**
     *  Reject a header whose packet size exceeds the limit of the header.
     */
    private void checkPacketSize () throws IOException
    {
        TransportPacketHeader hdr = new TransportPacketHeader(headerBuffer, 2);
        // Only the size error stops parsing here; bad version or opcode reach the listener.
        if (!hdr.validate() && hdr.getValidationError() == 65)
            throw new IOException("transport packet size too large: " + hdr.getPacketSize());
    }


    /**
     *  Read a packet header to determine the size of the payload.
     */
    protected void readHeader ()
    {
        currentHeader = new TransportPacketHeader(headerBuffer, 2);
        listener.onHeader(currentHeader);

        expectedSize = currentHeader.getPayloadSize();
        if (expectedSize > 0)
            payloadBuffer = new byte[expectedSize];
        // Payload is read from offset 0 of its own buffer, unlike the header, which starts at the
        // magic.
        bytesRead = 0;
        setState(2);
    }


    /**
     *  Read the payload as set up by a call to readHeader.
     */
    protected void readPayload ()
    {
        DataInputStream str = null;
        if (expectedSize > 0)
            str = new DataInputStream(new ByteArrayInputStream(payloadBuffer));

        // The stream is null when there is no payload; the listener must finish with the buffer
        // before reset drops it.
        listener.onPacket(currentHeader, str);
        reset();
    }

    protected void setState (int newState)
    {
        state = newState;
    }

}
