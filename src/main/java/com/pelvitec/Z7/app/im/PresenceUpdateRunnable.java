/*
 * Applies a presence result to the contact list view when run. In both branches the list view
 * receives the messaging service. A null result clears the list's presence. Otherwise the
 * activity's imMode takes the status code, and the list gets a Z7ImPresence built from that code
 * and the status text.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.a.im.InstantMessagingService;
import com.pelvitec.Z7.a.im.PresenceInfo;
import com.pelvitec.Z7.common.im.Z7ImPresence;

class PresenceUpdateRunnable implements Runnable {
	
	final ContactListActivity activity;
	final PresenceInfo presenceResult;
	final InstantMessagingService imService;

	PresenceUpdateRunnable(ContactListActivity activity, PresenceInfo presenceResult, InstantMessagingService imService) {
		this.activity = activity;
		this.presenceResult = presenceResult;
		this.imService = imService;
	}

	@Override
	public void run() {
		if (presenceResult == null) {
        	activity.listView.setService(imService);
            activity.listView.setPresence(null);
		}
		else {
			activity.imMode = presenceResult.getStatusCode();
            Z7ImPresence presence = new Z7ImPresence(
                    presenceResult.getStatusCode(), 
                    presenceResult.getStatusText());
            activity.listView.setService(imService);
        	activity.listView.setPresence(presence);
		}
	}
}
