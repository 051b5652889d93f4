package com.pelvitec.Z7.logging;

/**
 * The event code that a Z7ServiceCallback is built for; the callback event types are request
 * codes.
 */
public interface RequestCode extends ValueSource {
}
