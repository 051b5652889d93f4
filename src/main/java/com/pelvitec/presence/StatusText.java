/*
 * Maps a status code to display text: 2, 1 and 0 get fixed words, and any other value gets
 * Unknown.
 */
package com.pelvitec.presence;

public class StatusText {

	public static String describe(int status) {

		switch (status) {
		case 2:
			return "Online";

		case 1:
			return "Inactive";

		case 0:
			return "Offline";
			
		default:
			return "Unknown";

		}

	}
}
