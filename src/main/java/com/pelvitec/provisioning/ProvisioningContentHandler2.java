package com.pelvitec.provisioning;

import app.logging.AppLogger;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ByteUtil;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.crypto.Crypto;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is responsible for transmitting data to and receiving data
 * from the remote directory service. The transmitted data consists of:
 * challenge responses, Diffie-Hellman requests & responses, error
 * conditions, registration requests, provisioning data, etc.
 */
public abstract class ProvisioningContentHandler2 implements StreamHandler
{
    private static final AppLogger LOG = AppLogger.getLogger("com.pelvitec.transport.Z7ProvisioningContentHandler");

    protected TransportStreamFactory transport = null;
    protected MultiplexerContext     relayStore = null;

    /**
     * Used for request id generation. It's initialized to -1 and incremented
     * before use, thus the first request gets id 0.
     */
    protected int requestCounter = -1;

    /**
     * Holds the latest request id per relay destination node. 
     */
    protected HashMap requestIdsByEndpoint = new HashMap<>();

    /**
     * This stores the ephemeral private key generated for the unauthenticated Diffie-Hellman registration.
     */
    protected byte[] ephemeralPrivateKey = null;
    
    /**
     * Stores private keys associated with relay destination node.
     */
    protected HashMap             privateKeysByEndpoint = new HashMap<>();
    protected HashMap             requestCountsByEndpoint = new HashMap<>();
    
    /**
     * The localId field is set to the local instance id during the construction
     * and remains for the lifetime of the object.
     */
    protected int localId;
    protected TransportAddress localEndpoint;
    
    /**
     * Public constructor.
     *
     * @param transport transport stream factory
     * @param context relay store used for managing and maintaining relay details
     * @param smsId id of the local instance
     */
    public ProvisioningContentHandler2(TransportStreamFactory transport, MultiplexerContext context, int smsId)
    {
        this.transport = transport;
        this.relayStore = context;
        this.localId = smsId;

        // connect local endpoint address to local id
        localEndpoint = new TransportAddress(localId, 1, (byte) 0);

        // register our handlers with the transport for content ids 1 to 4

        transport.setGlobalHandler((byte) 0,
                                  (short) 1,
                                  this);
        transport.setGlobalHandler((byte) 0,
                                  (short) 2,
                                  this);
        transport.setGlobalHandler((byte) 0,
                                  (short) 3,
                                  this);
        transport.setGlobalHandler((byte) 0,
                                  (short) 4,
                                  this);

        // define message types that can be received

        transport.addAllowedCommand((short) 1,
                            -1);

        transport.addAllowedCommand((short) 3,
                            1);
        transport.addAllowedCommand((short) 3,
                            2);

        transport.addAllowedCommand((short) 3,
                            9);
        transport.addAllowedCommand((short) 3,
                            10);
        transport.addAllowedCommand((short) 3,
                            11);
        transport.addAllowedCommand((short) 3,
                            12);
    }

    /**
     * Sends a request to update the provisioning profile.
     *
     * SND [Provisioning,UpdateProfile] { 19: @19-ProvisioningMessage }
     * 
     * @param sendTransportType transport type to send with
     * @param cb response listener
     * @param cookie request cookie
     * @param endpoint destination, the local endpoint if null
     * @param profile profile to send
     * @return result of the send
     */
    public ResultCode sendUpdateProfile(byte sendTransportType, ResponseListener cb, Object cookie, TransportAddress endpoint,
                                        ProvisioningMessage profile)
    {
        LOG.info("-->Provision.UpdateProfile");

        IntArrayMap argsNode = new IntArrayMap();
        argsNode.put(19, encodeProfile(profile));

        // default to the local address if an endpoint is
        // not provided

        if (endpoint == null)
        {
            endpoint = localEndpoint;
        }

        // send the UpdateProfile request

        return transport.sendAsync(sendTransportType, endpoint,
                                     (short) 3,
                                     (short) 3,
                                     argsNode, cb, cookie);
    }

    /**
     * Sends a request to perform Diffie-Hellman based registration with
     * the relay.
     *
     * SND [Provisioning,RegisterDiffieHellman] { 0x06: $0x06-byte-array, 0x07: @0x07-byte-array, 0x13: $0x13-byte-array, 0x49: request id }
     * 
     * @param sendTransportType transport type to send with
     * @param cookie request cookie
     * @param endpoint destination
     * @return result of the send
     */
    public ResultCode sendRegisterDiffieHellman(byte sendTransportType, Object cookie, TransportAddress endpoint)
    {
        // client public key
        byte[] clientKey = relayStore.getSendKey();

        IntArrayMap reqNode = new IntArrayMap();
        reqNode.put(19, encodeProfile(relayStore.getProvisioning()));

        LOG.info("-->Provision.RegisterDiffieHellman");

        // generate an ephemeral (temporary/one-time) key
        // pair

        reqNode.put(6, clientKey);
        Object[] keyPair = Crypto.newKeyPair();
        reqNode.put(7, keyPair[1]);

        // store the private part of the key for later
        // use in derivation of the AES key

        TransportAddress tmpEndpoint = new TransportAddress(endpoint, (byte) 0);
        // Storing under a type-0 copy of the endpoint lets the response, which rebuilds the same
        // key from its source address, find this private key. A second request before the response
        // replaces the first key.
        privateKeysByEndpoint.put(tmpEndpoint, (byte[])keyPair[0]);

        // generate the request ID that the relay needs to acknowledge with

        requestCounter++;
        // The id stored here is the one a RegisterDiffieHellman response must echo under key 0x49;
        // a newer request to the same endpoint replaces it, so older responses get dropped.
        requestIdsByEndpoint.put(tmpEndpoint, new Integer(requestCounter));
        
        int localCount = 0;
        
        Integer localCountBox = (Integer)requestCountsByEndpoint.get(tmpEndpoint);
        
        if(localCountBox != null)
        {
            localCount = localCountBox.intValue();
        }
        
        // Per-endpoint counter that only grows until a successful response removes it; its parity
        // picks the last flag below. For example, the 1st request gives 1 (flag false) and the 2nd
        // gives 2 (flag true).
        localCount++;
        
        requestCountsByEndpoint.put(tmpEndpoint, new Integer(localCount));
        
        // The shared requestCounter is the value sent, so ids are unique across endpoints, not per
        // endpoint.
        reqNode.put(73, new Integer(requestCounter));

        // send the request to the relay; the last flag is set on every
        // second request to the same endpoint

        return transport.sendRequest(sendTransportType, endpoint,
                                     (short) 3,
                                     (short) 1,
                                     reqNode, new SendCallback(this, (short) 2), cookie, (localCount & 0x00000001) == 0);

    }

    /**
     * Requests the details of a NACK code.
     *
     * SND [Error,GetNack] {16: $16-integer, 17: $17-integer, 30: $30-short, 79: $79-short}
     *
     * @param sendTransportType transport type to send with
     * @param cookie request cookie
     * @param sourceAddress address the NACK came from
     * @param ackCode the NACK code
     * @return result of the send
     */
    public ResultCode sendGetNack(byte sendTransportType, Object cookie, TransportAddress sourceAddress, byte ackCode)
    {
        LOG.debug("Sending get NACK code details to: " + sourceAddress + ", nackCode: " + ackCode);

        IntArrayMap reqNode = new IntArrayMap();

        reqNode.put(16, new Integer(localId));
        reqNode.put(17, new Integer(sourceAddress.getInstanceId()));
        reqNode.put(30, new Short((short)sourceAddress.getTypeByte()));
        reqNode.put(79, new Short((short)ackCode));

        return transport.sendAsync(sendTransportType, localEndpoint, (short) 2, (short) 29, reqNode, new
                SendCallback(this, (short) 3), cookie);
    }

    /**
     * Called by the transport when a data stream is available.
     *
     * @param cookie request cookie
     * @param header transport packet header
     * @param contentId provisioning message content id
     * @param commandId provisioning message command id
     * @param tmp serialized message body
     */
    @Override
    public ResultCode onDataStream(Object cookie, TransportPacketHeader header,
                                   short contentId, short commandId, InputStream tmp)
    {
    	if (LOG.isDebugEnabled())
    	{
            LOG.debug("ProvisioningContentHandler received data [contentId: " + contentId
                      + ", commandId: " + commandId + "] from " + header.getSourceAddress());
        }
        
    	boolean handled = false;

        IntArrayMap argsNode;
        
        try
        {
            // The finally block below runs whether parsing succeeds or fails, so a TimeoutListener
            // stream is always told to clean up.
            argsNode = (IntArrayMap)MatrixReader.read(tmp);
        }
        catch(Exception e)
        {
    		LOG.warn("error parsing provisioning rpc", e);

            // On a parse failure a negative simple reply is returned and no ack is sent.
            return transport.sendSimple(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), cookie, false, (byte) -1);
        }
    	finally
        {
            if (tmp instanceof TimeoutListener)
            {
                try
                {
                    ((TimeoutListener) tmp).onTimeout();
                }
                catch (IOException ioe){
                    LOG.error("Unable to clean up the inputstream", ioe);
                }
            }
        }
        
        // The ack goes out before dispatch, so even an unknown or rejected message has been
        // acknowledged.
        transport.sendSimple(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), cookie);
        
        ResultCode code = ResultCode.EMPTY;
        
        switch(contentId)
        {
        /**
         * Unauthenticated context data stream
         */
        case 1:
            
            // Unauthenticated content is only taken from instance 1; anything else is rejected
            // after the ack was already sent.
            if(header.getSourceAddress().getInstanceId() != 1)
            {
                LOG.error("Unauthenticated data received from source other than directory service - not processing.");

                return ResultCode.REJECTED;
            }

            switch(commandId)
            {
            case 1:
                // The false flag means this is the first attempt; the true path in handleChallenge
                // reports an error if a relay key is still present.
                code = handleChallenge(argsNode, false);
                handled = true;
                break;

            case 8:

                Address addr = argsNode.getQuad(1);

                LOG.warn("got registration invalid message from relay: " + addr);

                onRegistrationInvalid(addr);

                handled = true;

                break;

            case 10:

                addr = argsNode.getQuad(1);

                LOG.warn("got challenge invalid message from relay: " + addr);

                onChallengeInvalid(addr);

                handled = true;
            }

            break;

        /**
         * Provisioning context handler
         */
        case 3:

            switch(commandId)
            {
            case 3:
                handleUpdateProfile(header, argsNode);
                handled = true;
                break;
            case 4:
                handleWipe(header, argsNode);
                handled = true;
                break;
            case 8:
                handleMsisdnSet(header, argsNode);
                handled = true;
                break;
            }
            break;
        }

        // if handled == true then code must be something sensible

        if(handled)
        {
            // Only the challenge branch assigns code; the other handled branches return EMPTY.
            return code;
        }

        // otherwise we don't recognize the message - give an error

        return handleUnknownData(cookie, header, contentId, commandId, argsNode);
        
    }

    /**
     * Called by the transport when a request stream is available.
     */
    @Override
    public ResultCode onAckStream(Object cookie, TransportPacketHeader header, short contentId, short commandId, InputStream tmp)
    {
    	if (LOG.isDebugEnabled())
    	{
            LOG.debug("ProvisioningContentHandler received request [contentId: " + contentId
                      + ", commandId: " + commandId + "] from " + header.getSourceAddress());
        }

        boolean handled = false;

        IntArrayMap argsNode;
        
        try
        {
            argsNode = (IntArrayMap)MatrixReader.read(tmp);
        }
        catch(Exception e)
        {
    		LOG.warn("error parsing provisioning rpc", e);

            return transport.sendSimple(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), cookie, false, (byte) -1);
        }
    	finally
        {
            if (tmp instanceof TimeoutListener)
            {
                try
                {
                    ((TimeoutListener) tmp).onTimeout();
                }
                catch (IOException ioe){
                    LOG.error("Unable to clean up the inputstream", ioe);
                }
            }
        }
        
        transport.sendSimple(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), cookie);

        ResultCode code = ResultCode.EMPTY;
        
        switch(contentId)
        {
        /**
         * Provisioning context handler
         */
        case 3:

            switch(commandId)
            {
            case 1:
                code = handleRenewal(header, cookie, argsNode);
                handled = true;
                break;
            }
            break;
        }

        // if handled == true then code must be something sensible

        if(handled)
        {
            return code;
        }

        // otherwise we don't recognize the message - give an error

        return handleUnknownRequest(cookie, header, contentId, commandId, argsNode);
        
    }

    /**
     * Called by the transport when a complete response is received.
     * 
     * @param cookie request cookie
     * @param header transport packet header
     * @param contentId provisioning message content id
     * @param commandId provisioning message command id
     * @param tmp response body
     */
    @Override
    public ResultCode onControlStream(Object cookie, TransportPacketHeader header, short contentId, short commandId, InputStream tmp)
    {
        if (LOG.isDebugEnabled())
    	{
            LOG.debug("ProvisioningContentHandler received response [contentId: " + contentId
                      + ", commandId: " + commandId + "] from " + header.getSourceAddress());
        }

        boolean handled = false;

        IntArrayMap argsNode;

        try
        {
            argsNode = (IntArrayMap)MatrixReader.read(tmp);        
        }
        catch(Exception e)
        {
            LOG.warn("error parsing provisioning rpc", e);

            // A response that fails to parse is not answered, unlike a data or request stream,
            // which gets a negative simple reply.
            return ResultCode.EMPTY;
        }
        finally
        {
            if (tmp instanceof TimeoutListener)
            {
                try
                {
                    ((TimeoutListener) tmp).onTimeout();
                }
                catch (IOException ioe){
                    LOG.error("Unable to clean up the inputstream", ioe);
                }
            }
        }
        
        ResultCode code = ResultCode.EMPTY;

        switch(contentId)
        {
        /**
         * Unauthenticated context handler
         */
        case 1:

            switch(commandId)
            {
                case 5:
                    handleRegisterAck(header, argsNode);
                    handled = true;
                    break;

                case 7:
                    handleRegisterInvalidAck(header, argsNode);
                    handled = true;
                    break;
            }

            break;

        /**
         * Error context handler
         */
        case 2:

            switch(commandId)
            {
            case 30:
                handleErrorResponse(header, cookie, argsNode);
                
                handled = true;
                break;
            }

            break;

        case 3:

            switch(commandId)
            {
            case 2:
                handleRegisterDiffieHellmanResponse(header, cookie, argsNode);
                handled = true;
                break;
            }

            break;
        }
        
        // if handled then code must be something sensible

        if(handled)
        {
            // code stays EMPTY in every branch here; the handlers report their results through
            // callbacks.
            return code;
        }

        // otherwise we don't recognize the message - give an error

        return handleUnknownResponse(cookie, header, contentId, commandId, argsNode);
        
    }
    
    /**
     * Handles unknown data streams by replying with an error.
     */
    protected ResultCode handleUnknownData(Object cookie, TransportPacketHeader header,
                                          short contentId, short commandId, IntArrayMap argsNode)
    {
        LOG.error("dataReceived: Unknown response commandId " + commandId + " for contentId " + contentId);
        
        // Unknown data is answered with a negative simple reply carrying code 28. Unknown requests
        // and responses are only logged.
        return transport.sendSimple(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), cookie, false, (byte) 28);
    }
    
    /**
     * Handles unknown request types
     */
    protected ResultCode handleUnknownRequest(Object cookie, TransportPacketHeader header,
                                          short contentId, short commandId, IntArrayMap argsNode)
    {
        LOG.error("requestReceived: Unknown response commandId " + commandId + " for contentId " + contentId);
        
        return ResultCode.EMPTY;
    }
    
    /**
     * Handles unknown response types
     */
    protected ResultCode handleUnknownResponse(Object cookie, TransportPacketHeader header,
                                          short contentId, short commandId, IntArrayMap argsNode)
    {
        LOG.error("responseReceived: Unknown response commandId " + commandId + " for contentId " + contentId);
        
        return ResultCode.EMPTY;
    }

	/**
	 * Processes a challenge message from the relay.
	 * 
	 * SND [Unauthenticated,ChallengeResponse] {3: @3-hmac}
	 * SND [Unauthenticated,RegisterPredefinedService] {3: @3-hmac, 19: @19-profile}
	 * SND [Unauthenticated,RegisterDiffieHellman] {6: @6-clientkey, 7: @7-ephemeral, 3: @3-encrypted-challenge, 19: @19-profile}
	 * 
	 * @param argsNode
	 *            challenge args
	 * @param isSecond
	 *            whether the relay key was invalidated before
	 * @return result of the send
	 */
	private ResultCode handleChallenge(IntArrayMap argsNode, boolean isSecond)
	{
        ResultCode res = ResultCode.EMPTY;

	    byte[] challenge = argsNode.getBytes(2);

	    if (challenge == null)
		{
		    LOG.warn("missing arguments for challenge");

		    Address addr = new Address(ErrorCodes.INTERNAL_ERROR, "missing challenge");

		    onError(addr);

		    return res;
        }
        else
        {
            byte[] currentRelayKey = null;

            // get the key that the relay has given us,
            // so that we can construct the challenge response

            ResultCode[] results = new ResultCode[1];

            // A null address with type 0 asks the relay store for the default handler. The
            // single-element array receives a result code that is not read here.
            EndpointInfo ep = relayStore.findHandler((byte) 0, null, results);

            if(ep != null)
            {
                currentRelayKey = ep.getPublicKey();
            }

            // check to see if we are already registered

            if(currentRelayKey != null && relayStore.getProvisioning().getMessageType() != 4)
            {
                if(isSecond)
                {
                    // internal error - we got a registration invalid & the key is still there

                    LOG.error("relay key was not null after it was invalidated");

                    Address addr = new Address(ErrorCodes.INTERNAL_ERROR, "relay key was not null after it was invalidated");

                    onError(addr);

                    return res;
                }
                else
                {
                    if(LOG.isDebugEnabled())
                    {
                        LOG.debug("already registered with relay, issuing challenge response");
                    }

                    // yes: send an unauthenticated challenge response using the relay's public key

                    byte[] hmac = Crypto.hmacSha256(currentRelayKey, challenge);

                    // Only the HMAC goes back; there is no new key exchange.
                    res = sendChallengeResponse(hmac);

                    // A null error tells the application the challenge step succeeded.
                    onError((Address)null);

                    return res;
                }
            }
            else
            {
                if(relayStore.getProvisioning().getMessageType() == 4)
                {
                    // get the shared secret to generate HMAC

                    byte[] sharedSecret = relayStore.getReceiveKey();

                    if(sharedSecret == null)
                    {
                        LOG.error("relay key was null for pre-defined service");

                        Address addr = new Address(ErrorCodes.INTERNAL_ERROR, "relay key was null for pre-defined service");

                        onError(addr);

                        return res;
                    }

                    byte[] hmac = Crypto.hmacSha256(sharedSecret, challenge);

                    if(LOG.isDebugEnabled())
                    {
                        LOG.debug("registering predefined service with relay");
                    }

                    res = sendRegisterPredefinedService(hmac);

                    return res;
                }
                else
                {
                    // not yet registered - respond with an unauthenticated register diffie hellman request

                    byte[] encryptedChallenge = Crypto.encrypt(Crypto.secretKey, challenge);

                    if(LOG.isDebugEnabled())
                    {
                        LOG.debug("not yet registered with relay, initiating registration");
                    }

                    byte[] clientKey = relayStore.getSendKey();

                    res = sendUnauthRegisterDiffieHellman(clientKey, encryptedChallenge);

                    return res;
                }
            }
        }
        
	}

    private void handleRegisterAck(TransportPacketHeader header, IntArrayMap argsNode)
    {
        Address addr;

        addr = argsNode.getQuad(1);

        if(addr != null)
        {
            onError(addr);

            return;
        }
        else
        {
            // relay public key
            byte[] relayPoint = argsNode.getBytes(6);

            // relay ephemeral key (optional)
            byte[] relayEphemeral = argsNode.getBytes(7);

            if(relayEphemeral == null)
            {
                // Falls back to the static relay key when no ephemeral key is sent, matching the
                // other key-derivation paths.
                relayEphemeral = relayPoint;
            }

            byte[] aesKey;

            // decode the connection profile

            ProvisioningMessage profile = decodeProfile(argsNode.getBytes(19));

            if(relayPoint == null || profile == null)
            {
                addr = new Address(ErrorCodes.INTERNAL_ERROR, "missing parameters");

                onError(addr);

                return;
            }
            else
            {
                byte[] sharedSecretExpanded = Crypto.sharedSecret(relayStore.getReceiveKey(), relayPoint);

                if(sharedSecretExpanded == null)
                {
                    addr = new Address(ErrorCodes.INTERNAL_ERROR, "failed to generate shared secret");

                    onError(addr);

                    return;
                }
                else
                {
                    // Set only by sendUnauthRegisterDiffieHellman; a register ack that arrives
                    // without that request having been sent ends here.
                    if(ephemeralPrivateKey == null)
                    {
                        addr = new Address(ErrorCodes.INTERNAL_ERROR, "ephemeral private key lost during negotiation");

                        onError(addr);

                        return;
                    }
                    else
                    {
                        byte[] ephemeralSharedSecret = Crypto.sharedSecret(ephemeralPrivateKey, relayEphemeral);

                        if(ephemeralSharedSecret == null)
                        {
                            addr = new Address(ErrorCodes.INTERNAL_ERROR, "failed to generate ephemeral shared secret");

                            onError(addr);

                            return;
                        }
                        else
                        {
                            // Unlike renewal and the authenticated response, no addresses are
                            // mixed into this derivation (both nulls), so both sides must derive
                            // it the same way.
                            aesKey = Crypto.deriveKey(ephemeralSharedSecret, sharedSecretExpanded, null, null);

                            if(aesKey == null)
                            {
                                addr = new Address(ErrorCodes.INTERNAL_ERROR, "failed to derive AES key");

                                onError(addr);
                            }
                            else
                            {
                                 // The handler is stored under the header's destination address,
                                 // not the source.
                                 TransportAddress sender = header.getDestinationAddress();

                                relayStore.registerHandler(sender, new EndpointInfo(profile,
                                                                                    intersectProfiles(profile, relayStore.getProvisioning()),
                                                                                    aesKey, relayPoint));

                                // notify the application that registration is complete

                                onError((Address)null);
                            }
                        }
                    }
                }
                
            }
            
       
        }

    }

    private void handleRegisterInvalidAck(TransportPacketHeader header, IntArrayMap argsNode)
    {
        Address addr;

        addr = argsNode.getQuad(1);

        if (addr != null)
        {
            onError(addr);

            return;
        }
        else
        {
            // The invalid-register path keeps the pre-shared system key as the session key and
            // stores no relay public key.
            byte[] aesKey = Crypto.secretKey;

            // decode the connection profile

            ProvisioningMessage profile = decodeProfile(argsNode.getBytes(19));

            if (profile == null)
            {
                addr = new Address(ErrorCodes.INTERNAL_ERROR, "missing parameters");

                onError(addr);

                return;
            }
            else
            {
                TransportAddress sender = header.getDestinationAddress();

                relayStore.registerHandler(sender, new EndpointInfo(profile,
                                                                    intersectProfiles(profile, relayStore.getProvisioning()),
                                                                    aesKey, null));

                // notify the application that registration is complete

                onError((Address)null);
            }

        }

    }

    /**
	 * Processes a renew request and answers with this side's keys and profile.
	 * 
	 * @param tempHeader
	 *            request header
	 * @param cookie
	 *            request cookie
	 * @param argsNode
	 *            request args
	 * @return result of sending the renew response
	 */
	protected ResultCode handleRenewal(TransportPacketHeader tempHeader, Object cookie,  IntArrayMap argsNode)
	{
        Address addrResponse = null;

		IntArrayMap reqNode = new IntArrayMap();

        byte[] relayPoint = argsNode.getBytes(6);

        byte[] relayEphemeral = argsNode.getBytes(7);

        if(relayEphemeral == null)
        {
            relayEphemeral = relayPoint;
        }

        byte[] aesKey = null;

        ProvisioningMessage profile = decodeProfile(argsNode.getBytes(19));

		if(relayPoint == null || profile == null)
		{
			reqNode.put(1, new Address(ErrorCodes.INVALID_REQUEST));
		}
		else
		{
            boolean sendKeyMismatch = false;
            // An unacknowledged renewal from a known endpoint must present the same public key as
            // its session key, otherwise KEY_MISMATCH is answered and nothing is derived.
            if (tempHeader.isAcknowledged() == false)
            {
                EndpointInfo epInfo;

                epInfo = relayStore.findHandler(tempHeader.getDestinationAddress().getTypeByte(), tempHeader.getSourceAddress(), new ResultCode[1]);

                if (epInfo != null && epInfo.getSessionKey() != null &&
                        ByteUtil.areEqual(epInfo.getSessionKey(), relayPoint) == false) {

                    LOG.error("Endpoint public key miscmatch during key-renewal. This may indicate " +
                            "some kind of phising attempt.");

                    // Send the Key Mismatch error code.
                    reqNode.put(1, new Address(ErrorCodes.KEY_MISMATCH));

                    sendKeyMismatch = true;
                }
            }

            if(sendKeyMismatch == false)
            {
                byte[] key = relayStore.getReceiveKey();

               // new ephemeral key pair for this side of the renewal

               Object[] tmp = Crypto.newKeyPair();

               // calculate the client-side shared secret
               byte[] sharedSecret = Crypto.sharedSecret(key, relayPoint);

               // calculate the ephemeral client-side shared secret
               byte[] ephemeralSharedSecret = Crypto.sharedSecret((byte[])tmp[0], relayEphemeral);

               // derive the AES key
               aesKey = Crypto.deriveKey(ephemeralSharedSecret, sharedSecret,
                                         tempHeader.getSourceAddress(), relayStore.getLocalAddress());

               reqNode.put(0x06, relayStore.getSendKey());
               reqNode.put(0x07, tmp[1]);
               reqNode.put(19, encodeProfile(relayStore.getProvisioning()));

               Object tmpRequestId;

               // The relay's request id is echoed back, when present, so the relay can match this
               // response to its latest request.
               tmpRequestId = argsNode.get2(73);

               if(tmpRequestId != null)
               {
                    reqNode.put(73, tmpRequestId);
               }
            }


        }

        // Looked up again because responseInfo must reflect the state before this renewal is
        // dispatched.
        EndpointInfo epInfo = relayStore.findHandler(tempHeader.getDestinationAddress().getTypeByte(), tempHeader.getSourceAddress(), new ResultCode[1]);

        EndpointInfo responseInfo;

        byte[] previousPublicKey;

        if(epInfo != null)
        {
            previousPublicKey = epInfo.getPublicKey();

            // A clone, so the dispatch below cannot change the endpoint info the response is sent
            // with.
            responseInfo = (EndpointInfo)epInfo.clone();
        }
        else
        {
            responseInfo = new EndpointInfo(profile, new ArrayList(), null, relayPoint, null);

            previousPublicKey = null;
        }

        // aesKey stays null on invalid input or key mismatch, so nothing is stored and only the
        // error is sent.
        if(aesKey != null)
        {
            // a new handler is registered when no public key is known yet
            boolean sendNewHandler = previousPublicKey == null;

            ResultCode res = relayStore.dispatch(tempHeader.getDestinationAddress().getTypeByte(),
                                                 tempHeader.getSourceAddress(),
                                                 sendNewHandler,
                                                 new EndpointInfo(profile,
                                                                  intersectProfiles(profile, relayStore.getProvisioning()),
                                                                  aesKey, relayPoint, previousPublicKey));
            if(ResultCode.isError(res))
            {
                LOG.error("Persisting endpoint info failed: " + res);

                // The earlier contents, including the keys, are discarded so that only the store
                // failure goes back.
                reqNode = new IntArrayMap();

                addrResponse =  new Address(ErrorCodes.STORE_FAILED, res);

                reqNode.put(1, addrResponse);
            }
        }

        // The response is sent with the local address type and is marked acknowledged only when
        // the request was not.
        return transport.sendResponse(relayStore.getLocalAddress().getTypeByte(), tempHeader.getSourceAddress(),
                                     (short) 3,
                                     (short) 2,
                                     reqNode, cookie, !tempHeader.isAcknowledged(), (byte) 1,
                                     false, responseInfo);
	}

	/**
	 * Called for provisioning command 4 (wipe device) on a data stream; does nothing by default.
	 */
	protected void handleWipe(TransportPacketHeader header, IntArrayMap payload)
	{
	}

	/**
	 * Called for provisioning command 8 (MSISDN set) on a data stream; does nothing by default.
	 */
	protected void handleMsisdnSet(TransportPacketHeader header, IntArrayMap payload)
	{
	}

	/**
	 * Called for provisioning command 13 (full data recovery) on a data stream; does nothing by
	 * default.
	 */
	protected void handleFullDataRecovery(TransportPacketHeader header, Object cookie, IntArrayMap payload)
	{
	}

	/**
	 * Handles the response to a Diffie-Hellman registration. The private key stored
	 * in privateKeysByEndpoint is used to generate the shared secrets and derive
	 * the AES key.
	 *
	 * @param header response header
	 * @param cookie request cookie
	 * @param payload response body
	 */
	private void handleRegisterDiffieHellmanResponse(TransportPacketHeader header, Object cookie, IntArrayMap payload)
	{
	    Address addr = payload.getQuad(1);

		TransportAddress endpoint = new TransportAddress(header.getSourceAddress(), (byte) 0);
		// The private key is removed only once the request id matches, so each stored key serves
		// exactly one response; a second response for the same endpoint finds null and is reported
		// as INVALID_REQUEST.
		byte[] clientEphemeralPrivate = (byte[])privateKeysByEndpoint.get(endpoint);
		
		if (addr == null && clientEphemeralPrivate == null)
		{
		    LOG.error("Private key not found for client.");
		    addr = new Address(ErrorCodes.INVALID_REQUEST);
		}

        if(addr == null)
        {
            // drop a response that does not answer the latest request sent to this endpoint

            int responseRequestId = payload.getInt(0x49, - 1);
            // The request id stored per endpoint is overwritten on every new
            // RegisterDiffieHellman, so only the latest request's id counts here; -1 means none
            // was recorded.
            int currentRequestId = requestIdsByEndpoint.containsKey(endpoint) ? ((Integer)requestIdsByEndpoint.get(endpoint)).intValue() : -1;

            // A response carrying no request id (0x49 missing, read as -1) is accepted without
            // matching. Only a present id that differs from the latest one is dropped, and
            // onResponse is then never called for that cookie.
            if(responseRequestId != -1 && responseRequestId != currentRequestId) {
                // The log prints the global requestCounter, which can differ from the per-endpoint
                // id actually compared.
                LOG.error("Got register diffie-hellman response with mismatching request id - expected " + requestCounter + " but got " + responseRequestId + ". Dropping packet.");
                return;
            }

            privateKeysByEndpoint.remove(endpoint);
                    
            // derive the AES key

            byte[] serverPublicKey = payload.getBytes(0x06);

            // the server side may give an ephemeral public key

            byte[] serverEphemeralPublicKey = payload.getBytes(0x07);

            // Without a server ephemeral key, the static public key serves in both Diffie-Hellman
            // computations.
            if (serverEphemeralPublicKey == null)
            {
                serverEphemeralPublicKey = serverPublicKey;
            }

            byte[] sharedSecretMine = Crypto.sharedSecret(relayStore.getReceiveKey(), serverPublicKey);
            byte[] ephemeralSharedSecretMine = Crypto.sharedSecret(clientEphemeralPrivate, serverEphemeralPublicKey);

            byte[] aesKey = Crypto.deriveKey(ephemeralSharedSecretMine, sharedSecretMine,
                                             header.getDestinationAddress(),
                                             header.getSourceAddress());

            ProvisioningMessage profile = decodeProfile(payload.getBytes(19));

            // The null checks come after the derivation, so the Crypto calls above may receive a
            // null serverPublicKey.
            if (serverPublicKey == null || aesKey == null || profile == null)
             {
                 addr = new Address(ErrorCodes.INVALID_REQUEST);
             }
             else
             {
                 // a known endpoint must keep its public key

                 boolean sendKeyMismatch = false;
                 
                 EndpointInfo epInfo;
                 epInfo = relayStore.findHandler(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), new ResultCode[1]);

                 // The mismatch check only applies to unacknowledged headers for an endpoint that
                 // already has a session key; a different public key then leaves the stored info
                 // untouched.
                 if (epInfo != null && header.isAcknowledged() == false && 
                         epInfo.getSessionKey() != null &&
                         ByteUtil.areEqual(epInfo.getSessionKey(), serverPublicKey) == false) {
                     
                     LOG.error("Endpoint public key miscmatch during key-renewal. This may indicate " +
                     "some kind of phising attempt.");
                     // Notify the application of this invalid handshake.
                     addr = new Address(ErrorCodes.KEY_MISMATCH);
                     
                     sendKeyMismatch = true;
                 }

                if(sendKeyMismatch == false)
                {
                    boolean sendNewHandler = false;
                    
                    if(epInfo == null)
                    {
                        // Dispatch is flagged as new only when no handler is known yet for this
                        // source.
                        sendNewHandler = true;
                    }
                    else
                    {
                        sendNewHandler = false;
                    }

                    relayStore.dispatch(header.getDestinationAddress().getTypeByte(),
                                        header.getSourceAddress(),
                                        sendNewHandler,
                                        new EndpointInfo(profile,
                                                         intersectProfiles(profile, relayStore.getProvisioning()),
                                                         aesKey, serverPublicKey));

                    // the request came through, so its count is no longer needed
                    requestCountsByEndpoint.remove(header.getSourceAddress());
                 }
            }
        }

        // Always reached, so the cookie's listener gets exactly one callback unless the packet was
        // dropped above; a null error means success.
        onResponse(cookie, addr);
	}

        /**
         * Handles the error response. The transport passes the cookie
         * of the related request, if it had one.
         *
         * @param header response header
         * @param cookie request cookie
         * @param payload response body
         */
        private void handleErrorResponse(TransportPacketHeader header, Object cookie, IntArrayMap payload)
        {
            onResponseWithId(cookie, payload.getQuad(1), payload.getInt(80, -1));
        }

    private void handleUpdateProfile(TransportPacketHeader header, IntArrayMap payload)
    {
        // decode the profile (fail gracefully if payload is invalid)

        ProvisioningMessage profile = decodeProfile(payload.getBytes(19));

        if (profile == null)
        {
            LOG.warn("received invalid update profile request, ignoring");
        }
        else
        {
            ResultCode[] o = new ResultCode[1];

            EndpointInfo endpoint = relayStore.findHandler(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), o);

            if (endpoint == null)
            {
                LOG.warn("received update profile for an unknown endpoint, ignoring");
            }
            else
            {
                // update the profile fields

                endpoint.setProfile(profile);
                endpoint.setCertificates(intersectProfiles(profile, relayStore.getProvisioning()));

                // persist the updated profile

                relayStore.dispatch(header.getDestinationAddress().getTypeByte(),
                                    header.getSourceAddress(),
                                    false, endpoint);
            }
        }
    }


	/**
	 * SND [Unauthenticated,ChallengeResponse] { 3: @3-hmac}
	 * 
	 * @param hmac challenge response
	 */
	private ResultCode sendChallengeResponse(byte[] hmac)
	{
		LOG.info("-->Unauthenticated.ChallengeResponse");

		IntArrayMap reqNode = new IntArrayMap();
		reqNode.put(3, hmac);
		return transport.sendData((byte) 0, localEndpoint, 
		                             (short) 1,
		                             (short) 2,
		                             reqNode, null, null, false, true);
	}

	/**
	 * <code>
	 * SND [Unauthenticated,RegisterDiffieHellman] {6: $6-byte-array, 7: $7-byte-array, 3: $3-byte-array, 19: $19-byte-array} 
	 * </code>
	 * 
	 * @param receivePublicKey
	 * @param challengeResponse
	 */
	private ResultCode sendUnauthRegisterDiffieHellman(byte[] receivePublicKey, byte[] challengeResponse)
	{
		LOG.info("-->Unauthenticated.RegisterDiffieHellman");

		IntArrayMap reqNode = new IntArrayMap();
		
		reqNode.put(0x06, receivePublicKey);
		
        Object[] keyPair = Crypto.newKeyPair();
        
        reqNode.put(0x07, keyPair[1]);
		// Kept in a single field, so a newer unauthenticated registration overwrites the key the
		// previous register ack would need.
		ephemeralPrivateKey = (byte[])keyPair[0];

		reqNode.put(3, challengeResponse);
		reqNode.put(19, encodeProfile(relayStore.getProvisioning()));

		return transport.sendRequest((byte) 0,
				localEndpoint, (short) 1,
				(short) 4,
				reqNode, new SendCallback(this, (short) 1), new Integer(1), true);
	}

	/**
	 * <code>
	 * SND [Unauthenticated,RegisterPredefinedService] {3: <H>, 19: <Profile>} 
	 * </code>
	 * 
	 * @param hmac
	 */
	private ResultCode sendRegisterPredefinedService(byte[] hmac)
	{
		LOG.info("-->Unauthenticated.RegisterPredefinedService");

		IntArrayMap reqNode = new IntArrayMap();
		reqNode.put(3, hmac);
		reqNode.put(19, encodeProfile(relayStore.getProvisioning()));

		// Falls back to type 0 when no local address is known yet.
		byte tmpType = (relayStore.getLocalAddress() != null ? relayStore.getLocalAddress().getTypeByte() : (byte) 0);

		return transport.sendRequest(tmpType, localEndpoint, 
		                      (short) 1,
		                      (short) 6,
		                      reqNode, new SendCallback(this, (short) 1), new Integer(1), true);
	}

	/**
	 * Decrypts and decodes a provisioning message.
	 * 
	 * @param data
	 * @return protocol-specific provisioning message, or null
	 */
	public static ProvisioningMessage decodeProfile(byte[] data)
	{
	    ProvisioningMessage profile = null;
	    
		if(data == null)
		{
			return null;
		}

        // decrypt using the pre-shared system key 
		
		byte[] decrypted = Crypto.decrypt(Crypto.secretKey, data);

		if(decrypted == null)
		{
			return null;
		}

		try
		{
	        // A decoded value that is not an IntArrayMap yields null, the same as a decryption
	        // failure.
	        Object decodedProfile = MatrixReader.parse(decrypted);
	        
			if (decodedProfile instanceof IntArrayMap)
			{
				profile = new ProvisioningMessage((IntArrayMap)decodedProfile);
			}
		}
		catch(Exception e)
		{
			LOG.warn("failed to decrypt/decode profile", e);
			
			return null;
		}				

		return profile;
	}

	/**
	 * Encodes and encrypts a provisioning message.
	 * 
	 * @param provisioning
	 *          protocol-specific provisioning message
	 * @return encoded provisioning message, or null
	 */
	public static byte[] encodeProfile(ProvisioningMessage provisioning)
	{
		if (provisioning == null)
		{
			return null;
		}
		
		try
        {
            byte[] encoded = MatrixReader.serialize(provisioning);

            // encrypt using the pre-shared system secret key
    
            byte[] encrypted = Crypto.encrypt(Crypto.secretKey, encoded);

            return encrypted;
            
        }
        catch (IOException e)
        {
            LOG.error("failed to encode/encrypt profile", e);
            return null;
        }
	}

	/**
	 * Computes the intersection of two provisioning profiles. Of each mode
	 * group (0x20, 0x40, 0x60) only the first common entry is kept.
	 * 
	 * @param profile1
	 * @param profile2
	 * @return List of certificates
	 */
	public static List intersectProfiles(ProvisioningMessage profile1, ProvisioningMessage profile2)
	{
		List profile1_provided = null;

		List profile2_provided = null;

	    // intersection of two profiles is equal to or smaller
	    // than the length of either

	    List result = new ArrayList<>();

	    // A null profile or entry list gives an empty list, never null.
	    if (profile1 == null || profile2 == null)
	    {
	        return result;
	    }

	    profile1_provided = profile1.getEntries();

	    profile2_provided = profile2.getEntries();

	    if(profile1_provided == null || profile2_provided == null)
	    {
	        return result;
	    }

	    boolean sasl_fl = false;

		boolean digest_fl = false;

		boolean ssl_fl = false;

	    for(int ii = 0; ii < profile1_provided.size(); ii++)
	    {
	        boolean foundCert = false;

	        Short c = (Short)profile1_provided.get(ii);

	        for(int jj = 0; jj < profile2_provided.size(); jj++)
	        {
	            if(c.equals((Short)profile2_provided.get(jj)))
	            {
	                foundCert = true;

	                break;
	            }

	        }

	        if(foundCert) {
                // The top three bits (mask 0xe0) give the mode group. For example, 0x21 & 0xe0 =
                // 0x20 (32), so it is the first 0x20 entry, and later 0x2x entries are skipped.
                short tmpByte = (short)(c.shortValue() & 0xe0);

                if(tmpByte == 32)
                {
                    // skip further entries of a mode already taken

                    if(ssl_fl)
                    {
                        continue;
                    }

                    else ssl_fl = true;
                }

                if(tmpByte == 64)
                {
                    if(digest_fl)
                    {
                        continue;
                    }

                    else digest_fl = true;
                }

                if(tmpByte == 96)
                {
                    if(sasl_fl) {
                        continue;
                    }

                    else sasl_fl = true;
                }
            }

            // Entries outside groups 32, 64 and 96 are all kept; profile1's order decides which
            // entry of a group wins.
            if(foundCert) result.add(c);

	    }

	    if(LOG.isDebugEnabled())
	    {
            LOG.debug("they support: " + profile1_provided + ", i support: " + profile2_provided + ", intersection: " + result);
	    }

	    return result;
	}

	public abstract void onError(Address error);

	public abstract void onResponse(Object callback, Address error);

	public abstract void onResponseWithId(Object callback, Address error, int requestId);

    public abstract void onRegistrationInvalid(Address error);

    public abstract void onChallengeInvalid(Address error);

	/**
     * Passes the result of a send to the callback matching the callback id.
     * @param cookie request cookie
     * @param destination destination of the request
     * @param errorQuad error, or null
     * @param callbackId callback id given to the SendCallback
     */
    public void dispatchCallback(Object cookie, TransportAddress destination, Address errorQuad,
                                 short callbackId)
    {
        switch(callbackId)
        {
        case 1:
            onError(errorQuad);
            break;
        case 2:
            onResponse(cookie, errorQuad);
            break;
        case 3:
            // Send results for GetNack report request id 0, while error responses pass the id from
            // key 80, or -1 if absent.
            onResponseWithId(cookie, errorQuad, 0);
            break;
        default:
            LOG.error("Unsupported callback id : " + callbackId);
        }
    }
}
