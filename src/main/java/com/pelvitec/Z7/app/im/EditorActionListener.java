/*
 * Handles the keyboard's search action in the contact list search field.
 */
package com.pelvitec.Z7.app.im;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * establishes actions in contact list view searches 
 */
class EditorActionListener implements TextView.OnEditorActionListener {
	
	final ContactListView view;
	
	EditorActionListener(final ContactListView view) {
		this.view = view;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			// With an empty field the action is still consumed, but no search starts and the
			// keyboard stays up.
			if (!TextUtils.isEmpty(view.searchEdit.getText())) {
				view.startSearch();
				view.hideKeyboard(view.searchEdit); /* Dismiss the keyboard */
			}
			return true;
		}
		// Other actions return false, so the default handling runs.
		return false;
	}

}
