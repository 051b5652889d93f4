package com.pelvitec.Z7.app.email;

import android.content.DialogInterface;

import com.pelvitec.preferences.common.Z7EmailId;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Class to delete marked emails 
 * 
 * This listener deletes the emails once the deletion is confirmed.
 * 
 *
 */
class EmailListDeleteConfirmListener implements DialogInterface.OnClickListener {

	final EmailListActivity activity;
	final Z7EmailId [] ids;
	final boolean deleteAll;

	/**
	 * Deletes one email or marked emails
	 * 
	 * @param ids Email ids to delete
	 * @param deleteAll Clear the whole selection instead of deselecting each id
	 */
	EmailListDeleteConfirmListener(EmailListActivity activity,
			Z7EmailId[] ids, boolean deleteAll) {
		this.activity = activity;
		this.ids = ids;
		this.deleteAll = deleteAll;
	}

	/**
	 * Delete the selected mails
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "EmailListActivity",
					"Delete requested for " + ids.length + " messages");
		}
		// deleteAll clears the whole selection; otherwise only these ids are deselected, keeping
		// others.
		if (deleteAll) {
			activity.adapter.clearSelection();
		} else {
			for (Z7EmailId id : ids) {
				activity.adapter.deselect(id);
			}
		}
		// Deletion happens after the selection is updated, so the view never shows deleted items
		// as selected.
		activity.deleteEmails(ids);
	}

}
