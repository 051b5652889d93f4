package com.pelvitec.eas.model;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.pelvitec.util.text.HeaderEncoder;
import com.pelvitec.util.text.TokenType;

/**
 * One mailbox of an address header: the address and an optional display name.
 */
public class EmailAddress {

    private final String address;
    private final String name;

    public EmailAddress(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    /**
     * Splits an address header such as "A B" <a@b>, c@d into its mailboxes; null gives none.
     */
    public static EmailAddress[] parse(String header) {
        if (header == null) {
            return new EmailAddress[0];
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(header);
        int count = 0;
        EmailAddress[] addresses = new EmailAddress[tokens.length];
        for (Rfc822Token token : tokens) {
            String address = token.getAddress();
            if (address != null && address.length() > 0) {
                String name = token.getName();
                addresses[count++] = new EmailAddress(address, name != null && name.length() > 0 ? name : null);
            }
        }
        EmailAddress[] result = new EmailAddress[count];
        System.arraycopy(addresses, 0, result, 0, count);
        return result;
    }

    public static EmailAddress[] parseAddresses(String header) {
        return parse(header);
    }

    /**
     * Readable form for quoting: names or bare addresses separated by ", "; null gives "".
     */
    public static String toHeaderString(EmailAddress[] addresses) {
        StringBuilder sb = new StringBuilder();
        if (addresses != null) {
            for (EmailAddress address : addresses) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(address.toString());
            }
        }
        return sb.toString();
    }

    /**
     * Header field value with names encoded for a MIME header.
     */
    public static String toHeaderValue(EmailAddress[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (EmailAddress address : addresses) {
            if (address.address == null || address.address.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if (address.name != null && address.name.length() > 0) {
                String encoded = HeaderEncoder.encode(address.name, TokenType.WORD_ENTITY, 0);
                sb.append(encoded.equals(address.name) ? Rfc822Token.quoteNameIfNecessary(encoded) : encoded);
                sb.append(" <").append(address.address).append('>');
            } else {
                sb.append(address.address);
            }
        }
        return sb.toString();
    }

    public static String toDebugString(EmailAddress[] addresses) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i] == null ? "null" : addresses[i].address + " (" + addresses[i].name + ")");
        }
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return name != null && name.length() > 0 ? name + " <" + address + ">" : address;
    }
}
