/*
 * Handles a tap on a contact search result. When the ContactSearch was started with a pick action,
 * it loads that contact's email addresses. Otherwise a nonzero orgId is resolved through the raw
 * contacts table and shown with a view intent on the contacts provider. An orgId of 0 opens
 * ViewContactActivity on the search provider's row for the tapped id.
 */
package com.pelvitec.Z7.app.email;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.pelvitec.Z7.app.ViewContactActivity;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.SearchContract;

import java.util.logging.Level;

class ContactItemClickListener implements AdapterView.OnItemClickListener {
  final ContactSearch search;

  ContactItemClickListener(ContactSearch search) {
    this.search = search;
  }

  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // The adapter's item at this position is its cursor moved to the tapped row, so column 4 is
    // read from that result.
    Cursor cursor = (Cursor) ((SimpleCursorAdapter) parent.getAdapter()).getItem(position);
    int orgId = cursor.getInt(4);
    Intent pickIntent = search.getIntent();
    // The branch follows the action of the intent that started the ContactSearch, not anything
    // about this click.
    if (Intent.ACTION_PICK.equals(pickIntent.getAction())) {
      // Pick requested: load the emails of the chosen contact
      search.loadContactEmails(id, orgId);
    } else {
      // build the contact uri depending on contact type
      if (orgId != 0) {
        String selection  = "_id" + "=" + orgId;
        // The cursor variable is reused for this query; only this query's cursor is closed in the
        // finally block, not the adapter's.
        cursor = search.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, 
                new String[] { "contact_id" }, selection, null, null);

        if (cursor != null) {
          try {
            // if the raw contact was found, show its contact
            if (cursor.moveToFirst()) {
              int contactId = cursor.getInt(0);

              // The contact_id from the raw contact row becomes the last path segment of the
              // contact URI.
              Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));  

              Intent intent = new Intent(Intent.ACTION_VIEW, uri);
              search.startActivity(intent);
              if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "ContactSearch", "uri:" + uri + " orgId:" + orgId);
              }
            }
          } finally { 
            cursor.close();
          }
        }
      } else {
        if (Z7Logger.isLoggable(Level.FINEST)) {
          Z7Logger.log(Level.FINEST, "ContactSearch", "setOnItemClickListener=" + position);
        }
        Uri uri = Uri.withAppendedPath(SearchContract.CONTENT_URI, String.valueOf(id));
        Intent intent = new Intent(search, ViewContactActivity.class);
        intent.setAction(Intent.ACTION_VIEW);      
        intent.setData(uri);
        search.startActivity(intent);
        if (Z7Logger.isLoggable(Level.FINEST)) {
          Z7Logger.log(Level.FINEST, "ContactSearch", "uri:" + uri);
        }
      }
    }
  }
}
