/*
 * Dialog button handler that first dismisses the dialog and then calls the activity's signOut.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

class DismissAndRefreshListener implements DialogInterface.OnClickListener {
	
	final ContactListActivity activity;
	
	DismissAndRefreshListener(ContactListActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        dialogInterface.dismiss();
        activity.signOut();
    }
}
