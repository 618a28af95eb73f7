package com.pelvemex.Dobson;

final class PodcastTrackListener implements TrackLoader.TrackLoadListener {

	final AudioItem item;
	final Podcast30812 podcast;
	
	PodcastTrackListener(Podcast30812 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(Track track) {
		this.podcast.showTrackInfo(this.item, track);
	}

	@Override
	public final void onStateChanged(String lastHtml, int lastResult) {
		switch (lastResult) {
		// Results -3 and -1 store the html. Any other result leaves lastBadHtml unchanged.
		case -3:
		case -1:
			// keep the html of a failed lookup
			this.podcast.lastBadHtml = lastHtml;
			break;
		}
	}
}
