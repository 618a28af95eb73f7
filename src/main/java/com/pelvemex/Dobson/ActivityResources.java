/*
 * Maps screen class names to their positions in the activity_000_classes string array, and turns a
 * position back into a label read from the package manager. Ids are plain array indexes, so
 * reordering the array changes every id.
 */
package com.pelvemex.Dobson;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Numbers the app's screens by their place in R.array.activity_000_classes and names them by
 * their manifest labels.
 */
final class ActivityResources
{

	private ActivityResources()
	{
	}

	/**
	 * The label of the screen with that id, or the application label for an unknown id.
	 */
	static String getSourceName(Context ctx, int sourceId)
	{
		PackageManager pm = ctx.getPackageManager();
		String[] classes = ctx.getResources().getStringArray(R.array.activity_000_classes);
		// A negative or too large id skips the lookup and falls through to the application label,
		// as does a listed class that the manifest does not declare.
		if (sourceId >= 0 && sourceId < classes.length)
		{
			try
			{
				return pm.getActivityInfo(new ComponentName(ctx, classes[sourceId]), 0)
					.loadLabel(pm).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// falls back to the application label
			}
		}
		return ctx.getApplicationInfo().loadLabel(pm).toString();
	}

	/**
	 * The id of the calling screen itself, 0 when it is not listed.
	 */
	static int getDefaultSourceId(Context ctx)
	{
		int id = getSourceId(ctx, ctx.getClass().getName());
		// An unlisted caller therefore gets the id of the first listed screen.
		return (id < 0) ? 0 : id;
	}

	/**
	 * The index of className among the app's screens, or -1.
	 */
	static int getSourceId(Context ctx, String className)
	{
		String[] classes = ctx.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classes.length; i++)
		{
			if (classes[i].equals(className))
				return i;
		}
		return -1;
	}
}
