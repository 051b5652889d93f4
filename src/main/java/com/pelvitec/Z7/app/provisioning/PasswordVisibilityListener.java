/*
 * Switches the app-lock password and repeat fields between plain and masked text from a single
 * checkbox.
 */
package com.pelvitec.Z7.app.provisioning;

import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.EditText;

class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener
{
    final ProvAppLock   lock;
    final EditText      passwordField;
    final EditText      repeatField;
    
    PasswordVisibilityListener(final ProvAppLock lock, final EditText passwordField, final EditText repeatField)
    {
        this.lock = lock;
        this.passwordField = passwordField;
        this.repeatField = repeatField;
    }

    /** {@inheritDoc} */
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
    {
        // A null transformation shows the text as typed; unchecking restores
        // PasswordTransformationMethod. Both fields are always changed together, so they never
        // differ in visibility.
        if(isChecked)
        {
            passwordField.setTransformationMethod(null);
            repeatField.setTransformationMethod(null);
        } else
        {
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            repeatField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

}
