/*
 * Dialog button listener with an empty body, so a press causes nothing beyond the dialog's own
 * handling.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

/**
 * Does nothing
 * 
 *
 */
class EmailHomeNoopDialogListener implements DialogInterface.OnClickListener {

	final EmailHomeActivity activity;
	
	EmailHomeNoopDialogListener(EmailHomeActivity activity) {
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {
	}

}
