/*
 * The handler covers the client side of upgrade traffic over the transport. sendUpgradeCheck sends
 * the build and brand versions, platform, brand id and locale to checkRequest. Its reply arrives
 * in onControlStream from source 0x7 with command 2, which records any offered version, resource
 * id and type in UpgradeConfiguration, posts message 86 to the callback handler and finishes the
 * task. requestPiece asks for up to 32 KB of the active upgrade resource, starting at the
 * downloaded byte count. Replies from source 254 append those bytes to the upgrade file and update
 * the downloaded and total sizes, so repeated requests fetch the package piece by piece. Each
 * reply's tag is the Integer token of its scheduler task.
 */
package com.pelvitec.contacts;

import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.IpcUtils;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.settings.GeneralSettings;
import com.pelvitec.Z7.service.settings.UpgradeConfiguration;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.MatrixReader;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.MultiplexerContext;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportAddress;
import com.pelvitec.provisioning.TransportPacketHeader;
import com.pelvitec.provisioning.TransportStreamFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.logging.Level;

public class UpgradeContentHandler implements StreamHandler {

	protected TransportStreamFactory	sender			= null;
	protected MultiplexerContext 		session			= null;
	private TaskScheduler 				taskManager 	= null;
	private GeneralSettings 			deviceInfo;
	private UpgradeConfiguration 		upgradeState;

	private ClientCore 					service;

	/**
	 * Built once in the constructor with ClientCore.retryCount as node id; requestPiece copies
	 * that node id into a fresh address per request.
	 */
	public final TransportAddress 		checkRequest;

	public UpgradeContentHandler (ClientCore service, TaskScheduler ltm, 
				TransportStreamFactory sender, UpgradeConfiguration upgrade) {
		this.service = service;
		this.sender = sender;
		this.taskManager = ltm;
        this.checkRequest = new TransportAddress(ClientCore.retryCount, 0x7, (byte)0x0); 
		this.deviceInfo = service.getServerInfo();
		upgradeState = upgrade;
	}

	@Override	
	public ResultCode onDataStream(Object tag, TransportPacketHeader h, short src, short dst, InputStream dataStream) {
		if (Z7Logger.isLoggable(Level.WARNING)) {
			Z7Logger.log(Level.WARNING, "SDUpgradeContentHandler", "Not handling data");
		}
		// Data streams are never processed; returning UNHANDLED leaves them to other handlers.
		return ResultCode.UNHANDLED;
	}

	@Override
	public ResultCode onAckStream(Object tag, TransportPacketHeader h, short src, short dst, InputStream dataStream) {
		if (Z7Logger.isLoggable(Level.WARNING)) {
			Z7Logger.log(Level.WARNING, "SDUpgradeContentHandler", "Not handling requests");
		}
		// Ack streams are likewise left unhandled.
		return ResultCode.UNHANDLED;
	}
		
	@Override		
	public ResultCode onControlStream(Object tag, TransportPacketHeader h, short src, short dst, InputStream mapStream) {
		
		// The tag must be an Integer token. The task is looked up before parsing so the
		// read-failure path can abort it; it may be null if the scheduler no longer holds it.
		Task task = taskManager.getTask(((Integer)tag).intValue());
		
		IntArrayMap responseMap;
		
		try {
			responseMap = (IntArrayMap)MatrixReader.read(mapStream);
			// An acknowledgement goes back to the source address on both a successful read and a
			// failed one, so the peer gets a reply either way.
			sender.sendSimple(
					h.getDestinationAddress().getTypeByte(), 
					h.getSourceAddress(), 
					tag);
		} catch (IOException e) {
			sender.sendSimple(h.getDestinationAddress().getTypeByte(), h.getSourceAddress(), tag);
			
			//abort the task
			taskManager.finishTask(task, ResultCode.ABORTED);
			// A stream that cannot be parsed aborts the task and is reported as ABORTED.
			return ResultCode.ABORTED;
		}

		// src selects the service: 0x7 carries upgrade-check replies and 254 carries
		// download-piece replies, while dst is the command within it; any other source is
		// unhandled.
		switch (src) {
			case (0x7): {
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "SDUpgradeContentHandler", 
						"Received Upgrade response command:" + dst);
				}
					
				switch (dst)  {
					
					case(2): {
						// A reply whose task is gone is still answered with OK, so the stream
						// counts as handled.
						if (task == null) {
							if (Z7Logger.isLoggable(Level.FINE)) {
								Z7Logger.log(Level.FINE, "SDUpgradeContentHandler"
										, "Task NULL for token:" + tag);
							}
							return ResultCode.OK;
						}
						
						if (Z7Logger.isLoggable(Level.FINE)) {
							Z7Logger.log(Level.FINE, "SDUpgradeContentHandler"
									, "Got task " + task);
						}
						
						if (responseMap == null) {
							if (Z7Logger.isLoggable(Level.WARNING)) {
								Z7Logger.log(Level.WARNING, "SDUpgradeContentHandler"
										, "Upgrade response is null - calling done with Z7_E_FAIL");
							}
								
							taskManager.finishTask(task, ResultCode.FAILED);
							
							return ResultCode.OK;
						}
	
						// Entry 0 holds the status Address; any code other than ErrorCodes.OK
						// fails the task.
						Address errorCode = (Address)responseMap.getObject(0);
						
						if (!errorCode.getCode().equals(ErrorCodes.OK)) { 
						
							if (Z7Logger.isLoggable(Level.WARNING)) {		
								Z7Logger.log(Level.WARNING, "SDUpgradeContentHandler"
										, "Upgrade response has error - calling done with Z7_E_FAIL");
							}
								
							taskManager.finishTask(task, ResultCode.FAILED);
							
							return ResultCode.OK;
						}

						List	mandatoryParams 		= responseMap.getList(4);
						
						// The type defaults to -1 when absent, which describeUpgradeMode prints as
						// NONE.
						int type = responseMap.getInt(3, -1);
						
						if (Z7Logger.isLoggable(Level.FINE)) {
							Z7Logger.log(Level.FINE, "SDUpgradeContentHandler"
							, "Got a UPGRADE_RESPONSE: " +
								describeUpgradeMode(type) + " (" + type + ")");
						}
						
						// The type is stored on the task whether or not an upgrade is offered.
						task.setIntProperty(10003, type);
						
						boolean available = false;
						
						//If there are no mandatory parameters it means that no new version is available
						if (mandatoryParams != null) {
							// Availability depends only on the list existing; its first element is
							// read as the Long resource id.
							available = true;
							long resourceId = (Long)mandatoryParams.get(0);
							task.setProperty(10009, new Integer(type));
												
							IntArrayMap versionMap =  responseMap.getIntMap(1);
							// Version entries 0 to 3 default to 0; for example, major 3, build
							// high 1, build low 20 and branch 5 give "3.1.20 [5]".
							int major =  versionMap.getInt(0, 0) ;
							int buildHigh = versionMap.getInt(1, 0);
							int buildLow = versionMap.getInt(2, 0);
							int branch = versionMap.getInt(3, 0);
							
							String versionMsg = major + "." + buildHigh + "." + buildLow + " [" + branch + "]";

							if (Z7Logger.isLoggable(Level.INFO)) {
								Z7Logger.log(Level.INFO, "SDUpgradeContentHandler"
									, "Upgrade to version " + versionMsg + " is available, resource id " + resourceId);
							}
							
							upgradeState.setLatestUpgradeVersion(versionMsg);
							upgradeState.setLatestUpgradeRid(resourceId);
							upgradeState.setLatestUpgradeType(type);
						}
						
						//Report the upgrade check result to the callback handler
						Message message = Message.obtain(CallbackDispatcher.getInstance().getHandler(), 86, type, available?1:0, task.getProperty(2));
						// Message 86 carries the type as arg1, 1 or 0 for availability as arg2,
						// and task property 2 as obj; it is posted before the task is finished.
						message.sendToTarget();
						
						taskManager.finishTask(task, ResultCode.OK);	
						return ResultCode.OK;				
					}
				}
				
				// Other commands from source 0x7 are left unhandled.
				return ResultCode.UNHANDLED;
			}
			case 254: {
				
				// The lookup uses the same token as task above, so it yields the same task.
				Task requestTask = taskManager.getTask(((Integer)tag).intValue());
				
				if (requestTask == null) {
					
					//old task no longer present
					return ResultCode.OK;
				}
				
				if (dst == 5) {				
					
					// A missing or negative total size becomes 0, which then routes the chunk to
					// the INVALID_DATA branch.
					int totalSize = responseMap.getInt(5, -1);
					
					if (totalSize <= 0) { 
						totalSize = 0;
					}

					byte[] bytes = responseMap.getBytes(9);
					
					// No data to write?
					if (totalSize > 0 && null != bytes) { 
						RandomAccessFile file = null;
						int size = 0;
						
						try {
							
							// resolveUpgradeFile returns the target file and reports, through the
							// one-element array, whether to write through the app's private
							// storage.
							boolean[] minimum = new boolean[1];
							File upgradeFile = UnsharedCommon.resolveUpgradeFile(minimum);
							boolean saveToInternal = minimum[0];
							
							//either append through the app's private file output or directly to the upgrade file
							if (saveToInternal) {
								FileOutputStream	out;
								
								// The private file is opened with MODE_APPEND, so each chunk adds
								// to the end; the running size is then read from the resolved
								// upgradeFile.
								out = openUpgradeFile();
								out.write(bytes);			
								out.close();
								
								size = (int)upgradeFile.length();
							} else {								
								// On the first chunk the directories and file are created; seeking
								// to the current length appends the new bytes.
								if (!upgradeFile.exists()) {
									upgradeFile.getParentFile().mkdirs();
									upgradeFile.createNewFile();
								}
								
								file = new RandomAccessFile(upgradeFile, "rw");
								file.seek(file.length());
								file.write(bytes);
								size = (int)file.length();
								file.close();
								// Clearing the reference after close keeps the catch block from
								// closing it again.
								file = null;
							}
							
							
							if (Z7Logger.isLoggable(Level.INFO)) {
								Z7Logger.log(Level.INFO, "SDUpgradeContentHandler"
										, "Wrote " + bytes.length + " bytes for upgrade package, total bytes " + size);
							}
							
							// The stored byte count becomes the next requestPiece offset; for
							// example, 32768 bytes already saved plus a 32768-byte chunk gives
							// 65536.
							upgradeState.setActiveUpgradeDownloadedBytes(size);
							upgradeState.setActiveUpgradeSize(totalSize);
							
							taskManager.finishTask(requestTask, ResultCode.OK);
							
						} catch(IOException e) {
							
							if (Z7Logger.isLoggable(Level.SEVERE)) {
								Z7Logger.logThrown(Level.SEVERE, "SDUpgradeContentHandler",  "Failed to write data to file: ", e);	
							}

							// Only a RandomAccessFile that is still open is closed, and close
							// errors are ignored.
							if (file != null) { 
								try {
									file.close();
								} catch (IOException e1) {
									/* Ignore */
								}
							}

							// Any write error finishes the task as WRITE_FAILED, and the
							// downloaded byte count is left unchanged.
							taskManager.finishTask(requestTask, ResultCode.WRITE_FAILED);
						}
						
					} else {
						
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.log(Level.SEVERE, "SDUpgradeContentHandler",
									"Did not receive valid total size or data in upgrade data chunk response ("+totalSize+")");	
						}
											
						taskManager.finishTask(requestTask, ResultCode.INVALID_DATA);
						
						return ResultCode.OK; 
					}	
				
				} else if (dst == 6) {
					
					// Command 6 is the failure reply; its entry 4 status Address is converted into
					// the task's result code.
					Address status = responseMap.getQuad(4);
					
					if (Z7Logger.isLoggable(Level.SEVERE)) {
						Z7Logger.log(Level.SEVERE, "SDUpgradeContentHandler",
								"Downloading upgrade data chunk failed: " + status);	
					}
										
					taskManager.finishTask(requestTask, status.toResultCode());	
					
				}
				
				// Any other command for a live task also returns OK and leaves that task as it is.
				return ResultCode.OK; 
			}			
		}
			
		return ResultCode.UNHANDLED;
	}
	
	// The names the scheduler uses for requestPiece and sendUpgradeCheck.

	public ResultCode downloadNextPiece(Integer token) {
		// Same as requestPiece; the token becomes the reply tag.
		return requestPiece(token);
	}

	public void checkForUpgrade(Integer token, boolean callAgain) {
		sendUpgradeCheck(token, callAgain);
	}

	public ResultCode requestPiece (Integer token) {
		// The handler for service 254 is registered on this address before sending, so the piece
		// reply is routed back to onControlStream.
		TransportAddress request =  new TransportAddress(checkRequest.getNodeId(), 0x7, (byte)0x0);
		sender.setHandler((byte)0x0, request, (short)254, this);
		
		Long rid = upgradeState.getActiveUpgradeRid();
		// The offset is the number of bytes already downloaded, so each request continues where
		// the last chunk ended.
		Integer offset = upgradeState.getActiveUpgradeDownloadedBytes();
			
		IntArrayMap requestMap =  new IntArrayMap();
		
		requestMap.put(1, 		new Short ((short)6));
		requestMap.put(2, 		rid);
		requestMap.put(6, 		new Integer(offset.intValue()));
		// Each piece is capped at 32 × 1024 = 32768 bytes.
		requestMap.put(7, 		new Integer(32 * 1024));

		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "SDUpgradeContentHandler", "Upgrade piece request: " + requestMap);
		}
		
		// Sent as command 4 of service 254, tagged with the token so the reply finds its task.
		return sender.sendAsync((byte)0x0, request, (short)254, (short)4, requestMap, taskManager.defaultListener, token);
	}

	private final FileOutputStream openUpgradeFile()
	{			
		FileOutputStream	out	= null;
 
		try 
		{
			// private: Android 7 and later refuse MODE_WORLD_READABLE (SecurityException)
			out	= Z7App.getInstance().openFileOutput("Z7.apk", //$NON-NLS-1$
					     Context.MODE_APPEND);
		}
		catch (IOException e)
		{
			// On failure the error is logged and null is returned instead of a stream.
			if (Z7Logger.isLoggable(Level.SEVERE))
			{
				Z7Logger.logThrown(Level.SEVERE, "SDUpgradeContentHandler", 
						"Unexpected IO exception from openFileOutput", e); //$NON-NLS-1$
			}			
		}
		
		return out;
	}
	
	public void sendUpgradeCheck(Object tag, boolean callAgain) {
	
		IntArrayMap buildNumber = new IntArrayMap();
		
		// Entries 0 to 3 are major, build high, build low and branch; entry 3 of both maps comes
		// from the brand branch resource.
		buildNumber.put(0, Integer.valueOf(UnsharedCommon.getIntegerRes(R.integer.general_binary_version_major)));
		buildNumber.put(1, Integer.valueOf(UnsharedCommon.getIntegerRes(R.integer.general_binary_version_build_high)));
		buildNumber.put(2, Integer.valueOf(UnsharedCommon.getIntegerRes(R.integer.general_binary_version_build_low)));
		buildNumber.put(3, Integer.valueOf(UnsharedCommon.getIntegerRes(R.integer.general_brand_version_branch)));
		
		IntArrayMap brandVersionNumber = new IntArrayMap();
		

		brandVersionNumber.put(0, Integer.valueOf(UnsharedCommon.getIntegerRes(R.integer.general_brand_version_major)));
		brandVersionNumber.put(1, Integer.valueOf(UnsharedCommon.getIntegerRes(R.integer.general_brand_version_build_high)));
		brandVersionNumber.put(2, Integer.valueOf(UnsharedCommon.getIntegerRes(R.integer.general_brand_version_build_low)));
		brandVersionNumber.put(3, Integer.valueOf(UnsharedCommon.getIntegerRes(R.integer.general_brand_version_branch)));

		IntArrayMap checkMap = new IntArrayMap();
		
		checkMap.put(1, 				buildNumber);
		checkMap.put(2, 				brandVersionNumber);
		checkMap.put(3, 				getPlatform());	
		checkMap.put(4, 				deviceInfo.getBrandId());
		checkMap.put(5,					IpcUtils.getLocaleName());
		// The callAgain flag travels as entry 6 of the request.
		checkMap.put(6,					Boolean.valueOf(callAgain));
				
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "SDUpgradeContentHandler", 
				"Sending upgrade check: " + checkMap);
		}
		
		// Sent as command 1 to service 0x7; the reply is handled under source 0x7 in
		// onControlStream.
		sender.sendAsync((byte)0x0, checkRequest, (short)0x7, (short)1, 
								checkMap, taskManager.defaultListener, tag);
	}
	
	/**
	 * Maps the upgrade type code to a log name: 0 FORCED, 1 OPTIONAL, 2 SILENT, -1 NONE, and any
	 * other value UNKNOWN.
	 */
	private static String describeUpgradeMode(int mode) {
				
		String modeString = "NONE";
		
		switch(mode) {
		
			case (0): {
				modeString = "FORCED";
				break;
			}
			case (1): {
				modeString = "OPTIONAL";
				break;
			}
			case (2): {
				modeString = "SILENT";
				break;
			}
			case (-1): {
				modeString = "NONE";
				break;
			}
			default: {
				modeString = "UNKNOWN";
				return modeString;
			}
		}
		
		return modeString;
	}
	
	/**
	 * Reports "android2x" when SDK_INT is 5 or higher, and "android" otherwise.
	 */
	private String getPlatform() {
		
		String platform = "android";
			
		int revision = Build.VERSION.SDK_INT;
		
		if (revision >= 5) {

			platform = "android2x";
		}
		
		
		return platform;
	}

}
