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
    	// The query may fail and deliver no cursor; in that case the adapter keeps its current data.
    	if (cursor == null) {
    		ChatView.log("onQueryComplete: cursor=null");
    		return;
    	}
    	ChatView.log("onQueryComplete: cursor.count=" + cursor.getCount());
    	chatView.messageAdapter.changeCursor(cursor);
    }
}
