/*
 * When an email field loses focus and its text has no '@', appends "@yahoo.com" or "@gmail.com"
 * for the matching provider domain, or nothing for any other domain.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.widget.EditText;

class EmailDomainFocusListener implements View.OnFocusChangeListener
{
    /**
     * Provider key compared against "yahoo" and "gmail"; it must not be null because equals is
     * called on it.
     */
    final String        domain;
    final ProvLogin     login;
    
    EmailDomainFocusListener(final ProvLogin login, final String domain)
    {
        this.login = login;
        this.domain = domain;
    }

    /** {@inheritDoc} */
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (!hasFocus)
        {
            if (v instanceof EditText)
            {
                EditText emailEdit = (EditText) v;
                // Null text counts as empty, so an empty field for "gmail" becomes just
                // "@gmail.com".
                String email = emailEdit.getText() == null ? "" : emailEdit.getText().toString();
                if (!email.contains("@"))
                {
                    // append the provider's domain when the field loses focus
                    String suffix = "";
                    if (domain.equals("yahoo"))
                    {
                        suffix = "@yahoo.com";
                    } else if (domain.equals("gmail"))
                    {
                        suffix = "@gmail.com";
                    }
                    emailEdit.setText(email + suffix);
                }
            }
        }
    }
}
