/*
 * Holds the notification entries for one account id, keyed by sender number, and turns one entry
 * into an Android Notification. StatusBarNotifier owns the groups and supplies the Context used
 * for PendingIntents. With exactly one entry, the getLatest methods return that entry's own title,
 * text and intent. Otherwise they fall back to the overridable titleFor, textFor, intentFor and
 * defaultIntent hooks, which return null here.
 */
package com.pelvitec.Z7.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.HashMap;

/**
 * {@link NotificationGroup} is responsible for handling account based group of notifications instead of separate notifications.
 * 
 */
public class NotificationGroup
{
    final StatusBarNotifier owner;
    protected int accountId;
    /**
     * Maps a sender number string to its NotificationEntry. Writes go through synchronized
     * methods, but reads in createNotification and the getLatest methods do not lock.
     */
    protected HashMap entries;


    public NotificationGroup(StatusBarNotifier owner, int accountId)
    {
        this.owner = owner;
        this.accountId = accountId;
        entries = new HashMap();
    }

    public int getAccountId()
    {
        return accountId;
    }

    public synchronized void setEntry(String msisdn, String title, String text, Intent intent, int icon)
    {
        putEntry(msisdn, title, text, intent, icon, 0);
    }

    public synchronized void putEntry(String msisdn, String title, String text, Intent intent, int icon, int incrementBy)
    {
        // An existing entry keeps its map slot but has every field overwritten. Its count becomes
        // incrementBy instead of growing, so setEntry resets it to 0.
        NotificationEntry e = (NotificationEntry)entries.get(msisdn);
        if(e == null)
        {
            e = new NotificationEntry(this, title, text, intent, icon, incrementBy);
            entries.put(msisdn, e);
        }
        else
        {
            e.title = title;
            e.text = text;
            e.intent = intent;
            e.icon = icon;
            e.count = incrementBy;
        }
    }

    /**
     * Removes designated entry. 
     * 
     * @param sourcePhoneNumber
     * @return <code>true</code> if entry was found an removed, <code>false</code> otherwise
     */
    public synchronized boolean removeEntry(String sourcePhoneNumber)
    {
        return (entries.remove(sourcePhoneNumber) != null);
    }

    public Notification createNotification(String msisdn, String msisdnDisplayName, boolean vibrate)
    {
        NotificationEntry e = (NotificationEntry)entries.get(msisdn);
        if(e == null)
        {
            throw new RuntimeException("createNotification not supported for this sender " + msisdn);
        }

        // With vibrate set, the ticker text is null and no ticker is shown; otherwise the display
        // name is used.
        String tickerStr = vibrate ? null : msisdnDisplayName;
        Notification notification = new Notification(e.icon, tickerStr, System.currentTimeMillis());
        // Request code 0 with FLAG_CANCEL_CURRENT first cancels any earlier PendingIntent whose
        // Intent matches this one under Intent.filterEquals, which ignores extras, then creates
        // the new one.
        PendingIntent contentIntent = PendingIntent.getActivity(owner.context, 0, e.intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        StatusBarNotifier.setLatestEventInfo(notification, owner.context, e.title, e.text, contentIntent);

        // The notification is removed from the status bar once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        return notification;
    }

    public String getLatestTitle()
    {
        int size = entries.size();
        // For example, zero entries give null, one entry gives its title, and two or more give
        // titleFor(accountId).
        return (size == 0) ? null : (size == 1) ? ((NotificationEntry)entries.values().iterator().next()).title : titleFor(this.accountId);
    }

    protected String titleFor(int accountId2)
    {
        return null;
    }

    public String getLatestText()
    {
        int size = entries.size();
        return (size == 0) ? null : (size == 1) ? ((NotificationEntry)entries.values().iterator().next()).text : textFor(this.accountId);
    }

    protected String textFor(int accountId2)
    {
        return null;
    }

    public Intent getLatestIntent()
    {
        int size = entries.size();
        // Unlike title and text, an empty group still asks a hook, intentFor, while two or more
        // entries use defaultIntent.
        return (size == 0) ? intentFor(this.accountId) : (size == 1) ? ((NotificationEntry)entries.values().iterator().next()).intent : defaultIntent(this.accountId);
    }

    protected Intent intentFor(int accountId2)
    {
        return null;
    }

    protected Intent defaultIntent(int accountId)
    {
        return null;
    }

    /**
     * For example, three entries give 3 and an empty group gives 0.
     */
    public int getEntryCount()
    {
        // With a single entry, the entry's own count is returned instead of the group size.
        return this.entries.size() != 1 ? this.entries.size() : ((NotificationEntry)this.entries.values().iterator().next()).count;
    }
}
