/*
 * Turns email and instant-message events, each an action string plus a Bundle of extras, into
 * ContentValues rows and queues them to a LogWriteHandler, which writes them to the email or IM
 * log provider on a background HandlerThread. handleEvent picks the conversion by action, and each
 * insert or update method builds its values, calls ensureHandlerThread and posts one message. The
 * handler and its thread are created lazily and rebuilt whenever the old thread has ended. stop
 * quits the looper, so the next event starts a fresh thread.
 */
package com.pelvitec.Z7.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelvitec.contacts.ClientCore;
import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class EventReceiverService implements SaveUriTask {

    /**
     * Shared with LogWriteHandler, which writes to these two URIs; isProviderAvailable also probes
     * the email one.
     */
    static final Uri EMAIL_LOG_URI = Uri.parse("content://logs/email_seven");
    static final Uri IM_LOG_URI = Uri.parse("content://logs/im");

    private Context context;

    /**
     * Replaced by ensureHandlerThread and cleared by stop, both synchronized on this instance.
     */
    private Handler handler;
    private final ClientCore session;
    /**
     * Create an {@link EventReceiverService}.
     */
    public EventReceiverService(Context context, ClientCore session) {
        this.context = context;
        this.session = session;;
    }

    /**
     * Rebuilds the handler when there is none yet or its looper thread has ended, for example
     * after stop quit it.
     */
    private synchronized void ensureHandlerThread() {
        if (handler == null || !handler.getLooper().getThread().isAlive()) {
            final HandlerThread thread = new HandlerThread("Z7SevenEventProcessor");
            thread.start();
            // Polls every 15 ms until the started thread reports alive, swallowing interrupts.
            // This matters because HandlerThread.getLooper returns null for a thread that is not
            // alive, and otherwise waits until the looper is ready.
            while (!thread.isAlive()) {
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                }
            }
            handler = new LogWriteHandler(thread.getLooper(), context);
        }
    }

    @Override
    public synchronized void stop() {
        // Quitting the looper drops messages still queued, so writes posted just before stop may
        // never reach the provider.
        if (handler != null && handler.getLooper().getThread().isAlive())
            handler.getLooper().quit();
        // Cleared in every case, so the next ensureHandlerThread call creates a new thread even if
        // the old one had already ended.
        handler = null;
    }

    @Override
    public boolean isProviderAvailable() {
        boolean schemeQuery = false;
        try {
            // acquireContentProviderClient returns null when no provider serves the URI. release
            // then throws NullPointerException, which lands in the catch and leaves the result
            // false. Only the email log URI is probed.
            context.getContentResolver().acquireContentProviderClient(EMAIL_LOG_URI).release();
            schemeQuery = true;
        } catch (Exception ex) {
           //there is no provider present.
        }
        return schemeQuery;
    }

    @Override
    public void handleEvent(final String action, final Bundle extras) {
        try
        {
         // Events that arrive while the session reports a selected folder are dropped without any
         // log entry.
         if (session.getSelectedFolder() == null) //no email is being opened when event received, handle
         {
        	// Received and sent emails share one insert path; the direction comes from the
        	// is_incoming extra, not from the action.
        	if ("com.pelvitec.Z7.EMAIL_RECEIVED".equals(action) || "com.pelvitec.Z7.EMAIL_SENT".equals(action)) {
                insertEmailMessage(extras);
            } else if ("com.pelvitec.Z7.EMAIL_UPDATED".equals(action)) {
                updateEmailReadState(extras);
            } else if ("com.pelvitec.Z7.IM_RECEIVED".equals(action)) {
                insertImMessage(extras);
            } else {
                if (Z7Logger.isLoggable(Level.FINEST)) {
                    Z7Logger.log(Level.FINEST, "Z7BroadcastReceiverService", "event not handled." + action);
                }
            }
        }
        } catch (UnsupportedOperationException e) {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.logThrown(Level.FINEST, "Z7BroadcastReceiverService",
                        "event " + action + " can not be handled ", e);
            }

        }
    }

    private void insertEmailMessage(Bundle extras) {
        // construct content values
        ContentValues values = new ContentValues();
        // Missing extras fall back to Bundle defaults: 0 for ints and longs, false for booleans
        // and null for strings. So an event without is_read is stored as new = 1 (unread), and one
        // without is_incoming as type 2.
        values.put("messageid", extras.getInt("message_id"));
        values.put("new", (extras.getBoolean("is_read") ? 0 : 1));
        values.put("date", extras.getLong("date"));
        // 1 = incoming, 2 = sent
        values.put("type", (extras.getBoolean("is_incoming") ? 1
                : 2));
        values.put("address", extras.getString("email"));
        values.put("m_subject", extras.getString("subject"));
        values.put("m_content", extras.getString("message"));
        values.put("account_name", extras.getString("account_id"));
        // accountTypeToId throws for an unknown or absent account_type, and it runs before the
        // handler is touched, so such an event is logged and nothing is queued.
        try {
            values.put("sp_type",
                    accountTypeToId(extras.getString("account_type")));

            // send to handler
            ensureHandlerThread();
            handler.obtainMessage(LogWriteHandler.WRITE_EMAIL_LOG_MSG, values).sendToTarget();
        } catch (IllegalArgumentException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7BroadcastReceiverService", e.getMessage(), e);
            }
        }
    }

    private void updateEmailReadState(Bundle extras) {
        // construct content values
        ContentValues values = new ContentValues();
        values.put("new", (extras.getBoolean("is_read") ? 0 : 1));
        try {
            // send to handler
            ensureHandlerThread();
            // The row is chosen by message id alone. For example, message_id 42 gives the
            // selection messageid=42, and a missing extra gives messageid=0. Only the new column
            // changes.
            PendingUpdate pendingUpdate = new PendingUpdate(values, "messageid="
                    + extras.getInt("message_id"));
            handler.obtainMessage(LogWriteHandler.UPDATE_EMAIL_LOG_MSG, pendingUpdate)
                    .sendToTarget();
        } catch (IllegalArgumentException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7BroadcastReceiverService", e.getMessage(), e);
            }
        }
    }

    private void insertImMessage(Bundle extras) {
        // construct content values
        ContentValues values = new ContentValues();
        // Unlike the email path, the IM timestamp is taken when the event is handled, sp_type is
        // copied straight from the isp_type int, and no account_name is stored.
        values.put("date", System.currentTimeMillis());
        // 1 = incoming, 2 = sent
        values.put("type",
                (extras.getBoolean("is_incoming") ? 1
                        : 2));
        values.put("address", extras.getString("email"));
        values.put("messageid", extras.getInt("message_id"));
        values.put("sp_type", extras.getInt("isp_type"));
        values.put("duration", 0);
        values.put("m_subject", extras.getString("subject"));
        values.put("m_content", extras.getString("message"));
        try {
            // send to handler
            ensureHandlerThread();
            handler.obtainMessage(LogWriteHandler.WRITE_IM_LOG_MSG, values).sendToTarget();
        } catch (IllegalArgumentException e) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7BroadcastReceiverService", e.getMessage(), e);
            }
        }
    }

    /**
     * Matching ignores case. The plain "com.pelvitec.Z7" is checked last, and a null or unlisted type
     * throws IllegalArgumentException.
     */
    private static final int accountTypeToId(String accountType) {
        // Maps the six recognised types to ids 0 through 5 in the order tested, so a match in any
        // letter case yields the same id as the exact string.
        if ("com.pelvitec.Z7.work".equalsIgnoreCase(accountType))
            return 0;
        if ("com.pelvitec.Z7.msn".equalsIgnoreCase(accountType))
            return 1;
        if ("com.pelvitec.Z7.yahoo".equalsIgnoreCase(accountType))
            return 2;
        if ("com.pelvitec.Z7.aol".equalsIgnoreCase(accountType))
            return 3;
        if ("com.pelvitec.Z7.gmail".equalsIgnoreCase(accountType))
            return 4;
        if ("com.pelvitec.Z7".equalsIgnoreCase(accountType))
            return 5;

        throw new IllegalArgumentException("Unknown account type: " + accountType);
    }
}
