/*
 * Turns a java.util.logging record into one text line: a zero-padded local timestamp, the level,
 * the thread id and logger name in brackets, the message, then any stack trace. format builds the
 * line, formatTimestamp fills the reused timestampBuffer from the shared Z7Logger.calendar, and
 * padNumber adds leading zeros through the reused numberBuffer.
 */
package com.pelvitec.Z7.logging;

import android.util.Log;

import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

final class LogFormatter extends Formatter {
  
  /**
   * Both buffers are cleared and refilled on each call, and their contents are returned as new
   * Strings.
   */
  StringBuffer timestampBuffer = new StringBuffer(25);
  StringBuilder numberBuffer = new StringBuilder(3);
  
  @Override
  public String format(LogRecord rec) {
    StringBuilder buff = new StringBuilder();
    buff.append(formatTimestamp(rec.getMillis())).append(' ');
    // No space follows the level, so a line reads like "... INFO[12][tag]text".
    buff.append(rec.getLevel());
    buff.append('[').append(rec.getThreadID()).append(']');
    buff.append('[').append(rec.getLoggerName()).append(']');
    buff.append(rec.getMessage()).append('\n');
    if (rec.getThrown() != null) {
      buff.append(Log.getStackTraceString(rec.getThrown()));
    }
    return buff.toString();
  }
  
  private String formatTimestamp(long time) {
    Z7Logger.calendar.setTimeInMillis(time);
    timestampBuffer.delete(0, timestampBuffer.length());
    timestampBuffer.append(Z7Logger.calendar.get(Calendar.YEAR)).append("-");
    // Calendar.MONTH counts from zero, so one is added; a month value of 0 is written as "01".
    timestampBuffer.append(padNumber(Z7Logger.calendar.get(Calendar.MONTH) + 1, 2)).append("-");
    timestampBuffer.append(padNumber(Z7Logger.calendar.get(Calendar.DAY_OF_MONTH), 2)).append(" ");
    timestampBuffer.append(padNumber(Z7Logger.calendar.get(Calendar.HOUR_OF_DAY), 2)).append(":");
    timestampBuffer.append(padNumber(Z7Logger.calendar.get(Calendar.MINUTE), 2)).append(":");
    timestampBuffer.append(padNumber(Z7Logger.calendar.get(Calendar.SECOND), 2)).append(".");
    timestampBuffer.append(padNumber(Z7Logger.calendar.get(Calendar.MILLISECOND), 3));
    return timestampBuffer.toString();
  }

  
  private String padNumber(int num, int width) {
    numberBuffer.delete(0, numberBuffer.length());
    // Only widths 2 and 3 are padded: 7 at width 3 gives "007", 42 at width 3 gives "042", and 5
    // at width 2 gives "05". A negative number or any other width yields an empty string.
    if (width == 2 && num >= 10 || width == 3 && num >= 100) {
      return String.valueOf(num);
    } else if (width == 2 && num < 10) {
      return numberBuffer.append("0").append(num).toString();
    } else if (width == 3 && num < 100 && num >=10) {
      return numberBuffer.append("0").append(num).toString();
    } else if (width == 3 && num < 10) {
      return numberBuffer.append("00").append(num).toString();
    } else {
      return "";
    }
  }
}
