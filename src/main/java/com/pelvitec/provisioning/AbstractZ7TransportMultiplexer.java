/*
 * Multiplexes a packet protocol over one DataInputStream and DataOutputStream pair. Data, request,
 * response, ping, status, ack and nack packets are written whole under one write lock. Incoming
 * bytes go through a PacketParser that calls back onHeader and onPacket, which dispatch by opcode.
 * Data bodies pass through a chain of codec streams from the subclass's createEncodingStream and
 * createDecodingStream, keyed by the endpoint's EndpointInfo from the MultiplexerContext. Sent
 * packets awaiting an answer wait in pendingPackets by packet id, and received requests that may
 * need an ack, partial ack or response wait in receivedRequests; processInput reads input, and
 * only checkTimeouts expires these tables and the keepalive, so it must be called periodically.
 */
package com.pelvitec.provisioning;

import app.logging.Tracer;
import app.logging.AppLogger;
import com.pelvitec.collection.ArrayMap;
import com.pelvitec.collection.ByteUtil;
import com.pelvitec.collection.ExposedByteStream;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base class implementation of the PacketSender interface that multiplexes
 * packets over a pair of data streams.
 */
public abstract class AbstractZ7TransportMultiplexer implements PacketSender, PacketParserListener
{
    /** Logger for this class. */
    protected final static AppLogger log = AppLogger.getLogger("com.pelvitec.transport.AbstractZ7TransportMultiplexer");

    /** Number of data packets that could not be written to the output stream. */
    private static long failedSends = 0;

    /**
     * Synchronization object for ensuring that writes are packet-aligned, so that no
     * other write happens between the header and the payload of a packet.
     */
    private Object lock = new Object();

    /** Table of packets waiting for acknowledgement. */
    private IntArrayMap pendingPackets = new IntArrayMap();

    /** Table of packet handlers, keyed by source (transport) address. */
    private ArrayMap handlersByAddress = new ArrayMap();

    /** Table of packet handlers that match all sources. */
    private IntArrayMap globalHandlers = new IntArrayMap();

    /** The input stream for processing opaque data. */
    protected DataInputStream input;

    /** The output stream for processing opaque data. */
    protected DataOutputStream output;

    /** Packet event listener. */
    private PacketEventListener eventListener = null;

    /** Unidirectional connection route checker. */
    private RouteChecker routeChecker = null;

    /** Pending received requests, on which we may perform delayed ACKs. */
    private ArrayMap receivedRequests = new ArrayMap();

    /** Provides the context for this multiplexer. */
    private MultiplexerContext context;

    /** Map for tracking if specific (or all) commands are allowed for specific content ids. */
    private IntArrayMap allowedCommands = new IntArrayMap();

    /** Short timeout for packets waiting for acknowledgement. */
    private int shortTimeout;

    /** Long timeout for packets waiting for acknowledgement. */
    private int longTimeout;

    /** Time, in milliseconds, before the link is considered dead. */
    private int keepaliveTimeout;

    /** Time, in milliseconds, before a partial acknowledgement must be sent. */
    private int expiryTime;

    /** Time, in milliseconds, before a received messages is considered stale. */
    private int staleTime;

    /** Time at which we sent the last ping request. */
    protected long lastPingTime;

    /** Default handler for data streams received from services not directly mapped. */
    private StreamHandler defaultHandler;

    /** Packet stream parser. */
    private PacketParser parser;

    /**
     * Constructs a new Z7TransportMultiplexer object.
     *
     * @param outputStream the opaque data output stream
     * @param inputStream the opaque data input stream
     * @param context the context to use for multiplexing
     * @param parser the packet stream parser
     */
    public AbstractZ7TransportMultiplexer(DataOutputStream outputStream,
            DataInputStream inputStream, MultiplexerContext context, PacketParser parser)
    {
        // Stores the streams and context and zeroes every timing value; checkTimeouts skips its
        // pending-timeout pass while both shortTimeout and longTimeout are 0, its received-request
        // pass while both expiryTime and staleTime are 0, and its keepalive pass while
        // keepaliveTimeout is 0, so nothing expires until the setters further down are called.
        this.output = outputStream;
        this.input = inputStream;
        this.context = context;
        this.shortTimeout = 0;
        this.longTimeout = 0;
        this.keepaliveTimeout = 0;
        this.expiryTime = 0;
        this.staleTime = 0;
        // A lastPingTime of 0 means the keepalive clock is not running: sendMagicBytes starts it
        // and onPing or onMagicBytes stops it again.
        this.lastPingTime = 0;
        this.defaultHandler = null;
        this.parser = parser;

        // Makes this instance the parser's listener, so each parser.parse call in processInput
        // calls back onHeader, onPacket and the other PacketParserListener methods here; it is set
        // in the constructor so it is in place before any input can be parsed.
        this.parser.setListener(this);
    }

    public AbstractZ7TransportMultiplexer(DataOutputStream outputStream,
            DataInputStream inputStream, MultiplexerContext context)
    {
        // Convenience form that gives the multiplexer its own new PacketParser instead of a
        // caller-supplied one.
        this(outputStream, inputStream, context,  new PacketParser());
    }

    /**
     * Returns the MultiplexerContext
     *
     * @return the context
     */
    public MultiplexerContext getContext()
    {
        return this.context;
    }

    /**
     * Returns the time at which the last ping was sent.
     */
    public long getLastPingTime()
    {
        return this.lastPingTime;
    }

    /**
     * Resets the underlying streams.
     *
     * @param out the OutputStream
     * @param in the InputStream
     */
    public void setStreams(DataOutputStream out, DataInputStream in)
    {
        // Both streams are replaced while holding the write lock, so a packet another thread is
        // writing finishes on the old output and the next packet starts on the new one; the parser
        // is not reset here, that is a separate call to resetParser.
        synchronized (lock)
        {
            this.output = out;
            this.input = in;
        }

        log.debug("Input/Output streams have be reset");
    }

    /**
     * Registers a handler that is invoked for data received from the given host.
     *
     * @param type the destination address type of the handler key
     * @param host the address of the host for which to set the handler
     * @param contentId the content id of the handler key
     * @param handler the {@link StreamHandler} to register, or null to clear it
     *
     * @return the prior StreamHandler for this key, if available
     */
    public StreamHandler setHandler(byte type, TransportAddress host, short contentId, StreamHandler handler)
    {
        // The whole per-address table is locked, so creating a host's map and editing it form one
        // step with respect to the handler lookup in parseCodecChain, which holds the same lock
        // while it searches.
        synchronized (handlersByAddress)
        {
            IntArrayMap handlers = (IntArrayMap) handlersByAddress.get(host);

            // The first registration for a host creates its map; clearing a handler removes only
            // its key, so an emptied per-host map stays in the table and is found by later lookups
            // as an empty map.
            if (handlers == null)
            {
                handlers = new IntArrayMap();
                handlersByAddress.put(host, handlers);
            }

            // Key layout: the type byte, masked to 0..255, fills the low 16 bits and the content
            // id the high 16 bits. Example: type 2 and content id 256 give 2 | 0x01000000 =
            // 0x01000002. Content id -1 gives a high half of 0xFFFF, which is the 0xFFFF0000
            // pattern parseCodecChain tries after the exact keys, so -1 registers a handler for
            // every content id.
            int
            key = (short) (type & 0xff);
            key |= contentId << 16;

            // A null handler removes the key rather than storing null, so a later lookup falls
            // through to the next, less specific key instead of finding an empty entry.
            return handler != null
                    ? (StreamHandler) handlers.put(key, handler) // set
                    : (StreamHandler) handlers.remove(key); // clear
        }
    }

    /**
     * Sets the packet event listener
     *
     * @param eventListener the new {@link PacketEventListener}
     * @return the existing PacketEventListener, if available
     */
    public PacketEventListener setEventListener(PacketEventListener eventListener)
    {
        // Not synchronized; every send and receive path reads eventListener without a lock, so a
        // swap here applies to whatever packet is handled next on any thread.
        PacketEventListener priorEventListener = this.eventListener;
        this.eventListener = eventListener;
        return priorEventListener;
    }

    /**
     * Registers a handler that is invoked for data received from any host.
     *
     * @param type the destination address type of the handler key
     * @param contentId the content id of the handler key
     * @param handler the {@link StreamHandler} to register for all hosts, or null to clear it
     *
     * @return the prior StreamHandler for this key, if available
     */
    public StreamHandler setGlobalHandler(byte type, short contentId, StreamHandler handler)
    {
        // Uses the same key layout as setHandler. Global handlers are consulted only after every
        // per-source and alias lookup in parseCodecChain fails, and then only with the exact
        // type-plus-content key and the content-only key (type 0), never with the 0xFFFF0000
        // wildcard patterns.
        synchronized (globalHandlers)
        {
            int
            key = (short) (type & 0xff);
            key |= contentId << 16;

            return handler != null
                    ? (StreamHandler) globalHandlers.put(key, handler) // set
                    : (StreamHandler) globalHandlers.remove(key); // clear
        }
    }

    /**
     * Records that unencrypted data with this content id and command id may be accepted from an
     * endpoint that shares a key; parseCodecChain checks this list for data that did not pass
     * through codec 64. A command id of -1 is the wildcard that accepts every command for the
     * content id.
     */
    void addAllowedCommand(short contentId, int commandId)
    {
        synchronized (allowedCommands)
        {
            // Lists hold Integer command ids and are keyed by content id; a content id's list is
            // created on first use and is never removed.
            List list = (List) allowedCommands.get2(contentId);

            if (list == null)
            {
                list = new ArrayList();
                allowedCommands.put(contentId, list);
            }

            // Nothing is added when the id is already present or when the wildcard is already
            // there, so duplicates never accumulate. Example: adding 5, then -1, leaves [-1];
            // adding 7 afterwards still leaves [-1].
            if (!list.contains(new Integer(commandId)) && !list.contains(new Integer(-1)))
            {
                // Adding the wildcard discards the specific ids collected so far, since -1 alone
                // already matches any command.
                if (commandId == -1)
                    list.clear(); // -1 accepts every command

                list.add(new Integer(commandId)); // add
            }
        }
    }

    /**
     * Sends the magic version code to the proxy server.
     *
     * @return the success of the request
     */
    public ResultCode sendMagicBytes()
    {
        try
        {
            synchronized (lock)
            {
                // Writes the fixed two-byte marker value while holding the write lock, so it can
                // never land between the header and payload of another thread's packet.
                output.writeShort(-9510);
                output.flush();

                // Starts the keepalive clock only if it is not already running, so repeated calls
                // keep the first start time; checkTimeouts calls onReset when no ping or marker
                // arrives within keepaliveTimeout of that time.
                if (lastPingTime == 0)
                {
                    lastPingTime = System.currentTimeMillis();
                }
            }
        }
        catch (IOException ioe)
        {
            // Both catch branches report SEND_FAILED; the general one also covers runtime
            // exceptions such as a null output stream, so this method returns a code rather than
            // throwing.
            return ResultCode.SEND_FAILED;
        }
        catch (Exception e)
        {
            return ResultCode.SEND_FAILED;
        }

        return ResultCode.SUCCESS;
    }

    /**
     * Sends a ping packet to the remote service and registers a handler that is to be notified
     * when the remote service responds to the ping, or will be notified when the connection
     * must be re-established.
     *
     * @param host
     *            the address to which to send the ping
     * @param responseListener
     *            notified when the remote service replies to ping or the connection must be
     *            re-established
     * @param token
     *            an opaque context object that is to be passed to the responseListener
     *            when notifying it
     * @param unencrypted
     *            request for unencrypted message delivery
     * @param reliable
     *            whether or not the ping is sent reliably and the remote side
     *            must ack
     *
     * @return SUCCESS if the ping was sent; an error code otherwise
     */
    public ResultCode sendPing(byte priority, TransportAddress host, ResponseListener responseListener, Object token,
            boolean unencrypted, boolean reliable)
    {
        // Sends an ordinary ping: urgent and disableSeq are both passed as false.
        return sendPing(priority, host, responseListener, token, unencrypted, reliable, false, false);
    }

    /**
     * Sends a ping packet to the remote service and registers a handler that is to be notified
     * when the remote service responds to the ping, or will be notified when the connection
     * must be re-established.
     *
     * @param host
     *            the address to which to send the ping
     * @param responseListener
     *            notified when the remote service replies to ping or the connection must be
     *            re-established
     * @param token
     *            an opaque context object that is to be passed to the responseListener
     *            when notifying it
     * @param unencrypted
     *            request for unencrypted message delivery
     * @param reliable
     *            whether or not the ping is sent reliably and the remote side
     *            must ack
     * @param urgent
     *            request for an urgent delivery
     * @param disableSeq
     *            turn off sequence for this particular ping
     *
     * @return SUCCESS if the ping was sent; an error code otherwise
     */
    public ResultCode sendPing(byte priority, TransportAddress host, ResponseListener responseListener, Object token,
            boolean unencrypted, boolean reliable, boolean urgent, boolean disableSeq)
    {
        // The source address is the local address with the priority as its type byte; the reply is
        // matched in handlePing by packet id alone.
        TransportAddress source = new TransportAddress(context.getLocalAddress(), priority);
        // Ping flag bits: 0x02 unencrypted, 0x04 reliable, 0x08 urgent, 0x10 disable sequence. Bit
        // 0x01 is left clear because handlePing on the far side reads it as "this is a reply".
        // Example: unencrypted and reliable give 0x02 | 0x04 = 0x06.
        short flags = 0;

        if (unencrypted)
        {
            flags |= 0x02;
        }

        if (reliable)
        {
            flags |= 0x04;
        }

        if (urgent)
        {
            flags |= 0x08;
        }

        if (disableSeq)
        {
            flags |= 0x10;
        }

        // Uses the extra address byte most recently learned for this host in onHeader, so the far
        // side sees the same byte it sent.
        byte extraType = context.getAddressType(host);

        // protocol version 1, ping packet
        TransportPacketHeader header = new TransportPacketHeader((byte) 1, (byte) 3, 29, source, host, extraType);

        // We should use different IDs to distinguish different responses
        short packetId = context.getNextId();

        boolean debug = log.isDebugEnabled();
        if (debug)
        {
            log.debug("sending ping packet id " + (packetId & 0xFFFF));
        }

        // The entry is registered before writing, so a reply handled on the reader thread right
        // after the flush finds it; with no listener nothing is tracked and a reply is logged as
        // unknown. The stored request id is 0 because a ping carries no content id.
        if (responseListener != null)
        {
            synchronized (pendingPackets)
            {
                pendingPackets.put(packetId, new PendingRequest(responseListener, token, host, (short) 0, false,
                        priority, false));
            }
        }

        // The description is built and logged before the write, so it appears in the log even when
        // the write then fails.
        String details = describePacket(true, header, (short) 0, (short) 0, responseListener, token, false,
                (byte) 1, (short) 0, packetId, (short) 0);

        log.info(details);

        try
        {
            // Header, id and flags are written as one unit under the lock; the 29 in the header is
            // 25 plus these 4 bytes of id and flags, the same fixed 25 that sendDataPacket adds to
            // its body size.
            synchronized (lock)
            {
                if (debug)
                {
                    log.debug("ping packet header " + header);
                }

                header.writeTo(output);
                output.writeShort(packetId);
                output.writeShort(flags);
                output.flush();

                // onPacketSent runs while the write lock is still held; if the listener sends from
                // this callback on the same thread it re-enters the lock, which Java's
                // synchronized allows.
                if (eventListener != null)
                {
                    eventListener.onPacketSent(header, packetId, flags, (short) 0, (short) 0);
                }
            }
        }
        catch (IOException ioe)
        {
            log.warn("Failed to send ping");

            // The pending entry is dropped so checkTimeouts will not also time it out later, and
            // the listener hears a NACK with code 19, which describeError reports as no route to
            // the packet's destination.
            synchronized (pendingPackets)
            {
                pendingPackets.remove(packetId);
            }

            if (responseListener != null)
            {
                responseListener.onNack(source, token, (byte) 19);
            }

            return ResultCode.SEND_FAILED;
        }

        return ResultCode.SUCCESS;
    }

    public ResultCode sendStatus(byte priority, TransportAddress host, ResponseListener responseListener, Object token,
            boolean unencrypted, boolean reliable, boolean urgent)
    {
        // Draws a fresh packet id and passes disableSeq as false, so 0x08 stays clear and the far
        // side treats this as a new status request rather than an answer to one of its own.
        return sendStatusWithId(priority, host, responseListener, token, unencrypted, reliable, urgent, false,
                context.getNextId());
    }

    private ResultCode sendStatusWithId(byte priority, TransportAddress host, ResponseListener responseListener,
            Object token, boolean unencrypted, boolean reliable, boolean urgent, boolean disableSeq, short packetId)
    {
        // Status flag bits: 0x02 unencrypted, which also makes the packet carry an id list; 0x04 |
        // 0x01 when a listener waits, asking the far side to answer; 0x10 reliable; 0x20 urgent;
        // 0x08 only when answering a remote status with its own id. Example: unencrypted with a
        // listener gives 0x02 | 0x05 = 0x07.
        short flags = 0;

        if (unencrypted)
        {
            flags |= 0x02;
        }

        if (responseListener != null)
        {
            flags |= 0x04 | 0x01;
        }

        if (reliable)
        {
            flags |= 0x10;
        }

        if (urgent)
        {
            flags |= 0x20;
        }

        if (disableSeq)
        {
            flags |= 0x08;
        }

        // Add the list of in-transit packets
        List packetList = new ArrayList();
        // The far side's handleStatus reads an id list only when 0x02 is set, so the list is built
        // only then; it names requests received from this host with the same type byte that are
        // still tracked, telling the far side they arrived.
        if (unencrypted)
        {
            synchronized (receivedRequests)
            {
                for (int i = 0; i < receivedRequests.size(); i++)
                {
                    PacketTimingInfo info = (PacketTimingInfo) receivedRequests.valueAt(i);

                    if (info.getAddress().equals(host) && info.getType() == priority)
                    {
                        packetList.add(new Short(info.getId()));
                    }
                }
            }
        }

        // Size is the 25 fixed bytes, plus 4 for id and flags, plus 2 per listed id. Example: 3
        // listed ids give 3 * 2 + 29 = 35.
        int packetSize = packetList.size() * 2 + 29;

        byte addresExtraType = context.getAddressType(host);

        TransportAddress source = new TransportAddress(context.getLocalAddress(), priority);
        // protocol version 1, status packet
        TransportPacketHeader header = new TransportPacketHeader((byte) 1, (byte) 5,
                packetSize, source, host, addresExtraType);

        // Request id -1 is stored; a status answer is matched in handleStatus by packet id and its
        // 0x08 bit, not by content id.
        if (responseListener != null)
        {
            synchronized (pendingPackets)
            {
                pendingPackets.put(packetId, new PendingRequest(responseListener, token, host,
                        (short) -1, false, priority, true));
            }
        }

        String details = describePacket(true, header, (short) 0, (short) 0, responseListener, token, false,
                (byte) 1, (short) 0, packetId, (short) 0);

        log.info(details);

        // Unlike sendPing, the write and its error handling both run under the lock here, and the
        // event listener is notified only after the lock is released.
        synchronized (lock)
        {
            try
            {
                header.writeTo(output);
                output.writeShort(packetId);
                output.writeShort(flags);

                for (Iterator i = packetList.iterator(); i.hasNext();)
                {
                    Short packetOrigId = (Short) i.next();

                    output.writeShort(packetOrigId.shortValue());
                }

                output.flush();
            }
            catch (IOException ioe)
            {
                log.warn("failed to send status");

                synchronized (pendingPackets)
                {
                    pendingPackets.remove(packetId);
                }

                // On a write failure the pending entry is removed and SEND_FAILED returned; no
                // NACK callback is made to the listener here.
                return ResultCode.SEND_FAILED;
            }
        }

        if (eventListener != null)
        {
            eventListener.onPacketSent(header, packetId, flags, (short) 0, (short) 0);
        }

        return ResultCode.SUCCESS;
    }

    /**
     * Any ping received through the parser stops the keepalive clock by zeroing lastPingTime, so
     * checkTimeouts will not report onReset until sendMagicBytes starts it again.
     */
    @Override
    public void onPing()
    {
        // reset the keepalive timeout
        lastPingTime = 0;
    }

    /**
     * The marker from the far side also stops the keepalive clock, exactly like a ping.
     */
    @Override
    public void onMagicBytes()
    {
        // reset the keepalive timeout
        lastPingTime = 0;
    }

    @Override
    public void onHeader(TransportPacketHeader header)
    {
        // Recording the relay id hint per source address lets every later packet to that address
        // carry the same extra byte, since all send paths read it back through
        // context.getAddressType.
        if (log.isDebugEnabled())
        {
            log.debug("Received packet header: " + header);
        }

        // Save the address type extra byte
        context.setAddressType(header.getSourceAddress(), header.getRelayIdHint());
    }

    /**
     * Process an incoming packet of data
     *
     * @param header PacketHeader containing meta info for the packet
     * @param packet the stream with the packet data
     */
    @Override
    public void onPacket(TransportPacketHeader header, DataInputStream packet)
    {
        // A one-element array lets processPacket and the handlers it calls report a code while
        // their return value is used for something else.
        ResultCode result[] =
        {
            ResultCode.SUCCESS
        };

        try
        {
            // The trace tag names the sending address on all log lines written while this packet
            // is processed; the finally clears it even if a handler throws, so it cannot leak onto
            // the next packet.
            Tracer.setTag(header.getSourceAddress().toString());
            processPacket(result, header, packet);
        }
        finally
        {
            Tracer.reset();
        }
    }

    /**
     * Read from the packet parser and process the packet
     *
     * @return ResultCode
     */
    public ResultCode processInput()
    {
        // Same one-element result holder as in onPacket; here only the catch below changes it.
        ResultCode result[] =
        {
            ResultCode.SUCCESS
        };

        try
        {
            // parse may handle zero, one or several packets per call, calling onHeader and
            // onPacket for each; failures inside processPacket come back as codes, so an
            // IOException here comes from reading the stream.
            parser.parse(input); // onPacket() will be called as packets are parsed from the stream
        }
        catch (IOException ioe)
        {
            // If the thread's interrupt flag is already set it is only logged; an
            // InterruptedIOException without the flag sets it again, so the calling loop can still
            // see that the thread was interrupted.
            if (Thread.currentThread().isInterrupted())
            {
                log.error("Thread " + Thread.currentThread() + " has been interrupted");
            }
            else
            {
                if (ioe instanceof InterruptedIOException)
                {
                    Thread.currentThread().interrupt();
                    log.error("Thread " + Thread.currentThread() + " has been interrupted via InterruptedIOException");
                }
            }

            if (log.isTraceEnabled())
            {
                log.trace("Multiplexer error: ", ioe);
            }

            log.warn("Multiplex processing exception: " + ioe);
            // After a read error the parser is reset so half-parsed bytes are discarded, and every
            // packet still awaiting an answer is failed with code 19 (no route), so no listener is
            // left waiting on this stream.
            resetParser();
            failPendingRequests((byte) 19);
            result[0] = ResultCode.READ_FAILED;
        }

        return result[0];
    }

    /**
     * Do the actual processing on the packet data received form the socket.
     *
     * @param result ResultCode[], the result will be set here
     * @param header TransportPacketHeader for the packet
     * @param packet DataInputStream containing the packet data
     * @return ResultCode indicating success or failure
     */
    public ResultCode processPacket(ResultCode result[], TransportPacketHeader header, DataInputStream packet)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Received all packet data, now processing");
        }

        // An invalid header is answered with a NACK carrying the header's validation error and
        // packet id 0, since the packet's own id has not been read.
        if (header.validate())
        {
            boolean handledCorrect = true;

            // Opcodes: 0 data, 1 ack, 2 nack, 3 ping, 4 partial ack, 5 status, matching the
            // opcodes the send methods put in their headers.
            switch (header.getOpcode())
            {
            case 0: // content
                // findHandler is used here only to learn the endpoint's keys; its result code goes
                // into a throwaway array.
                ResultCode nonUsedResultCode[] = new ResultCode[1];
                EndpointInfo endpointInfo = context.findHandler(header
                        .getDestinationAddress().getTypeByte(), header
                        .getSourceAddress(), nonUsedResultCode);

                boolean markedStream = false;
                // The stream is marked only when the endpoint holds a second key in its token and
                // the stream supports marking, so a failed decode can be replayed; the limit is
                // the payload size, enough to rewind over the whole body.
                if (endpointInfo != null && endpointInfo.getToken() != null && packet.markSupported())
                {
                    packet.mark(header.getPayloadSize());
                    markedStream = true;
                }

                // handleData reads the id and flags, builds the decoder chain with the endpoint's
                // current public key and hands the body to a StreamHandler, leaving the outcome in
                // result[0].
                handledCorrect = handleData(result, header, packet);

                if (endpointInfo != null)
                {
                    // Packets still in flight while the keys were being replaced may use the previous key:
                    // swap the keys and retry, and swap them back if that fails too
                    if ((result[0].equals(ResultCode.DECRYPTION_FAILED) || result[0].equals(ResultCode.UNCOMPRESS_FAILED)) && markedStream)
                    {
                        if (endpointInfo.getToken() != null)
                        {
                            try
                            {
                                // Rewinds to the mark so the packet id and flags are read again on
                                // the retry; if reset fails the retry still runs and reads from
                                // wherever the stream stands.
                                packet.reset();
                            }
                            catch (IOException ioe)
                            {
                                log.warn("Failed to reset input stream to process data again with different key: " + ioe);
                            }

                            // Public key and token trade places and are published with
                            // context.dispatch, so the findHandler lookup inside the retry can see
                            // the swapped keys. Example: public key K2 with token K1 becomes
                            // public key K1 with token K2.
                            byte[] currentPublicKey = endpointInfo.getPublicKey();
                            byte[] currentToken = endpointInfo.getToken();
                            endpointInfo.setPublicKey(currentToken);
                            endpointInfo.setToken(currentPublicKey);

                            log.info("Processing packet failed with decryption failed error code and we have pending encryption key. Retrying with old encryption key");
                            context.dispatch(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(),
                                    false, endpointInfo);
                            // The second attempt writes into the same result array, replacing the
                            // first failure code.
                            handleData(result, header, packet);

                            // On success the swapped order is kept in the context; as the log
                            // says, it is not persisted by this code.
                            if (ResultCode.isSuccess(result[0]))
                            {
                                log.info("Processing data with old encryption key succeeded. Swapped keys but not persisting yet");
                            }
                            else
                            {
                                // The retry failed as well, so the original order is restored and
                                // dispatched again, leaving the endpoint as it was before this
                                // packet.
                                endpointInfo.setPublicKey(currentPublicKey);
                                endpointInfo.setToken(currentToken);
                                context.dispatch(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(),
                                        false, endpointInfo);
                            }
                        }
                    }
                    // Data was processed with the current key while another key is pending:
                    // invalidate the other key unless it has become the current one
                    else if (ResultCode.isSuccess(result[0]) && endpointInfo.getToken() != null)
                    {
                        // Success with the current key while a second key is held: the endpoint is
                        // looked up again, and if it now has no token, or its token differs from
                        // this endpoint's public key, the second key is dropped by setting the
                        // token to null. Example: public K2 with stored token K1; K1 differs from
                        // K2, so K1 is cleared.
                        EndpointInfo postEndpointInfo = context.findHandler(header
                                .getDestinationAddress().getTypeByte(), header
                                .getSourceAddress(), nonUsedResultCode);
                        if (postEndpointInfo == null || postEndpointInfo.getToken() == null
                                || !ByteUtil.areEqual(postEndpointInfo.getToken(), endpointInfo.getPublicKey()))
                        {
                            log.info("Got data with currently active encryption key. Invalidating other encryption key");
                            endpointInfo.setToken(null);
                            context.dispatch(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(),
                                    false, endpointInfo);
                        }
                    }
                }
                break;

            case 1: // ack
                handledCorrect = handleAckPacket(result, header, packet);
                break;

            case 2: // nack
                handledCorrect = handleNackPacket(result, header, packet);
                break;

            case 3: // ping
                handledCorrect = handlePing(result, header, packet);
                break;

            case 4: // partial ack
                handledCorrect = handlePartialAck(result, header, packet);
                break;

            case 5: // status
                handledCorrect = handleStatus(result, header, packet);
                break;

            default:
                // Unknown opcode: NACK code 1 (invalid operation type code, per describeError)
                // with packet id 0; the packet counts as handled, so result[0] stays SUCCESS.
                sendNack(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), (short) 0,
                        (byte) 1);
                handledCorrect = true;
                break;
            }

            if (!handledCorrect)
            {
                return result[0];
            }
        }
        else
        {
            log.warn("invalid packet header " + header.getValidationError());
            sendNack(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), (short) 0,
                    header.getValidationError());
        }

        return result[0];
    }

    /**
     * Runs three independent passes: time out sent packets still pending, partial-ack or drop
     * received requests, and check the keepalive; nothing else in this class triggers them, so it
     * must be called periodically.
     */
    public void checkTimeouts()
    {
        if (shortTimeout > 0 || longTimeout > 0)
        {
            // Timed-out entries are collected under the lock and their listeners called after it
            // is released, so a listener that sends or registers a new request does not run while
            // pendingPackets is held.
            List<PendingRequest> timedoutPackets = new ArrayList<PendingRequest>();

            synchronized (pendingPackets)
            {
                int size = pendingPackets.size();

                for (int i = 0; i < size; i++)
                {
                    PendingRequest pendingRequest = (PendingRequest) pendingPackets.valueAt(i);

                    // Both timeouts are passed; which one applies to an entry is decided inside
                    // PendingRequest.
                    if (pendingRequest.isTimedOut(shortTimeout, longTimeout))
                    {
                        timedoutPackets.add(pendingRequest);

                        // removeAt shifts later entries down one slot, so i-- and size-- make the
                        // loop re-examine the entry that moved into slot i. Example: removing at i
                        // = 2 of 5 entries re-checks index 2 with size 4.
                        pendingPackets.removeAt(i--);
                        size--;
                    }
                }
            }

            // The listeners are called outside the synchronized block
            for (PendingRequest pendingRequest : timedoutPackets)
            {
                if (pendingRequest.getListener() != null)
                {
                    pendingRequest.getListener().onTimeout(pendingRequest.getTarget(), pendingRequest.getContext());
                }
            }
        }

        // The emptiness test is a cheap skip done without the lock; the table is walked again
        // under the lock, where its size is read on every iteration.
        if (!receivedRequests.isEmpty() && (expiryTime > 0 || staleTime > 0))
        {
            synchronized (receivedRequests)
            {
                for (int i = 0; i < receivedRequests.size(); i++)
                {
                    PacketTimingInfo info = (PacketTimingInfo) receivedRequests.valueAt(i);

                    /* Ignore stale received requests */
                    if (info.isStale(staleTime))
                    {
                        // A stale entry is forgotten without any reply; a later sendSimple for it
                        // then returns SUCCESS without sending, and a later sendResponse returns
                        // INVALID.
                        receivedRequests.removeAt(i--);
                    }
                    /* Send partial-acknowledgement for expired packets */
                    else if (info.isExpired(expiryTime))
                    {
                        // Save the address type extra byte
                        byte addressType = context.getAddressType(info.getAddress());

                        // Prepare and then send the packet
                        TransportAddress source = new TransportAddress(context.getLocalAddress(), info.getType());

                        // Partial ack, opcode 4, of 27 bytes: 25 plus the 2-byte id. The far
                        // side's handlePartialAck refreshes its pending entry for this id, so it
                        // does not time out while this side is still working on the request.
                        TransportPacketHeader header = new TransportPacketHeader(
                                (byte) 1,
                                (byte) 4,
                                27,
                                source,
                                info.getAddress(), addressType);

                        synchronized (lock)
                        {
                            try
                            {
                                header.writeTo(output);
                                output.writeShort(info.getId());
                                output.flush();
                                // Resetting the timestamp delays the next partial ack for this
                                // request by another expiryTime.
                                info.resetTimestamp();
                            }
                            catch (IOException ioe)
                            {
                                log.warn("failed to send partial ack");
                                // A write failure returns at once, so the remaining entries and
                                // the keepalive check wait until the next call.
                                return;
                            }
                        }

                        if (eventListener != null)
                        {
                            eventListener.onPacketSent(header, info.getId(), (short) 0, (short) 0, (short) 0);
                        }
                    }
                }
            }
        }

        /* Notify of dropped connection */
        if (lastPingTime != 0 && keepaliveTimeout != 0)
        {
            // Example: keepaliveTimeout 30000 and lastPingTime 1000000; at time 1030001 the
            // difference 30001 exceeds the timeout and onReset fires.
            if (System.currentTimeMillis() - lastPingTime > keepaliveTimeout)
            {
                log.warn("Keepalive timed out");
                // Zeroing the clock first makes onReset fire once per started clock rather than on
                // every later call.
                lastPingTime = 0;

                if (eventListener != null)
                {
                    eventListener.onReset();
                }
            }
        }
    }

    /**
     * Returns true while any sent packet still awaits an answer or any received request is still
     * tracked, and false only when both tables are empty.
     */
    public boolean isIdle()
    {
        synchronized (pendingPackets)
        {
            if (!pendingPackets.isEmpty())
                return true;
        }

        boolean result = false;

        synchronized (receivedRequests)
        {
            if (!receivedRequests.isEmpty())
                result = true;
        }

        return result;
    }

    /**
     * Discards whatever partial packet state the parser holds; processInput calls this after every
     * read error.
     */
    public void resetParser()
    {
        parser.reset();
    }

    /**
     * Non-zero enables the pending-timeout pass of checkTimeouts; 0 disables it only if
     * longTimeout is also 0.
     */
    public void setShortTimeout(int timeout)
    {
        this.shortTimeout = timeout;
    }

    /**
     * Age after which checkTimeouts sends a partial ack for a tracked received request and resets
     * its timestamp; 0 skips that pass only if staleTime is also 0.
     */
    public void setExpiryTime(int expiryTime)
    {
        this.expiryTime = expiryTime;
    }

    /**
     * Age after which checkTimeouts drops a tracked received request without any reply.
     */
    public void setStaleTime(int staleTime)
    {
        this.staleTime = staleTime;
    }

    /**
     * Data flag bits set here: 0x08 sequenced, 0x40 compress, 0x100 urgent, and 0x01 when a
     * listener waits for an ACK. Example: sequenced with a listener gives 0x08 | 0x01 = 0x09.
     */
    public ResultCode sendData(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            ResponseListener responseListener, Object token, boolean sequenced, boolean unencrypted, byte quality,
            boolean compress, boolean urgent, EndpointInfo endpointInfo)
    {
        short flags = 0;

        if (sequenced)
        {
            flags |= 0x08;
        }

        if (compress)
        {
            flags |= 0x40;
        }

        if (urgent)
        {
            flags |= 0x100;
        }

        if (responseListener != null)
        {
            flags |= 0x01;
        }

        // Every data packet gets a new id from the context; that id is the key under which a later
        // ack, nack or response is matched.
        short packetId = context.getNextId();

        if (log.isDebugEnabled())
        {
            log.debug("Sending data [contentId: " + (contentId & 0xffff) + ", commandId: " + (commandId & 0xffff)
                    + "] to " + host);
            log.debug("  assigned packetId " + (packetId & 0xffff));

            if (responseListener != null)
            {
                log.debug("  delivery observer on token: " + token);
            }
        }

        // The given EndpointInfo is passed through; a null one makes sendDataPacket look the
        // endpoint up itself.
        return sendDataPacket(priority, host, contentId, commandId, packetId, data, responseListener, token,
                unencrypted, quality,
                flags, // extra flag field
                endpointInfo);
    }

    public ResultCode sendData(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            ResponseListener responseListener, Object token, boolean sequenced, boolean unencrypted, byte quality,
            boolean compress, boolean urgent)
    {
        // Shorter overloads fill in defaults step by step (urgent false, compress false, quality
        // 1, sequenced and unencrypted false) and all end at the full sendData above.
        return sendData(priority, host, contentId, commandId, data, responseListener, token, sequenced, unencrypted,
                quality, compress, urgent, null);
    }

    @Override
    public ResultCode sendData(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            ResponseListener responseListener, Object token, boolean sequenced, boolean unencrypted, byte quality,
            boolean compress)
    {
        return sendData(priority, host, contentId, commandId, data, responseListener, token, sequenced, unencrypted,
                quality, compress, false);
    }

    public ResultCode sendData(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            ResponseListener responseListener, Object token, boolean sequenced, boolean unencrypted, byte quality)
    {
        return sendData(priority, host, contentId, commandId, data, responseListener, token, sequenced, unencrypted,
                quality, false);
    }

    public ResultCode sendData(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            ResponseListener responseListener, Object token)
    {
        return sendData(priority, host, contentId, commandId, data, responseListener, token, false, false, (byte) 1);
    }

    public ResultCode sendData(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            ResponseListener responseListener, Object token, boolean sequenced, boolean unencrypted)
    {
        return sendData(priority, host, contentId, commandId, data, responseListener, token, sequenced, unencrypted,
                (byte) 1);
    }

    /**
     * Requests always carry 0x10, which makes the receiver track them in receivedRequests and call
     * onAckStream; a listener and a token are both required, since the response is matched back
     * through the listener's pending entry.
     */
    public ResultCode sendRequest(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            ResponseListener responseListener, Object token, boolean unencryption, byte quality, boolean compress,
            EndpointInfo endpointInfo)
    {
        short flags = 0;

        flags |= 0x10;

        if (compress)
        {
            flags |= 0x40;
        }

        if (responseListener != null)
        {
            if (token == null)
            {
                log.error("must pass token to sendRequest()");
                return ResultCode.INVALID;
            }
        }
        else
        {
            log.error("must pass delivery observer to sendRequest()");
            return ResultCode.INVALID;
        }

        short packetId = context.getNextId();

        if (log.isDebugEnabled())
        {
            log.debug("Sending request [contentId: " + (contentId & 0xffff) + ", commandId: " + (commandId & 0xffff)
                    + "] to " + host);
            log.debug("  assigned packetId " + (packetId & 0xffff));

            if (responseListener != null)
            {
                log.debug("  delivery observer on token: " + token);
            }
        }

        // 0x01 is not added here; the pending entry becomes reliable because of 0x10, so a plain
        // ACK only marks it sent and it stays until the response, a NACK or a timeout removes it.
        return sendDataPacket(priority, host, contentId, commandId, packetId, data, responseListener, token,
                unencryption, quality,
                flags, // extra flag field
                endpointInfo);
    }

    @Override
    public ResultCode sendRequest2(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            ResponseListener responseListener, Object token, boolean unencrypted, byte quality, boolean compress)
    {
        // Passes a null EndpointInfo, so sendDataPacket looks the endpoint up.
        return sendRequest(priority, host, contentId, commandId, data, responseListener, token, unencrypted, quality,
                compress, null);
    }

    public ResultCode sendRequest(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            ResponseListener responseListener, Object token, boolean unencryption, byte quality)
    {
        // Uncompressed request with the caller's quality.
        return sendRequest2(priority, host, contentId, commandId, data, responseListener, token, unencryption, quality,
                false);
    }

    public ResultCode sendRequest(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            ResponseListener responseListener, Object token, boolean unencryption)
    {
        return sendRequest(priority, host, contentId, commandId, data, responseListener, token, unencryption,
                (byte) 1);
    }

    @Override
    public ResultCode sendAsync(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            ResponseListener responseListener, Object token)
    {
        // Plain request: encryption on and quality 1.
        return sendRequest(priority, host, contentId, commandId, data, responseListener, token, false, (byte) 1);
    }

    /**
     * Responses carry 0x20 and reuse the request's packet id as their own id, so the requester
     * matches them in parseCodecChain by that id.
     */
    public ResultCode sendResponse(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            Object token, boolean unencryption, byte quality, boolean compress, EndpointInfo endpointInfo)
    {
        short flags = 0;

        flags |= 0x20;

        if (compress)
        {
            flags |= 0x40;
        }

        short responseTo;

        // The token must be the PacketTimingInfo handed to onAckStream; removing it from
        // receivedRequests both checks it and stops further partial acks, so a second response
        // with the same token is refused with INVALID.
        if (token != null && token instanceof PacketTimingInfo)
        {
            synchronized (receivedRequests)
            {
                if (receivedRequests.remove(token) == null)
                {
                    log.warn("Unable to find pending received packet for token(" + token
                            + ") from requestReceived() back to sendResponse()");
                    return ResultCode.INVALID;
                }
            }

            responseTo = ((PacketTimingInfo) token).getId();

            if (log.isDebugEnabled())
            {
                log.debug("Sending response [contentId: " + (contentId & 0xffff) + ", commandId: "
                        + (commandId & 0xffff) + "] to " + host);
                log.debug("  response to packetId " + (responseTo & 0xffff));
            }
        }
        else
        {
            log.error("must pass token(" + token + ") from requestReceived() back to sendResponse()");
            return ResultCode.INVALID;
        }

        // No listener or token is passed, so a response is not tracked in pendingPackets and
        // expects no answer.
        return sendDataPacket(priority, host, contentId, commandId, responseTo, data, null, null, unencryption,
                quality, flags, // extra flag field
                endpointInfo);
    }

    @Override
    public ResultCode sendMessageEx(byte priority, TransportAddress host, short contentId, short commandId,
            Object data, Object token, boolean unencryption, byte quality, boolean compress)
    {
        // The response overloads below add defaults (no compression, quality 1, encryption on) and
        // all end in sendResponse.
        return sendResponse(priority, host, contentId, commandId, data, token, unencryption, quality, compress, null);
    }

    @Override
    public ResultCode sendMessageWithOptions(byte priority, TransportAddress host, short contentId, short commandId,
            Object data, Object token, boolean unencryption, byte quality)
    {
        return sendMessageEx(priority, host, contentId, commandId, data, token, unencryption, quality, false);
    }

    public ResultCode sendMessage(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            Object token, boolean unencryption)
    {
        return sendMessageWithOptions(priority, host, contentId, commandId, data, token, unencryption, (byte) 1);
    }

    @Override
    public ResultCode sendMessage(byte priority, TransportAddress host, short contentId, short commandId, Object data,
            Object token)
    {
        return sendMessageWithOptions(priority, host, contentId, commandId, data, token, false, (byte) 1);
    }

    /**
     * Acknowledges a received packet, or rejects it with a NACK carrying the given error code.
     */
    @Override
    public ResultCode sendSimple(byte priority, TransportAddress host, Object token, boolean ack, byte errorCode)
    {
        // A token that is not a PacketTimingInfo, including the null token that data without 0x01
        // gets, needs no reply, so the call succeeds without sending anything.
        if (token == null || !(token instanceof PacketTimingInfo))
            return ResultCode.SUCCESS;

        PacketTimingInfo info = (PacketTimingInfo) token;

        synchronized (receivedRequests)
        {
            // A token already answered, dropped as stale or never tracked also succeeds silently.
            if (!receivedRequests.containsKey(token))
            {
                return ResultCode.SUCCESS;
            }

            // An ACK is only written for entries marked urgent; for the others the entry stays
            // tracked, and checkTimeouts keeps sending partial acks until it is answered or goes
            // stale.
            if (ack && !info.isUrgent())
            {
                return ResultCode.SUCCESS;
            }

            // Reliable entries survive an ACK so a later response or NACK can still find them;
            // every other entry is removed before the reply is written.
            if (info.isReliable() && ack)
            {
                // no change to receivedRequests
            }
            else
            {
                receivedRequests.remove(token);
            }
        }

        ResultCode code;

        if (ack)
        {
            // Save the address type extra byte
            byte addressType = context.getAddressType(info.getAddress());

            // Prepare and then send the packet
            TransportAddress source = new TransportAddress(context.getLocalAddress(), priority);

            // ACK, opcode 1, of 27 bytes: 25 plus the id. It goes to the address stored in the
            // entry, not to the host argument, and carries the received packet id.
            TransportPacketHeader header = new TransportPacketHeader((byte) 1, (byte) 1,
                    27, source,
                    info.getAddress(), addressType);

            synchronized (lock)
            {
                try
                {
                    header.writeTo(output);
                    output.writeShort(info.getId());
                    output.flush();
                }
                catch (IOException ioe)
                {
                    log.warn("failed to send ack");
                    return ResultCode.SEND_FAILED;
                }
            }

            if (eventListener != null)
            {
                eventListener.onPacketSent(header, info.getId(), (short) 0, (short) 0, (short) 0);
            }

            code = ResultCode.SUCCESS;
        }
        else
        {
            // The NACK uses the entry's address and id with the caller's error code.
            code = sendNack(priority, info.getAddress(), info.getId(), errorCode);
        }

        return code;
    }

    public ResultCode sendSimple(byte priority, TransportAddress host, Object token)
    {
        // Plain ACK with error code 0.
        return sendSimple(priority, host, token, true, (byte) 0);
    }

    /**
     * Process an incoming data packet, dispatching to the proper content handler.
     *
     * @return true if processing was successful
     */
    public boolean handleData(ResultCode result[], TransportPacketHeader header, DataInputStream dataStream)
    {
        boolean debug = log.isDebugEnabled();
        short messageId;
        short flagsAndPriority;

        try
        {
            // First two bytes of data are always the id
            messageId = dataStream.readShort();

            if (debug)
            {
                log.debug("Received packet id " + (messageId & 0xffff));
            }

            // Flags and priority share one short: the priority sits in the low 2 bits and the
            // flags above them. Example: 0x41 gives flags 0x41 >> 2 = 0x10 (request) and priority
            // 0x41 & 3 = 1.
            flagsAndPriority = dataStream.readShort();

            if (debug)
            {
                log.debug("Received flags " + (flagsAndPriority >> 2) + " and priority " + (flagsAndPriority & 3));
            }
        }
        catch (IOException ioe)
        {
            log.warn("failed to read packet identifer or packet flags/priority");
            result[0] = ResultCode.READ_FAILED;
            return false;
        }

        short flags = (short) (flagsAndPriority >> 2);

        // Flag 0x02 marks a fragment; it is always refused with NACK 32, whether or not the sender
        // asked for acknowledgement.
        if ((flags & 0x02) != 0)
        {
            // fragmented packets are not supported
            sendNack(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), messageId, (byte) 32);
            result[0] = ResultCode.FRAGMENT_UNSUPPORTED;
            return false;
        }

        // The codec chain parser reads the rest of the stream and returns either the handler's
        // code or its own failure code.
        result[0] = parseCodecChain(header, messageId, flags, dataStream);

        // The boolean only mirrors the code; processPacket decides on the key-swap retry from
        // result[0].
        if (ResultCode.isFailure(result[0]))
        {
            log.warn("Failed to process payload: " + result[0]);
            return false;
        }

        return true;
    }

    /**
     * Process an incoming ACK packet.
     */
    private boolean handleAckPacket(ResultCode result[], TransportPacketHeader header, DataInputStream dataStream)
    {
        // Each ACK entry is a 2-byte packet id
        int payloadSize = header.getPayloadSize() / 2;

        // Each entry is a 2-byte id, so a 6-byte payload acknowledges 3 packets; a trailing odd
        // byte is never read.
        for (int i = 0; i < payloadSize; i++) // Iterate all packets ACKed
        {
            short packetNo;

            try
            {
                packetNo = dataStream.readShort();
            }
            catch (IOException ioe)
            {
                log.warn("Failed to read packet id from ack packet");
                result[0] = ResultCode.READ_FAILED;
                return false;
            }

            // The packet event fires once per ACK packet, carrying only the first id.
            if (eventListener != null && i == 0)
            {
                eventListener.onPacketReceived(header, packetNo, (byte) 0, (short) 0, (short) 0, (short) 0);
            }

            PendingRequest pendingRequest;

            synchronized (pendingPackets)
            {
                pendingRequest = (PendingRequest) pendingPackets.get2(packetNo);

                // Unknown ids are skipped, for example a repeated ACK for an entry that has
                // already been removed.
                if (pendingRequest == null)
                {
                    log.warn("Received ack for unknown packet id " + (packetNo & 0xffff) + " from "
                            + header.getSourceAddress());
                    continue;
                }

                TransportAddress source = header.getSourceAddress();
                TransportAddress target = pendingRequest.getTarget();

                // The ACK is accepted when either address is missing or sameNode holds for the
                // two; the check is sameNode, not equals.
                if (source == null || target == null || source.sameNode(target))
                {
                    // OK
                }
                else
                {
                    log.warn("Received ack with matching packet (" + (packetNo & 0x0000ffff)
                            + "), but different transport address.");
                    continue;
                }
            }

            // Reliable entries (requests) stay pending after their ACK to wait for the response,
            // with markSent recording the ACK; any other entry is finished and removed.
            if (pendingRequest.isReliable())
            {
                pendingRequest.markSent();
            }
            else
            {
                synchronized (pendingPackets)
                {
                    pendingPackets.remove(packetNo);
                }
            }

            // We don't want to call the listener twice due to different ACKs
            if (pendingRequest.getListener() != null)
            {
                // The listener is cleared after its first success, so a reliable entry that is
                // acknowledged twice reports only once.
                pendingRequest.getListener().onSuccess(header.getSourceAddress(), pendingRequest.getContext());
                pendingRequest.clearListener();
            }

            if (log.isDebugEnabled())
            {
                log.debug("Processed ACK for packet id [" + (packetNo & 0xFFFF) + "], token ["
                        + pendingRequest.getContext() + "]");
            }
        }

        return true;
    }

    /**
     * Process an incoming NACK packet.
     */
    private boolean handleNackPacket(ResultCode result[], TransportPacketHeader header, DataInputStream dataStream)
    {
        // Each nack message is a packetId(2 bytes), failedAddress(8 bytes) and reason(1 byte)
        int totalNackMessages = header.getPayloadSize() / 11;

        // Each entry is 11 bytes (2 id, 8 failing address, 1 reason), matching the 36-byte packet
        // sendNack writes: 25 plus 11. Example: a 22-byte payload holds 2 entries.
        for (int i = 0; i < totalNackMessages; i++)
        {
            short packetNumber = 0;
            byte reason = 0;

            try
            {
                packetNumber = dataStream.readShort();
            }
            catch (IOException ioe)
            {
                log.warn("Failed to read packet id from nack packet");
                result[0] = ResultCode.READ_FAILED;
                return false;
            }

            // Read the address of the point-of-failure (currently unused)
            byte[] failAddress = new byte[8];
            try
            {
                // The 8-byte address is read, and then ignored, only to reach the reason byte.
                dataStream.readFully(failAddress);
            }
            catch (IOException ioe)
            {
                log.warn("Failed to read failure address from nack packet");
                result[0] = ResultCode.READ_FAILED;
                return false;
            }

            // Read the Nack reason code
            try
            {
                reason = dataStream.readByte();
            }
            catch (IOException ioe)
            {
                log.warn("Failed to read reason code from nack packet");
                result[0] = ResultCode.READ_FAILED;
                return false;
            }

            // Find the pending request in question
            PendingRequest pendingRequest;

            synchronized (pendingPackets)
            {
                pendingRequest = (PendingRequest) pendingPackets.get2(packetNumber);

                if (pendingRequest == null)
                {
                    log.warn("Received nack for unknown packet id " + (packetNumber & 0xffff));
                    continue;
                }

                TransportAddress source = header.getSourceAddress();
                TransportAddress target = pendingRequest.getTarget();

                // Same address check as for ACKs; an entry from a node other than its target is
                // left pending.
                if (source == null || target == null || source.sameNode(target))
                {
                    // OK
                }
                else
                {
                    log.warn("Received nack with matching packet (" + (packetNumber & 0x0000ffff)
                            + "), but different transport address.");
                    continue;
                }

                // Remove it from pending packets
                pendingPackets.remove(packetNumber);
            }

            // Reason 64 (out of order, per describeError): the next sequence number for this
            // content id is fetched, offset by the low 16 bits of the clock and stored back with
            // updateSequence, so later sequenced sends start from a new base.
            if (reason == 64)
            {
                // out of order: advance the sequence number, mixing in the current time
                short seqBase = context.nextSequence(header.getDestinationAddress().getTypeByte(), header
                        .getSourceAddress(), pendingRequest.getRequestId());

                // Example: sequence 10 with a clock whose low 16 bits are 500 gives 510; the short
                // sum wraps silently on overflow.
                short timestamp = (short) System.currentTimeMillis();
                seqBase += timestamp;

                context.updateSequence(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(),
                        pendingRequest.getRequestId(), seqBase);
            }

            // Send the packet event
            if (eventListener != null)
            {
                // The packet event fires after the entry is removed and any rebase is done, then
                // the listener hears the reason code.
                eventListener.onPacketReceived(header, packetNumber, reason, (short) 0, (short) 0, (short) 0);
            }

            // Issue the nack to the delivery listener
            pendingRequest.getListener().onNack(header.getSourceAddress(), pendingRequest.getContext(), reason);

            if (log.isDebugEnabled())
            {
                log.debug("Processes NACK for packet id [" + (packetNumber & 0xFFFF) + "], token ["
                        + pendingRequest.getContext() + "], reason " + (reason & 0xFF));
            }
        }

        return true;
    }

    /**
     * Handle a ping packet
     */
    public boolean handlePing(ResultCode result[], TransportPacketHeader header, DataInputStream dataStream)
    {
        short packetNo = 0, flags = 0;

        try
        {
            packetNo = dataStream.readShort();
        }
        catch (IOException ioe)
        {
            log.warn("Failed to read packet id from ping packet");
            result[0] = ResultCode.READ_FAILED;
            return false;
        }

        try
        {
            flags = dataStream.readShort();
        }
        catch (IOException ioe)
        {
            log.warn("Failed to read flags from ping packet");
            result[0] = ResultCode.READ_FAILED;
            return false;
        }

        boolean debug = log.isDebugEnabled();

        if (debug)
        {
            log.debug("Received ping packet id " + (packetNo & 0xffff));
        }

        // The event fires for both ping requests and ping replies, before either is acted on.
        if (eventListener != null)
        {
            // Notify the listener
            eventListener.onPacketReceived(header, packetNo, (byte) 0, flags, (short) 0, (short) 0);
        }

        // Get any extra addresses
        TransportAddress[] extraAddress = null;

        int n = 0;

        // Flag 0x02 means 8-byte addresses follow the 4 bytes of id and flags. Example: a 20-byte
        // payload gives (20 - 4) / 8 = 2 addresses.
        if ((flags & 0x02) != 0)
        {
            n = (header.getPayloadSize() - 2 - 2) / 8;

            extraAddress = new TransportAddress[n];

            byte[] addressData = new byte[8];

            for (int i = 0; i < n; i++)
            {
                try
                {
                    dataStream.readFully(addressData, 0, 8);
                }
                catch (IOException ioe)
                {
                    log.warn("Failed to read ping link address");
                    result[0] = ResultCode.READ_FAILED;
                    return false;
                }

                extraAddress[i] = new TransportAddress();
                extraAddress[i].readFromBytes(addressData);
            }
        }

        // Flag 0x01 marks a reply to one of our pings: its entry is removed by id and the listener
        // told of success.
        if ((flags & 0x01) != 0)
        {
            // this is a reply to our ping
            PendingRequest pendingRequest;

            synchronized (pendingPackets)
            {
                pendingRequest = (PendingRequest) pendingPackets.remove(packetNo);
            }

            if (pendingRequest != null)
            {
                pendingRequest.getListener().onSuccess(header.getSourceAddress(), pendingRequest.getContext());
            }
            else
            {
                log.warn("Received ping response for unknown packet id " + (packetNo & 0xFFFF));
            }
        }
        else
        {
            // Save the address type extra byte
            byte addressType = context.getAddressType(header.getSourceAddress());

            // The reply reuses the received packet size and swaps source and destination.
            TransportPacketHeader packetHeader = new TransportPacketHeader((byte) 1,
                    (byte) 3, header.getPacketSize(),
                    header.getDestinationAddress(), header.getSourceAddress(), addressType);

            if (debug)
            {
                log.debug("Sending ping reply to packet id " + (packetNo & 0xFFFF));
            }

            // Only 0x01 is added to mark the reply; all other bits, 0x02 included, are echoed, so
            // any extra addresses go back in the order they arrived.
            flags |= 0x01;

            synchronized (lock)
            {
                if (debug)
                {
                    log.debug("ping header: " + packetHeader);
                }

                try
                {
                    packetHeader.writeTo(output);
                    output.writeShort(packetNo);
                    output.writeShort(flags);

                    if ((flags & 0x02) != 0)
                    {
                        for (int i = 0; i < n; i++)
                        {
                            extraAddress[i].writeTo(output);
                        }
                    }

                    output.flush();
                }
                catch (IOException ioe)
                {
                    log.warn("Failed to send ping reply");
                    result[0] = ResultCode.SEND_FAILED;
                    return false;
                }
            }

            if (eventListener != null)
            {
                eventListener.onPacketSent(packetHeader, packetNo, flags, (short) 0, (short) 0);
            }
        }

        return true;
    }

    /**
     * Handle partial ack packet.
     */
    private boolean handlePartialAck(ResultCode result[], TransportPacketHeader header, DataInputStream dataStream)
    {
        // Each entry is a 2-byte packet id
        int payloadSize = header.getPayloadSize() / 2;

        // Same 2-byte entries as an ACK, but the entry stays pending and only its timestamp is
        // refreshed, which postpones its timeout.
        for (int i = 0; i < payloadSize; i++) // Iterate all packets received
        {
            short packetNo;

            try
            {
                packetNo = dataStream.readShort();
            }
            catch (IOException ioe)
            {
                log.warn("Failed to read packet id from partial ack packet");
                result[0] = ResultCode.READ_FAILED;
                return false;
            }

            if (eventListener != null)
            {
                eventListener.onPacketReceived(header, packetNo, (byte) 0, (short) 0, (short) 0, (short) 0);
            }

            PendingRequest pendingRequest;

            synchronized (pendingPackets)
            {
                pendingRequest = (PendingRequest) pendingPackets.get2(packetNo);
                if (pendingRequest == null)
                {
                    log.warn("Received pack for unknown packet id " + (packetNo & 0x0000ffff) + " from "
                            + header.getSourceAddress());
                    continue;
                }

                TransportAddress source = header.getSourceAddress();
                TransportAddress target = pendingRequest.getTarget();

                if (source == null || target == null || source.sameNode(target))
                {
                    // OK
                }
                else
                {
                    log.warn("Received pack with matching packet (" + packetNo + "), but different transport address.");
                    continue;
                }
            }

            pendingRequest.refreshTimestamp();

            if (log.isDebugEnabled())
                log.debug("Processed PACK for packet id [" + (packetNo & 0xFFFF) + "], token ["
                        + pendingRequest.getContext() + "]");
        }

        return true;
    }

    /**
     * Handle status packet.
     */
    private boolean handleStatus(ResultCode result[], TransportPacketHeader header, DataInputStream dataStream)
    {
        short packetNo, flags;

        try
        {
            packetNo = dataStream.readShort();
            flags = dataStream.readShort();
        }
        catch (IOException ioe)
        {
            log.error("Failed to read packet id and flags from 'status' packet", ioe);
            result[0] = ResultCode.READ_FAILED;
            return false;
        }

        if (eventListener != null)
        {
            eventListener.onPacketReceived(header, packetNo, (byte) 0, flags, (short) 0, (short) 0);
        }

        // 0x08 marks this status as the answer to one of ours; if its id is no longer pending, the
        // packet is ignored with IGNORED yet still counts as handled.
        if ((flags & 0x08) != 0)
        {
            // Check if we are waiting for this response
            synchronized (pendingPackets)
            {
                if (!pendingPackets.containsKey(packetNo))
                {
                    log.warn("Ignoring an unexpected status response with packet id " + packetNo);
                    // Keep on processing the following request.
                    result[0] = ResultCode.IGNORED;
                    return true;
                }
            }
        }

        // Get list of packet numbers
        if ((flags & 0x02) != 0)
        {
            // The listed ids are kept as keys of a map with a dummy value, only for the
            // containsKey test below.
            IntArrayMap packetList = new IntArrayMap();

            // Example: a 10-byte payload gives (10 - 3) / 2 = 3 ids with integer division.
            int payloadSize = (header.getPayloadSize() - 2 - 1) / 2;

            for (int i = 0; i < payloadSize; i++) // Iterate all packets received
            {
                short listedPacketNo;

                try
                {
                    listedPacketNo = dataStream.readShort();
                }
                catch (IOException e)
                {
                    log.warn("Failed to read packet id from status packet");
                    result[0] = ResultCode.READ_FAILED;
                    return false;
                }

                packetList.put(listedPacketNo, this);
            }

            // The answer's own id is added, so the status request it answers is refreshed below
            // rather than timed out.
            if ((flags & 0x08) != 0)
            {
                packetList.put(packetNo, this);
            }

            // A list of expired pending requests to time-out
            List expiredRequests = new ArrayList();

            synchronized (pendingPackets)
            {
                int size = pendingPackets.size();

                for (int i = 0; i < size; i++)
                {
                    PendingRequest pendingRequest = (PendingRequest) pendingPackets.valueAt(i);

                    // Only requests sent to the sender of this STATUS packet, with the same type
                    if (pendingRequest.getTarget().equals(header.getSourceAddress())
                            && pendingRequest.getPriority() == header.getDestinationAddress().getTypeByte())
                    {
                        // Only pending entries for the sender with the same type byte are judged;
                        // the map key is cast back to a short to compare with the listed shorts.
                        short pendingId = (short) pendingPackets.keyAt(i);

                        // Listed: the far side holds this packet, so its timeout is refreshed.
                        if (packetList.containsKey(pendingId))
                        {
                            pendingRequest.refreshTimestamp();
                            if (packetNo != pendingId)
                            {
                                if (log.isDebugEnabled())
                                {
                                    log.debug("received partial ack for packet id " + (pendingId & 0xffff) + ", token "
                                            + pendingRequest.getContext() + " (via STATUS packet)");
                                }
                            }
                        }
                        else if (pendingRequest.isFresh())
                        {
                            // this request is still fresh, don't give up on it
                            if (log.isDebugEnabled())
                            {
                                log.debug("Packet " + (pendingId & 0xffff) + " was not listed in received STATUS packet but it was sent recently. Not resending it yet, token "
                                        + pendingRequest.getContext());
                            }
                        }
                        else
                        {
                            // Neither listed nor recently sent: entries that expect a response get
                            // a shortened deadline through adjustTimestamp and may survive further
                            // status packets, while all others are treated as lost and timed out
                            // now.
                            if (pendingRequest.isResponseExpected())
                            {
                                // slowly time out this pending request,
                                // unless we keep receiving STATUS packets
                                // that have the pendingRequest on the list
                                if (log.isDebugEnabled())
                                {
                                    log.debug("Timing out pending STATUS packet " + (pendingId & 0xffff)
                                            + " sooner (not immediately) as its packet id is not in STATUS list, token "
                                            + pendingRequest.getContext());
                                }
                                pendingRequest.adjustTimestamp(shortTimeout, longTimeout);
                            }
                            else
                            {
                                if (log.isDebugEnabled())
                                {
                                    log.debug("Time-out pending packet " + (pendingId & 0xffff)
                                            + " immediately as its packet id is not in STATUS list, token "
                                            + pendingRequest.getContext());
                                }
                                // Not listed in the received STATUS packet: the send is assumed to have failed
                                expiredRequests.add(pendingRequest);

                                // Remove the Pending request so we don't call the listener twice
                                pendingPackets.removeAt(i--);
                                size--;
                            }
                        }
                    }
                }
            }

            // This will call onTimeout() on all expired requests
            for (PendingRequest pendingRequest : (List<PendingRequest>) expiredRequests)
            {
                // Listeners are called after the lock is released, as in checkTimeouts.
                if (pendingRequest.getListener() != null)
                {
                    pendingRequest.getListener().onTimeout(pendingRequest.getTarget(), pendingRequest.getContext());
                }
            }
        }

        if (eventListener != null)
        {
            // Bits 0x10 and 0x20 go to the event listener; sendStatusWithId sets them for reliable
            // and urgent sends.
            eventListener.onPacketComplete(header, (flags & 0x10) != 0, (flags & 0x20) != 0);
        }

        // The answer to our status: the entry is removed and its listener told of success.
        if ((flags & 0x08) != 0)
        {
            PendingRequest pendingRequest;

            synchronized (pendingPackets)
            {
                pendingRequest = (PendingRequest) pendingPackets.remove(packetNo);
            }

            if (pendingRequest != null)
            {
                pendingRequest.getListener().onSuccess(header.getSourceAddress(), pendingRequest.getContext());
            }
            else
            {
                log.warn("Received status response for unknown packet id " + (packetNo & 0xFFFF));
            }
        }
        // If the remote side requested a STATUS, send our status back using its packet id
        else if ((flags & 0x04) != 0)
        {
            // The far side asked for our status (0x04): answer with its own packet id, with 0x08
            // set through disableSeq, and list our received requests when its 0x02 bit was set.
            byte type = header.getDestinationAddress().getTypeByte();
            TransportAddress host = header.getSourceAddress();
            boolean unencrypted = (flags & 0x02) != 0;
            // Without a route checker both values stay false.
            boolean reliable = routeChecker != null ? routeChecker.isBlocked(type, host) : false;
            boolean urgent = routeChecker != null ? routeChecker.isAllowed(type, host) : false;

            sendStatusWithId(type, host, null, null, unencrypted, reliable, urgent, true, packetNo);
        }
        else if ((flags & 0x01) != 0)
        {
            // The remote side expects an ACK

            // Save the address type extra byte
            byte addressType = context.getAddressType(header.getSourceAddress());

            // Prepare and then send the packet
            TransportPacketHeader packetHeader = new TransportPacketHeader((byte) 1,
                    (byte) 1,
                    27, header.getDestinationAddress(), header.getSourceAddress(), addressType);

            // ACK, opcode 1, of 27 bytes echoing the status id; onPacketSent receives the received
            // status flags.
            synchronized (lock)
            {
                try
                {
                    packetHeader.writeTo(output);
                    output.writeShort(packetNo);
                    output.flush();
                }
                catch (IOException ioe)
                {
                    log.warn("failed to send ack");
                    return false;
                }
            }

            if (eventListener != null)
            {
                eventListener.onPacketSent(packetHeader, packetNo, flags, (short) 0, (short) 0);
            }
        }

        return true;
    }

    /**
     * Parses the packet's codec chain and performs each specified decoding
     * transformation on the packet data in turn.
     *
     * @param header
     *            the header of the packet to process
     * @param packetId
     *            the ID of the packet being received (used for NACKing)
     * @param flags
     *            the flags field for the packet
     * @param dataStream
     *            the stream from which the remainder of the packet's data is
     *            read
     */
    private ResultCode parseCodecChain(TransportPacketHeader header, short packetId, short flags,
            DataInputStream dataStream)
    {
        short packetSequence = 0;

        // A sequenced packet carries a 2-byte sequence number before the codec chain length.
        if ((flags & 0x08) != 0)
        {
            try
            {
                packetSequence = dataStream.readShort();
            }
            catch (IOException ioe)
            {
                log.warn("Failed to read packet sequence number");
                return ResultCode.READ_FAILED;
            }
        }

        // Get the chain length
        byte codecChainLength;
        try
        {
            // One signed byte gives the descriptor length; each single-byte descriptor consumes
            // one unit of it.
            codecChainLength = dataStream.readByte();
        }
        catch (IOException ioe)
        {
            log.warn("Failed to read codec chain length");
            return ResultCode.READ_FAILED;
        }

        // Build the codec chain
        List codecIDs = new ArrayList();
        boolean errorInChain = false;

        // A zero or negative length means no codecs, and the body is read as it is.
        while (codecChainLength > 0)
        {
            byte firstByte;

            try
            {
                firstByte = dataStream.readByte();
            }
            catch (IOException ioe)
            {
                log.warn("Failed to read codec chain descriptor");

                // Errors here are NACKed with 50 (invalid codec descriptor) only if the sender
                // asked for acknowledgement (0x01) or sent a request (0x10); every NACK in this
                // method follows that rule.
                if ((flags & 0x01) != 0 || (flags & 0x10) != 0)
                {
                    sendNack(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), packetId,
                            (byte) 50);
                }

                errorInChain = true;
                break;
            }

            codecChainLength--;

            short codecId = (short) firstByte;

            // A first byte with its top three bits set (0xe0) starts a two-byte descriptor, the
            // counterpart of the 0xe000 test in writeCodecDescriptor. Example: 0x40 is
            // single-byte, since 0x40 & 0xe0 = 0x40.
            if ((firstByte & 0xe0) == 0xe0)
            {
                // Multi-byte descriptor
                if (codecChainLength == 0)
                {
                    log.warn("Codec chain descriptor ended unexpectedly");

                    if ((flags & 0x01) != 0 || (flags & 0x10) != 0)
                    {
                        sendNack(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), packetId,
                                (byte) 50);
                    }

                    errorInChain = true;
                    break;
                }

                try
                {
                    codecId = (short) (dataStream.readByte() | codecId << 8);
                }
                catch (IOException ioe)
                {
                    log.warn("Failed to read codec chain descriptor");

                    if ((flags & 0x01) != 0 || (flags & 0x10) != 0)
                    {
                        sendNack(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), packetId,
                                (byte) 50);
                    }

                    errorInChain = true;
                    break;
                }
            }

            codecIDs.add(new Short(codecId));
        }

        boolean isDebug = log.isDebugEnabled();
        ResultCode resultCode[] =
        {
            ResultCode.SUCCESS
        };
        // The endpoint lookup supplies the key; a missing endpoint leaves the key null, and its
        // result code picks the NACK reason below.
        EndpointInfo endpointInfo = context.findHandler(header.getDestinationAddress().getTypeByte(),
                header.getSourceAddress(), resultCode);
        byte[] publicKey = (endpointInfo == null ? null : endpointInfo.getPublicKey());

        InputStream dataStream2 = dataStream;
        boolean wasZlibEncoded = false;

        // Process the codec chain until empty, unknown codec, or error
        Iterator codecItr = codecIDs.iterator();

        // Each codec wraps the previous stream in descriptor order, so the first descriptor
        // decodes the raw bytes. Example: descriptors 32 then 64 give decoder64 over decoder32
        // over the raw stream.
        while (!errorInChain && codecItr.hasNext())
        {
            short codecId = ((Short) codecItr.next()).shortValue();

            InputStream dataStream3 = null;

            boolean requireKey = false;

            switch (codecId)
            {
            // Codec 32 needs no key.
            case 32:
                dataStream3 = createDecodingStream(codecId, publicKey, dataStream2);
                break;

            case 64:
                // Codec 64 needs a key and sets wasZlibEncoded, which exempts the packet from the
                // allowed-commands check below and is stored on the header.
                wasZlibEncoded = true;
                requireKey = true;

                if (publicKey != null)
                {
                    dataStream3 = createDecodingStream(codecId, publicKey, dataStream2);
                }
                break;

            case 96:
            case 97:
                requireKey = true;

                if (publicKey != null)
                {
                    dataStream3 = createDecodingStream(codecId, publicKey, dataStream2);
                }
                break;

            default:
                // Unknown codec
                log.warn("Unknown codec id " + (codecId & 0xffff));

                if ((flags & 0x01) != 0 || (flags & 0x10) != 0)
                {
                    sendNack(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), packetId,
                            (byte) 48);
                }

                errorInChain = true;
                break;
            }

            if (errorInChain)
            {
                break;
            }

            // A keyed codec with no key: NACK 26 (end point unknown) when the lookup reported
            // UNKNOWN_ENDPOINT, otherwise 49 (codec processing error).
            if (requireKey && publicKey == null)
            {
                log.warn("received message from unknown endpoint " + header.getSourceAddress());

                int ackReason = 49;

                if (resultCode[0].equals(ResultCode.UNKNOWN_ENDPOINT))
                {
                    ackReason = 26;
                }

                if ((flags & 0x01) != 0 || (flags & 0x10) != 0)
                {
                    sendNack(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), packetId,
                            (byte) ackReason);
                }

                errorInChain = true;
            }
            else if (dataStream3 != null)
            {
                // A created stream becomes the new head of the chain; a null from
                // createDecodingStream falls to the next branch and ends the packet with NACK 49.
                dataStream2 = dataStream3;
            }
            else
            {
                // Failed initialization of codec
                if ((flags & 0x01) != 0 || (flags & 0x10) != 0)
                {
                    sendNack(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), packetId,
                            (byte) 49);
                }

                errorInChain = true;
            }
        }

        header.setAcknowledged(wasZlibEncoded);

        // Chain errors drop the packet but report SUCCESS, so processPacket neither logs a failure
        // nor retries with the other key.
        if (errorInChain)
        {
            closeQuietly(dataStream2);

            // Just skip the packet
            return ResultCode.SUCCESS;
        }

        if (isDebug)
        {
            log.debug("codec chain built with " + codecIDs.size() + " codecs " + codecIDs);
        }

        short contentId;
        short type;

        try
        {
            DataInputStream in;

            // The stream is reused if it already is a DataInputStream, otherwise wrapped for
            // readShort.
            if (dataStream2 instanceof DataInputStream)
            {
                in = (DataInputStream) dataStream2;
            }
            else
            {
                in = new DataInputStream(dataStream2);
            }

            contentId = in.readShort();
            type = in.readShort();
        }
        catch (IOException ioe)
        {
            // reading failed
            closeQuietly(dataStream2);

            // Decompression errors are recognised by the exception's class name and reported as
            // UNCOMPRESS_FAILED, which processPacket treats like a decryption failure and retries
            // with the other key.
            String className = ioe.getClass().getName();
            if (className.equals("java.util.zip.ZipException"))
            {
                log.warn("Failed to uncompress packet content identifier with error = " + ioe);
                return ResultCode.UNCOMPRESS_FAILED;
            }
            log.warn("Failed to read packet content identifier with error = " + ioe);
            return ResultCode.READ_FAILED;
        }

        if (isDebug)
        {
            log.debug("Received content id " + (contentId & 0xFFFF) + ", command id " + (type & 0xFFFF));
        }

        // Unencrypted data from an endpoint with which we share a key is only accepted for allowed commands
        if (!wasZlibEncoded && publicKey != null)
        {
            // Data that did not pass through codec 64 while the endpoint has a key must be listed
            // in allowedCommands for its content id and command id, or come from an address with
            // instance id 0 and type 0; otherwise it is dropped with NACK 49 and still reports
            // SUCCESS.
            boolean allowed = false;

            synchronized (allowedCommands)
            {
                List list = (List) allowedCommands.get2(contentId);

                // Example: a list of [3, 7] allows commands 3 and 7 only, while [-1] allows every
                // command.
                if (list != null)
                    allowed = list.contains(new Integer(type)) || list.contains(new Integer(-1));
            }

            if (!allowed)
            {
                // Only the address with instance id and type zero may send such data
                TransportAddress source = header.getSourceAddress();

                if (source.getInstanceId() != 0 || source.getTypeByte() != 0)
                {
                    log.warn("Received unencrypted data (content id " + (contentId & 0xffff) + ", command id "
                            + (type & 0xffff) + ") from endpoint with which we share an encryption key ("
                            + source.getNodeId() + "-" + source.getInstanceId() + "-" + source.getTypeByte()
                            + ") => ignoring data");

                    if ((flags & 0x01) != 0 || (flags & 0x10) != 0)
                    {
                        sendNack(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), packetId,
                                (byte) 49);
                    }

                    closeQuietly(dataStream2);
                    return ResultCode.SUCCESS; // don't want to change return value
                }
            }
        }

        // attempt to locate a register handler listener
        int key0 = contentId << 16;
        // key1 holds the destination type byte in the low half and the content id in the high
        // half, as setHandler builds it; key2 is the content id with type 0. Example: type 2 and
        // content id 256 give key1 0x01000002 and key2 0x01000000.
        int key1 = header.getDestinationAddress().getTypeByte() | key0;
        int key2 = contentId << 16;

        StreamHandler streamHandler = null;

        synchronized (handlersByAddress)
        {
            // Lookup order per source: exact type and content, content with type 0, any content
            // for this type (0xFFFF0000 | type), then any content with type 0; the last two are
            // what registering content id -1 produces.
            IntArrayMap handlers = (IntArrayMap) handlersByAddress.get(header.getSourceAddress());

            if (handlers != null)
            {
                // try type specific
                streamHandler = (StreamHandler) handlers.get2(key1);

                // then service specific
                if (streamHandler == null)
                {
                    streamHandler = (StreamHandler) handlers.get2(key2);

                    // then everything
                    if (streamHandler == null)
                    {
                        streamHandler = (StreamHandler) handlers.get2(0xFFFF0000 | header.getDestinationAddress().getTypeByte());

                        // then no-specific-id
                        if (streamHandler == null)
                        {
                            streamHandler = (StreamHandler) handlers.get2(0xFFFF0000);
                        }
                    }
                }
            }

            // if there is no handler for this source address and it has a non-zero type,
            // look for a handler for the same node and instance with type zero
            if (streamHandler == null && header.getSourceAddress().getTypeByte() != 0)
            {
                TransportAddress handlerAddress = new TransportAddress(header.getSourceAddress().getNodeId(), header
                        .getSourceAddress().getInstanceId(), (byte) 0);

                IntArrayMap aliasHandlers = (IntArrayMap) handlersByAddress.get(handlerAddress);

                if (aliasHandlers != null)
                {
                    // try type specific
                    streamHandler = (StreamHandler) aliasHandlers.get2(key1);

                    // then service specific
                    if (streamHandler == null)
                    {
                        streamHandler = (StreamHandler) aliasHandlers.get2(key2);

                        // then everything
                        if (streamHandler == null)
                        {
                            streamHandler = (StreamHandler) aliasHandlers.get2(0xFFFF0000
                                    | header.getDestinationAddress().getTypeByte());

                            // then no-specific-id
                            if (streamHandler == null)
                            {
                                streamHandler = (StreamHandler) aliasHandlers.get2(0xFFFF0000);
                            }
                        }
                    }
                }
            }
        }

        // Try finding a general data stream handler
        if (streamHandler == null)
        {
            // Global handlers are tried with the two exact keys only; defaultHandler is the last
            // resort.
            synchronized (globalHandlers)
            {
                streamHandler = (StreamHandler) globalHandlers.get2(key1);

                if (streamHandler == null)
                {
                    streamHandler = (StreamHandler) globalHandlers.get2(key2);

                    // Use the default handler, if set
                    if (streamHandler == null)
                    {
                        streamHandler = defaultHandler;
                    }
                }
            }
        }

        // No handler at all: NACK 24 (content handler unavailable) if acknowledgement was asked
        // for, and the packet is dropped with SUCCESS.
        if (streamHandler == null)
        {
            log.warn("No content handler available => ignoring data");

            closeQuietly(dataStream2);

            if ((flags & 0x01) != 0 || (flags & 0x10) != 0)
            {
                sendNack(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), packetId,
                        (byte) 24);
            }

            return ResultCode.SUCCESS;
        }

        if ((flags & 0x08) != 0)
        {
            if (isDebug)
            {
                log.debug("Received sequence number" + (packetSequence & 0xFFFF));
            }

            // Set the sequence base
            if ((packetSequence & 0x8000) != 0)
            {
                context.recordSequence(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(),
                        contentId, (short) (packetSequence & 0x7fff));
            }
            else // check in order
            {
                short simpleSeq = context.peekSequence(header.getDestinationAddress().getTypeByte(), header
                        .getSourceAddress(), contentId);
                // Otherwise the expected number is peeked, masked to 15 bits, and must equal the
                // packet's; a mismatch is NACKed with 64 and dropped, which makes the sender
                // rebase in handleNackPacket.
                simpleSeq = (short) (simpleSeq & 0x7fff);

                if (packetSequence != simpleSeq)
                {
                    // Packet was received out of order
                    log.warn("Received packet out of order");
                    sendNack(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), packetId,
                            (byte) 64);
                    closeQuietly(dataStream2);
                    return ResultCode.SUCCESS;
                }
            }
        }

        ResultCode result = ResultCode.SUCCESS;

        // 0x20 marks a response, 0x10 a request, anything else plain data; they go to
        // onControlStream, onAckStream and onDataStream respectively.
        if ((flags & 0x20) != 0)
        {
            // Look up the original request through the original packet id
            PendingRequest pendingRequest = null;
            // Bit 0x80 skips the pending lookup, so such a response is logged as unknown and never
            // reaches the handler.
            if ((flags & 0x80) == 0)
            {
                synchronized (pendingPackets)
                {
                    boolean removePending = true;
                    pendingRequest = (PendingRequest) pendingPackets.get2(packetId);

                    // Responses from a different address are ignored
                    if (pendingRequest != null)
                    {
                        TransportAddress source = header.getSourceAddress();
                        TransportAddress target = pendingRequest.getTarget();

                        // An entry for another node is left pending, and the response is treated
                        // as unknown.
                        if (source == null || target == null || source.sameNode(target))
                        {
                            // OK
                        }
                        else
                        {
                            log.warn("Received response with matching packet (" + packetId
                                    + "), but different transport address.");
                            removePending = false;
                            pendingRequest = null;
                        }
                    }

                    if (removePending)
                    {
                        pendingPackets.remove(packetId);
                    }
                }
            }

            if (pendingRequest == null)
            {
                log.warn("Received response for unknown packet id " + (packetId & 0xFFFF));
            }
            // A response whose content id differs from the original request is dropped
            else if (pendingRequest.getRequestId() != contentId)
            {
                // The response's content id must equal the one the request was sent with, which
                // sendDataPacket stored as the entry's request id.
                log.error("Received response (packet id " + (packetId & 0xffff) + ") whose content id ("
                        + (contentId & 0xffff) + ") does not match the content id of the original request ("
                        + pendingRequest.getRequestId() + ") - ignoring packet");
            }
            else
            {
                Object token = pendingRequest.getContext();

                if (pendingRequest.getListener() != null)
                {
                    // The listener hears of success before the handler receives the body, and the
                    // handler gets the original request's token.
                    pendingRequest.getListener().onSuccess(header.getSourceAddress(), token);
                }

                String details = describePacket(false, header, contentId, type, null, token, false,
                        (byte) 1, flags, packetId, (short) 0);
                log.info(details);

                if (isDebug)
                    log.debug("passing response to content handler, original token: " + token);

                result = streamHandler.onControlStream(token, header, contentId, type, dataStream2);
            }
        }
        else if ((flags & 0x10) != 0)
        {
            // Requests are wrapped in an object with the packet ID and type so they can be answered later
            PacketTimingInfo timingInfo = new PacketTimingInfo(header.getSourceAddress(), packetId, true, ((flags & 0x01) != 0),
                    header.getDestinationAddress().getTypeByte());

            // Requests stay tracked until sendResponse or sendSimple answers them or checkTimeouts
            // drops them as stale; meanwhile checkTimeouts sends partial acks for them and
            // sendStatusWithId lists them.
            synchronized (receivedRequests)
            {
                receivedRequests.put(timingInfo, timingInfo);
            }

            // Forward the request to the appropriate handler
            if (isDebug)
                log.debug("passing request to content handler");

            String details = describePacket(false, header, contentId, type, null, timingInfo, false,
                    (byte) 1, flags, packetId, (short) 0);

            log.info(details);

            result = streamHandler.onAckStream(timingInfo, header, contentId, type, dataStream2);
        }
        else
        {
            PacketTimingInfo info = null;

            if ((flags & 0x01) != 0)
            /*
             * save all ACK_EXPECTED packets for possible later ACK from client
             */
            {
                // Only data asking for acknowledgement (0x01) is tracked; other data reaches the
                // handler with a null token, so sendSimple on it does nothing.
                info = new PacketTimingInfo(header.getSourceAddress(), packetId, false, true, header
                        .getDestinationAddress().getTypeByte());

                synchronized (receivedRequests)
                {
                    receivedRequests.put(info, info);
                }
            }

            if (isDebug)
                log.debug("passing data to content handler");

            String details = describePacket(false, header, contentId, type, null, info, false,
                    (byte) 1, flags, packetId, (short) 0);

            log.info(details);

            result = streamHandler.onDataStream(info, header, contentId, type, dataStream2);
        }

        if (isDebug)
            log.debug("...content handler returned result code: " + result);

        // The receive event fires after the handler returns, carrying the content and command ids.
        if (eventListener != null)
        {
            eventListener.onPacketReceived(header, packetId, (byte) 0, flags, contentId, type);
        }

        return result;
    }

    /**
     * Sends a NACK packet for the specified packet, of the specified error code.
     */
    private ResultCode sendNack(byte type, TransportAddress host, short packetNo, byte errorCode)
    {
        // The source is the local address with the given type byte; callers pass the type byte of
        // the address the failed packet was sent to, so the NACK comes from that address.
        TransportAddress source = new TransportAddress(context.getLocalAddress(), type);

        // Save the address type extra byte
        byte addressType = context.getAddressType(host);

        // Prepare and then send the packet
        TransportPacketHeader header = new TransportPacketHeader((byte) 1, (byte) 2,
                36, source, host, addressType);

        String details = describePacket(true, header, (short) 0, (short) 0, null, null, false,
                (byte) 1, (short) 0, packetNo, (short) errorCode);

        log.info(details);

        synchronized (lock)
        {
            try
            {
                // Writes id, the local address and the error byte, the 11 bytes the 36 in the
                // header counts above 25 and that handleNackPacket reads back per entry.
                header.writeTo(output);
                output.writeShort(packetNo);
                source.writeTo(output);
                output.write(errorCode);
                output.flush();
            }
            catch (IOException ioe)
            {
                log.warn("Failed to send nack");
                return ResultCode.SEND_FAILED;
            }
        }

        if (eventListener != null)
        {
            eventListener.onPacketSent(header, packetNo, (short) 0, (short) 0, (short) 0);
        }

        return ResultCode.SUCCESS;
    }

    /**
     * Notifies clients with pending requests of failure.
     *
     * @param errorCode
     *            the error code with which to notify the client
     */
    public void failPendingRequests(byte errorCode)
    {
        // Drains pendingPackets one entry at a time, locking only for each removal, so listeners
        // run unlocked; entries without a listener are dropped silently.
        PendingRequest pendingRequest;

        while ((pendingRequest = pollPendingRequest()) != null)
        {
            if (pendingRequest.getListener() != null)
            {
                // Each listener receives the local address with the request's priority, not the
                // original target.
                TransportAddress target = new TransportAddress(context.getLocalAddress(), pendingRequest.getPriority());

                pendingRequest.getListener().onNack(target, pendingRequest.getContext(), errorCode);
            }
        }
    }

    /**
     * Return the oldest inflight request, and remove it from the hash table
     */
    private PendingRequest pollPendingRequest()
    {
        PendingRequest request = null;

        synchronized (pendingPackets)
        {
            if (pendingPackets.size() > 0)
            {
                // Takes whichever entry the map holds at index 0.
                request = (PendingRequest) pendingPackets.removeAt(0);
            }

            return request;
        }
    }

    /**
     * Builds a data packet, runs its payload through the codec chain of the endpoint and
     * writes it to the output stream.
     *
     * @param priority byte containing the type of the source address
     * @param host TransportAddress to send the packet to
     * @param contentId the content id of the payload
     * @param commandId the command id of the payload
     * @param packetId the packet id to assign to this packet
     * @param data Object being sent
     * @param responseListener ResponseListener to send status to
     * @param token Object descriptor for this operation
     * @param unencrypted boolean flag set if codecs needing a key are to be skipped
     * @param quality byte quality flag
     * @param baseFlags short flag indicate message characteristics
     * @param endpointInfo the endpoint information to use, or null to look it up
     * @return ResultCode
     */
    @SuppressWarnings("unchecked")
    private ResultCode sendDataPacket(byte priority, TransportAddress host, short contentId, short commandId,
            short packetId, Object data, ResponseListener responseListener, Object token, boolean unencrypted,
            byte quality, short baseFlags, EndpointInfo endpointInfo)
    {
        ResultCode result = ResultCode.SUCCESS;
        byte addressType = context.getAddressType(host);

        TransportAddress source = new TransportAddress(context.getLocalAddress(), priority);

        // create a skeleton header, the size will be filled in later
        TransportPacketHeader header = new TransportPacketHeader((byte) 1, (byte) 0,
                0, source, host, addressType);

        // The body is built in memory first, so its size is known before the header is written and
        // the locked write is one header plus one buffer.
        ExposedByteStream packetData = new ExposedByteStream();
        DataOutputStream packetDataStream = new DataOutputStream(packetData);

        // attempt to extract the endpoint information for the target host
        ResultCode endpointResultCode[] = new ResultCode[1];

        // A caller-supplied EndpointInfo is used as it is; otherwise the endpoint is looked up and
        // the lookup code is ignored.
        if (endpointInfo == null)
        {
            endpointInfo = context.findHandler(priority, host, endpointResultCode);
        }

        // A null key indicates that this packet is bound for a yet
        // unknown endpoint
        byte[] key = unencrypted
                ? null
                : (endpointInfo == null ? null : endpointInfo.getPublicKey());

        // create the optional header buffer
        ExposedByteStream headerData = new ExposedByteStream();
        // Descriptors go to a separate buffer because they must be written unencoded ahead of the
        // encoded part, yet are known only once the chain is built.
        DataOutputStream headerStream = new DataOutputStream(headerData);

        boolean isDebug = log.isDebugEnabled();

        if (isDebug && unencrypted)
            log.debug("disabling encryption for this message");

        // Get the encoding chain for the request
        List encodingsList = endpointInfo == null ? new ArrayList() : endpointInfo.getCertificates();
        // With no endpoint info the list is empty, and the body is sent without codecs.
        int encodingCount = encodingsList.size();

        // Codec 32 is added when both the local and the remote address have instance id 4
        if (source.getInstanceId() == 4 && host != null && host.getInstanceId() == 4)
        {
            // Adds codec 32 to the list returned by getCertificates when both addresses have
            // instance id 4 and the list lacks it.
            Short b64e = new Short((short) 32);
            if (!encodingsList.contains(b64e))
            {
                encodingsList.add(b64e);
                encodingCount = encodingsList.size();
            }
        }

        boolean doneBuilding = true;

        // dataStream is the head of the chain; each codec wraps it, so bytes written to the head
        // pass through every codec and end in packetDataStream.
        OutputStream dataStream = packetDataStream;

        // Run through the encoding chain, from last to first
        for (int j = encodingCount - 1; j >= 0; j--)
        {
            // Walking from last to first puts the last codec next to the buffer and the first
            // outermost; descriptors are written in this same reverse order, which is the order
            // the receiver applies decoders. Example: list [64, 32] writes descriptors 32, 64 and
            // encodes with 64 first, then 32.
            OutputStream dataStream2 = null;
            short encodingToDo = ((Short) encodingsList.get(j)).shortValue();
            boolean requiresKey = false;

            switch (encodingToDo)
            {
            case 32:
                dataStream2 = createEncodingStream(encodingToDo, key, dataStream);
                break;

            case 64:
            case 96:
            case 97:
                // these codecs need the endpoint key
                requiresKey = true;

                // Without a key no stream is created; the checks below then decide between
                // skipping the codec and failing.
                if (key != null)
                {
                    dataStream2 = createEncodingStream(encodingToDo, key, dataStream);
                }
                break;

            default:
                // Any codec other than 32, 64, 96 and 97 aborts the send with UNSUPPORTED_CODEC
                // before anything is written.
                log.error("unsupported codecId " + encodingToDo);
                result = ResultCode.UNSUPPORTED_CODEC;
                doneBuilding = false;
                break;
            }

            if (!doneBuilding)
            {
                break;
            }

            // codecs needing a key are skipped when not encrypting
            if (unencrypted && requiresKey)
            {
                // Unencrypted sends leave keyed codecs out entirely: neither a descriptor nor a
                // stream is added.
                continue;
            }

            if (requiresKey && key == null)
            {
                // packet simply will not be sent
                log.error("trying to encrypt packet, but don't have a key for the endpoint");
                // An encrypted send needing a key it lacks fails with NO_KEY; nothing reaches the
                // wire and no pending entry is created.
                result = ResultCode.NO_KEY;
                doneBuilding = false;
                break;
            }

            if (dataStream2 == null)
            {
                // A null from createEncodingStream aborts the send with NO_CODEC_STREAM.
                result = ResultCode.NO_CODEC_STREAM;
                doneBuilding = false;
                break;
            }

            try
            {
                // write to the header stream the step data required in the encode chain
                writeCodecDescriptor(headerStream, encodingToDo);

                // first work in the chain gets the header
                dataStream = dataStream2;
            }
            catch (IOException ioe)
            {
                // On a descriptor write error the new stream is still adopted, so closeQuietly can
                // release it.
                dataStream = dataStream2;

                // Failed to write codec descriptors!
                log.warn("Error writing codec chain descriptor");

                closeQuietly(dataStream);
                result = ResultCode.SEND_FAILED;
                doneBuilding = false;
                break;
            }
        }

        if (doneBuilding)
        {
            if (isDebug)
                log.debug("Codec chain built with " + encodingCount + " codecs " + encodingsList);

            boolean payloadBuilt = false;

            try
            {
                if (isDebug)
                    log.debug("Sending packet id " + (packetId & 0xffff));

                // Body layout: id, flags << 2 | quality, optional sequence, descriptor length byte
                // and descriptors, then through the chain content id, command id and payload;
                // parseCodecChain reads it back in this order. Example: request flags 0x10 with
                // quality 1 give 0x41.
                packetDataStream.writeShort(packetId);

                if (isDebug)
                    log.debug("Sending flags " + (baseFlags & 0xffff) + " and priority " + (quality & 0x03));

                // The last 2 bits carry the quality
                packetDataStream.writeShort((short) (baseFlags << 2 | (quality & 0x03)));

                if ((baseFlags & 0x08) != 0)
                {
                    // Sequenced packets take their next number from the context per priority, host
                    // and content id.
                    short newSeq = context.nextSequence(priority, host, contentId);

                    if (isDebug)
                    {
                        log.debug("Sending sequence number " + (newSeq & 0xffff));
                    }

                    packetDataStream.writeShort(newSeq);
                }

                // Send the codec chain descriptor
                packetDataStream.write((byte) headerData.size());
                // The descriptor bytes are copied unencoded right after their length byte.
                packetDataStream.write(headerData.getBuffer(), 0, headerData.size());

                DataOutputStream out;

                if (dataStream instanceof DataOutputStream)
                {
                    out = (DataOutputStream) dataStream;
                }
                else
                {
                    out = new DataOutputStream(dataStream);
                }

                // Content and command ids are written through the chain head, so they are encoded
                // together with the payload and read only after the receiver's decoders are in
                // place.
                out.writeShort(contentId);
                out.writeShort(commandId);
                out.flush();

                // marshal the payload out to the top of the chain
                // that will then propagate down to the other streams
                if (data instanceof byte[])
                {
                    // byte[] payloads are written as raw bytes; any other object is serialized
                    // through MatrixReader.writeObject.
                    dataStream.write((byte[]) data);
                }
                else
                {
                    MatrixReader serializer = new MatrixReader(dataStream);
                    serializer.writeObject(data);
                }
                dataStream.flush(); // ensures all data has been flushed down
                // the chain and to the packetDataStream

                payloadBuilt = true;
            }
            catch (IOException ioe)
            {
                log.warn("Failed to serialize data: " + ioe.getMessage());
                result = ResultCode.SEND_FAILED;
            }
            finally
            {
                // Runs on success too; for codec streams that implement TimeoutListener it calls
                // onTimeout, the only release they get here.
                closeQuietly(dataStream);
            }

            if (payloadBuilt)
            {
                if (isDebug)
                    log.debug("Payload size after codec processing: " + packetData.size());

                // Size is 25 plus the encoded body, the same fixed overhead used by the 27, 29 and
                // 36-byte ack, ping and nack packets.
                header.setPacketSize(packetData.size() + 25);

                String details = describePacket(true, header, contentId, commandId, responseListener, token,
                        unencrypted, quality, baseFlags, packetId, (short) 0);

                log.info(details);

                // Add observer to inflight requests
                if (responseListener != null)
                {
                    // 0x10 marks requests, making the entry reliable, so its ACK keeps it pending
                    // until the response arrives.
                    boolean reliable = (baseFlags & 0x10) != 0;

                    synchronized (pendingPackets)
                    {
                        // Registered before the write, as in sendPing, so a fast ACK or response
                        // finds it; the content id is stored as the request id for the response
                        // check.
                        pendingPackets.put(packetId, new PendingRequest(responseListener, token, host, contentId,
                                reliable, priority, false));
                    }
                }

                // nothing else may write to the output stream while this packet is written
                synchronized (lock)
                {
                    if (isDebug)
                        log.debug("send data header: " + header);

                    try
                    {
                        // send the data down the wire
                        header.writeTo(output);
                        // Header and buffer go out under a single lock hold, so no other packet
                        // can land between them.
                        output.write(packetData.getBuffer(), 0, packetData.size());
                        output.flush();
                    }
                    catch (IOException ioe)
                    {
                        // Error sending data
                        log.trace("Failed to send data ", ioe);
                        log.warn("Failed to send data, m_outputStream = " + output);

                        // A static counter shared by all instances and updated without a lock.
                        failedSends++;

                        result = ResultCode.SEND_FAILED;

                        if (responseListener != null)
                        {
                            // The listener hears NACK 19 with the local source address, and the
                            // entry is removed so checkTimeouts will not report it again.
                            responseListener.onNack(source, token, (byte) 19);
                        }

                        synchronized (pendingPackets)
                        {
                            // Ensure packet waiting is removed
                            pendingPackets.remove(packetId);
                        }

                        return result;
                    }
                }

                if (eventListener != null)
                {
                    // The sent event fires only after a successful write; failures while building
                    // return without any event.
                    eventListener.onPacketSent(header, packetId, baseFlags, contentId, commandId);
                }
            }
        }

        return result;
    }

    /**
     * Writes the codec descriptor: a short for multi-byte codecs, a single byte otherwise.
     *
     * @param out the output stream to send the descriptor to
     * @param descriptor the codec descriptor
     */
    private void writeCodecDescriptor(DataOutputStream out, short descriptor) throws IOException
    {
        // If any of the top bits of the short are set, the codec is a multi-byte one
        if ((descriptor & 0xe000) != 0)
        {
            // The 0xe000 test is the 16-bit form of the 0xe0 test parseCodecChain applies to the
            // first byte; writeShort puts the high byte first, so that byte is the one tested.
            out.writeShort(descriptor);
        }
        else
        {
            // Codec is a single byte codec
            out.write((byte) descriptor);
        }
    }

    /**
     * Convenience method to close a codec input stream without throwing an IOException.
     *
     * @param stream the stream to close quietly
     */
    private void closeQuietly(InputStream stream)
    {
        // Only streams that implement TimeoutListener are touched; any other stream, plain
        // DataInputStreams included, is not closed here.
        if (stream != null && stream instanceof TimeoutListener)
        {
            try
            {
                ((TimeoutListener) stream).onTimeout();
            }
            catch (IOException ioe)
            {
                log.error("Unable to clean up the inputstream", ioe);
            }
        }
    }

    /**
     * Convenience method to close a codec output stream without throwing an IOException.
     *
     * @param stream the stream to close quietly
     */
    private void closeQuietly(OutputStream stream)
    {
        // Same as the input form; instanceof already rejects null.
        if (stream instanceof TimeoutListener)
        {
            try
            {
                ((TimeoutListener) stream).onTimeout();
            }
            catch (IOException ioe)
            {
                log.debug("Unable to close Z7CodecEncoder", ioe);
            }
        }
    }

    /**
     * Returns a human-readable description of a message type.
     *
     * @param type the command id
     * @param contentId the content id
     * @return description for the message type
     */
    public static String describeMessageType(int type, int contentId)
    {
        // Picks a name by content id, then by command id; content ids outside the table, and
        // content id 284 with an unlisted command, fall through to the generic names at the end.
        // Example: (1, 1) gives "challenge" and (3, 999) gives "Unknown (3)".
        String result = null;

        switch (contentId)
        {
        case 0:
            switch (type)
            {
            case 0:
                result = "message";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 1:
            switch (type)
            {
            case 0:
                result = "message";
                break;
            case 1:
                result = "challenge";
                break;
            case 2:
                result = "challenge response";
                break;
            case 4:
                result = "register Diffie-Hellman";
                break;
            case 5:
                result = "register Diffie-Hellman response";
                break;
            case 6:
                result = "register predefined service";
                break;
            case 7:
                result = "register predefined service response";
                break;
            case 8:
                result = "registration invalid";
                break;
            case 9:
                result = "register relay";
                break;
            case 10:
                result = "challenge invalid";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 2:
            switch (type)
            {
            case 0:
                result = "None";
                break;
            case 1:
                result = "get available connectors";
                break;
            case 2:
                result = "get available connectors response";
                break;
            case 3:
                result = "look up service";
                break;
            case 4:
                result = "look up service response";
                break;
            case 5:
                result = "register connector";
                break;
            case 6:
                result = "register connector response";
                break;
            case 7:
                result = "add staged account";
                break;
            case 8:
                result = "add staged account response";
                break;
            case 9:
                result = "update account";
                break;
            case 10:
                result = "update account response";
                break;
            case 11:
                result = "delete account";
                break;
            case 12:
                result = "delete account response";
                break;
            case 13:
                result = "unregister connector";
                break;
            case 14:
                result = "unregister connector response";
                break;
            case 15:
                result = "send marketing mail";
                break;
            case 16:
                result = "send marketing mail response";
                break;
            case 17:
                result = "add ISP Server";
                break;
            case 18:
                result = "add ISP Server response";
                break;
            case 19:
                result = "delete staged account";
                break;
            case 20:
                result = "delete staged account response";
                break;
            case 21:
                result = "update staged account";
                break;
            case 22:
                result = "update staged account response";
                break;
            case 23:
                result = "validate URL";
                break;
            case 24:
                result = "validate URL Response";
                break;
            case 33:
                result = "Get client branding settings";
                break;
            case 34:
                result = "Get client branding settings response";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 3:
            switch (type)
            {
            case 0:
                result = "unknown";
                break;
            case 1:
                result = "register Diffie-Hellman";
                break;
            case 2:
                result = "register Diffie-Hellman response";
                break;
            case 3:
                result = "update profile";
                break;
            case 4:
                result = "wipe device";
                break;
            case 7:
                result = "update connector subscription";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 4:
            switch (type)
            {
            case 0:
                result = "none";
                break;
            case 1:
                result = "login";
                break;
            case 2:
                result = "login status";
                break;
            case 3:
                result = "logout";
                break;
            case 4:
                result = "relogin required";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 5:
            switch (type)
            {
            case 0:
                result = "None";
                break;
            case 1:
                result = "get relay info";
                break;
            case 2:
                result = "get relay info response";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 6:
            switch (type)
            {
            case 1:
                result = "get resource info";
                break;
            case 2:
                result = "get resource info response";
                break;
            case 3:
                result = "get resource data";
                break;
            case 4:
                result = "get resource data response";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 7:
            switch (type)
            {
            case 1:
                result = "check update availability";
                break;
            case 2:
                result = "check update availability response";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 8:
            switch (type)
            {
            case 1:
                result = "send system email";
                break;
            case 2:
                result = "send system email response";
                break;
            case 3:
                result = "send system SMS";
                break;
            case 4:
                result = "send system SMS response";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 9:
            switch (type)
            {
            case 1:
                result = "ISP Notification";
                break;
            case 3:
                result = "Remove Endpoint Cache";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 13:
            switch (type)
            {
            case 1:
                result = "power save mode entered";
                break;
            case 2:
                result = "power save mode exited";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 254:
            switch (type)
            {
            case 1:
                result = "download info";
                break;
            case 2:
                result = "download info response";
                break;
            case 3:
                result = "download info error";
                break;
            case 4:
                result = "download chunk";
                break;
            case 5:
                result = "download chunk response";
                break;
            case 6:
                result = "download chunk error";
                break;
            case 7:
                result = "download cancel";
                break;
            case 8:
                result = "download cancel response";
                break;
            case 9:
                result = "download cancel error";
                break;
            case 10:
                result = "upload info";
                break;
            case 11:
                result = "upload info response";
                break;
            case 12:
                result = "upload info error";
                break;
            case 13:
                result = "upload chunk";
                break;
            case 14:
                result = "upload chunk response";
                break;
            case 15:
                result = "upload chunk error";
                break;
            case 16:
                result = "upload cancel";
                break;
            case 17:
                result = "upload cancel response";
                break;
            case 18:
                result = "upload cancel error";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 255:
            switch (type)
            {
            case 0:
                result = "general settings";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        // Content ids 256 to 259 and 281 share one command table.
        case 256:
        case 257:
        case 258:
        case 259:
        case 281:
            switch (type)
            {
            case 0:
                result = "unknown";
                break;
            case 1:
                result = "get updates";
                break;
            case 2:
                result = "updates";
                break;
            case 3:
                result = "start full item refresh";
                break;
            case 4:
                result = "full item refresh";
                break;
            case 5:
                result = "results";
                break;
            case 6:
                result = "get item data";
                break;
            case 7:
                result = "item data";
                break;
            case 8:
                result = "check for updates";
                break;
            case 9:
                result = "get inconsistent items";
                break;
            case 10:
                result = "inconsistent items";
                break;
            case 11:
                result = "purge folder";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 260:
            switch (type)
            {
            case 0:
                result = "unknown";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 261:
            switch (type)
            {
            case 0:
                result = "Basic query";
                break;
            case 1:
                result = "Details request";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 282:
            switch (type)
            {
            case 0:
                result = "None";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 283:
            switch (type)
            {
            case 1:
                result = "State Reset Notification";
                break;
            case 8:
                result = "Operation Mode Change Request";
                break;
            case 9:
                result = "Operation Mode Change Response";
                break;
            case 10:
                result = "Gateway Status Notification";
                break;
            case 11:
                result = "Presence Update Request";
                break;
            case 12:
                result = "Presence Update Response";
                break;
            case 13:
                result = "Instant Message Request";
                break;
            case 14:
                result = "Instant Message Response";
                break;
            case 15:
                result = "Roster Update Request";
                break;
            case 16:
                result = "Roster Update Response";
                break;
            case 17:
                result = "Avatar Data Request";
                break;
            case 18:
                result = "Avatar Data Response";
                break;
            case 19:
                result = "Personal Info Update Request";
                break;
            case 20:
                result = "Personal Info Update Response";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 284:
            switch (type)
            {
            case 1:
                result = "Ping Register";
                break;
            case 2:
                result = "Ping Unregister";
                break;
            case 3:
                result = "Ping Message";
                break;
            default:
                // described below
                break;
            }
            break;

        case 286:
            switch (type)
            {
            case 1:
                result = "display aoc";
                break;
            case 2:
                result = "display aoc response";
                break;
            default:
                result = "Unknow (" + type + ")";
                break;
            }
            break;

        case 512:
            switch (type)
            {
            case 0:
                result = "unknown";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        case 4096:
            switch (type)
            {
            case 0:
                result = "unknown";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
            break;

        default:
            break;
        }

        // generic description when the content id gave none
        if (result == null)
        {
            // Generic fallback, reached only when the content id switch left result null.
            switch (type)
            {
            case 0:
                result = "unknown";
                break;
            default:
                result = "Unknown (" + type + ")";
                break;
            }
        }

        return result;
    }

    /**
     * Returns a human-readable description of a service.
     *
     * @param serviceType
     * @return description for the service
     */
    public static String describeService(short serviceType)
    {
        // Maps a service type to a display name; any unlisted value, such as 13, gives "Unknown".
        String result = null;

        switch (serviceType)
        {
        case 0:
            result = "None";
            break;
        case 1:
            result = "Unauthenticated";
            break;
        case 2:
            result = "Directory service";
            break;
        case 3:
            result = "Provision";
            break;
        case 4:
            result = "Authenticate";
            break;
        case 5:
            result = "Monitor service";
            break;
        case 6:
            result = "Resource service";
            break;
        case 7:
            result = "Upgrade service";
            break;
        case 8:
            result = "System email service";
            break;
        case 9:
            result = "Connector";
            break;
        case 10:
            result = "Admin service";
            break;
        case 11:
            result = "Diagnostics service";
            break;
        case 12:
            result = "Statistics service";
            break;
        case 127:
            result = "Stream control";
            break;
        case 254:
            result = "Data transfer";
            break;
        case 255:
            result = "Account settings";
            break;
        case 256:
            result = "Mail";
            break;
        case 257:
            result = "Calendar";
            break;
        case 258:
            result = "Contacts";
            break;
        case 260:
            result = "Trigger";
            break;
        case 261:
            result = "Search";
            break;
        case 262:
            result = "Noc";
            break;
        case 272:
            result = "Audio";
            break;
        case 273:
            result = "Images";
            break;
        case 274:
            result = "Video";
            break;
        case 275:
            result = "HTTP proxy";
            break;
        case 281:
            result = "Voicemail";
            break;
        case 282:
            result = "Feed";
            break;
        case 283:
            result = "Instant Messaging";
            break;
        case 284:
            result = "Ping";
            break;
        case 286:
            result = "Billing service";
            break;
        case 512:
            result = "Test";
            break;
        case 4096:
            result = "Custom start";
            break;

        default:
            result = "Unknown";
            break;
        }

        return result;
    }

    /**
     * Returns a human-readable description of a service optionally including an article
     *
     * @param serviceType
     * @return description for the service
     */
    public static String describeServiceWithArticle(short serviceType)
    {
        // Same service types as describeService, worded with an article for use inside a sentence;
        // unlisted values give "unknown".
        String result = null;

        switch (serviceType)
        {
        case 0:
            result = "none";
            break;
        case 1:
            result = "an unauthenticated";
            break;
        case 2:
            result = "a directory service";
            break;
        case 3:
            result = "a provisioning";
            break;
        case 4:
            result = "an authenticate";
            break;
        case 5:
            result = "a monitor service";
            break;
        case 6:
            result = "a resource service";
            break;
        case 7:
            result = "an upgrade service";
            break;
        case 8:
            result = "a system email service";
            break;
        case 9:
            result = "a connector";
            break;
        case 10:
            result = "an administrator service";
            break;
        case 11:
            result = "a diagnostics service";
            break;
        case 12:
            result = "a statistics service";
            break;
        case 127:
            result = "a stream control";
            break;
        case 254:
            result = "a data transfer";
            break;
        case 255:
            result = "an account settings";
            break;
        case 256:
            result = "a mail";
            break;
        case 257:
            result = "a calendar";
            break;
        case 258:
            result = "a contacts";
            break;
        case 260:
            result = "a trigger";
            break;
        case 261:
            result = "a search";
            break;
        case 262:
            result = "a noc";
            break;
        case 272:
            result = "an audio";
            break;
        case 273:
            result = "an images";
            break;
        case 274:
            result = "a video";
            break;
        case 275:
            result = "an http proxy";
            break;
        case 281:
            result = "a voicemail";
            break;
        case 282:
            result = "a feed";
            break;
        case 283:
            result = "an instant messaging";
            break;
        case 284:
            result = "a ping messaging";
            break;
        case 286:
            result = "a billing service";
            break;
        case 512:
            result = "a test";
            break;
        case 4096:
            result = "a custom start";
            break;

        default:
            result = "unknown";
            break;
        }

        return result;
    }

    /**
     * Returns a human-readable description of an error.
     *
     * @param errorType
     * @return description for the error
     */
    public static String describeError(short errorType)
    {
        // Maps a NACK or error code to a sentence; unlisted codes keep their number, for example
        // 99 gives "An unknown error occurred (99)".
        String result = null;

        switch (errorType)
        {
        case -1:
            result = "Application packet error occurred";
            break;

        case 0:
            result = "The packet had an unsupported protocol version";
            break;

        case 1:
            result = "The packet had an invalid operation type code";
            break;

        case 16:
            result = "The destination host is not connected";
            break;

        case 17:
            result = "The source address was invalid";
            break;

        case 18:
            result = "The destination address was invalid";
            break;

        case 19:
            result = "No route could be traced to packet's destination";
            break;

        case 20:
            result = "The receive buffer is full";
            break;

        case 21:
            result = "Network congestion was detected";
            break;

        case 22:
            result = "The packet was too large";
            break;

        case 23:
            result = "The route to destination is unavailable";
            break;

        case 24:
            result = "The content handler is unavailable";
            break;

        case 25:
            result = "Account relogin is required before the account can receive messages";
            break;

        case 26:
            result = "The end point is unknown";
            break;

        case 27:
            result = "Paused";
            break;

        case 28:
            result = "Unsupported command";
            break;

        case 32:
            result = "Fragment reassembly is unsupported.";
            break;

        case 33:
            result = "Fragment timeout occurred";
            break;

        case 34:
            result = "There was insufficient memory for reassembly";
            break;

        case 35:
            result = "Invalid fragment offset was found";
            break;

        case 48:
            result = "Unsupported codec was found in packet's codec chain";
            break;

        case 49:
            result = "A codec processing error occurred";
            break;

        case 50:
            result = "Invalid codec descriptor was encountered";
            break;

        case 64:
            result = "The was received out of order";
            break;

        case 65:
            result = "Packet maximum size was reached";
            break;

        case 70:
            result = "Server busy";
            break;

        case 71:
            result = "Silent relogin required";
            break;

        default:
            result = "An unknown error occurred (" + errorType + ")";
            break;
        }

        return result;
    }

    /**
     * Builds a string containing details about a packet. If the packet
     * is about to be sent (determined by the first parameter, sending) a verbose
     * description will be composed, detailing the packet's characteristics. If the
     * packet has been received, some information will be omitted.
     * <br>
     * @param sending boolean indicating we are building away message
     * @param header TransportPacketHeader containing the info from the packet
     * @param type the content id, used for data packets only
     * @param id the command id, used for data packets only
     * @param responseListener the delivery observer of the packet, if any
     * @param token Object packet token
     * @param unencrypted boolean whether the packet data is encrypted or not
     * @param quality byte what the quality level was set to for the packet
     * @param flags short flags that determine packet control structure
     * @param packetId short id of the packet
     * @param error error code, used for NACK packets only
     * @return String string describing the packet
     */
    public static String describePacket(boolean sending, TransportPacketHeader header, short type, short id,
            ResponseListener responseListener, Object token, boolean unencrypted, byte quality, short flags,
            short packetId, short error)
    {
        // Composes the log line for sent and received packets: data packets get service and
        // message names, and address order, size wording and trailing notes depend on the opcode
        // and direction.
        StringBuffer s = new StringBuffer();
        byte packetType = header.getOpcode();
        if (sending)
            s.append("---> Sending ");
        else
            s.append("<--- Received ");

        // Control opcodes add the header's opcode name; data adds nothing here, and unknown
        // opcodes add only a space.
        switch (packetType)
        {
        case 0: // content
        {
            // do nothing for content, we continue below
            break;
        }

        case 1: // ack
        {
            s.append(header.getOpcodeName());
            s.append(" ");
            break;
        }

        case 2: // nack
        {
            s.append(header.getOpcodeName());
            s.append(" message ");
            break;
        }

        case 3: // ping
        {
            s.append(header.getOpcodeName());
            s.append(" ");
            break;
        }

        case 4: // partial ack
        {
            s.append(header.getOpcodeName());
            s.append(" ");
            break;
        }

        case 5: // status
        {
            s.append(header.getOpcodeName());
            s.append(" message ");
            break;
        }

        default:
        {
            s.append(" ");
            break;
        }
        }

        if (packetType == 0)
        {
            // output extra header information describing this packet only if it is a data packet
            if (type != 0)
            {
                // Here type is the content id and id the command id, matching
                // describeMessageType's (command, content) order.
                s.append(describeServiceWithArticle(type));
                s.append(" ");
                s.append(describeMessageType(id, type));
                s.append(" ");
            }
            else
            {
                s.append("a data message ");
            }

            // The word is added only if the text does not already contain "request"; indexOf is
            // case-sensitive, so names containing "Request" still get it.
            if (((flags & 0x10) != 0) && (s.toString().indexOf("request") == -1))
            {
                s.append("request ");
            }

            if (((flags & 0x20) != 0) && (s.toString().indexOf("request") == -1))
            {
                s.append("response ");
            }

        }

        TransportAddress destination = header.getDestinationAddress();
        TransportAddress source = header.getSourceAddress();

        // Ack, nack and partial ack list the destination before the source, the others the source
        // first; both forms end with ":" and the packet id printed as a signed short.
        if ((packetType == 1) || (packetType == 2) || (packetType == 4))
        {
            s.append("[");
            s.append(Integer.toHexString(destination.getNodeId()));
            s.append("-");
            s.append(Integer.toHexString(destination.getInstanceId()));
            s.append("-");
            s.append(Integer.toHexString(destination.getTypeByte()));

            s.append("->");
            s.append(Integer.toHexString(source.getNodeId()));
            s.append("-");
            s.append(Integer.toHexString(source.getInstanceId()));
            s.append("-");
            s.append(Integer.toHexString(source.getTypeByte()));
            s.append(":");
            s.append(packetId);

            s.append("] ");
        }
        else
        {
            // output the source header information
            s.append("[");
            s.append(Integer.toHexString(source.getNodeId()));
            s.append("-");
            s.append(Integer.toHexString(source.getInstanceId()));
            s.append("-");
            s.append(Integer.toHexString(source.getTypeByte()));
            s.append("->");

            // output destination header information
            s.append(Integer.toHexString(destination.getNodeId()));
            s.append("-");
            s.append(Integer.toHexString(destination.getInstanceId()));
            s.append("-");
            s.append(Integer.toHexString(destination.getTypeByte()));
            s.append(":");
            s.append(packetId);

            s.append("] ");
        }

        // Report on total packet size
        if (!sending && (packetType == 1 || packetType == 2))
        {
            s.append("of (total) ");
            s.append(header.getPacketSize());
            s.append(" bytes ");
        }
        else
        {
            s.append("of ");
            s.append(header.getPacketSize());
            s.append(" bytes ");
        }

        // Indicate packet id an ACK or NACK is about, if any
        if (packetType == 1 || packetType == 2)
        {
            s.append("for packet id ");
            // Masked here, so ids above 32767 print unsigned, unlike the bracketed form above.
            s.append(packetId & 0xFFFF);
        }

        if (sending)
        {
            // output destination endpoint information
            s.append("to endpoint ");
            s.append(Integer.toHexString(destination.getNodeId()));
            s.append("-");
            s.append(Integer.toHexString(destination.getInstanceId()));
            s.append("-");
            s.append(Integer.toHexString(destination.getTypeByte()));
        }
        else
        {
            // output source endpoint information
            s.append("from endpoint ");
            s.append(Integer.toHexString(source.getNodeId()));
            s.append("-");
            s.append(Integer.toHexString(source.getInstanceId()));
            s.append("-");
            s.append(Integer.toHexString(source.getTypeByte()));
        }

        // Build the rest of the output
        s.append(" ");

        boolean qualityInfoWritten = false;

        // Quality 0 prints low and 2 high priority; 1, the default throughout this class, prints
        // nothing.
        if (quality == 0)
        {
            s.append("with low priority ");
            qualityInfoWritten = true;
        }

        if (quality == 2)
        {
            s.append("with high priority ");
            qualityInfoWritten = true;
        }

        if (unencrypted)
        {
            if (qualityInfoWritten)
                s.append("and ");

            s.append("without encryption ");
        }

        // NACKs end with the describeError text for their error code.
        if (packetType == 2)
        {
            // Trim trailing whitespace
            if (s.charAt(s.length() - 1) == ' ')
                s.delete(s.length() - 1, s.length());

            s.append(". ");
            s.append(describeError(error));
        }

        // Flags we want to make sure we see
        if (packetType == 0 && (flags & 0x01) != 0)
        {
            s.append(". The message is requesting acknowledgement ");
        }

        if (packetType == 5 && (flags & 0x01) != 0)
        {
            if (s.charAt(s.length() - 1) == ' ')
                s.deleteCharAt(s.length() - 1);

            s.append(". The message is requesting acknowledgement ");
        }

        if (responseListener != null)
        {
            if (s.charAt(s.length() - 1) == ' ')
                s.deleteCharAt(s.length() - 1);

            s.append(". A delivery observer is observing this message (token");

            s.append(token != null ? token.toString() : "null");

            s.append(") ");
        }

        // The trailing space is trimmed before the relay id hint, which is printed unsigned.
        if (s.charAt(s.length() - 1) == ' ')
            s.deleteCharAt(s.length() - 1);

        s.append(". The message has a relay id hint ");
        s.append(header.getRelayIdHint() & 0xFF);
        return s.toString();
    }

    /**
     * Called after each received packet has been processed: pushes out whatever its handlers
     * wrote (ACKs, replies).
     */
    public void afterPacket()
    {
        // Flushes under the write lock, so the flush cannot interleave with a packet another
        // thread is writing.
        synchronized (lock)
        {
            try
            {
                if (output != null)
                    output.flush();
            }
            catch (IOException ioe)
            {
                log.warn("Failed to flush output after packet");
            }
        }
    }

    /** Time, in milliseconds, without a ping reply before the link is considered dead. */
    public void setKeepAliveInterval(int timeout)
    {
        // 0 disables the keepalive check in checkTimeouts.
        this.keepaliveTimeout = timeout;
    }

    public int getTimeout()
    {
        return this.keepaliveTimeout;
    }

    /** Time, in milliseconds, that a sent reliable request may wait for its answer. */
    public void setSessionTimeout(int timeout)
    {
        // longTimeout is passed along with shortTimeout to isTimedOut and adjustTimestamp.
        this.longTimeout = timeout;
    }

    /**
     * Factory method for creating a new InputStream for the given codec, using
     * the given key when necessary.
     */
    public abstract InputStream createDecodingStream(short codecId, byte[] key, InputStream stream);

    /**
     * Factory method for creating a new OutputStream for the given codec, using
     * the given key when necessary.
     */
    public abstract OutputStream createEncodingStream(short codecId, byte[] key, OutputStream stream);
}
