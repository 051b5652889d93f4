/*
 * Maps integer levels 0 to 7 onto java.util.logging levels and forwards each message to Z7Logger,
 * tagged with a per-instance tag. The static shortcuts (trace, debug, info, warn, error, fatal)
 * all go through the shared default instance, whose tag is "Z7Logger". Named instances come from
 * getLogger or getLoggerFor. A message reaches Z7Logger only after Z7Logger.isLoggable accepts its
 * level, and logThrown is used instead of log whenever a throwable is given. The isXxxEnabled
 * checks always return true, so real filtering happens only inside log.
 */
package app.logging;

import com.pelvitec.Z7.logging.Z7Logger;

import java.util.logging.Level;

public class AppLogger {
    public static AppLogger instance = new AppLogger();
    /**
     * Indexed by the same level numbers that log accepts, one letter per level from 0 through 7.
     */
    public static final String[] levelNames = new String[]{"S", "F", "E", "W", "I", "D", "T", "f"};

    private static AppLogger newLogger(String tag) {
        return new AppLogger(tag);
    }

    private AppLogger() {
        // The default instance tags its messages "Z7Logger" unless a caller passes its own tag to
        // log.
        this("Z7Logger");
    }

    private String tag;

    private AppLogger(String tag) {
        this.tag = tag;
    }

    public static AppLogger getLogger(String className) {
        return newLogger(className);
    }

    /**
     * A null class gives an empty tag rather than failing.
     */
    public static AppLogger getLoggerFor(Class cls) {
        return newLogger(cls != null ? cls.getSimpleName() : "");
    }

    /**
     * The message is converted with toString before logging, so a null message throws
     * NullPointerException in every static shortcut.
     */
    public static void trace(Object message) {
        instance.log(6, null, message.toString(), null);
    }

    public static void debug(Object message) {
        instance.log(5, null, message.toString(), null);
    }

    public static void info(Object message) {
        instance.log(4, null, message.toString(), null);
    }

    public static void warn(Object message) {
        instance.log(3, null, message.toString(), null);
    }

    public static void error(Object message) {
        instance.log(2, null, message.toString(), null);
    }

    public static void trace(Object message, Throwable throwable) {
        instance.log(6, null, message.toString(), throwable);
    }

    public static void debug(Object message, Throwable throwable) {
        instance.log(5, null, message.toString(), throwable);
    }

    public static void warn(Object message, Throwable throwable) {
        instance.log(3, null, message.toString(), throwable);
    }

    public static void error(Object message, Throwable throwable) {
        instance.log(2, null, message.toString(), throwable);
    }

    public static void fatal(Object message, Throwable throwable) {
        instance.log(1, null, message.toString(), throwable);
    }

    public static boolean isDebugEnabled() {
        return instance.isLoggable(5);
    }

    public static boolean isInfoEnabled() {
        return instance.isLoggable(4);
    }

    public static boolean isTraceEnabled() {
        return instance.isLoggable(6);
    }

    // Levels: 0-2 severe, 3 warning, 4 info, 5 fine, 6-7 finest
    public void log(int level, String tag, String msg, Throwable tr) {
        // A non-null tag argument overrides this instance's tag; the static shortcuts pass null,
        // so their messages carry the default instance's tag.
        String tag2;
        if (tag == null) {
            tag2 = this.tag;
        } else {
            tag2 = tag;
        }

        switch (level) {
            case 0:
            case 1:
            case 2:
                // Example: error("x") arrives as level 2, and since tr is null it becomes
                // Z7Logger.log(Level.SEVERE, "Z7Logger", "x"), provided SEVERE is loggable.
                if (tr != null) {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.logThrown(Level.SEVERE, tag2, msg, tr);
                    }
                } else {
                    if (Z7Logger.isLoggable(Level.SEVERE)) {
                        Z7Logger.log(Level.SEVERE, tag2, msg);
                    }
                }
                break;
            case 3:
                if (tr != null) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.logThrown(Level.WARNING, tag2, msg, tr);
                    }
                } else {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.log(Level.WARNING, tag2, msg);
                    }
                }
                break;
            case 4:
                if (tr != null) {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.logThrown(Level.INFO, tag2, msg, tr);
                    }
                } else {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, tag2, msg);
                    }
                }
                break;
            case 5:
                if (tr != null) {
                    if (Z7Logger.isLoggable(Level.FINE)) {
                        Z7Logger.logThrown(Level.FINE, tag2, msg, tr);
                    }
                } else {
                    if (Z7Logger.isLoggable(Level.FINE)) {
                        Z7Logger.log(Level.FINE, tag2, msg);
                    }
                }
                break;
            case 6:
            case 7:
                if (tr != null) {
                    if (Z7Logger.isLoggable(Level.FINEST)) {
                        Z7Logger.logThrown(Level.FINEST, tag2, msg, tr);
                    }
                } else {
                    if (Z7Logger.isLoggable(Level.FINEST)) {
                        Z7Logger.log(Level.FINEST, tag2, msg);
                    }
                }
                break;
            // Levels outside 0 to 7, including negative values, are dropped without any output.
            default:
                break;
        }
    }

    /**
     * Returns true for every level, so isDebugEnabled, isInfoEnabled and isTraceEnabled always
     * report true, whatever Z7Logger is set to.
     */
    public boolean isLoggable(int level) {
        return true;
    }

}
