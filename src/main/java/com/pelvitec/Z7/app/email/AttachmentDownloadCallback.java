/*
 * Starts a download for one message part once the remote service is delivered, then hides the
 * viewer's body controls. onResult casts the result to Z7RemoteService and passes it to
 * downloadAttachment. That method registers handler7 for what-code 68, which ViewerMessageHandler
 * treats as a download notification. It then stores the id that syncFolder returns in
 * pendingNotificationId.
 */
package com.pelvitec.Z7.app.email;

import android.os.RemoteException;
import android.view.View;

import com.pelvitec.Z7.service2.RemoteResultCallback;
import com.pelvitec.preferences.common.Z7RemoteService;

class AttachmentDownloadCallback implements RemoteResultCallback {
    final EmailViewerBase viewer;
    final int partId;
    final long messageId;
    final String contentType;

    AttachmentDownloadCallback(EmailViewerBase viewer, int partId, long messageId, String contentType) {
        this.viewer = viewer;
        this.partId = partId;
        this.messageId = messageId;
        this.contentType = contentType;
    }

    @Override
    public void onResult(Object result) throws RemoteException {
        downloadAttachment((Z7RemoteService) result);
    }

    public void downloadAttachment(Z7RemoteService remote) throws RemoteException {
        // Registration happens before the request is issued, and it also happens when the service
        // is not connected.
        viewer.accountHelper.registerCallback(68, viewer.handler7);
        if (viewer.app.isServiceConnected()) {
            viewer.pendingNotificationId = remote.syncFolder(partId, messageId, 32768, true, contentType);
        }
        // The three controls are hidden whether or not the sync request was sent.
        viewer.readFullyButton.setVisibility(View.GONE);
        viewer.switchBodyButton.setVisibility(View.GONE);
        viewer.buttonContainer.setVisibility(View.GONE);
    }
}
