/*
 * Combines the password policies of all EAS accounts, plus an optional account being added, into
 * one strictest set of limits, and caches it under the instance lock. getLimits recomputes through
 * computeLimits when the cache is empty or a new account is passed. clear and invalidateCache
 * empty the cache, so the next call recomputes from the current accounts. clearPolicies empties
 * the cache and then has the subclass reset or enforce, depending on whether the account list is
 * null.
 */
package com.pelvitec.Z7.service.eas.policies;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.policy.PasswordPolicy;
import com.pelvitec.policy.PolicyHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The base policy class.
 *
 * BasePolicy
 */
public abstract class BasePolicy implements SecurityPolicy {

    /** The empty limits. */
    static final PasswordPolicy EMPTY_LIMITS = new PasswordPolicy(0, 0, 0, 0, false);

    /** The cached limits. */
    private PasswordPolicy mCachedLimits = null;

    /**
     * Construct a new policy.
     */
    BasePolicy() {
    }

    /**
     * Get the application settings.
     *
     * @return The ClientCore  object.
     */
    protected ClientCore getAppSettings() {
        return Z7App.getInstance().getService();
    }

    /**
     * Get the limits for this policy.
     *
     * @param newAccount  A new account option.
     *
     * @return The policy limits.
     */
    public synchronized PasswordPolicy getLimits(EasAccount newAccount) {

        // Passing a new account always recomputes. The cache then keeps limits that include that
        // account until it is next cleared.
        if (mCachedLimits == null || newAccount != null) {
            mCachedLimits = computeLimits(newAccount);
        }

        return mCachedLimits;
    }

    /**
     * Clears the cached limits.
     */
    public synchronized void invalidateCache(long timestamp) {
        // The timestamp is not used; any call empties the cache.
        mCachedLimits = null;
    }

    @Override
    public void clear() {
        invalidateCache(0);
    }

    @Override
    public void clearPolicies() {
        clear();
        // A null account list resets the policy; any non-null list, even an empty one, gets
        // enforce.
        if (getAppSettings().getEasAccounts() == null) {
            reset();
        } else {
            enforce();
        }
    }

    /**
     * Compute the limits.
     *
     * @param newAccount  The new account option.
     *
     * @return The password policy limits.
     */
    private PasswordPolicy computeLimits(EasAccount newAccount) {
        List<EasAccount> accounts = getAppSettings().getEasAccounts();
        if (newAccount != null) {
            if (accounts == null) {
                accounts = new ArrayList<EasAccount>();
            }
            // The new account is appended to the list returned by getEasAccounts, or to a fresh
            // list when that is null.
            accounts.add(newAccount);
        }

        // Lengths and modes keep the largest value seen, while fail counts and timeouts keep the
        // smallest, so each starts at the opposite extreme.
        int minLength = Integer.MIN_VALUE;
        int passwordMode = Integer.MIN_VALUE;
        int maxFails = Integer.MAX_VALUE;
        int lockTimeout = Integer.MAX_VALUE;
        boolean requireSD = false;

        boolean havePolicy = false;
        if (accounts != null) {
            for (EasAccount account : accounts) {
                PolicyHolder policyHolder = account.sendPendingTransmissions().getPolicy();
                PasswordPolicy policy = (policyHolder != null) ? policyHolder.getPolicy() : null;
                if (policy != null) {
                    havePolicy = true;
                    minLength = Math.max(policy.getMinPasswordLength(), minLength);
                    passwordMode = Math.max(policy.getPasswordMode(), passwordMode);
                    // A zero or negative value means no limit and is skipped. For example, max
                    // fails of 5 and 0 across two accounts give 5.
                    if (policy.getMaxPasswordFails() > 0) {
                        maxFails = Math.min(policy.getMaxPasswordFails(), maxFails);
                    }
                    if (policy.getMaxScreenLockTime() > 0) {
                        lockTimeout = Math.min(policy.getMaxScreenLockTime(), lockTimeout);
                    }
                    // Any one account that requires it turns the flag on for the combined result.
                    requireSD |= policy.isRequireRemoteWipe();
                }
            }
        }

        PasswordPolicy resultPolicy = EMPTY_LIMITS;
        if (havePolicy) {
            // Neither a password mode nor the flag is required, so there is nothing to enforce
            if (passwordMode == 0 && !requireSD) {
                resultPolicy = EMPTY_LIMITS;
            } else {
                // A sentinel still left means no account set that limit, so it becomes 0.
                if (minLength == Integer.MIN_VALUE) {
                    minLength = 0;
                }
                if (passwordMode == Integer.MIN_VALUE) {
                    passwordMode = 0;
                }
                if (maxFails == Integer.MAX_VALUE) {
                    maxFails = 0;
                }
                if (lockTimeout == Integer.MAX_VALUE) {
                    lockTimeout = 0;
                }
                resultPolicy =
                        new PasswordPolicy(minLength, passwordMode, maxFails, lockTimeout,
                           requireSD);
            }
        }

        return resultPolicy;
    };

}
