/*
 * Keeps the app lock state in shared preferences and decides when an Activity must show a password
 * screen. Activities pass themselves to resumeAppLock and enforceAppLock. enforceAppLock stores
 * the Activity in currentActivity, which launchPasswordScreen and the broadcast handling later use
 * to start either AppLockPasswordSelection or AppLockPasswordEntry. The receiver turns a device
 * unlock into a validation request and rescans the accounts provider when the domain list or the
 * accounts change, which sets the locked-account flag. Passwords are stored as Base64 of a SHA-1
 * digest string, and recordUnlock stamps the last unlock time that enforceAppLock compares with
 * the lock delay.
 */
package com.pelvitec.Z7.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;

import com.pelvitec.Z7.R;
import android.util.Base64;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * Handles setting and enforcing app lock security.
 */
public class AppLock extends BroadcastReceiver {
	/**
	 * Activity used to launch password screens and dialogs. enforceAppLock sets it and
	 * resumeAppLock clears it, so receiver paths launch nothing while it is null.
	 */
	static Activity currentActivity;
	/**
	 * Created only by scheduleLockTimer; while it is non-null, later calls to scheduleLockTimer
	 * post no new timeout task.
	 */
	static Handler lockHandler;
	
	/**
	 * Records an unlock for the given Activity unless password validation
	 * has already been requested, in which case the user still needs to
	 * enter the password.
	 * 
	 * @param activity is the current Activity.
	 */
	public static void resumeAppLock(Activity activity) {
		// Cleared before anything else, so onReceive and refreshLockForEmailDomains skip launching
		// screens or dialogs until enforceAppLock sets it again.
		currentActivity = null;
		
		// While validation is pending no unlock is recorded, so the requested flag stays true and
		// the next enforceAppLock still launches the password screen.
		if (isAppLockSupported(activity) && !isValidationRequested() && hasPassword(activity)) {
			recordUnlock(activity);
		}
	}
	
	/**
	 * If password validation has already been requested then an activity is launched
	 * to prompt for the password immediately. If a password already exists but no
	 * validation has been requested then the time since the last unlock is verified
	 * and the lock applied if required. If no password exists then a check is made
	 * to see if a lock is required.
	 * 
	 * @param activity is the current Activity.
	 */
	public static void enforceAppLock(Activity activity) {
		if (isAppLockSupported(activity)) {
			// Stored before any branch because launchPasswordScreen reads this field instead of
			// taking the Activity as an argument.
			currentActivity = activity;

			if (hasPassword(activity)) {
				// Password validation is required as requested by the BroadcastReceiver
				if (isValidationRequested()) {
					launchPasswordScreen();
				} else {
					// Lock again if the lock delay has passed since the last unlock.
					long lastUnlockTime = UnsharedCommon.getSharedPrefs().getLong("setting_app_lock_last_app_usage_time", -1L);
					long delay = getLockDelayMillis(activity);
					
					// A missing time reads as -1, so any realistic delay has passed and the app
					// locks. Example: unlock at T with a 5 minute delay; at T+4 minutes this is
					// false, at T+6 minutes it is true.
					boolean unlockRequired = (System.currentTimeMillis() > (lastUnlockTime + delay));
					if(unlockRequired){
						if (Z7Logger.isLoggable(Level.INFO))
							Z7Logger.log(Level.INFO, "AppLock", "App locked due to inactivity.");
						// Committed before launching, so if the user leaves and comes back,
						// resumeAppLock will not record an unlock and the lock persists until a
						// correct entry.
						UnsharedCommon.getSharedPrefs().edit().putBoolean("setting_app_lock_password_validation_requested", true).commit();
						launchPasswordScreen();
					} else {
						// Still inside the delay, so this visit counts as use and restarts the
						// window from now, which makes the timeout slide.
						recordUnlock(activity);
					}
				}
			} else {
				// With no password yet, a pending account lock forces password selection;
				// otherwise a leftover no-longer-required flag prompts the user again.
				if(isAccountLockPending(activity)){
					launchPasswordScreen();
				} else if (UnsharedCommon.getSharedPrefs().getBoolean("setting_app_lock_no_longer_required", false)){
					showNoLongerRequiredDialog(activity);
				}
			}
		}
	}
	
	/** 
	 * Listens for notifications of domain changes and requests for user present
	 * messages (unlocks) for the handset.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// If the phone is unlocked or woken then prompt for the password
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			// A device unlock becomes a request only when a password exists. With no current
			// Activity the flag is simply left for the next enforceAppLock to act on.
			if(hasPassword(context)){
				UnsharedCommon.getSharedPrefs().edit().putBoolean("setting_app_lock_password_validation_requested", true).commit();
				if(currentActivity != null){
					if (Z7Logger.isLoggable(Level.INFO))
						Z7Logger.log(Level.INFO, "AppLock", "Device screen unlocked so lock the app.");
					launchPasswordScreen();
				}
				
			}
		} else if ("com.pelvitec.Z7.APP_LOCK_EMAIL_DOMAINS_UPDATED".equals(intent.getAction())) {
			String email_domains = intent.getStringExtra("app_lock_email_domains");
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "AppLock", "Received new App Lock domains: " + email_domains);
			
			// Remove any empty spaces.
			email_domains = email_domains.replaceAll(" ", "").trim();
			// Stored before refreshLockForEmailDomains, which reads the list back from preferences
			// rather than taking it as an argument.
			UnsharedCommon.getSharedPrefs().edit().putString("setting_app_locked_email_domains", email_domains).commit();
			refreshLockForEmailDomains(context);
		} else if ("com.pelvitec.Z7.ACCOUNT_REMOVED".equals(intent.getAction()) ||
				"com.pelvitec.Z7.ACCOUNT_ADDED".equals(intent.getAction())) {
			// Account changes re-run the same domain scan using the domain list already stored.
			updateLockState(context);
		} 
	}
	
	/**
	 * @param context should be application context that can be used to identify settings.
	 * @return true if app lock is supported, a locked email account is present and no password has been set yet.
	 */
	public static boolean isAccountLockPending(Context context){
		// Pending means the locked-domain account flag is set but no password exists; this is the
		// case where selection is forced rather than entry.
		return isAppLockSupported(context) && !hasPassword(context) && isEmailAccountPresent();
	}
	
	/**
	 * @param context should be application context that can be used to identify settings.
	 * @return true if an app lock password exists.
	 */
	public static boolean hasPassword(Context context){
		// Only the presence of the stored value is tested, not its content.
		return UnsharedCommon.getSharedPrefs().getString("prefs_app_lock_password", null)!=null;
	}
	
	/**
	 * @param context should be application context that can be used to identify settings.
	 * @return true if this platform is configured for app lock support.
	 */
	public static boolean isAppLockSupported(Context context) {
		// The resource must be exactly 1; any other value disables every app lock path guarded by
		// this check.
		return 1 == context.getResources().getInteger(R.integer.settings_client_app_lock_supported);
	}
	
	/**
	 * @param toMatch is the password to check.
	 * @return true if the stored password matches.
	 */
	public static boolean matchesPassword(String toMatch){
		String encryptedPassword = hashPassword(toMatch); 
		// The entry is hashed the same way savePassword hashes, then compared with the
		// Base64-decoded stored string. With nothing stored it always returns false.
		return  getStoredPassword()!=null && getStoredPassword().compareTo(encryptedPassword) == 0;		
	}
	
	/**
	 * Call when the user enters a correct PIN to update the last entry time.
	 * @param context should be application context that can be used to identify settings.
	 */
	public static void recordUnlock(Context context){
		// Without a password nothing is written and no timer is scheduled.
		if(hasPassword(context)){
			UnsharedCommon.getSharedPrefs().edit().putLong("setting_app_lock_last_app_usage_time", System.currentTimeMillis()).commit();
			// Clearing the request here is what stops resumeAppLock and enforceAppLock from
			// forcing the entry screen again.
			UnsharedCommon.getSharedPrefs().edit().putBoolean("setting_app_lock_password_validation_requested", false).commit();
			scheduleLockTimer(getLockDelayMillis(context));
		}
	}
	
	/**
	 * Only the first call that finds lockHandler null creates the Handler and posts the timeout
	 * task; calls made while it is set post nothing.
	 */
	static void scheduleLockTimer(long delayMs){
		if(lockHandler==null){
			lockHandler = new Handler();
			lockHandler.postDelayed(new AppLockTimeoutTask(), delayMs);
		}
	}
	
	/**
	 * Clears any previously stored password.
	 * 
	 * @param context should be application context that can be used to identify settings.
	 */
	public static void clearPassword(Context context){
		// Removes only the password; the validation, locked-account and no-longer-required flags
		// keep their values.
		UnsharedCommon.getSharedPrefs().edit().remove("prefs_app_lock_password").commit();
	}
	
	/**
	 * Will only save a password if it meets the requirements in settings on numbers, letters and min size
	 * (when a locked email account is present) and matches the repeat entry.
	 * 
	 * @param context should be application context that can be used to identify settings.
	 * @param toMatch is the password to check.
	 * @param repeat is a matching password.
	 * @return true if the password was saved to settings.
	 */
	public static boolean validateAndSavePassword(Context context, String toMatch, String repeat){
		String errorMessage = null;

	    // Length and character rules apply only while a locked-domain account exists. Otherwise
	    // any pair that matches, including two empty strings, is saved.
	    if(isEmailAccountPresent()){
	        // Min size check
	        int minSize = context.getResources().getInteger(R.integer.settings_client_password_min_length);
	        // Example: with a minimum of 6, "abc12" has length 5 and the message gets 6 in place
	        // of {0}.
	        if(toMatch.length()<minSize){
	            errorMessage = context.getResources().getString(R.string.lockplugin_error_invalid_password_min_length).replace("{0}", "" + minSize);
	            
	        // Check there is at least the min number of numerals and letters
	        } else {
	            // Counts by deleting everything else. For "ab12cd" the digits "12" give 2 and the
	            // letters "abcd" give 4; non-ASCII letters are not counted.
	            int numbersFound = toMatch.replaceAll("[^0-9]", "").length();
	            int lettersFound = toMatch.replaceAll("[^a-zA-Z]", "").length();
	            
	            int numbersRequired = context.getResources().getInteger(R.integer.settings_client_password_minimum_numerals_required);
	            int lettersRequired = context.getResources().getInteger(R.integer.settings_client_password_minimum_letters_required);
	
	            // Numerals are checked before letters, so at most one rule error is reported per
	            // attempt.
	            if(numbersFound<numbersRequired){
	                
	                String suggestion;
	                if(numbersRequired == 1){
	                	suggestion = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_number);
	                } else {
	            		suggestion = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_numbers).replace("{0}", ""+ numbersRequired);
	                }
	                
	                errorMessage = context.getResources().getString(R.string.lockplugin_error_minimum_numerals_required).replace("{0}", suggestion);
	            } else if(lettersRequired>lettersFound){
	                
	                String suggestion;
	                if(lettersRequired == 1){
	                	suggestion = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_letter);
	                } else {
	            		suggestion = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_letters).replace("{0}", ""+ lettersRequired);
	                }
	                
	                errorMessage = context.getResources().getString(R.string.lockplugin_error_minimum_letters_required).replace("{0}", suggestion);
	            }
	        } 
	    }
	    
	    // Check repeat matches
	    if(errorMessage==null && toMatch.compareTo(repeat) != 0){
	        errorMessage = context.getResources().getString(R.string.lockplugin_error_repeat_password_doesnt_match);
	    }

	    if(errorMessage==null){
	        // Saving is followed by recordUnlock, which clears any pending validation and stamps
	        // the unlock time.
	        savePassword(toMatch);	        
	        // Record success so a fresh lock timer is started.
	        recordUnlock(context);
	        return true;
	    } else {
	        showErrorDialog(context, errorMessage);
	    }

	    return false;
	}
	
	/**
	 * Re-evaluates whether app lock is required for the current accounts.
	 */
	public static void updateLockState(Context context){
		refreshLockForEmailDomains(context);
	}
	
	/**
	 * @return true if password validation has been requested.
	 */
	public static boolean isValidationRequested(){
		return UnsharedCommon.getSharedPrefs().getBoolean("setting_app_lock_password_validation_requested", false);
	}
	
	public static boolean isEmailAccountPresent(){
		// Written only by refreshLockForEmailDomains in this class.
		return UnsharedCommon.getSharedPrefs().getBoolean("setting_app_locked_email_acocunt_present", false);
	}
	
	/**
	 * Launches a password selection or entry form, depending on whether a password is required.
	 */
	static void launchPasswordScreen(){
		// Selection is shown when an account lock is pending with no password; in every other case
		// the entry screen is shown.
		if(isAccountLockPending(currentActivity)){
			if (Z7Logger.isLoggable(Level.INFO))
				Z7Logger.log(Level.INFO, "AppLock", "App locked required so requiring password entry.");
			Intent i = new Intent(currentActivity, AppLockPasswordSelection.class );
			currentActivity.startActivityForResult(i, 24051);	
		} else {
			Intent i = new Intent(currentActivity, AppLockPasswordEntry.class );
			currentActivity.startActivityForResult(i, 24052);
		}
	}
	
	private static void savePassword(String toSave){
		String encryptedPassword = hashPassword(toSave); 
		// The digest string is turned back into bytes with the platform default charset, the same
		// conversion getStoredPassword reverses with new String.
		byte[] encodedPassword = encryptedPassword.getBytes();
		byte[] encodedBytes;
	
		// NO_WRAP keeps the stored value on one line; Base64.DEFAULT in getStoredPassword decodes
		// it unchanged.
		encodedBytes = Base64.encode(encodedPassword, Base64.NO_WRAP);
		
		UnsharedCommon.getSharedPrefs().edit().putString("prefs_app_lock_password", new String(encodedBytes)).commit();
	}
	
	private static String getStoredPassword(){
		String encodedPassword =  UnsharedCommon.getSharedPrefs().getString("prefs_app_lock_password", null);
		if(encodedPassword==null){
			return null;
		}
		
		byte[] decodedPassword = encodedPassword.getBytes();
		byte[] decodedBytes;
		String decoded;

		// Decoding reverses savePassword, so the result is again the digest string that
		// matchesPassword compares against.
		decodedBytes = Base64.decode(decodedPassword, Base64.DEFAULT);

		decoded = new String(decodedBytes);
		
		return decoded;
	}
	
	private static void refreshLockForEmailDomains(Context context){
		// An empty list yields no tokens, so no account can match and the lock is treated as not
		// required.
		String customDomains = UnsharedCommon.getSharedPrefs().getString("setting_app_locked_email_domains", "");
		if (Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, "AppLock", "Updating App Lock for domains: " + customDomains);
        Cursor cursor = null;
        int foundAccountCount = 0;
        ArrayList<String> domainAccounts = new ArrayList<String>();
		try {
			String[] projection = new String[]{
					"account_id", 
					"email"};
			// Null selection and sort, so every row in AccountContract.accountsUri is examined.
			cursor = context.getContentResolver().query(AccountContract.accountsUri, projection, null, null, null);
            
			if(cursor!=null){
				foundAccountCount = cursor.getCount();
				if(foundAccountCount>0){
					if(cursor.moveToFirst()){
						do{
							String address = cursor.getString(1);
							if (Z7Logger.isLoggable(Level.INFO))
								Z7Logger.log(Level.INFO, "AppLock", "Testing App Lock for account: " + address);
							int separationIndex = address.indexOf('@');
							String accountDomain = address.substring(separationIndex+1,address.length());
							
							for (StringTokenizer st = new StringTokenizer(customDomains, ","); st.hasMoreTokens();) {
								String customDomain = st.nextToken();
                                // An exact, case-sensitive match against each comma-separated
                                // entry; subdomains do not match their parent domain.
                                if(accountDomain.equals(customDomain)){
                                	domainAccounts.add(address);
                                	break;
                                }
							}
						}while(cursor.moveToNext() && domainAccounts.size()==0);
					}
				}
			}
		} 
		finally{
			if(cursor!=null)
				cursor.close();
		}
		
        boolean lockEnforced = domainAccounts.size() > 0;
        // The previous flag is read before it is overwritten, so the transitions into and out of
        // enforcement can be detected.
        boolean wasEnforced = UnsharedCommon.getSharedPrefs().getBoolean("setting_app_locked_email_acocunt_present", false);

        //Has lock been introduced without a requested password setting?
        if(lockEnforced && hasPassword(context) && !wasEnforced){
        	// A newly enforced lock discards a password chosen while it was optional. The flag set
        	// below makes isAccountLockPending true, so selection runs again with the stricter
        	// rules.
        	clearPassword(context);
        }
        
		//Are there no accounts or has an account with a different domain been added?
		if(lockEnforced){
			UnsharedCommon.getSharedPrefs().edit().putBoolean("setting_app_locked_email_acocunt_present", true).commit();
		} else {
			// A null cursor also leaves the count at 0, so a failed query clears the password as
			// if no accounts existed.
			if(foundAccountCount == 0){
				//No accounts at all.
	        	clearPassword(context);
	        } else if(wasEnforced){
	        	//Has the domain changed?
	        	UnsharedCommon.getSharedPrefs().edit().putBoolean("setting_app_lock_no_longer_required", true).commit();
	        	if(currentActivity!=null){
	        		showNoLongerRequiredDialog(currentActivity);
	        	}
	        }
			// Written in every non-enforced case, so isEmailAccountPresent and
			// isAccountLockPending become false.
			UnsharedCommon.getSharedPrefs().edit().putBoolean("setting_app_locked_email_acocunt_present", false).commit();
		}
		
		if (Z7Logger.isLoggable(Level.INFO))
			Z7Logger.log(Level.INFO, "AppLock", "App lock requested: " + (domainAccounts.size()>0));
	}
	
	/**
	 * Needs a context that can host a dialog; validateAndSavePassword passes its caller's context
	 * straight through.
	 */
	private static void showErrorDialog(Context context, String message){
		new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(message)
			.setNeutralButton(R.string.button_ok, new NoOpClickListener2())
			.create().show();
	}
	
	private static String hashPassword(String toEncrypt) {
        try{
	        // Create MessageDigest instance for SHA1
	        MessageDigest md = MessageDigest.getInstance("SHA-1");
	        //Reset MessageDigest object
	        md.reset();
	        //Convert string to byte array
	        byte[] byteArray = md.digest(toEncrypt.getBytes("UTF-8"));

	        //Convert back to String
	        String final_text = new String(byteArray);
	        // The raw digest bytes are decoded with the platform default charset. savePassword and
	        // matchesPassword both go through this method, so both sides of the comparison use the
	        // same conversion.
	        return final_text;
        } catch(Exception e){
        	e.printStackTrace();
        	// Any failure, such as a missing algorithm or encoding, is rethrown as
        	// IllegalArgumentException and is not caught within this class.
        	throw new IllegalArgumentException("Unable to encrypt password so quitting app.");
        }
    }
	

	/*
	 * Gets the current timeout setting for app lock.
	 * 
	 *  @param Context should be application context that can be used to identify settings.
	 */
	static long getLockDelayMillis(Context context){
		// The resource value is in minutes.
		int menuLockDelay = context.getResources().getInteger(R.integer.settings_client_lock_delay);

		if(menuLockDelay<=0){
			 menuLockDelay = 1000 * 525600; //Lock time: one thousand years in minutes.
		}
		// Cast to long before multiplying so large values don't overflow int. Example: 5 gives
		// 300,000 ms; a value of 0 or less gives 525,600,000 × 60,000 = 31,536,000,000,000 ms.
		return (long)menuLockDelay * 60 * 1000;
	}
	
	private static void showNoLongerRequiredDialog(Activity activity){
		// Ask the user if they want to change their lock settings.
		new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.lockplugin_no_longer_required_dialog_title)
			.setMessage(activity.getString(R.string.lockplugin_no_longer_required_dialog_message))
			.setPositiveButton(R.string.button_general_preferences, new AppLockSettingsListener(activity))
			.setNeutralButton(R.string.button_ok, new AppLockDismissListener(activity))
			.setOnCancelListener(new AppLockCancelListener(activity))
			.create().show();
	}
	
	/** 
	 * Clears the password and the no-longer-required flag.
	 */
	static void resetAppLock(Context context){
		// Used when the user resets the lock: the password is removed and the no-longer-required
		// prompt stops appearing.
		clearPassword(context);
		UnsharedCommon.getSharedPrefs().edit().putBoolean("setting_app_lock_no_longer_required", false).commit();
	}
}
