/*
 * Shows or hides all three password fields together when the checkbox changes. Checked removes
 * their transformation so the text shows plainly; unchecked restores the password masking.
 */
package com.pelvitec.Z7.app;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    
    final AppLockPasswordSelection selection;
    final EditText currentPassword;
    final EditText password;
    final EditText passwordRepeat;
    
    PasswordVisibilityListener(final AppLockPasswordSelection selection, final EditText currentPassword,
            final EditText password, final EditText passwordRepeat) {
        this.selection = selection;
        this.currentPassword = currentPassword;
        this.password = password;
        this.passwordRepeat = passwordRepeat;
    }
    
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (isChecked) {
            // With a null transformation method, the field displays the raw characters.
            currentPassword.setTransformationMethod(null);
            password.setTransformationMethod(null);
            passwordRepeat.setTransformationMethod(null);
        } else {
            // getInstance returns a shared masking transformation, so one instance serves all
            // three fields.
            currentPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordRepeat.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
    
}
