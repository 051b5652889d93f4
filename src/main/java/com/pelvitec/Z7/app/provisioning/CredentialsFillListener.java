/*
 * Mirrors a checkbox onto the username and password fields. When it is checked, the stored
 * username and password are copied from the activity's settings and both fields are locked; when
 * it is unchecked, both fields are cleared and unlocked.
 */
package com.pelvitec.Z7.app.provisioning;

import android.widget.CompoundButton;
import android.widget.EditText;

class CredentialsFillListener implements CompoundButton.OnCheckedChangeListener {
    final ProvOther activity;
    final EditText usernameField;
    final EditText passwordField;

    CredentialsFillListener(ProvOther activity, EditText usernameField, EditText passwordField) {
        this.activity = activity;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
    }


    @Override
    public void onCheckedChanged(CompoundButton p1, boolean p2) {
        if (p2) {
            usernameField.setText(activity.settings.getString("username"));
            passwordField.setText(activity.settings.getString("password"));
        } else {
            usernameField.setText("");
            passwordField.setText("");
        }
        // The fields are disabled exactly while the box is checked, so the copied values cannot be
        // edited.
        usernameField.setEnabled(p2 ? false : true);
        passwordField.setEnabled(p2 ? false : true);
    }
}
