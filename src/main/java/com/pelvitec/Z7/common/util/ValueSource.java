/*
 * Supplies a value on demand through its single get method.
 */
package com.pelvitec.Z7.common.util;

public interface ValueSource {
	Object get();
}
