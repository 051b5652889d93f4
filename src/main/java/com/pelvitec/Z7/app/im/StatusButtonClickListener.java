package com.pelvitec.Z7.app.im;

import android.view.View;

import com.pelvitec.Z7.R;

/**
 * Opens the status button dialog when the status button is clicked
 */
class StatusButtonClickListener implements View.OnClickListener {
	
	final ContactListView view;
	
	StatusButtonClickListener(final ContactListView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		// The dialog is built by the activity from this resource id.
		view.activity.showDialog(R.id.status_button);
	}
}
