/*
 * Dialog button listener whose onClick body is empty, so pressing the button only triggers the
 * dialog's own handling.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

class EmailListNoopDialogListener implements DialogInterface.OnClickListener {
	
	final EmailListActivity activity;

	EmailListNoopDialogListener(EmailListActivity activity) {
		this.activity = activity;
	}

	/**
	 * Does nothing
	 */
	public void onClick(DialogInterface dialog, int which) {
		
	}

}
