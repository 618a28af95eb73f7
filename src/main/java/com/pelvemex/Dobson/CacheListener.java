/*
 * A single callback that receives the entry's URI key and its new state.
 */
package com.pelvemex.Dobson;

/**
 * Told of every state change of a cache entry.
 */
public interface CacheListener
{
	void onStateChanged(String uri, CacheItem.CacheState state);
}
