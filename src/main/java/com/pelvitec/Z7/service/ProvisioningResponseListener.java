/*
 * Turns provisioning state changes into client callbacks and a message to the adapter's handler.
 * onStateChanged forwards to onStateChangedDetail with no extra text. The ok flag only reaches the
 * log.
 */
package com.pelvitec.Z7.service;

import android.os.Bundle;
import android.os.Message;

import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.contacts.StateListener;

import java.util.logging.Level;

class ProvisioningResponseListener implements StateListener {

    final ServiceAdapter service;

    ProvisioningResponseListener(ServiceAdapter service) {
        this.service = service;
    }

    @Override
    public void onStateChanged(int responseCode, boolean ok) {
        this.onStateChangedDetail(responseCode, ok, null);
    }

    @Override
    public void onStateChangedDetail(int responseCode, boolean ok, String extraText) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7ServiceAdapter", "ResponseListener id:" + responseCode + " proceed:" + ok);
        }
        Message message = null;

        // Code 7 posts the failure callback with the extra text and then runs the code 4 branch.
        // Codes 4, 6 and 7 each send what 99 with arg1 5 and the code under id; any other code
        // stops after logging.
        switch (responseCode) {
            case 7:
                CallbackDispatcher.postCallbackWithArgs(CallbackType2.Z7_CALLBACK_PROVISIONING_FAILED, responseCode, 0, extraText);
                // FALLTHROUGH
                case 4:
                {
                    message = Message.obtain(service.handler, 99);
                    message.arg1 = 5;
                    Bundle data = new Bundle();
                    data.putInt("id", responseCode);
                    message.setData(data);
                    message.sendToTarget();
                    break;
                }
                case 6:
                {
                    // This callback carries only the code. The handler message that follows is the
                    // same one codes 4 and 7 send.
                    CallbackDispatcher.postCallbackWithArg(CallbackType2.Z7_CALLBACK_PROVISIONING_CERTIFICATE_REQUIRED, responseCode);
                    message = Message.obtain(service.handler, 99);
                    message.arg1 = 5;
                    Bundle data = new Bundle();
                    data.putInt("id", responseCode);
                    message.setData(data);
                    message.sendToTarget();
                    break;
                }
                default:
                    break;
            }
    }

}
