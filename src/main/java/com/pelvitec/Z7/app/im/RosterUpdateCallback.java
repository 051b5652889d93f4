/*
 * Remote result callback that reconnects the activity to the IM service for its account, fetched
 * fresh from the app's request dispatcher; the contents of the result are not used.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.service2.RemoteResultCallback;
import com.pelvitec.Z7.common.im.InstantMessagingApi;

class RosterUpdateCallback implements RemoteResultCallback {
	
	final ContactListActivity activity; 
	
	RosterUpdateCallback(ContactListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Object status) {
		// The cast still runs, so a non-null result that is not an InstantMessagingApi throws
		// ClassCastException.
		handleRosterUpdate((InstantMessagingApi)status);
    }

    public void handleRosterUpdate(InstantMessagingApi api) {
        activity.connectService(activity.app.getRequestDispatcher().getImService(activity.accountId));
    }

}
