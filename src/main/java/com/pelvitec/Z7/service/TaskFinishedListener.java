/*
 * Reports finished scheduler tasks to clients. For a task whose effective id is not -1, it builds
 * a task-completed callback with that id as the reference, adds the account id and result code
 * when present, and posts it through CallbackDispatcher. Tasks with id -1 only produce the FINEST
 * log line.
 */
package com.pelvitec.Z7.service;

import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.preferences.common.Z7ServiceCallback;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.TaskListener;

import java.util.logging.Level;

final class TaskFinishedListener
  implements TaskListener
{
  @Override
  public void onResult(Task task, ResultCode resultCode)
  {
    if (Z7Logger.isLoggable(Level.FINEST)) {
      Z7Logger.log(Level.FINEST, "Z7Servant", "taskFinished " + task);
    }

    if (task.getEffectiveId() != -1)
    {
      Z7ServiceCallback localZ7ServiceCallback = new Z7ServiceCallback(CallbackType2.Z7_CALLBACK_TASK_COMPLETED);
      localZ7ServiceCallback.setRefId(task.getEffectiveId());

      // A task without an account yields a callback with no account id set.
      if (task.getAccount() != null) {
        localZ7ServiceCallback.setAccountId(task.getAccount().getAccountId());
      }

      // A null result code is tolerated; the callback is still posted, just without a result code.
      if (resultCode != null) {
        localZ7ServiceCallback.setResultCode(resultCode.getCode());
      }

      CallbackDispatcher.postCallback(CallbackType2.Z7_CALLBACK_TASK_COMPLETED, localZ7ServiceCallback);

      if (Z7Logger.isLoggable(Level.FINEST)) {
        Z7Logger.log(Level.FINEST, "Z7Servant", "dispatching " + localZ7ServiceCallback);
      }
    }
  }
}
