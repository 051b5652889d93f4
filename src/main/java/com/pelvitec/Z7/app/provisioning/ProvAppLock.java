/*
 * Reuses the app-lock password-selection layout for a required password step: setupViews fills in
 * the heading and suggestion text and wires the next button and the show-password checkbox to
 * listeners that receive this activity.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppLockPasswordSelection;

public class ProvAppLock extends Activity {

    public static String TAG = "ProvAppLock";

    /**
     * Built when the activity object is constructed, before onCreate, and attached to the button
     * only in setupViews.
     */
    private View.OnClickListener nextButtonListener = new PasswordSubmitListener(this);

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupViews();
    }

    private void setupViews() {
        setContentView(R.layout.app_lock_password_selection);

        Button nextButton = (Button) findViewById(R.id.button_next);
        // Visibility is set explicitly, so the button shows whatever the layout's own setting is.
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(nextButtonListener);

        TextView headingTextView = (TextView) findViewById(R.id.password_selection_heading);
        TextView suggestionTextView = (TextView) findViewById(R.id.password_selection_suggestion);
        EditText passwordField = (EditText) findViewById(R.id.password);
        EditText repeatField = (EditText) findViewById(R.id.password_repeat);
        headingTextView.setText(R.string.lockplugin_select_password_required_heading);
        suggestionTextView
                .setText(AppLockPasswordSelection.buildPasswordSuggestion(this));

        CheckBox visibleChk = (CheckBox) findViewById(R.id.password_visibility);
        // Both fields go to the listener, so one checkbox governs the password and its repeat
        // field together.
        visibleChk.setOnCheckedChangeListener(new PasswordVisibilityListener(this, passwordField, repeatField));

    }

}
