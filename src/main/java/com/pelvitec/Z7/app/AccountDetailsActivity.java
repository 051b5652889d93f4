/*
 * Shows a per-account status screen with mail, contacts and calendar lines, driven by status
 * bundles passed to applyStatus. onResume first hides the body by calling applyStatus(null). If
 * the service is connected, it then registers refreshHandler for the
 * account-status-details-changed callback and calls cancelAccountSync for this account. onPause
 * unregisters the handler, so callbacks are only registered while the screen is resumed. Each
 * service's state byte becomes text through describeStatus and is joined with a sync percentage in
 * setStatusLine, while percentFlags keeps across calls which services have reported a percentage.
 */
package com.pelvitec.Z7.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.client.account.AccountManager2;
import com.pelvitec.Z7.client.account.AccountRecord;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.ConnectionStatus;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class AccountDetailsActivity extends Z7AppBaseActivity {

    int accountId;
    private byte status;
    private String accountName;
    private boolean autoHide;
    boolean paused = true;
    private int iconResId;
    private boolean statusFinished;
    /**
     * Launch extra; 5 selects the large account icon in onCreate, any other value the normal one.
     */
    private int scope = 0;
    /**
     * Bit mask of services that have reported a percentage (1 email, 2 contacts, 4 calendar); it
     * lasts for the life of the activity, so a later -1 for that service shows "100%" instead of
     * blank.
     */
    private int percentFlags = 0;

    /**
     * The same instance is passed to registerCallback in onResume and to unregisterCallback in
     * onPause.
     */
    final Handler refreshHandler = new AccountDetailsHandler(this);

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        accountId = getIntent().getIntExtra("account_id", 0);
        accountName = getIntent().getStringExtra("name");
        autoHide = getIntent().getBooleanExtra("autohide", false);
        scope = getIntent().getIntExtra("scope", 0);
        if(scope == 5)
        {
            iconResId = AppUtilities.getLargeAccountIcon(getIntent().getStringExtra("name_id"));
        }
        else
        {
            iconResId = AppUtilities.getAccountIcon(getIntent().getStringExtra("name_id"));
        }
        
        
        // The check runs after the extras and icon are read but before any layout is set, so a
        // missing or zero account_id ends creation with an exception.
        if (accountId == 0)
            throw new IllegalArgumentException("AccountDetailsActivity must be called with an account_id extra");
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.account_status_details);
        
        ImageView iconView = (ImageView) findViewById(R.id.acc_icon);
        iconView.setImageResource(iconResId);

        ((TextView) findViewById(R.id.acc_nickname)).setText(accountName);

        TextView txt;
        txt = (TextView) findViewById(R.id.text_email);
        txt.setText(R.string.menu_item_email);
        txt = (TextView) findViewById(R.id.text_contacts);
        txt.setText(R.string.menu_item_contacts);
        txt = (TextView) findViewById(R.id.text_calendar);
        txt.setText(R.string.menu_item_calendar);

        ((Button) findViewById(R.id.button_hide)).setOnClickListener(
                new AccountDetailsCloseListener(this));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        accountHelper.unregisterCallback(CallbackType2.Z7_CALLBACK_ACCOUNT_STATUS_DETAILS_CHANGED.getCode(), refreshHandler);
        paused = true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A null bundle hides layout_body, so the body stays hidden until a status bundle is
        // applied.
        applyStatus(null);
        paused = false;
        
        if (!app.isServiceConnected()) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.log(Level.SEVERE, "AccountDetailsActivity", "could not get hold of IService binder. exit.");
            }
        } else {
            accountHelper.registerCallback(CallbackType2.Z7_CALLBACK_ACCOUNT_STATUS_DETAILS_CHANGED.getCode(), refreshHandler);
            try {
                app.getServiceInterface().cancelAccountSync(accountId);
            } catch (RemoteException e) {
                if (Z7Logger.isLoggable(Level.SEVERE)) {
                    Z7Logger.logThrown(Level.SEVERE, "AccountDetailsActivity", "", e);
                }
            }
        }
    }


    /**
     * Returns true only after calling finish() because autoHide is set and statusFinished is true;
     * every other path, including a null bundle, returns false.
     */
    public boolean applyStatus(Bundle bundle) {
        View v = findViewById(R.id.layout_body);

        if (bundle == null) {
            v.setVisibility(View.INVISIBLE);
            return false;
        }
        v.setVisibility(View.VISIBLE);

        byte[] serviceStatus = null;
        // Each of the three services starts at -1, meaning no percentage; this default is kept
        // unless status is 7.
        byte[] serviceSyncPercentage = new byte[]{-1, -1, -1};

        status = bundle.getByte("status");
        if (status == 7 && status != 7) {
            statusFinished = true;
        } else {
            statusFinished = false;
        }

        if (autoHide && statusFinished) {
            finish();
            return true;
        }

        AccountRecord autual = AccountManager2.findRecord(accountId, getApplicationContext());
        serviceStatus = bundle.getByteArray("services");
        // percentages are only read in status 7
        if (status == 7) {
            serviceSyncPercentage = bundle.getByteArray("percentages");
        }

        // Status 6 on the stored account record shows the renew button, but only while
        // SubscriptionStatus.enabled is true.
        if (autual.getStatus() == 6) {
            if (SubscriptionStatus.enabled == true) {
                if (Z7Logger.isLoggable(Level.FINE)) {
                    Z7Logger.log(Level.FINE, "AccountDetailsActivity", "Subscription expired");
                }

                Button renew = (Button) findViewById(R.id.button_renew_subscription);
                renew.setVisibility(View.VISIBLE);
                renew.setOnClickListener(new RenewSubscriptionClickListener(this));
            }
        }

        ImageView statusIcon = (ImageView) findViewById(R.id.icon_acc_status);
        ConnectionStatus accountSyncState = AppUtilities.getAccountSyncState(accountId);
        statusIcon.setImageResource(AppUtilities.getStatusIcon(accountSyncState));

        View line1 = findViewById(R.id.line_email);
        View line2 = findViewById(R.id.line_contacts);
        View line3 = findViewById(R.id.line_calendar);

        // service states are indexed from 1 (mail, contacts, calendar), percentages from 0
        boolean servicesKnown =
                (serviceStatus[1] != -1 &&
                        ((status == 1) ||
                                (status == 2) ||
                                (status == 3) ||
                                (status == 7)));

        // servicesKnown needs a mail state other than -1 and status 1, 2, 3 or 7. Otherwise status
        // 6 or 4 puts a message into the shared account_expired view; for example, status 4 for an
        // account named "Work" shows relogin_required with {0} replaced by "Work".
        if (!servicesKnown && status == 6) {
            final TextView subscriptionEnded = ((TextView) findViewById(R.id.account_expired));
            subscriptionEnded.setText(getString(R.string.settings_status_details_subscription_expired));
            subscriptionEnded.setVisibility(View.VISIBLE);
        } else if (!servicesKnown && status == 4) {
            final TextView reloginRequired = ((TextView) findViewById(R.id.account_expired));
            reloginRequired.setText(getString(R.string.relogin_required).replace("{0}", accountName));
            reloginRequired.setVisibility(View.VISIBLE);
        }

        if (servicesKnown) {
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.VISIBLE);
            line3.setVisibility(View.VISIBLE);

            String email = null;
            // Example: a percentage byte of 42 gives "42%" and sets bit 1; a later bundle with -1
            // for email then gives "100%", while a service that never reported a percentage stays
            // blank.
            if (serviceSyncPercentage[0] >= 0) {
                email = (int)serviceSyncPercentage[0] + "%";
                // whenever we've had a percentage, remember for next time
                percentFlags |= 1;
            } else {
                if ((percentFlags & 1) != 0)
                    email = "100%";
                else
                    email = "";
            }

                // The line text is describeStatus of the service byte, a space, then the
                // percentage, e.g. the enabled text followed by " 42%"; with an empty percentage
                // the text ends in a space.
                setStatusLine(R.id.account_email_status_type, R.string.menu_item_email, serviceStatus[1], email);

            String contacts = null;
            if (serviceSyncPercentage[1] >= 0) {
                contacts = (int)serviceSyncPercentage[1] + "%";
                percentFlags |= 2;
            } else {
                if ((percentFlags & 2) != 0)
                    contacts = "100%";
                else
                    contacts = "";
            }

                setStatusLine(R.id.account_contacts_status_type, R.string.menu_item_contacts, serviceStatus[2], contacts);

            String calendar = null;
            if (serviceSyncPercentage[2] >= 0) {
                calendar = (int)serviceSyncPercentage[2] + "%";
                percentFlags |= 4;
            } else {
                if ((percentFlags & 4) != 0)
                    calendar = "100%";
                else
                    calendar = "";
            }

                setStatusLine(R.id.account_calendar_status_type, R.string.menu_item_calendar, serviceStatus[3], calendar);

            // The email line always stays visible here because servicesKnown already required its
            // state to differ from -1; contacts and calendar are hidden one by one when their
            // state is -1, after their text was set.
            if (serviceStatus[2] == -1) {
                line2.setVisibility(View.GONE);
            }

            if (serviceStatus[3] == -1) {
                line3.setVisibility(View.GONE);
            }
        } else {
            // Without known service states all three lines are hidden, even when a status 6 or 4
            // message is shown above them.
            line1.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        }
        return false;
    }
    
    private void setStatusLine(int lineId, int lblStatusId, byte status, String percentage) {               
        String statusDesc = describeStatus(status);
        StringBuilder builder = new StringBuilder(statusDesc);
        builder.append(" ").append(percentage);
        ((TextView)findViewById(lineId)).setText(builder.toString());
    }

    public String describeStatus(byte serviceStatus) {
        final int resId;

        // States 2 and 3 share the general error text; any other value, including -1 for an absent
        // service, maps to the invalid text.
        switch (serviceStatus) {
        case 0:
            resId = R.string.settings_service_status_disabled;
            break;
        case 1:
            resId = R.string.settings_service_status_enabled;
            break;
        case 2:
        case 3:
            resId = R.string.general_error_text;
            break;        
        default:
            resId = R.string.settings_service_status_invalid;
            break;
        }

        return (String)getText(resId);
    }
}
