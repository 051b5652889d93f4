/*
 * Makes editor action 6 on the email field submit the form: the suggestion drop-down closes, and
 * the invite button is clicked if it is enabled.
 */
package com.pelvitec.Z7.app.im;

import android.view.KeyEvent;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {
    final AddContactActivity activity;

    SearchEditorActionListener(AddContactActivity addContactActivity) {
        this.activity = addContactActivity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == 6) {
            this.activity.emailField.dismissDropDown();
            if (this.activity.inviteButton.isEnabled()) {
                this.activity.inviteButton.performClick();
            }
        }
        // Returning false leaves the event unconsumed, so the field's default handling still runs.
        return false;
    }
}
