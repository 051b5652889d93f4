/*
 * Prompts for the app lock password and checks the entry with AppLock.matchesPassword. Failures
 * are counted in the shared preference invalid_password_entry_attempts, which persists across
 * launches. When the count reaches the configured limit, user data is wiped through
 * AccountService, the counter is reset and the password is cleared; otherwise a dialog shows how
 * many attempts remain. On creation a pocket-entry warning appears if the stored count equals a
 * separate configured threshold. Button and dialog actions go to listener objects constructed with
 * this Activity.
 */
package com.pelvitec.Z7.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/**
 * Prompts the user for the app lock password.
 */
public class AppLockPasswordEntry extends Z7AppBaseActivity {
	public static String logTag = "AppLockPasswordEntry";
	/**
	 * One listener instance is attached to both the OK and Cancel buttons.
	 */
	private View.OnClickListener buttonClickListener = new PasswordEntryClickListener2(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_lock_password_entry);
		
		//Set the click listeners. 
		Button okButton = (Button) findViewById(R.id.button_ok);
		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		okButton.setOnClickListener(buttonClickListener);
		cancelButton.setOnClickListener(buttonClickListener);
		EditText passwordEntryField = (EditText) findViewById(R.id.password);
		passwordEntryField.addTextChangedListener(new PeriodSpaceWatcher());
		
		CheckBox visibilityCheckBox = (CheckBox) findViewById(R.id.password_visibility);
		visibilityCheckBox.setOnCheckedChangeListener(new PasswordVisibilityListener2(this, passwordEntryField));
		// Runs at creation, so the warning reflects failures counted in earlier sessions as well
		// as this one.
		showPocketEntryWarning();
	}
	
	final boolean verifyPassword(){
		EditText password = (EditText) findViewById(R.id.password);
		String toMatch = password.getText().toString();
		if(AppLock.matchesPassword(toMatch)){
			//Success. 
			UnsharedCommon.getSharedPrefs().edit().putInt("invalid_password_entry_attempts", 0).commit();
			return true;
		}
		
		//Information to the user about the failure to enter a correct password.
		int failedAttemptCount = UnsharedCommon.getSharedPrefs().getInt("invalid_password_entry_attempts", 0);
		failedAttemptCount++;
		// Committed before any dialog is shown, so the count survives if the Activity is closed
		// mid-dialog.
		UnsharedCommon.getSharedPrefs().edit().putInt("invalid_password_entry_attempts", failedAttemptCount).commit();
		
		int maxFailedAttemptCount = getResources().getInteger(R.integer.settings_client_attempts_before_accounts_deleted);
		// Compared with ==, so only the failure that makes the count equal the limit wipes.
		// Example: with a limit of 10, the 9th failure shows the last-chance message and the 10th
		// wipes.
		if(failedAttemptCount == maxFailedAttemptCount){
			wipeAccountsAfterFailures();
		} else {
			String message;
			if(failedAttemptCount == maxFailedAttemptCount - 1){
				//One attempt left before accounts are removed. 
				message = getResources().getString(R.string.lockplugin_error_last_passwords_dont_match);
			} else {
				// Example: a limit of 10 after 3 failures gives 7 in place of {0}.
				int attemptsRemaining = maxFailedAttemptCount - failedAttemptCount;
				message = getResources().getString(R.string.lockplugin_error_passwords_dont_match).replace("{0}", "" + attemptsRemaining);
			}
			
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(message)
				.setNeutralButton(R.string.button_ok, new PasswordDismissClickListener(this))
				.setOnCancelListener(new PasswordDismissCancelListener(this))
				.create().show();
		}
		// Also returned after a wipe, so the caller never treats that case as a successful unlock.
		return false;
	}
	
	final void openProvisioning(){
		Intent i = new Intent(AppLockPasswordEntry.this, Provisioning.class);
		// Clears the activities above Provisioning and starts it in a new task, then returns
		// RESULT_CANCELED to whoever started this screen.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("filter", 1);
		i.putExtra("prov_go_to_inbox", true);
		startActivity(i);
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void wipeAccountsAfterFailures(){
		try {
			AccountService s = AccountService.getInstance();
			s.wipeUserData();
			// The counter and password are cleared only after wipeUserData returns without
			// throwing.
			UnsharedCommon.getSharedPrefs().edit().putInt("invalid_password_entry_attempts", 0).commit();
			AppLock.clearPassword(this);
			
			// Tell the user the accounts were deleted.
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.lockplugin_error_email_accounts_deleted_dialog_title)
				.setMessage(R.string.lockplugin_error_email_accounts_deleted_dialog_message)
				.setNeutralButton(R.string.button_ok, new PasswordClickListener(this))
				.setOnCancelListener(new PasswordCancelListener(this))
				.create().show();
		} catch (RemoteException e) {
			// On failure the counter and password are left as they were and no dialog is shown, so
			// the next failure takes the count past the limit.
			if (Z7Logger.isLoggable(Level.WARNING))
				Z7Logger.logThrown(Level.WARNING, logTag, "Failed to wipe user data!", e);
		}
	}
	
	final void showPocketEntryWarning(){
		int failedAttemptCount = UnsharedCommon.getSharedPrefs().getInt("invalid_password_entry_attempts", 0);
		int showDialogCount = getResources().getInteger(R.integer.settings_client_attempts_before_pocket_entry_dialog);
		
		// A threshold of 0 or less disables the warning; because equality is used, it appears only
		// at that exact count.
		if(showDialogCount > 0 && failedAttemptCount == showDialogCount){
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.app_lock_avoid_pocket_entry, null);
			// The dialog's text box is handed to its OK listener to read.
			TextView entryBox = (TextView) textEntryView.findViewById(R.id.text_entry);
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.lockplugin_avoid_pocket_entry_dialog_title)
			.setMessage(R.string.lockplugin_avoid_pocket_entry_dialog_message)
			.setView(textEntryView)
			.setNeutralButton(R.string.button_ok, new PasswordEntryClickListener(this, entryBox))
			.setNegativeButton(R.string.button_cancel, new PasswordAbortClickListener(this))
			.setOnCancelListener(new PasswordAbortCancelListener(this))
			.create().show();
		}
	}
}
