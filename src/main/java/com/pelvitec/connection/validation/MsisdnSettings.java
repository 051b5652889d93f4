/*
 * Wraps a SettingResolver around fixed Setting keys. The keys cover the validation configuration
 * and the state that the validation flow persists: the stored MSISDN, the success and request
 * timestamps, and two reference identity values. Each getter passes its own fallback to resolve,
 * and callers depend on these values: -1 for missing timestamps, 0 periodic hours, false for flags
 * and an empty string for most text. Getters cast the resolved Object to the expected type.
 */
package com.pelvitec.connection.validation;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.common.preference.BooleanSetting;
import com.pelvitec.Z7.common.preference.IntSetting;
import com.pelvitec.Z7.common.preference.LongSetting;
import com.pelvitec.Z7.common.preference.Setting;
import com.pelvitec.Z7.common.preference.SettingResolver;
import com.pelvitec.Z7.common.preference.StringSetting;

/**
 * Taking care of the validation settings and related state.
 */
public class MsisdnSettings {
	
	/**
	 * Each key pairs a stored name with a default resource id; the MSISDN, timestamp and identity
	 * keys use 0 as their resource.
	 */
	private static final Setting msisdnKey = new StringSetting("msisdn", 0);
	private static final Setting validatedAtTimestampKey = new LongSetting("msisdn_validated_at_timestamp", 0);
	private static final Setting validationSentAtTimestampKey = new LongSetting("msisdn_validation_sent_at_timestamp", 0);
	private static final Setting validationWaitTimeMinutesKey = new LongSetting("validation_wait_time_minutes", R.integer.general_msisdn_validation_wait_time_minutes);
	private static final Setting validationPeriodicHoursKey = new IntSetting("validation_periodic_hours", R.integer.general_msisdn_validation_periodic_hours);
	private static final Setting validationProtocolKey = new StringSetting("validation_protocol", R.string.general_msisdn_validation_protocol);
	private static final Setting validationUrlKey = new StringSetting("validation_url", R.string.general_msisdn_validation_url);
	private static final Setting revalidationAtStartupKey = new BooleanSetting("revalidation_at_startup", R.integer.general_msisdn_validation_at_startup);
	private static final Setting revalidationSimKey = new BooleanSetting("revalidation_sim", R.integer.general_msisdn_revalidation_sim);
	private static final Setting validationBlocksUsageKey = new BooleanSetting("validation_blocks_usage", R.integer.general_msisdn_validation_blocks_usage);
	private static final Setting imsiKey = new StringSetting("imsi", 0);
	private static final Setting imsiPreviousValidationAttemptKey = new StringSetting("imsi_previous_validation_attempt", 0);
	private static final Setting validationPhoneNumberKey = new StringSetting("validation_phonenumber", R.string.general_validation_phonenumber);
	private static final Setting validationKeywordKey = new StringSetting(null, R.string.general_validation_keyword);
	private static final Setting useProxyKey = new BooleanSetting(null, R.integer.settings_connection_use_proxy);
	private static final Setting proxyPortKey = new IntSetting(null, R.integer.settings_connection_proxy_port);
	private static final Setting proxyServerKey = new StringSetting(null, R.string.settings_connection_proxy_server);
	
	private SettingResolver resolver;
	
	public MsisdnSettings(SettingResolver resolver) {
		this.resolver = resolver;
	}
	
	boolean setMsisdn(String msisdn) {
		// Compares with the stored value and writes only when they differ; the result tells
		// ConnectionValidationState whether to submit a profile update. msisdn must be non-null
		// because equals is called on it, and onValidationCompleted passes only non-null values.
		boolean changed = !msisdn.equals(resolver.resolve(msisdnKey, null));
		if (changed) {
			resolver.store(msisdnKey, msisdn);
		}
		
		return changed;
	}
	
	public String getMsisdn() {
		return (String)resolver.resolve(msisdnKey, "");
	}
	
	public long getValidationWaitMillis() {
		// -1 marks a missing value and is returned unchanged; otherwise minutes become
		// milliseconds, so 5 gives 300,000.
		long waitMillis = (Long)resolver.resolve(validationWaitTimeMinutesKey, -1L);
		if (waitMillis != -1) {
			waitMillis *= 60000;
		}
		
		return waitMillis;
	}
	
	public boolean setValidationWaitMinutes(long minutes) {
		return resolver.store(validationWaitTimeMinutesKey, minutes);
	}
	
	boolean isRevalidationAtStartup() {
		return (Boolean)resolver.resolve(revalidationAtStartupKey, false);
	}
	
	public boolean setRevalidationAtStartup(boolean set) {
		return resolver.store(revalidationAtStartupKey, set);
	}
	
	boolean isRevalidationSim() {
		return (Boolean)resolver.resolve(revalidationSimKey, false);
	}
	
	public boolean setRevalidationSim(boolean set) {
		return resolver.store(revalidationSimKey, set);
	}
	
	public boolean isValidationBlocksUsage() {
		return (Boolean)resolver.resolve(validationBlocksUsageKey, false);
	}
	
	public boolean setValidationBlocksUsage(boolean set) {
		return resolver.store(validationBlocksUsageKey, set);
	}
	
	public String getKeyword() {
		return (String)resolver.resolve(validationKeywordKey, "");
	}
	
	String getValidationProtocol() {
		// A missing protocol is stored back as an empty string, so later reads are consistent and
		// hasValidationProtocol reports false.
		String validationProtocol = (String)resolver.resolve(validationProtocolKey, null);
		if (validationProtocol == null) {
			validationProtocol = "";
			resolver.store(validationProtocolKey, validationProtocol);
		}
		
		return validationProtocol;
	}
	
	public boolean setValidationProtocol(String protocol) {
		return resolver.store(validationProtocolKey, protocol);
	}
	
	String getValidationUrl() {
		// Uses the same write-back as the protocol, so a missing URL reads as an empty string.
		String validationUrl = (String)resolver.resolve(validationUrlKey, null);
		if (validationUrl == null) {
			validationUrl = "";
			resolver.store(validationUrlKey, validationUrl);
		}
		
		return validationUrl;
	}
	
	public boolean setValidationUrl(String url) {
		return resolver.store(validationUrlKey, url);
	}
	
	long getValidatedAtTimestamp() {
		// Returns -1 when never set; hasLastValidation requires a value above 0.
		return (Long)resolver.resolve(validatedAtTimestampKey, -1L);
	}
	
	void touchValidatedAt() {
		resolver.store(validatedAtTimestampKey, System.currentTimeMillis());
	}
	
	long getValidationSentAtTimestamp() {
		// Also -1 when never set; in non-blocking mode this is the one read as the last validation
		// time.
		return (Long)resolver.resolve(validationSentAtTimestampKey, -1L);
	}
	
	void touchValidationSentAt() {
		resolver.store(validationSentAtTimestampKey, System.currentTimeMillis());
	}
	
	String getImsi() {
		return (String)resolver.resolve(imsiKey, "");
	}
	
	boolean setImsi(String imsi) {
		return resolver.store(imsiKey, imsi);
	}
	
	String getImsiPreviousValidationAttempt() {
		return (String)resolver.resolve(imsiPreviousValidationAttemptKey, "");
	}
	
	boolean setImsiPreviousValidationAttempt(String imsi) {
		return resolver.store(imsiPreviousValidationAttemptKey, imsi);
	}
	
	int getValidationPeriodicHours() {
		// Returns 0 when unset, and getPeriodicMillis turns 0 into a disabled periodic check.
		int hours = (Integer)resolver.resolve(validationPeriodicHoursKey, 0);
		return hours;
	}

	public boolean setValidationPeriodicHours(int hours) {
		return resolver.store(validationPeriodicHoursKey, hours);
	}
	
	String getValidationPhoneNumber() {
		// Unlike most text getters, this falls back to null, and the value goes straight to the
		// SMS sender.
		return (String)resolver.resolve(validationPhoneNumberKey, null);
	}
	
	public boolean setValidationPhoneNumber(String phoneNumber) {
		return resolver.store(validationPhoneNumberKey, phoneNumber);
	}
	
	boolean isUseProxy() {
		return (Boolean)resolver.resolve(useProxyKey, false);
	}
	
	Integer getProxyPort() {
		// Returns the boxed port with null as its fallback; the HTTP strategy reads it only when
		// isUseProxy is true.
		return (Integer)resolver.resolve(proxyPortKey, null);
	}
	
	String getProxyServer() {
		return (String)resolver.resolve(proxyServerKey, null);
	}
}
