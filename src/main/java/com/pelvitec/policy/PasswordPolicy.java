/*
 * Holds a device password policy as five values. The constructor checks the mode and caps three of
 * the other values. Those limits apply only in the constructor; the setters store any value
 * unchanged. toString lists all five on one line, with a newline before and after.
 */
package com.pelvitec.policy;

public class PasswordPolicy {
    public PasswordPolicy(int minPasswordLength, int passwordMode,
            int maxPasswordFails, int maxScreenLockTime, boolean requireRemoteWipe) {
        super();
        // Any length above 30 becomes 31, so 45 gives 31; values of 30 and below, including
        // negatives, are kept.
        if (minPasswordLength > 30) {
            minPasswordLength = 31;
        }
        // Only the mode is rejected outright: a mode of 65 or -1 throws IllegalArgumentException
        // before any field is set.
        if ((passwordMode < 0) || (passwordMode > 64)) {
            throw new IllegalArgumentException("password mode");
        }
        // Fails and lock time are capped only from above, so 40 becomes 31 and 5000 becomes 2047;
        // negative values pass through.
        if (maxPasswordFails > 31) {
            maxPasswordFails = 31;
        }
        if (maxScreenLockTime > 2047) {
            maxScreenLockTime = 2047;
        }
        this.minPasswordLength = minPasswordLength;
        this.passwordMode = passwordMode;
        this.maxPasswordFails = maxPasswordFails;
        this.maxScreenLockTime = maxScreenLockTime;
        this.requireRemoteWipe = requireRemoteWipe;
    }

    /**
     * Minimum password length.
     */
    private int minPasswordLength;

    /**
     * Password mode, from 0 to 64.
     */
    private int passwordMode;

    /**
     * Maximum number of failed password attempts, at most 31.
     */
    private int maxPasswordFails;

    /**
     * Maximum screen lock time, at most 2047.
     */
    private int maxScreenLockTime;

    /**
     * Whether remote wipe is required.
     */
    private boolean requireRemoteWipe;

    public int getMinPasswordLength() {
        return minPasswordLength;
    }

    public void setMinPasswordLength(int minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }

    public int getPasswordMode() {
        return passwordMode;
    }

    /**
     * There is no range check here, unlike the constructor, so a mode outside 0 to 64 can be
     * stored.
     */
    public void setPasswordMode(int passwordMode) {
        this.passwordMode = passwordMode;
    }

    public int getMaxPasswordFails() {
        return maxPasswordFails;
    }

    public void setMaxPasswordFails(int maxPasswordFails) {
        this.maxPasswordFails = maxPasswordFails;
    }

    public int getMaxScreenLockTime() {
        return maxScreenLockTime;
    }

    public void setMaxScreenLockTime(int maxScreenLockTime) {
        this.maxScreenLockTime = maxScreenLockTime;
    }

    public boolean isRequireRemoteWipe() {
        return requireRemoteWipe;
    }

    public void setRequireRemoteWipe(boolean requireRemoteWipe) {
        this.requireRemoteWipe = requireRemoteWipe;
    }

    /**
     * Returns description of password policy with all represented attributes.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('\n');
        sb.append("  PasswordMode: ");
        sb.append(getPasswordMode());
        sb.append("  MinPasswordLength: ");
        sb.append(getMinPasswordLength());
        sb.append("  MaxPasswordFails: ");
        sb.append(getMaxPasswordFails());
        sb.append("  MaxScreenLockTime: ");
        sb.append(getMaxScreenLockTime());
        sb.append("  RequireRemoteWipe: ");
        sb.append(isRequireRemoteWipe());
        sb.append('\n');
        return sb.toString();
    }
}
