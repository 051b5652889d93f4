/*
 * Sends three ActiveSync commands over the connection held in one EasConnectorContext: MoveItems,
 * MeetingResponse and Settings. Each method builds a WBXML body and creates a request from the
 * connection settings. It then hands the request to the caller's RequestCallback before executing
 * it, so the caller can hold it and abort it. Next it checks the HTTP status and parses the
 * response stream with a parser for that command. The response is closed in a finally block,
 * whether parsing succeeds or throws.
 */
package com.pelvitec.e.client;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.http.EasConnectorContext;
import com.pelvitec.eas.http.EasHttpUtils;
import com.pelvitec.eas.http.EasRequest;
import com.pelvitec.eas.http.EasResponse;
import com.pelvitec.eas.log.LoggerRegistry;
import com.pelvitec.eas.model.MeetingResponse;
import com.pelvitec.eas.model.MeetingResponseResult;
import com.pelvitec.eas.model.MessageMove;
import com.pelvitec.eas.model.MessageStatus;
import com.pelvitec.deviceinfo.DeviceInfoContainer;
import com.pelvitec.deviceinfo.DeviceInfoResponse;
import com.pelvitec.wbxml.DeviceInfoEncoder;
import com.pelvitec.wbxml.DeviceInfoParser;
import com.pelvitec.wbxml.SettingsParser;
import com.pelvitec.wbxml.WbxmlWriter;
import com.pelvitec.e.c.sync.SyncResponseParser;

import java.io.IOException;
import java.io.InputStream;

public class ExchangeClientImpl implements ExchangeService
{

	/**
	 * The one connection used by every command here: its settings feed request creation and its
	 * connector executes each request.
	 */
	private EasConnectorContext connection;

	public ExchangeClientImpl(EasConnectorContext connection)
	{
		this.connection = connection;
	}

	/**
	 * Moves one message from its source folder to its destination folder and returns the status
	 * parsed from the reply; IO and EAS errors are printed and rethrown unchanged.
	 */
	@Override
	public MessageStatus moveItems(MessageMove move,RequestCallback callback)
	        throws EasException, IOException
	{
		EasResponse response = null;
		try
		{
			WbxmlWriter w = new WbxmlWriter();
			// These two start tags are matched by the two endTag calls below, and endDocument must
			// follow so that toBytes yields a complete document.
			w.startTag(325);
			w.startTag(326);

			w.writeTag(327, move.getSrcMessageId());
			w.writeTag(328, move.getSrcFolderId());
			w.writeTag(329, move.getDstFolderId());
			w.endTag().endTag().endDocument();

			EasRequest request = EasHttpUtils.createRequest("MoveItems",
			        w.toBytes(), connection.getSettings());
			// The callback receives the request before it is executed, so a task can keep it and
			// abort it while the call blocks.
			callback.onRequest(request);
			response = connection.getConnector().execute(request);

			// An error status throws here, before any parsing is attempted.
			EasHttpUtils.checkResponse(response.getStatus());
			InputStream entityContent = (InputStream) response.getEntity()
			        .getContent();
			// The MoveItems reply is read by a SettingsParser into a MessageStatus.
			SettingsParser parser = new SettingsParser();

			return parser.parse(entityContent);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		catch (EasException ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			// Runs on success and on failure; response is still null if the failure came before
			// execution.
			EasResponse.closeResponse(response);
		}
	}

	/**
	 * The "MeetingResponse" command for accepting or declining incoming
	 * meeting requests.
	 * 
	 * @param meetingResponse
	 *            the request id, folder and the user's response
	 * @param callback
	 *            notified of the created request
	 * @throws IOException
	 * @throws EasException
	 */
	@Override
	public MeetingResponseResult respondToMeeting(MeetingResponse meetingResponse,RequestCallback callback)
			throws EasException, IOException
	{
		// Both values are read before any request is built, because the log line below and the
		// error messages in the catch blocks use them.
		String requestId = meetingResponse.getRequestId();
		Integer userResponse = meetingResponse.getUserResponse().getValue();
		LoggerRegistry
				.getDefaultLogger()
				.info("ExchangeActiveSyncServiceImpl",
						"Responding to meeting request (REQID:" + requestId
								+ ") with user response (" + userResponse
								+ ")");
		EasResponse response = null;
		try
		{
			WbxmlWriter writer = new WbxmlWriter();
			writer.startTag(519);
			writer.startTag(521);

			// The numeric user response is written as its decimal text.
			writer.writeTag(524, Integer.toString(userResponse));
			writer.writeTag(518, meetingResponse.getCollectionId());
			writer.writeTag(520, requestId);

			writer.endTag();
			writer.endTag();

			writer.endDocument();
			EasRequest request = EasHttpUtils.createRequest("MeetingResponse", writer.toBytes(), connection.getSettings());
			callback.onRequest(request);
			response = connection.getConnector().execute(request);
			EasHttpUtils.checkResponse(response.getStatus());

			InputStream entityContent = (InputStream) response.getEntity().getContent();
			// The reply is parsed by SyncResponseParser.parseDocument into a
			// MeetingResponseResult.
			SyncResponseParser parser = new SyncResponseParser();
			return parser.parseDocument(entityContent);
		}
		catch (IOException ex)
		{
			// The failure is logged together with the request id and then rethrown unchanged, so
			// the caller still sees it.
			LoggerRegistry.getDefaultLogger().error("ExchangeActiveSyncServiceImpl", "IO error occured for MeetingResponse request REQID:" + requestId);
			throw ex;
		}
		catch (EasException ex)
		{
			LoggerRegistry.getDefaultLogger().error("ExchangeActiveSyncServiceImpl", "MeetingResponse (REQID:" + requestId + ") failed with EAS code:" + ex.getErrorCode());
			throw ex;
		}
		finally
		{
			EasResponse.closeResponse(response);
		}
	}

	/**
	 * The "Settings" command for sending the client device info to server
	 * 
	 * @param container
	 *            deviceInfo container
	 * @return the parsed response, or null if the server answered with error 400
	 * @throws EasException
	 * @throws IOException
	 */
	@Override
	public DeviceInfoResponse sendDeviceInfo(DeviceInfoContainer container,RequestCallback callback)
			throws EasException, IOException
	{
		EasResponse response = null;
		try
		{

			// The whole body comes from DeviceInfoEncoder instead of being written tag by tag
			// here.
			byte[] wbxmlContent = DeviceInfoEncoder.encode(container);
			EasRequest request = EasHttpUtils.createRequest("Settings",
					wbxmlContent, connection.getSettings());
			callback.onRequest(request);
			response = connection.getConnector().execute(request);

			EasHttpUtils.checkResponse(response.getStatus());
			InputStream entityContent = (InputStream) response.getEntity()
					.getContent();
			DeviceInfoParser parser = new DeviceInfoParser();
			return parser.parse(entityContent);
		}
		catch (EasException e)
		{
			// Only an EasException whose code is 400 turns into a null result; any other code is
			// rethrown, and IOExceptions pass through uncaught.
			if (e.getErrorCode() == 400)
			{
				LoggerRegistry
						.getDefaultLogger()
						.warn("ExchangeActiveSyncServiceImpl",
								"Failed sending device info to Exchange server. Server returned error 400");
				// an error 400 is tolerated and yields no response
				return null;
			}
			else
				throw e;
		}
		finally
		{
			EasResponse.closeResponse(response);
		}
	}

	/**
	 * Gives callers the same context, so they share its settings and connector.
	 */
	@Override
	public EasConnectorContext getConnection()
	{
		return connection;
	}
}
