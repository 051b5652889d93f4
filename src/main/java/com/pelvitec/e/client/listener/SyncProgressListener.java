/*
 * Callback that reports a message status and a command status during sync.
 */
package com.pelvitec.e.client.listener;

import com.pelvitec.eas.model.MessageStatus;

public interface SyncProgressListener {

	public void onProgress(MessageStatus response, int commandStatus);
	
}
