package com.pelvitec.Z7.app.im;

import android.content.DialogInterface;
import android.view.View;

/**
 * Dismisses the keyboard of the given view when the dialog button is clicked
 */
class DialogDismissListener2 implements DialogInterface.OnClickListener {

	final View view1;
	final ContactListView view;
	
	DialogDismissListener2(final ContactListView view, final View view1) {
		this.view = view;
		this.view1 = view1;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only hides the keyboard; dismissing is left to the dialog.
		view.hideKeyboard(view1);
	}
}
