/*
 * Autocomplete validator under which every entry of the editor's address field counts as valid.
 */
package com.pelvitec.Z7.app.email;

import android.widget.AutoCompleteTextView;

/**
 * Validator that accepts any text
 * 
 *
 */
class EmailAddressValidator implements AutoCompleteTextView.Validator {

	final EmailEditor editor;

	EmailAddressValidator(EmailEditor editor) {
		this.editor = editor;
	}

	public CharSequence fixText(CharSequence invalidText) {
		return "";
	}

	/**
	 * Returns true for any input, including empty text.
	 */
	public boolean isValid(CharSequence text) {
		return true;
	}

}
