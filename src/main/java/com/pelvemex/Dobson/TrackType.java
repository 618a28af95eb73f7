/*
 * Names the five track sources and answers the two questions asked of a type: is it live, and must
 * it be expanded into more tracks.
 */
package com.pelvemex.Dobson;

/**
 * The kind of a track, as named in the *_track_types string arrays (one constant name per entry).
 */
public enum TrackType
{
	/** A file bundled in assets/, under the playlist's audio folder. */
	ASSET,
	/** A file on the device. */
	LOCAL,
	/** A file on the network, which can be streamed, downloaded and cached. */
	REMOTE,
	/** A live stream: played from the network only, never downloaded. */
	LIVE_STREAM,
	/** An RSS feed, which the playlist manager expands into its episodes. */
	FEED;

	public boolean isLiveStream()
	{
		return this == LIVE_STREAM;
	}

	public boolean isExpandable()
	{
		return this == FEED;
	}

	/**
	 * Reads an entry of a *_track_types array.
	 */
	public static TrackType parse(String name)
	{
		// Only surrounding whitespace is forgiven. The name must match a constant exactly or
		// valueOf throws IllegalArgumentException, and a null name throws NullPointerException.
		return valueOf(name.trim());
	}
}
