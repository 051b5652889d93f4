/*
 * On click, collects the ids currently selected in the list adapter and passes them to the
 * activity's confirmDelete with true.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

import com.pelvitec.preferences.common.Z7EmailId;

class EmailListDeleteClickListener implements android.view.View.OnClickListener {
	final EmailListActivity activity;

	EmailListDeleteClickListener(EmailListActivity activity) {
		this.activity = activity;
	}

	/**
	 * Ask for confirmation before deleting the selected emails
	 */
	public void onClick(View v) {
		Z7EmailId [] selectedIds = activity.adapter.getSelectedIds();
		activity.confirmDelete(selectedIds, true);
	}

}
