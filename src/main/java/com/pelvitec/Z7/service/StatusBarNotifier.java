/*
 * Shows and cancels the app's status bar notifications through the system NotificationManager: an
 * upgrade notice built from a NotificationGroup under the fixed id 1000, and per-account relogin
 * notices posted under the tag __relogin. Groups are kept in the notifications map, keyed by
 * account id. Dismissing an account cancels both its tagged relogin notice and its untagged
 * notification and drops its group. Each show method first checks the service_notifications
 * preference, which counts as on when unset.
 */
package com.pelvitec.Z7.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvitec.contacts.ClientCore;
import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Prefs;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.persistence.Account2;
import com.pelvitec.Z7.util.CommonUtils;

import java.util.HashMap;
import java.util.logging.Level;

/**
 * Status bar notifier is responsible for showing status bar notifications.
 * 
 */
public class StatusBarNotifier
{
    /**
     * Android vibration pattern in milliseconds, alternating wait and vibrate and starting with
     * the wait: no delay, 250 on, 250 off, 250 on.
     */
    static final long[] VIBRATE_PATTERN = new long[] { 0, 250, 250, 250 };

    /**
     * Notification manager handle for showing notifications
     */
    protected NotificationManager notificationManager;

    /**
     * Collection of our notification groups.
     */
    protected HashMap notifications;

    /**
     * Public so NotificationGroup can read strings and build PendingIntents with it.
     */
    public Context context;
    protected final ClientCore session;

    /**
     * Constructs instance of notification controller.
     */
    public StatusBarNotifier(Context context, ClientCore session)
    {
        this.context = context;
        this.session = session;
        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notifications = new HashMap();
    }

    /**
     * Dismisses all account dependent notifications
     * 
     * @param accountId
     */
    public void dismissAccountNotifications2(int accountId)
    {
        // Locks the map so the cancels, lookup and removal happen as one step for other code that
        // also locks it. The group is looked up only for the log line.
        synchronized(notifications)
        {
            cancelReloginNotification(accountId);
            NotificationGroup info = (NotificationGroup)this.notifications.get(accountId);

            if(Z7Logger.isLoggable(Level.FINE))
            {
                Z7Logger.log(Level.FINE, "ZStatusBarNotifier", "dismissAccountNotifications() " + accountId + " info="
                        + info);
            }

            // Cancels the untagged notification with this id, the one group notifications are
            // posted under. It is separate from the tagged relogin notice cancelled above.
            notificationManager.cancel(accountId);
            notifications.remove(Integer.valueOf(accountId));
        }
    }

    public void dismissUpgradeNotification()
    {
        // 1000 is the id showUpdateNotification uses both as the map key and as the notification
        // id.
        dismissAccountNotifications2(1000);
    }

    /**
     * Cancels showing relogin notification. If there is more than one relogin required notifications, cancelling one
     * notification doesn't cancel all notifications.
     * 
     * @param accountId
     */
    public void cancelReloginNotification(int accountId)
    {
        // The tag keeps relogin notices apart from untagged notifications with the same account
        // id, so cancelling here leaves a group notification shown.
        this.notificationManager.cancel("__relogin", accountId);
    }

    /**
     * Checks whether notifications are enabled
     * 
     * @return true if enabled, otherwise false
     */
    protected boolean isNotificationsEnabled()
    {
        return isNotificationsEnabled(null);
    }

    /**
     * Checks whether notifications are enabled
     * 
     * @return true if enabled, otherwise false
     */
    protected boolean isNotificationsEnabled(Prefs prefs)
    {
        // A null prefs argument means the default preferences, and a missing key counts as
        // enabled.
        if(prefs == null) prefs = UnsharedCommon.getDefaultPrefs();
        return prefs.getBoolean("service_notifications", true);
    }

    public void showUpdateNotification(int upg_type)
    {
        if(!isNotificationsEnabled()) return;

        int msgId;
        // For example, type 0 shows the forced-upgrade text and 1 or 2 the optional one. -1
        // returns silently, and any other value is logged and ignored.
        switch (upg_type)
        {
        case 0:
            msgId = R.string.user_messages_forced_upgrade;
            break;

        case 1:
        case 2:
            msgId = R.string.user_messages_optional_upgrade;
            break;

        case -1:
            return;

        default:
            if(Z7Logger.isLoggable(Level.SEVERE))
            {
                Z7Logger.log(Level.SEVERE, "ZStatusBarNotifier", "showUpdateNotification. Type not supported." + upg_type);
            }
            return;
        }

        // The extras pass the upgrade type, with prompt set to true, to whatever handles this
        // action.
        Intent intent = new Intent("com.pelvitec.Z7.ACTION_PROV_UPGRADE");
        intent.putExtra("prompt", true);
        intent.putExtra("upg_type", upg_type);

        NotificationGroup group;
        // The upgrade group is created on first use and reused afterwards; setEntry overwrites its
        // single __upgrade entry each time.
        if(notifications.containsKey(1000))
        {
            group = (NotificationGroup)notifications.get(1000);
        }
        else
        {
            group = new NotificationGroup(this, 1000);
            notifications.put(1000, group);
        }

        group.setEntry("__upgrade", context.getString(R.string.user_messages_upgrade_available_title),
                context.getString(msgId), intent, R.drawable.brand);

        // vibrate is false, so the title string becomes the ticker text. Posting again under the
        // same id replaces the previous upgrade notice.
        Notification n = group.createNotification("__upgrade", context.getString(R.string.user_messages_upgrade_available_title),false);
        notificationManager.notify(group.getAccountId(), n);
    }

    /**
     * Shows relogin required notification, unless notifications are disabled or the relogin_status_bar_notify
     * resource is empty or "0".
     * 
     * @param accountId
     */
    public void showReloginNotification(int accountId)
    {
        if(!isNotificationsEnabled())
        {
            return;
        }

        String disableString = context.getString(R.integer.relogin_status_bar_notify);

        if (CommonUtils.isNullOrEmpty(disableString) 
                || ("0".equals(disableString)))
        {
            return;
        }

        // An unknown account id posts nothing and logs nothing.
        Account2 account = this.session.getAccountStore().getAccount(accountId);

        if(account != null)
        {
            String tickerText = context.getString(R.string.notification_relogin_required_text);

            Intent intent = new Intent("com.pelvitec.Z7.ACTION_EMAIL");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("scope", account.accountType);
            intent.putExtra("relogin", true);
            intent.putExtra("account_id", accountId);
            intent.putExtra("account_name", account.accountName);
            intent.putExtra("username", account.username);

            // The account id as request code gives each account its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one for the same account.
            PendingIntent contentIntent = PendingIntent.getActivity(context, accountId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new Notification(android.R.drawable.stat_notify_error, tickerText,
                    System.currentTimeMillis());
            setLatestEventInfo(notification, context, account.accountName, tickerText, contentIntent);
            // Posted under the relogin tag, so it coexists with any group notification for the
            // account and is removed by cancelReloginNotification.
            this.notificationManager.notify("__relogin", accountId, notification);

            if(Z7Logger.isLoggable(Level.FINEST))
            {
                Z7Logger.log(Level.FINEST, "ZStatusBarNotifier", "Notification relogin required for account" + account);
            }
        }
    }

    /**
     * Sets the title, text and click intent of the notification's expanded view, in place of the
     * Notification.setLatestEventInfo that the current SDK no longer has.
     */
    public static void setLatestEventInfo(Notification notification, Context context, CharSequence title,
            CharSequence text, PendingIntent contentIntent)
    {
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        notification.contentIntent = contentIntent;
    }

}
