/*
 * Watches the switcher's data and refreshes the switcher when the data changes or is invalidated,
 * but only while the switcher is showing. Both callbacks behave the same way, and their logging is
 * emitted only at FINEST.
 */
package com.pelvitec.Z7.app.im;

import android.database.DataSetObserver;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class ChatSwitcherDataObserver extends DataSetObserver {
    final ChatSwitcher switcher;

    ChatSwitcherDataObserver(ChatSwitcher chatSwitcher) {
        this.switcher = chatSwitcher;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        // While the switcher is hidden, this observer triggers no update for the change.
        if (this.switcher.isShowing()) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "ChatSwitcher", "Observer.onChanged: update");
            }
            this.switcher.update();
        }
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        if (this.switcher.isShowing()) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "ChatSwitcher", "Observer.onInvalidated: update");
            }
            this.switcher.update();
        }
    }
}
