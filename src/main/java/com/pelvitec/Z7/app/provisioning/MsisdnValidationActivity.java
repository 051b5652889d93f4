/*
 * Shows a waiting screen while the phone number is validated through the app's service, then
 * closes with RESULT_OK on success or RESULT_CANCELED on failure. onCreate registers a
 * ValidationCallback built with this activity's handler, and onDestroy removes it. validateMsisdn
 * asks the service once; a positive answer finishes at once, while a negative one leaves the
 * activity waiting. showFailureDialog opens a non-cancelable dialog whose buttons retry or cancel.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountService;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class MsisdnValidationActivity extends Activity {
    Handler handler;
    private Z7App app;
    private ValidationCallback validationCallback;

    public MsisdnValidationActivity() {
        super();
        // Created in the constructor, so it is bound to the thread that builds the activity and is
        // ready before onCreate hands it to the callback.
        handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        app = Z7App.getInstance();
        validationCallback = new ValidationCallback(this, handler);
        app.registerCallback(validationCallback);

        if (getResources().getInteger(R.integer.show_powered_by_seven) != 0) { // anything nonzero is true
            setContentView(R.layout.prov_wait_poweredbyseven);
        } else {
            setContentView(R.layout.prov_wait);
        }

        TextView body = (TextView) findViewById(R.id.body);
        body.setText(R.string.validating_phone_number);
    }

    final void showFailureDialog() {
        showDialog(10);
    }

    @Override
    protected void onDestroy() {
        // Still null if onCreate never reached the point where the callback is built.
        if (validationCallback != null) {
            AccountService.removeStatusListener(validationCallback);
        }
        super.onDestroy();
    }

    /**
     * Display a dialog if one of the error constants are used.
     * 
     * @param id The requested dialog id
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 10:
            dialog = createFailureDialog();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private AlertDialog createFailureDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.validating_phone_number_failed);
        // Not cancelable, so the back key cannot close it; the user has to choose retry or cancel.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_tryagain, new RetryValidationClickListener(this));
        builder.setNegativeButton(R.string.button_cancel, new MsisdnCancelListener(this));
        return builder.create();
    }

    final void validateMsisdn() {

        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "MsisdnValidationActivity", "requesting validation");
        }
        boolean result = false;
        try {

            result = app.getServiceInterface().isKnownKey((String) null);
        } catch (RemoteException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "MsisdnValidationActivity", "validateMsisdn", e);
            }
            // After a RemoteException the result stays false, so the check below does not finish a
            // second time and the activity closes once, as canceled.
            result = false;
            finishValidation(false);
        }

        // A false answer without an exception does nothing here; the activity stays open until
        // something else finishes it.
        if (result) {
            finishValidation(result);
        }
    }

    final void finishValidation(boolean succeeded) {
        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "MsisdnValidationActivity", "validationFinished, succeeded="
                    + succeeded);
        }
        if (succeeded) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
