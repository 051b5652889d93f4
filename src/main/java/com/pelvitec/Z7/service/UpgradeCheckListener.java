/*
 * Forwards an upgrade check result to CallbackDispatcher.defaultCallback when one is set. On an
 * error it also sends the adapter's handler a message reporting no upgrade. Success sends nothing
 * from here.
 */
package com.pelvitec.Z7.service;

import android.os.Message;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.TaskListener;

import java.util.logging.Level;

class UpgradeCheckListener implements TaskListener {

    final ServiceAdapter service;

    UpgradeCheckListener(ServiceAdapter service) {
        this.service = service;
    }

    @Override
    public void onResult(Task task, ResultCode resultCode) {
        if (Z7Logger.isLoggable(Level.FINEST)) {
            Z7Logger.log(Level.FINEST, "Z7ServiceAdapter", "upgrade check finished with result: " + resultCode);
        }
        // The default callback sees every result, success or error, before the error handling
        // below.
        TaskListener listener = CallbackDispatcher.defaultCallback;
        if (listener != null) {
            listener.onResult(task, resultCode);
        }
        if (ResultCode.isError(resultCode)) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7ServiceAdapter", "Upgrade check failed, reporting no upgrade available");
            }
            // what 86 is the code ServiceHandler handles as an upgrade notice; arg1 -1 fills
            // upgrade_type, and obj is task slot 2.
            Message.obtain(service.handler, 86, -1, 0, task.getObject(2)).sendToTarget();
        }
    }
}
