package com.pelvitec.Z7.app.im;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

/**
 * Handles async query results for ContactListTreeAdapter.
 */
final class ContactListQueryHandler extends AsyncQueryHandler {

	final ContactListTreeAdapter adapter;
	
	public ContactListQueryHandler(ContactListTreeAdapter adapter, Context context) {
		super(context.getContentResolver());
		
		this.adapter = adapter;
	}

	/**
	 * Handle query complete events sent by startQuery
	 */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		ContactListTreeAdapter.log("onQueryComplete:token=" + token);
		// The query may fail and deliver no cursor; the adapter then keeps its current data.
		if (cursor == null) {
			return;
		}

		// Set to null whenever ownership of the cursor passes to an adapter; any cursor still held
		// here is closed in the finally block.
		Cursor closeableCursor = cursor;
		try {
	        // The group cursor is handed to the tree adapter
	        if (token == -1) {
	        	ContactListTreeAdapter.log("onQueryComplete: contacts lists count " + cursor.getCount());

	        	adapter.groupsLoaded = true;
	        	adapter.groupAdapter.setGroupCursor(cursor);
				closeableCursor = null;
	        	return;
	        }
	        
	        if (token == -2) {
	        	// The cursor is stored
	        	adapter.setAccountInfoCursor(cursor);
	        	closeableCursor = null;
	        	
	        	adapter.notifyDataSetChanged();
	        	return;
	        }

	        if (token == -3) {
	        	// The cursor is stored
	        	adapter.setPendingCursor(cursor);
	        	closeableCursor = null;
	        	adapter.notifyDataSetChanged();
	        	return;
	        } 
	        
	        // This is the total number of groups in adapter
			int groupCount = adapter.groupAdapter.getGroupCount();
	
			// Any other token is the id of the group whose children were queried
	        for (int i = 0; i < groupCount; i++) {
	        	long groupId = adapter.groupAdapter.getGroupId(i);
	            // The token is an int, so only group ids within int range can match.
	            if (groupId == token) {
                    // A group without children is removed
                    if (cursor.getCount() == 0) {
                        // The empty cursor is not handed on, so it is closed in the finally block;
                        // later groups are not searched.
                        adapter.removeGroup(groupId);
                        return;
                    }

                    // We set the children cursor of group "i"
                    adapter.groupAdapter.setChildrenCursor(i, cursor);
					closeableCursor = null; /* We're fine, don't close this */
	                // If no group matches the token, for example after the group was removed, the
	                // cursor is closed.
	                break;
	            }
	        }
		} finally {
			if (closeableCursor != null) {
				closeableCursor.close();
			}
		}
    }
    

    /**
     * Logs the token of a completed delete.
     */
    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
    	// Only logs; the message reuses the query text.
    	ContactListTreeAdapter.log("onQueryComplete:token=" + token);
    }

}
