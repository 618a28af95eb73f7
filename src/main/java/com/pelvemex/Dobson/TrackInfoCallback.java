/*
 * Called once per tag lookup from the task's onPostExecute, so it runs on the main thread.
 */
package com.pelvemex.Dobson;

/**
 * Receives the tags read from an audio file; info is null when none could be read.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
