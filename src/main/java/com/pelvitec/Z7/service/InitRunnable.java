/*
 * Runs the dispatcher's engine initialization on the handler thread, then broadcasts ENGINE_READY.
 */
package com.pelvitec.Z7.service;

import android.content.Intent;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class InitRunnable
	  implements Runnable
	{
	  final CallbackDispatcher owner;
	  final ServiceStatus startupConfig;

	  InitRunnable(CallbackDispatcher owner, ServiceStatus startupConfig)
	  {
	    this.owner = owner;
	    this.startupConfig = startupConfig;
	  }

	  @Override
	  public void run()
	  {
	    if (Z7Logger.isLoggable(Level.INFO)) 
	    	Z7Logger.log(Level.INFO, "Z7Servant", "run()");

	    owner.initEngine(this.startupConfig);
	    if (Z7Logger.isLoggable(Level.INFO)) {
	      Z7Logger.log(Level.INFO, "Z7Servant", "Engine Initialized");	      
	    }
      // Sent only after initEngine returns, so receivers of ENGINE_READY find the dispatcher
      // initialized.
      CallbackDispatcher.broadcastEvent(new Intent("com.pelvitec.Z7.ENGINE_READY"));
	  }
	}
