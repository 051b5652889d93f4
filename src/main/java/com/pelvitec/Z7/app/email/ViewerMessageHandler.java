/*
 * Dispatches the email viewer's handler messages. What-code 68 carries body download progress, and
 * notifications for other messages are logged and dropped. An errorCode other than
 * EmailViewerBase.defaultFlag ends loading and shows an error dialog. Otherwise a finished size
 * change reloads the cursor row and redraws the body, then the busy indicator is synced with
 * isDownloading. What-code 1001 asks for a scroll reset; any other code is logged.
 */
package com.pelvitec.Z7.app.email;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class ViewerMessageHandler extends Handler {
    final EmailViewerBase viewer;

    ViewerMessageHandler(EmailViewerBase viewer) {
        this.viewer = viewer;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "EmailViewerBase", "EmailViewer got a message " + msg + " with data " + data);
        }

        switch (msg.what) {
        case 68:
            long messageId = data.getLong("messageId");
            if (viewer.messageId == messageId) {
                String mimeType = data.getString("contentType");
                // A missing errorCode reads as defaultFlag, which is taken as no error.
                int code = data.getInt("errorCode", EmailViewerBase.defaultFlag);
                if (code != EmailViewerBase.defaultFlag) {
                    viewer.loading = false;
                    viewer.busyIndicator.setVisibility(View.GONE);
                    viewer.updateBodyToggle();
                    viewer.showErrorDialog(code);
                } else {
                    boolean inProgress = data.getBoolean("isDownloading");
                    boolean bodySizeChanged = data.getBoolean("sizeChanged");

                    // The body is redrawn only when the download has stopped and reported a size
                    // change. Progress updates skip straight to the busy-indicator step.
                    if (bodySizeChanged && !inProgress) {
                        if (Z7Logger.isLoggable(Level.FINEST)) {
                            Z7Logger.log(Level.FINEST, "EmailViewerBase", "Body size changed");
                        }
                        boolean positioned = false;
                        if (viewer.messageCursor != null) {
                            // After the requery the old position is restored if it is still in
                            // range. Otherwise, including -1 or a cursor that shrank, the first
                            // row is used. Example: position 5 with 4 rows left moves to row 0.
                            int pos = viewer.messageCursor.getPosition();
                            viewer.messageCursor.requery();
                            if (pos >= 0 && pos < viewer.messageCursor.getCount()) {
                                positioned = viewer.messageCursor.moveToPosition(pos);
                            } else {
                                positioned = viewer.messageCursor.moveToFirst();
                            }
                            // A row id equal to messageId, or -1, means the viewer is still on its
                            // message, and only other ids trigger a recheck. An empty cursor has
                            // no row to check.
                            if (!positioned || viewer.messageCursor.getInt(0) == viewer.messageId || viewer.messageCursor.getInt(0) == -1) {
                                // No change
                            } else {
                                viewer.isMessageInCursor();
                            }
                        }

                        // Without a row there is no body to show.
                        if (!positioned) {
                            // No body
                        } else if ("text/html".equals(mimeType)) {
                            viewer.showHtmlBody();
                        } else { // otherwise just show Text!?
                            viewer.cachedHtmlBody = null;
                            viewer.showPlainTextBody();
                        }
                    }

                    // Only transitions change the indicator. Example: loading false with
                    // isDownloading true shows it, and a later false while loading hides it and
                    // resets pendingNotificationId to -1. A repeated true while already loading
                    // changes nothing.
                    if (inProgress && !viewer.loading) {
                        viewer.busyIndicator.setVisibility(View.VISIBLE);
                        if (Z7Logger.isLoggable(Level.FINEST)) {
                            Z7Logger.log(Level.FINEST, "EmailViewerBase", "Body downloading in progress");
                        }
                    } else if (!inProgress && viewer.loading) {
                        viewer.busyIndicator.setVisibility(View.GONE);
                        if (Z7Logger.isLoggable(Level.FINEST)) {
                            Z7Logger.log(Level.FINEST, "EmailViewerBase", "Body downloading stopped");
                        }
                        viewer.pendingNotificationId = -1;
                    }
                    // In this branch loading always ends equal to the latest isDownloading value.
                    viewer.loading = inProgress;

                }
            } else if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "EmailViewerBase", "Received a download notification for wrong message ID");
            }
            break;
        case 1001:
            // Skipped once the activity is finishing, because a delayed 1001 can arrive while the
            // viewer is closing.
            if (!viewer.isFinishing()) {
                viewer.scheduleScrollReset();
            }
            break;
        default:
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, "EmailViewerBase", "Received unknown message");
            }
        }
    }
}
