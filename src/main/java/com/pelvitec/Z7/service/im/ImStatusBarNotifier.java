package com.pelvitec.Z7.service.im;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.service.StatusBarNotifier;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class ImStatusBarNotifier extends StatusBarNotifier {
    
    public ImStatusBarNotifier(Context context, ClientCore serviceRegistry) {
        super(context, serviceRegistry);
    }

    /**
     * Posts a new chat notification in the status bar, or only plays the alerts if notifications
     * are disabled for the account.
     * 
     * @param accountId Identifies the account of the user.
     * @param chatId Identifies the chat.
     * @param contact Contact name or address
     * @param sender The sender of the message.
     * @param messageText The text of the message.
     */
    public void notifyChatMessage(int accountId, long chatId, String contact, String sender, String messageText, boolean flashingLED) {
        // If notifications are off for this account or globally, no status bar entry is posted,
        // but the sound and vibration settings are still honoured.
        if (!isNotificationEnabled(accountId)) {
            logDebug("Status bar notifications for chat " + contact + " are not enabled");
            playNotificationAlerts(accountId);
        } else {
            // Build the title and message
            String message = sender + ": " + messageText;

            Intent intent = new Intent("com.pelvitec.Z7.ACTION_IM_CHAT");
            intent.putExtra("chatId", chatId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            postNotification(contact, sender, message, messageText, accountId, intent, flashingLED);
        }
    }
    
    public void playNotificationAlerts(int accountId) {
        
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_notify_chat;
        
        TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any call state other than idle counts as in a call, and vibration is suppressed then;
        // sound is not.
        boolean inCall = telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        
        Prefs accountPrefs = UnsharedCommon.getPrefsByIndex(accountId);
        boolean audioOn = accountPrefs.getBoolean("checkbox_audio_notification", false);
        boolean vibrationOn = !inCall && accountPrefs.getBoolean("checkbox_vibrate", false);

        if (audioOn || vibrationOn) {
            // If audio is on, play the default sound.
            if (audioOn) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
    
            // If vibration is on, vibrate default
            if (vibrationOn) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
    
            // This uses the account id under its own tag, so it does not share a slot with the
            // account's chat notification.
            notificationManager.notify("im_alert", accountId, notification);
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "Z7IMStatusBarNotifier", "Notification Number:" + notification.number + " for account " + accountId);
            }
        }
    }
    
    /** Posts a notification to display a received subscription request. */
    public void notifySubscriptionRequest(int accountId, long id, String address, String displayableName) {
        if (!isNotificationEnabled(accountId)) {
            logDebug("notification for subscription request " + address + " is not enabled");
        } else {
            // Use display name
            String contactName = displayableName;
            // A null display name falls back to the address, which is also used as the entry key.
            if (contactName == null) contactName = address;

            // Build the title and message
            String title = contactName;
            String message = context.getString(R.string.subscription_notify_text, contactName);

            Intent intent = new Intent("com.pelvitec.Z7.ACTION_IM");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("from_notification_bar", true);
            intent.putExtra("subscription", id);
            intent.putExtra("accountId", accountId);
            intent.putExtra("from", address);

            postNotification(address, title, message, message, accountId, intent, false);
        }
    }

    /** 
     * Method to cancel the notification associated with chat
     * @param accountId Account ID of the chat
     * @param chatDest Chat destination
     */
    public void cancelChatNotification(int accountId, String chatDest) {
        ChatNotification notification = null;
        // The lookup and the entry removal hold the lock, but the rebuild and notify below run
        // outside it.
        synchronized (notifications) {
            
            notification = (ChatNotification) notifications.get(accountId);
            if (notification == null) {
                // no notifications for this account
                return;
            }
            
            if (!notification.removeEntry(chatDest)) {
                // no such entry to remove
                return;
            }
            
        }
        
        // A null latest text means the group has no entries left, so the whole account
        // notification is cancelled.
        if (notification.getLatestText() == null) {
            // there is no notifications after removing, then we will remove the notification of this account
            logDebug("dismissChatNotification: removed notification for " + accountId);
            notificationManager.cancel(notification.getAccountId());
            
        } else {
            // there are still notifications for some other chats
            // we need to update the notification by setting new last chat message
            logDebug("cancelNotify: new notification " +
                    "mTitle=" + notification.getLatestTitle() + 
                    " mMessage=" + notification.getLatestText() + 
                    " mIntent=" + notification.getLatestIntent());
            
            notificationManager.notify(notification.getAccountId(), notification.buildNotification("", true));
            
        }
    }
    
    /**
     * Returns true if notification for a particular accountId is enabled in notification settings.
     */
    private boolean isNotificationEnabled(int accountId) {
        // if notifications are enabled globally and for an account return checkbox value of new message notification
        boolean notify = false;
        // The global switch defaults to on and the per-account switch to off, so a new account
        // posts no notifications until it is enabled.
        boolean serviceNotify = UnsharedCommon.getDefaultPrefs().getBoolean("service_notifications", true);
        if (!serviceNotify) {
            return notify;
        }
        Prefs accountPrefs = UnsharedCommon.getPrefsByIndex(accountId);
        notify = accountPrefs.getBoolean("checkbox_new_message_notification", false);
        return notify;
    }

    private void postNotification(String chatId, String title, String message, String messageText, int accountId, Intent intent, boolean flashingLED) {
        ChatNotification chatNotification;
        synchronized (notifications) {
            // Remember this notification
            chatNotification = (ChatNotification) notifications.get(accountId);
            if (chatNotification == null) {
                chatNotification = new ChatNotification(this, accountId);
                notifications.put(accountId, chatNotification);
            }
            chatNotification.setEntry(chatId, title, messageText, intent, android.R.drawable.stat_notify_chat);
        }
        
        TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean inCall = telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        
        Prefs accountPrefs = UnsharedCommon.getPrefsByIndex(accountId);
        boolean audioOn = accountPrefs.getBoolean("checkbox_audio_notification", false);
        boolean vibrationOn = !inCall && accountPrefs.getBoolean("checkbox_vibrate", false);

        // Create a new notification
        Notification notification = new Notification(android.R.drawable.stat_notify_chat, message, System.currentTimeMillis());

        if (audioOn) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        // If vibration is on, vibrate default
        if (vibrationOn) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // Cancel notification upon click
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The account id is the request code and FLAG_UPDATE_CURRENT is set, so a later post
        // replaces the extras of this account's pending intent.
        PendingIntent pendingIntent= PendingIntent.getActivity(context, chatNotification.getAccountId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setLatestEventInfo(notification, context, title, messageText, pendingIntent);
        
        // Fire the notification
        notificationManager.notify(chatNotification.getAccountId(), notification);
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7IMStatusBarNotifier", "Notification Number:" + notification.number + " for account " + accountId);
        }
    }

    private static void logDebug(String message) {
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "Z7IMStatusBarNotifier", "[StatusBarNotify] " + message);
        }
    }

}
