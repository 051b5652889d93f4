/*
 * Dialog button listener that opens FolderList. It passes the list's account id under account_id
 * and 1 under settings_mode, whatever button was pressed.
 */
package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelvitec.Z7.app.FolderList;

class EmailListFolderSettingsListener implements DialogInterface.OnClickListener {

	final EmailListActivity activity;

	EmailListFolderSettingsListener(EmailListActivity activity) {
		this.activity = activity;
	}

	/**
	 * Opens the Folder selector activity in settings mode
	 */
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(activity, FolderList.class);
		intent.putExtra("account_id", activity.accountId);
		intent.putExtra("settings_mode",
				1);
		activity.startActivity(intent);
	}

}
