/*
 * Inbound stream handler for ping data. It resolves the target account and its ping registrar from
 * the packet, and when the stream flags are 3 it decodes a pushed message list. Messages for pairs
 * that PingTracker has not registered are dropped, the rest are broadcast as intents, and the
 * stream is then acknowledged through the transport factory. Control and ack streams are accepted
 * without processing.
 */
package com.pelvitec.Z7.service.ping;

import android.content.Intent;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.codes.ResultCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportPacketHeader;
import com.pelvitec.provisioning.TransportStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;

public class PingHandler implements StreamHandler {
	private final ClientCore accountService;

	/*
	 * Used to acknowledge received streams.
	 */
	private TransportStreamFactory pingHandler;

	/*
	 * Create a new ping inbound packet handler.
	 */
	public PingHandler(ClientCore accountService, TransportStreamFactory handler) {
		this.accountService = accountService;
		this.pingHandler = handler;
	}

	@Override
	public ResultCode onControlStream(Object streamKey,
			TransportPacketHeader header, short serviceId, short controlCode,
			InputStream dataStream) {
		// Control streams are accepted and ignored, and no acknowledgement is sent for them.
		return ResultCode.SUCCESS;
	} // onControlStream

	@Override
	public ResultCode onDataStream(Object streamKey,
			TransportPacketHeader header, short serviceId, short streamFlags,
			InputStream dataStream) {
		/*
		 * The account id is carried in the destination address.
		 */
		short accountId = (short) (((short) header.getDestinationAddress()
				.getTypeByte()) & 0xFF);

		// The 0xFF mask keeps only the low 8 bits of the type byte. For example, a byte of 0xFF
		// yields account id 255 rather than -1, and that id selects the account here.
		Account2 account = accountService.getAccountStore().getAccount(
				accountId);

		// A missing account or data store fails the stream without sending the acknowledgement at
		// the end.
		if (account == null || account.getDataStore() == null) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "Z7ClientPingHandler",
						"Ping Account doesn't exist. AccountId - " + accountId
								+ " - returning Z7_E_FAIL");
			}

			return ResultCode.FAIL;
		}

		// The data store is looked up by serviceId, and the cast requires the stored object to be
		// a PingRegistrar. A missing one fails the stream the same way as a missing account.
		PingRegistrar pingTask = (PingRegistrar) account.getDataStore()
				.getStore(serviceId);
		if (pingTask == null) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.log(Level.SEVERE, "Z7ClientPingHandler",
						"Ping service not initialized. AccountId - "
								+ accountId + " - returning Z7_E_FAIL");
			}

			return ResultCode.FAIL;
		}

		// Only flag value 3 carries a message list. Any other value skips decoding but still
		// reaches the acknowledgement below.
		if (streamFlags == 3) {
			IntArrayMap registrationResponse = null;
			try {
				registrationResponse = (IntArrayMap) MatrixReader.read(dataStream);
			} catch (IOException e) {
				if (Z7Logger.isLoggable(Level.SEVERE)) {
					Z7Logger.logThrown(Level.SEVERE, "Z7ClientPingHandler",
							"Decoding Ping MessageList Failed. ", e);
				}

				// A decode failure returns before the acknowledgement is sent.
				return ResultCode.DECODE_ERROR;
			}

			if (registrationResponse != null) {
				List pushList = registrationResponse
						.getList(ResultCodes.PING_MESSAGE_LIST);
				// Each message is checked on its own, so one unregistered pair skips only that
				// message.
				for (int i = 0; i < pushList.size(); i++) {
					IntArrayMap message = (IntArrayMap) pushList.get(i);
					String service_descriptor = message
							.getString(ResultCodes.SERVICE_DESCRIPTOR);
					String service_key = message
							.getString(ResultCodes.SERVICE_KEY);

					// Pairs enter PingTracker when PingRegisterCallback sees a successful register
					// task, so messages are delivered only for pairs registered that way.
					if (!PingTracker.isRegistered(service_descriptor,
							service_key)) {
						if (Z7Logger.isLoggable(Level.WARNING)) {
							Z7Logger.log(Level.WARNING,
									"Z7ClientPingHandler",
									"[Ping]  Filtered-Out Msg for Non-Registered Entity.");
						}
						continue;
					}

					byte[] binary_payload = message
							.getBytes(ResultCodes.BINARY_PAYLOAD);
					String text_payload = message
							.getString(ResultCodes.TEXT_PAYLOAD);

					Intent pushIntent = new Intent(
							"com.pelvitec.Z7.PING_MESSAGE");

					// Payload extras are added only when present, so receivers may get either
					// payload, both or neither. The descriptor and key extras are always added.
					if (binary_payload != null) {
						pushIntent.putExtra(
								"binary_payload",
								binary_payload);
					}

					if (text_payload != null) {
						pushIntent.putExtra(
								"text_payload",
								text_payload);
					}

					pushIntent.putExtra("service_descriptor",
							service_descriptor);
					pushIntent.putExtra("service_key",
							service_key);

					if (Z7Logger.isLoggable(Level.WARNING)) {
						Z7Logger.log(
								Level.WARNING,
								"Z7ClientPingHandler",
								"[Ping]  Ping Message for [ " + service_descriptor
										+ " , " + service_key + " ]");
					}

					// One broadcast goes out per accepted message, all before the single
					// acknowledgement for the whole stream.
					CallbackDispatcher.broadcastEvent(pushIntent);
				} /* end - for */
			}
		} /* end - if message list */

		// The acknowledgement goes back to the packet's source with the masked account id and the
		// original stream key, after every message in the stream has been handled.
		pingHandler.sendSimple((byte) accountId, header.getSourceAddress(),
				streamKey);

		return ResultCode.SUCCESS;
	} // onDataStream

	@Override
	public ResultCode onAckStream(Object streamKey,
			TransportPacketHeader header, short serviceId, short streamFlags,
			InputStream dataStream) {
		// Ack streams are accepted without reading them.
		return ResultCode.SUCCESS;
	} // onAckStream
}
