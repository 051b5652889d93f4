/*
 * Cursor adapter that shows each chat row of AllChatsActivity as a ContactView, inflated through
 * the activity's inflater.
 */
package com.pelvitec.Z7.app.im;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.pelvitec.Z7.R;

class AllChatsCursorAdapter extends CursorAdapter {
    final AllChatsActivity activity;

    AllChatsCursorAdapter(AllChatsActivity allChatsActivity, Context context, Cursor c) {
        super(context, c);
        this.activity = allChatsActivity;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The root of im_contact_view must be a ContactView, because bindView casts every row view
        // to that type.
        return this.activity.inflater.inflate(R.layout.im_contact_view, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((ContactView) view).bindCursor(cursor, null, true);
    }
}
