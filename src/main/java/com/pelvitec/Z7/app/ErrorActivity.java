package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.UnsharedCommon;

/**
 * Shows one error from the service as a dialog: the "action" extra is the error code, which gives
 * the title without a "subject" extra and the text without a "message" extra.
 */
public class ErrorActivity extends Z7AppBaseActivity {

    private int errorCode;
    private String title;
    private String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLockEnabled = getIntent().getBooleanExtra("EXTRA_IS_APP_LOCKABLE", false);
        errorCode = getIntent().getIntExtra("action", 0);
        text = getIntent().getStringExtra("message");
        title = getIntent().getStringExtra("subject");
        if (title == null) {
            title = errorCode != 0 ? UnsharedCommon.getErrorTitle(errorCode) : "";
        }
        if (title.length() == 0) {
            title = getString(R.string.general_error_text);
        }
        if (text == null) {
            text = UnsharedCommon.getErrorText(errorCode);
        }
        showDialog(1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 1) {
            return super.onCreateDialog(id);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.button_ok, new ErrorDialogListener(this, errorCode))
                .setOnCancelListener(new FinishOnCancelListener(true, this))
                .create();
        return dialog;
    }
}
