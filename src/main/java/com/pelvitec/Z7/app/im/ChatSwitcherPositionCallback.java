/*
 * One-shot query callback that selects the switcher entry at a fixed position. It closes the
 * cursor afterwards even if selection throws, and a null cursor is still passed to selectByIndex.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;

class ChatSwitcherPositionCallback implements CursorCallback {
    final ChatSwitcher switcher;
    final int position;

    ChatSwitcherPositionCallback(ChatSwitcher chatSwitcher, int i) {
        this.switcher = chatSwitcher;
        this.position = i;
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        try {
            this.switcher.selectByIndex(cursor, this.position);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
