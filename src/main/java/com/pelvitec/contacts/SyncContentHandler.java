/*
 * Routes incoming sync packets to the sync task of the addressed account. Each of the three stream
 * callbacks forwards to processSyncData2 with call type 1, 2 or 3. A packet is dropped with a
 * negative ack when the latest upgrade type is 0 (which the log calls a forced upgrade, and which
 * control streams skip), when the account is offline, or when the service is in relogin.
 * Processing fails outright when the account or its handler is missing. Control packets for feed
 * accounts may be settled by the service's sync store. Otherwise the whole payload is read into
 * memory and handed to the account's scheduler, and a failed ack send makes handleAckFailure
 * disconnect.
 */
package com.pelvitec.contacts;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.settings.UpgradeConfiguration;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.persistence.SyncMapDataStore;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.provisioning.AbstractZ7TransportMultiplexer;
import com.pelvitec.provisioning.StreamHandler;
import com.pelvitec.provisioning.TransportPacketHeader;
import com.pelvitec.provisioning.TransportStreamFactory;
import com.pelvitec.sync2.SyncContentHandlerImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

public class SyncContentHandler implements StreamHandler {
  private final ClientCore serviceHub;
  private TransportStreamFactory messageFactory;
  private UpgradeConfiguration upgradeChecker;
  
  public SyncContentHandler(ClientCore hub, TransportStreamFactory multiplexer, UpgradeConfiguration config) {
    serviceHub = hub;
    messageFactory = multiplexer;
    upgradeChecker = config;
  }

  // callType: 1 from onDataStream, 2 from onAckStream, 3 from onControlStream
  public ResultCode processSyncData2(Object postId, TransportPacketHeader header, short serviceId, short commandId, InputStream payload, int callType) {
	
	  if (Z7Logger.isLoggable(Level.FINE))
      Z7Logger.log(Level.FINE, "SDSyncContentHandler", "SDSyncContentHandler received " + 
      		TransportStreamFactory.describeService(serviceId) + ", commandId: " + commandId + 
      		" from " + header.getSourceAddress()+" callType:"+callType);
      
    // The destination address's type byte is the account id, used both for the lookup and for
    // addressing every ack sent back.
    byte accountId = header.getDestinationAddress().getTypeByte();
    
    // Control streams (call type 3) skip the upgrade check. A dropped packet gets a negative ack
    // with code 16 and still returns SUCCESS, not FAIL.
    if ((callType != 3) && (upgradeChecker.getLatestUpgradeType() == 0))
    {
      if (Z7Logger.isLoggable(Level.WARNING)) 
      {
        Z7Logger.log(Level.WARNING, "SDSyncContentHandler", "Dropping received sync data because forced upgrade is available");
      }
      
      handleAckFailure(messageFactory.sendSimple(accountId, header.getSourceAddress(), postId, false, (byte) 16));
      return ResultCode.SUCCESS;
    }
    
    // A missing account returns FAIL without sending any ack.
    Account2 account = serviceHub.getAccountStore().getAccount(accountId);
    if (account == null) {
      if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.log(Level.SEVERE, "SDSyncContentHandler", "The account doesn't exist for this ID! " + accountId + " - returning Z7_E_FAIL");
      return ResultCode.FAIL;
    }
    
    // An offline account is dropped the same way as a pending upgrade: code 16 ack, SUCCESS
    // returned.
    if(!account.getConnection().isOnline()) {
      if (Z7Logger.isLoggable(Level.INFO)) 
      {
        Z7Logger.log(Level.INFO, 
            "SDSyncContentHandler", 
            "Dropping the sync data because the account is in quiet mode.");
      }
      
      handleAckFailure(messageFactory.sendSimple(accountId, header.getSourceAddress(), postId, false, (byte) 16));
      return ResultCode.SUCCESS;
    }
    
    if (Z7Logger.isLoggable(Level.FINEST))
      Z7Logger.log(Level.FINEST, "SDSyncContentHandler", 
          "Account " + account.accountName + " got " + AbstractZ7TransportMultiplexer.describeService(serviceId));
    
    // Only control streams for feed accounts are offered to the service's sync store. Any result
    // other than CONTINUE ends processing with that result, while CONTINUE or a missing store
    // falls through to the normal path.
    if(callType == 3 && account.isFeedAccount()) {
	    SyncMapDataStore store = account.getDataStore().getSyncStore(serviceId);
	    if(store!=null) {
	    	ResultCode rc = store.handleStream(commandId, payload);
	    	if(rc!=ResultCode.CONTINUE)
	    		return rc;
	    }
    }
    
    Object logHandler = account.getServiceTask(serviceId);
    // Only mail (service 256) on an email account has its service started on demand when no task
    // exists. Other services without a task fail below.
    if (logHandler == null && serviceId == 256 && account.isEmailAccount()) {
    	if (Z7Logger.isLoggable(Level.WARNING))
            Z7Logger.log(Level.WARNING, "SDSyncContentHandler", "Mail sync handler is not initalized! initializing...");
    	
    	logHandler = account.startService(serviceId);
    }
    
    // The service task must be a SyncContentHandlerImpl; another type fails the cast.
    SyncContentHandlerImpl accountSyncHandler = (SyncContentHandlerImpl) logHandler;
    
    if (accountSyncHandler == null)
    {
      if (Z7Logger.isLoggable(Level.SEVERE))
    	  Z7Logger.log(Level.SEVERE, "SDSyncContentHandler", 
    			  "SYNC processSyncData() FAILED, accountSyncHandler is for " + 
    			  TransportStreamFactory.describeService(serviceId) + " NULL. Returning Z7_E_FAIL");
      
      return ResultCode.FAIL;
    }
    
    // A paused service gets a negative ack with code 27 and returns SUCCESS, so the packet is
    // never queued.
    if(account.isServiceRelogin(serviceId)) {
      if (Z7Logger.isLoggable(Level.INFO))
        Z7Logger.log(Level.INFO, "SDSyncContentHandler", "Dropping sync data because" + AbstractZ7TransportMultiplexer.describeService(
            serviceId) + " service is paused");
      
      handleAckFailure(messageFactory.sendSimple(accountId, header.getSourceAddress(), postId, false, (byte) 27));
      return ResultCode.SUCCESS;
    }
    
    // The initial capacity is twice the declared payload size, and the buffer grows if more
    // arrives. Reads take 8000 bytes at a time until end of stream (-1), and zero-byte reads add
    // nothing. Example: a 20000-byte payload starts a 40000-byte buffer and is read as 8000, 8000
    // and 4000.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream(header.getPayloadSize() * 2);
    byte [] readBuf = new byte [8000];
    int readSize;
    
    try {
	    while ((readSize = payload.read(readBuf, 0, 8000)) >= 0)
	    {
	      if (readSize > 0) buffer.write(readBuf, 0, readSize);
	    }
    } catch(IOException e) {
      if (Z7Logger.isLoggable(Level.SEVERE))
        Z7Logger.logThrown(Level.SEVERE, "SDSyncContentHandler", "Failed to read sync packet data from stream", e);
      
      return ResultCode.FAIL;
    }
    
    // The scheduler receives a copied byte array, not the stream, together with the post id,
    // header and call type.
    account.getTaskScheduler().submitStartSync(account, serviceId, postId, header, buffer.toByteArray(), callType);
    
    return ResultCode.SUCCESS;
  }
  
  /**
   * Call type 1. The three stream overrides differ only in this value.
   */
  @Override
  public ResultCode onDataStream(Object postId, TransportPacketHeader header, short serviceId, short commandId, InputStream payload)
  {
	  return processSyncData2(postId, header, serviceId, commandId, payload, 1);
  }

  @Override
  public ResultCode onAckStream(Object postId, TransportPacketHeader header, short serviceId, short commandId, InputStream payload)
  {
	  return processSyncData2(postId, header, serviceId, commandId, payload, 2);
  }

  @Override
  public ResultCode onControlStream(Object postId, TransportPacketHeader header, short serviceId, short commandId, InputStream payload)
  {
	  return processSyncData2(postId, header, serviceId, commandId, payload, 3);
  }
  
  /**
   * Acts only on an ACK_FAILED result from sendSimple: it logs, then asks the hub's connection
   * controller to disconnect. Every other result is ignored, including other failures.
   */
  private void handleAckFailure(ResultCode rc) {
    if (ResultCode.ACK_FAILED.equals(rc)) {
      if (Z7Logger.isLoggable(Level.WARNING))
        Z7Logger.log(Level.WARNING, "SDSyncContentHandler", "Sending acknowledge failed...");
      
      if (Z7Logger.isLoggable(Level.INFO))
        Z7Logger.log(Level.INFO, "SDSyncContentHandler", "Attempting to reset connection");
      
      // The false argument is passed through as given to disconnect.
      serviceHub.getConnectionController().disconnect(false);
    }
  }
}
