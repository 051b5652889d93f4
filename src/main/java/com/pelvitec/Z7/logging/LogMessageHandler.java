package com.pelvitec.Z7.logging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.logging.Level;
import java.util.logging.LogRecord;

class LogMessageHandler extends Handler {

  public static final int LOG_RECORD = 1;
 
  public LogMessageHandler(Looper looper) {
    super(looper);
  }
  
  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
    case LOG_RECORD:
      LogRecord record = (LogRecord)msg.obj;
      Z7Logger.logger.log(record);
      // The counter is changed only on the logger thread, so it needs no locking.
      Z7Logger.recordCount++;
      // If count reaches a set amount (100) or 
      // record to be logged is of serious nature, ensure
      // that the records get flushed to the log file
      if (Z7Logger.recordCount >= 100 || 
          record.getLevel().intValue() >= Level.WARNING.intValue()) {
        if (Z7Logger.memoryHandler != null) {
          Z7Logger.memoryHandler.push();
        }
        Z7Logger.recordCount = 0;
      }
      break;
    }
  }
}
