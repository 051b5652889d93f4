/*
 * Lets the user choose a new app lock password or change an existing one. A launch mode is picked
 * from whether an account lock is pending and from intent extras. The mode decides whether the
 * current-password field and Cancel button appear and which heading is used. The suggestion text
 * is built from the same resource limits that AppLock.validateAndSavePassword enforces, and button
 * presses go to a listener created with this Activity.
 */
package com.pelvitec.Z7.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;

/**
 * App lock prompts the user to add or change a password.
 */
public class AppLockPasswordSelection extends Z7AppBaseActivity  {
	public static String logTag = "AppLockPasswordSelection";
	private View.OnClickListener buttonClickListener = new PasswordSelectionClickListener(this);
	/** 0: add a required password, 1: launched from general settings, 2: change an existing password. */
	int launchMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		//Are there any accounts of the required type to enforce app lock?
		if(!AppLock.isAccountLockPending(this)){
			//What settings screen are we launching this activity from?
			if(getIntent().getBooleanExtra("extra_launch_type_general_settings", false)){
				launchMode = 1;
			} else if(getIntent().getBooleanExtra("extra_launch_type_change_password", false)){
				//Launched to change an existing password.
				launchMode = 2;
				appLockEnabled = true;
			}
		} else {
			// A pending lock overrides the extras. launchMode also stays 0 when neither extra is
			// set, so both cases hide the Cancel setup below.
			launchMode = 0;
		}

		setupViews();
	}
	
	private void setupViews(){
		setContentView(R.layout.app_lock_password_selection);
		TextView passwordSelectHeading = (TextView) findViewById(R.id.password_selection_heading);
		
		TextView currentPasswordLabel = (TextView) findViewById(R.id.current_password_label);
		EditText currentPasswordField = (EditText) findViewById(R.id.current_password);
		
		TextView passwordLabel = (TextView) findViewById(R.id.password_label);
		EditText passwordField = (EditText) findViewById(R.id.password);
		EditText passwordRepeatField = (EditText) findViewById(R.id.password_repeat);
		
		// Each field gets its own watcher instance.
		currentPasswordField.addTextChangedListener(new PeriodSpaceWatcher());
		passwordField.addTextChangedListener(new PeriodSpaceWatcher());
		passwordRepeatField.addTextChangedListener(new PeriodSpaceWatcher());
		
		// Only the change flow shows the current-password field and relabels the new-password
		// field.
		if(launchMode==2){
			currentPasswordLabel.setVisibility(View.VISIBLE);
			currentPasswordField.setVisibility(View.VISIBLE);
			currentPasswordField.requestFocus();
			passwordSelectHeading.setText(R.string.lockplugin_change_password_heading);
			passwordLabel.setText(R.string.lockplugin_new_password_label);
		} else {
			passwordField.requestFocus();
			// The heading follows the locked-account flag, matching whether
			// validateAndSavePassword will apply the character rules.
			if(AppLock.isEmailAccountPresent()){
				passwordSelectHeading.setText(R.string.lockplugin_select_password_required_heading);
			} else {
				passwordSelectHeading.setText(R.string.lockplugin_select_password_optional_heading);
			}
		}
		
		// Build suggestion text  
        TextView suggestionText = (TextView) findViewById(R.id.password_selection_suggestion);
        suggestionText.setText(buildPasswordSuggestion(this));
		
		Button okButton = (Button) findViewById(R.id.button_ok);
		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		okButton.setOnClickListener(buttonClickListener);
		cancelButton.setOnClickListener(buttonClickListener);
		
		// Cancel is made visible only for modes 1 and 2; in mode 0 it keeps whatever visibility
		// the layout gives it, leaving OK as the way out.
		okButton.setVisibility(View.VISIBLE);
		if(launchMode==1){
			cancelButton.setVisibility(View.VISIBLE);
		}else if(launchMode==2){
			cancelButton.setVisibility(View.VISIBLE);
		}
		
		CheckBox visibilityCheckBox = (CheckBox) findViewById(R.id.password_visibility);
		// One listener receives all three fields so the checkbox can toggle them together.
		visibilityCheckBox.setOnCheckedChangeListener(new PasswordVisibilityListener(this, currentPasswordField, passwordField, passwordRepeatField));
	}
	
	/** Uses the password counts specified in resource values to build a suggestion string. */
	public static String buildPasswordSuggestion(Context context){
		// The minimum length is put into {0} at the end, whichever branch produced the text.
		int minTotalCharacters =  context.getResources().getInteger(R.integer.settings_client_password_min_length);
		String suggestion;
		if(AppLock.isEmailAccountPresent()){
		    
            String suggestionPortion1 = null;
            String suggestionFull = null;
            int numbersRequired = context.getResources().getInteger(R.integer.settings_client_password_minimum_numerals_required);
            // A requirement of 0 or less leaves this portion null, so it is left out of the text.
            if(numbersRequired == 1){
                suggestionPortion1 = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_number);
            }else if (numbersRequired > 1) {
            	suggestionPortion1 = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_numbers).replace("{0}", "" + numbersRequired);
            }
            
            String suggestionPortion2 = null;
            int lettersRequired = context.getResources().getInteger(R.integer.settings_client_password_minimum_letters_required);
            if(lettersRequired == 1){
                suggestionPortion2 = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_letter);
            }else if (lettersRequired > 1) {
                suggestionPortion2 = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_letters).replace("{0}", "" + lettersRequired);
            }
            
            // Four cases: both portions use the two-slot string; a single portion fills {1} of the
            // one-slot string; neither uses the plain required string.
            if(suggestionPortion1 != null) {
                if(suggestionPortion2 != null){
                    // Example: 2 numerals and 1 letter put the "numbers" text with 2 into {1} and
                    // the single "letter" text into {2}.
                    suggestionFull = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_2).replace("{2}", suggestionPortion2).replace("{1}", suggestionPortion1);
                }else {
                    suggestionFull = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_1).replace("{1}", suggestionPortion1);
                }
            }else if(suggestionPortion2 != null){
            	suggestionFull = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion_1).replace("{1}", suggestionPortion2);
            }else{
                suggestionFull = context.getResources().getString(R.string.lockplugin_select_password_required_suggestion);
            }
           
            suggestion = suggestionFull;
		} else {
			suggestion =  context.getResources().getString(R.string.lockplugin_select_password_optional_suggestion);
		}
		// The optional and required strings both go through this replacement, so either may
		// contain {0} for the minimum length.
		return suggestion.replace("{0}", ""+minTotalCharacters);
	}
}
