/*
 * Routes task messages on a Looper thread by message code: 2 schedules a TaskMessage, 3 waits for
 * the connection manager to have a relay session, and 5 delivers the wrapped message. A non-direct
 * message goes straight to delivery. A direct one passes through its account's connection, or,
 * with no account, through the connection manager once a relay session exists. A wake lock from
 * the service status, when there is one, is held while each message is handled.
 */
package com.pelvitec.Z7.service.scheduler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.ServiceStatus;
import com.pelvitec.contacts.ConnectionManager;

import java.util.logging.Level;

public class TaskQueue implements Handler.Callback {

    private Handler           handler;
    private final ServiceStatus    gate;
    private final ConnectionManager  sender;

    public TaskQueue(Looper loop, ServiceStatus g, ConnectionManager s) {
        gate = g;
        sender = s;
        handler = new Handler(loop, this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean acquired = false;
        try {
            // The wake lock is released in finally only if this call acquired it, so a missing
            // gate or a failed acquire releases nothing.
            acquired = gate != null ? gate.acquireWakeLock() : false;
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, "TaskQueue", 
                        "handleMessage " + msg.what);
            }
            TaskMessage tmsg = (TaskMessage) msg.obj;
            if (tmsg == null) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "TaskQueue",
                            "handleMessage: task missing with id " + msg.arg1);
                }
                return false;
            }
            // Code 5 breaks out to the shared return true at the end, and the other handled codes
            // return inside the switch. Unknown codes return false, so the Handler's own
            // handleMessage gets them.
            switch (msg.what) {
            case 2:
                dispatch(tmsg);
                return true;
            case 3:
                enqueueWhenReady(tmsg);
                return true;
            case 5:
                runCallback(tmsg);
                break;
            default:
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "TaskQueue", "handleMessage.done.");
                }
                return false;
            }
        } finally {
            if (gate != null && acquired) {
                gate.releaseWakeLock();
            }
        }
        return true;
    }

    private void dispatch(TaskMessage msg) {
        if (!msg.direct) {
            Message dispatch = createDispatchMessage(msg);
            dispatch.sendToTarget();
        }
        else if (msg.account != null) {
            sendToAccountGate(msg);
        }
        else {
            enqueueWhenReady(msg);
        }
    }

    private void sendToAccountGate(TaskMessage msg) {
        // The account connection is handed a code 3 message aimed at this handler, which leads to
        // enqueueWhenReady when it comes back here.
        Message dispatch = Message.obtain(handler, 3, msg);
        msg.account.getConnection().handleIncomingMessage(dispatch, msg.timeout);
    }

    private void enqueueWhenReady(TaskMessage msg) {
        // Without a relay session the message is posted again every 500 ms, with no retry limit,
        // until a session exists.
        if (sender.getRelaySession() == null) {
            Message dispatchNext = Message.obtain(handler, 
                                                  3, 
                                                  msg);
            handler.sendMessageDelayed(dispatchNext, 500);
        }
        else {
            Message send = createDispatchMessage(msg);
            sender.handleIncomingMessage(send, msg.timeout);
        }
    }

    private Message createDispatchMessage(TaskMessage msg) {
        Message message = Message.obtain(handler, 5, msg);
        return message;
    }

    private void runCallback(TaskMessage tmsg) {
        tmsg.message.sendToTarget();
    }

    public void schedule(TaskMessage t, long delay) {
        Message msg = Message.obtain(handler, 2, t);
        // A delay of 0 posts at once; any other value goes through sendMessageDelayed.
        if (delay == 0) {
            msg.sendToTarget();
        }
        else {
            handler.sendMessageDelayed(msg, delay);
        }
    }
}
