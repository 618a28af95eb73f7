/*
 * Screen views go to logcat at info level.
 */
package analytics;

import android.util.Log;

/**
 * Stands in for an analytics service: the screens' analytics hooks end here, and a screen view is
 * only written to the log.
 */
public final class Analytics
{

	private Analytics()
	{
	}

	public static void logScreenView(String title, String type)
	{
		Log.i("Analytics", "screen view: " + type + " / " + title);
	}
}
