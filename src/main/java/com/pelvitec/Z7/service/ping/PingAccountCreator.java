/*
 * Runs the account creation that a ping request starts, and reports its result as a ping result
 * under request id 450, the same id that PingAccountBinder.createPingAccount uses. markDone and
 * markFinished each log a severe message and report failure with the response they receive.
 * markExpired records parameters 20 and 15 of the inherited credentials in PingTracker and reports
 * success with no response. Each override calls the base class first.
 */
package com.pelvitec.Z7.service.ping;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.ServiceAdapter;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.AccountCreator;

import java.util.logging.Level;

/**
 * Creates a ping account and reports success or failure
 * through the Z7 callback mechanism.
 */
public class PingAccountCreator extends AccountCreator {

    private final int requestId;

    public PingAccountCreator(TaskScheduler taskManager, IntArrayMap parameters) {
        super(taskManager, ServiceAdapter.connectorTypesType6, "Z7ClientPingAccountCreator", parameters);
        requestId=450;
    }
    
    @Override
    public void markDone(Address response) {
        super.markDone(response);
        if (Z7Logger.isLoggable(Level.SEVERE)){
          Z7Logger.log(Level.SEVERE,"Z7PingAccountCreator", "Ping Account Get Connectors Failed.");
        }
        CallbackDispatcher.getInstance().sendPingResult(requestId, credentials, ResultCode.FAILED, response);    
    };
    
    @Override
    public void markFinished(Address response) {
        super.markFinished(response);
        if (Z7Logger.isLoggable(Level.SEVERE)){
          Z7Logger.log(Level.SEVERE,"Z7PingAccountCreator", "Ping Account Login Failed.");
        }
        CallbackDispatcher.getInstance().sendPingResult(requestId, credentials, ResultCode.FAILED, response);    
    }

    @Override
    public void markExpired() {
        super.markExpired();
        // These are the same two keys that PingAccountBinder requires to be non-empty before it
        // builds a creator.
        PingTracker.addRegistration(credentials.getString(20), 
                              credentials.getString(15));
        CallbackDispatcher.getInstance().sendPingResult(requestId, credentials, ResultCode.SUCCESS, null);    
    }
}
