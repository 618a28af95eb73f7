/*
 * Base class of the background lookups. Each subclass sets either the listener or the callback,
 * never both, and returns its answer either as the Track result or in the info field. The tag
 * loaders return Track.empty() and set info, which the default onPostExecute hands to the callback
 * on the main thread.
 */
package com.pelvemex.Dobson;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of track information. The result goes to a TrackInfoListener as a Track,
 * or, for the tag loaders, to a TrackInfoCallback as the TrackInfo read.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Track>
{

	final TrackInfoLoader.TrackInfoListener listener;
	/**
	 * null when the listener constructor was used.
	 */
	final TrackInfoCallback callback;
	/**
	 * The tags read by the asset and URL loaders; null when none could be read.
	 */
	TrackInfo info;

	TrackInfoTask(TrackInfoLoader.TrackInfoListener listener)
	{
		this.listener = listener;
		this.callback = null;
	}

	TrackInfoTask(TrackInfoCallback callback)
	{
		this.listener = null;
		this.callback = callback;
	}

	/**
	 * The tag loaders hand their tags to the callback; TrackInfoLoader tells its listener itself.
	 */
	@Override
	protected void onPostExecute(Track track)
	{
		// TrackInfoLoader, whose callback is null, overrides this method.
		callback.onTrackInfo(info);
	}

	/**
	 * Artist, album and year of the retriever's source, "" for a missing tag.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		TrackInfo tags = new TrackInfo();
		tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return tags;
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// extractMetadata returns null for an absent key; it becomes "" here, so the TrackInfo
		// fields are never null.
		return (value != null) ? value : "";
	}
}
