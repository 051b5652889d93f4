/*
 * A logging interface with one method per severity, each taking a tag and a message, plus a check
 * of whether a level is enabled.
 */
package com.pelvitec.eas.log;

public interface Logger2 {

	public boolean isEnabled(LogLevel level);

	public void verbose(String tag, String message);

	public void debug(String tag, String message);

	public void info(String tag, String message);

	public void warn(String tag, String message);

	public void error(String tag, String message);

}
