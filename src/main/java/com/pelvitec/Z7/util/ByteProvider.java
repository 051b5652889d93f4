package com.pelvitec.Z7.util;

/**
 * Provides its content as a byte[].
 */
public interface ByteProvider
{
	/**
	 * Returns the content as a byte array.
	 */
	byte[] getBytes2();
}
