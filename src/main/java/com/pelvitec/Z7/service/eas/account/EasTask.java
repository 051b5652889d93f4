/*
 * Runs one account operation as a scheduler task by handing a service task to the account's EAS
 * session and turning the outcome into a follow-up action. A subclass's execute calls dispatch,
 * which makes this object the service task's listener and submits it to the session. The session
 * answers through onResult(Object), which stores the result under property 10009 and finishes with
 * SUCCESS. It can also answer through onError, which records lastError, lets resolveError turn it
 * into an Address or null, and finishes with ERROR or SUCCESS. The result code then comes back
 * through onResult(Task, ResultCode), the listener set in the constructor, which runs the
 * subclass's handleResult or the shared handleFailure.
 */
package com.pelvitec.Z7.service.eas.account;

import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.eassync.EasAccount;
import com.pelvitec.Z7.service.eassync.EasEventHandler;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.e.task.ServiceTask;
import com.pelvitec.e.task.TaskListener;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasSession;
import com.pelvitec.eas.EasSessionManager;
import com.pelvitec.eas.http.EasConnectorException;
import com.pelvitec.eas.log.Logger2;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Level;

public abstract class EasTask extends Task implements
		com.pelvitec.contacts.TaskListener, TaskListener {
	/**
	 * Written by onError before the task is finished, then read and cleared once by handleFailure,
	 * so each stored error is reported at most once.
	 */
	protected EasException lastError;

	private ServiceTask callback;

	private EasEventHandler account2;

	/**
	 * Set only by resolveError for error codes 403 and 449 and never cleared in this class; once
	 * set, every later SUCCESS in onResult skips handleResult.
	 */
	private boolean accessDenied = false;

	public EasTask(TaskType type, EasEventHandler account) {
		super(type, account.getContext());
		setAccount(account);
		// The cast selects the setListener overload for the contacts TaskListener, since this
		// class implements two interfaces with that name.
		setListener((com.pelvitec.contacts.TaskListener) this);
	}

	public EasEventHandler getAccount2() {
		return account2;
	}

	public void setAccount(EasEventHandler account2) {
		this.account2 = account2;
	}

	public ServiceTask getCallback() {
		return callback;
	}

	public void setCallback(ServiceTask callback) {
		// The listener is registered before the field is stored, so a null callback throws before
		// anything changes; after this the service task reports to onResult(Object) and onError.
		callback.setListener(this);
		this.callback = callback;
	}

	@Override
	public void onResult(Task task, ResultCode result) {
		if (ResultCode.SUCCESS.equals(result)) {
			getAccount2().getContext().cancelReconnect();
			if (!accessDenied) {
				handleResult();
			}
		} else if (ResultCode.CANCELLED.equals(result)) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "Z7EasTask",
						task.getTaskId() + " has been canceled. Task type is "
								+ task.getType());
			}
			if (getCallback() != null) {
				getCallback().cancel();
			}
		} else {
			handleFailure();
		}
	}

	@Override
	public void cancel() {
		if (getCallback() != null) {
			getCallback().cancel();
		}
		super.cancel();
	}

	/**
	 * Called when task is completed successfully
	 */
	protected abstract void handleResult();

	/**
	 * Failure handling. Some errors are predefined here.
	 * 
	 */
	protected void handleFailure() {
		// Do default handling for exceptions:
		// 1. Connection exceptions results to connection retry.
		// 2. Errors 401 causes to Re-login
		// 3. All other errors are passed to UI as an error.
		EasException exception = lastError;
		// Clearing here means a second call without a new onError sees a null exception and falls
		// to the GENERIC branch, whose message becomes "No exception".
		setLastError(null);

		if (exception instanceof EasConnectorException) {
			EasConnectorException conException = (EasConnectorException) exception;
			// checking for certificate error to start reconfig if needed
			if (conException.getErrorCode() == 28
					|| conException.getErrorCode() == 29) {
				getAccount().setAccountStatus((byte) 6);
				CallbackDispatcher.postCallbackWithArg(
						CallbackType2.Z7_CALLBACK_IGNORE_CERT_REQUIRED,
						getAccount().accountId);
			} else {
				// A socket timeout, unknown host or socket exception as cause schedules a
				// reconnect instead of an error report; so does any other cause whose message
				// contains "roken pipe", which matches both "Broken pipe" and "broken pipe".
				Throwable cause = exception.getCause();
				boolean reconnect = false;

				if (cause != null) {
					if (cause instanceof SocketTimeoutException
							|| cause instanceof UnknownHostException
							|| cause instanceof SocketException) {
						if (Z7Logger.isLoggable(Level.WARNING)) {
							Z7Logger
									.log(
											Level.WARNING,
											"Z7EasTask",
											"exception due to disconnect. retry connection needed");
						}
						getContext().scheduleReconnect();
						reconnect = true;
					} else {
						String msg = cause.getMessage();
						if (msg != null) {
							// lets see if the connection broke off
							int index = msg.indexOf("roken pipe");
							if (index >= 0) {
								if (Z7Logger.isLoggable(Level.WARNING)) {
									Z7Logger
											.log(
													Level.WARNING,
													"Z7EasTask",
													"exception due to disconnect. retry connection needed");
								}
								getContext().scheduleReconnect();
								reconnect = true;
							}
						}
					}
				}
				// Without a recognised disconnect, including when there is no cause at all, the
				// error goes to the UI as a CONNECTION error through onFailure.
				if (!reconnect) {
					CallbackDispatcher.getInstance().sendError(
							onFailure(exception));
				}
			}

		} else if (exception != null
				&& exception.getErrorCode() == 30) {
			// policies were not accepted
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "Z7EasTask",
						"Policies not accepted while executing task "
								+ getClass().getName());
			}
			getContext().resetPolicyState();

			// Property 10009 holds the Address that onError stored from resolveError; property
			// 21934, when set, adds a subject to that error.
			Address error = (Address) getProperty(10009);
			String errMessage = (String) getProperty(21934);
			if (errMessage != null) {
				CallbackDispatcher.getInstance().sendErrorWithSubject(error,
						errMessage);
			} else {
				CallbackDispatcher.getInstance().sendError(error);
			}
		} else if (exception != null
				&& exception.getErrorCode() == 401) {
			getContext().setAccountStatus((byte) 4);
			CallbackDispatcher.postCallbackWithArgs(
					CallbackType2.Z7_CALLBACK_RELOGIN_REQUIRED,
					getContext().getAccountId(), 0, getContext().username);
		} else { // need to error out
			CallbackDispatcher.getInstance().sendError(
					createError(ErrorCodes.GENERIC, exception));
		}
	}

	@Override
	public void onComplete() {
		if (Z7Logger.isLoggable(Level.FINE)) {
			Z7Logger.log(Level.FINE, "Z7EasTask",
					"task canceled: " + getType());
		}
	}

	@Override
	public void onResult(Object result) {
		// Property 10009 is the slot each handleResult reads, and it is written before finishTask
		// so the value is there when the result code is handled.
		setProperty(10009, result);
		if (Z7Logger.isLoggable(Level.FINEST)) {
			Z7Logger.log(Level.FINEST, "Z7EasTask",
					"task finished: " + getType());
		}
		getScheduler().finishTask(this, ResultCode.SUCCESS);
	}

	@Override
	public void onError(EasException exception) {
		if (Z7Logger.isLoggable(Level.WARNING)) {
			Z7Logger.logThrown(Level.WARNING, "Z7EasTask",
					"task failed: " + getType(), exception);
		}
		// lastError must be set before finishTask, because handleFailure reads it when the ERROR
		// code comes back.
		setLastError(exception);
		Address result = resolveError(exception);
		setProperty(10009, result);
		// A null from resolveError means the error was absorbed, so the task finishes as SUCCESS
		// and handleResult runs with property 10009 null.
		ResultCode cancelled = result == null ? ResultCode.SUCCESS
				: ResultCode.ERROR;
		getScheduler().finishTask(this, cancelled);
	}

	public void setLastError(EasException exception) {
		this.lastError = exception;
	}

	/**
	 * Resolves network exception to UI error
	 * 
	 * @param exception
	 *            the failure
	 * 
	 * @return resolved error or null
	 */
	protected Address resolveError(EasException exception) {
		// Check for common errors and ignore them
		try {
			// handleKnownError has three outcomes: true means handled with no error, a thrown
			// Address is returned as the error, and false continues to the checks below.
			if (handleKnownError(exception)) {
				return null;
			}
		} catch (Address e) {
			return e;
		}

		// access denied or provisioning required
		if (exception.getErrorCode() == 403
				|| exception.getErrorCode() == 449) {
			// Marking access denied suppresses handleResult for the SUCCESS that follows; sync
			// restarts only when no policy is pending, and either way null is returned so no error
			// is shown.
			accessDenied = true;
			if (getContext().isPolicyPending()) {
				;
			} else {
				restartSync();
			}
		} else {
			return onFailure(exception);
		}
		return null;
	}

	protected void restartSync() {
		getAccount2().startSync(null);
	}

	/**
	 * Resolves other EAS errors
	 * 
	 * @param e
	 *            the failure
	 * 
	 * @return Error
	 */
	private Address onFailure(EasException e) {
		if (e instanceof EasConnectorException) {
			return createError(ErrorCodes.CONNECTION, e);
		} else {
			return createError(ErrorCodes.GENERIC, e);
		}
	}

	public EasAccount getContext() {
		return getAccount2().getContext();
	}

	public TaskScheduler getScheduler() {
		return getContext().getTaskScheduler();
	}

	/**
	 * Submits the task to the scheduler
	 */
	public void enqueue() {
		getScheduler().submit(this);
	}

	/**
	 * Returns the EAS session of the account
	 * 
	 * @return
	 */
	protected EasSession getConnection() {
		// The session is looked up by account id on every call, so getSettings and dispatch use
		// the session current at that moment.
		return EasSessionManager.getInstance().getSession(
				getAccount().getAccountId());
	}

	/**
	 * Returns the logger of the session
	 * 
	 * @return
	 */
	protected Logger2 getSettings() {
		return getConnection().getLogger();
	}

	/**
	 * Submit the service task into EAS engine
	 * 
	 * @param task
	 */
	protected void dispatch(ServiceTask task) {
		// The callback is stored before submission so cancel() can reach the request and its
		// results are routed back to this task.
		setCallback(task);
		getConnection().submit(task);
	}

	/**
	 * Execute the task
	 */
	public abstract void execute();

	/**
	 * Handles known EAS errors if possible
	 * 
	 * @param exception
	 *            the failure
	 * @return true if handled
	 */
	protected abstract boolean handleKnownError(EasException exception)
			throws Address;

	/**
	 * Create error of appropriate type
	 * 
	 * @param errorType
	 * @return
	 */
	protected Address createError(ErrorCodes errorType, EasException exception) {
		return new Address(errorType, ResultCode.ERROR,
				exception == null ? "No exception" : exception.getMessage(),
				exception);
	}

	protected boolean isAccessDenied() {
		return accessDenied;
	}
}
