/*
 * Completes the switcher's background query. It caches the result's column indexes on the
 * switcher, marks the query done and refreshes the view. It then either hands the cursor to the
 * CursorCallback passed as the cookie or closes the cursor itself.
 */
package com.pelvitec.Z7.app.im;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

class ChatSwitcherQueryHandler extends AsyncQueryHandler {
    final ChatSwitcher switcher;

    ChatSwitcherQueryHandler(ChatSwitcher chatSwitcher, ContentResolver cr) {
        super(cr);
        this.switcher = chatSwitcher;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        Cursor nullCursor = cursor;
        try {
            // For a null cursor the cached indexes keep their old values, yet queryDone is still
            // set and update still runs.
            if (cursor != null) {
                // getColumnIndexOrThrow throws if a column is missing; the catch below then closes
                // the cursor and rethrows.
                this.switcher.idColumn = cursor.getColumnIndexOrThrow("_id");
                this.switcher.accountColumn = cursor.getColumnIndexOrThrow("account");
                this.switcher.usernameColumn = cursor.getColumnIndexOrThrow("username");
                this.switcher.nicknameColumn = cursor.getColumnIndexOrThrow("nickname");
                this.switcher.modeColumn = cursor.getColumnIndexOrThrow("mode");
                this.switcher.lastUnreadMessageColumn = cursor.getColumnIndexOrThrow("last_unread_message");
                this.switcher.avatarColumn = cursor.getColumnIndexOrThrow("avatars_data");
                this.switcher.shortcutColumn = cursor.getColumnIndexOrThrow("shortcut");
                this.switcher.lastMessageDateColumn = cursor.getColumnIndexOrThrow("last_message_date");
                this.switcher.groupChatColumn = cursor.getColumnIndexOrThrow("groupchat");
            }
            this.switcher.queryDone = true;
            this.switcher.update();
            CursorCallback loaded = (CursorCallback) cookie;
            // a callback takes over the cursor; otherwise it is closed here
            if (loaded != null) {
                // Callbacks treat the cursor differently. The filter and position callbacks close
                // it, while ChatSwitcherCursorCallback keeps it in the adapter, so it must not be
                // closed below.
                loaded.onCursorLoaded(cursor);
                nullCursor = null;
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        if (nullCursor != null) {
            nullCursor.close();
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        super.onUpdateComplete(token, cookie, result);
    }
}
