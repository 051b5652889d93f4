package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.app.AccountService;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.app.NicknameField;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

/** Prompt for an optional nickname */
public class ProvNickname extends ProvBaseScreen
{
    // SETTINGS
    Spinner pastSpinner ;
    /**
     * Spinner values are kept as strings parallel to the spinner entries, so a position maps to a
     * value.
     */
    Spinner truncateSpinner;
    String[] daysValues;
    String[] sizeValues;
    
    // HELPERS
    NicknameField nicknameHelper;
    int accountId = 0;
    
    
    /** Prompt for an optional nickname for the account.
     * 
     * @category HELPERS
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // if this variant has opted not to display any post-provisioning preference settings, skip directly to service selection
        if (shouldSkipSettings()) {
            // these are the variant developer's choices for the default settings values
            int defaultTruncation = getResources().getInteger(R.integer.settings_email_truncation_kb);
            int defaultDaysInPast = getResources().getInteger(R.integer.settings_emails_from_past_days);

            // The defaults are saved even though no page is shown; the nickname comes from the
            // intent unchanged and may be null.
            postTruncationSettings(getIntent().getStringExtra("nickname"), String.valueOf(defaultTruncation), String.valueOf(defaultDaysInPast));
            proceedToServices();
            return;
        }
 
        setContentView(R.layout.prov_nickname);
        
        Resources resources = getResources();
        
        accountId = getIntent().getIntExtra("account_id", 0);

        // standard nickname field assignment
        nicknameHelper = new NicknameField(this, (TextView) this.findViewById(R.id.nickname), accountId);
        String nicknameText = getIntent().getStringExtra("nickname");
        boolean msnMode = getIntent().getBooleanExtra("msn", false);        
        nicknameHelper.setDisplayText(nicknameText, msnMode);

        // populate size values
        sizeValues = resources.getStringArray(R.array.entryvalues_truncate_values);

        // populate days values; accounts with scope 8 use their own list
        com.pelvitec.Z7.client.account.AccountRecord rec = com.pelvitec.Z7.client.account.AccountManager2.findRecord(accountId, this);
        // Accounts with scope 8 use their own days list, so the default's position can differ
        // between the two lists.
        if (rec != null && rec.getScope() == 8){
            daysValues = resources.getStringArray(R.array.eas_entryvalues_truncate_days_values);
        } else
            daysValues = resources.getStringArray(R.array.entryvalues_truncate_days_values);

        // list of stuff from past
        pastSpinner = (Spinner) this.findViewById(R.id.spinner_past);
        CharSequence[] pastEntries = AppUtilities.formatDayEntries(this, daysValues, false);
        ArrayAdapter pastAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, pastEntries);
        pastAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
        pastSpinner.setAdapter(pastAdapter);
        int pastDaysDefault = resources.getInteger(R.integer.settings_emails_from_past_days);
        // If the default is missing from the list, position 3 is used; that is out of range for
        // lists shorter than four entries.
        int pastSelectionIndex = indexOfValue(daysValues, String.valueOf(pastDaysDefault));
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, "ProvNickname", "Setting past days to entry pos "+pastSelectionIndex);
        pastSpinner.setSelection(pastSelectionIndex);

        // body text truncation spinner
        truncateSpinner = (Spinner) this.findViewById(R.id.spinner_truncate); 
        ArrayAdapter<CharSequence> truncateAdapter = ArrayAdapter.createFromResource(this, R.array.entryvalues_truncate_text, android.R.layout.simple_spinner_item);
        truncateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        truncateSpinner.setAdapter(truncateAdapter);
        int sizeDefault = resources.getInteger(R.integer.settings_email_truncation_kb);
        int sizeSelectionIndex = indexOfValue(sizeValues, String.valueOf(sizeDefault));
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, "ProvNickname", "Setting size to entry pos "+sizeSelectionIndex);
        truncateSpinner.setSelection(sizeSelectionIndex);
    
        this.findViewById(R.id.next_button).setOnClickListener(new NicknameNextListener(this));
    }
    
    /**
     * Find the index of value in vals; 3 if it is not there.
     *
     */
    private int indexOfValue(String[] vals, String value) {
        // value must not be null; an entry that is null simply does not match.
        for (int i=0; i<vals.length; i++) {
            if (value.equals(vals[i]))
                return i;
        }
        return 3;
    }

    
    /**
     * The settings page is skipped when client_show_post_provision_settings is 0.
     * 
     */
    private boolean shouldSkipSettings() {
        return (getResources().getInteger(R.integer.client_show_post_provision_settings)) == 0;
    }


 
    /**
     * Posts the nickname and the default truncation settings to be saved for the account.
     * 
     * @category HELPERS
     */
    protected void postTruncationSettings(String nickname, String bodySize, String emailDays) {
        // Posted to the handler, so the save runs after onCreate returns, not right away.
        NicknameSaver t = new NicknameSaver(this, nickname, bodySize, emailDays);
        handler.post(t);
    }
 

    /**
     * We should not advance to service selection if there are no content adapters available for this account.
     * 
     * @category ACCESSORS
     */
    private boolean contactsAvailable(int acctId) {
        boolean result = false;

        try {
            if (AccountService.getService() != null)
                result = AccountService.getService().getServiceState(acctId, 258, true) != -1;
        } catch (RemoteException e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.logThrown(Level.SEVERE, "ProvNickname", "contactsAvailable", e);
        }
        return result;
    }


    /**
     * We should not advance to service selection if there are no content adapters available for this account.
     * 
     * @category ACCESSORS
     */
    private boolean calendarAvailable(int acctId) {
        boolean result = false;

        try {
            if (AccountService.getService() != null)
                result = AccountService.getService().getServiceState(acctId, 257, true) != -1;
        } catch (RemoteException e) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.logThrown(Level.SEVERE, "ProvNickname", "calendarAvailable", e);
        }
        return result;
    }

        
    /**
     * First check to see if service selection is even worthwhile.<br/>
     * If not, close out the Provisioning flow.
     * 
     * @category MUTATORS
     */
    protected void proceedToServices() {
        int thisAccountId = getIntent().getIntExtra("account_id", 0);
        boolean contacts = contactsAvailable(thisAccountId);
        boolean calendar = calendarAvailable(thisAccountId);
        // With neither contacts nor calendar adapters there is nothing to choose, so the flow ends
        // with RESULT_OK.
        if (!contacts && !calendar) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        else {
            Intent intent = new Intent(getApplicationContext(), ProvSelectServices.class);
            intent.putExtras(getIntent());
            intent.putExtra("contacts_available", contacts);
            intent.putExtra("calendar_available", calendar);
            startActivityForResult(intent, 103);
        }
        
    }
    

    /**
     * @category LIFECYCLE
     */    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // cancelled while the settings page is skipped: pass the cancel on and close
        if ((resultCode == Activity.RESULT_CANCELED) && shouldSkipSettings()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

}
