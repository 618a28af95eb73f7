package com.pelvemex.Dobson;

/**
 * How an episode is played by default. Stored by name in the DEFAULT_PLAY_MODE preference.
 */
public enum PlaybackMode
{
	/** Play from the network while it loads. */
	STREAM,
	/** Download the file first, then play the cached copy. */
	DOWNLOAD
}
