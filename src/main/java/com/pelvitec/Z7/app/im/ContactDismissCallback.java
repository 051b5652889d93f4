/*
 * Result callback that removes the activity's managed dialog with id 27 whenever a result arrives.
 */
package com.pelvitec.Z7.app.im;

import com.pelvitec.Z7.service2.ResultCallback;

/**
 * Removes the dialog when the operation has finished.
 */
class ContactDismissCallback implements ResultCallback<Object> {

	final ContactListActivity activity; 
	
	ContactDismissCallback(ContactListActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onResult(Object param) {
        // The cast to Void succeeds only for null.
        dismissDialog((Void) param);
    }

    public void dismissDialog(Void unused) {
        activity.removeDialog(27);
    }
}
