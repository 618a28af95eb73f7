package com.pelvemex.Dobson;

/**
 * Passes track load results back to its Podcast30813 owner.
 */
final class Podcast30813LoadListener implements
		TrackInfoLoader.TrackInfoListener {
	Podcast30813LoadListener(Podcast30813 podcast, AudioItem item) {
		this.owner = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(Track track) {
		owner.showTrackInfo(item, track);
	}

	@Override
	public final void onTrackInfoFailed(Track track, String html) {
		// The failed page is kept so the same lookup is not fetched again.
		owner.lastBadHtml = html;
		owner.showTrackInfo(item, track);
	}

	final Podcast30813 owner;
	final AudioItem item;
}
