package com.pelvitec.Z7.service.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.AttachmentContract;
import com.pelvitec.Z7.provider.EmailsContract;
import com.pelvitec.Z7.service.NotificationGroup;
import com.pelvitec.Z7.service.StatusBarNotifier;
import com.pelvitec.contacts.ClientCore;

import java.util.logging.Level;

/**
 * Status bar notifications of the email side: new mail per account, mail that could not be sent,
 * attachment downloads, relogin and upgrade. The service handler calls it by message code.
 */
public class EmailStatusBarNotifier extends StatusBarNotifier
{
    static final String TAG_SEND_FAILED = "__sendfailed";
    static final String TAG_DOWNLOAD = "__download";

    public EmailStatusBarNotifier(Context context, ClientCore session)
    {
        super(context, session);
    }

    /**
     * Message 95, sent when a sync of the account ends; noNewMail is 0 when newer mail arrived.
     */
    public void updateNetworkSettings(int accountId, int noNewMail)
    {
        if (noNewMail != 0 || !isNotificationsEnabled(UnsharedCommon.getPrefsByIndex(accountId)))
        {
            return;
        }
        int unread = countUnread(accountId);
        if (unread == 0)
        {
            clearEmailNotifications(accountId);
            return;
        }
        Intent intent = new Intent("com.pelvitec.Z7.ACTION_EMAIL");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("account_id", accountId);
        String text = context.getString(unread == 1 ? R.string.notification_unread_message
                : R.string.notification_unread_messages);

        NotificationGroup group;
        synchronized (notifications)
        {
            group = (NotificationGroup) notifications.get(accountId);
            if (group == null)
            {
                group = new NotificationGroup(this, accountId);
                notifications.put(accountId, group);
            }
            group.putEntry("__email", context.getString(R.string.general_product_nameshort), text, intent,
                    android.R.drawable.stat_notify_more, unread);
        }
        Notification n = group.createNotification("__email", text, false);
        n.number = group.getEntryCount();
        n.deleteIntent = dismissIntent(accountId);
        notificationManager.notify(accountId, n);
    }

    private int countUnread(int accountId)
    {
        Cursor c = context.getContentResolver().query(EmailsContract.EMAILS_URI, new String[] { "_id" },
                "account_id=? AND is_unread=1", new String[] { String.valueOf(accountId) }, null);
        if (c == null)
        {
            return 0;
        }
        try
        {
            return c.getCount();
        }
        finally
        {
            c.close();
        }
    }

    private PendingIntent dismissIntent(int notificationId)
    {
        // The service gets the dismissal through onStartCommand, which turns it into message 81.
        Intent intent = new Intent(context, com.pelvitec.Z7.service.Z7Service.class);
        intent.putExtra(Intent.EXTRA_INTENT, "com.pelvitec.Z7.NOTIFICATION_DISMISSED");
        intent.putExtra("notification_id", notificationId);
        return PendingIntent.getService(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Message 81: the user cleared the notification, so its entries are forgotten.
     */
    public void reportDrmViolation(int notificationId)
    {
        synchronized (notifications)
        {
            notifications.remove(Integer.valueOf(notificationId));
        }
    }

    /**
     * Message 47 with Boolean.TRUE: a mail of the account could not be sent.
     */
    public void enableServer(int accountId, int reason)
    {
        showSendFailed(accountId, reason, true);
    }

    /**
     * Message 47 with any other object: the send failure is shown without sound or vibration.
     */
    public void disableServer(int accountId, int reason)
    {
        showSendFailed(accountId, reason, false);
    }

    private void showSendFailed(int accountId, int reason, boolean alert)
    {
        if (!isNotificationsEnabled())
        {
            return;
        }
        Intent intent = new Intent("com.pelvitec.Z7.ACTION_EMAIL");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("account_id", accountId);
        intent.putExtra("send_failed", reason);
        String title = context.getString(R.string.general_product_nameshort);
        String text = context.getString(R.string.im_chat_sending_failed_message);
        Notification n = new Notification(android.R.drawable.stat_notify_error, alert ? text : null,
                System.currentTimeMillis());
        if (alert)
        {
            n.defaults |= Notification.DEFAULT_SOUND;
        }
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        setLatestEventInfo(n, context, title, text, PendingIntent.getActivity(context, accountId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notificationManager.notify(TAG_SEND_FAILED, accountId, n);
    }

    public void clearSendFailedNotifications(int accountId)
    {
        notificationManager.cancel(TAG_SEND_FAILED, accountId);
    }

    /**
     * The notification stands for the account, not for one mail, so clearing one clears it.
     */
    public void clearSendFailedNotification(int accountId, int nativeId)
    {
        clearSendFailedNotifications(accountId);
    }

    /**
     * Message 87: the account needs its password again.
     */
    public void onInterfaceDown(int accountId)
    {
        showReloginNotification(accountId);
    }

    /**
     * Message 88: the account left the relogin state.
     */
    public void onAddressAcquired(int accountId)
    {
        cancelReloginNotification(accountId);
    }

    /**
     * Message 86 with the upgrade type.
     */
    public void onUpgradeAvailable(int upgradeType)
    {
        showUpdateNotification(upgradeType);
    }

    public void clearUpgradeNotification()
    {
        dismissUpgradeNotification();
    }

    public void clearEmailNotifications(int accountId)
    {
        synchronized (notifications)
        {
            notifications.remove(Integer.valueOf(accountId));
        }
        notificationManager.cancel(accountId);
    }

    public void clearNotifications(int accountId)
    {
        clearEmailNotifications(accountId);
        clearSendFailedNotifications(accountId);
    }

    public void cancelAccountNotifications(int accountId)
    {
        dismissAccountNotifications2(accountId);
    }

    private static int downloadId(int messageId, int position)
    {
        return (messageId << 8) + position;
    }

    public void addDownloadNotification(int messageId, int position)
    {
        showDownload(messageId, position, R.string.notification_downloading_text, android.R.drawable.stat_sys_download,
                Notification.FLAG_ONGOING_EVENT);
    }

    /**
     * Called on each progress step and when the download ends; a finished attachment (status 5)
     * turns the ongoing notification into a done one.
     */
    public void notifyAttachmentChanged(int messageId, int position)
    {
        if (attachmentStatus(messageId, position) == 5)
        {
            showDownload(messageId, position, R.string.notification_downloading_done_title,
                    android.R.drawable.stat_sys_download_done, Notification.FLAG_AUTO_CANCEL);
        }
    }

    public void onAttachmentDownloadStopped(int messageId, int position)
    {
        clearDownloadNotifications(messageId, position);
    }

    public void onAttachmentDownloadFailed(int messageId, int position)
    {
        showDownload(messageId, position, R.string.error_attachment_cannot_downloaded,
                android.R.drawable.stat_notify_error, Notification.FLAG_AUTO_CANCEL);
    }

    public void clearDownloadNotifications(int messageId, int position)
    {
        notificationManager.cancel(TAG_DOWNLOAD, downloadId(messageId, position));
    }

    private void showDownload(int messageId, int position, int textId, int icon, int flags)
    {
        Intent intent = new Intent("com.pelvitec.Z7.ACTION_ATTACHMENT_DETAILS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message_id", messageId);
        intent.putExtra("attachment_pos", position);
        String text = context.getString(textId);
        Notification n = new Notification(icon, null, System.currentTimeMillis());
        n.flags |= flags;
        setLatestEventInfo(n, context, context.getString(R.string.attachment_download_progress), text,
                PendingIntent.getActivity(context, downloadId(messageId, position), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notificationManager.notify(TAG_DOWNLOAD, downloadId(messageId, position), n);
    }

    private int attachmentStatus(int messageId, int position)
    {
        Cursor c = context.getContentResolver().query(AttachmentContract.attachmentsUri, new String[] { "status" },
                "email_id=? AND pos=?", new String[] { String.valueOf(messageId), String.valueOf(position) }, null);
        if (c == null)
        {
            return -1;
        }
        try
        {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Run once the service starts: downloads left in progress (status 7) by a previous run can no
     * longer finish, so they are marked stopped (status 6).
     */
    public void clearAttachmentsInProgress()
    {
        ContentValues values = new ContentValues();
        values.put("status", 6);
        int rows = context.getContentResolver().update(AttachmentContract.attachmentsUri, values, "status=?",
                new String[] { "7" });
        if (Z7Logger.isLoggable(Level.FINEST))
        {
            Z7Logger.log(Level.FINEST, "ZStatusBarNotifier", "attachments left in progress: " + rows);
        }
    }
}
