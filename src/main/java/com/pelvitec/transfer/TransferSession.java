package com.pelvitec.transfer;

import app.logging.AppLogger;
import com.pelvitec.provisioning.PacketSender;
import com.pelvitec.provisioning.ResponseListener;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both sides of a request/response transfer protocol on one channel. Outgoing requests
 * are tracked in pendingRequests until a response, NACK or timeout arrives. Incoming requests are
 * served by the registered ChunkReader and ChunkWriter instances.
 */
public class TransferSession implements TransferStarter, ResponseListener {

	protected final AppLogger log = AppLogger.getLoggerFor(getClass());
	 protected short sessionId; //Session identifier
	 protected PacketSender transport; //Transport manager
	 protected byte channelId; //Id of communication channel
	protected List downloadListeners; //Download listeners
	protected List uploadListeners; //Upload listeners
	 protected List dataReceivers; //Data receivers
	protected List dataProviders; //Data providers
	 /**
	  * Each key is the request map instance that was also passed to the transport as the
	  * reference. Each value is the request subcommand, which onNack and onTimeout use to pick the
	  * failure callback.
	  */
	 protected Map pendingRequests; //Pending requests

	/**
	 * Creates a new transfer session with the specified id
	 * param id session id
	 * param transport underlying transport manager
	 * param channelId channel for session
	 */
	public TransferSession(short id, PacketSender transport, byte channelId) {
		sessionId = id;
		this.transport = transport;
		this.channelId = channelId;
		downloadListeners = new ArrayList();
		uploadListeners = new ArrayList();
		dataReceivers = new ArrayList();
		dataProviders = new ArrayList();
		pendingRequests = new HashMap();
	}

	/**
	 * Asynchronously requests information about an object for download.
	 * Uses {@link DownloadListener#onInfoDownloaded(Object, int, Object)} callback to notify application
	 * about download information. Or {@link DownloadListener#onInfoFailed(Object, Address)} callback to
	 * notify about a failure.
	 * param object object identifier
	 * param destAddr address of the peer to download from
	 * result success if the request has been sent successfully, othervise error code
	 */
	public ResultCode requestDownloadInfo(Object object, TransportAddress destAddr) {
		// Field 1 carries the session id and field 2 the object id. Every request and response
		// built in this class starts the same way.
		IntArrayMap content = new IntArrayMap();
		content.put(1, new Short(sessionId));
		content.put(2, object);

		//put request into pending queue
		pendingRequests.put(content, new Short((short) 1));

		//send info download request
		 ResultCode resultCode = transport.sendAsync(channelId, destAddr, (short) 254, (short) 1, content, this, content);
		if (ResultCode.isError(resultCode)) {
			log.warn("Failed to send download info request, error " + resultCode);
			// On a send error no callback will follow, so the entry is dropped here and the caller
			// learns the outcome only from the returned code.
			pendingRequests.remove(content);
		}
		return resultCode;
	}

	/**
	 * Requests chunk of the object's data. Returns immediately. Actual data of chunk is provided
	 * asynchronously using {@link DownloadListener#onChunkDownloaded(Object, int, byte[], int, boolean)}
	 * callback, or.
	 * {@link DownloadListener#onChunkFailed(Object, int, int, Address)} callback to notify about a failure.
	 * param object object identifier
	 * param destAddr remote peer address
	 * param offset offset inside object's data
	 * param size size of chunk to be downloaded
	 * result success if the request has been sent successfully, othervise error code
	 */
	public ResultCode requestDownloadChunk(Object object, TransportAddress destAddr, int offset, int size) {
		IntArrayMap content = new IntArrayMap();
		content.put(1, new Short(sessionId));
		content.put(2, object);
		content.put(6, new Integer(offset));
		content.put(7, new Integer(size));

		//put request into pending queue
		pendingRequests.put(content, new Short((short) 4));

		//send request to remote peer
		ResultCode resultCode = transport.sendAsync(channelId, destAddr,
				(short) 254, (short) 4, content, this, content);
		if (ResultCode.isError(resultCode)) {
			log.warn("Failed to send download chunk request, error " + resultCode);
			pendingRequests.remove(content);
		}
		return resultCode;
	}

	/**
	 * Cancels downloading of object
	 * param object object identifier
	 * param destAddr remote peer address
	 * result success if the request has been sent successfully, othervise error code
	 */
	public ResultCode requestDownloadCancel(Object object, TransportAddress destAddr) {
		IntArrayMap content = new IntArrayMap();
		content.put(1, new Short(sessionId));
		content.put(2, object);

		//put request into pending queue
		pendingRequests.put(content, new Short((short) 7));

		//send request to remote peer
		ResultCode resultCode = transport.sendAsync(channelId, destAddr,
				(short) 254, (short) 7, content, this, content);
		if (ResultCode.isError(resultCode)) {
			log.warn("Failed to send download cancel request, error " + resultCode);
			pendingRequests.remove(content);
		}
		return resultCode;
	}

	/**
	 * Asynchronously sends information about an object for upload to remote peer.
	 * Uses {@link TransferListener#onInfoUploaded(Object, boolean)} callback to notify about
	 * successful delivery. Or {@link TransferListener#onInfoFailed(Object, Address)} callback to notify
	 * about a failure.
	 * param object object identifier
	 * param destAddr address of receiver peer
	 * param size size of an object for upload
	 * param objectInfo any information about object to be identified after upload
	 * result success if the request has been sent sucessfully, othervise error code
	 */
	public ResultCode requestUploadInfo(Object object, TransportAddress destAddr, int size, Object objectInfo) {
		IntArrayMap content = new IntArrayMap();
		content.put(1, new Short(sessionId));
		content.put(2, object);
		content.put(5, new Integer(size));
		content.put(3, objectInfo);

		//put request into pending queue
		pendingRequests.put(content, new Short((short) 10));

		//send info upload request
		ResultCode resultCode = transport.sendAsync(channelId, destAddr,
				(short) 254, (short) 10, content, this, content);
		if (ResultCode.isError(resultCode)) {
			log.warn("Failed to send upload info request, error " + resultCode);
			pendingRequests.remove(content);
		}
		return resultCode;

	}

	/**
	 * Sends chunk of the object's data to the peer. Returns immediately. Result of delivery is
	 * notified using at {@link TransferListener#onChunkUploaded(Object, int, int, boolean)} callback,
	 * or at {@link TransferListener#onChunkFailed(Object, int, int, Address)} on failure.
	 * param object object identifier
	 * param destAddr remote peer address
	 * param objectOffset offset inside object's data
	 * param data data of chunk to be uploaded
	 * param objectSize full size of object
	 * param isLast true, if this is the last chunk of the object's data
	 * result success if the request has been sent successfully, othervise error code
	 */
	public ResultCode requestUploadChunk(Object object, TransportAddress destAddr, int objectOffset, byte[] data, int objectSize, boolean isLast) {
		IntArrayMap content = new IntArrayMap();
		content.put(1, new Short(sessionId));
		content.put(2, object);
		content.put(6, new Integer(objectOffset));
		content.put(5, new Integer(objectSize));
		content.put(8, new Boolean(isLast));

		//the sent copy carries the data, the pending request only its size
		IntArrayMap upload = content.copy();
		upload.put(9, data);
		// This length is what onChunkUploaded and onChunkFailed report as the chunk size.
		content.put(7, new Integer(data.length));

		//put request into pending queue
		pendingRequests.put(content, new Short((short) 13));

		//send request to remote peer
		ResultCode resultCode = transport.sendAsync(channelId, destAddr,
				(short) 254, (short) 13, upload, this, content);
		if (ResultCode.isError(resultCode)) {
			log.warn("Failed to send upload chunk request, error " + resultCode);
			pendingRequests.remove(content);
		}
		return resultCode;
	}

	/**
	 * Cancels upload of the object's data to the peer
	 * param object object identifier
	 * param destAddr remote peer address
	 * result success if the request has been sent successfully, othervise error code
	 */
	public ResultCode requestUploadCancel(Object object, TransportAddress destAddr) {
		IntArrayMap content = new IntArrayMap();
		content.put(1, new Short(sessionId));
		content.put(2, object);

		//put request into pending queue
		pendingRequests.put(content, new Short((short) 16));

		//send request to remote peer
		ResultCode resultCode = transport.sendAsync(channelId, destAddr,
				(short) 254, (short) 16, content, this, content);
		if (ResultCode.isError(resultCode)) {
			log.warn("Failed to send upload cancel request, error " + resultCode);
			pendingRequests.remove(content);
		}
		return resultCode;
	}

	/**
	 * Adds download listener for a session
	 * param listener a listener to add
	 */
	public void addDownloadListener(DownloadListener listener) {
		downloadListeners.add(listener);
	}

	/**
	 * Removes download listener from a session
	 * param listener a listener to remove
	 */
	public void removeDownloadListener(DownloadListener listener) {
		downloadListeners.remove(listener);
	}

	/**
	 * Adds listener for upload of the objects' data
	 * param listener a listener to add
	 */
	public void addUploadListener(TransferListener listener) {
		uploadListeners.add(listener);
	}

	/**
	 * Removes upload listener from a session
	 * param listener a listener to remove
	 */
	public void removeUploadListener(TransferListener listener) {
		uploadListeners.remove(listener);
	}

	/**
	 * Adds reader of the object's data
	 * param provider a data provider to add
	 */
	public void addDataProvider(ChunkReader provider) {
		dataProviders.add(provider);
	}

	/**
	 * Handles a request received from a remote peer and sends the response back.
	 */
	 @Override
	 public ResultCode processRequest(TransportAddress destAddr, byte channelId, Object reference, short subcommand, IntArrayMap content) {

		//extract arguments from request
		Object object = content.getObject(2);

		//create response
		int sid = -1;
		// The response always carries this session's id in field 1. On failure, field 4 holds an
		// Address describing the error.
		IntArrayMap response = new IntArrayMap();
		response.put(1, new Short(sessionId));

		//process request
		switch (subcommand) {
			case 1:
			{
				if (log.isDebugEnabled())
					log.debug("Processing download info for object '" + object + "'");

				//get object info
				int[] size = new int[] {-1};
				// One-element arrays act as out parameters that the reader fills in.
				Object[] dataInfo = new Object[] {null};
				ResultCode resultCode = ResultCode.NOT_HANDLED;
				// Providers are asked in registration order. The first one that returns anything
				// other than NOT_HANDLED decides the result, including an error. With no providers
				// the result stays NOT_HANDLED and a failure response is sent.
				for (int i = 0, length = dataProviders.size(); i < length && resultCode.equals(ResultCode.NOT_HANDLED); ++i) {
					ChunkReader reader = (ChunkReader)dataProviders.get(i);
					resultCode = reader.readInfo(object, size, dataInfo);
				}
				if (ResultCode.isError(resultCode)) {
					log.warn("Failed to get object info for object '" + object + "', error " + resultCode);
					response.put(4, new com.pelvitec.collection.Address(ErrorCodes.GENERAL_ERROR, resultCode));
					sid = 3;
				} else
				if (resultCode.equals(ResultCode.NOT_HANDLED)) {
					log.warn("No provider available for object '" + object + "'");
					response.put(4, new com.pelvitec.collection.Address(ErrorCodes.GENERAL_ERROR, resultCode, "Data receiver not available"));
					sid = 3;
				} else {
					response.put(5, new Integer(size[0]));
					response.put(3, dataInfo[0]);
					sid = 2;
				}
				break;
			}
			case 4:
			{
				//extract additional arguments for this request
				int offset = content.getInt(6, -1);
				int size = content.getInt(7, -1);
				if (log.isDebugEnabled())
					log.debug("Processing download chunk for object '" + object + "', offset " + offset + ", size " + size);

				//get object chunk
				byte[][] data = new byte[][] { null };
				int[] objectSize = new int[] { -1 };
				boolean[] isLast = new boolean[] { false };
				ResultCode resultCode = ResultCode.NOT_HANDLED;
				for (int i = 0, length = dataProviders.size(); i < length && resultCode.equals(ResultCode.NOT_HANDLED); i++) {
					ChunkReader reader = (ChunkReader)dataProviders.get(i);
					resultCode = reader.readChunk(object, offset, size, data, objectSize, isLast);
					// Logging only. The loop may run on after a provider left data unset.
					if (data[0] != null){
						if (log.isDebugEnabled())
							log.debug("Got " + data[0].length + " bytes of data from data provider");
					}
				}
				if (ResultCode.isError(resultCode)) {
					log.warn("Failed to get object data for object '" + object + "', offset " + offset + ", size " + size + ", total size " + objectSize[0] + ", error " + resultCode);
					// A size-limit error is reported with its own error code so the peer can tell
					// it apart from a general failure.
					if(resultCode.equals(ResultCode.SIZE_LIMIT_EXCEEDED)){
						response.put(4, new com.pelvitec.collection.Address(ErrorCodes.SIZE_LIMIT_EXCEEDED, resultCode, "File size is too big."));
					}
					else response.put(4, new com.pelvitec.collection.Address(ErrorCodes.GENERAL_ERROR, resultCode));
					sid = 6;
				} else
				if (resultCode.equals(ResultCode.NOT_HANDLED)) {
					log.warn("No provider available for object '" + object + "'");
					response.put(4, new com.pelvitec.collection.Address(ErrorCodes.GENERAL_ERROR, resultCode, "Data receiver not available"));
					sid = 6;
				} else {
					response.put(5, new Integer(objectSize[0]));
					response.put(9, data[0]);
					response.put(8, new Boolean(isLast[0]));
					sid = 5;
				}
				break;
			}
			case 7:
			{
				if (log.isDebugEnabled())
					log.debug("Processing download cancel for object '" + object + "'");

				//cancelling data reader
				ResultCode resultCode = ResultCode.NOT_HANDLED;
				for (int i = 0, length = dataProviders.size(); i < length && resultCode.equals(ResultCode.NOT_HANDLED); i++) {
					ChunkReader reader = (ChunkReader)dataProviders.get(i);
					resultCode = reader.cancel(object);
				}
				if (ResultCode.isError(resultCode)) {
					log.warn("Failed to release provider resources for object '" + object + "', error " + resultCode);
					response.put(4, new com.pelvitec.collection.Address(ErrorCodes.GENERAL_ERROR, resultCode));
					sid = 9;
				} else
				if (resultCode.equals(ResultCode.NOT_HANDLED)) {
					log.warn("No provider available for object '" + object + "'");
					response.put(4, new com.pelvitec.collection.Address(ErrorCodes.GENERAL_ERROR, resultCode, "Data provider not available"));
					sid = 9;
				} else {
					sid = 8;
				}
				break;
			}
			case 10:
			{
				//extract additional arguments for this request
				int size = content.getInt(5, -1);
				Object info = content.getObject(3);
				if (log.isDebugEnabled())
					log.debug("Processing upload info for object '" + object + "', total size " + size);

				//set upload information
				boolean[] isLast = new boolean[] { false };
				ResultCode resultCode = ResultCode.NOT_HANDLED;
				// Writers are tried in registration order. The first one that does not return
				// NOT_HANDLED decides the result.
				for (int i = 0, length = dataReceivers.size(); i < length && resultCode.equals(ResultCode.NOT_HANDLED); ++i) {
					ChunkWriter writer = (ChunkWriter)dataReceivers.get(i);
					resultCode = writer.writeInfo(object, size, info, isLast);
				}
				if (ResultCode.isError(resultCode)) {
					log.warn("Failed to set object info for object '" + object + "', error " + resultCode);
					response.put(4, new com.pelvitec.collection.Address(ErrorCodes.GENERAL_ERROR, resultCode));
					sid = 12;
				} else
				if (resultCode.equals(ResultCode.NOT_HANDLED)) {
					log.warn("No receiver available for object '" + object + "'");
					response.put(4, new com.pelvitec.collection.Address(ErrorCodes.GENERAL_ERROR, resultCode, "Data receiver not available"));
					sid = 12;
				} else {
					sid = 11;
					// The writer's isLast output tells the uploading peer, through field 10,
					// whether any more chunks are expected.
					response.put(10, new Boolean(isLast[0]));
				}
				break;
			}
			case 13:
			{
				//extract additional arguments for this request
				int offset = content.getInt(6, -1);
				byte[] chunk = content.getBytes(9);
				int size = content.getInt(5, -1);
				boolean isLast = content.getBoolean(8, false);
				if (log.isDebugEnabled())
					log.debug("Processing upload chunk for object '" + object + "', offset " + offset +
					", size " + chunk.length + ", total size " + size + ", last chunk " + isLast);

				//store uploaded chunk
				boolean[] lastChunk = new boolean[] { false };
				ResultCode resultCode = ResultCode.NOT_HANDLED;
				for (int i = 0, length = dataReceivers.size(); i < length && resultCode.equals(ResultCode.NOT_HANDLED); ++i) {
					ChunkWriter writer = (ChunkWriter)dataReceivers.get(i);
					// The sender's isLast flag is passed in. The writer's own lastChunk decision
					// is what goes back to the peer in field 10.
					resultCode = writer.writeChunk(object, offset, chunk, size, isLast, lastChunk);
				}

				if (ResultCode.isError(resultCode)) {
					log.warn("Failed to set object data for object '" + object + "', offset " + offset +
					", size " + chunk.length + ", total size " + size + ", error " + resultCode);
					if(resultCode.equals(ResultCode.SIZE_LIMIT_EXCEEDED)){
						response.put(4, new com.pelvitec.collection.Address(ErrorCodes.SIZE_LIMIT_EXCEEDED, resultCode, "File size is too big."));
					}
					else response.put(4, new com.pelvitec.collection.Address(ErrorCodes.GENERAL_ERROR, resultCode));
					sid = 15;
				} else
				if (resultCode.equals(ResultCode.NOT_HANDLED)) {
					log.warn("No receiver available for object '" + object + "'");
					response.put(4, new com.pelvitec.collection.Address(ErrorCodes.GENERAL_ERROR, resultCode, "Data receiver not available"));
					sid = 15;
				} else {
					sid = 14;
					response.put(10, new Boolean(lastChunk[0]));
				}
				break;
			}
			case 16:
			{
				if (log.isDebugEnabled())
					log.debug("Processing upload cancel for object '" + object + "'");

				//cancelling data writer
				ResultCode resultCode = ResultCode.NOT_HANDLED;
				for (int i = 0, length = dataReceivers.size(); i < length && resultCode.equals(ResultCode.NOT_HANDLED); ++i) {
					ChunkWriter writer = (ChunkWriter)dataReceivers.get(i);
					resultCode = writer.cancel(object);
				}
				if (ResultCode.isError(resultCode)) {
					log.warn("Failed to release receiver resources for object '" + object + "', error " + resultCode);
					response.put(4, new com.pelvitec.collection.Address(ErrorCodes.GENERAL_ERROR, resultCode));
					sid = 18;
				} else
				if (resultCode.equals(ResultCode.NOT_HANDLED)) {
					log.warn("No receiver available for object '" + object + "'");
					response.put(4, new com.pelvitec.collection.Address(ErrorCodes.GENERAL_ERROR, resultCode, "Data receiver not available"));
					sid = 18;
				} else {
					sid = 17;
				}
				break;
			}
			// Unknown subcommands are not answered at all. Only the error code is returned to the
			// transport.
			default:
				log.warn("Received request with invalid command id " + subcommand);
				return ResultCode.INVALID_REQUEST;
		}

		//send response
		return (sid == 0) ? ResultCode.INVALID_REQUEST : transport.sendMessage(channelId, destAddr,
				(short) 254, (short)sid, response, reference);
	}

	/**
	 * Handles a response to one of the pending requests and notifies the listeners.
	 */
	 @Override
	 public ResultCode processResponse(Object reference, short subcommand, IntArrayMap content) {

		//get request corresponding to received response
		if (!(reference instanceof IntArrayMap))
			return ResultCode.INVALID_REQUEST;
		// The entry is removed before dispatch, so a second response to the same request is
		// rejected as unmatched.
		IntArrayMap request = (IntArrayMap)reference;
		Short initialRequest = (Short)pendingRequests.remove(request);
		// The request is missing when it already completed, was NACKed, timed out, or was never
		// sent from this session.
		if (initialRequest == null) {
			log.warn("Corresponding request not found for a received response");
			return ResultCode.INVALID_REQUEST;
		}

		//extract arguments from request
		Object object = request.getObject(2);

		//notify listeners about received response
		switch (subcommand) {
			case 3:
			{
				//notify listeners that failed to get object's information
				Address error = content.getQuad(4);

				for(int i = 0; i < downloadListeners.size(); i++)
					((DownloadListener)downloadListeners.get(i)).onInfoFailed(object, error);
				break;
			}
			case 2:
			{
				//notify listeners on download complete
				int size = content.getInt(5, -1);
				Object info = content.getObject(3);

				for(int i = 0; i < downloadListeners.size(); i++)
					((DownloadListener)downloadListeners.get(i)).onInfoDownloaded(object, size, info);
				break;
			}
			case 6:
			{
				//notify listeners that failed to download object's data chunk
				Address error = content.getQuad(4);
				// Offset and size come from the stored request because failure responses do not
				// carry them.
				int offset = request.getInt(6, -1);
				int size = request.getInt(7, -1);

				for(int i = 0; i < downloadListeners.size(); i++)
					((DownloadListener)downloadListeners.get(i)).onChunkFailed(object, offset, size, error);
				break;
			}
			case 5:
			{
				//notify listeners about downloaded chunk
				int size = content.getInt(5, -1);
				// Size here is the object's total size from the response, not the chunk length.
				byte[] data = content.getBytes(9);
				boolean isLast = content.getBoolean(8, false);

				int offset = request.getInt(6, -1);

				for(int i = 0; i < downloadListeners.size(); i++)
					((DownloadListener)downloadListeners.get(i)).onChunkDownloaded(object, offset, data, size, isLast);
				break;
			}
			case 9:
			{
				//notify listeners that cancel request has been failed
				Address error = content.getQuad(4);
				for(int i = 0; i < downloadListeners.size(); i++)
					((DownloadListener)downloadListeners.get(i)).onCancelFailed(object, error);
				break;
			}
			case 8:
			{
				//notify listeners on cancelling of download
				for(int i = 0; i < downloadListeners.size(); i++)
					((DownloadListener)downloadListeners.get(i)).onCanceled(object);
				break;
			}
			case 12:
			{
				//notify listeners that failed to send object's information
				Address error = content.getQuad(4);
				for(int i = 0; i < uploadListeners.size(); i++)
					((TransferListener)uploadListeners.get(i)).onInfoFailed(object, error);
				break;
			}
			case 11:
			{
				//notify listeners that object's info has been sent
				boolean isLast = content.getBoolean(10, false);
				for(int i = 0; i < uploadListeners.size(); i++)
					((TransferListener)uploadListeners.get(i)).onReady(object, isLast);
				break;
			}
			case 15:
			{
				//notify listeners about failed chunk upload
				Address error = content.getQuad(4);
				int offset = request.getInt(6, -1);
				int size = request.getInt(7, -1);

				for(int i = 0; i < uploadListeners.size(); i++)
					((TransferListener)uploadListeners.get(i)).onChunkFailed(object, offset, size, error);
				break;
			}
			case 14:
			{
				//notify listeners about chunk upload complete
				int offset = request.getInt(6, -1);
				// Field 7 was set to the chunk length when the upload request was sent.
				int size = request.getInt(7, -1);
				boolean isLast = content.getBoolean(10, false);

				for(int i = 0; i < uploadListeners.size(); i++)
					((TransferListener)uploadListeners.get(i)).onChunkUploaded(object, offset, size, isLast);
				break;
			}
			case 18:
			{
				//notify listeners that failed to cancel upload operation
				Address error = content.getQuad(4);

				for(int i = 0; i < uploadListeners.size(); i++)
					((TransferListener)uploadListeners.get(i)).onCancelFailed(object, error);
				break;
			}
			case 17:
			{
				//notify listeners about cancel of upload operation
				for(int i = 0; i < uploadListeners.size(); i++)
					((TransferListener)uploadListeners.get(i)).onCanceled(object);
				break;
			}
			default:
				log.warn("Received response with invalid command id " + (int) subcommand);
				return ResultCode.INVALID_REQUEST;
		}
		return ResultCode.SUCCESS;
	}

	 /**
	  * Sending alone completes nothing. The pending entry stays until a response, NACK or timeout
	  * removes it.
	  */
	 @Override
	 public void onSuccess(TransportAddress destAddr, Object reference) {
		//Ignore successful sending of requests
	}

	/**
	 * Notifies the listeners that a pending request was rejected by the transport.
	 */
	 @Override
	 public void onNack(TransportAddress destAddr, Object reference, byte errorCode) {
		if (!(reference instanceof IntArrayMap))
			return;
		IntArrayMap request = (IntArrayMap)reference;

		//get saved request for this response
		Short initialRequest = (Short)pendingRequests.remove(request);
		if (initialRequest != null) {

			short subcommand = initialRequest.shortValue();

			//extract arguments from request
			Object object = request.getObject(2);
			// The transport's byte code is wrapped in a DELIVERY_FAILED error so listeners can
			// tell a transport rejection from a peer-side error.
			Address error = new Address(ErrorCodes.DELIVERY_FAILED, ResultCode.fromByte(errorCode));
			switch (subcommand) {
				case 1:
				{
					for (int i = 0; i < downloadListeners.size(); ++i) {
						DownloadListener listener = (DownloadListener)downloadListeners.get(i);
						listener.onInfoFailed(object, error);
					}
					break;
				}
				case 4:
				{
					int offset = request.getInt(6, -1);
					int size = request.getInt(7, -1);
					for (int i = 0; i < downloadListeners.size(); ++i) {
						DownloadListener listener = (DownloadListener)downloadListeners.get(i);
						listener.onChunkFailed(object, offset, size, error);
					}
					break;
				}
				case 7:
				{
					for (int i = 0; i < downloadListeners.size(); ++i) {
						DownloadListener listener = (DownloadListener)downloadListeners.get(i);
						listener.onCancelFailed(object, error);
					}
					break;
				}
				case 10:
				{
					for (int i = 0; i < uploadListeners.size(); ++i) {
						TransferListener listener = (TransferListener)uploadListeners.get(i);
						listener.onInfoFailed(object, error);
					}
					break;
				}
				case 13:
				{
					int offset = request.getInt(6, -1);
					int size = request.getInt(7, -1);
					for (int i = 0; i < uploadListeners.size(); ++i) {
						TransferListener listener = (TransferListener)uploadListeners.get(i);
						listener.onChunkFailed(object, offset, size, error);
					}
					break;
				}
				case 16:
				{
					for (int i = 0; i < uploadListeners.size(); ++i) {
						TransferListener listener = (TransferListener)uploadListeners.get(i);
						listener.onCancelFailed(object, error);
					}
					break;
				}
				// A stored subcommand outside the six request codes is dropped silently.
				default:
					break;
			}
		}
	}

	/**
	 * Notifies the listeners that a pending request has timed out.
	 */
	 @Override
	 public void onTimeout(TransportAddress destAddr, Object reference) {
		if (!(reference instanceof IntArrayMap))
			return;
		IntArrayMap request = (IntArrayMap)reference;

		//get saved request for this response
		Short initialRequest = (Short)pendingRequests.remove(request);
		if (initialRequest != null) {

			short subcommand = initialRequest.shortValue();

			//extract arguments from request
			Object object = request.getObject(2);
			// All timeouts report the same TIMEOUT error, whatever the request was.
			Address error = new Address(ErrorCodes.TIMEOUT, ResultCode.TIMEOUT);
			switch (subcommand) {
				case 1:
				{
					for (int i = 0; i < downloadListeners.size(); ++i) {
						DownloadListener listener = (DownloadListener)downloadListeners.get(i);
						listener.onInfoFailed(object, error);
					}
					break;
				}
				case 4:
				{
					int offset = request.getInt(6, -1);
					int size = request.getInt(7, -1);
					for (int i = 0; i < downloadListeners.size(); ++i) {
						DownloadListener listener = (DownloadListener)downloadListeners.get(i);
						listener.onChunkFailed(object, offset, size, error);
					}
					break;
				}
				case 7:
				{
					for (int i = 0; i < downloadListeners.size(); ++i) {
						DownloadListener listener = (DownloadListener)downloadListeners.get(i);
						listener.onCancelFailed(object, error);
					}
					break;
				}
				case 10:
				{
					for (int i = 0; i < uploadListeners.size(); ++i) {
						TransferListener listener = (TransferListener)uploadListeners.get(i);
						listener.onInfoFailed(object, error);
					}
					break;
				}
				case 13:
				{
					int offset = request.getInt(6, -1);
					int size = request.getInt(7, -1);
					for (int i = 0; i < uploadListeners.size(); ++i) {
						TransferListener listener = (TransferListener)uploadListeners.get(i);
						listener.onChunkFailed(object, offset, size, error);
					}
					break;
				}
				case 16:
				{
					for (int i = 0; i < uploadListeners.size(); ++i) {
						TransferListener listener = (TransferListener)uploadListeners.get(i);
						listener.onCancelFailed(object, error);
					}
					break;
				}
				default:
					break;
			}
		}
	}
}
