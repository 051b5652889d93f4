/*
 * Wait screen during provisioning. onCreate first checks the account service and its connection;
 * if either check fails, it shows an error and returns before any layout is set. Otherwise it
 * picks a layout by a resource flag, optionally replaces the body text, and reads the is_alert
 * extra. Any disable_errors extra, whatever its value, sets errorsDisabled. With is_alert set,
 * back asks for a discard confirmation. finishWithFailure and finishWithSuccess return 208 or 209
 * with the easAccountId.
 */
package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.app.AccountService;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.collection.ResultCode;

import java.util.logging.Level;

public class ProvProgress extends ProvBaseScreen
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        boolean connected = false;

        // AccountService.isConnected guards the getService call, and the service's own isConnected
        // gives the status. Any exception becomes an error with code 0 and the "service not bound"
        // message.
        try
        {
            if (AccountService.isConnected())
            {
                connected = AccountService.getService().isConnected();
            }
        }
        catch (Exception e)
        {
            if (Z7Logger.isLoggable(Level.SEVERE))
            {
                Z7Logger.logThrown(Level.SEVERE, "ProvProgress", "getNetworkStatus", e);
            }
            showError(0, getResources().getString(R.string.error_service_not_bound));
            
            return;
        }

        // A false status, including the case where the service check was skipped, is reported as
        // CONNECTION_FAILURE.
        if (!connected)
        {
            showError(ResultCode.CONNECTION_FAILURE.getCode(),
            		getResources().getString(R.string.connection_failure));
            return;
        }
        
        // Zero picks the plain wait layout; any other value picks the powered-by variant.
        if (getResources().getInteger(R.integer.show_powered_by_seven) == 0)
            setContentView(R.layout.prov_wait);
        else
            setContentView(R.layout.prov_wait_poweredbyseven);

        if (getIntent().hasExtra("progress_text"))
            ((TextView)findViewById(R.id.body)).
                setText(getIntent().getStringExtra("progress_text"));

        // Set option to show cancel alert prompt
        isAlert = getIntent().getBooleanExtra("is_alert", false);

        // Set option to disable all exception error handlings
        if (getIntent().hasExtra("disable_errors"))
            errorsDisabled = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        // With is_alert, back never reaches super. The dialog title comes from the
        // progress_cancel_text extra, Yes goes to CancelApprovedListener, and No only dismisses
        // the dialog.
        if ( (keyCode == KeyEvent.KEYCODE_BACK) && isAlert )
        {
            new AlertDialog
                .Builder(ProvProgress.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getIntent().getStringExtra("progress_cancel_text"))
                .setMessage(
                    getText(R.string.email_confirm_discard))
                .setPositiveButton(
                    R.string.button_yes,
                    new CancelApprovedListener(this))
                .setNegativeButton(R.string.button_no, null)
                .create().show();
            result = true;
        }
        else
            result = super.onKeyDown(keyCode, event);
        

        return result;
    }
    
    private boolean isAlert;

    @Override
    protected void finishWithFailure(int easAccountId)
    {
        // Failure returns 208 and success 209. Each puts the easAccountId in a fresh Intent, so
        // none of the launching extras are returned.
        setResult(208,
                new Intent().putExtra("easAccountId", easAccountId));
        finish();
    }

    @Override
    protected void finishWithSuccess(int easAccountId)
    {
        setResult(209,
                new Intent().putExtra("easAccountId", easAccountId));
        finish();
    }
}
