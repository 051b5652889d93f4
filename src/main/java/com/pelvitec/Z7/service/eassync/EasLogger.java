/*
 * Adapts the EAS library's logging interface to Z7Logger. Each call maps to a java.util.logging
 * level and is emitted only when that level is loggable; the single instance is built eagerly.
 * isEnabled instead asks Android's Log about the "Z7" tag, so its answer can differ from what the
 * methods emit.
 */
package com.pelvitec.Z7.service.eassync;

import android.util.Log;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.eas.log.LogLevel;
import com.pelvitec.eas.log.Logger2;

import java.util.logging.Level;

public class EasLogger implements Logger2 {

	private static EasLogger instance = new EasLogger();
	
	private EasLogger() {}
	
	public static Logger2 getInstance() {
		return instance;
	}
	
	@Override
	public void verbose(String aTag, String aMessage) {
		if (Z7Logger.isLoggable(Level.FINEST)) { Z7Logger.log(Level.FINEST, aTag, aMessage); };
	}

	@Override
	public void debug(String aTag, String aMessage) {
		if (Z7Logger.isLoggable(Level.FINE)) { Z7Logger.log(Level.FINE, aTag, aMessage); };
	}

	@Override
	public void info(String aTag, String aMessage) {
		if (Z7Logger.isLoggable(Level.INFO)) { Z7Logger.log(Level.INFO, aTag, aMessage); };
	}

	@Override
	public void warn(String aTag, String aMessage) {
		if (Z7Logger.isLoggable(Level.WARNING)) { Z7Logger.log(Level.WARNING, aTag, aMessage); };
	}

	@Override
	public void error(String aTag, String aMessage) {
		// Errors go out at FINEST, the same level as verbose, so they show only when the finest
		// level is enabled.
		if (Z7Logger.isLoggable(Level.FINEST)) { Z7Logger.log(Level.FINEST, aTag, aMessage); };
	}

	@Override
	public boolean isEnabled(LogLevel aLevel) {
		int intLevel;
		switch (aLevel) {
		case V: intLevel = Log.VERBOSE; break;
		case D: intLevel = Log.DEBUG; break;
		case I: intLevel = Log.INFO; break;
		case W: intLevel = Log.WARN; break;
		case E: intLevel = Log.ERROR; break;
		// Any other level is checked as INFO.
		default: intLevel = Log.INFO; break;
		}
		return Log.isLoggable("Z7", intLevel);
	}

}
