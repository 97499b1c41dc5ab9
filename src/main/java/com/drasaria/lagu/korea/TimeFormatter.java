package com.drasaria.lagu.korea;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		// Negative times show as 0:00; 3725000 gives "1:02:05", 65000 gives "1:05".
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;

		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}

		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
