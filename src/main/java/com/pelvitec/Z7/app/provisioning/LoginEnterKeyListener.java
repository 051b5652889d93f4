/*
 * Treats an Enter key press in a login field as a tap on the screen's next button.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.KeyEvent;
import android.view.View;

class LoginEnterKeyListener implements View.OnKeyListener
{
    final ProvLogin login;

    LoginEnterKeyListener(final ProvLogin login)
    {
        this.login = login;
    }

    /** {@inheritDoc} */
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // If user press enter key allow moving on
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
        {
            // Passes a null view to the submit listener.
            login.nextClickListener.onClick(null);
        }
        // Returning false leaves the key unconsumed, so the field's own handling still runs.
        return false;
    }
}
