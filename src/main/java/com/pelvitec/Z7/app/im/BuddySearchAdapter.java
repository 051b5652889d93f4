/*
 * Cursor adapter for buddy search results that shows each row as a ContactView with a subtitle,
 * inflated through the results screen's inflater.
 */
package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.pelvitec.Z7.R;

class BuddySearchAdapter extends CursorAdapter {
    final BuddySearchResults results;

    BuddySearchAdapter(BuddySearchResults results2, Context context, Cursor c) {
        super(context, c);
        this.results = results2;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The inflated root must be a ContactView, since bindView casts each row view to that
        // type.
        return this.results.inflater.inflate(R.layout.im_contact_view, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((ContactView) view).bindCursorWithSubtitle(cursor, null, false, false);
    }
}
