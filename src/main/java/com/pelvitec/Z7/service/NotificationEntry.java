package com.pelvitec.Z7.service;

import android.content.Intent;

/**
 * One sender's line in a {@link NotificationGroup}: what it shows, where a tap leads and how many
 * items it stands for.
 */
public class NotificationEntry
{
    final NotificationGroup group;
    public String title;
    public String text;
    public Intent intent;
    public int icon;
    public int count;

    public NotificationEntry(NotificationGroup group, String title, String text, Intent intent, int icon, int count)
    {
        this.group = group;
        this.title = title;
        this.text = text;
        this.intent = intent;
        this.icon = icon;
        this.count = count;
    }
}
