/*
 * A static registry of loggers by tag. Registering a tag again replaces its logger, and an
 * unregistered tag returns null. The default logger is stored under the reserved tag _DEFAULT_.
 */
package com.pelvitec.eas.log;

import java.util.HashMap;
import java.util.Map;

public class LoggerRegistry {
	private static Map loggers = new HashMap();

	public static void register(String tag, Logger2 logger) {
		loggers.put(tag, logger);
	}

	public static Logger2 getDefaultLogger() {
		return getLogger("_DEFAULT_");
	}

	public static void setDefaultLogger(Logger2 logger) {
		register("_DEFAULT_", logger);
	}

	public static Logger2 getLogger(String tag) {
		return (Logger2) loggers.get(tag);
	}

}
