/*
 * Validates the login form on submit and sends the provisioning data to the account service.
 * Username, password, email and connector are each read through validateField, and any thrown
 * exception shows the fill-all-values toast. The username on a special domain and any non-empty
 * email must also pass validateEmail. The values are packed into a Bundle together with details
 * from the screen's connector, and the IM checkbox choices go into accountParams. When the service
 * is connected, callbacks 98 and 99 are registered before executeCommand is called.
 */
package com.pelvitec.Z7.app.provisioning;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountService;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class LoginSubmitListener implements View.OnClickListener
{
    final ProvLogin login;
    
    LoginSubmitListener(final ProvLogin login)
    {
        this.login = login;
    }
    
    /** {@inheritDoc} */
    public void onClick(View v)
    {

        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, "ProvLogin", "onClick()" + v);
        
        try
        {

            // Both toasts are built up front; each failed check shows one of them and returns at
            // once.
            Toast errorToast = Toast.makeText(login, R.string.fill_all_values, Toast.LENGTH_LONG);
            Toast notValidEmailToast = Toast.makeText(login, R.string.error_invalid_email, Toast.LENGTH_LONG);

            // get the username
            String userName;
            try
            {
                userName = login.validateField(login.userNameField).trim();
            } catch (Exception e)
            {
                errorToast.show();
                return;
            }
            
            // The username is checked as an email only on a special domain and only if it is
            // non-empty. It is lowercased just for the check; the stored value keeps its case.
            if (login.isSpecialDomain() && !"".equals(userName))
            {
                try
                {
                    login.validateEmail(userName.toLowerCase());
                } catch (Exception e)
                {
                    notValidEmailToast.show();
                    return;
                }
            }

            // get the password
            String password;
            try
            {
                // The password is neither trimmed nor lowercased, unlike the username and email.
                password = login.validateField(login.passwordField);
            } catch (Exception e)
            {
                errorToast.show();
                return;
            }

            // get the email address
            String email;
            try
            {
                // The email is trimmed and lowercased before it is validated and stored.
                email = login.validateField(login.emailField).trim().toLowerCase();
            } catch (Exception e)
            {
                errorToast.show();
                return;
            }

            if (!"".equals(email))
            {
                try
                {
                    login.validateEmail(email);
                } catch (Exception e)
                {
                    notValidEmailToast.show();
                    return;
                }
            }

            // get the connector
            String connector;
            try
            {
                connector = login.validateField(login.connectorField);
            } catch (Exception e)
            {
                errorToast.show();
                return;
            }

            
            // store provisioning data
            Bundle data = new Bundle();

            // username is optional
            if (userName.length() != 0)
            {
                // Username is optional; an empty one leaves the key out.
                data.putString("username", userName);
            }
            
            data.putString("password", password);
            if (email.length() != 0)
            {
                // In msn mode the email goes under "username" and replaces any username stored
                // above.
                data.putString(login.msnMode ? "username" : 
                    "email", email);
            }
            if (connector.length() != 0)
            {
                data.putString("connector", connector);
            }
            // In owa mode the "url" extra of the screen's launching intent is forwarded.
            if (login.owaMode)
            {
                // pass on the URL supplied with the intent
                data.putString("url", login.getIntent().getStringExtra("url"));
            }

            // The server spinner is looked up by R.id.icon; if the layout has no such view, no
            // "server" or "server_pos" keys are sent.
            Spinner serverSpinner = (Spinner) login.findViewById(R.id.icon);
            if (serverSpinner != null)
            {
                data.putString("server", (String) serverSpinner.getSelectedItem());
                data.putInt("server_pos", serverSpinner.getSelectedItemPosition());
            }
            // The connector's key 11 name and its key 50 ISP type (default 1) are always sent.
            data.putString("_connector", login.connector.getString(11));
            data.putInt("isp_type", login.connector.getInt(50, 1));
            data.putBoolean("ignore_cert", login.ignoreCertificate);

            // The save-password and auto-sign-in choices are recorded only when an IM settings
            // helper exists.
            if(login.imSettingsHelper != null)
            {
                final boolean savePassword = login.imSettingsHelper.isSavePassword();
                final boolean autoSignIn = login.imSettingsHelper.isAutoSignIn();
                
                login.accountParams.putBoolean("checkbox_save_password", savePassword);
                login.accountParams.putBoolean("checkbox_auto_sign_in", autoSignIn);
            }

            // send the data to the service
            if (AccountService.isConnected() && AccountService.getService().isConnected())
            {
                // A result reaches a handler once (ServiceClient then drops it): each try listens
                // for its own (98, 99) before it asks.
                login.accountHelper.registerCallback(98, login.handler);
                login.accountHelper.registerCallback(99, login.handler);
                int result = AccountService.getService().executeCommand(data);
                // A -1 result shows the already-provisioned toast and returns before the progress
                // screen and before waitingActivity is set.
                if (result == -1)
                {
                    Toast.makeText(login, R.string.alreadyProvisioned, Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // wait for reply from the server
                login.session.waitingActivity = login;
            }

            // This point is reached whether or not the service was connected, so the progress
            // screen starts even when nothing was sent.
            if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, "ProvLogin", "sent additional connector data:");
            
            // display some process-indication
            login.startProgressScreen();

        } catch (RemoteException e)
        {
            // A RemoteException from any service call is only logged, and the progress screen is
            // not started.
            if (Z7Logger.isLoggable(Level.WARNING))
                Z7Logger.logThrown(Level.WARNING, "ProvLogin", "Remote call 'addAccount' failed", e);
        }
    }
}
