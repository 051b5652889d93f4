/*
 * Stops the status spinner when a timeout message with what equal to 1 arrives on this handler.
 */
package com.pelvitec.Z7.app.im;

import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Stops the spinner when the timeout message arrives
 */
class ProgressTimeoutHandler extends Handler {
	
	final StatusSpinner holder;
	
	ProgressTimeoutHandler(final StatusSpinner holder) {
		super();
		this.holder = holder;
	}

	@Override
	public void handleMessage(Message msg) {
		// Message 1 signals the progress timeout
		if (msg.what == 1) {
	        if (Z7Logger.isLoggable(Level.INFO)) {
	        	Z7Logger.log(Level.INFO, "AccountViewHolder", "Canceling progress dialog on timeout");
	        }
	        
			holder.stopSpinner();
		}
		// Every message, including the timeout, is also passed to the base handler.
		super.handleMessage(msg);
	}
}
