package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.service.eassync.EasAccountStore;
import com.pelvitec.Z7.service.eassync.EasEventHandler;
import com.pelvitec.Z7.service.eassync.SyncRequestContext;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.eas.EasException;
import com.pelvitec.e.task.OptionsTask;

import java.util.Map;

/**
 * The Validate Account task class.
 */
public class ValidateAccountTask extends ProvisioningTask {

    /**
     * The constructor.
     *
     * @param context   The context.
     * @param handler   The event handler.
     */
    public ValidateAccountTask(SyncRequestContext context, EasEventHandler handler) {
        // The task type fixes how the scheduler identifies this task.
        super(TaskType.EAS_VALIDATE_ACCOUNT, handler, context);
    }

    /**
     * Build the EAS request.
     */
    @Override
    public void execute() {
        // The request body comes entirely from the account service command.
        dispatch(new OptionsTask());
    }

    /**
     * Records the validated account state in the account store and saves the account.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void handleResult() {
        // The order matters: the store is filled in first, so the account saved at the end holds
        // the new options, status and protocol version.
        EasAccountStore accountStore = getContext().sendPendingTransmissions();
        // Raw cast; the options are assumed to be a map, and any other type fails here.
        accountStore.setOptions((Map) getProperty(10009));
        accountStore.setAccountStatus(1);
        accountStore.setProtocolVersion(getConnection().getSettings().getProtocolVersion());
        // the server appends the original to a reply or forward: the editor keeps it apart, not sent
        accountStore.markOriginalMessageNotEditable();
        getContext().saveAccount();
        // a validated account goes on to its policies, as scheduleSync does for an active one
        getAccount2().startSync(getRequestContext());
    }

    /**
     * A validation failure is reported at once and never retried, so a bad account does not repeat
     * the request.
     */
    @Override
    protected boolean handleKnownError(EasException e) {
        return false;
    }

}
