package com.pelvitec.Z7.app.provisioning;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AccountService;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.logging.UnsharedCommon;

/**
 * Base of the account set-up screens: the shared ProvSession, messages through handleMessage,
 * provisioning failures reported while the screen waits, and the result of the last screen
 * handed back along the chain of screens (request 102).
 */
public class ProvBaseScreen extends Z7AppBaseActivity {

    protected final ProvSession session = ProvSession.getInstance();

    /**
     * The handler Z7AppBaseActivity made; messages no screen handles go to it.
     */
    private final Handler baseHandler;
    private ProvActivityCallbackHandler callbackHandler;

    /**
     * Set by a screen whose errors the screen below it reports (the progress screen): showError
     * and showErrorMessage then only close it.
     */
    protected boolean errorsDisabled;

    public ProvBaseScreen() {
        baseHandler = handler;
        handler = new ProvScreenHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session.filter = getIntent().getIntExtra("filter", session.filter);
        callbackHandler = new ProvActivityCallbackHandler(this, handler);
    }

    private boolean registered;

    /**
     * A screen keeps listening while a later screen covers it: the sign-in screens take the result
     * (event 98) while the progress screen is shown, and close it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!registered) {
            registered = true;
            registerHandlers();
        }
    }

    @Override
    protected void onDestroy() {
        if (registered) {
            unregisterHandlers();
        }
        super.onDestroy();
    }

    protected void registerHandlers() {
        AccountService.addStatusListener(callbackHandler);
    }

    protected void unregisterHandlers() {
        AccountService.removeStatusListener(callbackHandler);
    }

    /**
     * Messages of this screen's handler; by default those of every activity (errors, device
     * policy requests).
     */
    protected void handleMessage(Message msg) {
        baseHandler.handleMessage(msg);
    }

    /**
     * Shows the error; the screen closes when it is dismissed.
     */
    protected void showError(int code, String message) {
        if (errorsDisabled) {
            finish();
            return;
        }
        String title = code != 0 ? UnsharedCommon.getErrorTitle(code) : "";
        if (title.length() == 0) {
            title = getString(R.string.general_error_text);
        }
        ProvErrorListener listener = new ProvErrorListener(this);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, listener)
                .setOnCancelListener(listener)
                .show();
    }

    /**
     * An error report from the service: a screen with errors disabled only closes, as the screen
     * below it reports the failure (provisioning failed, while that screen waits).
     */
    @Override
    public void showErrorMessage(Message message) {
        if (errorsDisabled) {
            finish();
            return;
        }
        super.showErrorMessage(message);
    }

    /**
     * The device policy asked for the work account was applied; the progress screen overrides
     * this to report it.
     */
    protected void finishWithSuccess(int easAccountId) {
    }

    /**
     * The device policy was refused; the progress screen overrides this to report it.
     */
    protected void finishWithFailure(int easAccountId) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A device password that was not set leaves the progress screen to the account's next
        // try, whose failure report closes it as the screen below shows why.
        if (requestCode == 30420 && resultCode == RESULT_OK) {
            finishWithSuccess(pendingAccountId);
        }
        // The last screen's result goes back through every screen to Provisioning (103: the
        // services chosen after the nickname).
        if ((requestCode == 102 || requestCode == 103) && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes every message of the screen's handler to handleMessage.
     */
    static class ProvScreenHandler extends Handler {
        final ProvBaseScreen screen;

        ProvScreenHandler(ProvBaseScreen screen) {
            this.screen = screen;
        }

        @Override
        public void handleMessage(Message msg) {
            screen.handleMessage(msg);
        }
    }
}
