/*
 * Reads the selected ids before clearing the selection, since clearing first would leave nothing
 * to pass. Then it refreshes the footer and passes the ids to markReadUnread with false.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

import com.pelvitec.preferences.common.Z7EmailId;

/**
 * Marks the selected emails and clears the selection
 * 
 *
 */
class EmailListMarkClickListener implements android.view.View.OnClickListener {

	final EmailListActivity activity;

	EmailListMarkClickListener(EmailListActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		Z7EmailId [] selectedIds = activity.adapter.getSelectedIds();
		activity.adapter.clearSelection();
		activity.updateMultiselectFooter();
		activity.markReadUnread(selectedIds, false);
	}

}
