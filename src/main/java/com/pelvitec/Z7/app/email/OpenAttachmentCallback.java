/*
 * Opens AttachmentDetailsActivity for one attachment once the remote service is delivered; the
 * service object itself is not used.
 */
package com.pelvitec.Z7.app.email;

import android.content.Intent;

import com.pelvitec.Z7.app.AttachmentDetailsActivity;
import com.pelvitec.Z7.service2.RemoteResultCallback;
import com.pelvitec.preferences.common.Z7RemoteService;

class OpenAttachmentCallback implements RemoteResultCallback {
    final EmailViewerBase viewer;
    final Integer attachmentId;

    OpenAttachmentCallback(EmailViewerBase viewer, Integer attachmentId) {
        this.viewer = viewer;
        this.attachmentId = attachmentId;
    }

    @Override
    public void onResult(Object result) {
        openAttachment((Z7RemoteService) result);
    }

    public void openAttachment(Z7RemoteService service) {
        // show the attachment activity
        Intent intent = new Intent(viewer, AttachmentDetailsActivity.class);
        // The details screen receives the attachment id plus the viewer's account id and folder
        // special id.
        intent.putExtra("attachment_id", attachmentId);
        intent.putExtra("account_id", viewer.accountId);
        intent.putExtra("folder_special_id", viewer.folderSpecialId);

        // REORDER_TO_FRONT brings an AttachmentDetailsActivity already in the task to the front
        // instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request code 2 tags the result that comes back to the viewer's onActivityResult.
        viewer.startActivityForResult(intent, 2);
    }
}
