package com.pelvemex.Dobson;

/**
 * Passes track load results back to its Podcast30813 owner.
 */
final class Podcast30813LoadListener implements
		TrackLoader.TrackLoadListener {
	Podcast30813LoadListener(Podcast30813 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(Track track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only the messages of error codes -3 and -1 are kept.
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			// Other error codes leave the previous message in place.
			owner.trackErrorMessage = message;
		}
	}

	final Podcast30813 owner;
	final AudioItem item;
}
