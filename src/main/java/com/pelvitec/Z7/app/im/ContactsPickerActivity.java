package com.pelvitec.Z7.app.im;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelvitec.Z7.app.Z7AppBaseListActivity;
import com.pelvitec.Z7.provider.ContactContract;

/**
 * Picks a contact of the IM account (extra accountId) to chat with; typing filters the list by
 * name or address. The result carries the contact's id as chatId.
 */
public class ContactsPickerActivity extends Z7AppBaseListActivity {

    private int accountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLockEnabled = true;
        accountId = getIntent().getIntExtra("accountId", 0);
        setListAdapter(new ContactsPickerAdapter(this, this, queryContacts(null)));
        getListView().setTextFilterEnabled(true);
    }

    /**
     * The account's contacts whose name or address holds the text (all of them for none).
     */
    Cursor queryContacts(CharSequence constraint) {
        String where = "account=?";
        String[] args;
        if (constraint == null || constraint.length() == 0) {
            args = new String[] { String.valueOf(accountId) };
        } else {
            where += " AND (username LIKE ? OR nickname LIKE ?)";
            String like = "%" + constraint + "%";
            args = new String[] { String.valueOf(accountId), like, like };
        }
        return getContentResolver().query(ContactContract.contactsUri, ContactView.CONTACT_PROJECTION, where, args,
                "nickname COLLATE UNICODE ASC");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("chatId", id));
        finish();
    }
}
