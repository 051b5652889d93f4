/*
 * Flags the viewer's current message through the remote service. It calls updateFlag with the
 * viewer's account, folder and message ids and true.
 */
package com.pelvitec.Z7.app.email;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class MarkReadRunnable implements Runnable {
    final EmailViewerBase viewer;

    MarkReadRunnable(EmailViewerBase viewer) {
        this.viewer = viewer;
    }

    public void run() {
        try {
            if (viewer.app.isServiceConnected()) {
                Z7RemoteService remote = viewer.app.getServiceInterface();
                remote.updateFlag(viewer.accountId, viewer.folderId, viewer.messageId, true);
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "EmailViewerBase", "sent markMail " + viewer.accountId + " ," + viewer.messageId);
                }
            } else {
                // Without a connection no flag is sent; instead what-code 1001 is posted to
                // handler7, to be handled 500 ms later.
                viewer.handler7.sendEmptyMessageDelayed(1001, 500L);
            }
        } catch (RemoteException ex) {
            // Remote failures are only logged, at SEVERE.
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "EmailViewerBase", "markRead", ex);
            }
        }
    }
}
