package com.pelvitec.policy;

import com.pelvitec.wbxml.WbxmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Provision response (code page 14) into a PolicyHolder: the policy key, the password
 * policy from an EASProvisionDoc (12.0) or a WAP provisioning document (2.5), and a remote wipe
 * request.
 */
public class PolicyDecoder extends WbxmlReader {

    private static final Pattern PARM = Pattern.compile(
            "<parm\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"");

    private PolicyHolder holder;

    public void setHolder(PolicyHolder holder) {
        this.holder = holder;
    }

    public PolicyHolder getHolder() {
        return holder;
    }

    /**
     * Returns false when the server answers with a status other than 1.
     */
    public boolean decode(InputStream in) throws IOException {
        setInput(in);
        if (nextTag(0) != 901) {
            throw new IOException();
        }
        if (holder == null) {
            holder = new PolicyHolder();
        }
        boolean ok = true;
        while (nextTag(0) != 3) {
            switch (tag) {
                case 905:
                    holder.setPolicyId(readText());
                    break;
                case 907:
                    ok &= readInt() == 1;
                    break;
                case 906:
                    decodeData();
                    break;
                case 908:
                    skipTag();
                    PasswordPolicy policy = holder.getPolicy();
                    if (policy == null) {
                        holder.setPolicy(new PasswordPolicy(0, 0, 0, 0, true));
                    } else {
                        policy.setRequireRemoteWipe(true);
                    }
                    break;
                case 902:
                case 903:
                    // containers: their children come through this loop
                    break;
                default:
                    skipTag();
            }
        }
        return ok;
    }

    private void decodeData() throws IOException {
        PolicyBuilder builder = new PolicyBuilder(this);
        boolean found = false;
        skippedText = null;
        while (nextTag(906) != 3) {
            if (tag == 909) {
                found = decodeProvisionDoc(builder);
            } else {
                skipTag();
            }
        }
        if (!found && skippedText != null) {
            found = decodeWapDocument(builder, skippedText);
        }
        if (found) {
            PasswordPolicy previous = holder.getPolicy();
            holder.setPolicy(new PasswordPolicy(builder.minPasswordLength, builder.passwordMode,
                    builder.maxPasswordFails, builder.maxScreenLockTime,
                    previous != null && previous.isRequireRemoteWipe()));
        }
    }

    private boolean decodeProvisionDoc(PolicyBuilder builder) throws IOException {
        boolean enabled = false;
        boolean strong = false;
        while (nextTag(909) != 3) {
            switch (tag) {
                case 910:
                    enabled = readInt() == 1;
                    break;
                case 911:
                    strong = readInt() == 1;
                    break;
                case 916:
                    builder.minPasswordLength = readInt();
                    break;
                case 917:
                    builder.maxScreenLockTime = readInt();
                    break;
                case 918:
                    builder.maxPasswordFails = readInt();
                    break;
                default:
                    skipTag();
            }
        }
        builder.passwordMode = enabled ? (strong ? 64 : 32) : 0;
        return true;
    }

    /**
     * Reads the parm elements of a 2.5 document; parm 4131 set to 0 turns the password on.
     */
    private boolean decodeWapDocument(PolicyBuilder builder, String xml) {
        boolean enabled = false;
        boolean strong = false;
        boolean found = false;
        Matcher m = PARM.matcher(xml);
        while (m.find()) {
            found = true;
            String name = m.group(1);
            int value;
            try {
                value = Integer.parseInt(m.group(2));
            } catch (NumberFormatException e) {
                continue;
            }
            if ("4131".equals(name)) {
                enabled = value == 0;
            } else if ("AEFrequencyValue".equals(name)) {
                builder.maxScreenLockTime = value * 60;
            } else if ("DeviceWipeThreshold".equals(name)) {
                builder.maxPasswordFails = value;
            } else if ("MinimumPasswordLength".equals(name)) {
                builder.minPasswordLength = value;
            } else if ("PasswordComplexity".equals(name)) {
                strong = value == 0;
            }
        }
        builder.passwordMode = enabled ? (strong ? 64 : 32) : 0;
        return found;
    }
}
