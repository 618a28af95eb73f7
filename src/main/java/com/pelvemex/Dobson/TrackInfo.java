/*
 * A plain holder for three tag strings, filled by TrackInfoTask.readTags with "" for any missing
 * tag.
 */
package com.pelvemex.Dobson;

/**
 * Tag metadata read from an audio file.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;
}
