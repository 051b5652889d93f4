package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.service.eassync.EasAccountStore;
import com.pelvitec.Z7.service.eassync.EasEventHandler;
import com.pelvitec.Z7.service.eassync.SyncRequestContext;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.eas.EasException;
import com.pelvitec.policy.PolicyHolder;
import com.pelvitec.e.task.AcknowledgeProvisionTask;

/**
 * Continues account provisioning after passing policy acknowledgment
 */

public class AcknowledgePoliciesTask extends ProvisioningTask {

    private PolicyHolder policies;

    /**
     *
     * @param account
     *            - representation of Exchange account
     * @param adapter
     *            - handler that lets application to track task progress
     * @param policies
     *            - policies to acknowledge
     */
    public AcknowledgePoliciesTask(final SyncRequestContext account, final EasEventHandler adapter, final PolicyHolder policies) {
        // Policy state is reset at construction, before the task is scheduled.
        super(TaskType.EAS_ACKNOWLEDGE_POLICIES, adapter, account);
        getContext().resetPolicyState();
        this.policies = policies;
    }

    @Override
    public void execute() {
        // With no policies to acknowledge, provisioning goes straight on to email sync.
        if (policies == null) {
            this.getAccount2().syncEmails(this.getRequestContext());
        } else {
            this.dispatch(new AcknowledgeProvisionTask(policies));
        }
    }

    /**
     * Runs after acknowledgment succeeds. policies is non-null here, because start dispatches only
     * in that case.
     */
    @Override
    protected void handleResult() {
        // Apply Remote Wipe if requested
        if ((policies.getPolicy() != null) && policies.getPolicy().isRequireRemoteWipe()) {
            PolicyFactory.getInstance().enforce();
        }
        // account data have been successfully updated - updating the status
        PolicyHolder policyData = (PolicyHolder)this.getProperty(10009);
        EasAccountStore source = this.getContext().sendPendingTransmissions();
        source.setPolicy(policyData);

        this.getConnection().getSettings().setPolicyKey(policyData == null ? null : policyData.getPolicyId());
        source.clearGuiFeedbackCounters();
        // continue automated provisioning sequence
        this.getAccount2().syncEmails(this.getRequestContext());
    }

    @Override
    protected boolean handleKnownError(final EasException lastError) {
        // Acknowledgment is never retried; errors go straight to failure handling.
        return false;
    }

    @Override
    protected void handleFailure() {
        // The pending policy state set for this provisioning is cleared before the common failure
        // handling runs.
        this.getContext().resetPolicyState();
        super.handleFailure();
    }

}
