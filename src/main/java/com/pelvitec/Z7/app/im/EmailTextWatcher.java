package com.pelvitec.Z7.app.im;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Invite is possible only while the typed contact address is valid.
 */
class EmailTextWatcher implements TextWatcher {
    final AddContactActivity activity;

    EmailTextWatcher(AddContactActivity activity) {
        this.activity = activity;
    }

    public void afterTextChanged(Editable s) {
        activity.inviteButton.setEnabled(activity.isValidAddress(s.toString().trim()));
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
