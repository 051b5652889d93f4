/*
 * Serves the ping API calls for the client core. Every request first passes
 * checkPingPreconditions: parameters 20 and 15 must be non-empty, no unexpired account creator may
 * be running, and the core must be connected. Each failure is reported with the request id, and
 * the request stops there. A ping with extra data starts a PingAccountCreator when PingRegistrar
 * has no registrations; otherwise it hands the request and the current creator to the core's IM
 * service. Unregistering goes to the IM service after the same checks.
 */
package com.pelvitec.Z7.service.ping;

import android.os.RemoteException;

import com.pelvitec.Z7.common.ping.PingApiStub;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;

/**
 * Handles ping requests received through the ping API stub.
 */
public class PingAccountBinder extends PingApiStub {

   
  final private ClientCore account;
  final private TaskScheduler serviceManager;
  final private CallbackDispatcher statusReporter;
  /**
   * Holds the latest creator and is replaced whenever createPingAccount starts a new one. While it
   * has not expired, further requests are refused with ERROR_SUBMIT_FAILED.
   */
  private PingAccountCreator creator;

  public PingAccountBinder(ClientCore account, TaskScheduler serviceManager, CallbackDispatcher statusReporter) {
    this.account = account;
    this.serviceManager = serviceManager;
    this.statusReporter = statusReporter;
  }
  
  private boolean validatePingParams(int requestId, IntArrayMap parameters) {
    boolean ok = false;
    String appServer = parameters.getString(20);
    String clientId = parameters.getString(15);
    // Both failures report the same invalid-account-info error and send no parameters back.
    if (appServer == null || appServer.length() == 0) {
      statusReporter.sendPingResult(requestId, null, ResultCode.FAILED, PingConstants.ERROR_INVALID_ACCOUNT_INFO);
    } else if (clientId == null || clientId.length() == 0) {
      statusReporter.sendPingResult(requestId, null, ResultCode.FAILED, PingConstants.ERROR_INVALID_ACCOUNT_INFO);
    } else {
      ok = true;
    }
    return ok;
  }
  
  boolean checkPingPreconditions(int requestId, IntArrayMap parameters) {
    boolean ok = false;
    if (!validatePingParams(requestId, parameters)) {
      // error reported in validator
    } else if (creator != null && !creator.isExpired()) {
      statusReporter.sendPingResult(requestId, parameters, ResultCode.FAILED, PingConstants.ERROR_SUBMIT_FAILED);
    } else if (!account.isConnected()){
      statusReporter.sendPingResult(requestId, parameters, ResultCode.FAILED, PingConstants.ERROR_PING_SERVICE);
    } else{
      ok = true;
    }
    return ok;
  }
  
  public boolean createPingAccount(IntArrayMap parameters)  {
    boolean ok = false;
    // True means the request needs nothing more: either a check failed and was reported under
    // request id 450, or a creator was started. False means the checks passed and registrations
    // already exist.
    if (!checkPingPreconditions(450, parameters)) {
        ok = true;
    } else if (!PingRegistrar.hasRegistrations()) {
        creator = new PingAccountCreator(serviceManager, parameters);
        ok = true;   
    } 
    return ok;
  }
  

  @Override
  public void sendPingWithExtra(String appserveraddress, String email, String clientId, 
      String message, String extra) throws RemoteException {
    IntArrayMap parameters = PingConstants.buildPingMessage(appserveraddress, email, clientId, message, extra);
    // The checks run again inside createPingAccount, so a failure found there is reported under
    // 450 rather than 451.
    if (checkPingPreconditions(451, parameters)) { 
      if (!createPingAccount(parameters)) {
        // Reached only when the checks passed and registrations exist. The creator passed along
        // may be an expired one or null.
        account.getImService().registerPing(parameters, creator);  
      }
    }
  }
  
  @Override
  public void unregisterPing(String emailAddress, String password, String protocol,
      String server) throws RemoteException {
    IntArrayMap parameters = PingConstants.buildRegistrationMessage(emailAddress, password, protocol, server);
    if (checkPingPreconditions(451, parameters)) { 
      account.getImService().unregisterPing(parameters, creator);
    }
  }




}
