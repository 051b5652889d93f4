/*
 * Turns the remote service's answer to a log request into a message for the SendLogs activity's
 * handler4.
 */
package com.pelvitec.Z7.app;

import android.os.RemoteException;

import com.pelvitec.preferences.common.Z7RemoteService;
import com.pelvitec.Z7.service2.RemoteResultCallback;

class SendLogsResultCallback implements RemoteResultCallback {
    final SendLogsHandler handler;

    SendLogsResultCallback(SendLogsHandler sendlogshandler) {
        handler = sendlogshandler;
    }

    public void handleResult(Z7RemoteService z7remoteservice) throws RemoteException {
        String s = z7remoteservice.getStringValue((String) null);
        // A null string means no log file was produced, so message 2 with arg1 4 asks for dialog
        // 4. Otherwise message 3 carries the file path for mailing.
        if (s == null)
            handler.activity.handler4.obtainMessage(2, 4, 0).sendToTarget();
        else
            handler.activity.handler4.obtainMessage(3, s).sendToTarget();
    }

    @Override
    public void onResult(Object obj) throws RemoteException {
        handleResult((Z7RemoteService) obj);
    }
}
