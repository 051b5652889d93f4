/*
 * Shows or masks the password field's text as a compound button is checked or unchecked.
 */
package com.pelvitec.Z7.app;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

class PasswordVisibilityListener2 implements CompoundButton.OnCheckedChangeListener {

	final AppLockPasswordEntry entry;
	final EditText passwordField;

	PasswordVisibilityListener2(AppLockPasswordEntry entry, EditText passwordField) {
		this.entry = entry;
		this.passwordField = passwordField;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {		
			// A null transformation shows plain text, while the else branch restores the standard
			// password masking.
			passwordField.setTransformationMethod(null);
		}
		else {					
			passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
	}
}
