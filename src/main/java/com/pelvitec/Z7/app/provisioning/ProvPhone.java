/*
 * Asks for the device's phone number before connectors are chosen. onCreate prefills it from
 * TelephonyManager, or from the number saved in default preferences when that is empty. Next is
 * enabled only when a number is present, and a resource flag can lock a number that was found.
 * proceedToConnectors opens ProvConnectorsList with the intent's extras, isFirst and the
 * provisioning id.
 */
package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.app.AccountService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.ButtonEnablingWatcher;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class ProvPhone extends ProvBaseScreen
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prov_phone);

        phoneNumber = (EditText)findViewById(R.id.phone_number);
        // IME_ACTION_NEXT sets the keyboard's action key, and PhoneEditorActionListener receives
        // that action.
        phoneNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phoneNumber.setOnEditorActionListener(new PhoneEditorActionListener(this));

        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // getLine1Number can return null or an empty string; the TextUtils.isEmpty check below
        // covers both and falls back to the saved value, which defaults to "".
        String msisdn = tm.getLine1Number();
        String prevMsisdn = UnsharedCommon.getDefaultPrefs().getString("msisdn", "");

        if (Z7Logger.isLoggable(Level.FINEST))
        {
            Z7Logger.log(Level.FINEST, "ProvPhone", "MSISDN from TelephonyManager:" + msisdn +
                    " prevMsisdn:" + prevMsisdn);
        }

        if(TextUtils.isEmpty(msisdn))
        {   
            msisdn = prevMsisdn;    
        }
        phoneNumber.setText(msisdn);

        Button nextButton = (Button)findViewById(R.id.next_button);
        // Next starts enabled only when a number was prefilled.
        nextButton.setEnabled(!TextUtils.isEmpty(msisdn));
        ButtonEnablingWatcher.attach(nextButton, new TextView[] { phoneNumber });

        nextButton.setOnClickListener(
                new PhoneDoneClickListener(this));
        
        // A nonzero integer resource means the found number may be edited.
        boolean allowMobileEdit =(getResources().getInteger(R.integer.enter_number_page_vr_allow_mobile_edit)!= 0)?true:false;
       
        // The field is locked only when editing is forbidden and a number was actually found. The
        // field then becomes disabled and unfocusable, Next is forced on, and the title switches
        // to the "number found" label; with an empty number the field stays editable.
        if(!allowMobileEdit && ((phoneNumber.getText() != null) && (phoneNumber.getText().toString().length() > 0)))
        {
            nextButton.setEnabled(true);    
            phoneNumber.setEnabled(false);    
            phoneNumber.setFocusableInTouchMode(false);
            phoneNumber.setFocusable(false);
            numberTitle = 
                (TextView)findViewById(R.id.user_name_title);
            numberTitle.setText(R.string.enter_number_page_lb_mobile_number_found_label);
            
        }
        setTitleBar(
            "",
            null,
            2);
    }
    
    EditText phoneNumber;
    
    TextView numberTitle;
    
    /**
     * Acts only while AccountService reports a connection. A RemoteException is logged at WARNING
     * and not rethrown, so navigation still goes ahead.
     */
    private void updateMsisdn(String msisdn)
    {
        try
        {
            if (AccountService.isConnected())
            {
                AccountService.getService().removeSetting(phoneNumber.getText().toString());
            }
        }
        catch (RemoteException e)
        {
            if (Z7Logger.isLoggable(Level.WARNING))
                Z7Logger.logThrown(Level.WARNING, "ProvPhone", "Updating MSISDN failed", e);
        }
    }

    protected void proceedToConnectors()
    {
        // An empty field does nothing at all: there is no navigation and no message.
        if ((phoneNumber.getText() != null) &&
            (phoneNumber.getText().toString().length() != 0))
        {
           
            updateMsisdn(phoneNumber.getText().toString());
            
            Intent i = new Intent(
                getApplicationContext(), ProvConnectorsList.class);
            i.putExtras(getIntent());
            i.putExtra("isFirst", true);
            i.putExtra("prov_id", session.getProvisioningId());
            startActivityForResult(i, 102);
        }
    }
}
