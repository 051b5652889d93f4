/*
 * Holds ChatView and an optional follow-up task so the two can run in sequence later.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Requery the message cursor, then post the optional continuation.
 */
class RequeryCallback implements Runnable {
	
	final ChatView chatView; 
	
	private Runnable continuation;

	public RequeryCallback(ChatView chatView, Runnable continuation) {
		this.chatView = chatView;
		this.continuation = continuation;
	}

    @Override
    public void run() {
        if (Z7Logger.isLoggable(Level.FINEST)) 
            Z7Logger.log(Level.FINEST, "ChatView", "RequeryCallback with continuation " + continuation);
        
        chatView.requeryMessages();

        // The callback is optional. 
        if (continuation != null) {
        	// The continuation is posted, not run inline, so it goes to the back of ChatView's
        	// handler queue and runs after requeryMessages has returned.
        	chatView.handler.post(continuation);
        }
    }
}
