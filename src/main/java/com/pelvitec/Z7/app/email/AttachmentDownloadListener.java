/*
 * Tracks download results for the attachments of the message an EmailViewerBase shows, and updates
 * the viewer when they arrive. Service callbacks are first filtered by the viewer's messageId and
 * mapped to a CallbackType2. Each callback's position is then matched against each
 * AttachmentInfo's index in the viewer's attachmentMap. registerListener and requestService hook
 * this object up through the viewer's app object on handler7. countPendingAttachments reports how
 * many labelled attachments are not yet in status 5.
 */
package com.pelvitec.Z7.app.email;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.app.AppCallback;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.preferences.common.Z7ServiceCallback;

import java.util.Iterator;
import java.util.logging.Level;

class AttachmentDownloadListener extends AppCallback {
    final EmailViewerBase viewer;

    public AttachmentDownloadListener(EmailViewerBase viewer, Handler uiHandler) {
        super(uiHandler);
        this.viewer = viewer;
    }

    public void registerListener() {
        viewer.app.registerCallback(this, viewer.handler7);
    }

    public void requestService() {
        viewer.app.addPrimaryListener(viewer.handler7, new ListenerRegistrationCallback(this));
    }

    /**
     * Counts only entries that have a non-empty label and a status other than 5; a null or empty
     * label is skipped. Example: labelled attachments with statuses 5, 0 and 6, plus an unlabelled
     * one with status 0, give 2. Returns 0 when attachmentMap is null.
     */
    public int countPendingAttachments() {
        int count = 0;
        if(viewer.attachmentMap != null) {
            Iterator<AttachmentInfo> iter = viewer.attachmentMap.values().iterator();
            while(iter.hasNext()) {
                AttachmentInfo att = iter.next();
                // status 5: downloaded
                if(att.getStatus() != 5) {
                    if(!TextUtils.isEmpty(att.getLabel())) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Linear scan of the map's values comparing getIndex with the given index. The first match
     * wins, and null comes back when the map is null or nothing matches.
     */
    public AttachmentInfo findAttachment(int index) {
        if(viewer.attachmentMap != null) {
            Iterator<AttachmentInfo> iter = viewer.attachmentMap.values().iterator();
            while(iter.hasNext()) {
                AttachmentInfo att = iter.next();
                if(att.getIndex() == index) {
                    return att;
                }
            }
        }
        return null;
    }

    @Override
    public void onServiceCallback(Z7ServiceCallback cb) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "EmailViewerBase", "Embedded attachment download listener. " + cb);
        }

        // A callback whose id yields no type is ignored by the null check below, because switching
        // on a null enum value would throw.
        CallbackType2 cbt = CallbackType2.fromId(cb.getWhat());
        int notifMessageId = cb.getIntValue("messageId");
        int position = cb.getIntValue("position");
        if (notifMessageId == viewer.messageId && cbt != null) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "EmailViewerBase", "handling " + cbt);
            }
            switch (cbt) {
            case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_FINISHED: {
                // findAttachment returns null when no attachment has this position, and the callback
                // is then ignored.
                AttachmentInfo att = findAttachment(position);
                if (att == null) {
                    break;
                }
                // Status is set to 5 before the attachment list is rebuilt. A labelled attachment
                // also gets the HTML body redrawn and its own view bound.
                att.setStatus(5);
                LinearLayout attachmentList = (LinearLayout)viewer.findViewById(R.id.attachment_list);
                viewer.loadAttachments(attachmentList);
                // update thumbnail if is an embedded
                if(!TextUtils.isEmpty(att.getLabel())) {
                    viewer.showHtmlBody();
                    viewer.bindAttachment(att);
                }
                break;
                }
            case Z7_CALLBACK_ATTACHMENT_DOWNLOAD_CANCELLED: {
                AttachmentInfo att = findAttachment(position);
                if (att == null) {
                    break;
                }
                // A cancelled download is marked with status 6, and no views are refreshed.
                att.setStatus(6);
                break;
                }
            default:
                break;
            }
        }
    }
}
