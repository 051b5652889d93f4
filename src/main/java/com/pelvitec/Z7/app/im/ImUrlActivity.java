package com.pelvitec.Z7.app.im;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.Z7AppBaseActivity;
import com.pelvitec.Z7.provider.AccountContract;
import com.pelvitec.Z7.provider.ContactContract;

/**
 * Opens an IM link (imto://provider/address, or xmpp:address for any IM account): the chat with
 * the contact, or, for an address not in the contacts, the question whether to invite it.
 */
public class ImUrlActivity extends Z7AppBaseActivity {

    String providerName;
    String contactAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data == null) {
            finish();
            return;
        }
        if ("imto".equals(data.getScheme())) {
            providerName = data.getHost();
            contactAddress = data.getLastPathSegment();
        } else {
            contactAddress = data.getSchemeSpecificPart();
        }
        if (contactAddress == null || contactAddress.length() == 0) {
            finish();
            return;
        }
        app.addSecondaryListener(handler, new ImUrlResultCallback(this));
    }

    /**
     * The IM service is bound: the chat opens, or the invitation is offered.
     */
    void onImReady() {
        int accountId = findAccount(providerName);
        if (accountId == 0) {
            Toast.makeText(this, R.string.error_service_not_bound, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent chat = getNewChatIntent(providerName, contactAddress);
        if (chat.hasExtra("chatId")) {
            startActivity(chat);
            setResult(RESULT_OK);
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.im_menu_invite_contact)
                .setMessage(contactAddress)
                .setPositiveButton(R.string.button_ok, new RosterSubscribeListener(this, accountId))
                .setNegativeButton(R.string.button_cancel, new CancelDialogListener(this))
                .setCancelable(false)
                .show();
    }

    /**
     * The signed-in IM account of that provider (the first IM account for none); 0 if there is
     * none.
     */
    private int findAccount(String provider) {
        String where = ImFront.accountSelection + (provider == null ? "" : " AND name_id LIKE ?");
        String[] args = provider == null ? null : new String[] { provider + "%" };
        Cursor c = getContentResolver().query(AccountContract.accountsUri, new String[] { "account_id" }, where, args,
                "account_id");
        if (c == null) {
            return 0;
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * The chat intent for the address on the provider's account: with chatId when the address is
     * one of its contacts, accountId 0 when there is no such account.
     */
    Intent getNewChatIntent(String provider, String address) {
        int accountId = findAccount(provider);
        Intent intent = new Intent(this, NewChatActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("contact", address);
        Cursor c = getContentResolver().query(ContactContract.contactsUri, new String[] { "_id" },
                "account=? AND username=?", new String[] { String.valueOf(accountId), address }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    intent.putExtra("chatId", c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        return intent;
    }
}
