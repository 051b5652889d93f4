package com.pelvitec.Z7.service;

import android.provider.Telephony.Sms.Intents;
import android.telephony.SmsMessage;

public class SmsTriggerFactory {
    String prefix;
    String action;

    public SmsTriggerFactory(String prefix, String action) {
        this.prefix = prefix;
        this.action = action;
    }

    public SmsTrigger createTrigger(SmsMessage message) {
        if (message != null) {
            if (Intents.DATA_SMS_RECEIVED_ACTION.equals(action)) {
                return new DataSmsTrigger(message, prefix);

            } else if (Intents.SMS_RECEIVED_ACTION.equals(action)) {
                return new TextSmsTrigger(message, prefix);
            }
        }

        return null;
    }

}
