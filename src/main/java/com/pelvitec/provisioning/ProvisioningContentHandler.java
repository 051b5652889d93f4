/*
 * Builds provisioning, login and endpoint-update requests for transport and routes incoming data,
 * requests and responses by content and command id to private handlers, which mostly forward to
 * abstract on* callbacks. Key renewal runs in two steps: content 3 command 9 stores a pending
 * EndpointInfo and a random token in instance fields and replies with new key material. A later
 * command 11 must then return a key 72 value that decrypts, with the derived key, to that token
 * before the pending info is dispatched to relayStore. The pending state has one slot, so a later
 * command 9 replaces an unconfirmed one.
 */
package com.pelvitec.provisioning;

import app.logging.AppLogger;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ByteUtil;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.crypto.Crypto;

import java.util.List;

public abstract class ProvisioningContentHandler extends ProvisioningContentHandler2 {

    private static final AppLogger LOG2 = AppLogger.getLogger("Z7ClientProvisioningContentHandler");

    /**
     * Set by handleRegisterDiffieHellmanResponse and read and cleared by handleKeyRenewalConfirm;
     * it stays set after a failed confirmation, so a later confirm can still succeed against it.
     */
    private EndpointInfo endpoint; // Temporary storage for endpoint info in case of key change
    /**
     * The 256 random bytes sent at key 72 in the renewal reply; a confirmation is accepted only if
     * its decrypted key 72 equals these bytes exactly.
     */
    private byte[] provisioningToken; // Temporary storage

    public ProvisioningContentHandler(TransportStreamFactory transport,
                    MultiplexerContext store, int instance) {
        super(transport, store, instance);
    }

    /**
     * Sends content 2 command 1 to localEndpoint. Flags, servers and the release flag are added
     * only when present, so a false marketReleaseMode leaves key 81 out rather than sending false.
     * The 18 given to SendCallback is the value dispatchCallback maps to onNack.
     */
    public ResultCode buildListRequest(byte accountType,
                    Object callbackToken, List flags, List servers, boolean marketReleaseMode) {
        IntArrayMap params = new IntArrayMap();

        if (flags != null) {
            params.put(35, flags);
        }

        if (servers != null) {
            params.put(87, servers);
        }

        if (marketReleaseMode) {
            params.put(81, new Boolean(marketReleaseMode));
        }

        return transport.sendAsync(accountType,
            localEndpoint, (short) 2,
            (short) 1, params,
            new SendCallback(this, (short) 18), callbackToken);
    }

    /**
     * Sends content 2 command 3 with accountId boxed as a Short at key 10 and email at key 11;
     * both are always put, and there are no optional keys.
     */
    public ResultCode buildShortStringRequest(
                    byte accountType,
                    Object callbackToken,
                    short accountId,
                    String email) {

        IntArrayMap params = new IntArrayMap();
        params.put(10, new Short(accountId));
        params.put(11, email);

        return transport.sendAsync(accountType, localEndpoint, (short) 2,
            (short) 3, params,
            new SendCallback(this, (short) 16), callbackToken);
    }

    /**
     * Sends content 2 command 15 with only the email at key 12; its SendCallback code 19 is the
     * value dispatchCallback turns into onDisconnect.
     */
    public ResultCode buildStringRequest(
                    byte accountType, Object callbackToken, String email) {
        IntArrayMap params = new IntArrayMap();
        params.put(12, email);
        return transport.sendAsync(accountType, localEndpoint, (short) 2,
            (short) 15, params,
            new SendCallback(this, (short) 19), callbackToken);
    }

    /**
     * Delegates with a null lastUpdateTime, so key 28 is never sent from here; every other
     * argument keeps its sendLoginDetailed meaning.
     */
    public ResultCode sendLogin(byte accountType, Object callbackToken, TransportAddress address,
                    String sessionId, short serverType, String email, String signon,
                    String maxResponseSize, int packetSizeLimit,
                    String operatorId, String appName, String appVersion, int protocolVersion,
                    boolean supportsPUSH, boolean saveEmailtoPhoneDb)
    {
        return sendLoginDetailed(accountType, callbackToken, address, sessionId, serverType, email,
            signon, maxResponseSize, packetSizeLimit, operatorId, appName, appVersion,
            protocolVersion, supportsPUSH, saveEmailtoPhoneDb, null);
    }

    /**
     * Sends a caller-built parameter map as a login (content 4 command 1) to the given address;
     * params must hold a non-null value at key 10, because the debug line calls getClass on it
     * before anything is sent.
     */
    public ResultCode sendLoginContent(
                    byte accountType, Object callbackToken, TransportAddress address,
                    IntArrayMap params)
    {
        LOG2.debug("Sending login w scope:" + params.get2(10)
                        + " class:" + params.get2(10).getClass().getName());

        return transport.sendAsync(accountType, address, (short) 4,
            (short) 1, params,
            new SendCallback(this, (short) 17), callbackToken);
    }

    /**
     * Assembles the login map for content 4 command 1. Required fields always go in, while null
     * strings and a packetSizeLimit of -1 are left out. For example, sessionId null,
     * packetSizeLimit 512 and saveToDevice false yield keys 20, 15, 10, 34, 50, 82 and 59, plus
     * any non-null optional strings, with 82 fixed to true.
     */
    public ResultCode sendLoginDetailed(byte accountType, Object callbackToken,
                    TransportAddress address, String sessionId,
                    short serverType, String email, String signon, String maxResponseSize,
                    int packetSizeLimit, String operatorId, String appName, String appVersion,
                    int protocolVersion, boolean supportsPUSH, boolean saveToDevice,
                    Long lastUpdateTime)
    {
        IntArrayMap params = new IntArrayMap();

        if (sessionId != null) {
            params.put(22, sessionId);
        }

        params.put(20, email);
        params.put(15, signon);
        params.put(10, new Short(serverType));

        if (maxResponseSize != null) {
            params.put(12, maxResponseSize);
        }

        if (packetSizeLimit != -1) {
            params.put(34, new Integer(packetSizeLimit));
        }

        if (operatorId != null) {
            params.put(24, operatorId);
        }

        // If either the name or the version is set, both keys are written, so one of them can
        // carry a null value.
        if (appName != null || appVersion != null) {
            params.put(ResultCodes.CONTENT_E_SOFTWARE, appName);
            params.put(ResultCodes.CONTENT_E_VERSION, appVersion);
        }

        params.put(50, new Integer(protocolVersion));
        params.put(82, new Boolean(true));
        params.put(59, new Boolean(supportsPUSH));

        if (lastUpdateTime != null) {
            params.put(28, lastUpdateTime);
        }

        if (saveToDevice) {
            params.put(99, new Boolean(saveToDevice));
        }

        return transport.sendAsync(accountType, address, (short) 4,
            (short) 1, params,
            new SendCallback(this, (short) 17), callbackToken);
    }

    /**
     * A null clientParameterMap sends an empty map. Otherwise each listed key is copied, strings
     * through getString and the others unchanged through get2; CONTENT_STYLE is always written, as
     * false when the client map lacks it.
     */
    public ResultCode sendEndpointUpdate(byte accountType, Object callbackToken, IntArrayMap clientParameterMap) {

        IntArrayMap serverParameterMap = new IntArrayMap();

        if (clientParameterMap != null) {
            serverParameterMap.put(ResultCodes.CONTENT_MEANINGS, clientParameterMap.get2(ResultCodes.CONTENT_MEANINGS));
            serverParameterMap.put(ResultCodes.CONTENT_TRUSTED, clientParameterMap.getString(ResultCodes.CONTENT_TRUSTED));
            serverParameterMap.put(ResultCodes.CONTENT_MEANING, clientParameterMap.get2(ResultCodes.CONTENT_MEANING));
            serverParameterMap.put(ResultCodes.CONTENT_STYLE, new Boolean(clientParameterMap.getBoolean(ResultCodes.CONTENT_STYLE, false)));
            serverParameterMap.put(ResultCodes.CONTENT_REPLY, clientParameterMap.getString(ResultCodes.CONTENT_REPLY));
            serverParameterMap.put(ResultCodes.CONTENT_SETTING, clientParameterMap.get2(ResultCodes.CONTENT_SETTING));
            serverParameterMap.put(ResultCodes.CONTENT_SERIES, clientParameterMap.get2(ResultCodes.CONTENT_SERIES));
            serverParameterMap.put(ResultCodes.CONTENT_ANY, clientParameterMap.get2(ResultCodes.CONTENT_ANY));
            serverParameterMap.put(ResultCodes.CONTENT_RESOURCE, clientParameterMap.get2(ResultCodes.CONTENT_RESOURCE));
            serverParameterMap.put(ResultCodes.CONTENT_PHONE, clientParameterMap.getString(ResultCodes.CONTENT_PHONE));
            serverParameterMap.put(ResultCodes.CONTENT_SIGN_ON, clientParameterMap.getString(ResultCodes.CONTENT_SIGN_ON));
            serverParameterMap.put(ResultCodes.CONTENT_TYPE, clientParameterMap.getString(ResultCodes.CONTENT_TYPE));
            serverParameterMap.put(ResultCodes.CONTENT_E_SOFTWARE, clientParameterMap.getString(ResultCodes.CONTENT_E_SOFTWARE));
            serverParameterMap.put(ResultCodes.CONTENT_E_VERSION, clientParameterMap.getString(ResultCodes.CONTENT_E_VERSION));
        }

        return transport.sendAsync(accountType, localEndpoint, (short) 2,
            (short) 17, serverParameterMap,
            new SendCallback(this, (short) 20), callbackToken);
    }

    /**
     * Sends the token string at key 24 as content 2 command 23; code 21 is the value
     * dispatchCallback turns into onStatus with a null string.
     */
    public ResultCode sendStringRequest(byte accountType,
                    Object callbackToken, String token) {
        IntArrayMap params = new IntArrayMap();
        params.put(24, token);
        return transport.sendAsync(accountType, localEndpoint, (short) 2,
            (short) 23, params,
            new SendCallback(this, (short) 21), callbackToken);
    }

    /**
     * Unlike the other senders, it targets the caller's serverAddress with the caller's own
     * listener instead of localEndpoint and a SendCallback, and it sends an empty map as content 4
     * command 3.
     */
    public ResultCode sendEmptyRequest(byte accountType, ResponseListener callback, Object callbackToken, TransportAddress serverAddress) {
        IntArrayMap params = new IntArrayMap();
        return transport.sendAsync(accountType, serverAddress, (short) 4, (short) 3, params, callback, callbackToken);
    }

    /**
     * Data with content 4 and command 3 logs the session out, content 4 and command 4 asks for a
     * relogin, and content 3 and command 13 is passed to handleFullDataRecovery. Anything else is
     * logged and then handed to the superclass, whose result is returned.
     */
    @Override
    protected ResultCode handleUnknownData(Object userToken,
                    TransportPacketHeader hdr, short content, short command,
                    IntArrayMap params) {

        LOG2.debug("Z7ClientProvisioningContentHandler received data [contentId: " + content
                        + ", commandId: " + command + "] from " + hdr.getSourceAddress());

        // Cases matched here return SUCCESS whatever the handler does, since the handlers return
        // nothing.
        ResultCode retCode = ResultCode.SUCCESS;

        boolean handled = true;

        switch (content) {
            case 4:
                switch (command) {
                    case 3:
                        handleRegisterResponse(hdr, params);
                        break;
                    case 4:
                        handleReloginRequired(hdr, userToken, params);
                        break;
                    default:
                        LOG2.error("Z7ClientProvisioningContentHandler does not handle data commandId " + command
                                        + " for contentId " + content);
                        handled = false;
                        break;
                }
                break;

            case 3:
                switch (command) {
                    case 13:
                        handleFullDataRecovery(hdr, userToken, params);
                        break;
                    default:
                        LOG2.error("Z7ClientProvisioningContentHandler does not handle data commandId " + command
                                        + " for contentId " + content);
                        handled = false;
                        break;
                }
                break;

            default:
                LOG2.error("Z7ClientProvisioningContentHandler does not handle contentId " + content);
                handled = false;
                break;
        }

        if (!handled) {
            retCode = super.handleUnknownData(userToken, hdr, content, command, params);
        }

        return retCode;
    }

    /**
     * Handles only the two key-renewal steps, content 3 commands 9 and 11. Both send their own
     * reply, so SUCCESS is returned even when that reply reports an error; every other pair goes
     * to the superclass.
     */
    @Override
    protected ResultCode handleUnknownRequest(
                    Object userToken, TransportPacketHeader hdr,
                    short content, short command, IntArrayMap params) {

        boolean handled = true;

        switch (content) {
            case 3:
                switch (command) {
                    case 9:
                        handleRegisterDiffieHellmanResponse(hdr, userToken, params);
                        break;
                    case 11:
                        handleKeyRenewalConfirm(hdr, userToken, params);
                        break;
                    default:
                        handled = false;
                        break;
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.handleUnknownRequest(userToken, hdr, content, command, params);
        }

        return ResultCode.SUCCESS;
    }

    /**
     * Unlike the data and request paths, nothing here reaches the superclass: an unmatched content
     * or command is only logged, and SUCCESS is still returned. Content 3 responses are always
     * just logged.
     */
    @Override
    protected ResultCode handleUnknownResponse(
                    Object userToken, TransportPacketHeader hdr,
                    short content, short command, IntArrayMap params) {

        ResultCode retCode = ResultCode.SUCCESS;

        switch (content) {
            case 2:
                switch (command) {
                    case 4:
                        handleAck(userToken, params);
                        break;
                    case 2:
                        handleNack(userToken, params);
                        break;
                    case 18:
                        handleRefusal(userToken, params);
                        break;
                    case 24:
                        handleStatus(userToken, params);
                        break;
                    case 16:
                        handleDisconnect(userToken, params);
                        break;
                    default:
                        LOG2.error("Z7ClientProvisioningContentHandler does not handle response commandId "
                                        + command + " for contentId " + content);
                        break;
                }
                break;
            case 4:
                switch (command) {
                    case 2:
                        handleErrorResponse(hdr, userToken, params);
                        break;
                    default:
                        LOG2.error("Z7ClientProvisioningContentHandler does not handle commandId "
                                        + command + " for contentId " + content);
                        break;
                }
                break;
            case 3:
                LOG2.error("Z7ClientProvisioningContentHandler does not handle commandId "
                                + command + " for contentId " + content);
                break;

            default:
                LOG2.error("Z7ClientProvisioningContentHandler does not handle contentId " + content);
                break;

        }

        return retCode;

    }

    /**
     * Each of these response handlers reads key 1 as the application Address passed to its
     * callback.
     */
    private void handleAck(Object userToken, IntArrayMap params) {
        Address appData = params.getQuad(1);
        this.onAck(userToken, appData, params);
    }

    private void handleNack(Object userToken, IntArrayMap packet) {
        Address appData = packet.getQuad(1);
        this.onNack(userToken, appData, packet);
    }

    private void handleRefusal(Object userToken, IntArrayMap packet) {
        Address appData = packet.getQuad(1);
        this.onRefusal(userToken, appData, packet);
    }

    private void handleStatus(Object userToken, IntArrayMap packet) {
        Address appData = packet.getQuad(1);
        // Only the string at key 24 reaches onStatus, not the whole packet.
        this.onStatus(userToken, appData, packet.getString(24));
    }

    private void handleDisconnect(Object userToken, IntArrayMap packet) {
        Address appData = packet.getQuad(1);
        this.onDisconnect(userToken, appData);
    }

    /**
     * Treats a content 4 command 2 response as a login result and forwards it to onLogin. The
     * connector address reuses the sender's node and instance ids with the type from key 30, which
     * defaults to 0 and is narrowed to a byte, so a value of 300 becomes 44.
     */
    private void handleErrorResponse(TransportPacketHeader hdr, Object userToken, IntArrayMap packet) {
        Address appData = packet.getQuad(1);
        List trustedServerKeys = packet.getList(53);
        List enviro = packet.getList(78);
        byte types = (byte) packet.getShort(30, (short) 0);

        TransportAddress connectorAddress = new TransportAddress(hdr.getSourceAddress().getNodeId(),
            hdr.getSourceAddress().getInstanceId(), types);

        boolean certRejected = packet.getBoolean(66, false);
        IntArrayMap certErrors = packet.getIntMap(67);
        onLogin(userToken, connectorAddress, appData, trustedServerKeys, certErrors, certRejected, enviro);
    }

    private void handleRegisterResponse(TransportPacketHeader hdr, IntArrayMap packet) {
        LOG2.debug("LOGOUT");
        // Records a mapping in relayStore from the sender's address to this packet's destination
        // address; nothing is sent back.
        relayStore.mapAddress(hdr.getSourceAddress(), hdr.getDestinationAddress());
    }

    /**
     * Answers key-renewal step one with content 3 command 10 in all cases. A failure sends only an
     * error Address at key 1, and a success sends new key material and a token that
     * handleKeyRenewalConfirm checks later.
     */
    protected void handleRegisterDiffieHellmanResponse(TransportPacketHeader hdr, Object userToken, IntArrayMap params)
    {
        IntArrayMap ret = new IntArrayMap();
        byte[] relayPublicKey = params.getBytes(6);
        byte[] relayPublicKeyAlt = params.getBytes(7);

        // Without a key at 7, the key from 6 is used for both shared secrets.
        if (relayPublicKeyAlt == null) {
            relayPublicKeyAlt = relayPublicKey;
        }

        ProvisioningMessage profile = decodeProfile(params.getBytes(19));
        ResultCode[] outRetCode = new ResultCode[1];

        // A missing key at 6, or a profile that decodes to null, is answered with INVALID_DATA
        // before any lookup.
        if (relayPublicKey == null || profile == null) {
            ret.put(1, new Address(ErrorCodes.INVALID_DATA));
        } else {
            // Renewal needs an existing endpoint record for this account type and sender; without
            // one, the request is refused as untrusted.
            EndpointInfo endPoint = relayStore.findHandler(hdr.getDestinationAddress().getTypeByte(), hdr.getSourceAddress(), outRetCode);
            boolean reject = false;

            if (endPoint != null) {
                // The stored record keeps the relay's public key in its sessionKey slot (see the
                // constructor call below), so a different key at 6 is refused, while a record with
                // a null sessionKey is accepted.
                if (endPoint.getSessionKey() != null && !ByteUtil.arraysEqual(endPoint.getSessionKey(), relayPublicKey)) {
                    LOG2.error("Endpoint public key miscmatch during key-renewal. This may indicate some kind of phising attempt.");
                    reject = true;
                }

            } else {
                LOG2.error("No old endpoing information found. Cannot trust this endpoint.");
                reject = true;
            }

            if (reject) {
                ret.put(1, new Address(ErrorCodes.UNTRUSTED_ENDPOINT));
            } else {
                // Two shared secrets are combined: one from the store's receive key with the relay
                // key at 6, and one from element 0 of a fresh key pair with the key at 7.
                // deriveKey takes both together with the sender and destination addresses. Element
                // 0 of the fresh pair stays local, and element 1 is sent at key 7.
                byte[] peerPublicKey = relayStore.getReceiveKey();
                Object[] endPointKeys = Crypto.newKeyPair();
                byte[] masterKey = Crypto.sharedSecret(peerPublicKey, relayPublicKey);
                byte[] endpointMasterKey = Crypto.sharedSecret((byte[]) endPointKeys[0], relayPublicKeyAlt);
                byte[] routerSessionKey =
                        Crypto.deriveKey(endpointMasterKey, masterKey, hdr.getSourceAddress(), hdr.getDestinationAddress());
                ret.put(6, relayStore.getSendKey());
                ret.put(7, endPointKeys[1]);
                ret.put(19, this.encodeProfile(relayStore.getProvisioning()));

                // Key 73 is echoed back unchanged when present; the confirm step does the same.
                Object override = params.get2(73);

                if (override != null) {
                    ret.put(73, override);
                }

                // The argument order puts the derived routerSessionKey in the publicKey slot and
                // the relay's public key in the sessionKey slot. handleKeyRenewalConfirm decrypts
                // with getPublicKey and the next renewal compares getSessionKey, so both rely on
                // this placement. The certificate list is intersectProfiles of the peer's profile
                // and this side's own profile.
                EndpointInfo ep = new EndpointInfo(profile, this.intersectProfiles(profile, relayStore.getProvisioning()),
                    routerSessionKey, relayPublicKey);
                // We store temporarily the new key in case the endpoint does
                // not accept it
                endpoint = null;
                endpoint = ep;
                // A fresh 256-byte token is made for every accepted renewal; it replaces any
                // earlier unconfirmed token.
                byte[] token = Crypto.randomBytes(256);
                ret.put(72, token);
                // The new endpoint info is stored only once the endpoint
                // confirms the token with the new key
                this.provisioningToken = token;
            }
        }

        // The reply goes back to the sender, using the destination's account type byte, both on
        // error and on success.
        transport.sendMessage(hdr
            .getDestinationAddress().getTypeByte(), hdr.getSourceAddress(), (short) 3,
            (short) 10, ret, userToken, true);
    }

    /**
     * Completes key renewal. Checks run in order, and the first failure fixes the single error
     * code at key 1: no pending endpoint or token gives MISSING_STATE, and a missing,
     * undecryptable or mismatching token at key 72 gives INVALID_DATA. The reply, content 3
     * command 12, is sent either way.
     */
    private void handleKeyRenewalConfirm(
                    TransportPacketHeader hdr, Object userToken, IntArrayMap params)
    {
        boolean reject = false;
        IntArrayMap ret = new IntArrayMap();
        byte[] confirmedToken = null;

        if (endpoint == null) {
            LOG2.error("Temporary endpoint info not found.");
            ret.put(1, new Address(ErrorCodes.MISSING_STATE));
            reject = true;
        }

        if (!reject && this.provisioningToken == null) {
            LOG2.error("Stored provisioning token not found.");
            ret.put(1, new Address(ErrorCodes.MISSING_STATE));
            reject = true;
        }

        if (!reject && params.getBytes(72) == null) {
            LOG2.error("No token sent by connector.");
            ret.put(1, new Address(ErrorCodes.INVALID_DATA));
            reject = true;
        }

        if (!reject) {
            // Decrypts with the pending endpoint's publicKey, which holds the routerSessionKey
            // derived in the previous step.
            confirmedToken = Crypto.decrypt(endpoint.getPublicKey(),
                params.getBytes(72));

            if (confirmedToken == null) {
                LOG2.error("Decrypting connector encrypted token failed.");
                ret.put(1, new Address(ErrorCodes.INVALID_DATA));
                reject = true;
            } else if (!ByteUtil.arraysEqual(confirmedToken, this.provisioningToken)) {
                LOG2.error("Decrypted connector token does not match clients token. Ecryption key exchange failed.");
                ret.put(1, new Address(ErrorCodes.INVALID_DATA));
                reject = true;
            }
        }

        if (!reject) {
            ret.put(72, confirmedToken);

            Object override = params.get2(73);

            if (override != null) {
                ret.put(73, override);
            }

            // The pending endpoint is handed to relayStore only after the token matches; clearing
            // both fields afterwards means a repeated confirmation finds no state and gets
            // MISSING_STATE.
            relayStore.dispatch(hdr.getDestinationAddress().getTypeByte(), hdr.getSourceAddress(), false, endpoint);
            endpoint = null;
            provisioningToken = null;
            LOG2.info("Successfully changed connector encryption key.");
        }

        transport.sendMessage(hdr.getDestinationAddress().getTypeByte(), hdr
            .getSourceAddress(), (short) 3,
            (short) 12, ret, userToken, true);
    }

    private void handleReloginRequired(TransportPacketHeader hdr, Object userToken,
                    IntArrayMap params) {
        // Key 51 defaults to false when absent; onRelogin receives the sender as server address,
        // this packet's destination as client address, and key 1 as data.
        boolean eventuallyLost = params.getBoolean(51, false);

        LOG2.debug("RELOGIN_REQUIRED_RECEIVED");

        this.onRelogin(hdr.getSourceAddress(), hdr.getDestinationAddress(), eventuallyLost,
            params.getQuad(1));
    }

    /**
     * Called when the server requires a relogin.
     */
    public abstract void onRelogin(
                    TransportAddress serverAddress, TransportAddress clientAddress,
                    boolean eventuallyLost, Address data);

    /**
     * Called from handleErrorResponse with values read from the packet, and from dispatchCallback
     * with null lists and maps and certSetRejected false, so implementations must accept nulls.
     */
    public abstract void onLogin(
                    Object userToken, TransportAddress connectorAddress, Address applicationData,
                    List<Integer> trustedServerKeys, IntArrayMap certSetErrors, boolean certSetRejected,
                    List<IntArrayMap> enviro);

    public abstract void onNack(Object userToken, Address appData, IntArrayMap packet);

    public abstract void onStatus(Object userToken, Address appData, String sign);

    public abstract void onDisconnect(Object userToken, Address appData);

    public abstract void onAck(Object userToken, Address appData, IntArrayMap packet);

    public abstract void onRefusal(Object userToken, Address appData, IntArrayMap packet);

    /**
     * Turns a send-callback code into a callback with no packet contents: payload arguments are
     * null, and onLogin gets destAddress as the connector address. The six codes here are the ones
     * the senders above give to SendCallback; any other code goes to the superclass.
     */
    @Override
    public void dispatchCallback(Object userToken, TransportAddress destAddress, Address appData, short transportError) {
        switch (transportError) {
            case 16:
                this.onAck(userToken, appData, null);
                break;
            case 19:
                this.onDisconnect(userToken, appData);
                break;
            case 17:
                this.onLogin(userToken, destAddress, appData, null, null, false, null);
                break;
            case 21:
                this.onStatus(userToken, appData, (String) null);
                break;
            case 18:
                this.onNack(userToken, appData, (IntArrayMap) null);
                break;
            case 20:
                this.onRefusal(userToken, appData, null);
                break;
            default:
                super.dispatchCallback(userToken, destAddress, appData, transportError);
                break;
        }
    }
}
