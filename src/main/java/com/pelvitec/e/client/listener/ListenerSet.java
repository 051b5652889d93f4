/*
 * Groups the sync progress, settings and meeting response listeners, so they travel as one object.
 */
package com.pelvitec.e.client.listener;

public interface ListenerSet {

	public SyncProgressListener getProgressListener();
	public SettingsListener getSettingsListener();
	public MeetingResponseListener getMeetingListener();
	
}
