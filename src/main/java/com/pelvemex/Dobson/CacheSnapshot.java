/*
 * Declares the cache's reads and writes, each keyed by episode URI and backed by CacheItem fields.
 * State changes go to the listener registered through setListener.
 */
package com.pelvemex.Dobson;

import com.pelvemex.Dobson.CacheItem.CacheState;

/**
 * The audio cache as seen by its users, keyed by the episode URI. For an unknown key the getters
 * answer an empty item, false, -1, NONE or ""; the setters create the entry.
 */
public interface CacheSnapshot
{
	CacheItem get(String key);

	/**
	 * The directory downloaded files are written to.
	 */
	String getDirectory();

	void setListener(CacheListener listener);

	void setProgress(String key, int value);

	/**
	 * Sets the saved position and the state in one call.
	 */
	void setProgress(String key, int value, CacheState state);

	void setState(String key, CacheState state);

	void setPath(String key, String value);

	/**
	 * Marks whether the downloaded file is present, which is what isCached reports.
	 */
	void setComplete(String key, boolean value);

	boolean contains(String key);

	/**
	 * True when the entry's download is complete.
	 */
	boolean isCached(String key);

	int getProgress(String key);

	CacheState getState(String key);

	String getPath(String key);

	/**
	 * The file name the URI's download would have in the cache directory.
	 */
	String getDestination(String key);

	/**
	 * The path a new download of the URI is written to; unique to the URI.
	 */
	String getTempPath(String key);
}
