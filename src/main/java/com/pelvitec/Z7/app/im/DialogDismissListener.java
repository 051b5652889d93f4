package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

/**
 * Listener attached to a simple dialog, purpose is just to dismiss the dialog.
 */
class DialogDismissListener implements DialogInterface.OnClickListener {
	
	final ContactListActivity activity; 
	
	DialogDismissListener(ContactListActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only dismisses the dialog; the activity reference is not used.
        dialogInterface.dismiss();
    }
}
