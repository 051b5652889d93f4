/*
 * Rewrites the IM username field or the email field as its local part plus '@' plus the domain
 * picked in a spinner, then restores the cursor selection clamped to the new text.
 */
package com.pelvitec.Z7.app.provisioning;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class EmailDomainSelectListener implements AdapterView.OnItemSelectedListener
{
    final ProvLogin   login;
    
    EmailDomainSelectListener(final ProvLogin login)
    {
        this.login = login;
    }

    /** {@inheritDoc} */
    public void onItemSelected(AdapterView parent, View v, int position, long id)
    {
        int start = 0;
        int end = 0;
        int length = 0;

        EditText emailEdit;

        // The field follows the session scope: the username field in IM scope, the email field
        // otherwise.
        if (login.session.isIm())
        {
            emailEdit = login.userNameField;
        } else
        {
            emailEdit = login.emailField;
        }
        String email = emailEdit.getText() == null ? "" : emailEdit.getText().toString();
        String domain = parent.getSelectedItem().toString();

        // the last entry is only used as a domain when it looks like one
        if (position + 1 == parent.getCount())
        {
            if (domain.indexOf(".") <= 0 || domain.endsWith("."))
            {
                domain = "";
            }
        }

        if (email.contains("@"))
        {
            email = email.substring(0, email.indexOf('@'));
        }

        // The selection is read before setText and clamped afterwards, because the new text may be
        // shorter than the old offsets.
        end = emailEdit.getSelectionEnd();
        start = emailEdit.getSelectionStart();

        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, "ProvLogin", "Selected item:" + parent.getSelectedItem() + " location:" + start + "-" + end);
        
        emailEdit.setText(email + "@" + domain);

        length = emailEdit.length();
        if (end > length)
        {
            end = length;
        }
        if (start > length)
        {
            start = length;
        }

        emailEdit.setSelection(start, end);
    }

    /** {@inheritDoc} */
    public void onNothingSelected(AdapterView parent)
    {
    }


}
