package com.privinor.ostnaruto;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the player: "m:ss" below one hour, "h:mm:ss" from one hour.
 */
final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	static String format (int ms)
	{
		int totalSeconds = ms / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
