package com.pelvitec.Z7.service;

import android.telephony.SmsMessage;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class DataSmsTrigger extends SmsTrigger {

    private static final String CANDIDATE_CHARSETS[] = {
        "ISO-8859-1", "utf8", "utf16", "US-ASCII"
    };

    public DataSmsTrigger(SmsMessage message, String prefix) {
        super(extractText(message, prefix), prefix);
    }

    private static String extractText(SmsMessage message, String prefix) {
        String content = null;

        try {
            // First see if we can fetch a purely textual version of this message.
            content = message.getDisplayMessageBody();
            if (content == null || !content.startsWith(prefix)) {
                // Couldn't get a valid text version of this message,
                // attempt to extract the command as binary data
                content = decodeWithPrefix(message.getUserData(), prefix);
            }
        } catch (RuntimeException ex) {
            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "DataSMSTrigger",
                        "Failed to extract Data SMS content: " + ex.getMessage() + " at " + describeOrigin(ex));
            }
            content = null;
        }

        return content;
    }

    private static String decodeWithPrefix(byte[] data, String prefix) {
        for (String charset : CANDIDATE_CHARSETS) {
            String candidate;
            try {
                candidate = new String(data, charset);
            } catch (Exception ex) {
                // Skip charsets that can't decode the data
                continue;
            }

            if (Z7Logger.isLoggable(Level.INFO)) {
                Z7Logger.log(Level.INFO, "DataSMSTrigger",
                        "SMS body converted with " + charset + ": " + candidate.substring(0, Math.min(prefix.length(), candidate.length())) + " ...");
            }

            if (candidate.startsWith(prefix)) {
                return candidate;
            }
        }

        if (Z7Logger.isLoggable(Level.INFO)) {
            Z7Logger.log(Level.INFO, "DataSMSTrigger", "Data SMS couldn't be decoded to start with prefix " + prefix);
        }

        return null;
    }
}
