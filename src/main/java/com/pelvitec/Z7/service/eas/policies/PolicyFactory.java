package com.pelvitec.Z7.service.eas.policies;

import android.os.Build;

/**
 * This is the factory for producing security policy objects that conform to a specific API.
 *
 * PolicyFactory
 */
public class PolicyFactory {

    private static SecurityPolicy sInstance;
    /**
     * SDK levels above 7 get the policy backed by FroyoSecurityPolicy; lower levels get the no-op
     * policy.
     */
    public static final boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT > 7;

    /**
     * Get the security policy instance.
     *
     * @return A security policy object.
     */
    public static SecurityPolicy getInstance() {
        // Lazy and unsynchronized, so concurrent first calls may each build an instance, and the
        // last one stored is kept.
        if (sInstance == null) {
            sInstance =
                    SUPPORTS_FROYO ? new FroyoSecurityPolicy() : new NoOpSecurityPolicy();
        }
        return sInstance;
    }
}
