/*
 * Per-account email settings screen that loads its items from an XML resource and shows values
 * taken from the account's stored preferences and from the remoteSettings map. bindPreferences
 * looks up the items, fills in their values, locks items whose parent option is off, and attaches
 * click, change and validation listeners. onSharedPreferenceChanged then keeps those dependencies
 * in force as the user edits, and updateSummaries rewrites the summary lines from the current
 * values. onBeforeLoadPrefs must set timeFormat before any time summary is formatted, and the
 * handler8 callback registered in onCreate is removed in onDestroy.
 */
package com.pelvitec.Z7.app.preferences;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TimePickerPreference;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.app.FolderList;
import com.pelvitec.Z7.app.ServiceClient;
import com.pelvitec.Z7.client.account.AccountManager2;
import com.pelvitec.Z7.client.account.AccountRecord;
import com.pelvitec.Z7.client.account.ClientAccount;
import com.pelvitec.Z7.service.settings.PreferenceKeys;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.CommonUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;

public class EmailAccountPreferencesActivity extends PreferenceBaseActivity 
implements Preference.OnPreferenceClickListener {

	@Override
	protected void addPreferences() {

		// Load the email account preferences from an XML resource
		addPreferencesFromResource(R.xml.account_preferences);
	}

	/**
	 * Set by onBeforeLoadPrefs from the device's 24-hour setting; formatTime reads it, so it must
	 * be set before updateSummaries formats the push times.
	 */
	DateFormat timeFormat;
	@Override
	protected void onBeforeLoadPrefs() {
		// 18:30 shows as "18:30" under the 24-hour pattern and as "06:30 PM" under the 12-hour
		// one.
		if (android.text.format.DateFormat.is24HourFormat(getApplicationContext())) {
            timeFormat = new SimpleDateFormat("HH:mm");
        } else {
            timeFormat = new SimpleDateFormat("hh:mm a");
        }
	}

	/**
	 * These fields stay null until bindPreferences assigns them, which is why updateSummaries
	 * checks each one for null.
	 */
	ListPreference pastMessagesPref;
	ListPreference truncateSizePref;
	ListPreference pausePref;

	TimePickerPreference pushStopPref;
	TimePickerPreference pushStartPref;

	EditTextPreference userSigPref;
	EditTextPreference replyToPref;
	EditTextPreference nicknamePref;
	EditTextPreference senderNamePref;

	CheckBoxPreference useSigRepOrFwdPref;
	CheckBoxPreference useSigNewEmailsPref;
	CheckBoxPreference quietNightsPref;
	CheckBoxPreference quietWeekendsPref;
	CheckBoxPreference quietLowPowerPref;
	CheckBoxPreference quietRoamingPref;

	PreferenceScreen screen;

	@Override
	protected void bindPreferences() {     

		// Cached in a field because removeIfUnsupported removes items from this screen.
		screen = getPreferenceScreen();

		pushStopPref = (TimePickerPreference) screen.findPreference("long_quiet_time_weekdays_push_stop");
		pushStartPref = (TimePickerPreference) screen.findPreference("long_quiet_time_weekdays_push_start");

		// Must run before setupReplyToAndSenderName, which uses replyToPref and senderNamePref
		// assigned inside applyForcedLocks.
		applyForcedLocks(screen);
		setupReplyToAndSenderName();
	}

	/**
	 * Looks up nearly every item on the screen and gives each its starting value and its lock
	 * state, then attaches the listeners.
	 */
	private void applyForcedLocks(PreferenceScreen screen) {

		userSigPref = (EditTextPreference) screen.findPreference("edittext_preference_user_sig");
		// The signature box is fixed at four lines of height.
		userSigPref.getEditText().setLines(4);
		userSigPref.getEditText().setMaxLines(4);
		userSigPref.setOnPreferenceClickListener(this);

		replyToPref = (EditTextPreference) screen.findPreference("edittext_preference_reply_to");
		replyToPref.getEditText().setMaxLines(4);
		replyToPref.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		replyToPref.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		replyToPref.setOnPreferenceClickListener(this);
		
		// Reply-to and sender name come from the per-account Prefs for accountId, with an empty
		// string when unset.
		Prefs mPrefs = UnsharedCommon.getPrefsByIndex(accountId);
		String addrRepky = mPrefs.getString("edittext_preference_reply_to", "");
		replyToPref.setText(addrRepky);
		
		// Starts disabled; setupReplyToAndSenderName enables it later only when the service grants
		// the permission.
		replyToPref.setEnabled(false);

		senderNamePref =(EditTextPreference) screen.findPreference("edittext_preference_sender_name");
		String addrSenderName = mPrefs.getString("edittext_preference_sender_name", "");
		senderNamePref.setText(addrSenderName);

		pastMessagesPref = setupPastMessages(screen);
		truncateSizePref = setupTruncateSize(screen);

		// The reply/forward signature option depends on the new-email signature option: when that
		// is off, it is unchecked and locked with a DEPENDENCY lock, and onSharedPreferenceChanged
		// keeps the same rule afterwards.
		boolean useSigNewEmails = sharedPreferences.getBoolean("checkbox_use_sig_new_emails", false);
		useSigNewEmailsPref = (CheckBoxPreference) screen.findPreference("checkbox_use_sig_new_emails");
		useSigNewEmailsPref.setChecked(useSigNewEmails);

		useSigRepOrFwdPref = (CheckBoxPreference) screen.findPreference("checkbox_use_sig_rep_or_fwd");
		if (!useSigNewEmails) {
			//Disable the CheckBoxPreference of reply or forward when use signature is false
			useSigRepOrFwdPref.setChecked(false);
			lockPreference(getPreferenceScreen(), "checkbox_use_sig_rep_or_fwd", PreferenceLockType.DEPENDENCY);		
		} else {		
			useSigRepOrFwdPref.setChecked(sharedPreferences.getBoolean("checkbox_use_sig_rep_or_fwd", false));
		}

		pausePref = (ListPreference) screen.findPreference("list_pause");
		CharSequence[] from = pausePref.getEntryValues();
		// Display labels are built from the entry values, so the labels always match the values.
		pausePref.setEntries(AppUtilities.formatDayEntries(this, from, false));
		String currentPause = (String) remoteSettings.get("list_pause");
		String defPause = UnsharedCommon.getStringRes(R.integer.default_pause_connection_days); 
		// A null or empty remote value falls back to the default held in the resources.
		pausePref.setValue(CommonUtils.isNullOrEmpty(currentPause) ? defPause : currentPause);

		quietNightsPref = (CheckBoxPreference) screen.findPreference("checkbox_quiet_time_nights");

		quietWeekendsPref = (CheckBoxPreference) screen.findPreference("checkbox_quiet_time_weekends");

		quietLowPowerPref = (CheckBoxPreference) screen.findPreference("checkbox_quiet_time_low_power");

		quietRoamingPref = (CheckBoxPreference) screen.findPreference("checkbox_quiet_time_roaming");

		// Each quiet-time checkbox is overwritten only when remoteSettings holds a value for it;
		// otherwise it keeps the state it already had.
		Boolean quietNights = (Boolean) remoteSettings.get("checkbox_quiet_time_nights");
		if (quietNights != null) {
			quietNightsPref.setChecked(quietNights);
		}
		Boolean quietWeekends = (Boolean) remoteSettings.get("checkbox_quiet_time_weekends");
		if (quietWeekends != null) {
			quietWeekendsPref.setChecked(quietWeekends);
		}

		Boolean quietLowPower = (Boolean) remoteSettings.get("checkbox_quiet_time_low_power");
		if (quietLowPower != null) {
			quietLowPowerPref.setChecked(quietLowPower);
		}

		Boolean quietRoaming = (Boolean) remoteSettings.get("checkbox_quiet_time_roaming");
		if (quietRoaming != null) {
			quietRoamingPref.setChecked(quietRoaming);
		}

		// One shared listener handles both nights and weekends; the low-power and roaming
		// checkboxes get no change listener here.
		EmailAccountScreenListener listener = new EmailAccountScreenListener(this, screen);

		quietNightsPref.setOnPreferenceChangeListener(listener);
		quietWeekendsPref.setOnPreferenceChangeListener(listener);

		// Enable those days only if we weekends time is checked
		setQuietTimeEnabled(screen, quietNightsPref.isChecked());
		setWeekendDaysEnabled(screen, quietWeekendsPref.isChecked());

		// Calendar.SUNDAY through Calendar.SATURDAY covers seven days; a day with no remote value
		// is shown unchecked.
		for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; ++d) {
			String key = weekendPrefKey(d);
			CheckBoxPreference p = (CheckBoxPreference)screen.findPreference(key);

			Boolean weekend = (Boolean) remoteSettings.get(key);
			p.setChecked(weekend != null ? weekend.booleanValue() : false);
		}

		ClientAccount account_settings = app.getAccountManager().getAccount(accountId);
		AccountRecord accountRecord = AccountManager2.findRecord(accountId, this);

		PreferenceScreen pref = (PreferenceScreen) findPreference("refresh_data");
		pref.setOnPreferenceClickListener(new RefreshDataClickListener(this, accountRecord, account_settings));
		AccountSyncSettingsListener settingsListener = new AccountSyncSettingsListener(this);

		PreferenceScreen syncCalendarPrefScreen = (PreferenceScreen) findPreference("manage_cal_sync");
		// When the service reports no support for the mask, removeIfUnsupported has already taken
		// the screen out, so no listener is attached.
		if (!removeIfUnsupported(257, syncCalendarPrefScreen)) {
			syncCalendarPrefScreen.setOnPreferenceClickListener(settingsListener);
		}

		PreferenceScreen syncContactsPrefScreen = (PreferenceScreen) findPreference("manage_contact_sync");
		if (!removeIfUnsupported(258, syncContactsPrefScreen)) {
			syncContactsPrefScreen.setOnPreferenceClickListener(settingsListener);
		}

		nicknamePref = (EditTextPreference) findPreference("edittext_preference_nickname");
		
		// Runs last so the summaries reflect every value set above.
		updateSummaries();
	}

	/**
	 * Choosing yes hands the quiet flag to ConfirmDialogClickListener; choosing no just closes the
	 * dialog.
	 */
	void showRoamingWarning(boolean quiet) {
		new AlertDialog.Builder(EmailAccountPreferencesActivity.this)
		.setMessage(R.string.settings_roaming_warning)
		.setPositiveButton(R.string.button_yes,
				new ConfirmDialogClickListener(this, quiet))
				.setNegativeButton(R.string.button_no, null)
				.create().show();
	}	

	/**
	 * Asks the user to confirm; choosing yes passes the current account to
	 * DisconnectAndFinishListener.
	 */
	final void resolveAccountId(){
		ClientAccount acc = app.getAccountManager().getAccount(accountId);
		new AlertDialog.Builder(EmailAccountPreferencesActivity.this)
		.setMessage(R.string.settings_resume_required)
		.setPositiveButton(R.string.button_yes,
				new DisconnectAndFinishListener(this, acc))
				.setNegativeButton(R.string.button_no, null)
				.create().show();

	}

	final void registerServiceCallback() {
		// Registers handler8 with the app together with a RemoteAccountCallback bound to this
		// activity.
		app.addPrimaryListener(handler8, new RemoteAccountCallback(this));
	}

	/**
	 * The same handler is registered with the ServiceClient in onCreate and unregistered in
	 * onDestroy.
	 */
	public Handler handler8 = new FinishOnAccountRemovedHandler(this);

	// Removes the preference screen unless the service for the given mask is available
	private boolean removeIfUnsupported(int mask, PreferenceScreen pref) {
		try {
			// The item is kept only when all three conditions hold. Launching externally, a
			// disconnected service, a state of -1 or a RemoteException each lead to removal and a
			// return of true.
			if (!launchedExternally && app.isServiceConnected() && app.getServiceInterface().getServiceState(accountId, mask, true) != -1 ) {
				return false;
			}
		} catch (RemoteException e) {
			if (Z7Logger.isLoggable(Level.SEVERE)) {
				Z7Logger.logThrown(Level.SEVERE, "EmailAccountPreferencesActivity", "getServiceStatus ", e);
			}
		}	

		screen.removePreference(pref);
		return true;
	}

	/**
	 * Selects the stored value if it is among the entry values; otherwise it inserts that value
	 * into the list in numeric order. Accounts whose record scope is 8 first get their entry
	 * values replaced by a different array.
	 */
	private ListPreference setupPastMessages(PreferenceScreen screen) {

		ListPreference listPreference = (ListPreference) screen.findPreference("pref_truc_time");
		// A stored value that is not an integer makes the Integer.parseInt calls below throw
		// NumberFormatException if it has to be inserted.
		String current = sharedPreferences.getString("pref_truc_time", "0");
		boolean found = false;
		AccountRecord accountRecord = AccountManager2.findRecord(accountId, this);
		if (accountRecord != null) {
			if (accountRecord.getScope() == 8) {
				// Set new values for Exchange
				listPreference.setEntryValues(getResources().getStringArray(R.array.eas_entryvalues_truncate_days_values));
			}
		}

		CharSequence[] values = listPreference.getEntryValues();
		for(CharSequence value : values) {
			if (current.equals(value.toString())) {
				listPreference.setValue(current);
				found = true;
				break;
			}
		}

		if (!found) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "EmailAccountPreferencesActivity", "No matching size for " + current + ", adding new entry to list");
			}
			//insert the current value in order, before the unlimited (-1) entry
			CharSequence[] newValues = new CharSequence[values.length + 1];
			int currentValue = Integer.parseInt(current);
			int index = values.length;
			int lastValue = Integer.parseInt(values[values.length-1].toString());
			// With values {1,3,7,14} and a current value of 30, 30 is greater than 14, so it is
			// appended at index 4.
			if (currentValue > lastValue) {
				index = values.length;
			} else {
				// With values {1,3,7,14} and a current value of 5, the scan stops at 7, giving
				// index 2 and the list {1,3,5,7,14}; the scan also stops at a -1 entry, so the
				// value lands in front of it.
				for (int oldValIndex = 0; oldValIndex < values.length; oldValIndex++) {
					int iOldVal = Integer.parseInt(values[oldValIndex].toString());
					if (iOldVal > currentValue){
						index = oldValIndex;
						break;
					}
					if (iOldVal == -1) {
						index = oldValIndex;
						break;
					}
				}					
			}
			EmailAccountPreferencesActivity.insertEntry(values, newValues, current, index);
			listPreference.setEntryValues(newValues);
		}

		// Labels are regenerated from the final values, so an inserted value also gets a label.
		listPreference.setEntries(AppUtilities.formatDayEntries(this, listPreference.getEntryValues(), false));
		return listPreference;
	}

	/**
	 * Works like setupPastMessages but on the truncate-size list, and it inserts a label alongside
	 * the value so both arrays stay the same length.
	 */
	private ListPreference setupTruncateSize(PreferenceScreen screen) {

		ListPreference listPreference = (ListPreference) screen.findPreference("pref_trunc_size");
		String current = sharedPreferences.getString("pref_trunc_size", "0");
		boolean found = false;

		CharSequence[] arrValues = listPreference.getEntryValues();
		for(CharSequence charSequence : arrValues) {
			if (current.equals(charSequence.toString())) {
				listPreference.setValue(current);
				found = true;
				break;
			}
		}

		if (!found) {
			if (Z7Logger.isLoggable(Level.FINE)) {
				Z7Logger.log(Level.FINE, "EmailAccountPreferencesActivity", "No matching size for " + current + ", adding new entry to list");
			}
			//insert the current size in order, before the unlimited (-1) entry
			CharSequence[] arrEntries = listPreference.getEntries();
			//size of new list will be incremented by 1
			CharSequence[] newEntries = new CharSequence[arrEntries.length + 1];
			CharSequence[] newEntryValues = new CharSequence[arrValues.length + 1];
			// The label is the kilobytes resource string with "{0}" replaced by the raw value.
			String newEntryDisplayValue = getResources().getString(R.string.prefs_kilobytes).replace("{0}", current);
			int currentValue = Integer.parseInt(current);
			int index = arrValues.length;
			int lastValue = Integer.parseInt(arrValues[arrValues.length-1].toString());
			if (currentValue > lastValue) {
				index = arrValues.length;
			} else {
				for (int oldValIndex = 0; oldValIndex < arrValues.length; oldValIndex++) {
					int iOldVal = Integer.parseInt(arrValues[oldValIndex].toString());
					if (iOldVal > currentValue){
						index = oldValIndex;
						break;
					}
					if (iOldVal == -1) {
						index = oldValIndex;
						break;
					}
				}					
			}
			EmailAccountPreferencesActivity.insertEntry(arrEntries, newEntries, newEntryDisplayValue, index);
			EmailAccountPreferencesActivity.insertEntry(arrValues, newEntryValues, current, index);
			listPreference.setEntries(newEntries);
			listPreference.setEntryValues(newEntryValues);
		}

		// Every label is then rebuilt from the final entry values in all cases.
		listPreference.setEntries(AppUtilities.formatKilobyteEntries(this, listPreference.getEntryValues()));
		return listPreference;
	}

	/**
	 * Both permissions default to false, so both fields stay disabled and unselectable when the
	 * service is disconnected or the permission query throws.
	 */
	private void setupReplyToAndSenderName() {
		boolean isReplyToEnabled = false;
		boolean isSenderNameEnabled = false;

		try {
			if (app.isServiceConnected()) {
				isReplyToEnabled = app.getServiceInterface().checkPermission(accountId, 256, "reply-to");
				isSenderNameEnabled = app.getServiceInterface().checkPermission(accountId, 256, "sender-name");
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

		String accountName = UnsharedCommon.getAccountName(accountId);
		// An account named "msn" never gets an editable reply-to, whatever the permission says.
		boolean msn = accountName.equals("msn");
		replyToPref.setEnabled(isReplyToEnabled
				&&!(msn)
		);
		replyToPref.setSelectable(isReplyToEnabled
				&&!(msn)
		);
		// The validator is attached even when the field is disabled.
		replyToPref.setOnPreferenceChangeListener(new EmailValidationListener(this));

		senderNamePref.setEnabled(
				isSenderNameEnabled
		);
		senderNamePref.setSelectable(
				isSenderNameEnabled
		);

	}

	/**
	 * Check the list of comma or semicolon separated E-mail addresses
	 * 
	 * @param addresses list of addresses
	 * @return true if list of e-mail addresses is valid, false otherwise
	 */
	static boolean isEmailList(String addresses) {
		boolean retval = false;
		if (addresses == null || addresses.length() == 0)
			return retval;
		addresses = addresses.replace(',', ';');
		if (addresses.indexOf(';') > 0) {
			String[] arraddrs = null;
			arraddrs = addresses.split(";");
			for (String addr : arraddrs) {
				if (!isEmailAddress(addr))
					return retval;
			}
			retval = true;
		} else {
			retval = isEmailAddress(addresses);
		}
		return retval;
	}

	/**
	 * Checks a single e-mail address. 
	 * 
	 * @param addr
	 * @return true if the email address is valid, false otherwise
	 */
	public static boolean isEmailAddress(String addr) {
		// Null input is not checked and throws on length(). A string over 255 characters returns
		// false at once.
		boolean result = false;
		if (addr.length() > 255)
			return result;
		String user = null;
		String domain = null;
		try {
			int at_position = addr.indexOf('@');
			// Text before the first '@' is the user part and the rest is the domain; with no '@'
			// the index is -1, substring throws StringIndexOutOfBoundsException, and the catch
			// below returns false.
			user = addr.substring(0, at_position);
			domain = addr.substring(user.length() + 1);
			user = user.trim();
			domain = domain.trim();
			if (user.length() == 0)
				return result;
			if (user.charAt(0) == '.' || user.charAt(user.length() - 1) == '.')
				return result; // The local-part user name must not start or end with '.'.
			else {
				for (int pos = 0; pos < user.length(); pos++) {
					// A character that fails isEmailAtomChar is accepted only when a backslash
					// comes just before it. At position 0 the charAt(-1) throws, which the catch
					// turns into false.
					if (!CommonUtils.isEmailAtomChar(user.charAt(pos))) {
						if (user.charAt(pos - 1) != '\\')
							return false;
					}
				}
				result = CommonUtils.isValidDomain(domain);
				return result;
			}
		} catch (StringIndexOutOfBoundsException e) {}
		return result;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Selecting the whole signature lets typing replace it.
		if (preference == userSigPref) {
			userSigPref.getEditText().selectAll();
		}

		if (preference instanceof EditTextPreference) {
			AppUtilities.hideKeyboardAfterDelay(((EditTextPreference) preference).getEditText(), this);
		}

		// Returning false leaves the click unhandled, so the preference still opens its usual edit
		// dialog.
		return false;
	}

	/**
	 * Any day number not listed, which includes Calendar.MONDAY and out-of-range values, maps to
	 * the Monday key.
	 */
	public static final String weekendPrefKey(int calendarDay) {
		String key;
		switch(calendarDay) {
		case Calendar.SUNDAY:
			key = "checkbox_weekend_sun";
			break;
		case Calendar.TUESDAY:
			key = "checkbox_weekend_tue";
			break;
		case Calendar.WEDNESDAY:
			key = "checkbox_weekend_wed";
			break;
		case Calendar.THURSDAY:
			key = "checkbox_weekend_thu";
			break;
		case Calendar.FRIDAY:
			key = "checkbox_weekend_fri";
			break;
		case Calendar.SATURDAY:
			key = "checkbox_weekend_sat";
			break;
		default:
			key = "checkbox_weekend_mon";
			break;
		}
		return key;
	}

	@Override
	public void setPreferenceEnabled(PreferenceScreen screen, String key, boolean enabled) {
		// A key starting with "weekend_days" stands for all seven day checkboxes;
		// setWeekendDaysEnabled locks and unlocks under that same key.
		if (key.startsWith("weekend_days")) {
			for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; ++d) {
				String weekendKey = weekendPrefKey(d);
				super.setPreferenceEnabled(screen, weekendKey, enabled);
			}
		} else {
			super.setPreferenceEnabled(screen, key, enabled);
		}
	}

	void setWeekendDaysEnabled(PreferenceScreen screen, boolean enabled) {
		if (enabled) {
			unlockPreference(screen, "weekend_days", PreferenceLockType.DEPENDENCY);			
		} else {
			lockPreference(screen, "weekend_days", PreferenceLockType.DEPENDENCY);
		}
	}

	/**
	 * Push start and push stop are always locked or unlocked together.
	 */
	final void setQuietTimeEnabled(PreferenceScreen screen, boolean enabled) {
		if (enabled) {
			unlockPreference(screen, "long_quiet_time_weekdays_push_start", PreferenceLockType.DEPENDENCY);
			unlockPreference(screen, "long_quiet_time_weekdays_push_stop", PreferenceLockType.DEPENDENCY);
		} else {
			lockPreference(screen, "long_quiet_time_weekdays_push_start", PreferenceLockType.DEPENDENCY);
			lockPreference(screen, "long_quiet_time_weekdays_push_stop", PreferenceLockType.DEPENDENCY);
		}
	}

	private ServiceClient messageHub;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageHub = ServiceClient.getInstance(this);
		// Callback code 80 is paired with handler8 so that onDestroy can unregister exactly this
		// registration.
		messageHub.registerCallback(80, handler8);
		appLockEnabled = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		messageHub.unregisterCallback(80, handler8);
	}

	@Override
	void updateSummaries() {

		// The signature is trimmed, written back into the item and shown as its summary; when
		// nothing is stored, the default comes from the settings_mail_signature resource.
		if (userSigPref != null) {
			String userSig = sharedPreferences.getString("edittext_preference_user_sig",getResources().getString(R.string.settings_mail_signature)).trim();
			userSigPref.setText(userSig);
			userSigPref.setSummary(userSig);
		}

		if (pastMessagesPref != null)
			pastMessagesPref.setSummary(getResources().getString(R.string.settings_mail_past_messages) + " " + pastMessagesPref.getEntry());

		if (truncateSizePref != null)
			truncateSizePref.setSummary(getResources().getString(R.string.settings_mail_truncate) + " " + truncateSizePref.getEntry());

		if (pushStopPref != null)
			pushStopPref.setSummary(formatTime(pushStopPref));

		if (pushStartPref != null)
			pushStartPref.setSummary(formatTime(pushStartPref));

		if (pausePref != null)
			pausePref.setSummary(pausePref.getEntry());

	}

	private String formatTime(TimePickerPreference pref) {
		// Uses today's date with the picker's hour and minute; for example, 22 and 5 give "22:05"
		// or "10:05 PM", depending on timeFormat.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, pref.getHour());
		cal.set(Calendar.MINUTE, pref.getMinute());
		String StrDefQuietTimes = timeFormat.format(cal.getTime());
		return StrDefQuietTimes;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		boolean returnVal = false;

		// The folders item is recognized by its title, compared case-insensitively to the
		// prefs_mail_folders string, and opens FolderList for this account with settings_mode 1.
		if (preference.getTitle() != null && getString(R.string.prefs_mail_folders).equalsIgnoreCase(preference.getTitle().toString())) {
			Intent intent = new Intent(this, FolderList.class);
			intent.putExtra("account_id", accountId);
			intent.putExtra("settings_mode", 1);
			startActivity(intent);
			returnVal = true;
		} else {
			returnVal = super.onPreferenceTreeClick(preferenceScreen, preference);
		}

		return returnVal;
	}

	/**
	 * Keys that onSharedPreferenceChanged acts on; a change to any other key is only logged as a
	 * warning.
	 */
	public static final String[] KNOWN_KEYS = { 
		"checkbox_quiet_time_nights", 
		"checkbox_quiet_time_weekends",
		"checkbox_quiet_time_low_power",
		"checkbox_quiet_time_roaming",
		"long_quiet_time_weekdays_push_stop", 
		"long_quiet_time_weekdays_push_start",
		"checkbox_weekend_sat", 
		"checkbox_weekend_sun", 
		"checkbox_weekend_mon", 
		"checkbox_weekend_tue",
		"checkbox_weekend_wed", 
		"checkbox_weekend_thu",
		"checkbox_weekend_fri",
		"pref_truc_time",
		"list_pause",
		"pref_trunc_size",
		"checkbox_use_sig_new_emails",
		"checkbox_use_sig_rep_or_fwd",
		"edittext_preference_user_sig",
		"edittext_preference_reply_to",
		"checkbox_mail_bar_cc_bcc",
		"checkbox_mail_bar_mailing_lists",
		"checkbox_sync_calendar",
		"checkbox_pause_sync_calendar",
		"checkbox_sync_contacts",
		"checkbox_pause_sync_contacts",
		"edittext_preference_nickname",
		"edittext_preference_sender_name", 
	};

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences,
			String key) {

		int found = -1;

		for (int i = 0; i < KNOWN_KEYS.length; i++) {
			if (KNOWN_KEYS[i].equals(key)){
				found = i;
				break;
			}
		}

		if(found == -1){
			if (Z7Logger.isLoggable(Level.WARNING)) {
				Z7Logger.log(Level.WARNING, "EmailAccountPreferencesActivity", "onSharedPreferenceChanged :" + key + " not found!");
			}			
		}else{
			// Turning the new-email signature off records the change, forces the reply/forward
			// signature to false in both the change record and remoteSettings, then unchecks and
			// locks that item; turning it on only unlocks it.
			if(key.equals("checkbox_use_sig_new_emails")){
				if (Z7Logger.isLoggable(Level.FINE)) {
					Z7Logger.log(Level.FINE, "EmailAccountPreferencesActivity", "onSharedPreferenceChanged :" + key);
				}
				boolean isChecked = sharedPreferences.getBoolean(key, false);
				recordChange(key, getBooleanPreference(key), isChecked);
				if (isChecked) {
					unlockPreference(getPreferenceScreen(), "checkbox_use_sig_rep_or_fwd", PreferenceLockType.DEPENDENCY);
				} else {
					recordChange("checkbox_use_sig_rep_or_fwd", getBooleanPreference("checkbox_use_sig_rep_or_fwd"), isChecked);
					if (remoteSettings != null) {
						remoteSettings.put("checkbox_use_sig_rep_or_fwd", isChecked);
					}
					useSigRepOrFwdPref.setChecked(false);
					lockPreference(getPreferenceScreen(), "checkbox_use_sig_rep_or_fwd", PreferenceLockType.DEPENDENCY);
				}
				if (remoteSettings != null) {
					remoteSettings.put(key, isChecked);
				}
			}else{   
				// Stops all seven days from being weekend days. If Sunday to Friday are already
				// checked and Saturday is checked, setCount reaches 6 and Saturday is reverted.
				if (key.startsWith("checkbox_weekend_")) {  
					// Not all seven days may be marked as weekend days
					if (sharedPreferences.getBoolean(key, false)) {  
						int setCount = 0;  
						for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; ++d) {  
							String weekendKey = weekendPrefKey(d);  
							if (!weekendKey.equals(key))  
								if (this.sharedPreferences.getBoolean(weekendKey, false)) {  
									setCount++;  
								}  
						}  

						if (setCount == 6) {  
							// Committing false fires this listener again for the same key; that
							// second call reads false, skips the count and goes straight to super.
							sharedPreferences.edit().putBoolean(key, false).commit();  

							PreferenceScreen screen = getPreferenceScreen();  
							CheckBoxPreference pref = (CheckBoxPreference) screen.findPreference(key);  
							pref.setChecked(false);  
						}  
					}  
					// The base handler runs even after a revert, so it sees the reverted value.
					super.onSharedPreferenceChanged(sharedPreferences, key);  
				} else {  
					super.onSharedPreferenceChanged(sharedPreferences, key);  
				}  
			}
		}
	}

	@Override
	public void loadPreferences(int accId) {
		super.loadPreferences(accId);

		// Store a default for the reply or forward signature when the remote settings carry none
		if ((accId > 0) && 	(remoteSettings != null) && 
				!remoteSettings.containsKey("checkbox_use_sig_rep_or_fwd")) {
			// Applies only to account ids above zero; the value is committed at once to the local
			// preferences.
			sharedPreferences.edit().putBoolean("checkbox_use_sig_rep_or_fwd", false).commit();
			if (Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, "EmailAccountPreferencesActivity", "Key:checkbox_use_sig_rep_or_fwd B:false");
			}
		}			
	}	

	/**
	 * to must have exactly one more slot than from, and index must lie between 0 and from.length.
	 * With from {a,b,c} and index 1, to becomes {a,entry,b,c}.
	 */
	public static void insertEntry(Object[] from, Object[] to, Object entry, int index){
		System.arraycopy(from, 0, to, 0, index);
		// Items from index onward are shifted right by one before entry fills the gap.
		System.arraycopy(from, index, to, index + 1, from.length - index);
		to[index] = entry;
	}

}
