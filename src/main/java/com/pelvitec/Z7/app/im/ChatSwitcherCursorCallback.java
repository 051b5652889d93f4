/*
 * Installs a loaded cursor as the switcher adapter's data. changeCursor closes the previous
 * cursor, and the adapter now owns this one.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;

class ChatSwitcherCursorCallback implements CursorCallback {
    final ChatSwitcher switcher;

    ChatSwitcherCursorCallback(ChatSwitcher chatSwitcher) {
        this.switcher = chatSwitcher;
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        this.switcher.adapter.changeCursor(cursor);
    }
}
