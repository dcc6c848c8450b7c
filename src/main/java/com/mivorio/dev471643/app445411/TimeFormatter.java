package com.mivorio.dev471643.app445411;

import java.util.Locale;

/** Player times as the controls show them. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** "m:ss", or "h:mm:ss" from an hour on; 0 gives "0:00". */
	public static String format(long millis) {
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
