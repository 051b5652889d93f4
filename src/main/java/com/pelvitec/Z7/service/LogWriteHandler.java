/*
 * Runs on the looper supplied by EventReceiverService and applies each queued message to the
 * content resolver as an email-log update, an email-log insert or an IM-log insert, chosen by
 * msg.what. The message object carries the data: a PendingUpdate for updates and ContentValues for
 * inserts. Sender and handler must agree on that pairing.
 */
package com.pelvitec.Z7.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

class LogWriteHandler extends Handler {

    /**
     * Message codes; each one fixes the type handleMessage expects in msg.obj.
     */
    static final int UPDATE_EMAIL_LOG_MSG = 0;
    static final int WRITE_EMAIL_LOG_MSG = 1;
    static final int WRITE_IM_LOG_MSG = 2;

    private final Context context;

    public LogWriteHandler(Looper looper, Context context) {
        super(looper);
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any exception is logged rather than thrown, whether a ClassCastException from a
        // mismatched msg.obj or a provider failure, so the looper thread keeps processing later
        // messages.
        try {
            switch (msg.what) {
                case UPDATE_EMAIL_LOG_MSG: {
                    PendingUpdate pendingUpdate = (PendingUpdate)msg.obj;
                    // The where clause is passed with null selection arguments, so it must already
                    // contain its values, as the messageid=N clause from EventReceiverService
                    // does.
                    context.getContentResolver().update(EventReceiverService.EMAIL_LOG_URI,
                            pendingUpdate.values, pendingUpdate.whereClause, null);
                    break;
                }
                case WRITE_EMAIL_LOG_MSG: {
                    context.getContentResolver()
                            .insert(EventReceiverService.EMAIL_LOG_URI, (ContentValues)msg.obj);
                    break;
                }
                case WRITE_IM_LOG_MSG: {
                    context.getContentResolver().insert(EventReceiverService.IM_LOG_URI,
                            (ContentValues)msg.obj);
                    break;
                }
                default: {
                    // Unknown codes go to the base Handler, whose handleMessage does nothing.
                    super.handleMessage(msg);
                }
            }
        } catch (Exception ex) {
            if (Z7Logger.isLoggable(Level.SEVERE)) {
                Z7Logger.logThrown(Level.SEVERE, "Z7BroadcastReceiverService",
                        "Failed to handle message: " + msg, ex);
            }
        }
    }

}
