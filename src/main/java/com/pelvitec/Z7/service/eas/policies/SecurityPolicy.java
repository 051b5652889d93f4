package com.pelvitec.Z7.service.eas.policies;

import android.content.Intent;

import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.policy.PasswordPolicy;

/**
 * The security policy interface.
 *
 * SecurityPolicy
 */
public interface SecurityPolicy {

    /**
     * Check whether the policy is supported.
     *
     * @return True if they are.
     */
    public boolean isSupported();

    /**
     * Check whether the policy is active.
     *
     * @return True if they are.
     */
    public boolean isActive();

    /**
     * Check whether the limits are allowed.
     *
     * @param limits   The limits.
     * @param account  The account.
     *
     * @return True if the are.
     */
    public boolean isAllowed(PasswordPolicy limits, EasAccount account);

    /**
     * Apply the policy.
     *
     * @param account   The new account.
     */
    public void apply(EasAccount account);

    /**
     * Reset the policy.
     */
    public void reset();

    /**
     * Clear the cached limits; they are computed again from the accounts that remain.
     */
    public void clear();

    /**
     * Clear the stored policies: the limits of the work accounts that remain are enforced again,
     * and with no work account left the policy is reset.
     */
    public void clearPolicies();

    /**
     * Enforce the policy.
     */
    public void enforce();

    /**
     * Get the admin intent.
     *
     * @return An intent to request admin status for this app.
     */
    public Intent getAdminIntent();

    /**
     * Get the setup intent.
     *
     * @return An intent to launch the security settings application for this device.
     */
    public Intent getSetupIntent();

}
