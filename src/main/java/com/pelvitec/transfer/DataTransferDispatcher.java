/*
 * Routes incoming transfer streams to per-content handlers. Ack streams are treated as requests
 * and control streams as responses. Each is decoded with MatrixReader into an IntArrayMap, and the
 * content id is read from key 1. The matching TransferStarter is then looked up in handlers, which
 * TransferDispatcher fills. When decoding, the id or the lookup fails, a simple reply with false
 * and -1 goes back to the source address through sendSimple. Data streams are never decoded.
 */
package com.pelvitec.transfer;

import app.logging.AppLogger;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportPacketHeader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DataTransferDispatcher implements StreamHandler {
    protected final AppLogger logger = AppLogger.getLoggerFor(this.getClass());
    protected PacketSender session = null;
    protected byte transferType = 0;
    // content id (Short) -> TransferStarter
    protected Map handlers = null;

    public DataTransferDispatcher(final PacketSender session, final byte transferType) {
        this.session = session;
        this.handlers = new HashMap();
        this.transferType = transferType;
    }

    @Override
    public ResultCode onDataStream(final Object userContext, final TransportPacketHeader transportPacketHeader, final short requestId, final short contentType, final InputStream inputStream) {
        // The stream is not read. The reply is sent and SUCCESS is returned.
        this.session.sendSimple(this.transferType, transportPacketHeader.getSourceAddress(), userContext, false, (byte)(-1));
        return ResultCode.SUCCESS;
    }

    @Override
    public ResultCode onAckStream(final Object userContext, final TransportPacketHeader transportPacketHeader, final short requestId, final short contentType, final InputStream inputStream) {
        IntArrayMap intArrayMap;
        try {
            intArrayMap = (IntArrayMap)MatrixReader.read(inputStream);
        }
        catch (Exception ex) {
            this.logger.error("Failed to deserialize request parameters, ", ex);
            this.session.sendSimple(this.transferType, transportPacketHeader.getSourceAddress(), userContext, false, (byte)(-1));
            return ResultCode.FAILURE;
        }
        // The default 0 makes a missing key read as 0, which is rejected below, so content id 0
        // can never be routed.
        final short contentId = intArrayMap.getShort(1, (short)0);
        ResultCode resultCode;
        if (contentId == 0) {
            this.logger.error("Failed to get content id from the data transfer request");
            this.session.sendSimple(this.transferType, transportPacketHeader.getSourceAddress(), userContext, false, (byte)(-1));
            resultCode = ResultCode.FAILURE;
        }
        else {
            // A boxed Short compares by value, so this finds a handler stored under any equal
            // Short.
            final TransferStarter handler = (TransferStarter)this.handlers.get(new Short(contentId));
            if (handler == null) {
                this.logger.error("Failed to get data transfer handler for content id " + contentId);
                this.session.sendSimple(this.transferType, transportPacketHeader.getSourceAddress(), userContext, false, (byte)(-1));
                // With no handler, the error reply is still sent but SUCCESS is returned, unlike
                // the content id 0 case, which returns FAILURE.
                resultCode = ResultCode.SUCCESS;
            }
            else {
                // The handler receives the source address and the destination address's type byte.
                // The reply above is sent only when it reports failure.
                resultCode = handler.processRequest(transportPacketHeader.getSourceAddress(), transportPacketHeader.getDestinationAddress().getTypeByte(), userContext, contentType, intArrayMap);
                if (ResultCode.isFailure(resultCode)) {
                    this.session.sendSimple(this.transferType, transportPacketHeader.getSourceAddress(), userContext, false, (byte)(-1));
                }
            }
        }
        return resultCode;
    }

    @Override
    public ResultCode onControlStream(final Object userContext, final TransportPacketHeader transportPacketHeader, final short requestId, final short contentType, final InputStream inputStream) {
        IntArrayMap intArrayMap;
        try {
            intArrayMap = (IntArrayMap)MatrixReader.read(inputStream);
        }
        catch (Exception ex) {
            this.logger.error("Failed to deserialize response parameters, ", ex);
            this.session.sendSimple(this.transferType, transportPacketHeader.getSourceAddress(), userContext, false, (byte)(-1));
            return ResultCode.FAILURE;
        }
        final short contentId = intArrayMap.getShort(1, (short)0);
        ResultCode resultCode;
        if (contentId == 0) {
            this.logger.error("Failed to get content id from the data transfer response");
            this.session.sendSimple(this.transferType, transportPacketHeader.getSourceAddress(), userContext, false, (byte)(-1));
            resultCode = ResultCode.FAILURE;
        }
        else {
            final TransferStarter handler = (TransferStarter)this.handlers.get(new Short(contentId));
            if (handler == null) {
                this.logger.error("Failed to get data transfer handler for content id " + contentId);
                this.session.sendSimple(this.transferType, transportPacketHeader.getSourceAddress(), userContext, false, (byte)(-1));
                resultCode = ResultCode.SUCCESS;
            }
            else {
                // Unlike onAckStream, no reply is sent when the handler fails; its result is only
                // passed back.
                resultCode = handler.processResponse(userContext, contentType, intArrayMap);
            }
        }
        return resultCode;
    }
}
