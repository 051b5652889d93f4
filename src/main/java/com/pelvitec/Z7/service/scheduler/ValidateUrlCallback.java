/*
 * Answers a URL validation state change. When proceed is set, it posts a provisioning-success
 * callback with the value, then sends message 99 to the callback dispatcher's handler with the
 * request id in arg2 and the value under "id" in its data. Without proceed nothing happens.
 */
package com.pelvitec.Z7.service.scheduler;

import android.os.Bundle;
import android.os.Message;

import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.contacts.StateListener;

import java.util.logging.Level;

class ValidateUrlCallback implements StateListener {

    final TaskScheduler scheduler;
    final int requestId;

    ValidateUrlCallback(TaskScheduler scheduler, int requestId) {
        this.scheduler = scheduler;
        this.requestId = requestId;
    }

    @Override
    public void onStateChangedDetail(int errorCode, boolean proceed,
            String failedUrl) {
        // ignore
    }

    @Override
    public void onStateChanged(int value, boolean proceed) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Scheduler",
                    "validateUrl contentHandler feedpack " + value + " proceed:"
                            + proceed);
        }

        if (proceed) {
            CallbackDispatcher.postCallbackWithArg(
                    CallbackType2.Z7_CALLBACK_PROVISIONING_SUCCESS, value);
            Message msg = Message.obtain(CallbackDispatcher.getInstance()
                    .getHandler(), 99);
            // Inside this branch proceed is true, so arg1 is always 4 here.
            msg.arg1 = proceed ? 4 : 5;
            msg.arg2 = requestId;
            Bundle data = new Bundle();
            data.putInt("id", value);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

}
