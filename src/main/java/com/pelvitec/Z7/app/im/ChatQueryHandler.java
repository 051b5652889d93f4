package com.pelvitec.Z7.app.im;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

final class ChatQueryHandler extends AsyncQueryHandler {

	final ChatView chatView; 

    public ChatQueryHandler(ChatView chatView, Context context) {
        super(context.getContentResolver());
        this.chatView = chatView;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    	// The handler assumes the query returned a cursor; a null cursor would throw here before
    	// the adapter is updated.
    	ChatView.log("onQueryComplete: cursor.count=" + cursor.getCount());
    	chatView.messageAdapter.changeCursor(cursor);
    }
}
