/*
 * Carries four password values for the PolicyDecoder that owns it, each starting at zero.
 */
package com.pelvitec.policy;

class PolicyBuilder {
    final PolicyDecoder owner;

    int minPasswordLength;

    int passwordMode;

    int maxPasswordFails;

    int maxScreenLockTime;

    PolicyBuilder(PolicyDecoder owner) {
        this.owner = owner;
        minPasswordLength = 0;
        passwordMode = 0;
        maxPasswordFails = 0;
        maxScreenLockTime = 0;
    }
}
