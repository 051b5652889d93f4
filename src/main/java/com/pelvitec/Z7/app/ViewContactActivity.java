package com.pelvitec.Z7.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.pelvitec.Z7.R;

import java.util.ArrayList;

/**
 * A contact found by the directory search (a row of the search table, the intent's data): its
 * name, e-mail address and phone number; tapping one writes to it or calls it.
 */
public class ViewContactActivity extends Z7AppBaseListActivity {

    Cursor cursor;
    private ContactObserver observer;
    private ContactListAdapter adapter;
    private ArrayList sections = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLockEnabled = true;
        setContentView(R.layout.view_contact);
        cursor = managedQuery(getIntent().getData(), new String[] { "_id", "name", "email", "phone" }, null, null, null);
        observer = new ContactObserver(this, new Handler());
        if (cursor != null) {
            cursor.registerContentObserver(observer);
        }
        adapter = new ContactListAdapter(this, sections);
        setListAdapter(adapter);
        reloadContact();
    }

    @Override
    protected void onDestroy() {
        if (cursor != null && !cursor.isClosed()) {
            cursor.unregisterContentObserver(observer);
        }
        super.onDestroy();
    }

    /**
     * Builds the entries again from the contact's row.
     */
    void reloadContact() {
        sections = new ArrayList();
        if (cursor != null && cursor.requery() && cursor.moveToFirst()) {
            setTitle(cursor.getString(1));
            String email = cursor.getString(2);
            if (!TextUtils.isEmpty(email)) {
                ContactEntry entry = entry(ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(),
                        ContactsContract.CommonDataKinds.Email.TYPE_WORK, null), email);
                entry.intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
                sections.add(section(getString(R.string.mainmenu_label_email), entry));
            }
            String phone = cursor.getString(3);
            if (!TextUtils.isEmpty(phone)) {
                ContactEntry entry = entry(ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                        ContactsContract.CommonDataKinds.Phone.TYPE_WORK, null), phone);
                entry.intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                sections.add(section(getString(R.string.settings_phone_data_mobile_label), entry));
            }
        }
        adapter.setEntries(sections, true);
        adapter.notifyDataSetChanged();
    }

    private static ContactEntry entry(CharSequence label, String data) {
        ContactEntry entry = new ContactEntry();
        entry.kind = 1;
        entry.label = String.valueOf(label);
        entry.data = data;
        return entry;
    }

    /**
     * A section is its separator (kind 112) and its entry; the adapter hides one-entry sections.
     */
    private static ArrayList section(String title, ContactEntry entry) {
        ContactEntry separator = new ContactEntry();
        separator.kind = 112;
        separator.data = title;
        ArrayList section = new ArrayList();
        section.add(separator);
        section.add(entry);
        return section;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ContactEntry entry = ContactListAdapter.getEntry(sections, position, true);
        if (entry != null && entry.intent != null) {
            startActivity(entry.intent);
        }
    }
}
