/*
 * Holds static switches read by the cache code. The two policy methods return constants, while the
 * storage check reads the current state on each call.
 */
package com.pelvemex.Dobson;

import android.os.Environment;

/**
 * The cache switches. No preference exposes them, so caching is on and queued downloads are
 * never restarted on their own.
 */
public final class CachePolicy
{

	private CachePolicy()
	{
	}

	/**
	 * Whether downloads into the cache, and deletes from it, are allowed.
	 */
	static boolean isEnabled()
	{
		return true;
	}

	/**
	 * Whether entries left QUEUED are sent to download again when a list syncs its cache.
	 */
	static boolean isAutoDownloadEnabled()
	{
		return false;
	}

	/**
	 * True only when external storage is mounted for writing; a read-only mount or any other state
	 * gives false.
	 */
	static boolean isExternalStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
