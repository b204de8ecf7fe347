/*
 * Turns a millisecond count into a minutes:seconds label; Locale.US keeps the digits ASCII in
 * every device language.
 */
package com.jalnoto.hq;

import java.util.Locale;

/**
 * Formats player positions and durations for the time labels.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as "m:ss" (minutes are not wrapped into hours), so 0 is "0:00" and 61000 is
	 * "1:01".
	 */
	public static String format(int millis)
	{
		// Integer division drops the remainder, so 1999 ms shows as 0:01 and 3600000 as 60:00.
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
