package com.pelvitec.Z7.service.persistence;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.pelvitec.sync2.MailAddress;
import com.pelvitec.sync2.MailMessage;

/**
 * Turns the address columns of the emails table ("Name <user@host>, ...") back into the
 * addresses of a mail message.
 */
class AddressParser {

    static MailAddress[] parseAddresses(String list) {
        return parseAddresses(list, 0);
    }

    private static MailAddress[] parseAddresses(String list, int type) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(list);
        MailAddress[] addresses = new MailAddress[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            String name = tokens[i].getName();
            addresses[i] = new MailAddress(0, tokens[i].getAddress(), TextUtils.isEmpty(name) ? null : name, type);
        }
        return addresses;
    }

    static MailAddress parseAddress(String address) {
        MailAddress[] addresses = parseAddresses(address, 0);
        return addresses.length == 0 ? null : addresses[0];
    }

    /**
     * Adds each address of the list as a recipient of the given type (0 to, 1 cc, 2 bcc).
     */
    static void addRecipients(MailMessage msg, String list, int type) {
        if (list != null) {
            for (MailAddress address : parseAddresses(list, type)) {
                msg.setRecipient(type, address);
            }
        }
    }
}
