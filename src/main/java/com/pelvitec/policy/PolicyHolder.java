/*
 * Pairs a policy id with its PasswordPolicy. Both start null and are read and replaced only
 * through the getters and setters.
 */
package com.pelvitec.policy;

public class PolicyHolder {
    private String policyId = null;

    private PasswordPolicy policy = null;

    public PolicyHolder() {
    }

    public PasswordPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(PasswordPolicy policy) {
        this.policy = policy;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }
}
