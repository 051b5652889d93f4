package com.pelvitec.Z7.service;

import android.telephony.SmsMessage;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class TextSmsTrigger extends SmsTrigger {

    public TextSmsTrigger(SmsMessage message, String prefix) {
        super(extractText(message, prefix), prefix);
    }

    private static String extractText(SmsMessage message, String prefix) {
        String content = null;

        try {
            // Keep the displayed text only when it starts with our prefix.
            content = message.getDisplayMessageBody();
            if (content != null && !content.startsWith(prefix)) {
                content = null;
            }
        } catch (RuntimeException ex) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "TextSMSTrigger",
                        "Failed to extract Text SMS content: " + ex.getMessage() + " at " + describeOrigin(ex));
            }
            content = null;
        }

        return content;
    }
}
