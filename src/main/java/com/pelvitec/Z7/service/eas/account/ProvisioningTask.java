/*
 * Base class for account-provisioning tasks. It keeps the sync request context and can apply that
 * context's login parameters to the account. Its handleFailure decides what happens to the account
 * when provisioning fails. That branch applies when a context exists and either a forced sync was
 * requested or the account status is 4. Certificate errors 28/29 and invalid-URL or host-not-found
 * errors change the account state. A 401 sends wrong-password callbacks, and other failures log
 * the account out. Without those conditions, the base failure handling runs.
 */
package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.eassync.EasEventHandler;
import com.pelvitec.Z7.service.eassync.SyncRequestContext;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.eas.EasException;
import com.pelvitec.policy.PolicyHolder;

import java.util.logging.Level;

public abstract class ProvisioningTask extends EasTask {
	
	/**
	 * May be null; applyAccountSettings and handleFailure both check before using it.
	 */
	private SyncRequestContext account;
	
	public ProvisioningTask(TaskType type, final EasEventHandler eventHandler, final SyncRequestContext account) {
		super(type, eventHandler);
		setAccount(account);
		this.setFlags(3);
	}

	public SyncRequestContext getRequestContext() {
		return account;
	}

	/**
	 * The policy this task carries (property 10009) when it updates stored policies, else null.
	 */
	public Object getPolicyKey() {
		// Property 10009 is shared: tasks store either a PolicyHolder or an Address error in it,
		// hence the instanceof filter.
		Object policy = getProperty(10009);
		return policy instanceof PolicyHolder ? policy : null;
	}

	public void setAccount(SyncRequestContext account) {
		this.account = account;
	}

	protected void applyAccountSettings() {
		// Does nothing without a context; a forced sync also marks the account as logging in.
		if (account != null) {
			this.getContext().applyLoginParams(this.account);
			if (account.isForceSync()) {
				// as here we are about to login to user's Exchange account
				this.getContext().setLoginState(true);
			}
		}
	}

	@Override
	protected void handleFailure() {
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Z7EasProvisioningTask", "handleSDTaskFailed()");
		}
		// Only this branch touches the account's fate; status 4 is also the status set for a wrong
		// password below.
		if (account != null && (account.isForceSync() || this.getContext().accountStatus == 4)) {
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "Z7EasProvisioningTask", //$NON-NLS-1$
                        "The account is not provisioned or requires relogin"); //$NON-NLS-1$
            }
			
			// The task's error is moved into a local and cleared on the task.
			EasException error = this.lastError;
			this.lastError = null;
			
			// This local lastError is an Address taken from property 10009 and shadows the
			// EasException field of the same name.
			Object lastErrorProperty = this.getProperty(10009);
			Address lastError = lastErrorProperty instanceof Address ? (Address)lastErrorProperty : null;
			// Starts true; the certificate case and the URL case set it false.
			boolean shouldRemoveAccount = true;
			if (account.getAccount() != null) {
				// EasException codes 28 and 29 are checked before the Address codes, so they take
				// priority when both are present.
				if (error != null && (error.getErrorCode() == 28 
				        || error.getErrorCode() == 29)) {
					// certificate is not trusted
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, "Z7EasProvisioningTask", "Certificate not trusted"); //$NON-NLS-1$
                    }
					account.getAccount().onStateChanged(6, false);
					shouldRemoveAccount = false;
				} else if (lastError != null 
						&& (lastError.getCode().equals(ErrorCodes.URL_INVALID) 
								|| lastError.getCode().equals(ErrorCodes.HOST_NOT_FOUND) )) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.log(Level.WARNING,
							"Z7EasProvisioningTask",
							"most probably URL is incorrect");
					}
					account.getAccount().onStateChanged(4, false);
					shouldRemoveAccount = false;
				}
			}
			// Runs in every case of this branch, before the account is logged out, removed or
			// marked.
			this.getContext().refreshSyncState();
			if (shouldRemoveAccount) {
				if (error != null && (error.getErrorCode() == 401)) {
					// if the error is connected to wrong username or password, sending a set of callbacks to refresh all account creentials
					if (Z7Logger.isLoggable(Level.FINE)) {
						Z7Logger.log(Level.FINE, "Z7EasProvisioningTask",
								"The password is incorrect. sending a set of callbacks to GUI");
					}
					// The WRONG_PASSWORD address replaces any Address read from property 10009.
					lastError = createError(ErrorCodes.WRONG_PASSWORD, null);
					// the report first: it closes the progress screen before the sign-in page opens the dialog
					CallbackDispatcher.getInstance().sendError(lastError);
					CallbackDispatcher.postCallbackWithArgs(CallbackType2.Z7_CALLBACK_PROVISIONING_FAILED, lastError.getCode().hashCode(), 0, CallbackDispatcher.buildErrorText(lastError, this.getContext().isp));
					// After status is set to 4, a later failure on this account skips the logout
					// and removal branches below.
					this.getContext().setAccountStatus((byte) 4);
				} else if (this.getContext().accountStatus != 4) {
					if (Z7Logger.isLoggable(Level.FINE)) {
						Z7Logger.log(Level.FINE, "Z7EasProvisioningTask",
								"The provisioning failed due to an unknown reason. Removing account");
					}
					this.getContext().handleProvisioningFailure(lastError);
					// Reached for failures other than 401 when status is not yet 4: the failure is
					// recorded on the account, then a logout is scheduled.
					this.getScheduler().submitLogout(this.getContext());
				}
			} else if (this.getContext().accountStatus != 4) {
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(
									Level.FINE,
									"Z7EasProvisioningTask",
									"Account is not provisioned. error notification has already been sent to GUI through ResponseListener. Removing account");
				}
				// Reached after the certificate or URL case has updated the account state; the
				// account is still removed here unless its status is 4.
				this.getScheduler().removeAccount(this.getContext());
			}
		} else {
            if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7EasProvisioningTask",
						"account requires relogin. Do not need any provisioning activities");
            }
            // Taken when there is no context, or no forced sync and the status is not 4.
            super.handleFailure();
		}
	}
	
	@Override
	protected void restartSync(){
	    // Restarts sync for the same request context this task was created with.
	    getAccount2().startSync(getRequestContext());
	}



}
