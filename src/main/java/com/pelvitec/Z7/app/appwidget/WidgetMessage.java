/*
 * Copies one message row from a cursor into plain fields for the app widget; the cursor must
 * already be positioned on a row that has each column read below.
 */
package com.pelvitec.Z7.app.appwidget;

import android.database.Cursor;

import java.util.Date;

public class WidgetMessage {
    final AppWidgetUpdateService service;
    long messageId;
    long accountId;
    String sender;
    String subject;
    boolean unread;
    Date deliveryDate;

    public WidgetMessage(AppWidgetUpdateService service, Cursor cursor) {
        this.service = service;
        messageId = cursor.getInt(cursor.getColumnIndex("_id"));
        accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
        sender = cursor.getString(cursor.getColumnIndex("_from"));
        subject = cursor.getString(cursor.getColumnIndex("subject"));
        // Any value other than 1 in is_unread, including 0, counts as read.
        unread = cursor.getInt(cursor.getColumnIndex("is_unread")) == 1;
        // delivery_time is taken as epoch milliseconds, which is what java.util.Date expects.
        deliveryDate = new Date(cursor.getLong(cursor.getColumnIndex("delivery_time")));
    }
}
