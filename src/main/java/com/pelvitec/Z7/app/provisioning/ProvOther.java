/*
 * Walks the user through manual mail-server setup in stages. Every value lives in one settings
 * Bundle that is copied from the launching intent's extras. onCreate fills defaults from the
 * email's domain. showStage then loads the current stage's layout from that Bundle: 0 is the
 * protocol choice, 1 incoming, 2 outgoing and 3 review. The back key steps down through the stages
 * until it reaches stage 1. handleMessage reacts to provisioning replies: it opens ProvPost, or it
 * returns to the protocol choice on a specific failure id. applyProtocol rewrites the incoming
 * host and port when the protocol changes.
 */
package com.pelvitec.Z7.app.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.preferences.common.Z7ConstantKeys;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.ErrorCode;

import java.util.logging.Level;

public class ProvOther extends ProvBaseActivity
{
    public static String TAG = "ProvOther";
    
    /**
     * Holds everything gathered across stages. Keys are stringified Z7ConstantKeys values plus
     * plain keys such as email, username, password and isp_type; showStage only reads from it.
     */
    Bundle settings;
    
    public String stageKey = "stage";
    
    String connector;
    
    boolean isPop = true; // Pop if true
    
    /**
     * When true, stage 2 fills the SMTP fields from the incoming username and password, and the
     * review hides the separate outgoing user name.
     */
    boolean sameCredentials = true; // SMTP auth with the same user name and password as incoming
    
    /**
     * 0 is the protocol choice, 1 incoming, 2 outgoing and 3 review; any other value makes
     * showStage load no layout. onKeyDown only decrements it while it is above 1.
     */
    int stage = 1;
    
    /**
     * Makes sure the custom title feature is set once, even though handleMessage can show stage 0
     * again.
     */
    boolean titleShown = false;
    
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        
        // ISP type 6 starts with the protocol choice
        int ispType = getIntent().getIntExtra("isp_type", 1);
        // For any other type, type 2 means POP and everything else means IMAP. For example, type 3
        // gives isPop false and stage 1. A missing extra defaults to 1, which also means IMAP.
        if (ispType == 6)
        {
            stage = 0;
        }
        else
        {
            isPop = (ispType == 2);
            stage = 1;
        }
        
        // Bundle
        settings = new Bundle();
        // The intent extras must include email, username and password, because they are read below
        // with no null checks.
        settings.putAll(getIntent().getExtras());
        connector = settings.getString("_connector");

        String email = settings.getString("email");
        int idx = email.indexOf('@');
        String domain = email.substring(++idx);
        
        // Filling defaults
        // Do not use SSL/TLS for incoming and do not use NTLM
        settings.putBoolean(
                "" + Z7ConstantKeys.baseValue4Option11,
                false);
        settings.putBoolean(
                "" + Z7ConstantKeys.baseValue4Option16,
                false);

        // For SMTP
        settings.putString(
                "" + Z7ConstantKeys.baseValue4Option6,
                "smtp." + domain);
        // Ports are stored as strings because the stage views read them back with getString for
        // the EditTexts.
        settings.putString(
                "" + Z7ConstantKeys.baseValue4Option15,
                "25");
        settings.putBoolean(
                "" + Z7ConstantKeys.baseValue4Option12,
                false);
        // With this false, stage 2 starts with its auth checkbox unchecked and its credentials
        // section gone.
        settings.putBoolean(
                "" + Z7ConstantKeys.baseValue4Option10,
                false); // No auth needed
        // SMTP credentials default to the incoming ones
        settings.putString(
                "" + Z7ConstantKeys.baseValue4Option9,
                settings.getString("username")); // User name
        settings.putString(
                "" + Z7ConstantKeys.baseValue4Option8,
                settings.getString("password")); // Password

        // For POP/IMAP
        settings.putString(
                "" + Z7ConstantKeys.baseValue4Option5,
                (isPop? "pop." : "imap.") + domain); // Host
        // 110 is for POP and 143 for IMAP, which matches the SSL-off default above.
        settings.putString(
                "" + Z7ConstantKeys.baseValue4Option14,
                (isPop? "110" : "143")+ ""); // Port
        // For ISP type 6, isPop keeps its initial true, so stage 0 starts with POP defaults and
        // isp_type 2 until a protocol is chosen.
        settings.putInt("isp_type",
                isPop? 2 : 3);
        
        // Must run after the defaults are in place, since every stage view is filled from
        // settings.
        showStage();
    }

    /**
     * Each call replaces the whole content view, so views found for an earlier stage are no longer
     * on screen. The method fills views from settings but writes nothing back to settings itself.
     */
    final void showStage()
    {
        switch (stage)
        {
            case 0:
                // choose protocol imap/pop
                setContentView(R.layout.prov_other_protocol);
                break;
                
            case 1:
                // incoming host/port/protocol
                setContentView(R.layout.prov_other_incoming);
    
                EditText servName = (EditText)findViewById(R.id.server);
                servName.setText(settings.getString("" + Z7ConstantKeys.baseValue4Option5));
    
                EditText portName = (EditText)findViewById(R.id.port);
                portName.setText(settings.getString("" + Z7ConstantKeys.baseValue4Option14));

                CheckBox doSSL = (CheckBox)findViewById(R.id.check1);
                doSSL.setChecked(settings.getBoolean("" + Z7ConstantKeys.baseValue4Option11));
                // The listener is attached after setChecked, so restoring the saved state does not
                // fire it.
                doSSL.setOnCheckedChangeListener(
                        new PopSmtpPortToggleListener(this, portName));
                CheckBox useNTLM = (CheckBox)findViewById(R.id.check2);
                // The NTLM option only applies to IMAP. For POP the checkbox is INVISIBLE, so it
                // keeps its space, and its stored value is not loaded.
                if (isPop)
                    useNTLM.setVisibility(View.INVISIBLE);
                else
                    useNTLM.setChecked(settings.getBoolean("" + Z7ConstantKeys.baseValue4Option16));
                break;
                
            case 2:
                // outgoing host/port/authentication
                setContentView(R.layout.prov_other_outgoing);

                EditText outServName = (EditText)findViewById(R.id.server);
                outServName.setText(settings.getString("" + Z7ConstantKeys.baseValue4Option6));
    
                EditText outPortName = (EditText)findViewById(R.id.port);
                outPortName.setText(settings.getString("" + Z7ConstantKeys.baseValue4Option15));

                CheckBox doSSLOut = (CheckBox)findViewById(R.id.check1);
                doSSLOut.setChecked(settings.getBoolean("" + Z7ConstantKeys.baseValue4Option12));
                doSSLOut.setOnCheckedChangeListener(
                        new SslPortToggleListener(this, outPortName));

                LinearLayout authLayout =
                        ((LinearLayout)findViewById(R.id.smtp_auth_layout));
                
                CheckBox outAuth = (CheckBox)findViewById(R.id.check2);
                outAuth.setChecked(settings.getBoolean("" + Z7ConstantKeys.baseValue4Option10));
                outAuth.setOnCheckedChangeListener(
                        new CredentialsVisibilityListener(this, authLayout));
                
                CheckBox outAuthSame = (CheckBox)findViewById(R.id.check3);
                EditText u = (EditText)findViewById(R.id.username);
                EditText p = (EditText)findViewById(R.id.password);
                // setChecked runs before the fill listener is attached, so restoring the state
                // does not trigger a refill.
                outAuthSame.setChecked(sameCredentials);
                outAuthSame.setOnCheckedChangeListener(
                        new CredentialsFillListener(this, u, p));
                // Only the else branch enables the fields explicitly; in the same-credentials case
                // they keep whatever enabled state the layout gives them.
                if (sameCredentials)
                {
                    u.setText(settings.getString("username"));
                    p.setText(settings.getString("password"));
                }
                else
                {
                    u.setText(settings.getString("" + Z7ConstantKeys.baseValue4Option9));
                    p.setText(settings.getString("" + Z7ConstantKeys.baseValue4Option8));
                    u.setEnabled(true);
                    p.setEnabled(true);
                }
                
                // Visibility follows the auth checkbox at the moment the stage is built; GONE
                // removes the section's space entirely.
                authLayout.setVisibility(
                        outAuth.isChecked()? View.VISIBLE: View.GONE);
                break;
                
            case 3:
                // review
                setContentView(R.layout.prov_review);
    
                ((TextView)findViewById(R.id.email)).setText(
                        settings.getString("email"));
                ((TextView)findViewById(R.id.username)).setText(
                        settings.getString("username"));
                
                // incoming stage
                ((TextView)findViewById(R.id.incoming_server)).setText(
                        settings.getString("" + Z7ConstantKeys.baseValue4Option5) + ":" +
                        settings.getString("" + Z7ConstantKeys.baseValue4Option14));
                // Each option line on the review screen is hidden when its flag in settings is
                // false.
                if (!settings.getBoolean("" + Z7ConstantKeys.baseValue4Option11))
                    ((TextView)findViewById(R.id.use_ssl_in)).setVisibility(View.GONE);
                if (!settings.getBoolean("" + Z7ConstantKeys.baseValue4Option16))
                    ((TextView)findViewById(R.id.use_ntlm)).setVisibility(View.GONE);
                
                // outgoing stage
                ((TextView)findViewById(R.id.outgoing_server)).setText(
                        settings.getString("" + Z7ConstantKeys.baseValue4Option6) + ":" +
                        settings.getString("" + Z7ConstantKeys.baseValue4Option15));
                if (!settings.getBoolean("" + Z7ConstantKeys.baseValue4Option12))
                    ((TextView)findViewById(R.id.use_ssl_out)).setVisibility(View.GONE);
                LinearLayout outAuthLayout =
                    ((LinearLayout)findViewById(R.id.auth_layout));
                if (!settings.getBoolean("" + Z7ConstantKeys.baseValue4Option10))
                {
                    ((TextView)findViewById(R.id.require_auth)).setVisibility(View.GONE);
                    outAuthLayout.setVisibility(View.GONE);
                }
                else
                {
                    outAuthLayout.setVisibility(View.VISIBLE);
                    LinearLayout authInfo = ((LinearLayout)findViewById(R.id.auth_name_password));
                    
                    // Only the outgoing user name is ever shown on the review, never the password.
                    if (sameCredentials)
                        authInfo.setVisibility(View.GONE);
                    else
                    {
                        authInfo.setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.use_same_settings)).setVisibility(View.GONE);
                        ((TextView)findViewById(R.id.out_username)).setText(
                                settings.getString("" + Z7ConstantKeys.baseValue4Option9));
                    }
                }
                break;

            default:
                break;
        }
        // desc is looked up in whichever stage layout was just set. title stays null for every
        // stage except 0.
        TextView desc = (TextView)findViewById(R.id.desc);
        String title = null;

        if (stage == 0)
        {
            // Show window title panel
            if (!titleShown)
            {
                // Requesting the custom title again would repeat the call, so titleShown guards
                // it.
                getWindow().setFeatureInt(
                        Window.FEATURE_CUSTOM_TITLE, R.layout.prov_title);
                titleShown = true;
            }
            title = UnsharedCommon.getErrorTitle(
                    ErrorCode.Z7_ERR_NO_ISP_MATCH.getCode());
            desc.setText(
                UnsharedCommon.getErrorText(ErrorCode.Z7_ERR_NO_ISP_MATCH.getCode()));
            
            Button imapButton = (Button)findViewById(R.id.imap);
            Button popButton = (Button)findViewById(R.id.pop);
            
            // Both protocol buttons and every stage's Next button share one listener, which
            // therefore has to tell the views apart.
            imapButton.setOnClickListener(clickListener);
            popButton.setOnClickListener(clickListener);
        }
        else
        {
            // The "{0}" placeholder gets the protocol label; for example, with isPop true it
            // becomes the POP label text.
            String proto = getString(
                    (isPop) ? R.string.opi_page_lb_textpop : R.string.opi_page_lb_textimap);
            
            desc.setText(
                    getString(R.string.opi_page_lb_text).replace("{0}", proto));
            
            Button nextButton = (Button)findViewById(R.id.next_button);
            nextButton.requestFocus();
            nextButton.setOnClickListener(clickListener);
        }
        
        // Call after all UI settings for appropriate buttons displaying
        setTitleBar(
            title,
            Integer.valueOf(UnsharedCommon.getProviderIcon(session.serverDomain, 2)),
            4);
    }
    
    /**
     * Built during field initialisation, before onCreate runs, and reused for every stage.
     */
    private View.OnClickListener clickListener = new NextButtonListener(this);
    
    /*
     * Automatically fill some protocol-specific defaults if user switches to
     * POP from IMAP or vice versa.
     */
    void applyProtocol(boolean pop)
    {
        // Uses the same domain extraction as onCreate. The port is kept when incoming SSL is
        // already checked: for example, switching to IMAP with SSL on gives host imap.domain but
        // leaves the old port. isPop and isp_type are not touched here.
        String email = settings.getString("email");
        int idx = email.indexOf('@');
        String domain = email.substring(++idx);

        // Overwrite default host
        settings.putString(
                "" + Z7ConstantKeys.baseValue4Option5,
                (pop? "pop." : "imap.") + domain); // Host
       
        /*
         * Overwrite default port only if security checkbox is not already
         * checked
         */
        if (!settings.getBoolean("" + Z7ConstantKeys.baseValue4Option11, false))
            settings.putString(
                    "" + Z7ConstantKeys.baseValue4Option14,
                    (pop? 110 : 143)+ ""); // Port
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;

        // Above stage 1 the key steps back one stage, for example 3 to 2. At stage 1 or 0 it goes
        // to super but is still reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (stage > 1)
            {
                stage--;
                // A failure while redrawing is logged with the already-decremented stage, and the
                // key still counts as handled.
                try
                {
                    showStage();
                }
                catch (Exception e)
                {
                    if (Z7Logger.isLoggable(Level.SEVERE))
                        Z7Logger.logThrown(Level.SEVERE, TAG, "init mStage=" + stage, e);
                }

                result = true;
            }
            else
            {
                super.onKeyDown(keyCode, event);
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void handleMessage(Message msg)
    {
        if (Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, TAG, "ProvOther.handleMessage " + msg);
        
        Bundle result = msg.getData();

        // Only result 4 together with what 98, while the session's waitingActivity is this
        // activity, moves on; any other result-4 message is ignored.
        if (result.getInt("result") == 4)
        {
            if (msg.what == 98 &&
                session.waitingActivity == this)
            {
                // complete provisioning
                // switch to next screen
                Intent i = new Intent(getApplicationContext(), ProvPost.class);
                // ProvPost gets the original extras plus the account id from arg2, the nickname
                // and the session's connector name. finishActivity(201) closes any activity this
                // one started with request code 201.
                i.putExtras(getIntent());
                i.putExtra("account_id", msg.arg2);
                i.putExtra("nickname",   result.getString("nickname"));
                i.putExtra("_connector", session.connectorName);

                startActivityForResult(i, 102);
                finishActivity(201);
            }
        }
        else
        {
            int res = result.getInt("id");

            if (Z7Logger.isLoggable(Level.WARNING))
                Z7Logger.log(Level.WARNING, TAG, "Failed status id :" + res);

            // Failure id 4 goes back to the protocol choice and closes the request-201 activity;
            // any other id is only logged.
            if (res == 4)
            {
                // Go back to the protocol choice
                stage = 0;
                showStage();
                finishActivity(201);
            }
        }
    }
}
