/*
 * Starts a contact search when the submit button is clicked and the search field holds text; a
 * click on an empty field does nothing.
 */
package com.pelvitec.Z7.app.im;

import android.text.TextUtils;
import android.view.View;

/**
 * establishes action when search submit button is clicked
 */
class SearchSubmitClickListener implements View.OnClickListener {
	final ContactListView view;
	
	SearchSubmitClickListener(final ContactListView view) {
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		if (!TextUtils.isEmpty(view.searchEdit.getText().toString())) {
			view.startSearch();
		}
	}
	
}
