/*
 * Reads the password and repeat fields on the app-lock screen. When
 * AppLock.validateAndSavePassword accepts them, it returns RESULT_OK and closes the screen.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppLock;

class PasswordSubmitListener implements View.OnClickListener
{
    final ProvAppLock   lock;
    
    PasswordSubmitListener(final ProvAppLock lock)
    {
        this.lock = lock;
    }
    
    /** {@inheritDoc} */
    public void onClick(View v)
    {
        final EditText passwordField = (EditText) lock.findViewById(R.id.password);
        final String password = passwordField.getText().toString();

        final EditText repeatPassword = (EditText) lock.findViewById(R.id.password_repeat);
        final String repeatPasswordValue = repeatPassword.getText().toString();

        // Validation and saving happen together in AppLock. On failure the screen stays open with
        // the entered values, so the user can retry.
        if(AppLock.validateAndSavePassword(lock, password, repeatPasswordValue))
        {
            lock.setResult(Activity.RESULT_OK);
            
            lock.finish();
        }
    }
}
