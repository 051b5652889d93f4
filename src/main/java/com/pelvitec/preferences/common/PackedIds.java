package com.pelvitec.preferences.common;

/**
 * Internal class to support bitfield packing
 */
public class PackedIds {
	
	static int pack(int what, int how) {
		// Shifts the first value left by 10 and adds the second, e.g. pack(3, 5) = 3072 + 5 =
		// 3077; the second value only stays separable when it lies in 0..1023.
		return (what << 10) + how;
	}
	
	static int combine(int msb, int lsb) {
		// Same layout as pack: combine(2, 7) = 2048 + 7 = 2055.
		return (msb << 10) + lsb;
	}
}
