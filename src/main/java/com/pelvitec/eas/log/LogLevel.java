/*
 * Five log levels that Logger2.isEnabled takes; their declaration order sets their ordinals.
 */
package com.pelvitec.eas.log;

public enum LogLevel {

	V, D, I, W, E;

}
