/*
 * Routes log calls through a java.util.logging logger onto a background thread that writes
 * rotating files. initialize must run first: it reads settings, calls reconfigure to attach a
 * MemoryHandler over a FileHandler, and starts the thread whose LogMessageHandler logs each posted
 * record. Until then, log and logThrown write only to logcat. switchToService rebuilds the
 * handlers under a new file name, and setLogLevel maps a numeric setting to a Level.
 */
package com.pelvitec.Z7.logging;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.pelvitec.Z7.R;

import java.io.File;
import java.util.Calendar;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;

public class Z7Logger {
  
  // settings
  private static int defaultLogLevel;
  private static boolean recordSystemLog;


  static Logger logger;
  private static Context context;
  private static Resources resources;
  private static String loggerName;
  
  private static Handler asyncHandler;
  
  static MemoryHandler memoryHandler = null;
  

  
  /** counter used to force a flush on the memory handler */
  static int recordCount;
  static Calendar calendar = Calendar.getInstance();
  
  
  private Z7Logger() {}
  
  /**
   * Initializes the basic logging structures. The default log file is the
   * client's.
   */
  public static void initialize(Context context) {
    Z7Logger.context = context;
    resources = context.getResources();

    recordSystemLog = UnsharedCommon.getIntegerRes(R.integer.android_record_system_log) == 1;
    
    defaultLogLevel = UnsharedCommon.getIntegerRes(R.integer.settings_default_log_level);
    
    loggerName = "Client";
    
    // This runs before the thread exists because it needs context and defaultLogLevel, both of
    // which are set just above.
    reconfigure();
    // Repeat calls keep the first thread and handler instead of starting another.
    if (asyncHandler == null) {
      HandlerThread thread = new HandlerThread("Z7.Logger");
      thread.start();
      asyncHandler = new LogMessageHandler(thread.getLooper());
    }
    // This goes straight to the logger on the calling thread, not through the async handler.
    logger.info("Logs initialized.");
  }

  /**
   * Should be called when switching to use the service log.
   */
  public static void switchToService() {
    // Needs initialize first so context is set; otherwise creating the file handler fails and is
    // only reported to logcat.
    loggerName = "Service";
    reconfigure();
  }
  
  /**
   * Reports false before initialize; after that, the logger's own level check decides.
   */
  public static boolean isLoggable(Level level) {
    if (logger == null) {
      return false;
    } else {
      return logger.isLoggable(level);
    }
  }

  
    /**
     * This method essentially resets all settings
     */
    private static void reconfigure() {
    
      String suffix=loggerName;
      
      logger = Logger.getLogger(suffix);


      // In this mode log() already copies each message to logcat, so the root logger's handlers
      // are skipped.
      if (recordSystemLog) {
        logger.setUseParentHandlers(false);
      }
      
      // Buffered records are written to the old file before it is closed and detached, so they are
      // not lost when the name changes.
      if (memoryHandler != null) {
        memoryHandler.push();
        memoryHandler.flush();
        memoryHandler.close();
        logger.removeHandler(memoryHandler);
        memoryHandler = null;
      }
      
      try {
        // The %g pattern numbers the generations: up to 4 files of about 980000 bytes each, opened
        // in append mode, from Client.0.log to Client.3.log.
        File logFile = context.getFileStreamPath(suffix+".%g.log");
        FileHandler ch = new FileHandler(logFile.getAbsolutePath(), 980000, 4, 
            true);
        ch.setFormatter(new LogFormatter());
  
        // The INT_MAX for push ensure that the memory handler 
        // will not get flushed on its own.
        memoryHandler = new MemoryHandler(ch, 100, Level.OFF);
        // The buffer holds 100 records and drops the oldest when full. LogMessageHandler pushes it
        // after 100 records, or after any record at WARNING or above.
        logger.addHandler(memoryHandler);
      } catch (Exception e) {
        Log.e("Z7Logger", "failed to create log file handler ", e);
      }
      
      applyLevelFromSettings();
      
    }
    
    public static void applyLevelFromSettings() {
      // The preference is a numeric string such as "4", which gives INFO. When it is absent, the
      // resource default is used. A non-numeric value makes parseInt throw.
      setLogLevel(Integer.parseInt(UnsharedCommon.getDefaultPrefs().getString(
        "list_log_level", String.valueOf(defaultLogLevel))));
      
    }

	  public static void log(Level level, String tag, String msg) {
	  	// Before initialize there is no thread, so the message goes only to logcat.
	  	if (asyncHandler == null) {
	  		// If we're not initialized yet, just do the default logging
	  		logToLogcat(level, tag, msg);
	  	} else {
        // if resources not set do basic logging as well as log to primary
        if (resources == null || recordSystemLog) {
          logToLogcat(level, tag, msg);
        }
	      LogRecord rec = new LogRecord(level, msg);
	      rec.setLoggerName(tag);
	      // The tag becomes the record's logger name, which LogFormatter shows in brackets; the
	      // record is logged later on the logging thread.
	      asyncHandler.obtainMessage(LogMessageHandler.LOG_RECORD, rec).sendToTarget();
	  	}
	  }
	  
	  public static void logThrown(Level level, String tag, String msg, Throwable thr) {
	  	if (asyncHandler == null) {
	  		logToLogcatThrown(level, tag, msg, thr);
	  	} else {
        // if resources not set do basic logging as well as log to primary
        if (resources == null || recordSystemLog) {
          logToLogcatThrown(level, tag, msg, thr);
        }
	      LogRecord rec = new LogRecord(level, msg);
	      rec.setThrown(thr);
	  		rec.setLoggerName(tag);
	  		asyncHandler.obtainMessage(LogMessageHandler.LOG_RECORD, rec).sendToTarget();
	  	}
	  }

	  private static void logToLogcat(Level level, String tag, String msg) {
  		// Only these five levels map to logcat priorities. FINER, CONFIG, ALL and OFF fall through
  		// to an error under the UND_LEV tag.
  		if (level.equals(Level.FINEST)) {
  			Log.v(tag, msg);
  		} else if (level.equals(Level.FINE)) {
  			Log.d(tag, msg);
  		} else if (level.equals(Level.INFO)) {
  			Log.i(tag, msg);
  		} else if (level.equals(Level.WARNING)) {
  			Log.w(tag, msg);
  		} else if (level.equals(Level.SEVERE)) {
  			Log.e(tag, msg);
  		} else {
  			Log.e("UND_LEV", tag + ":" + msg);
  		} 
	  }
	  
    private static void logToLogcatThrown(Level level, String tag, String msg,
        Throwable thr) {

      if (level.equals(Level.FINEST)) {
        Log.v(tag, msg, thr);
      } else if (level.equals(Level.FINE)) {
        Log.d(tag, msg, thr);
      } else if (level.equals(Level.INFO)) {
        Log.i(tag, msg, thr);
      } else if (level.equals(Level.WARNING)) {
        Log.w(tag, msg, thr);
      } else if (level.equals(Level.SEVERE)) {
        Log.e(tag, msg, thr);
      } else {
        Log.e("UND_LEV", tag + ":" + msg, thr);
      }

    }
    
  public static void setLogLevel(int which) {
    if (logger == null) {
      Log.w("Z7Logger", "log level not set " + which);
      return;
    }
    // Starting from the current level means an unknown value, such as 9, leaves the level
    // unchanged.
    Level level = logger.getLevel();
    switch (which) {
    // Values 0 to 2 all map to SEVERE; 3 to 7 step down to ALL, skipping FINEST.
    case 0:
    case 1:
    case 2:
      level = Level.SEVERE;
      break;
    case 3:
      level = Level.WARNING;
      break;
    case 4:
      level = Level.INFO;
      break;
    case 5:
      level = Level.FINE;
      break;
    case 6:
      level = Level.FINER;
      break;
    case 7:
      level = Level.ALL;
      break;
    default:
      break;
    }
    logger.setLevel(level);
    // This INFO message is itself dropped when the new level is SEVERE or WARNING.
    logger.info("log level set to " + level);
  }
}
