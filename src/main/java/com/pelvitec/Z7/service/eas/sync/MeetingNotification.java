package com.pelvitec.Z7.service.eas.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.Z7.service.StatusBarNotifier;

/**
 * Status-bar notice of a meeting invitation that arrived by mail; a click opens the mail client.
 */
public class MeetingNotification {

    private final String subject;
    private final String clientId;
    private final String serverId;

    public MeetingNotification(String subject, String clientId, String serverId) {
        this.subject = subject;
        this.clientId = clientId;
        this.serverId = serverId;
    }

    /**
     * Shows the notice, one per invitation (keyed by its server id).
     */
    public void post(Context context) {
        Intent intent = new Intent("com.pelvitec.Z7.ACTION_EMAIL");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification(android.R.drawable.ic_menu_my_calendar, subject,
                System.currentTimeMillis());
        StatusBarNotifier.setLatestEventInfo(notification, context, subject, null, contentIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify("__meeting", serverId == null ? 0 : serverId.hashCode(), notification);
    }
}
