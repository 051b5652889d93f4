/*
 * Enables or disables the status message field as the presence spinner's selection changes, taking
 * the selected row id as the presence mode.
 */
package com.pelvitec.Z7.app.im;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.pelvitec.Z7.app.AppUtilities;

/**
 * Enables the message field only for presence modes that take a message
 */
class SearchEnabledItemSelectedListener implements AdapterView.OnItemSelectedListener {

	final ContactListView view;
	final EditText text;
	
	SearchEnabledItemSelectedListener(
			final ContactListView view,
			final EditText text) {
		this.view = view;
		this.text = text;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// The row id is narrowed to int and checked as a presence mode.
		if (PresenceUtils.isDisplayableMode((int) id)) {
			text.setEnabled(true);
			text.setFocusableInTouchMode(true);
			text.setFocusable(true);
			text.requestFocus();
			text.selectAll();
			
			AppUtilities.hideKeyboardAfterDelay(
					text,
					view.activity);
		} else {
			// A disabled field is also made unfocusable; AddContactDialogListener then ignores its
			// text and reuses the current status message.
			view.hideKeyboard(text); /* Dismiss the keyboard */
			text.setEnabled(false);
			text.setFocusableInTouchMode(false);
			text.setFocusable(false);
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		/* NTD */
	}	
}
