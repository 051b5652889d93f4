package com.pelvitec.ping;

import com.pelvitec.eas.EasException;
import com.pelvitec.eas.model.Folder;

/**
 * Receives ping outcomes from PingController; callbacks run from the ping task's listener, not
 * necessarily on the caller's thread.
 */
public interface PingListener {
    /**
     * Called when a change is detected in one or more folders.
     *
     * @param folders the changed folders; an entry is null if its id is not subscribed.
     */
    public void onFoldersResolved(Folder[] folders);

    /**
     * Called when the client has to sync the folders.
     */
    public void onPushRequested();

    /**
     * Called when a ping task fails.
     */
    public void onFailure(EasException ex);
}
