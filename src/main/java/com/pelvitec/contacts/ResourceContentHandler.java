/*
 * Fetches resources for a list of ids in two rounds through a task scheduler. loadResources swaps
 * each id for its cached form when the ResourceStore finds one, then submits an info request task.
 * Each task carries the handler, the id list and a ResourceResponseCallback that reports every id
 * as failed when the task ends without success. The two build methods encode the ids and send them
 * asynchronously on service 6, as commands 1 and 3. Replies come in through onControlStream, which
 * acks them, passes command 2 to handleInfoResponse and command 4 to handleDataResponse, then
 * finishes the task. Outcomes reach the single listener given to setListener, and are dropped
 * while none is set.
 */
package com.pelvitec.contacts;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.Z7.service.settings.GeneralSettings;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.Z7.common.resources.ResourceException;
import com.pelvitec.Z7.common.resources.ResourceStore;
import com.pelvitec.Z7.common.resources.Z7ResourceId;
import com.pelvitec.provisioning.MultiplexerContext;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportPacketHeader;
import com.pelvitec.provisioning.TransportStreamFactory;
import com.pelvitec.Z7.app.Z7App;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class ResourceContentHandler implements StreamHandler{
	/**
	 * Shared destination address for every info and data request this handler sends.
	 */
	public static final TransportAddress resourceProtocol = new TransportAddress(ClientCore.retryCount, 7, (byte)0);
	
	/**
	 * Single receiver of ready and failed notifications; while it is null, notify calls do
	 * nothing.
	 */
	ResourceListener listener;
	protected TransportStreamFactory messageFactory = null;
	protected MultiplexerContext connection = null;
	private GeneralSettings store;
	private final TaskScheduler requestDispatcher;
	private ResourceStore resourceCache;
	
	/**
	 * Each handler opens its own ResourceStore on the application instance, and every cache lookup
	 * and save in this class goes through it.
	 */
	public ResourceContentHandler(ClientCore hub, TaskScheduler dispatcher, TransportStreamFactory multiplexer) {
		requestDispatcher = dispatcher;
		messageFactory = multiplexer;
		connection = hub.getSecretStore();
		store = hub.getServerInfo();
		resourceCache = new ResourceStore(Z7App.getInstance());
	}
	
	/**
	 * Expects only Z7ResourceId elements, since any other type fails the cast. When the cache
	 * finds an id, its stored version replaces the caller's; a ResourceException means it is not
	 * cached, and the original id is requested instead. Input order is kept, and an empty list
	 * still submits a request task with no ids.
	 */
	public void loadResources(List resources) {
		List resourcesToLoad = new ArrayList();
		for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
			Z7ResourceId resId = (Z7ResourceId) iterator.next();
			try {
				Z7ResourceId persisted = resourceCache.find(resId);
				resourcesToLoad.add(persisted);
			}
			catch(ResourceException e) {
				resourcesToLoad.add(resId);
			}
		}
		requestResourceInfo(resourcesToLoad);
	}

	private void requestResourceInfo(List resources) {
		sendRequest(resources, TaskType.REQUEST_RESOURCE_INFO);
	}
	
	private void requestResourceData(List resources) {
		sendRequest(resources, TaskType.REQUEST_RESOURCE_DATA);
	}
	
	/**
	 * Property 1 holds this handler and property 2 the id list, so whatever runs the task can
	 * reach both. The callback gets the same list, which lets a failed task report each of those
	 * ids. The flag value 1 is passed as given.
	 */
	private void sendRequest(List resources, TaskType taskType) {
		Task task = new Task(taskType, null);
		task.setProperty(1, this);
		task.setProperty(2, resources);
		task.setListener(new ResourceResponseCallback(this, resources));
		task.setFlags(1);
		requestDispatcher.submit(task);
	}
	
	/**
	 * Message keys: 1 is set to 1, 2 to -1, and 3 to the encoded ids. It goes out as command 1 of
	 * service 6, and onControlStream treats command 2 as the info reply. taskInstance is handed to
	 * sendAsync as the request's context.
	 */
	public ResultCode buildInfoRequest(Object taskInstance, List resources) {
		IntArrayMap iamMsg = new IntArrayMap();
		iamMsg.put(1, 1);
		iamMsg.put(2, -1);
		iamMsg.put(3, collectKeys(resources));
		
		if(Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "SDResourceContentHandler", "resource info request: "+iamMsg);
		
		return messageFactory.sendAsync((byte)0, resourceProtocol, (short)6, (short)1, iamMsg, requestDispatcher.defaultListener, taskInstance);
	}
	
	/**
	 * Same message layout as buildInfoRequest; only the command differs, 3 instead of 1, and
	 * onControlStream treats command 4 as the data reply.
	 */
	public ResultCode buildDataRequest(Object taskInstance, List resources) {
		IntArrayMap iamMsg = new IntArrayMap();
		iamMsg.put(1, 1);
		iamMsg.put(2, -1);
		iamMsg.put(3, collectKeys(resources));
		
		if(Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "SDResourceContentHandler", "resource data request: "+iamMsg);
		
		return messageFactory.sendAsync((byte)0, resourceProtocol, (short)6, (short)3, iamMsg, requestDispatcher.defaultListener, taskInstance);
	}

	/**
	 * Converts each id to its message form, in list order.
	 */
	private List collectKeys(List resources) {
		List keys = new ArrayList();
		Z7ResourceId resId = null;
		for(Iterator iter = resources.iterator(); iter.hasNext();) {
			resId = (Z7ResourceId) iter.next();
			keys.add(resId.toMessageData());
		}
		return keys;
	}

	/**
	 * Data and ack streams are not part of this exchange; they are only logged and reported as
	 * NOT_HANDLED.
	 */
	@Override
	public ResultCode onDataStream(Object context, TransportPacketHeader header, short serviceId, short commandId, InputStream payload) {
		if(Z7Logger.isLoggable(Level.WARNING))
			Z7Logger.log(Level.WARNING, "SDResourceContentHandler", "Not handling dataReceived");
		
		return ResultCode.NOT_HANDLED;
	}

	@Override
	public ResultCode onAckStream(Object context, TransportPacketHeader header, short serviceId, short commandId, InputStream payload) {
		if(Z7Logger.isLoggable(Level.WARNING))
			Z7Logger.log(Level.WARNING, "SDResourceContentHandler", "Not handling requestReceived");
		
		return ResultCode.NOT_HANDLED;
	}
	
	@Override
	public ResultCode onControlStream( Object context, TransportPacketHeader header, short serviceId, short commandId, InputStream payload) {
		// The context must be the Integer task key; any other type fails the cast.
		final Task task = requestDispatcher.getTask((Integer) context);
		
		IntArrayMap iam = null;
		try {
			iam = (IntArrayMap)  MatrixReader.read( payload);
		} catch (IOException e) {
			// For an unreadable payload, a negative ack (false, code -1) goes back to the sender,
			// addressed by the destination's type byte, and the task ends with RESPONSE_ERROR.
			messageFactory.sendSimple(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), context, false, (byte)-1);
			requestDispatcher.finishTask(task, ResultCode.RESPONSE_ERROR);
			return ResultCode.RESPONSE_ERROR;
		}
		
		// The positive ack goes out before the service and command are checked, so replies this
		// handler does not handle are acknowledged too.
		messageFactory.sendSimple(header.getDestinationAddress().getTypeByte(), header.getSourceAddress(), context);
		
		ResultCode rc;
	    // Only service 6 with command 2 or 4 finishes the task. Any other service, or any other
	    // command under service 6, returns NOT_HANDLED and leaves the task open.
	    switch (serviceId) {
	    case 6:
		    // Key 0 holds a response-level error, which is only logged; the entries are still
		    // processed.
		    if(iam.get2(0)!=null && Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.log(Level.WARNING, "SDResourceContentHandler", "ResourceService response error: " + iam.get2(0) + " for cmd " + commandId);
	      
	      switch (commandId) {
	      case 2:
	    	  handleInfoResponse(context, iam);
	    	  requestDispatcher.finishTask(task, ResultCode.SUCCESS);
	    	  return ResultCode.SUCCESS;
	    	  
	      case 4:
	    	  handleDataResponse(context, iam);
	    	  requestDispatcher.finishTask(task, ResultCode.SUCCESS);
	    	  return ResultCode.SUCCESS;
	    	  
	      default:
	      }
	      rc = ResultCode.NOT_HANDLED;
	      break;
	     
	    default:
	      rc = ResultCode.NOT_HANDLED;
	    }
	    return rc;
	}

	/**
	 * Key 3 holds one map per resource. An entry with key 0 set has failed. An entry with bytes
	 * under key 108 already carries its content, so it is saved and reported ready. All the
	 * remaining entries go into one data request. Example: entries A (error), B (has 108) and C
	 * (neither) give A failed, B ready, and a data request for [C].
	 */
	private void handleInfoResponse(Object userData, IntArrayMap iamMsg) {
		List list = iamMsg.getList(3);
		List resourcesToLoad = new ArrayList();
		Z7ResourceId resId = null;
		for(Iterator iter = list.iterator(); iter.hasNext();) {
			IntArrayMap iamSingleRes = (IntArrayMap) iter.next();
			resId = new Z7ResourceId(iamSingleRes);
			if(Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "SDResourceContentHandler", "GetResourceInfo : "+iamSingleRes+" error:"+iamSingleRes.get2(0));
			if(iamSingleRes.get2(0)!=null) {
				notifyResourceFailed(resId);
			} else {
				if(iamSingleRes.containsKey(108)) {
					persistResource(resId, iamSingleRes.getBytes(108));
					notifyResourceReady(resId);
				}
				else {
					resourcesToLoad.add(resId);
				}
			}
		}
		// No data request is sent when every entry was settled here.
		if(!resourcesToLoad.isEmpty()) {
			requestResourceData(resourcesToLoad);
		}
	}

	/**
	 * Unlike the info reply, an entry with neither an error nor data under key 108 counts as
	 * failed, because no further request follows it.
	 */
	private void handleDataResponse(Object context, IntArrayMap iamMsg) {
		if(Z7Logger.isLoggable(Level.FINE))
			Z7Logger.log(Level.FINE, "SDResourceContentHandler", "Handling resource data response: " + iamMsg);
		
		List list = iamMsg.getList(3);
		IntArrayMap iamResponse = null;
		Z7ResourceId resId = null;
		for(Iterator iter = list.iterator(); iter.hasNext();) {
			iamResponse = (IntArrayMap) iter.next();
			resId = new Z7ResourceId(iamResponse);
			if(Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "SDResourceContentHandler", "GetResourceData : " + iamResponse + " error:" + iamResponse.get2(0));
			if(iamResponse.get2(0)!=null) {
				notifyResourceFailed(resId);
			} else if (iamResponse.containsKey(108)) {
				persistResource(resId, iamResponse.getBytes(108));
				notifyResourceReady(resId);
			} else {
				if(Z7Logger.isLoggable(Level.WARNING))
					Z7Logger.log(Level.WARNING, "SDResourceContentHandler", "No data for " + resId);
				notifyResourceFailed(resId);
			}
		}
	}

	/**
	 * A save failure is only logged, and both callers still report the resource ready afterwards.
	 */
	private void persistResource(Z7ResourceId resId, byte[] bytes) {
		ByteArrayInputStream contentInputStream = new ByteArrayInputStream(bytes);
		try {
			if(Z7Logger.isLoggable(Level.FINE))
				Z7Logger.log(Level.FINE, "SDResourceContentHandler", "Persisting resource: " + resId);
			
			resourceCache.save(resId, contentInputStream);
		} catch (IOException e) {
			if(Z7Logger.isLoggable(Level.WARNING)) {
				final StringBuilder sb = new StringBuilder("Failed to persist resource ");
				sb.append(resId);
				Z7Logger.logThrown(Level.WARNING, "SDResourceContentHandler", sb.toString(), e);
			}
		}
		finally {
			try {
				contentInputStream.close();
			} catch (IOException e) {
				if(Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.logThrown(Level.WARNING, "SDResourceContentHandler", "Failed to close resource data stream", e);
				}
			}
		}
	}

	private void notifyResourceReady(Z7ResourceId resId) {
		if (listener != null) {
			listener.onResourceReady(resId);
		}
	}
	
	// Package-private so that ResourceResponseCallback can report failures.
	void notifyResourceFailed(Z7ResourceId resId) {
		if (listener != null) {
			listener.onResourceFailed(resId);
		}
	}

	/**
	 * Replaces any earlier listener; passing null turns notifications off.
	 */
	public void setListener(ResourceListener listener) {
		this.listener = listener;
	}
	
}
