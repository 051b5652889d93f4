/*
 * Dispatches bundle callbacks for the contact list screen. The same event-id is looked up both as
 * a CallbackType and as a CallbackType2, and each non-null result goes through its own switch, so
 * one bundle can be acted on twice. Contact and roster events requery the tree adapter's groups,
 * account info and pending data when their account-id matches the activity's account. Login events
 * set the activity's reloginState from the result and obj fields.
 */
package com.pelvitec.Z7.app.im;

import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.app.AppCallback;
import com.pelvitec.Z7.logging.CallbackType;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Handles contact, roster and login callbacks for ContactListActivity.
 */
public class ContactListCallbackHandler extends AppCallback {

	final ContactListActivity activity;
	
	public ContactListCallbackHandler(
			ContactListActivity activity,
			Handler handler) {
		super(handler);
		this.activity = activity;
	}

	/** {@inheritDoc} */
	@Override
    public void onBundleCallback(Bundle resultData) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "ContactListActivity", resultData.toString());
        }
        
        // Both lookups use the same id; each block below runs only when its own lookup is
        // non-null.
        CallbackType2 eventType = CallbackType2.fromId(resultData.getInt("event-id"));
        CallbackType imEventType = CallbackType.fromId(resultData.getInt("event-id"));
        
        if (imEventType != null) {
        	if (Z7Logger.isLoggable(Level.FINEST)) {
        		Z7Logger.log(Level.FINEST,
        				"ContactListActivity",
        				"Handling " + imEventType);
        	}
        	
        	int accountId;
        	switch (imEventType) {
        	
        	case IM_CALLBACK_CONTACT_REMOVED:
        	case IM_CALLBACK_ROSTER_UPDATED:
        		
                // Collapse and re-expand every expanded group
        		accountId = resultData.getInt("account-id");
        		
        		// Groups are only collapsed and re-expanded while the list view is shown; the
        		// re-expand rebuilds each expanded group's children.
        		if (activity.accountId == accountId && activity.listView.isShown()
        				&& activity.listView.adapter != null) {
        			for (int group : activity.listView.adapter.getGroupPositions()) {
        				if (activity.listView.contactsList.isGroupExpanded(group)) {
        					activity.listView.contactsList.collapseGroup(group);
        					activity.listView.contactsList.expandGroup(group);
        				}
        			}
        		}
        		// Falls through: the adapters are refreshed as well
        		
        	case IM_CALLBACK_CONTACT_CHANGED:
        	case IM_CALLBACK_CONTACT_ADDED:
        		// account-id is read again here because CONTACT_CHANGED and CONTACT_ADDED enter
        		// this case directly and skip the assignment above.
        		accountId = resultData.getInt("account-id");
        		
        		// Without an adapter there is nothing to requery, so the event is dropped.
        		if (activity.listView.adapter != null) {
        			// Update the adapters for the current accountId
        			if (activity.accountId == accountId) {
        				activity.listView.adapter.requeryGroups();
        				activity.listView.adapter.requeryAccountInfo();
        				activity.listView.adapter.requeryPending(); 
        			}
        		}
        		break;
        		
        	}
        }
        
        if (eventType != null) {
        	if (Z7Logger.isLoggable(Level.FINEST)) {
        		Z7Logger.log(Level.FINEST,
        				"ContactListActivity",
        				"Handling " + eventType);
        	}

        	switch (eventType) {
        	case Z7_CALLBACK_LOGIN_RESULT:
    			// Here the result field carries an account id rather than an outcome; events for
    			// other accounts are ignored.
    			if (resultData.getInt("result") == activity.accountId) {
    				// The outcome comes from obj, and a missing obj counts as failure: a bundle
    				// whose result equals the account and that has no obj gives RELOGIN_FAILED.
    				boolean isSuccessful = resultData.getBoolean("obj", false);
    				activity.reloginState = isSuccessful ?
    						ReloginState.RELOGIN_SUCCESSFUL :
    							ReloginState.RELOGIN_FAILED;
    			}
        		break;
        	case Z7_CALLBACK_RELOGIN_REQUIRED:
    			// This marks relogin as in progress until a LOGIN_RESULT for the same account sets
    			// SUCCESSFUL or FAILED.
    			if (resultData.getInt("result") == activity.accountId) {
    				activity.reloginState = ReloginState.RELOGIN_IN_PROGRESS;
    			}
        		break;
        	}
        }
    }

}
