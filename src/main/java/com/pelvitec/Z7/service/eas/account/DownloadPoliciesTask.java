package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.eassync.EasEventHandler;
import com.pelvitec.Z7.service.eassync.SyncRequestContext;
import com.pelvitec.Z7.service.eas.policies.PolicyFactory;
import com.pelvitec.Z7.service.eas.policies.SecurityPolicy;
import com.pelvitec.Z7.service.persistence.DataStoreFactory;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.eas.EasException;
import com.pelvitec.policy.PasswordPolicy;
import com.pelvitec.policy.PolicyHolder;
import com.pelvitec.e.task.CanProvisionTask;

import java.util.logging.Level;

/**
 * Downloads policies according to the Exchange ActiveSync protocol & tries apply them
 * 
 */

public class DownloadPoliciesTask extends ProvisioningTask {
    
    private boolean guiFeedback;

    /**
     * 
     * @param account
     *            - representation of Exchange account
     * @param adapter
     *            - handler that lets application to track task progress
     */
    public DownloadPoliciesTask(final SyncRequestContext account, final EasEventHandler adapter) {
        this(account, adapter, false);
    }

    /**
     * 
     * @param account
     *            - representation of Exchange account
     * @param adapter
     *            - handler that lets application to track task progress
     * @param feedback
     *            - for the case if admin rights activation dialog & enter password dialog are shown
     */
    public DownloadPoliciesTask(final SyncRequestContext account, final EasEventHandler adapter, boolean feedback) {
        super(TaskType.EAS_DOWNLOAD_POLICIES, adapter, account);
        // Marks a policy download as pending; failure handling resets it.
        getContext().setPolicyPending();
        this.guiFeedback = feedback;
    }

    @Override
    public void execute() {
        // After user feedback, the stored policy is re-applied without another server round trip
        // by completing at once.
        if (guiFeedback) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "trying to apply downloaded policies after GUI feedback"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            setProperty(10009, getContext().sendPendingTransmissions().getPolicy());
            getScheduler().finishTask(this, ResultCode.SUCCESS);
        } else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "downloading policies from Exchange server"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // A fresh download starts the dialog counters from zero, so the user can be asked
            // again.
            getContext().sendPendingTransmissions().clearGuiFeedbackCounters();
            dispatch(new CanProvisionTask());
        }
    }

    @Override
    protected void handleResult() {
        applyPoliciesToDevice();
    }

    @Override
    protected boolean handleKnownError(final EasException lastError) throws Address {
        // An authorization error is raised to the caller instead of being retried; any other error
        // is not retried.
        if (lastError instanceof EasAuthorizationException) {
            throw createError(ErrorCodes.AUTHORIZATION_FAILED, lastError);
        }
        return false;
    }

    @Override
    protected void handleFailure() {
        this.getContext().resetPolicyState();
        super.handleFailure();
    }

    protected void applyPoliciesToDevice() {
        PolicyHolder policy = (PolicyHolder)this.getProperty(10009);
        SecurityPolicy policyFactory = PolicyFactory.getInstance();
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", "Security policy: " + (policyFactory == null ? "NULL" : policyFactory.getClass().getName())); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // account data have been successfully updated - updating the status
        this.getContext().sendPendingTransmissions().setPolicy(policy);
        // The policy key is set before any dialog, so later requests carry it even while waiting
        // for the user.
        this.getConnection().getSettings().setPolicyKey(policy == null ? null : policy.getPolicyId());
        if (!policyFactory.isActive()) {
            // Device Admin rights not activated yet
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", //$NON-NLS-1$
                        "Admin rights not active. Need the customer confirmation"); //$NON-NLS-1$
            }
            // The admin-rights dialog is shown at most once per download; if it was already shown
            // and rights are still inactive, provisioning fails.
            if (this.getContext().sendPendingTransmissions().getGuiFeedbackCounter(
                    (byte) 1) > 0) {
                // user was already asked for admin rights
                this.setProperty(10009, new Address(
                        ErrorCodes.POLICY_REQUIRED,
                        ResultCode.GENERAL_ERROR, 
                        "Device admin activation required to sign in to this account", null)); //$NON-NLS-1$
                this.lastError = new EasException (
                        30, "Device admin activation required to sign in to this account"); //$NON-NLS-1$
                this.handleFailure();
                return;
            } else {
                this.getContext().sendPendingTransmissions().incrementGuiFeedbackCounter(
                        (byte) 1);
                // asking customer for admin rights
                if (getRequestContext() != null) {
                    // The request is kept pending so provisioning can resume after the user
                    // answers.
                    DataStoreFactory.registerPending(getContext(), getRequestContext());
                }
                CallbackDispatcher.postCallbackWithArg(CallbackType2.Z7_CALLBACK_SET_DEVICE_ADMIN,
                        getAccount().accountId);
            }
        } else if (policy == null) {
            // Server doesn't want to apply security policies on the device
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", //$NON-NLS-1$
                        "Provision data to apply: NULL"); //$NON-NLS-1$
            }
            getAccount2().syncFolderState(getRequestContext()); // continue automated provisioning sequence
        } else {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", //$NON-NLS-1$
                        "Provision data to apply: policyKey=" + policy.getPolicyId()); //$NON-NLS-1$
            }
            // account data contain policies to apply to the device
            PasswordPolicy policySet = policy.getPolicy();
            if (policySet == null) {
                // policy set itself is NULL
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", //$NON-NLS-1$
                            "Provision data to apply: policySet=NULL"); //$NON-NLS-1$
                }

                // continue automated provisioning sequence (folders & messages sync)
                getAccount2().syncFolderState(getRequestContext()); // continue automated provisioning sequence

            } else {
                // full account policies are successfully received
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "Z7DownloadPoliciesTask", //$NON-NLS-1$
                            "Provision data to apply: policySet=" + policySet.toString()); //$NON-NLS-1$
                }
                // A remote wipe requirement the device cannot support ends provisioning with an
                // error that names the account email.
                if (policySet.isRequireRemoteWipe()) {
                    if (policyFactory.isSupported()) {
                        // Remote Wipe supported by device, continuing normal sync
                        getAccount2().syncFolderState(getRequestContext());
                    } else {
                        // Remote Wipe policy cannot be enforced on this device
                        this.setProperty(10009, new Address(ErrorCodes.REMOTE_WIPE_UNSUPPORTED,
                                ResultCode.GENERAL_ERROR, "Exchange server requires remote wipe, but this is not supported", null));
                        this.setProperty(21934, "'" + this.getContext().email + "'");
                        this.lastError = new EasException(30, "Exchange server requires remote wipe, but this is not supported");
                        this.handleFailure();
                    }
                } else {
                    // checking Device Admin rights
                    if (policyFactory.isAllowed(policySet, getContext())) {
                        // policies are OK for us, continuing normal sync
                        getAccount2().syncFolderState(getRequestContext());
                    } else if (policyFactory.isAllowed(null, getContext())) {
                        // policies are OK for us, continuing normal sync (current device settings meet the requirements)
                        getAccount2().syncFolderState(getRequestContext());
                    } else {
                        // Applying Security policies again
                        policyFactory.apply(getContext());
                        // Checking if it was enough
                        if (policyFactory.isAllowed(null, getContext())) {
                            // Now policies are OK for us, continuing normal sync
                            getAccount2().syncFolderState(getRequestContext());
                        } else {
                            // Device password doesn't comply to policies received from server
                            if (getRequestContext() != null) {
                                DataStoreFactory.registerPending(getContext(), getRequestContext());
                            }
                            
                            // As with admin rights, the password dialog is shown once; a second
                            // non-compliant result fails provisioning.
                            if (getContext().sendPendingTransmissions().getGuiFeedbackCounter(
                                    (byte) 2) > 0) {
                                // user was already asked for a device password
                                this.setProperty(10009, new Address(
                                        ErrorCodes.POLICY_REQUIRED, ResultCode.GENERAL_ERROR, "Device password required to sign in to this account", null)); //$NON-NLS-1$
                                this.lastError = new EasException(
                                        30, "Device password required to sign in to this account"); //$NON-NLS-1$
                                this.handleFailure();
                            } else {
                                getContext().sendPendingTransmissions().incrementGuiFeedbackCounter(
                                        (byte) 2);
                                CallbackDispatcher.postCallbackWithArg(
                                        CallbackType2.Z7_CALLBACK_ENTER_DEVICE_PASSWORD,
                                        getAccount().accountId);
                            }
                        }
                    }
                }
            }
        }
    }
}
