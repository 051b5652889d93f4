/*
 * Self-rescheduling task that calls the switcher's optional refresh listener and posts itself
 * again 60 seconds later. It stops once the activity is finishing or the switcher is hidden, and
 * must be posted again to restart.
 */
package com.pelvitec.Z7.app.im;

class ChatSwitcherRefreshTask implements Runnable {
    final ChatSwitcher switcher;

    ChatSwitcherRefreshTask(ChatSwitcher chatSwitcher) {
        this.switcher = chatSwitcher;
    }

    @Override
    public void run() {
        if (!this.switcher.activity.isFinishing() && this.switcher.isShowing()) {
            if (this.switcher.refreshListener != null) {
                this.switcher.refreshListener.refresh();
            }
            this.switcher.handler.postDelayed(this, 60000);
        }
    }
}
