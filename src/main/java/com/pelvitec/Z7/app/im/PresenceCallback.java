/*
 * Result callback that treats the result as PresenceInfo and forwards it, together with the
 * messaging service it was built with, to the activity's postResult.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.service2.ResultCallback;
import com.pelvitec.Z7.a.im.InstantMessagingService;
import com.pelvitec.Z7.a.im.PresenceInfo;

class PresenceCallback implements ResultCallback<Object> {
	
	final ContactListActivity activity;
	
	final InstantMessagingService imService;

	PresenceCallback(ContactListActivity activity, InstantMessagingService imService) {
		this.activity = activity;
		this.imService = imService;
	}

    @Override
    public void onResult(Object param) {
        // A result of any other type throws ClassCastException here, while null passes through to
        // postResult.
        handlePresence((PresenceInfo)param);
    }

    public void handlePresence(PresenceInfo presence) {
        activity.postResult(presence, imService);
    }
}
