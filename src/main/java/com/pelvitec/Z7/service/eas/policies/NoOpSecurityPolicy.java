package com.pelvitec.Z7.service.eas.policies;

import android.content.Intent;

import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.policy.PasswordPolicy;

/**
 * The no operation security policy class.
 *
 * NoOpSecurityPolicy
 */
public class NoOpSecurityPolicy extends BasePolicy {

    /**
     * Apply the policy to the new account.  This is a no-op in this case.
     *
     * @param newAccount   The new account.
     */
    @Override
    public void apply(EasAccount newAccount) {}

    /**
     * Check whether the limits are allowed.
     *
     * @return True if the policy is allowed.
     */
    @Override
    public boolean isAllowed(PasswordPolicy limits, EasAccount newAccount) {
        // Every limit passes, so account setup is never blocked by policy on this path.
        return true;
    }

    /**
     * Check whether the policy is active.
     *
     * @return True if the policy is active.
     */
    @Override
    public boolean isActive() {
        // Reports active so that callers do not try to activate a policy that cannot run.
        return true;
    }

    /**
     * Check whether the policy is supported.
     *
     * @return True if the policy is supported.
     */
    @Override
    public boolean isSupported() {
        // False tells callers that this device cannot enforce policies.
        return false;
    }

    /**
     * Get the admin intent.  This does nothing for the no-operation policy.
     *
     * @return The admin intent (not used).
     */
    @Override
    public Intent getAdminIntent() {
        // Callers must handle null, since there is no admin screen to launch.
        return null;
    }

    /**
     * Get the setup intent.  This does nothing for the no-operation policy.
     *
     * @return The setup intent (not used).
     */
    @Override
    public Intent getSetupIntent() {
        return null;
    }

    /**
     * Enforce the policy.  This does nothing for the no-operation policy.
     */
    @Override
    public void enforce() {}

    /**
     * Reset the policy.
     */
    @Override
    public void reset() {}

}
