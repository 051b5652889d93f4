/*
 * Asks the user to re-enter an account password, either as a plain relogin or, when the
 * storing_pwd extra is set, as an accept-or-decline prompt about storing the password. onCreate
 * reads the account's name and name_id from the accounts provider to fill the labels, title bar
 * and description. It then shows either the next button or the accept and decline buttons.
 * submitPassword and confirmRelogin both hand the typed password to the service for accountId and
 * then finish; confirmRelogin also turns on automatic contacts sync for the platform account whose
 * name equals the username. The nested receiver starts this activity when the relogin broadcast
 * arrives.
 */
package com.pelvitec.Z7.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AccountContract;

import java.util.logging.Level;

/**
 * 
 * Activity updating credentials for a Z7 account.
 * 
 */
public class AccountReloginActivity extends Z7AppBaseActivity {

    private TextView passwordField;
    private Button nextButton;
    private String username = "";
    private int accountId;
    
    @Override
    protected void onCreate(Bundle bundle) {
        if(Z7Logger.isLoggable(Level.FINEST))
        {
            Z7Logger.log(Level.FINEST, "AccountReloginActivity", "onCreate()");
        }
        super.onCreate(bundle);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.account_relogin);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.prov_title);
        
        accountId = getIntent().getIntExtra("account_id", -1);
        username = getIntent().getStringExtra("username");
        // Scope defaults to 5 here, so without the extra the large account icon is chosen.
        int scope = getIntent().getIntExtra("scope", 5);
        boolean isPwdStoringInquiry = getIntent().getBooleanExtra("storing_pwd", false);

        int subIdx = 0;
        int nameIdx = 1;
        final String name;
        final String nameId;

        Cursor account = getContentResolver().query(AccountContract.accountsUri,
                                                          new String[] { "name_id",
                                                                         "name" },
                                                          "account_id=" + accountId,
                                                          null,
                                                          null);
        try {
            // When no row matches, name and nameId become empty strings, so the label lookups and
            // title bar still receive non-null values.
            if (account != null && account.moveToFirst()) {
                 nameId = account.getString(subIdx);
                name = account.getString(nameIdx);
            } else {
                if(Z7Logger.isLoggable(Level.WARNING))
                {
                    Z7Logger.log(Level.WARNING,
                                 "AccountReloginActivity",
                                 "Failed to get the account data");
                }
                name = "";
                nameId = "";
            }
        } finally {
            if (account != null)
                account.close();
        }

        // Both labels come from UnsharedCommon.getStringOrDefault, keyed by the account's nameId,
        // with the matching string resource passed as the last argument.
        String usernameTitle = UnsharedCommon.getStringOrDefault("credentials_page.lb.user_name",
                                                           nameId,
                                                           R.string.credentials_page_lb_user_name);
        String passwordTitle = 
            UnsharedCommon.getStringOrDefault("credentials_page.lb.password",
                                              nameId,
                                              R.string.credentials_page_lb_password);

        ((TextView)findViewById(R.id.user_name_title)).setText(usernameTitle);
        ((TextView)findViewById(R.id.password_title)).setText(passwordTitle);

        // Username
        TextView nameField = (TextView) findViewById(R.id.user_name);
        nameField.setText(username);
        // The field only displays the username and cannot be edited; confirmRelogin matches
        // platform accounts by the username extra.
        nameField.setEnabled(false);
        
        setTitleBar(name, 
                    (scope == 5) ?  AppUtilities.getLargeAccountIcon(nameId) : AppUtilities.getAccountIcon(nameId),
                     accountId);

        // Description
        String description = (isPwdStoringInquiry) ?
             getString(R.string.contacts_config_page_lb_confirm_store_password_yes_no) : 
             getString(R.string.relogin_required).replace("{0}", name);
        ((TextView)findViewById(R.id.desc)).setText(description);

        // Password
        passwordField = (TextView) findViewById(R.id.password);
        
        passwordField.requestFocus();

        // Button
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new ReloginSubmitClickListener(this));
        // Each action button starts enabled only if the password field already has text;
        // ButtonEnablingWatcher is attached to that same password field afterwards.
        nextButton.setEnabled(passwordField.getText().length() > 0);
        ButtonEnablingWatcher.attach(nextButton, new TextView[] {passwordField});
        
        passwordField.setOnEditorActionListener(new ReloginEditorActionListener(this));
        
        Button confirmReloginButton = (Button) findViewById(R.id.accept_button);
        Button declineReloginButton = (Button) findViewById(R.id.decline_button);
        
        // In storing mode the title bar is set a second time with null name and icon, and the next
        // button is swapped for accept and decline; listeners are attached to all three buttons in
        // both modes, but hidden buttons cannot be clicked.
        if(isPwdStoringInquiry)
        {
            setTitleBar(null, null, accountId);
            
            nextButton.setVisibility(View.GONE);
            confirmReloginButton.setVisibility(View.VISIBLE);
            declineReloginButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            confirmReloginButton.setVisibility(View.GONE);
            declineReloginButton.setVisibility(View.GONE);
        }
        
        confirmReloginButton.setOnClickListener(new ReloginButtonClickListener(this));
        confirmReloginButton.setEnabled(passwordField.getText().length() > 0);
        ButtonEnablingWatcher.attach(confirmReloginButton, new TextView[] {passwordField});
        
        declineReloginButton.setOnClickListener(new ReloginCloseClickListener(this));
    }

    @Override
    protected void onPause() {
        if(Z7Logger.isLoggable(Level.FINEST))
        {
            Z7Logger.log(Level.FINEST, "AccountReloginActivity", "onPause()");
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(Z7Logger.isLoggable(Level.FINEST))
        {
            Z7Logger.log(Level.FINEST, "AccountReloginActivity", "onResume()");
        }
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(Z7Logger.isLoggable(Level.FINEST))
        {
            Z7Logger.log(Level.FINEST, "AccountReloginActivity", "onNewIntent()");
        }
        super.onNewIntent(intent);
    }

    /**
     * An empty or null password returns without finishing, so the screen stays open. Otherwise the
     * password goes to getCountByName for accountId when the service is connected. The activity
     * finishes even if the service was not connected or the call threw.
     */
    final void submitPassword() {
        CharSequence password = passwordField.getText();
        if (password == null || password.length() == 0) {
            return;
        }
        if (app.isServiceConnected()) {
            try {
                app.getServiceInterface().getCountByName(accountId, password.toString());
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
    
    /**
     * Unlike submitPassword, there is no empty-password check: the current text, possibly empty,
     * is sent through setStatusText, and failures are only logged.
     */
    final void confirmRelogin() {
        if (app.isServiceConnected()) {
            try {
                app.getServiceInterface().setStatusText(accountId,
                                                           passwordField.getText().toString());
            }
            catch (RemoteException e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "AccountReloginActivity", e.getMessage(), e);
                }
            }
        }
        
        AccountManager accManager = AccountManager.get(Z7App.getInstance());
        Account[] accounts = accManager.getAccounts();
        // Only the first platform account whose name equals username gets automatic sync for the
        // contacts authority; if the username extra was missing, username is null and no account
        // matches.
        for (Account acc : accounts) {
            if (acc.name.equals(this.username)) {
                ContentResolver.setSyncAutomatically(acc, ContactsContract.AUTHORITY, true);
                break;
            }
        }
        
        finish();
    }

    /**
     * 
     * Starts AccountReloginActivity 
     * 
     */
    public static class StartReloginActivityBroadcastReceiver extends BroadcastReceiver {
      
       @Override
       public void onReceive(Context context, Intent intent) {
           // Any other action is ignored; the incoming intent itself is redirected to this
           // activity, so its extras such as account_id and username reach onCreate.
           if ("intent.seven.action.RELOGIN_ACCOUNT".equals(intent.getAction())) {
              intent.setClass(context, AccountReloginActivity.class);
              // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context;
              // setFlags replaces any flags the broadcast intent already carried.
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(intent);
           }
       }
    }
}
