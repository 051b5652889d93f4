/*
 * Sends message what 82 to the adapter's handler with a Boolean obj that is true only for
 * ResultCode.OK; any other result code gives false.
 */
package com.pelvitec.Z7.service;

import android.os.Message;

import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.TaskListener;

class UpgradeResultListener implements TaskListener {

    final ServiceAdapter service;

    UpgradeResultListener(ServiceAdapter service) {
        this.service = service;
    }

    @Override
    public void onResult(Task task, ResultCode resultCode) {
        Message.obtain(service.handler, 82, Boolean.valueOf(ResultCode.OK.equals(resultCode))).sendToTarget();
    }
}
