/*
 * Handles the list activity's account-helper messages, one case per what value; any other value is
 * ignored. -2 shows a short toast, -1 registers for message 71 and enables mail checking, and 71
 * reopens the special folder by its new local id.
 */
package com.pelvitec.Z7.app.email;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.FoldersContract;

import java.util.logging.Level;

/**
 * Handles account helper messages for the email list
 * 
 *
 */
class EmailListHandler extends Handler {
	
	final EmailListActivity activity;

	/**
	 * Handle messages from {@link EmailListActivity#accountHelper}
	 */
	EmailListHandler(EmailListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case -2:
			// The toast uses the parent activity as its context when there is one, otherwise the
			// list activity itself.
			Toast.makeText(activity.getParent() != null ? activity.getParent() : activity, activity.getString(R.string.settings_send_receive_start), Toast.LENGTH_SHORT).show();
			break;
		case -1:
			activity.accountHelper.registerCallback(71, activity.handler6);
			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, "EmailListActivity", "Set ENABLE_CHECK_MAIL = true ");
			}
			activity.mailCheckEnabled = true;
			break;
		case 71:
			// The lookup only runs when the message's arg1 is this list's account and a special
			// folder is set (non-zero).
			if(msg.arg1 == activity.accountId && activity.folderSpecialId != 0) {
				Cursor cursor = null;
				String[] projection = new String[] {"_id"};
				// For example, account 5 and special id 2 give "account_id=5 AND special_id=2".
				// Only the first matching row's id is used.
				String selection = "account_id=" + activity.accountId + 
						" AND special_id=" + activity.folderSpecialId;
				try {
					cursor = activity.getContentResolver().query(FoldersContract.CONTENT_URI, 
							projection, selection, null, null);
					if(cursor != null && cursor.moveToFirst()) {
						
						int folderId = cursor.getInt(0);
						if (Z7Logger.isLoggable(Level.INFO)) {
							Z7Logger.log(Level.INFO, "EmailListActivity", "Special folder identifiers changed");
						}
						Activity parent = activity.getParent();
						// An EmailFront parent opens the folder itself; otherwise the list
						// switches folders directly.
						if (parent instanceof EmailFront) {
							((EmailFront) parent).openFolder(activity.accountId, folderId, activity.folderSpecialId, activity.folderName);
						} else {
							activity.onFolderChanged(folderId, activity.folderSpecialId, activity.folderName);
						}
						
					} else {
						if (Z7Logger.isLoggable(Level.SEVERE)) {
							Z7Logger.log(Level.SEVERE, "EmailListActivity", "Failed to obtain local id of " + activity.folderSpecialId + " folder");
						}
					}
				} finally {
					// Closing happens in finally, so the cursor is released even when opening the
					// folder throws.
					if(cursor != null) {
						cursor.close();
					}
				}
			} 
			// Runs for every 71 message, including ones for another account or with no special
			// folder.
			activity.accountHelper.registerCallback(71, activity.handler6);
			break;
		}
	}

}
