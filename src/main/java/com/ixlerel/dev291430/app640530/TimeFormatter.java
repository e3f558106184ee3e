package com.ixlerel.dev291430.app640530;

import java.util.Locale;

/**
 * Formats playback times for the player's labels.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** "m:ss" ("0:00" for zero or less), or "h:mm:ss" from an hour on. */
	public static String format(int ms) {
		int seconds = Math.max(0, ms) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
