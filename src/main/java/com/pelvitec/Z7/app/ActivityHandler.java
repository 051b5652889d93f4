/*
 * Handler that routes an activity's messages by their what code. Report-dialog messages go
 * straight to the activity's error display. Device-admin and device-password callbacks are wrapped
 * in runnables carrying msg.arg1 as their code and posted to the shared helper handler instead of
 * being handled inline. Any other code is only logged.
 */
package com.pelvitec.Z7.app;

import android.os.Handler;
import android.os.Message;

import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class ActivityHandler extends Handler {
    final Z7AppBaseActivity activity;

    ActivityHandler(Z7AppBaseActivity activity) {
        this.activity = activity;
    }

    @Override
	public void handleMessage(Message msg) {
    	
    	if (Z7Logger.isLoggable(Level.FINEST)) Z7Logger.log(Level.FINEST, "Z7AppBaseActivity", "handler:" + msg);

        // 93 is the report dialog event
        if (msg.what == 93) {
            activity.showErrorMessage(msg);
        }
        else if (msg.what == CallbackType2.Z7_CALLBACK_SET_DEVICE_ADMIN.getValue()) {
            Runnable r = new DeviceAdminMessageRunnable(this, msg.arg1);
            Z7AppBaseActivity.getSharedHelper().post(r);
        }
        else if (msg.what == CallbackType2.Z7_CALLBACK_ENTER_DEVICE_PASSWORD.getValue()) {
            Runnable r = new DevicePasswordMessageRunnable(this, msg.arg1);
            Z7AppBaseActivity.getSharedHelper().post(r);
        }
    }
}
