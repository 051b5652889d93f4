/*
 * One-shot query callback that picks a contact in the switcher by id, name and flags, then closes
 * the cursor it was given.
 */
package com.pelvitec.Z7.app.im;

import android.database.Cursor;

class ChatSwitcherFilterCallback implements CursorCallback {
    final int id;
    final String name;
    final ChatSwitcher switcher;
    final int flags;

    ChatSwitcherFilterCallback(ChatSwitcher chatSwitcher, int id, String str, int flags) {
        this.switcher = chatSwitcher;
        this.id = id;
        this.name = str;
        this.flags = flags;
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        try {
            this.switcher.selectContact(cursor, this.id, this.name, this.flags);
        } finally {
            // The cursor is closed even if selectContact throws. A null cursor is still passed to
            // selectContact and is only skipped here.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
