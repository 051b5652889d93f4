/*
 * When the filter frame's close button is clicked, clears the list activity's search. The FINEST
 * log is written after the search has been cleared.
 */
package com.pelvitec.Z7.app.email;

import android.view.View;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Listener for click on search close button
 * 
 * 
 */
class EmailListFilterCloseListener implements View.OnClickListener {
	final EmailListActivity activity;

	EmailListFilterCloseListener(EmailListActivity activity) {
		this.activity = activity;
	}

	/** {@inheritDoc} */
	public void onClick(View v) {
		activity.clearSearch();
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "EmailListActivity", "onClick - close filter frame");
		}
	}

}
