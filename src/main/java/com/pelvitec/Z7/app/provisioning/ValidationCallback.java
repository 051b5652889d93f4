package com.pelvitec.Z7.app.provisioning;

import android.os.Handler;

import com.pelvitec.Z7.app.AppCallback;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.preferences.common.Z7ServiceCallback;

/**
 * Asks for the phone number validation once registered with the service, and ends the
 * validation screen with the service's answer (a failure offers a retry).
 */
class ValidationCallback extends AppCallback {
    final MsisdnValidationActivity activity;

    ValidationCallback(MsisdnValidationActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onRegistered() {
        activity.validateMsisdn();
    }

    @Override
    public void onServiceCallback(Z7ServiceCallback callback) {
        if (callback.getRequestType() == CallbackType2.Z7_CALLBACK_PROVISIONING_VALIDATION_COMPLETED) {
            if (ResultCode.isSuccess(new ResultCode(callback.getResultCode()))) {
                activity.finishValidation(true);
            } else {
                activity.showFailureDialog();
            }
        }
    }
}
