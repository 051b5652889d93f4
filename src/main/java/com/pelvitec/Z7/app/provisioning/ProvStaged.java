/*
 * Presents a staged account and carries it into one of several provisioning screens. The account
 * is picked by the intent's "provider" index into session.connectors. onCreate fills the header
 * and body text from the staged record that session.findStagedAccount returns, and wires the
 * accept and defer buttons. proceedWithStagedAccount either adds a fully staged account straight
 * through AccountService and opens ProvProgress, or sends the user to ProvLogin.
 * openLoginForStaged routes to ProvLogin or ProvWE by connector protocol. When an add succeeds,
 * handleMessage moves on to ProvPost and closes the progress screen started with request 201.
 */
package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.app.AccountService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.CommonUtils;

import java.util.List;
import java.util.logging.Level;

public class ProvStaged extends ProvBaseActivity
{
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(R.layout.prov_staged);

        // The other methods read session.connectors.get(index) without a null check, so without a
        // list this activity stops here.
        if(session.connectors == null)
        {
            if(Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, "ProvStaged", "connectors list not set. aboring.");
            finish();
            return;
        }
        
        Intent i = getIntent();
        
        // A missing "provider" extra falls back to index 0. proceedWithStagedAccount and
        // openLoginForStaged read the same extra again, so all three resolve the same connector.
        int index = i.getIntExtra("provider", 0);
        
        IntArrayMap connector = (IntArrayMap) session.connectors.get(index);
        IntArrayMap stagedInfo = session.findStagedAccount(connector);
        
        // With no staged record the failure is only logged. The layout stays up with no text
        // filled in and no button listeners, and the activity is not finished.
        if(stagedInfo == null)
        {
            if(Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, "ProvStaged", "Couldn't retrieve staged account info for connector index " + index);
        }
        else
        {
            // other_id is a string resource id. Its text becomes session.connectorName, which
            // openLoginForStaged later tests for "Other" and "POP".
            int other_id = i.getIntExtra("other_id", -1);
            if(other_id != -1)
                session.connectorName = getString(other_id);
            
            String username = stagedInfo.getString(20);
            
            // A record with a null or empty username gets no prompt and no button listeners, the
            // same as a missing record.
            if(CommonUtils.isNullOrEmpty(username))
            {
                if(Z7Logger.isLoggable(Level.SEVERE))
                    Z7Logger.log(Level.SEVERE, "ProvStaged", "Couldn't retrieve username from staged account info");
            }
            else
            {
                String domain = null;
                int isp_type = stagedInfo.getInt(10, -1);
                
                // the domain shown in the prompt depends on the account type
                switch(isp_type)
                {
                // Types 0 and 1 take the domain from field 38, types 3 and 8 from field 60, and
                // type 2 from session.serverDomain. Any other type, including the -1 default,
                // leaves domain null.
                case 0:
                case 1:
                    domain = stagedInfo.getString(38);
                    break;
                case 3:
                case 8:
                    domain = stagedInfo.getString(
                            60);
                    break;
                case 2:
                    domain = session.serverDomain;
                    break;
                }
                
                
                String prompt;
                // The work text gets the username in {0} and the domain in {1}. For example, type
                // 2 with an empty serverDomain picks the non-work text and fills only {0}.
                if(domain!=null && domain.length() > 0)
                    prompt = getString(R.string.invite_desc_work_info);
                else
                    prompt = getString(R.string.invite_desc_non_work_info);

                if (!CommonUtils.isNullOrEmpty(domain))
                {
                    prompt = prompt.replace("{0}", username);
                    prompt = prompt.replace("{1}", domain);
                }
                else
                {
                    prompt = prompt.replace("{0}", username);
                }

                // Field 70 holding "true" in any letter case selects the fully staged options
                // text. A missing field reads as "" and keeps the regular text. Either way {0} and
                // {1} become the accept and save-for-later button labels.
                String fully_staged = stagedInfo.getStringOrDefault(70, "");
                
                String options_text = getString(R.string.invite_desc_options);
                if(fully_staged.equalsIgnoreCase("true"))
                    options_text = getString(R.string.invite_desc_options_fully_staged_credentials);
                
                options_text = options_text.replace("{0}", getString(R.string.button_accept));
                options_text = options_text.replace("{1}", getString(R.string.button_save_for_later));
                
               ((TextView)findViewById(R.id.staged_header)).setText(prompt);
                ((TextView)findViewById(R.id.staged_body)).setText(options_text);
                
                ((Button)findViewById(R.id.staged_accept)).setOnClickListener(new StagedPrimaryClickListener(this));
                ((Button)findViewById(R.id.staged_defer)).setOnClickListener(new StagedSecondaryClickListener(this));
                
            }
        }
    }
    
    /**
     * Takes for granted that findStagedAccount returns a record for this connector; onCreate wires
     * the buttons only when it does. The record's field 70 decides between adding the account
     * directly and opening ProvLogin.
     */
    final void proceedWithStagedAccount()
    {
        Intent i = getIntent();
        
        int index = i.getIntExtra("provider", 0);
        
        IntArrayMap connector = (IntArrayMap) session.connectors.get(index);
        IntArrayMap stagedInfo = session.findStagedAccount(connector);
        
        int isp_type = stagedInfo.getInt(10, -1);
        String username = stagedInfo.getString(20);
        String emailAddress = stagedInfo.getStringOrDefault(12, null);
        
        String msn_email_addresses = stagedInfo.getString(38);
        
        String owa_address = stagedInfo.getStringOrDefault(60, ""); 
        
        String fully_staged = stagedInfo.getStringOrDefault(70, ""); 
        
        // A fully staged account is added with an empty password. The email, connector and url
        // keys are included only when their fields are non-empty. The connector name (field 11),
        // the connector's type (field 50, default 1) and the staged id (field 28, default -1) go
        // into the same Bundle.
        if(fully_staged.equalsIgnoreCase("true"))
        {
        	if (Z7Logger.isLoggable(Level.INFO))
        		Z7Logger.log(Level.INFO, "ProvStaged", "Adding fully staged account");
        	
        	Bundle b = new Bundle();
        	
        	b.putString("username", username);
        	b.putString("password", "");
        	
        	if(!CommonUtils.isNullOrEmpty(emailAddress))
        		b.putString("email", emailAddress);
        	
        	// The staged field is read with getString, with no default, so it may be null.
        	if(msn_email_addresses != null && msn_email_addresses.length() > 0)
        		b.putString("connector", msn_email_addresses);
        		
            if(owa_address.length() > 0)
        		b.putString("url", owa_address);
            
            Spinner spinner = (Spinner) findViewById(R.id.icon);
            // findViewById returns null when the current layout has no view with this id, and then
            // the server keys are left out of the Bundle.
            if(spinner != null)
            {
                b.putString("server", (String)spinner.getSelectedItem());
                b.putInt("server_pos", spinner.getSelectedItemPosition());
            }
            
        	b.putString("_connector", connector.getString(11));
        	b.putInt("isp_type", connector.getInt(50, 1));
        	b.putBoolean("ignore_cert", false);
        	
        	b.putLong("stagedID", stagedInfo.getLong(28, -1L));
        	
        	try
			{
        		// When the service is not connected, no account is added and no callbacks are
        		// registered. The code still goes on to open ProvProgress.
        		if(AccountService.isConnected())
        		{
					// A result reaches a handler once (ServiceClient then drops it): each try
					// listens for its own (98, 99) before it asks.
					accountHelper.registerCallback(98, handler);
					accountHelper.registerCallback(99, handler);
					long id = AccountService.getInstance().addAccount(b);
					
					// An id of -1 shows the already-provisioned toast and returns before
					// ProvProgress is started. Otherwise waitingActivity marks this activity as
					// the one handleMessage should act on.
					if(id == -1)
					{
						Toast.makeText(this, R.string.alreadyProvisioned, Toast.LENGTH_SHORT).show();
						return;
					}
					else
					{
	                    session.waitingActivity = this;
					}
        		}
			}
			catch (RemoteException e)
			{
				// After a RemoteException the method still falls through and opens ProvProgress.
				if (Z7Logger.isLoggable(Level.SEVERE))
					Z7Logger.logThrown(Level.SEVERE, "ProvStaged", "Adding account failed", e);
			}
        	

        	if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, "ProvStaged", "sent additional connector data:");
        
        	
        	// ProvProgress gets this activity's extras plus the alert and text flags. NO_HISTORY
        	// keeps it off the back stack. Request 201 lets handleMessage and the login paths
        	// close it with finishActivity(201).
        	Intent iProg = new Intent(getApplicationContext(), ProvProgress.class);
            iProg.putExtras(getIntent());
            iProg.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            iProg.putExtra("is_alert", true);
            iProg.putExtra("progress_cancel_text", getText(R.string.prov_cancel_login_dialog_title));
            iProg.putExtra("progress_text", getText(R.string.finalize_login_page_lb_text));
            iProg.putExtra("disable_errors", true);
            startActivityForResult(iProg, 201);
            

        }
        else
        {
        	// A partly staged account goes to ProvLogin with staged=true, the username, the
        	// original extras and the provider index. Type-specific extras follow: types 0 and 1
        	// get the connector name from field 38, and types 3 and 8 get the url from field 60.
        	if (Z7Logger.isLoggable(Level.INFO))
        		Z7Logger.log(Level.INFO, "ProvStaged", "Adding staged account");
        	
        	Intent intent = new Intent();
            
            intent.putExtras(getIntent());

            String connectorName = connector.getString(11);
            String protocol = connector.getString(49);
            
            intent.setClass(this, ProvLogin.class);
            
            intent.putExtra("staged", true);
            intent.putExtra("username", username);
            
            switch(isp_type)
            {
            case 0:
            case 1:
                intent.putExtra("connector", true);
                intent.putExtra("connector_name", msn_email_addresses);
                break;
            case 3:
            case 8:
                intent.putExtra("owa", true);
                intent.putExtra("url", owa_address);
                break;
                }
            // With the "msn" protocol the email extra is the username. Otherwise it is field 12,
            // which may be null.
            if("msn".equalsIgnoreCase(protocol))
            {
                intent.putExtra("msn", true);
                intent.putExtra("email", username);
            }
            else
                intent.putExtra("email", emailAddress);
            
            // connectorName (field 11) must not be null here. For example, a name such as "Other
            // POP" selects the POP label resource, and any other "Other..." name selects the IMAP
            // label.
            if(connectorName.startsWith("Other"))
            {
                intent.putExtra("other", true);
                intent.putExtra("other_id", connectorName.contains("POP") ? R.string.opi_page_lb_textpop : R.string.opi_page_lb_textimap);
            }   
            
            intent.putExtra("provider", index);
            startActivityForResult(intent, 102);
            
            // Closes a ProvProgress this activity opened with request 201, if one is running.
            finishActivity(201);
        }
    }
    
    final void openLoginForStaged() 
    {
        Intent i = getIntent();
        
        int index = i.getIntExtra("provider", 0);
        
        IntArrayMap connector = (IntArrayMap) session.connectors.get(index);
        session.findStagedAccount(connector);
        
        Intent intent = new Intent();
        intent.putExtras(getIntent());

        // Connector field 10, default 1, decides the route. Types 0, 1, 3 and 8 go to the else
        // branch. Any other type goes to ProvLogin, with the msn and other flags taken from
        // session state rather than from the connector.
        short protocol = connector.getShort(10, (short) 1);
        // owa: the connector or its first account is an OWA account
        // ms: the connector itself is an OWA account
        boolean owa = 3 == protocol || 8 == protocol;
        // ms keeps the connector's own result before the affiliated-account check can set owa.
        // Only a connector that is itself type 3 or 8 adds owa_only.
        boolean ms = owa;
        

        if(protocol != 0 && protocol != 1 && !owa)
        {
            intent.setClass(this, ProvLogin.class);
            if("msn".equalsIgnoreCase(session.serverDomain))
            {
                intent.putExtra("msn", true);
            }
            if(!TextUtils.isEmpty(session.connectorName) && session.connectorName.startsWith("Other"))
            {
                intent.putExtra("other", true);
                intent.putExtra("other_id", session.connectorName.contains("POP") ? R.string.opi_page_lb_textpop : R.string.opi_page_lb_textimap);
            }   
        }
        else
        {
            if(!owa)
            {
                // For types 0 and 1, field 63 lists affiliated accounts. Example: connector type 1
                // whose first account is type 8 goes to ProvWE with owa but without owa_only, so
                // ProvWE shows its full work layout.
                List affiliatedConnectors = connector.getList(63);
            
                if(affiliatedConnectors != null && !affiliatedConnectors.isEmpty())
                {
                    // Only the first affiliated account is checked.
                    IntArrayMap anAccount = (IntArrayMap)affiliatedConnectors.get(0);
                    if(anAccount != null)
                    {
                        protocol = anAccount.getShort(10, (short) 1);
                        if(3 == protocol || 8 == protocol)
                        {
                            owa = true;
                        }
                    }
                }   
            }
        	

            if(owa)
            {
                intent.putExtra("owa", true);
                if(ms)
                    intent.putExtra("owa_only", true);
                
                intent.setClass(this, ProvWE.class);
            }
            else
            {
                intent.setClass(this, ProvLogin.class);
                intent.putExtra("connector", true);
            }
        }

        // Every route forwards the provider index and uses request 102, then closes any
        // ProvProgress opened with 201.
        intent.putExtra("provider", index);
        startActivityForResult(intent, 102);

        finishActivity(201);
        
        
    }

    @Override
    protected void handleMessage(Message msg) 
    {
        if(Z7Logger.isLoggable(Level.INFO))
            Z7Logger.log(Level.INFO, "ProvStaged", "ProvLogin. handleMessage " + msg);
        // Result 4 is the success path. Any other result only logs its "id": the switch has just a
        // default case, so each id is logged at SEVERE.
        int event = msg.getData().getInt("result");
        if(event == 4)
        {
            // Only a 98 message moves on, and only while this activity is the session's
            // waitingActivity. A success on 99, or a 98 while another activity waits, does nothing
            // here.
            if(msg.what == 98 && session.waitingActivity == this)
            {
                Intent intent = new Intent(this, ProvPost.class);
                intent.putExtras(getIntent());
                
                // arg2 carries the new account's id. _connector is taken from
                // session.connectorName, which other_id may have set in onCreate.
                intent.putExtra("account_id", msg.arg2);
                intent.putExtra("provider", getIntent().getIntExtra("provider", 0));
                intent.putExtra("nickname", msg.getData().getString("nickname"));
                intent.putExtra("_connector", session.connectorName);
                
                startActivityForResult(intent, 102);
                
                finishActivity(201);
            }
        }
        else
        {
            int id = msg.getData().getInt("id");
            if(Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, "ProvStaged", "Failed status id :" + id);
            switch(id)
            {
            default: 
                if(Z7Logger.isLoggable(Level.SEVERE))
                    Z7Logger.log(Level.SEVERE, "ProvStaged", "error id not yet handled. " + id);
            }
        }

    }

}
