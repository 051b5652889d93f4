/*
 * Refreshes the list view's search button on every change to the search text through
 * onTextChanged; the before and after callbacks do nothing.
 */
package com.pelvitec.Z7.app.im;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * establishes actions associated with typing a search
 */
class SearchTextWatcher implements TextWatcher {
	
	final ContactListView view;
	
	SearchTextWatcher(final ContactListView view) {
		this.view = view;
	}

	@Override
	public void afterTextChanged(Editable s) {
		/* NTD */
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		/* NTD */
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		view.updateSearchButton();
	}

}
