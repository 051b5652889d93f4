/*
 * Binds rows of a chat-message cursor to MessageView items and tracks the list's scroll state.
 * Column indexes for body, date, type and error code are resolved once per cursor and reused by
 * bindView. While the list is flinging, rows are bound in a light mode and the layout helper is
 * skipped. When a fling ends, the adapter either asks ChatView to requery or simply redraws,
 * depending on requeryOnIdle.
 */
package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.pelvitec.Z7.R;

import java.util.Date;

class ChatMessageAdapter extends CursorAdapter implements AbsListView.OnScrollListener {
	
		private LayoutInflater inflater;
		
		private MessageLayoutHelper messageViewBinder; 
		
        private boolean requeryOnIdle;
        // Column indexes for the cursor.
        private int errCodeColumn;
        
        private int typeColumn;
        private int dateColumn;
        private int bodyColumn;
        private int scrollState;

        final ChatView chatView;
        
        public ChatMessageAdapter(ChatView chatView, Activity context, Cursor cursor) {
           
            super(context, cursor, false);
            this.chatView = chatView;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            this.messageViewBinder = new MessageLayoutHelper(chatView, context);
            
            if (cursor != null) {
                cacheColumnIndexes(cursor);
            }
        }

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so every
         * cursor given to this adapter must carry all four columns.
         */
        private void cacheColumnIndexes(Cursor cursor) {
            bodyColumn = cursor.getColumnIndexOrThrow("body");
            dateColumn = cursor.getColumnIndexOrThrow("date");
            typeColumn = cursor.getColumnIndexOrThrow("type");
            errCodeColumn = cursor.getColumnIndexOrThrow("err_code");
        }
        
        @Override
        public void changeCursor(Cursor cursor) {
            // Indexes are refreshed on each swap because a new cursor may order its columns
            // differently. A null cursor leaves the old indexes in place.
            super.changeCursor(cursor);
            if (cursor != null)
                cacheColumnIndexes(cursor);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	
            View v = inflater.inflate(R.layout.im_new_message_item, parent, false);
            return v; 
        }

        // This is used when displaying our conversation with another contact.
        public void bindView(View view, Context context, Cursor cursor) {
            
            MessageView itemView = (MessageView) view;

            final int type = cursor.getInt(typeColumn);
            final long date = cursor.getLong(dateColumn);
            final String contactName = chatView.contactName;
            final String body = cursor.getString(bodyColumn);
            final boolean showTimestamp = true;
            final Date timestamp = showTimestamp ? new Date(date) : null;
            final int position = cursor.getPosition();
            
            // Type 1 binds as incoming and types 0 and 8 as outgoing. Any other value binds as a
            // status row that names the chat's contact.
            switch (type){
            case 1:
                itemView.bindIncoming(null, body, timestamp, chatView.messageFormatter, isFlinging());
                break;

            case 0:
            case 8:
            	
            	final int errCode = cursor.getInt(errCodeColumn);
            	// A nonzero error code shows an error instead of the message text. Only in
            	// selection mode is the row's check mark synced with the list's checked state at
            	// this cursor position.
            	if(errCode == 0) {
                    itemView.bindOutgoing(body, timestamp, chatView.messageFormatter, isFlinging());
                    if (chatView.selectionMode) {
                    	itemView.setChecked(chatView.messageList.isItemChecked(position));
                    }
            	}
            	else {
                    itemView.showError(errCode);
            	}
            	
                break;

            default:
                // Render "other" message
                itemView.bindStatus(contactName, type, isFlinging());  
                break;
            }
            
            // Margins and padding are not touched during a fling. The row gets its full layout
            // when the fling ends and notifyDataSetChanged rebinds it.
            if (!isFlinging()) {
            	messageViewBinder.applyMessageLayout(itemView, contactName, type);
            }
            
            // Do we need to show the query timer
            if (cursor.getPosition() == cursor.getCount() - 1) {
                // This runs only while binding the last row. With a timestamp present, any pending
                // requery is cancelled; without one, a requery is scheduled 60,000 ms (one minute)
                // ahead.
                if ((timestamp == null))
                    chatView.scheduleRequery(1 * 60 * 1000);
                else
                	chatView.cancelRequery();
            }
        }

       
    	@Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only leaving a fling matters here. If requeryOnIdle is set, ChatView requeries the
            // whole cursor; otherwise the rows bound in light mode are redrawn.
            int oldScrollState = this.scrollState;
            this.scrollState = scrollState;
            
            if (oldScrollState == SCROLL_STATE_FLING) {
                if (requeryOnIdle) {
                	chatView.requeryMessages();
                } else {
                    notifyDataSetChanged();
                }
            }
        }
        
        boolean isFlinging() {
            return scrollState == SCROLL_STATE_FLING;
        }

        void setRequeryOnIdle(boolean requery) {
            requeryOnIdle = requery;
        }

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
    }
