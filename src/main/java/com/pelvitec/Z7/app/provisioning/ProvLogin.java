/*
 * Runs the credentials step of provisioning for one connector, chosen from session.connectors by
 * the "provider" extra. It fits the labels, the optional email and connector rows and a service
 * spinner to the "msn", "owa", "other", "connector" and "staged" extras. The Next button, wired to
 * LoginSubmitListener, is enabled only while the required fields hold text; startProgressScreen
 * opens ProvProgress as request 201. Account events 98 and 99 reach handleAccountResult, which
 * moves on to ProvPost after a success, or to a certificate dialog or ProvOther after a failure.
 * Subscription errors and returns from child activities come in through handleSubscriptionMessage
 * and onActivityResult.
 */
package com.pelvitec.Z7.app.provisioning;

import com.pelvitec.Z7.app.AccountService;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.SubscriptionStatus;
import com.pelvitec.Z7.app.AppUtilities;
import com.pelvitec.Z7.app.ButtonEnablingWatcher;
import com.pelvitec.Z7.app.im.ImLoginSettingsHelper;
import com.pelvitec.Z7.logging.IpcUtils;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.Z7.util.ErrorCode;
import com.pelvitec.collection.IntArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class ProvLogin extends ProvBaseActivity {
    
    /**
     * Request codes for which onActivityResult reopens the progress screen and clears
     * pendingAccountId instead of passing the result on to the base class.
     */
    private static final int DIALOG_RETURN_SDCARD = 30419;
    private static final int DIALOG_RETURN_DEFAULT = 30420;

    // CONTROLS
    EditText userNameField;
    EditText passwordField;
    EditText emailField;
    EditText connectorField;
    private Button nextButton;

    /**
     * One instance per activity, attached to the Next button near the end of onCreate.
     */
    View.OnClickListener nextClickListener = new LoginSubmitListener(this);
    
    // STATE
    Bundle accountParams = new Bundle();
    // connector data
    IntArrayMap connector;
    /**
     * Read once from the "msn" extra in onCreate. It picks the layout, how the spinner is set up
     * and which fields gate the Next button, and it makes isSpecialDomain true for any non-empty
     * domain.
     */
    boolean msnMode = false;
    /**
     * Set from the "owa" extra, which ProvOWA passes. It swaps in the OWA description, user name
     * label and footnote, and turns off the domain focus check on the user name.
     */
    boolean owaMode = false;
    /**
     * Created only for IM sessions, at the end of onCreate; it stays null otherwise.
     */
    ImLoginSettingsHelper imSettingsHelper;
    // service dialog
    private ArrayAdapter serviceAdapter;
    boolean pendingFlag = false;
    // domain of this connector
    private String domain;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, "ProvLogin", "onCreate");

        // Without the connectors list no connector can be chosen, so the page closes at once; the
        // return keeps the rest of onCreate from running after finish().
        if (session.connectors == null) {
            if (Z7Logger.isLoggable(Level.SEVERE))
                Z7Logger.log(Level.SEVERE, "ProvLogin", "connectors list not set. aboring.");
            finish();
            return;
        }

        msnMode = getIntent().getBooleanExtra("msn", false);
        owaMode = getIntent().getBooleanExtra("owa", false);
        boolean staged = getIntent().getBooleanExtra("staged", false);
        // Index into session.connectors; a missing extra gives 0, the first connector.
        int provider = getIntent().getIntExtra("provider", 0);

        connector = (IntArrayMap) session.connectors.get(provider);
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Connector:", "" + connector);
        }
        // The layout depends on session.isIm() and msnMode, so both must be known before any of
        // the views below are looked up.
        setContentView(getLayoutId());

        userNameField = (EditText) findViewById(R.id.user_name);
        passwordField = (EditText) findViewById(R.id.password);
        emailField = (EditText) findViewById(R.id.email);
        connectorField = (EditText) findViewById(R.id.connector);
        nextButton = (Button) findViewById(R.id.next_button);

        LoginEnterKeyListener enterKeyListener = new LoginEnterKeyListener(this);
        /*Listen for enter on the password field.*/
        if (!session.isIm()) {
            // IM sessions get no enter-key handling on the password field.
            passwordField.setOnKeyListener(enterKeyListener);
        }


        int other_id = getIntent().getIntExtra("other_id", -1);
        // An "other_id" extra names a string resource that replaces the session's connector name;
        // -1, the default, keeps the current name. This name is later passed to ProvPost and
        // ProvOther as "_connector".
        session.connectorName = (other_id == -1) ? session.connectorName : getString(other_id);

        ArrayList serviceNames = (ArrayList) getServiceNames();
        // When the connector lists no access point domains, an IM session in MSN mode falls back
        // to the common email domains plus a final "Other ISP" entry, the same shape
        // getServiceNames builds.
        if (serviceNames.size() == 0 && session.isIm() && msnMode) {
            serviceNames = IpcUtils.commonEmailDomains();
            serviceNames.add(getString(R.string.provisioning_login_other_isp_service));
        }

        // The same connector value is passed to UnsharedCommon.getStringOrDefault for both labels,
        // with the bundled string resource as the fallback argument.
        domain = connector.getString(49);
        String userNameLabel = UnsharedCommon.getStringOrDefault(
                "credentials_page_lb_user_name",
                connector.getString(49),
                R.string.credentials_page_lb_user_name);
        String passwordLabel = UnsharedCommon.getStringOrDefault(
                "credentials_page.lb.password",
                connector.getString(49),
                R.string.credentials_page_lb_password);
        TextView userLabelView = (TextView) findViewById(R.id.user_name_title);
        userLabelView.setText(userNameLabel);
        TextView passLabelView = (TextView) findViewById(R.id.password_title);
        passLabelView.setText(passwordLabel);
        TextView emailLabelView = (TextView) findViewById(R.id.email_title);

        TextView descriptionField = (TextView) findViewById(R.id.desc);
        Resources resources = getResources();
        if (owaMode) {
            // OWA mode joins two OWA strings with a newline for the description, and the footnote
            // gets "\" in place of its {0} marker.
            descriptionField.setText(resources.getString(R.string.owa_creds_page_step) + "\n"
                    + resources.getString(R.string.owa_creds_page_info));

            TextView userNameField = (TextView) findViewById(R.id.user_name_title);
            userNameField.setText(R.string.owa_creds_page_lb_text_username);

            TextView footNote = (TextView) findViewById(R.id.footnote);
            footNote.setText(resources.getString(R.string.owa_creds_page_footnote).replace("{0}", "\\"));
        } else {
            descriptionField.setText(resources.getString(R.string.host_info_page_tb_text));
        }

        boolean showOptionalConnector = getIntent().getBooleanExtra("connector", false);
        // The connector row is made visible only when the "connector" extra asks for it; it is
        // then prefilled from connector key 38 and left editable.
        if (showOptionalConnector) {
            View connectorLayout = findViewById(R.id.connector_layout);
            connectorLayout.setVisibility(View.VISIBLE);
            connectorField.setText(connector.getString(38));
            connectorField.setEnabled(true);
        }

        // The email row is shown when connector key 68 is set (default false) or when the "other"
        // extra forces it on just below; key 69 gives a suffix to prefill.
        boolean showOptionalEmail = connector.getBoolean(68, false);
        String emailValue = connector.getStringOrDefault(69, "");

        boolean showOPIFields = getIntent().getBooleanExtra("other", false);
        if (showOPIFields) {
            descriptionField.setText(resources.getString(R.string.opi_creds_page_lb_text));

            userLabelView.setText(resources.getString(R.string.opi_creds_page_lb_text_username));
            passLabelView.setText(resources.getString(R.string.opi_creds_page_lb_text_password));
            emailLabelView.setText(resources.getString(R.string.opi_creds_page_lb_text_email));

            showOptionalEmail = true;
        }

        if (showOptionalEmail) {
            View emailLayout = findViewById(R.id.email_layout);
            emailLayout.setVisibility(View.VISIBLE);
            // The suffix is prefilled with a leading @: "example.com" becomes "@example.com",
            // "@example.com" is kept as it is, and an empty value leaves the field empty.
            // Select-all on focus lets the user type over it.
            emailField.setText(TextUtils.isEmpty(emailValue) ? "" : (emailValue.startsWith("@") ? ""
                    : "@") + emailValue);
            emailField.setSelectAllOnFocus(true);
        }

        /**
         * Adjusting dropdown and the view
         */
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // With no service names, the spinner is hidden if the layout has one. Otherwise MSN mode
        // reuses the layout's spinner, while the other modes add a new spinner to the email
        // services row.
        if (serviceNames.isEmpty()) {
            if (spinner != null)
                spinner.setVisibility(View.INVISIBLE);
        } else {
            if (msnMode) {
                // A staged login fills in the email from the intent and locks the spinner, so the
                // selection listener is attached only when the login is not staged.
                if (!staged) {
                    spinner.setOnItemSelectedListener(new EmailDomainSelectListener(this));
                    spinner.dispatchSetSelected(true);
                }
            } else {
                View emailLayout = findViewById(R.id.email_services_layout);
                emailLayout.setVisibility(View.VISIBLE);
                LinearLayout servicesLayout = (LinearLayout) findViewById(R.id.email_services_layout);
                // From here on, spinner refers to this new instance; the prompt, the adapter and
                // the staged selection below all act on it.
                spinner = new Spinner(this);
                servicesLayout.addView(spinner);
            }

            TextView emailSelectServiceLabel = (TextView) findViewById(R.id.email_select_service);
            if (emailSelectServiceLabel != null) {
                // e.g. <domain>_credentials_page_server_selection_text
                String serverSelectionLabel = UnsharedCommon.getResourceString(connector
                        .getString(49)
                        + "_credentials_page_server_selection_text");
                // A null lookup means no resource exists under that name; the fixed fallback text
                // is then used for both the label and the spinner prompt.
                if (serverSelectionLabel == null) {
                    serverSelectionLabel = "$Select service";
                }
                emailSelectServiceLabel.setText(serverSelectionLabel);
                spinner.setPrompt(serverSelectionLabel);
            }

            // The adapter shows serviceNames in list order, so spinner positions are the same
            // indexes the staged selection below uses.
            serviceAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                    serviceNames);
            serviceAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setAdapter(serviceAdapter);
        }

        if (!msnMode && !owaMode) {
            // Only plain logins check the user name for the connector domain on focus change, and
            // setupFocusCheck skips it when the domain is null or empty.
            setupFocusCheck(userNameField, domain);
        }

        /**
         * check for params below
         */
        if (staged) {
            // A staged login arrives with the user name, and optionally the connector name and
            // email, already known; they are filled in and locked, and focus moves to the
            // password, the only field left to type.
            if (userNameField != null) {
                String username = getIntent().getStringExtra("username");
                // A missing "username" extra leaves the field empty but still locked.
                username = (username == null) ? "" : username;
                userNameField.setText(username);
                userNameField.setEnabled(false);
            }

            if (connectorField != null && getIntent().getStringExtra("connector_name") != null) {
                connectorField.setText(getIntent().getStringExtra("connector_name"));
                connectorField.setEnabled(false);
            }

            /* Set focus on password field. */
            if (passwordField != null) {
                passwordField.requestFocus();
            }

            String email = getIntent().getStringExtra("email");
            if (email != null && email.length() > 0) {
                if (msnMode && spinner != null) {
                    // Lowercasing makes the suffix tests case-insensitive, and the lowercased
                    // address is also what the email field shows below.
                    email = email.toLowerCase();
                    // hit stays true only when no entry matched; the break stops the loop at the
                    // first match.
                    boolean hit = true;
                    for (int i = 0; i < serviceNames.size(); i++) {
                        String service = (String) serviceNames.get(i);
                        if (service.equalsIgnoreCase("hotmail.com") && email.endsWith("@hotmail.com")) {
                            hit = false;
                            spinner.setSelection(i);
                            break;
                        } else if (service.equalsIgnoreCase("msn.com") && email.endsWith("@msn.com")) {
                            hit = false;
                            spinner.setSelection(i);
                            break;
                        } else if (service.equalsIgnoreCase("live.com") && email.endsWith("live.com")) {
                            hit = false;
                            spinner.setSelection(i);
                            break;
                        }
                    }

                    if (hit) {
                        spinner.setSelection(serviceNames.size() - 1);
                    }

                    spinner.setEnabled(false);
                }

                if (emailField != null) {
                    emailField.setText(email);
                    emailField.setEnabled(false);
                }
            }

        }

        nextButton.setOnClickListener(nextClickListener);

        /*
         * Enabling the button only when the required fields have some value
         */

        if (msnMode && !session.isIm()) {
            // Next starts enabled only if the required fields already hold text, as after a staged
            // fill, and ButtonEnablingWatcher keeps it in step as they change. Non-IM MSN needs
            // email and password, a visible email row needs all three fields, and every other case
            // needs user name and password.
            nextButton.setEnabled(emailField.getText().length() > 0 && passwordField.getText().length() > 0);
            ButtonEnablingWatcher.attach(nextButton, new TextView[]{emailField, passwordField});
        } else if (showOptionalEmail) {
            nextButton.setEnabled(emailField.getText().length() > 0 && userNameField.getText().length() > 0 && passwordField.getText().length() > 0);
            ButtonEnablingWatcher.attach(nextButton, new TextView[]{emailField, userNameField, passwordField});
        } else {
            nextButton.setEnabled(userNameField.getText().length() > 0 && passwordField.getText().length() > 0);
            ButtonEnablingWatcher.attach(nextButton, new TextView[]{userNameField, passwordField});
        }

        // Shows the keyboard, after a delay, for the field the user sees first: the e-mail field
        // only in non-IM MSN mode, otherwise the user name.
        View focusView = session.isIm() || !msnMode ? userNameField : emailField;
        AppUtilities.hideKeyboardAfterDelay(focusView, this);
        if (session.isIm()) {
            imSettingsHelper = new ImLoginSettingsHelper(this, msnMode);
        }
    }

    private List getServiceNames() {
        ArrayList serviceNames = new ArrayList();
        // Collects the domain (key 52) of each access point in connector list 46 in list order,
        // skipping null domains. A domain with no dot, or one whose first dot is at position 0,
        // marks the list as not all email domains. For example, in MSN mode ["hotmail.com",
        // "live.com"] gets a trailing "Other ISP" entry, but ["corp", "live.com"] does not.
        // Outside MSN mode nothing is appended, and a missing list gives an empty result.
        List apList = connector.getList(46);
        if (apList != null) {
            boolean hasNonEmailDomain = false;
            for (Object o : apList) {
                IntArrayMap accessPoint = (IntArrayMap) o;
                String domain = accessPoint.getString(52);
                if (domain != null) {
                    serviceNames.add(domain);
                    hasNonEmailDomain = hasNonEmailDomain || (domain.indexOf(".") <= 0);
                }
            }
            // if every domain in the list contains ".",
            // add "Other ISP" option
            if (!hasNonEmailDomain && msnMode && !serviceNames.isEmpty()) {
                serviceNames.add(getString(R.string.provisioning_login_other_isp_service));
            }
        }
        return serviceNames;
    }

    /** get layout resource depending on connector and mode */
    private int getLayoutId() {
        // IM and MSN mode each switch the layout, which gives four possible layouts.
        int layoutId;
        if (session.isIm()) {
            layoutId = msnMode ? R.layout.prov_login_im_msn : R.layout.prov_login_im;
        } else {
            layoutId = msnMode ? R.layout.prov_login_msn : R.layout.prov_login;
        }
        return layoutId;
    }

    private void setupFocusCheck(EditText userNameField, String connectorDomain) {
        // A null or empty domain leaves the user name without a focus listener.
        if (!CommonUtils.isNullOrEmpty(connectorDomain)) {
            userNameField.setOnFocusChangeListener(new EmailDomainFocusListener(this, connectorDomain));
        }
    }


    @Override
    protected void registerHandlers() {
        super.registerHandlers();
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, "ProvLogin", "NEW_ACCOUNT & PROV registered.");
        // Events 98 and 99 both reach handleAccountResult; ProvLogin takes a success only from 98,
        // and a failure (99 from the service's login listener: id 4 server settings, 6 certificate)
        // from either.
        accountHelper.registerCallback(98, handler);
        accountHelper.registerCallback(99, handler);
    }

    @Override
    protected void unregisterHandlers() {
        super.unregisterHandlers();
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, "ProvLogin", "NEW_ACCOUNT & PROV unregistered.");
        // Removes the same two events that registerHandlers added, so this handler stops getting
        // account results.
        accountHelper.unregisterCallback(98, handler);
        accountHelper.unregisterCallback(99, handler);
    }

    final void startProgressScreen() {
        // Opens ProvProgress as request 201, carrying all of this page's extras plus the alert,
        // cancel-text, progress-text and disable_errors extras. NO_HISTORY keeps it off the back
        // stack; the account, subscription and dialog-return paths close it with
        // finishActivity(201).
        Intent intent = new Intent(this, ProvProgress.class);
        intent.putExtras(getIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        intent.putExtra("is_alert", true);
        intent.putExtra("progress_cancel_text", getText(R.string.prov_cancel_login_dialog_title));
        intent.putExtra("progress_text", getText(R.string.finalize_login_page_lb_text));
        intent.putExtra("disable_errors", true);
        startActivityForResult(intent, 201);
        nextButton.clearFocus();
    }

    @Override
    protected void handleAccountResult(Message msg) {
        Bundle b = msg.getData();
        int result = b.getInt("result");
        // Result 4 is handled as success; any other result is treated as a failure and dispatched
        // on its "id" below.
        if (result == 4) {
            // A success is taken only from event 98, and only while this activity is the session's
            // waitingActivity; otherwise it is ignored here.
            if ((msg.what != 98) || (session.waitingActivity != this)) { // event not allowed
                return;
            }
            if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, "ProvLogin", "New account added");

            // The new account id arrives in arg2 and is used both for ProvPost and for the extra
            // parameters below.
            int accountId = msg.arg2;
            Intent intent = new Intent(getApplicationContext(), ProvPost.class);
            intent.putExtras(getIntent());
            intent.putExtra("account_id", accountId);
            intent.putExtra("msn", getIntent().getBooleanExtra("msn", false));
            intent.putExtra("provider", getIntent().getIntExtra("provider", 0));
            intent.putExtra("nickname", msg.getData().getString("nickname"));
            // is_im is true only when connector key 10 equals 5; a missing key gives -1 and so
            // false.
            intent.putExtra("is_im", connector.getInt(10, -1) == 5);
            intent.putExtra("_connector", session.connectorName);

            // ProvPost opens as request 102, and then the progress screen (201) is closed.
            startActivityForResult(intent, 102);
            finishActivity(201);

            // apply extra account parameters
            if (accountParams.size() != 0) {
                Bundle params = new Bundle();
                params.putInt("account_id", accountId);
                for (String key : accountParams.keySet()) {
                    params.putBoolean(key, accountParams.getBoolean(key));
                }
                try {
                    if (AccountService.isConnected()) {
                        AccountService.getService().notifyEvent(params);
                    }
                } catch (RemoteException e) {
                    if (Z7Logger.isLoggable(Level.SEVERE))
                        Z7Logger.logThrown(Level.SEVERE, "ProvLogin", "Failed to set account parameters",
                                e);
                }
            }
        } else {
            int id = b.getInt("id");
            if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, "ProvLogin", "Failed status id :" + id);
            // Id 6 opens an accept-or-no dialog for a self-signed certificate, handled by
            // SelfSignedRejectListener and SelfSignedAcceptListener. Id 4 opens ProvOther. Any
            // other id is only logged and leaves the progress screen open.
            if (id == 6) {
                finishActivity(201);
                new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.sign_in_allow_self_signed_cert).setNegativeButton(
                                R.string.button_no, new SelfSignedRejectListener(this)).setPositiveButton(
                                R.string.button_accept,
                                new SelfSignedAcceptListener(this)).create().show();
                finishActivity(201);
            } else if (id == 4) {
                Intent intent = new Intent(this, ProvOther.class);
                intent.putExtras(getIntent());
                // isp_type defaults to 1 when connector key 50 is missing. The typed credentials
                // go along with it: the user name is trimmed, the password is not.
                intent.putExtra("isp_type", connector.getInt(50, 1));
                intent.putExtra("username", userNameField.getText().toString().trim());
                intent.putExtra("password", passwordField.getText().toString());
                // Without an email field (connector key 68 unset) the page asks for the address in the user name
                String email = emailField.getText().toString().trim();
                intent.putExtra("email", email.length() > 0 ? email : userNameField.getText().toString().trim());
                intent.putExtra("_connector", session.connectorName);

                startActivityForResult(intent, 102);
                finishActivity(201);
            } else {
                if (Z7Logger.isLoggable(Level.SEVERE))
                    Z7Logger.log(Level.SEVERE, "ProvLogin", "error id not yet handled. " + id);
            }
        }

    }

    /** text of a shown field, failing when it is empty; a hidden field gives "" */
    String validateField(EditText field) throws Exception {
        String value;
        // A null field, a field that is not shown (isShown also checks its parents) or a null text
        // all give "" without failing, so hidden optional fields pass validation.
        if (field != null && field.isShown() && field.getText() != null) {
            value = field.getText().toString();
            if (value.length() == 0) {
                if (Z7Logger.isLoggable(Level.WARNING))
                    Z7Logger.log(Level.WARNING, "ProvLogin", "Failed validation for " + field);
                throw new Exception("failed validation. This is recoverable");
            }
        } else {
            if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, "ProvLogin", "field " + field + " not shown");
            value = "";
        }
        return value;
    }

    /** returns the address unchanged, failing when it is not a valid e-mail address */
    String validateEmail(String email) throws Exception {
        if (!Pattern.compile("[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?")
                .matcher(email).matches()) {
            if (Z7Logger.isLoggable(Level.WARNING))
                Z7Logger.log(Level.WARNING, "ProvLogin", "Failed email validation for " + email);
            throw new Exception("failed validation. This is recoverable");
        }
        return email;
    }

    final boolean isSpecialDomain() {
        // True for domain "yahoo" or "gmail", or for any non-empty domain in MSN mode; a null or
        // empty domain gives false even in MSN mode.
        return CommonUtils.isNullOrEmpty(domain) ? false : (domain.equals("yahoo") || domain.equals("gmail") || msnMode);
    }

    @Override
    protected boolean handleSubscriptionMessage(Message message) {
        int action = message.getData().getInt("action");

        if (Z7Logger.isLoggable(Level.FINE))
            Z7Logger.log(Level.FINE, "ProvLogin", "Subscription error (" + action + "):" + SubscriptionStatus.active);

        boolean handled = false;
        // While SubscriptionStatus.active is set, three codes (trials not accepted, limit
        // exceeded, expired) get a dialog here and any other code stays unhandled; otherwise
        // SubscriptionStatus.handleError decides. A handled message also closes the progress
        // screen, request 201.
        if (SubscriptionStatus.active) {
            if (action == ErrorCode.Z7_ERR_SUBSCRIPTION_TRIALS_NOT_ACCEPTED.getCode()) {
                this.showErrorDialog(R.string.trials_not_accepted_title,
                        R.string.trials_not_accepted_text,
                        R.string.button_subscribe_now);
                handled = true;
            } else if (action == ErrorCode.Z7_ERR_SUBSCRIPTION_LIMIT_EXCEEDED.getCode()) {
                this.showErrorDialog(R.string.subscription_limit_exceeded_title,
                        R.string.subscription_limit_exceeded_text,
                        R.string.button_subscribe_now);
                handled = true;
            } else if (action == ErrorCode.Z7_ERR_SUBSCRIPTION_EXPIRED.getCode()) {
                this.showErrorDialog(R.string.subscription_expired_title,
                        R.string.subscription_expired_warning_text,
                        R.string.button_renew_now);
                handled = true;
            }
        } else {
            handled = SubscriptionStatus.handleError(action, this, false);
        }

        if (handled) {
            // make sure the progress screen is closed
            finishActivity(201);
        }

        return handled;
    }

    private void showErrorDialog(
            int titleId,
            int msgId,
            final int resId) {

        // The positive button text comes from resId (subscribe or renew). The negative button and
        // a back-key cancel each have their own listener, so the three outcomes can be handled
        // differently.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(titleId).setMessage(msgId).setPositiveButton(resId, new ErrorPositiveListener(this)).setNegativeButton(R.string.button_cancel,
                new ErrorNegativeListener(this)).setOnCancelListener(new ErrorCancelListener(this)).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 204 closes this page; otherwise result codes 208 and 209 report SMS service
        // activation or deactivation for the account in "easAccountId" (0 if absent). These checks
        // do not end the method: the dispatch below still runs for every request.
        if (requestCode == 204) {
            finish();
        } else if (resultCode == 208) {
            int accountId = data.getIntExtra("easAccountId", 0);
            onSmsServiceActivated(accountId);
        } else if (resultCode == 209) {
            int accountId = data.getIntExtra("easAccountId", 0);
            onSmsServiceDeactivated(accountId);
        }

        // Returns from the two dialog requests reopen the progress screen and then clear
        // pendingAccountId through the account service; all other requests go to the base class.
        // If clearAccount throws a RemoteException, it is logged and the progress screen is
        // already showing.
        if ((requestCode != DIALOG_RETURN_SDCARD)
                && (requestCode != DIALOG_RETURN_DEFAULT)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            try {
                startProgressScreen();
                AccountService.getService().clearAccount(pendingAccountId);
            } catch (RemoteException e) {
                if (Z7Logger.isLoggable(Level.SEVERE))
                    Z7Logger.logThrown(Level.SEVERE, "ProvLogin", "acknowledgeSecurityApplied", e);
            }
        }
    }
}
