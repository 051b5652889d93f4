/*
 * Lets the user type one or more addresses and send a subscription request for each one to the IM
 * account named by the launching intent. onCreate first reads the account id, protocol name and
 * own address from the intent. It then wires up the address field and the Done button, and shows
 * the keyboard after a short delay. sendInvites splits the field into RFC 822 tokens and asks
 * getInviteStatus about each address. That check uses a comparison rule picked by protocol prefix:
 * yahoo, gmail, or exact match for the rest. isValidAddress applies the compiled pattern and also
 * accepts digits only for icq.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.common.im.InstantMessagingApi;
import com.pelvitec.Z7.logging.RosterAction;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.provider.ContactContract;
import com.pelvitec.Z7.service2.ErrorDialogHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddContactActivity extends Activity {
    private static final String[] NAME_PROJECTION = {"_id", "name"};
    Z7App app;
    Button inviteButton;
    AutoCompleteTextView emailField;
    ErrorDialogHandler helper;
    private static final String EMPTY_TAG = null;
    private int accountId;
    private String protocol;
    private String fromAddress;
    private InstantMessagingApi imAccount;

    static final String[] SUBSCRIPTION_PROJECTION = new String[] {
        "_id", // 0
        "account", // 1
        "username", // 2
        "nickname", //3
        "toSubscriptionStatus", //4
        "fromSubscriptionStatus", //5
    };

    /**
     * Instance field initialisers run at construction, so this listener and emailWatcher already
     * exist when onCreate attaches them.
     */
    private View.OnClickListener inviteClickListener = new AddContactClickListener(this);

    private Pattern emailPattern;
    private Matcher emailMatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = Z7App.getInstance();
        imAccount = app.getImStatus();
        helper = new ErrorDialogHandler(this);
        
        emailPattern = Pattern
                .compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

        // Must run before anything reads accountId, protocol or fromAddress, which are all set by
        // it.
        readIntentExtras(getIntent());

        setContentView(R.layout.im_add_contact_activity);
        setTitle(R.string.add_contact_title);

        emailField = (AutoCompleteTextView) findViewById(R.id.email);
        emailField.setAdapter(new EmailSuggestAdapter(this));
        emailField.addTextChangedListener(emailWatcher);

        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final Handler h = new Handler();
        final Runnable r = new ShowKeyboardTask(this, inputManager);

        emailField.setOnEditorActionListener(new SearchEditorActionListener(this));

        // ShowKeyboardTask runs once, 500 ms after this call, on the thread that created the
        // Handler.
        h.postDelayed(r, 500);

        inviteButton = (Button) findViewById(R.id.invite);
        inviteButton.setText(R.string.button_done);
        inviteButton.setOnClickListener(inviteClickListener);
        inviteButton.setEnabled(false);
    }

    private TextWatcher emailWatcher = new EmailTextWatcher(this);


    // Returns 0 if the address is not invited yet, 1 if it is already invited, 2 if it is the own account
    private int getInviteStatus(String email){

        int inviteStatus = 0;

        // Fetches every contact of the current account and filters them in Java below; accountId
        // is an int, so it is concatenated directly into the selection.
        final String selection = ("account=" + this.accountId);
        final Cursor c = this.getContentResolver().query(
                ContactContract.contactsUri, SUBSCRIPTION_PROJECTION,
                selection, null/* selectionArgs */, null/* sortOrder */);

        if (c != null){
            try {
                if (c.moveToFirst()){
                    int username = c.getColumnIndex("username");
                    // the provider names the column by its alias, ToSubscriptionStatus
                    int invited = c.getColumnIndex("ToSubscriptionStatus");

                    do {
                        String uname = c.getString(username);
                        uname = uname.toLowerCase();
                        int onlineStatus = c.getInt(invited);
                        // Rows with to-subscription status 0 are skipped, so only rows with a
                        // non-zero status can produce 1.
                        if(onlineStatus==0){
                            continue;
                        }
                        // Both sides are lower case here: uname was lowered above, and sendInvites
                        // lowers the address before calling.
                        if(this.protocol.startsWith("yahoo")){
                            if(isSameYahooAddress(uname, email)){
                                inviteStatus = 1;
                                break;
                            }
                        }else{
                            if(this.protocol.startsWith("gmail")){
                                if(isSameAddress(uname, email)){
                                    inviteStatus = 1;
                                    break;
                                }
                            }else{
                                if(uname.contentEquals(email)){
                                    inviteStatus = 1;
                                    break;
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        // Runs after the loop, so a match with the account's own address overrides 1 with 2.
        if(this.protocol.startsWith("yahoo")){
            if(isSameYahooAddress(fromAddress.toLowerCase(), email)){
                inviteStatus = 2;
            }
        }
        else{
            if(this.protocol.startsWith("gmail")){
                if(isSameAddress(fromAddress.toLowerCase(), email)){
                    inviteStatus = 2;
                }
            }
            else{
                if(email.equals(fromAddress.toLowerCase()))
                    inviteStatus = 2;
            }
        }

        return inviteStatus;
    }

    /**
     * extract the part of email address before '@', e.g., "user" from "user@gmail.com". If the
     * address does not contain '@', return the argument as is.
     *
     */
    private String getLocalPart(String email) {
        final int atIndex = email.indexOf("@");
        // The test is > 0, not >= 0, so a string starting with '@', such as "@host", is returned
        // whole.
        if(atIndex > 0) {
            return email.substring(0, atIndex);
        }
        return email;
    }

    public boolean isSameYahooAddress(String address1, String address2) {
        if (address1.equals(address2)){
            return true;
        }

        String localPart1 = getLocalPart(address1).toLowerCase();
        String localPart2 = getLocalPart(address2).toLowerCase();

        if (localPart1.equals(localPart2)) {
            int index1 = address1.indexOf('@');
            if (index1 < 0) {
                int index2 = address2.indexOf("yahoo.");
                if(index2 > 0) {
                    // handle yahoo.com, yahoo.co.uk
                    if(address2.indexOf("yahoo.cn") > 0) return false; //for yahoo.cn
                    return true;
                }
            } else {
                int index2 = address1.indexOf("yahoo.");
                int index3 = address2.indexOf("yahoo.");
                if (index2 > 0 && index3 > 0) {
                    if(address1.indexOf("yahoo.cn") > 0) return false; //for yahoo.cn
                    if(address2.indexOf("yahoo.cn") > 0) return false; //for yahoo.cn
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean isSameAddress(String address1, String address2) {
        if (address1.equals(address2)){
            return true;
        }

        String localPart1 = getLocalPart(address1).toLowerCase();
        String localPart2 = getLocalPart(address2).toLowerCase();
        
        if (localPart1.equals(localPart2)) {
            return true;
        }
        return false;
    }

    private void readIntentExtras(Intent intent) {
        // accountId falls back to -1 when the extra is absent. protocol is the account name for
        // that id, and its prefix selects the rules in getInviteStatus and isValidAddress.
        accountId = intent.getIntExtra("accountId", -1);
        protocol = UnsharedCommon.getAccountName(accountId);
        fromAddress = intent.getStringExtra("from");
    }

    void sendInvites(InstantMessagingApi im) {

        boolean hasError = false;

        final CharSequence contacts = emailField.getText();
        CharSequence rawContacts = (contacts != null) ? contacts : "";
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(rawContacts);

        final InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs before the null check, so the keyboard is hidden even when im is null and the
        // screen simply closes.
        inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

        if(im == null) {
            finish();
            return;
        }
        else {
            for (Rfc822Token tok : tokens) {

                String address = tok.getAddress().toLowerCase();
                int invited = getInviteStatus(address);
                String alertInfo;
                switch (invited){
                    case 1:
                        alertInfo=this.getString(R.string.contact_already_invited);
                        Toast.makeText(this, alertInfo, Toast.LENGTH_LONG).show();
                        hasError = true;
                        break;
                    case 2:
                        alertInfo=this.getString(R.string.invited_own_account);
                        Toast.makeText(this, alertInfo, Toast.LENGTH_LONG).show();
                        hasError = true;
                        break;
                    default:
                        // The request goes through the app's dispatcher for accountId; the im
                        // argument is used only for the null check above.
                        app.getRequestDispatcher().getImService(accountId).sendMessage(address, RosterAction.IM_ROSTER_REQUEST_SUBSCRIPTION, null);
                        break;
                }
                // the screen stays open once an invite was rejected
                if (!hasError) {
                    // finish only marks the activity to close and does not leave the loop, so
                    // every token is still checked. Once any token is rejected, hasError stays
                    // true for the rest of the loop.
                    finish();
                }
            }
        }
    }

    final boolean isValidAddress(String s){

        emailMatcher = emailPattern.matcher(s);
        // For icq accounts a digits-only string such as "123456789" also passes; for every other
        // protocol only the pattern decides. The matcher field is replaced on each call.
        if((protocol.startsWith("icq"))&&(emailMatcher.matches()||TextUtils.isDigitsOnly(s)))
        	return true;
        else
        	return emailMatcher.matches();

    }
}
