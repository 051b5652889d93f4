package com.pelvitec.util.text;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

/**
 * Charset checks for MIME encoded words.
 */
public class CharsetUtils {

	private CharsetUtils() {
	}

	/** True when the text is empty or holds only spaces, tabs and line breaks. */
	public static boolean isBlank(String s) {
		if (s == null) {
			return true;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}

	/**
	 * The Java name of a MIME charset, with any RFC 2231 language suffix ("*en") removed; null
	 * when the name is empty or not a charset name.
	 */
	public static String normalizeCharset(String mimeCharset) {
		if (mimeCharset == null) {
			return null;
		}
		String name = mimeCharset.trim();
		int star = name.indexOf('*');
		if (star != -1) {
			name = name.substring(0, star);
		}
		if (name.length() == 0) {
			return null;
		}
		try {
			return Charset.isSupported(name) ? Charset.forName(name).name() : name;
		} catch (IllegalCharsetNameException e) {
			return null;
		}
	}

	public static boolean isSupported(String charset) {
		try {
			return charset != null && Charset.isSupported(charset);
		} catch (IllegalCharsetNameException e) {
			return false;
		}
	}
}
