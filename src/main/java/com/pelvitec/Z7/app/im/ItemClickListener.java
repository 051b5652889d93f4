package com.pelvitec.Z7.app.im;

import android.view.View;
import android.widget.AdapterView;

/**
 * describes what happens when one of AdapterView of ContactListView is clicked 
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
	
	final ContactListView view;
	
	ItemClickListener(final ContactListView view) {
		this.view = view;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// The search is closed before the contact opens; the field is cleared last.
		view.searchEdit.dismissDropDown();
		view.hideKeyboard(view.searchEdit); /* Dismiss the keyboard */
		// The adapter row id is used as the contact id.
		view.startChat(id);
		
		view.searchEdit.setText("");
	}
}
