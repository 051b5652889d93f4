/*
 * When the attached dialog is dismissed, removes the activity's managed dialog with the
 * menu_view_profile id, so it is rebuilt the next time it is shown.
 */
package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;

import com.pelvitec.Z7.R;

class ContactDialogDismissListener implements DialogInterface.OnDismissListener {
	
	final ContactListActivity activity;
	
	ContactDialogDismissListener(ContactListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		activity.removeDialog(R.id.menu_view_profile);
	}
}
