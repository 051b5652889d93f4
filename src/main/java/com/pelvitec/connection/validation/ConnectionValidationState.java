/*
 * Decides whether MSISDN validation must run, starts it through a validator from
 * ConnectionValidatorFactory, and reacts to the strategy and task callbacks by storing results in
 * MsisdnSettings and telling listeners whether connection setup may continue. The usual path is
 * isValidationRequired, then startValidation, then onValidationStarting, onValidationCompleted and
 * onValidationSent as the task and strategy run. In blocking mode listeners hear only the
 * completion result, and a provisioning callback is posted. In non-blocking mode listeners are
 * allowed as soon as the request is sent. The timestamps and reference identity values kept in
 * settings drive the next isValidationRequired decision.
 */
package com.pelvitec.connection.validation;

import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.settings.PreferenceKeys;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.collection.ResultCode;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Holds validation related state for the connection manager and notifies any {@link ValidationListener} upon completion
 * of the validation process. When validation is completed it stores any received Msisdn.
 */
public class ConnectionValidationState {
	private final TaskScheduler serviceHost;
	private final ConnectionValidatorFactory validatorFactory;
	private final PreferenceKeys deviceIdentity;
	private final MsisdnSettings settings;
	
	/**
	 * notifyListeners iterates over an array copy of this list, so a listener added during a
	 * callback is not called in that round.
	 */
	private List listeners = new ArrayList();
	
	/**
	 * isStartupValidationDue treats any validation older than this instant as not yet done, so
	 * with startup revalidation on, each new instance asks for validation once.
	 */
	private long createdAt = System.currentTimeMillis();
	
	public ConnectionValidationState(ClientCore clientCore, MsisdnSettings settings, TaskScheduler serviceHost) {
		this.serviceHost = serviceHost;
		// The factory gets this object back so strategies can report to it, and it gets the
		// scheduler's handler so the validation task runs on that thread.
		validatorFactory = new ConnectionValidatorFactory(clientCore, this, serviceHost.getHandler(), settings);
		deviceIdentity = clientCore.getClientConfig();
		this.settings = settings;
	}
	
	public void addListener(ValidationListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * A fresh validator is built on every call. The factory yields null when hasValidationProtocol
	 * is false, so this expects a configured protocol.
	 */
	public void startValidation() {
		MsisdnConnectionValidator validator = validatorFactory.createValidator();
		validator.start();
	}
	
	public void onValidationStarting() {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "ConnectionValidationState", "validationStarting");
		}
	}
	
	public void onValidationSent() {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO,  "ConnectionValidationState", "validationSent");
		}
		
		// Records when the request went out and the current identity value; in non-blocking mode
		// getLastValidationTime and getValidationReferenceImsi read these.
		markValidationSent();

		// Blocking mode stays silent here; its listeners are told in onValidationCompleted
		// instead.
		if (!isBlocking()) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "ConnectionValidationState", "Non-blocking validation sent, allow connection setup to continue");
			}
			notifyListeners(true);
		}
	}
	
	public void onValidationCompleted(String msisdn) {
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "ConnectionValidationState", "validationCompleted: " + msisdn);
		}

		// A null MSISDN means failure; the HTTP strategy passes null for error codes and for empty
		// results.
		boolean valid = msisdn != null;
		if (valid) {
			applyMsisdn(msisdn);
		}

		// In non-blocking mode nothing more happens here, because listeners were already allowed
		// in onValidationSent and no callback is posted. In blocking mode allow equals valid, so a
		// null MSISDN blocks the connection and posts FAILURE.
		boolean allow = shouldAllowConnection(valid);
		if (isBlocking()) {
			notifyListeners(allow);
			int resultCode = allow ? ResultCode.SUCCESS.getValue() : ResultCode.FAILURE.getValue();
			sendCallback(CallbackType2.Z7_CALLBACK_PROVISIONING_VALIDATION_COMPLETED, resultCode);
		}
	}

	private boolean shouldAllowConnection(boolean valid) {
		return !isBlocking() ? true : valid;
	}

	private void notifyListeners(boolean allow) {
		ValidationListener[] x = (ValidationListener[])listeners.toArray(new ValidationListener[0]);
		for (ValidationListener listener: x) {
			if (allow) {
				listener.onConnectionAllowed();
			} else {
				listener.onConnectionBlocked();
			}
		}
	}

	private void sendCallback(CallbackType2 type, int resultCode) {
		Z7ServiceCallback callback = new Z7ServiceCallback(type);
		callback.setResultCode(resultCode);
		CallbackDispatcher.postServiceCallback(callback);
	}
	
	private void markValidationSent() {
		settings.touchValidationSentAt();
		settings.setImsiPreviousValidationAttempt(deviceIdentity.getPrefValue());
	}

	/**
	 * Stores the MSISDN, stamps the success time and saves the current identity value as the
	 * reference for SIM-change checks. A profile update is submitted only when the stored MSISDN
	 * actually changed.
	 */
	private void applyMsisdn(String msisdn) {
		boolean changed = settings.setMsisdn(msisdn);
		settings.touchValidatedAt();
		settings.setImsi(deviceIdentity.getPrefValue());

		if (changed) {
			serviceHost.submitDefaultProfileUpdate((Account2) null);
		}
	}
	
	/**
	 * Checks the triggers in a fixed order and stops at the first match. Without a protocol
	 * nothing else is consulted, and a missing validation record takes precedence over the
	 * startup, SIM and periodic rules.
	 */
	public boolean isValidationRequired() {
		boolean validationRequired;
		
		if (!hasValidationProtocol()) {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ConnectionValidationState", "msisdn validation disabled");
			}
			validationRequired = false;
		}
		else if (isInitialValidationNeeded()) {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ConnectionValidationState", "initial validation required");
			}
			validationRequired = true;
		}
		else if (isStartupValidationDue()) {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ConnectionValidationState", "startup triggers validation");
			}
			validationRequired = true;
		}
		else if (isSimChangeValidationDue()) {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ConnectionValidationState", "sim change triggers validation");
			}
			validationRequired = true;
		}
		else if (isPeriodicRevalidationDue()) {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ConnectionValidationState", "periodic revalidation triggers validation");
			}
			validationRequired = true;
		}
		else {
			if (Z7Logger.isLoggable(Level.INFO)) {
				Z7Logger.log(Level.INFO, "ConnectionValidationState", "validation not required");
			}
			validationRequired = false;
		}
		
		return validationRequired;
	}

	public boolean hasValidationProtocol() {
		String protocol = settings.getValidationProtocol();
		// An empty protocol string, which MsisdnSettings stores in place of a missing one, counts
		// as disabled.
		return protocol != null && protocol.length() > 0;
	}

	private boolean isInitialValidationNeeded() {
		return !hasLastValidation();
	}

	private boolean isStartupValidationDue() {
		// Due only when startup revalidation is on and the last validation, sent or completed as
		// chosen by getLastValidationTime, is older than this instance's createdAt.
		return !settings.isRevalidationAtStartup() ? false : getLastValidationTime() < createdAt;
	}
	
	private boolean isSimChangeValidationDue() {
		boolean validationRequired;
		
		if (!settings.isRevalidationSim()) {
			validationRequired = false;
		} else {
			String imsiCurrent = getValidationReferenceImsi();
			
			// Without a reference value, for example before any recorded attempt, a SIM change
			// cannot be detected, so no validation is triggered.
			if (imsiCurrent == null || imsiCurrent.length() <= 0) {
				validationRequired = false;
			} else {
				String imsiLast = deviceIdentity.getPrefValue();
				validationRequired = !(imsiCurrent.equals(imsiLast));
			}
		}
		
		return validationRequired;
	}

	/**
	 * If periodic validation has been configured, validation is needed when
	 * the last validation happened longer ago than the configured interval.
	 */
	private boolean isPeriodicRevalidationDue() {
		boolean validationRequired;
		
		long interval = getPeriodicMillis();
		if (interval <= 0) {
			validationRequired = false;
		}
		else {
			long lastValidation = getLastValidationTime();
			long now = System.currentTimeMillis();
			// For example, 24 periodic hours give an interval of 86,400,000 ms, so a validation 25
			// hours ago is due.
			validationRequired = (now - lastValidation) > interval;
		}
		
		return validationRequired;
	}

	private boolean hasLastValidation() {
		// Unset timestamps resolve to -1, so a device that was never validated reports false here
		// and isValidationRequired asks for initial validation.
		return getLastValidationTime() > 0;
	}

	private long getLastValidationTime() {
		long lastValidationTime;

		if (settings.isValidationBlocksUsage()) {
			// if we have blocking validation we know that the msisdn has been
			// successfully validated if validation was executed
			lastValidationTime = settings.getValidatedAtTimestamp();
		}
		else {
			// we might have valid msisdn or not, but we know that validation
			// was requested
			lastValidationTime = settings.getValidationSentAtTimestamp();
		}

		return lastValidationTime;
	}
	
	private String getValidationReferenceImsi() {
		String imsi;

		// Matches getLastValidationTime: blocking mode compares against the value saved on
		// success, and non-blocking mode against the one saved when the request was sent.
		if (isBlocking()) {
			imsi = settings.getImsi();
		}
		else {
			imsi = settings.getImsiPreviousValidationAttempt();
		}

		return imsi;
	}
	
	public boolean isBlocking() {
		return settings.isValidationBlocksUsage();
	}

	public long getWaitMillis() {
		return settings.getValidationWaitMillis();
	}

	public long getPeriodicMillis() {
		int interval = settings.getValidationPeriodicHours();
		// The 60L makes the product a long, so large hour values do not overflow int. Zero or
		// negative hours give a non-positive interval, which disables periodic checks.
		return interval * 60L * 60 * 1000;
	}

	public boolean isPeriodicValidationEnabled() {
		return hasValidationProtocol() && getPeriodicMillis() > 0;
	}
}
