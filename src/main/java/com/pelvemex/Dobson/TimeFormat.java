/*
 * Turns millisecond or second counts into clock strings through toClock, and byte counts into
 * short localized sizes through the platform Formatter, for the status lines.
 */
package com.pelvemex.Dobson;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as m:ss or h:mm:ss and download sizes for the status lines.
 */
final class TimeFormat
{

	private TimeFormat()
	{
	}

	/**
	 * 65000 gives "1:05", an hour or more "h:mm:ss"; a negative time gives "0:00".
	 */
	static String formatMillis(int ms)
	{
		return toClock(ms);
	}

	static String formatSeconds(int seconds)
	{
		// Multiplies as long so that large second counts cannot overflow int; for example,
		// 3,000,000 s is 3e9 ms.
		return toClock(seconds * 1000L);
	}

	/**
	 * Fills the two %s of format with the done and total sizes, e.g. "1.2 MB of 5.0 MB".
	 */
	static String formatByteProgress(Context ctx, long doneBytes, long totalBytes, String format)
	{
		// format must hold two %s; it is filled in the device's default locale.
		return String.format(format, Formatter.formatShortFileSize(ctx, doneBytes),
			Formatter.formatShortFileSize(ctx, totalBytes));
	}

	static String formatByteSize(Context ctx, long bytes, String format)
	{
		return String.format(format, Formatter.formatShortFileSize(ctx, bytes));
	}

	/**
	 * Scales a byte count into the int range of a ProgressBar; done and total are scaled alike.
	 */
	static int toProgressUnits(long bytes)
	{
		// Counts whole KiB and caps the result at Integer.MAX_VALUE: 5,000,000 bytes gives 4882,
		// and anything under 1024 gives 0.
		return (int) Math.min(Integer.MAX_VALUE, bytes / 1024);
	}

	private static String toClock(long ms)
	{
		long seconds = Math.max(0, ms) / 1000;
		long hours = seconds / 3600;
		// Minutes are taken modulo 60 because whole hours are shown separately: 3725000 ms is 3725
		// s, which gives 1, 2 and 5, so "1:02:05".
		long minutes = (seconds / 60) % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
