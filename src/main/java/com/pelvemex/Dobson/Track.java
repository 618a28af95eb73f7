/*
 * Carries the listener counts, bitrate and song title parsed from a stream server's status page,
 * with one shared empty instance for lookups that found nothing.
 */
package com.pelvemex.Dobson;

/**
 * The stream-server status of a live stream.
 */
public class Track
{
	/**
	 * Built once, with every count 0 and an empty title.
	 */
	private static final Track EMPTY = new Track();

	/** The current song title; null is read as "". */
	String songTitle = "";
	/** 0 means offline; anything else means online. */
	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	/**
	 * The shared instance meaning "no metadata"; callers compare with ==.
	 */
	public static Track empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle == null ? "" : songTitle;
	}
}
