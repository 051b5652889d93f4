package com.pelvitec.contacts;

public class LocalContactId {

	// Local ids are raw ids shifted by 268435456L
	private final long value;

	/**
	 * Example: raw id 5 becomes local id 268435461.
	 */
	public static LocalContactId fromRawId(long rawId) {
		return new LocalContactId(268435456L + rawId);
	}

	/**
	 * 
	 * @return true if the value lies above the local id offset
	 */
	public boolean isLocal() {
		// Strict comparison: raw id 0 maps to exactly the offset and is not reported as local.
		return value > 268435456L;
	}

	public LocalContactId(long value) {
		this.value = value;
	}

	public LocalContactId(String text) {
		// Throws NumberFormatException on text that is not a decimal long.
		this.value = Long.parseLong(text);
	}

	public final long getValue() {
		return value;
	}

	@Override
	public final String toString() {
		return String.valueOf(value);
	}

	public final long getRawId() {
		// Reverses fromRawId; for a value not built from a raw id the result can be negative.
		return value - 268435456L;
	}
	
}
