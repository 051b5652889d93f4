/*
 * Save button listener: when the nickname validates, it saves the full nickname with its suffix,
 * calls dismissInput on the stored view and finishes the activity.
 */
package com.pelvitec.Z7.app;

import android.view.View;

class SaveNicknameClickListener implements View.OnClickListener {
	
	final AccountInformationActivity activity;
	final View view;
	
	SaveNicknameClickListener(AccountInformationActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		// On failure, validateNickname has already shown its alert, and the activity stays open.
		if (activity.nicknameEditor.validateNickname()) {
			activity.saveNickname(activity.nicknameEditor.getFullNickname());
			activity.dismissInput(view);			
			activity.finish();
		}
	}
}
