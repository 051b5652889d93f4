/*
 * Turns the result of an asynchronous contacts query into the viewer's contact badge. Only token 0
 * is read: its first row gives a contact id and a lookup key. From these a lookup URI is built and
 * passed, with the id, to bindContactBadge. Every other outcome falls back to
 * bindContactFromEmail.
 */
package com.pelvitec.Z7.app.email;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

class ContactLookupHandler extends AsyncQueryHandler {
    final EmailViewerBase viewer;

    public ContactLookupHandler(EmailViewerBase viewer, ContentResolver cr) {
        super(cr);
        this.viewer = viewer;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        Uri contactUri = null;
        long contactId = 0;

        // Every branch closes the cursor. For token 0 the finally block does it even if reading a
        // column throws.
        switch (token) {
        case 0:
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    contactId = cursor.getLong(EmailViewerBase.CONTACT_ID_FLAG);
                    String lookupKey = cursor.getString(EmailViewerBase.CONTACTS_LOOKUP_MODE);
                    contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            break;
        default:
            if (cursor != null) {
                cursor.close();
            }
            break;
        }

        if (contactUri != null) {
            viewer.bindContactBadge(contactUri, contactId);
        } else {
            // No contact found
            viewer.bindContactFromEmail();
        }

    }
}
