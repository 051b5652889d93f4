/*
 * Short mode constants: 0 for normal sync, 1 for partial.
 */
package com.pelvitec.sync2;

public class SyncFlags {
	public static short MODE_NORMAL = 0;
	public static short MODE_PARTIAL = 1;
}
