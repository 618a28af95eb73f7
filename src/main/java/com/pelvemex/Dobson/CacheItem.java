/*
 * Holds one cache entry as four public mutable fields, which default to NONE, not complete, -1 and
 * an empty path. The copy constructor duplicates them field by field, so a caller gets a separate
 * object it can change. Each state keeps only a string resource id, which is turned into text when
 * getDisplayText is called with a Context.
 */
package com.pelvemex.Dobson;

import android.content.Context;

/**
 * One entry of the audio cache: its state, whether the downloaded file is present, the saved
 * playback position and the path of the local file.
 */
public class CacheItem
{

	/**
	 * The states an entry goes through; they travel between components by name().
	 */
	public static enum CacheState
	{
		NONE(R.string.status_none),
		READY(R.string.status_ready),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		STREAMING(R.string.status_streaming);

		/**
		 * Only the resource id is stored, because turning it into text needs a Context.
		 */
		private final int labelId;

		CacheState(int labelId)
		{
			this.labelId = labelId;
		}

		/**
		 * The label shown in a status line.
		 */
		public String getDisplayText(Context context)
		{
			return context.getString(labelId);
		}
	}

	public CacheState state = CacheState.NONE;
	/**
	 * True while the downloaded file is present.
	 */
	public boolean complete;
	/**
	 * The saved playback position in ms; -1 means none.
	 */
	public int progress = -1;
	public String path = "";

	public CacheItem()
	{
	}

	/**
	 * Copies every field, so later changes to either item leave the other unchanged.
	 */
	CacheItem(CacheItem other)
	{
		state = other.state;
		complete = other.complete;
		progress = other.progress;
		path = other.path;
	}

	/**
	 * A neutral entry: NONE, not complete, no position and no path.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
